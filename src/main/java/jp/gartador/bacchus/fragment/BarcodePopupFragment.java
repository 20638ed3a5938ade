/*
 * Shows a full-screen dialog with a barcode card for the current user: a background image chosen
 * by the TYPE argument, a barcode bitmap drawn with ZXing, the number as text, and a close button.
 * onCreate builds the Dialog, raises screen brightness, reads the popup type and the app's barcode
 * type, then calls buildPopup, which stacks all views into the frame of the dialog layout.
 * onCreateDialog only returns that prebuilt dialog. Closing by button or by cancel restores
 * brightness and clears the detail fragment's dialogOpened flag, and onDestroy clears open-dialog
 * flags on the member and point fragments of the hosting RootActivityImpl.
 */
package jp.gartador.bacchus.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * The hosting activity must be a RootActivityImpl, since onCreate casts getActivity() to it and
 * every step reads sizes, scale and sibling fragments from it.
 */
public class BarcodePopupFragment extends DialogFragment {

    private Dialog dialog;
    private RootActivityImpl rootActivity;
    int displayMode = 0;
    Resources resources;
    int screenWidth;
    String barcodeType;
    String barcodeNumber;
    /**
     * Set from the "TYPE" argument in onCreate; it picks the background image, padding, margins
     * and text size, and any value other than the three named ones gets the generic layout.
     */
    String popupType = "";  // POINT_SYSTEM, MEMBER, HAKUJU or other

    /**
     * Encodes contents into a BitMatrix and paints it module by module into an ARGB_8888 bitmap.
     * Returns null for null contents, or when the writer throws IllegalArgumentException for
     * content the format cannot hold, so the caller can retry with another format; WriterException
     * is passed up to the caller.
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        }
        String encoding = getEncodingHint((CharSequence) contents);
        if (encoding != null) {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int matrixWidth = result.getWidth();
        int matrixHeight = result.getHeight();

        // Row-major pixel buffer: the module at (x, y) lands at y * matrixWidth + x, so in a
        // 600-wide matrix pixel (5, 2) goes to index 1205, matching the stride passed to
        // setPixels.
        int[] output = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                output[offset + x] = result.get(x, y) ?
                        Color.BLACK : Color.WHITE;  // android.graphics.Color
            }
        }

        final Bitmap outputBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        outputBitmap.setPixels(output, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

        return outputBitmap;
    }

    /**
     * @param contents The contents to encode
     * @return "UTF-8" if the contents contain a character outside the range U+0000..U+00FF, otherwise null
     */
    private static String getEncodingHint(CharSequence contents) {
        boolean hasNonOneByteEncodableCharacter = false;
        // Stops at the first char above 255: "café" returns null because é is 233, while a string
        // holding あ returns "UTF-8".
        for (int i = 0; i < contents.length(); ++i) {
            int charCode = (int) contents.charAt(i);
            if (charCode > 255) {
                hasNonOneByteEncodableCharacter = true;
                break;
            }
        }
        return hasNonOneByteEncodableCharacter ? "UTF-8" : null;
    }

    /**
     * Wraps a number in Codabar start and stop characters unless they are already there: "1234567"
     * becomes "A1234567A", and "B123" only gains a stop, giving "B123A". The number must be
     * non-empty, since taking the last and first character of "" throws.
     */
    private String addCodabarGuards(String number) {
        String enableGuards = "[ABCD]";
        if (!number.substring(number.length() - 1).matches("^" + enableGuards + "$")) {
            number = number + "A";  // add stop guard mark
        }
        if (!number.substring(0, 1).matches("^" + enableGuards + "$")) {
            number = "A" + number;  // add start guard mark
        }
        return number;
    }

    /**
     * Sets no arguments, so callers must attach a Bundle with a "TYPE" string before the fragment
     * is created; onCreate reads it through getArguments().
     */
    public static BarcodePopupFragment newInstance() {
        return new BarcodePopupFragment();
    }

    private String addCodabarGuardsCopy(String number) {
        String enableGuards = "[ABCD]";
        if (!number.substring(number.length() - 1).matches("^" + enableGuards + "$")) {
            number = number + "A";  // add stop guard mark
        }
        if (!number.substring(0, 1).matches("^" + enableGuards + "$")) {
            number = "A" + number;  // add start guard mark
        }
        return number;
    }


    /**
     * Relies on dialog, rootActivity, popupType and barcodeType, which onCreate sets before
     * calling it.
     */
    private void buildPopup() {
        //
        // 動的にポップアップを生成するための外枠レイアウトを生成
        //
        // スクロールレイアウト取得
        ScrollView baseScrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);
        // ダイアログベースFrameレイアウトの取得
        FrameLayout baseFrameLayout = (FrameLayout)baseScrollView.findViewById(R.id.layout_dialog_frame);

        // ポップアップベースとなる背景レイアウトを生成
        RelativeLayout bgBaseLayout = new RelativeLayout(getActivity());
        // The translucent backdrop is sized getTouchX() by getTouchY() pixels; getTouchX() is also
        // the base for the barcode size and every top margin below.
        RelativeLayout.LayoutParams rlpBgBase = new RelativeLayout.LayoutParams((int)rootActivity.getTouchX(), (int)rootActivity.getTouchY());
        bgBaseLayout.setLayoutParams(rlpBgBase);
        bgBaseLayout.setBackgroundColor(Color.argb(204, 255, 255, 255));	// 「0xcc, 0xff, 0xff, 0xff」で白の80%透過
        // 外枠レイアウトに付加
        baseFrameLayout.addView(bgBaseLayout);

        // メインのポップアップベースとなるレイアウト
        FrameLayout.LayoutParams flpPopup;
        FrameLayout mainPopupBase = new FrameLayout(getActivity());

        Bitmap bmPopupBase;
        // POINT_SYSTEM and the fallback image are read under getUrlCommonCommon(), while MEMBER
        // and HAKUJU are read under getUrlCommon().
        if(popupType.equals("POINT_SYSTEM")) {
            bmPopupBase = BitmapFactory.decodeFile(
                    new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "point/point_popup.png").getAbsolutePath());
        }else if(popupType.equals("MEMBER")) {
            bmPopupBase = BitmapFactory.decodeFile(
                    new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_popup.png").getAbsolutePath());
        }else if(popupType.equals("HAKUJU")){
            bmPopupBase = BitmapFactory.decodeFile(
                    new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "hakuju/point_popup_barcode.png").getAbsolutePath());
        }else{
            bmPopupBase = BitmapFactory.decodeFile(
                    new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "point/point_popup_none.png").getAbsolutePath());
        }
        // Scales the image by getAccelX() when it is not 1.0; a 600x400 image at 1.5 becomes
        // 900x600. The decode must succeed, since getWidth is called on the result.
        if(rootActivity.getAccelX() != 1.0f){
            bmPopupBase = CommonUtils.scaleBitmap(bmPopupBase, bmPopupBase.getWidth() * rootActivity.getAccelX(), bmPopupBase.getHeight() * rootActivity.getAccelX());
        }

        // メインポップにベースとなる画像を貼りつけ
        ImageView imgPopupBase = new ImageView(getActivity());

        FrameLayout.LayoutParams flpPopupBase = new FrameLayout.LayoutParams(
                bmPopupBase.getWidth(),
                bmPopupBase.getHeight()
        );
        flpPopupBase.gravity = Gravity.CENTER_HORIZONTAL;

        imgPopupBase.setLayoutParams(flpPopupBase);
        imgPopupBase.setImageBitmap(bmPopupBase);

        // The frame is the image plus padding scaled by getAccelX(): for the 900x600 image at 1.5,
        // POINT_SYSTEM or MEMBER gives 945x660, HAKUJU 975x675, and other types 1050x675.
        if(popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER")){
            flpPopup = new FrameLayout.LayoutParams(
                    (int)(bmPopupBase.getWidth() + 30 * rootActivity.getAccelX())
                    , (int)(bmPopupBase.getHeight() + 40 * rootActivity.getAccelX())
            );
        }else if(popupType.equals("HAKUJU")){
            flpPopup = new FrameLayout.LayoutParams(
                    (int)(bmPopupBase.getWidth() + 50 * rootActivity.getAccelX())
                    , (int)(bmPopupBase.getHeight() + 50 * rootActivity.getAccelX())
            );
        }else{
            flpPopup = new FrameLayout.LayoutParams(
                    (int)(bmPopupBase.getWidth() + 100 * rootActivity.getAccelX())
                    , (int)(bmPopupBase.getHeight() + 50 * rootActivity.getAccelX())
            );
        }
        // 親フレームに中央付加
        flpPopup.gravity = Gravity.CENTER;
        mainPopupBase.setLayoutParams(flpPopup);
        // Children are added in drawing order, so the barcode, its number and the close button all
        // sit on top of the base image.
        mainPopupBase.addView(imgPopupBase);


        // バーコード設定
        barcodeNumber = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
        String displayNumber = barcodeNumber;

        // HAKUJU shows and encodes an ID stored for the clicked item under "hakuju_id_" plus
        // clickedId instead of the user number.
        if(popupType.equals("HAKUJU")){

            displayNumber = SessionPrefs.getInstance(getContext()).getRawString1("hakuju_id_"+rootActivity.clickedId);
        }


        BarcodeFormat barcodeFormat;
        String encodeContent;

        switch (barcodeType) {
            case "0":
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case "1":
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case "2":
                encodeContent = addCodabarGuardsCopy(displayNumber);
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case "3":
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            default:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
        }

        String contentToEncode;
        BarcodeFormat formatToEncode;
        // This chain decides what is encoded: "2" is Codabar with guards added, "1" is EAN-13, "3"
        // is Code 39, and "0" or any other value is Code 128.
        if(barcodeType.equals("2")){
            contentToEncode = addCodabarGuards(displayNumber);
            formatToEncode = BarcodeFormat.CODABAR;
        }else if(barcodeType.equals("1")){
            contentToEncode = displayNumber;
            formatToEncode = BarcodeFormat.EAN_13;
        }else if(barcodeType.equals("3")){
            contentToEncode = displayNumber;
            formatToEncode = BarcodeFormat.CODE_39;
        }else{
            contentToEncode = displayNumber;
            formatToEncode = BarcodeFormat.CODE_128;
        }

        // バーコード生成
        ImageView imgViewBarcode = new ImageView(getActivity());
        int tmpWidth;
        int barcodeWidth;
        int barcodeHeight;
        Bitmap barcodeBitmap = null;
        // The barcode size scales from getTouchX(): at 1000, POINT_SYSTEM asks for 600x180 and
        // other types for 850x220.
        if(popupType.equals("POINT_SYSTEM")){
            tmpWidth = (int)(rootActivity.getTouchX() * 0.60);
            barcodeWidth = tmpWidth;

            barcodeHeight = (int)(rootActivity.getTouchX() * 0.18);
        }else{
            tmpWidth = (int)(rootActivity.getTouchX() * 0.85);

            barcodeWidth = tmpWidth;
            barcodeHeight = (int)(rootActivity.getTouchX() * 0.22);
        }
        try {
            barcodeBitmap = createBarcodeBitmap(contentToEncode,formatToEncode,barcodeWidth,barcodeHeight);

            // When the chosen format rejects the content, createBarcodeBitmap returns null and the
            // plain displayNumber is encoded again as Code 128; a 7-digit number under EAN-13,
            // which takes 12 or 13 digits, ends up here.
            if(barcodeBitmap == null){
                barcodeBitmap = createBarcodeBitmap(displayNumber,BarcodeFormat.CODE_128,barcodeWidth,barcodeHeight);
            }

            imgViewBarcode.setImageBitmap(barcodeBitmap);
        } catch (WriterException e) {
            Log.e("BarcodePopupFragment", "barcode encode failed", e);
        }


        // Uses the bitmap's real size when there is one, since the writer may return a matrix
        // wider than requested.
        FrameLayout.LayoutParams flpBarcode = new FrameLayout.LayoutParams(
                barcodeBitmap != null ? barcodeBitmap.getWidth() : barcodeWidth,
                barcodeBitmap != null ? barcodeBitmap.getHeight() : barcodeHeight
        );


        int currentMarginTop;
        // Top margins also come from getTouchX(); at 1000 the barcode starts 100 px down for
        // POINT_SYSTEM and MEMBER, 50 for HAKUJU, and 140 otherwise.
        if(popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER")) {
            flpBarcode.gravity = Gravity.CENTER;
            currentMarginTop = (int) (rootActivity.getTouchX() * 0.10);
        }else if(popupType.equals("HAKUJU")){
            flpBarcode.gravity = Gravity.CENTER;
            currentMarginTop = (int) (rootActivity.getTouchX() * 0.05);
        }else{
            flpBarcode.gravity = Gravity.CENTER_HORIZONTAL;
            currentMarginTop = (int) (rootActivity.getTouchX() * 0.14);
        }

        flpBarcode.topMargin = currentMarginTop;

        imgViewBarcode.setLayoutParams(flpBarcode);
        mainPopupBase.addView(imgViewBarcode);


        // バーコード数字部分
        TextView txtviewBarcodeNo = new TextView(getActivity());						// インスタンス生成

        txtviewBarcodeNo.setTextColor(Color.parseColor("#000000"));
        txtviewBarcodeNo.setText(displayNumber);
        // POINT_SYSTEM keeps the default text size; other types use 26 scaled by getAccelX(), and
        // HAKUJU then overrides that with 18.
        if(!popupType.equals("POINT_SYSTEM")) {
            // フォントサイズ調整
            txtviewBarcodeNo.setTextSize(26.0f * rootActivity.getAccelX());
            if(popupType.equals("HAKUJU")) {
                txtviewBarcodeNo.setTextSize(18.0f * rootActivity.getAccelX());
            }
            txtviewBarcodeNo.setTextScaleX(1.2f);
        }

        FrameLayout.LayoutParams flpTextView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // The number's top margin is larger than the barcode's so the text falls below it; at 1000
        // the generic layout puts the barcode from 140 to 360 and the text at 410.
        if(popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER")) {
            flpTextView.gravity = Gravity.CENTER;
            currentMarginTop = (int) (rootActivity.getTouchX() * 0.26);
        }else if(popupType.equals("HAKUJU")){
            flpTextView.gravity = Gravity.CENTER;
            currentMarginTop = (int) (rootActivity.getTouchX() * 0.26);
        }else{
            flpTextView.gravity = Gravity.CENTER_HORIZONTAL;
            currentMarginTop = (int) (rootActivity.getTouchX() * 0.41);
        }
        flpTextView.topMargin = currentMarginTop;

        txtviewBarcodeNo.setLayoutParams(flpTextView);
        mainPopupBase.addView(txtviewBarcodeNo);

        // ポップアップを閉じるボタン
        // 閉じるボタン画像からBitmap生成
        Bitmap bitmapCloseBtn = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+"beacon/pop_close.png").getAbsolutePath());
        // The close button is scaled the same way as the background, and its file must also
        // decode.
        if(rootActivity.getAccelX() != 1.0f){
            bitmapCloseBtn = CommonUtils.scaleBitmap(bitmapCloseBtn, bitmapCloseBtn.getWidth() * rootActivity.getAccelX(), bitmapCloseBtn.getHeight() * rootActivity.getAccelX());
        }

        // 閉じるボタン
        ImageView imgBtnClose = new ImageView(getActivity());
        imgBtnClose.setImageBitmap(bitmapCloseBtn);

        FrameLayout.LayoutParams flpBtnClose = new FrameLayout.LayoutParams(
                bitmapCloseBtn.getWidth(),
                bitmapCloseBtn.getHeight()
        );

        // Placed at the top right of the frame, inset 10 px scaled by getAccelX().
        flpBtnClose.gravity = Gravity.RIGHT;
        flpBtnClose.rightMargin =  (int)(10 * rootActivity.getAccelX());

        imgBtnClose.setLayoutParams(flpBtnClose);
        // ボタンリスナー設定
        imgBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // ダイアログを閉じる前に再表示用Flag=falseの状態にしておく
                if(rootActivity.pointUnivaDetailFragment != null){
                    rootActivity.pointUnivaDetailFragment.dialogOpened = false;
                }
                // dismiss() does not trigger onCancel, so this listener resets the flag and the
                // brightness itself, the same pair onCancel runs for a cancel such as the back
                // key.
                dialog.dismiss();
                //パラメータ値のスクリーン輝度の設定を戻す
                rootActivity.setScreenBrightness(0);
            }
        });
        mainPopupBase.addView(imgBtnClose);


        // 親フレームに配置
        baseFrameLayout.addView(mainPopupBase);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because buildPopup and the brightness call both read rootActivity.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature has to run before setContentView; Android throws if a window feature is
        // requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on while the dialog shows, turns it on, and lets the dialog appear over
        // the lock screen.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_point_layout);

        // 画面の大きさを取得
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;

        // Brightness is raised when the popup opens; the close button or the back key sets it back.
        rootActivity.setScreenBrightness(1);

        // getArguments() must be non-null and hold TYPE; a null popupType would make the equals
        // calls in buildPopup throw.
        popupType = getArguments().getString("TYPE");
        barcodeType = RootActivityImpl.appSettings.getBarcodeType();

        // Called here, before onCreateDialog, because it fills the dialog that onCreateDialog
        // returns.
        buildPopup();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Returns the dialog built in onCreate, so the views added by buildPopup stay in it and no
        // new dialog is made.
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // The cancel path resets the same flag and brightness as the close button.
        if(rootActivity.pointUnivaDetailFragment != null){
            rootActivity.pointUnivaDetailFragment.dialogOpened = false;
        }
        rootActivity.setScreenBrightness(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs however the dialog ended. It unlocks clicks on the member fragment and the card
        // adapter's dialog state, and clears the point fragment's dialogShown, each only when that
        // fragment exists.
        if(rootActivity.memberFragment != null){
            rootActivity.memberFragment.clickLocked = false;
            if(CommonUtils.isNotNull(rootActivity.memberFragment.getCardAdapter())){
                rootActivity.memberFragment.getCardAdapter().setDialogOpen(false);
            }
        }
        if(rootActivity.pointFragment != null){
            rootActivity.pointFragment.dialogShown = false;
        }
    }
}
