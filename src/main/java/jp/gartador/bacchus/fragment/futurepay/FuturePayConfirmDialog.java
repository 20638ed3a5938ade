/*
 * Shows a dialog holding the user's card number as a CODE_128 barcode, with an explanation above
 * it, the number as text below it, and a close button whose image is read from a file. onCreate
 * creates the Dialog, configures its window, inflates the layout and calls buildContent to add the
 * views. onCreateDialog hands back that same prebuilt Dialog, so onCreate must have run first.
 * encodeAsBitmap turns the number into a black-and-white bitmap with ZXing's MultiFormatWriter.
 * Most sizes and margins are multiplied by the activity's getAccelX or getTouchX values.
 */
package jp.gartador.bacchus.fragment.futurepay;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONObject;

public class FuturePayConfirmDialog extends DialogFragment {

    private String tag = "FuturepayBarcodeDialog";
    Resources res;
    private RootActivityImpl activity;
    private JSONObject json = null;

    private Dialog dialog;
    private FrameLayout flMain;
    private LinearLayout dialogLayout;
    private DisplayMetrics metrics;

    /**
     * Returns null when code is null or when the writer rejects the content with
     * IllegalArgumentException. A WriterException goes on to the caller. The bitmap takes the size
     * of the matrix the writer returns, not the requested width and height, and buildContent sizes
     * the image view from that bitmap.
     */
    private Bitmap encodeAsBitmap(String code, BarcodeFormat format, int width, int height) throws WriterException {
        String cs = null;
        if (code == null) {
            return null;
        } else {
            cs = chooseCharset(code);
            if (cs != null) {
                Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, cs);
            }

            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result;
            try {
                result = writer.encode(code, format, width, height);
            } catch (IllegalArgumentException iae) {
                return null;
            }

            int imgwidth = result.getWidth();
            int imgheight = result.getHeight();
            int[] pixels = new int[imgwidth * imgheight];

            // Pixels are filled row by row, so cell (x, y) lands at index y * imgwidth + x: with a
            // width of 300, cell (5, 2) goes to index 605.
            for (int y = 0; y < imgheight; ++y) {
                int offset = y * imgwidth;

                for (int x = 0; x < imgwidth; ++x) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(imgwidth, imgheight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, imgwidth, 0, 0, imgwidth, imgheight);
            return bitmap;
        }
    }

    /**
     * Returns "UTF-8" as soon as any char is above 255, and null otherwise. An empty or all-digit
     * string such as "1234" gives null, while a string containing kana gives "UTF-8".
     */
    private static String chooseCharset(CharSequence sequence) {
        String charset = null;
        boolean needsUtf8 = false;

        for(int i = 0; i < sequence.length(); ++i) {
            if (sequence.charAt(i) > 255) {
                needsUtf8 = true;
                break;
            }
        }

        if (needsUtf8) {
            charset = "UTF-8";
        }

        return charset;
    }


    /**
     * No arguments are stored; all content comes from the activity and stored settings when
     * onCreate runs.
     */
    public static FuturePayConfirmDialog newInstance() {
        return new FuturePayConfirmDialog();
    }

    /**
     * レイアウト構築
     */
    private void buildContent() {
        // Relies on dialog, res, activity and metrics being set by onCreate, and on the inflated
        // layout containing both ids.
        flMain = dialog.findViewById(R.id.futurepay_dialog_frame);
        dialogLayout = dialog.findViewById(R.id.futurepay_dialog_layout);
        dialogLayout.setBackgroundResource(R.drawable.frame_border);
        //説明文の表示
        String explain = res.getString(R.string.future_pay_barcode_explain);
        TextView tvExplain = new TextView(activity);
        tvExplain.setTextColor(Color.BLACK);
        tvExplain.setTextSize(17 * activity.getAccelX());
        tvExplain.setGravity(Gravity.CENTER_HORIZONTAL);
        tvExplain.setText(explain);
        // Converts dp to pixels and then scales by getAccelX: at density 2.0 and a factor of 1.0,
        // 40 dp becomes 80 px. The cast truncates the result.
        int paddingTop = (int) (activity.getAccelX() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,40, metrics));
        int paddingBotton = (int) (activity.getAccelX() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,30, metrics));
        LinearLayout.LayoutParams tvExplainParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        tvExplainParams.gravity = Gravity.CENTER_HORIZONTAL;
        tvExplainParams.setMargins(0, paddingTop, 0, paddingBotton);
        tvExplain.setLayoutParams(tvExplainParams);
        dialogLayout.addView(tvExplain);

        // If this number is null, encodeAsBitmap returns null, the image view is sized 0x0, and
        // the text view below shows nothing.
        String barcodeText = RootActivityImpl.userInfo.getFuturePayCardNumber();
        ImageView ivBarCodePic = new ImageView(getActivity());
        Bitmap bmp = null;
        try {
            // The requested size is 0.6 by 0.18 of getTouchX: a value of 1000 asks for a 600x180
            // barcode.
            bmp = encodeAsBitmap(barcodeText, BarcodeFormat.CODE_128, (int) (0.6 * activity.getTouchX()), (int) (0.18 * activity.getTouchX()));
            ivBarCodePic.setImageBitmap(bmp);
        } catch (WriterException e) {
            // the barcode image stays empty
        }
        // When encoding fails, the view gets 0x0 layout params, so it takes no space in the
        // column.
        int width = bmp != null ? bmp.getWidth() : 0;
        int height = bmp != null ? bmp.getHeight() : 0;
        LinearLayout.LayoutParams ivBarCodePicParams = new LinearLayout.LayoutParams(width, height);
        ivBarCodePicParams.gravity = Gravity.CENTER;
        ivBarCodePic.setLayoutParams(ivBarCodePicParams);
        dialogLayout.addView(ivBarCodePic);

        TextView tvBarCodeText = new TextView(getActivity());
        tvBarCodeText.setTextColor(Color.parseColor("#000000"));
        tvBarCodeText.setText(barcodeText);
        LinearLayout.LayoutParams tvBarCodeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvBarCodeTextParams.gravity = Gravity.CENTER;
        tvBarCodeTextParams.setMargins(0, 0, 0, paddingBotton);
        tvBarCodeText.setLayoutParams(tvBarCodeTextParams);
        dialogLayout.addView(tvBarCodeText);

        //閉じるボタンを表示
        String commonPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon();
        // The full file path is the stored common path plus a fixed relative name. decodeFile
        // gives null if the file is missing or cannot be decoded.
        String imagePath = commonPath + "/point/point_popup_close.png";
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        // Scaling is skipped when the factor is exactly 1.0, which avoids building a second bitmap
        // of the same size.
        if(bitmap != null && activity.getAccelX() != 1.0F){
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getAccelX(),bitmap.getHeight()*activity.getAccelX());
        }
        ImageButton imageBtn = new ImageButton(getActivity());
        imageBtn.setBackground(null);
        imageBtn.setImageBitmap(bitmap);
        imageBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v ) {
                dismiss();
            }
        });

        // With no bitmap, the button is 0 px wide and 10 px tall, because 10 px is always added to
        // the height.
        int bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
        int bitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
        FrameLayout.LayoutParams paramsBtn = new FrameLayout.LayoutParams(bitmapWidth, bitmapHeight+10);
        paramsBtn.gravity = Gravity.RIGHT;
        imageBtn.setLayoutParams(paramsBtn);
        flMain.addView(imageBtn);

        FrameLayout.LayoutParams paramsMain = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // A quarter of the close image's width is used as the margin on every side, so the
        // bordered layout sits inside the frame while the right-aligned button overlaps its
        // corner. An 80 px wide image gives a 20 px margin.
        int margin = bitmap != null ? bitmap.getWidth() /4 : 0;
        paramsMain.setMargins(margin, margin, margin, margin);
        dialogLayout.setLayoutParams(paramsMain);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //アクティビティの取得
        activity = (RootActivityImpl) getActivity();
        res = getActivity().getResources();

        metrics = getActivity().getResources().getDisplayMetrics();

        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent window background means only the bordered inner layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_futurepay_dialog);

        buildContent();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return dialog;
    }
}
