/*
 * Shows a full-screen dialog with a barcode, the encoded value as text beneath it, and a close
 * button. The value is the cart member code or, failing that, the zero-padded user number.
 * onCreate builds the Dialog itself, raises brightness, reads the TYPE argument and the configured
 * barcode type, and fills the layout through showBarcodeDialog; onCreateDialog then returns that
 * prebuilt dialog. showBarcodeDialog picks Codabar, EAN-13, Code 39 or Code 128 from the setting
 * and retries as Code 128 when the chosen format rejects the value. The close button and onDestroy
 * set brightness back, and onDestroy also clears the dialog flags of the member and point
 * fragments.
 */
package jp.gartador.bacchus.fragment.point2;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class BarcodeDialogFragment extends DialogFragment {
    /**
     * The host must be a RootActivityImpl, because onCreate casts getActivity() to it.
     */
    private RootActivityImpl activity;
    private Dialog dialog;
    Resources resources;
    int counter=0;
    /**
     * Holds the TYPE argument. Only CART_PLUS_SYSTEM gives the barcode its size, margins and text
     * styling; other values leave the barcode size at 0 and the text without margins.
     */
    String type = "";

    int screenWidth;
    String paddedId;
    String cartCode;
    String barcodeType;
    String barcodeValue = "";


    //Method to encode barcode.
    private Bitmap encodeBarcode(String barcodeValue, BarcodeFormat format, int x, int y) throws WriterException {
        // Returns null for a null value and when the writer rejects the contents or format, which
        // lets the caller retry in another format; a WriterException still propagates.
        Bitmap bitmap = null;
        if (barcodeValue == null) {
            return null;
        }

        String charset = getEncodingHint(barcodeValue);
        if(charset !=null) {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(barcodeValue, format, x, y);
        } catch (IllegalArgumentException iae) {
            // Contents or format not supported
            return null;
        }
        // The bitmap is sized from the matrix itself, because the matrix may differ from the
        // requested x and y.
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major buffer: module (x2, y2) is stored at y2*width + x2, so in a 3-wide matrix (1,
        // 2) is index 7; set modules become black and the rest white.
        int[] pixels = new int[width * height];
        for (int y2 = 0; y2 < height; y2++) {
            int offset = y2 * width;
            for (int x2 = 0; x2 < width; x2++) {
                pixels[offset + x2] = result.get(x2, y2) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_8888 matches the packed int colors above, and setPixels copies the whole buffer
        // with a stride equal to width.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    //Method to get character set.
    private static String getEncodingHint(CharSequence source) {
        // Stops at the first character above 255, outside the single-byte Latin-1 range, and
        // returns "UTF-8"; otherwise, including for an empty value, it returns null. "ABC" and "é"
        // (233) give null, while any CJK character gives UTF-8.
        int i = 0;
        String charset = null;
        for ( i = 0; i < source.length(); i++) {
            if (source.charAt(i) > ((char) 255)) {
                charset = "UTF-8";
                break;
            }
        }
        return charset;
    }

    //Adds Codabar start and stop characters when they are missing.
    private String ensureGuardChars(String value) {
        String headPattern = "^[A-D]$";
        String tailPattern = "^[A-D]$";
        // strFirst holds the last character and strHead the first, both read before either change,
        // so the value must be non-empty or substring throws. "1234567" becomes "A1234567A",
        // "A123" becomes "A123A" and "B" stays "B"; lowercase a to d do not count.
        String strFirst = value.substring(value.length() - 1);
        String strHead = value.substring(0, 1);
        if (!strFirst.matches(tailPattern)) {
            value += "A";
        } 
        if (!strHead.matches(headPattern)) {
           value = "A" + value;
        }
        return value;
    }

    /**
     * The dialog is built here so showBarcodeDialog can fill it before onCreateDialog returns it.
     * The title feature is requested first because requestFeature must precede setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = activity.getResources();
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The four flags are distinct bits, so adding them gives the same mask as OR-ing them;
        // together they keep the screen on and let the dialog appear over the lock screen.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_cart_plus);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Full brightness stays on while the barcode is shown, and both the close button and
        // onDestroy set it back with 0.
        activity.setScreenBrightness(1);

        // Callers must supply arguments containing TYPE, since newInstance sets none and
        // getArguments() is read without a check.
        type = getArguments().getString("TYPE");
        barcodeType = activity.appSettings.getBarcodeType();
        showBarcodeDialog();
    }

    public static BarcodeDialogFragment newInstance() {
        return new BarcodeDialogFragment();
    }

    /**
     * Builds the content inside layout_dialog_frame: a translucent backdrop, then a frame with the
     * popup image, the barcode, its text and the close button. The frame is added last, so it
     * draws over the backdrop.
     */
    private void showBarcodeDialog() {
        ScrollView mainLayout = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout framelayout = (FrameLayout)mainLayout.findViewById(R.id.layout_dialog_frame);
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        float scaleFactor =  activity.getAccelX() * scale;
        float sf = activity.touchStartY * scale;

        //background layout
        RelativeLayout backgroundLayout = new RelativeLayout(getActivity());
        // The backdrop spans touchX by touchY, and alpha 204 of 255 makes its white 80 percent
        // opaque.
        backgroundLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)(activity.getTouchX()), (int)(activity.getTouchY())));
        backgroundLayout.setBackgroundColor(Color.argb(204, 255, 255, 255));
        framelayout.addView(backgroundLayout);

        FrameLayout frameLayout = new FrameLayout(getActivity());

        BitmapFactory.Options o = new BitmapFactory.Options();
        // inScaled false keeps the drawable's stored pixel size without density scaling, so only
        // the getAccelX factor below resizes it.
        o.inScaled = false;
        Bitmap itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.point_popup_none, o);

        if(activity.getAccelX() != 1) {
            itemBitmap = itemBitmap = CommonUtils.scaleBitmap(itemBitmap, itemBitmap.getWidth() * activity.getAccelX(), itemBitmap.getHeight() * activity.getAccelX());
        }

        ImageView ivItem = new ImageView(getActivity());
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
                itemBitmap.getWidth(), itemBitmap.getHeight());
        fParams.topMargin = (int)(activity.getTouchX()*0.02);
        fParams.gravity = Gravity.CENTER_HORIZONTAL;

        ivItem.setLayoutParams(fParams);
        ivItem.setImageBitmap(itemBitmap);

        // Only for CART_PLUS_SYSTEM does the outer frame get its own params, enlarged by
        // accelX*100 and accelX*50, so a 600x400 image at factor 1 gives 700x450. Otherwise it
        // shares ivItem's params object, and the CENTER gravity set next applies to both.
        if (type.equals("CART_PLUS_SYSTEM")) {
            fParams = new FrameLayout.LayoutParams((int) (itemBitmap.getWidth() + activity.getAccelX() * 100), (int) (itemBitmap.getHeight() + activity.getAccelX() * 50));
        }

        fParams.gravity = Gravity.CENTER;
        frameLayout.setLayoutParams(fParams);
        frameLayout.addView(ivItem);

        // Use the cart member code when one is registered, else the padded user id
        paddedId = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
        cartCode = RootActivityImpl.cartPlusPointInfo.getMemberId();
        // The cart code is used only when a member id is stored for this app and the code is
        // neither null, the text "null", nor empty. Otherwise the user number padded to seven
        // digits is used, so 42 gives "0000042".
        barcodeValue = (SessionPrefs.getInstance(getContext()).getMemberIdCartPlus(activity.appId).equals("") || cartCode == null || cartCode.equals("null") || cartCode.equals("")) ? paddedId : cartCode;

        Bitmap bmpBarcode = null;
        String strDefault;
        // barcodeType "1" selects EAN-13, "2" Codabar with guard characters added, "3" Code 39,
        // and any other value Code 128.
        BarcodeFormat barcodeFormat;
        //use setting for barcode
        if (barcodeType.equals("2")) {
            //Codabar barcode
            strDefault = ensureGuardChars(barcodeValue);
            barcodeFormat = BarcodeFormat.CODABAR;
        } else if (barcodeType.equals("1")) {
            //EAN-13 barcode
            barcodeFormat = BarcodeFormat.EAN_13;
            strDefault = barcodeValue;
        } else if (barcodeType.equals("3")) {
            //CODE39 barcode
            barcodeFormat = BarcodeFormat.CODE_39;
            strDefault = barcodeValue;
        } else {
            //Code 128 barcode
            strDefault = barcodeValue;
            barcodeFormat = BarcodeFormat.CODE_128;
        }

        ImageView myImage = new ImageView(getActivity());
        int barWidthPx = 0;
        int barHeightPx = 0;

        // With touchX 1080, CART_PLUS_SYSTEM requests a 918 by 194 barcode; other types pass 0 for
        // both.
        if (type.equals("CART_PLUS_SYSTEM")) {
            barWidthPx = (int)(activity.getTouchX() * 0.85);
            barHeightPx = (int)(activity.getTouchX() * 0.18);
        }


        // A null result, such as for a value EAN-13 cannot take, triggers one retry as Code 128
        // with the plain barcodeValue, so Codabar guard characters are not kept. A WriterException
        // from either call skips the rest of the block and leaves the image empty.
        try {
            bmpBarcode = encodeBarcode(strDefault, barcodeFormat,
                    barWidthPx, barHeightPx);
            //fall back to Code 128
            if (bmpBarcode == null) {
                bmpBarcode = encodeBarcode(barcodeValue, BarcodeFormat.CODE_128,
                        barWidthPx, barHeightPx);
            }
            myImage.setImageBitmap(bmpBarcode);
        } catch (WriterException e) {
        }

        FrameLayout.LayoutParams bParam;
        bParam = bmpBarcode != null
                ? new FrameLayout.LayoutParams(bmpBarcode.getWidth(), bmpBarcode.getHeight())
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
       // At touchX 1080 the barcode starts 172 pixels down, so its 194-pixel height ends at 366,
       // just above the text placed at 388.
       if (type.equals("CART_PLUS_SYSTEM")) {
           bParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
           bParam.topMargin = (int)(activity.getTouchX() * 0.16);
        }
        myImage.setLayoutParams(bParam);


        frameLayout.addView(myImage);

        TextView tv = new TextView(getActivity());
        tv.setTextColor(Color.rgb(0, 0, 0));
        tv.setText(barcodeValue);

        if (type.equals("CART_PLUS_SYSTEM")) {
            // setTextSize uses scaled pixels by default, so a factor of 1.5 gives 27 sp.
            tv.setTextSize ((int)(18 *activity.getAccelX()));
            tv.setTypeface(Typeface.SANS_SERIF);

        }

        FrameLayout.LayoutParams tvParam;
        tvParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        if (type.equals("CART_PLUS_SYSTEM")) {
            tvParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            tvParam.topMargin = (int)(activity.getTouchX() * 0.36);
        }

        tv.setLayoutParams(tvParam);
        frameLayout.addView(tv);

        // The same options are reused, so the close image is also decoded at its stored size
        // before the accelX scaling.
        Bitmap itemBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.point_popup_close, o);
        
        if(activity.getAccelX() != 1) {
            itemBitmap2 = itemBitmap2 = CommonUtils.scaleBitmap(itemBitmap2, itemBitmap2.getWidth() * activity.getAccelX(), itemBitmap2.getHeight() * activity.getAccelX());
        }

        ImageView ivItem2 = new ImageView(getActivity());
        ivItem2.setImageBitmap(itemBitmap2);
        FrameLayout.LayoutParams fParams2 = new FrameLayout.LayoutParams(
                itemBitmap2.getWidth(), itemBitmap2.getHeight());
        fParams2.gravity = Gravity.TOP | Gravity.RIGHT;
        // The close image is pinned to the top right, inset by 5 percent of touchX, which is 54
        // pixels at 1080.
        fParams2.rightMargin = (int)(activity.getTouchX()*0.05);
        ivItem2.setLayoutParams(fParams2);
        ivItem2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Brightness is reset at once here, and onDestroy resets it again for closes that
                // skip this button.
                dialog.dismiss();
                activity.setScreenBrightness(0);
            }
        });

        frameLayout.addView(ivItem2);
        framelayout.addView(frameLayout);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreate runs before onCreateDialog in the DialogFragment lifecycle, so the returned
        // dialog is already fully built.
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores brightness however the dialog closes, the back key included.
        activity.setScreenBrightness(0);
        // Unlocks clicks and marks the card adapter's dialog as closed, and resets the point
        // fragment's dialogShown flag, each only when that fragment exists.
        if (activity.memberFragment != null) {
            activity.memberFragment.clickLocked = false;
            activity.memberFragment.getCardAdapter().setDialogOpen(false);
        }
       if (activity.pointFragment != null) {
           activity.pointFragment.dialogShown = false;
        }

    }


}
