/*
 * Builds a full-screen, transparent dialog that shows a popup image with a close button over a
 * translucent white panel. The Dialog is created and filled in onCreate, and onCreateDialog only
 * returns that prepared instance. This means buildContent must run after setContentView and before
 * the dialog is shown. All images are decoded from local files under paths taken from
 * SessionPrefs, and each is scaled by getAccelX() when that is not 1.
 */
package jp.gartador.bacchus.fragment.mycar;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MyCarGuildDialogFragment extends DialogFragment {
    /**
     * Created in onCreate and returned as is by onCreateDialog.
     */
    private Dialog dialog;
    FrameLayout dialogRoot;


    private RootActivityImpl activity = null;
    Resources resources;


    int screenWidth;

    public static MyCarGuildDialogFragment newInstance() {

        return new MyCarGuildDialogFragment();
    }
/*
 * ダイアログの表示内容を生成
 */
    private void buildContent() {

        float margin;
        int padding;
        String sPath;

        dialogRoot = (FrameLayout) dialog.findViewById(R.id.mycar_dialog_fragment);
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);

        FrameLayout frame = (FrameLayout)scrollView.findViewById(R.id.dialog_mycar_guild_frame);

        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        // padding is 1 dp in pixels, multiplied by getAccelX(), divided by touchStartY and
        // truncated. It sets only the popup's top and side margins.
        padding = (int) (activity.getAccelX() * margin / activity.touchStartY);

        sPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplateCommon()+ "nav_bar_bg.png";
        Bitmap navBarBgRaw = BitmapFactory.decodeFile(new File(sPath).getAbsolutePath());

        Bitmap navBarBg = navBarBgRaw;

        //ヘッダーを拡大
        if (activity.getAccelX() != 1) {
            navBarBg = CommonUtils.scaleBitmap(navBarBgRaw, navBarBgRaw.getWidth() * activity.getAccelX(), navBarBgRaw.getHeight() * activity.getAccelX());
        }

        FrameLayout.LayoutParams frameParams =  new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        // The nav bar image is used only for its height, and the panel starts just under it with a
        // slight overlap. With the bar scaled to 150 px and getTouchX() at 640, topMargin = 150 −
        // 12 = 138.
        frameParams.topMargin = navBarBg.getHeight() - (int)(activity.getTouchX()*0.02);
        dialogRoot.setLayoutParams(frameParams);
        // Alpha 229 of 255 keeps the white panel about 90% opaque.
        dialogRoot.setBackgroundColor(Color.argb(229, 255, 255, 255));

        // フレームレイアウトのスタイルを指定してViewを作成
        FrameLayout.LayoutParams containerStyle = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, // 親に依存せずViewのサイズ
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // With getTouchX() at 640, the content frame sits 140 px down (640 × 0.22 = 140.8).
        containerStyle .topMargin = (int)(activity.getTouchX() * 0.22);
        containerStyle.gravity = Gravity.CENTER_HORIZONTAL;  // 中央配置
        frame.setLayoutParams(containerStyle );

        FragmentActivity activity1  = getActivity();
        FrameLayout popupFrame = new FrameLayout( activity1 );
        // The popup box is a fixed share of getTouchX(), 512 × 704 px at 640, whatever size the
        // popup bitmap has. Its background drawable is stretched to that box.
        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams( (int) (activity.getTouchX()* 0.8) , (int) (activity.getTouchX()* 1.1));
        popupParams.topMargin = padding * 3;
        popupParams.rightMargin = padding * 4;
        popupParams.leftMargin = padding * 4;
        popupFrame.setLayoutParams( popupParams );

        // ポップアップ画像
        String popUpPath = SessionPrefs.getInstance(getContext()).getUrlCommon() + "gnote/login_popup.png";
        Bitmap inputCodeLable = BitmapFactory.decodeFile(new File(popUpPath).getAbsolutePath());

        if (activity.getAccelX() != 1) {
            inputCodeLable = CommonUtils.scaleBitmap(inputCodeLable, inputCodeLable.getWidth() * activity.getAccelX(), inputCodeLable.getHeight() * activity.getAccelX());
        }

        // 背景を適用
        Resources res = getResources();
        BitmapDrawable drawableLabelSelectTicket = new BitmapDrawable( res, inputCodeLable );
        popupFrame.setBackground( drawableLabelSelectTicket );

        frame.addView( popupFrame );

        // Imageとして読み込み
        String sImageName = "beacon/pop_close.png";
        sPath = SessionPrefs.getInstance(getContext()).getUrlCommonCommon() + sImageName;

        Bitmap bitmap3 = BitmapFactory.decodeFile( new File(sPath).getAbsolutePath() );

        if (activity.getAccelX() != 1) {
            bitmap3 = CommonUtils.scaleBitmap(bitmap3, bitmap3.getWidth() * activity.getAccelX(), bitmap3.getHeight() * activity.getAccelX());
        }
        ImageView imageView0;
        FragmentActivity hostActivity = getActivity();
        imageView0 = new ImageView(hostActivity);
        FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Added after popupFrame, so the close button is drawn over the popup's top end corner.
        params0.gravity = Gravity.END;
        imageView0.setLayoutParams(params0);

        imageView0.setImageBitmap(bitmap3);

        imageView0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses the prepared dialog, and no result is sent anywhere.
                dialog.dismiss();
            }
        });

        frame.addView(imageView0);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (RootActivityImpl)getActivity();

        this.resources = getActivity().getResources();

        //ダイアログを作成
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        //ダイアログのウィンドウを設定
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the dialog show over the lock screen, turn the screen on and keep it on
        // while the dialog is visible.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_mycar_guild);


        //画面のサイズ取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        // Must follow setContentView, because buildContent looks up views by id in the dialog.
        buildContent();

    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

}
