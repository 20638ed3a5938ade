/*
 * Builds an untitled dialog with a transparent background that shows a ticket barcode: an
 * explanation text, the barcode image, the encoded text beneath it, and a close button at the
 * right edge. onCreate reads the ticket ID, builds the Dialog and fills it through buildContent,
 * and onCreateDialog hands that same Dialog back to the fragment. The barcode text comes from the
 * activity's navigation state when one is present, otherwise from the user ID and ticket ID. A
 * sample image from the common folder is shown when no barcode bitmap can be produced.
 */
package jp.gartador.bacchus.fragment.ticket;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

//チケット表示(バーコード有り）
public class TicketBarcodeDialog extends DialogFragment {

    private String TAG = "TicketBarcodeDialog";
    //ユーザチケットID
    private String ticketId;

    //Rootアクティビティ
    private RootActivityImpl activity;
    private DisplayMetrics displayMetrics;
    private FrameLayout frame;
    //リソース
    Resources resources;
    //内部Dialog
    private Dialog dialog;

    //メインレイアウト
    private LinearLayout mainLayout;
    //static newInstance
    public static TicketBarcodeDialog newInstance(){
        // Callers must set arguments on the returned fragment before it is created, because
        // onCreate calls containsKey on them directly.
        return new TicketBarcodeDialog();
    }
    //override
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //アクティビティ
        activity = (RootActivityImpl)getActivity();

        //リソース
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        //ユーザチケットID
        Bundle bundle = getArguments();
        // TICKET_ID is optional; without it ticketId stays null, and it is only used when the
        // navigation state is also null, as the part after the colon.
        if(bundle.containsKey("TICKET_ID")){
            ticketId = bundle.getString("TICKET_ID");
        }
        //ダイアログ生成
        dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, since Android rejects it afterwards,
        // and the layout must be set before buildContent looks up its views on this dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_ticket_dialog);

        //Content Build
        buildContent();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog already built and filled in onCreate, so nothing here depends on the
        // saved state.
        return dialog;
    }

    //コンテンツ作成
    private void buildContent(){

        //frame内のレイアウト
        frame = dialog.findViewById(R.id.ticket_dialog_frame);

        //mainLayout
        mainLayout = dialog.findViewById(R.id.ticket_dialog_layout);
        mainLayout.setBackgroundResource(R.drawable.frame_border);

        //1.説明文言
        String message = resources.getString(R.string.ticket_barcode_explain);

        //TextViewオブジェクト
        TextView textview = new TextView(activity);
        textview.setTextColor(Color.BLACK);
        textview.setTextSize(14.0f * activity.getAccelX());
        textview.setGravity(Gravity.CENTER_HORIZONTAL);
        textview.setText(message);
        // Margins are 40dp above and 30dp below, converted to pixels; at density 3.0 that is 120
        // and 90 pixels. marginBottom is reused under the barcode text.
        int marginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40,displayMetrics);
        int marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30,displayMetrics);
        //レイアウト調整
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(activity.getTouchX() * 0.9), RadioGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = marginTop;
        layoutParams.bottomMargin = marginBottom;
        textview.setLayoutParams(layoutParams);
        mainLayout.addView(textview);


        //2.バーコードイメージ
        Bitmap BarcodeBitmap = null;
        ImageView barcodeImageView = new ImageView(getActivity());
        String barcodeText;
        // With no navigation state the text is userId:ticketId; otherwise buildBarcodeText derives
        // it from the app's barcode type and the state's barcode number.
        if(activity.getNavigationState() == null){
            barcodeText = activity.userInfo.getUserId() + ":" + ticketId;
        } else {
            barcodeText = TicketHelper.buildBarcodeText(activity.getNavigationState());
        }

        try{
            //作成するバーコード要求の横幅と高さ
            int width = (int)(activity.getTouchX() * 0.60);
            int height = (int)(activity.getTouchX() * 0.18);
            //バーコードBitmap取得
            BarcodeBitmap = TicketHelper.createBarcodeBitmap(activity,barcodeText,width,height);
            // A null result means no barcode was produced for this type or text, so the sample
            // image from the common folder is shown instead, scaled by getAccelX unless that
            // factor is exactly 1.
            if(BarcodeBitmap == null){
                //アプリ上部共通パスを取得
                SessionPrefs pf = SessionPrefs.getInstance(activity.getApplicationContext());
                String barcodeUrl = pf.getUrlCommon() + "ticket/sample_barcode.png";
                File imageFolder = new File(barcodeUrl);
                //サンプルバーコード用Bitmap
                BarcodeBitmap = BitmapFactory.decodeFile(imageFolder.getAbsolutePath());
                //アクセラレータ設定
                if(activity.getAccelX() != 1.0f) {
                    BarcodeBitmap = CommonUtils.scaleBitmap(BarcodeBitmap, BarcodeBitmap.getWidth() * activity.getAccelX(),
                            BarcodeBitmap.getHeight() * activity.getAccelX());
                }
                barcodeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            barcodeImageView.setImageBitmap(BarcodeBitmap);
        }catch (Exception e){
            // Any failure in this block, including a missing sample file, is logged and leaves the
            // image empty.
            Log.e(TAG, "barcode image could not be created", e);
        }

        // The view is sized to the bitmap itself, so a missing image collapses to 0 by 0 instead
        // of leaving blank space.
        int bitmapW = BarcodeBitmap != null ? BarcodeBitmap.getWidth() : 0;
        int bitmapH = BarcodeBitmap != null ? BarcodeBitmap.getHeight() : 0;

        LinearLayout.LayoutParams barcodeParams = new LinearLayout.LayoutParams(bitmapW,bitmapH);
        barcodeParams.gravity = Gravity.CENTER;
        barcodeImageView.setLayoutParams(barcodeParams);
        mainLayout.addView(barcodeImageView);

        //3.バーコードテキスト表示
        TextView textViewId = new TextView(getActivity());
        textViewId.setTextColor(Color.parseColor("#000000"));
        textViewId.setText(barcodeText);
        LinearLayout.LayoutParams textIdParams = new LinearLayout.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        textIdParams.gravity = Gravity.CENTER;
        textIdParams.bottomMargin = marginBottom;
        textViewId.setLayoutParams(textIdParams);
        mainLayout.addView(textViewId);
        //閉じるボタン
        SessionPrefs pf = SessionPrefs.getInstance(activity.getApplicationContext());
        // The close image is loaded from the same common folder and scaled by getAccelX like the
        // other images.
        String updUrl = pf.getUrlCommon()  + "/point/point_popup_close.png";
        File fs = new File(updUrl);
        //Bitmap
        Bitmap updImg = BitmapFactory.decodeFile(fs.getAbsolutePath());
        //アクセラレータ設定
        if(activity.getAccelX() != 1.0f) {
            updImg = CommonUtils.scaleBitmap(updImg, updImg.getWidth() * activity.getAccelX(),
                    updImg.getHeight() * activity.getAccelX());
        }
        ImageButton closeBtn = new ImageButton(getActivity());
        closeBtn.setBackground(null);
        closeBtn.setImageBitmap(updImg);
        //クロージング
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        int btnW = updImg.getWidth();
        // The button is 10 pixels taller than its image and is anchored to the frame's right edge.
        int btnH = updImg.getHeight() + 10;
        FrameLayout.LayoutParams btnParm = new FrameLayout.LayoutParams(btnW,btnH);
        btnParm.gravity = Gravity.RIGHT;
        closeBtn.setLayoutParams(btnParm);
        frame.addView(closeBtn);

        // mainLayout is inset by a quarter of the close image width on every side, so a
        // 120-pixel-wide image gives 30-pixel margins around the bordered panel.
        int leftMargin = updImg.getWidth() / 4;
        View child = mainLayout;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(leftMargin, leftMargin, leftMargin, leftMargin);
        child.setLayoutParams(params);
    }

}
