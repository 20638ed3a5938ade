/*
 * Shows a member card number as a one-dimensional barcode on a full-screen dialog, drawn over a
 * popup image with a close button and, when enabled, a delete button. onCreate creates the Dialog
 * and reads the barcode type, the delete-button resource flag and the fragment arguments. It then
 * raises screen brightness and calls buildDialogLayout, which adds views in code to the inflated
 * layout's frame. onCreateDialog only returns that prebuilt dialog. createBarcodeBitmap renders
 * the chosen text with ZXing, and a failed format is retried as CODE_128. The close button and
 * onDestroy both restore brightness and clear the member fragment's click lock.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class BarcodeDialogFragment extends DialogFragment {
    private RootActivityImpl activity;

    /**
     * Created once in onCreate and handed back unchanged by onCreateDialog, so every view must be
     * added to it before the fragment asks for its dialog.
     */
    private Dialog dialog;
    private FrameLayout dialogFrame;
    Resources resources;
    Bundle arguments;
    int counter = 0;
    /**
     * Settings code read in onCreate: "0" is CODE_128, "1" EAN_13, "2" CODABAR with padded data,
     * "3" CODE_39, and any other value gives CODE_128 with empty data; it is ignored when
     * activity.isActive is true.
     */
    String barcodeType;
    int screenWidth;
    boolean memberFlag = false;
    /**
     * Holds the shown delete confirmation; only the cancel button sets it back to null.
     */
    AlertDialog deleteDialog;

    // 削除ボタン表示フラグ
    private boolean showDeleteButton = false;

    // 1次元コード生成
    private Bitmap createBarcodeBitmap(String data, BarcodeFormat format, int width, int height) throws WriterException {
        // Returns null for null data or when the writer throws IllegalArgumentException for this
        // data and format, which buildDialogLayout takes as the cue to retry with CODE_128; a
        // WriterException is passed to the caller instead.
        if (data == null) {
            return null;
        }

        // 文字コードのヒントは作成されるが、エンコードには渡されない
        EnumMap hints = null;
        // encodingFor gives "UTF-8" only when some character is above 255, so for plain Latin-1
        // text hints stays null.
        String enc = encodingFor((CharSequence) data);
        if (enc != null) {
            hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, enc);
        }

        MultiFormatWriter w = new MultiFormatWriter();
        BitMatrix result;
        try {
            // The requested width and height are sizing hints to the writer, so the bitmap below
            // uses the returned matrix's own width and height rather than the requested ones.
            result = w.encode(data, format, width, height);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int width2 = result.getWidth();
        int height2 = result.getHeight();
        // Row-major buffer where pixel (x, y) sits at y * width2 + x; in a 300-wide matrix, (5, 2)
        // lands at index 605. Set bits become black bars and clear bits white.
        int[] pixel = new int[(width2 * height2)];
        for (int y = 0; y < height2; y++) {
            int offset = y * width2;
            for (int x = 0; x < width2; x++) {
                pixel[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 with a stride of width2 matches the packed array, so one setPixels call copies
        // every row.
        Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixel, 0, width2, 0, 0, width2, height2);
        return bitmap;
    }

    /**
     * Scans every character and returns "UTF-8" at the first one above 255, otherwise null; an
     * empty sequence also gives null.
     */
    private static String encodingFor(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 255) {
                return "UTF-8";
            }
        }
        return null;
    }
    //CODABAR コード用文字列補完

    private String padCodabarData(String data) {
        // Codabar needs an A-D start and stop character. A missing stop is appended first, then a
        // missing start is prepended: "12345" becomes "A12345A" and "B123" becomes "B123A".
        // Lowercase letters do not match, and data must be non-null and non-empty for the
        // substring calls.
        if (!data.substring(data.length() - 1).matches("^[A-D]$")) {
            data += "A";
        }
        if (!data.substring(0, 1).matches("^[A-D]$")) {
            data = "A" + data;
        }
        return data;
    }

    // インスタンス生成

    public static BarcodeDialogFragment newInstance() {
        // No arguments are set here; buildDialogLayout reads MEMBERSHIP_NUMBER and POSITION from
        // getArguments(), so the caller must supply them before the fragment is created.
        return new BarcodeDialogFragment();
    }

    // レイアウトを生成.
    private void buildDialogLayout() {
        // These lookups work only because onCreate has already called setContentView on the
        // dialog.
        dialogFrame = this.dialog.findViewById(R.id.barcode_dialog_fragment);
        ScrollView scrollView = this.dialog.findViewById(R.id.scrollView1);
        FrameLayout contentLayout = scrollView.findViewById(R.id.layout_dialog_barcode_frame);

        // セクションレイアウト
        RelativeLayout blackLayout = new RelativeLayout(this.getActivity());
        // Translucent white sheet (alpha 204 of 255, about 80 percent) sized from getTouchX and
        // getTouchY; it is added first, so the barcode container added at the end draws above it.
        RelativeLayout.LayoutParams blackParams = new RelativeLayout.LayoutParams((int) this.activity.getTouchX(), (int) this.activity.getTouchY());
        blackLayout.setLayoutParams(blackParams);
        blackLayout.setBackgroundColor(Color.argb(204, 255, 255, 255));
        contentLayout.addView(blackLayout);


        // バーコード全体
        FrameLayout barcodeLayout = new FrameLayout(this.getActivity());

        // バーコード画像
        SessionPrefs prefs = SessionPrefs.getInstance(this.activity.getApplicationContext());
        // The popup image is decoded from a local file under the common URL prefix. When getAccelX
        // is not 1 it is scaled by that factor, and its final size sets the popup view and the
        // container.
        String imgUrl = prefs.getUrlCommon() + "member/member_popup.png";
        File fileimg = new File(imgUrl);
        Bitmap popupImage = BitmapFactory.decodeFile(fileimg.getAbsolutePath());
        if (this.activity.getAccelX() != 1) {
            popupImage = CommonUtils.scaleBitmap(popupImage,popupImage.getWidth() * this.activity.getAccelX(),popupImage.getHeight() * this.activity.getAccelX());
        }

        ImageView popupView = new ImageView(this.getActivity());

        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(popupImage.getWidth(), popupImage.getHeight());
        popupParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        popupView.setLayoutParams(popupParams);
        popupView.setImageBitmap(popupImage);

        // コンテナのレイアウトパラメータ（サイズ、配置）
        FrameLayout.LayoutParams barcodeParams = new FrameLayout.LayoutParams(
                (int) (popupImage.getWidth() + (44 * this.activity.getAccelX())),
                (int) (popupImage.getHeight() + (200 * this.activity.getAccelX())));
        barcodeParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        barcodeLayout.setLayoutParams(barcodeParams);

        barcodeLayout.addView(popupView);

        // バーコードのコード部分
        String barcodeData;
        // Barcode text comes from the MEMBERSHIP_NUMBER argument when cartDirty is set, otherwise
        // from the user's stored card number. POSITION 0, which Bundle.getInt also returns when
        // the key is absent, forces the argument in both cases.
        if(this.activity.cartDirty){
            barcodeData = arguments.getString("MEMBERSHIP_NUMBER");

        }else {
            barcodeData = this.activity.userInfo.getCardNumber();
        }

        if(arguments.getInt("POSITION")==0) {
            barcodeData = arguments.getString("MEMBERSHIP_NUMBER");
        }

        Bitmap barcodeBitmap = null;
        ImageView barcodeImage = new ImageView(this.getActivity());
        try {
            // テキストからバーコード生成
            String data = barcodeData;
            BarcodeFormat format;
            // An active activity always encodes EAN_13 regardless of barcodeType.
            if (this.activity.isActive == true) {
                format = BarcodeFormat.EAN_13;
            } else {
                switch (barcodeType) {
                    case "0":
                        format = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        format = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        format = BarcodeFormat.CODABAR;
                        data = padCodabarData(data);
                        break;
                    case "3":
                        format = BarcodeFormat.CODE_39;
                        break;
                    default:
                        format = BarcodeFormat.CODE_128;
                        data = "";
                        break;
                }
            }
            Log.e("BarcodeDialog", "type: " + format + "-data: " + data);
            // Barcode size is 0.6 by 0.18 of getTouchX; 1080 gives 648x194. A null result is
            // retried as CODE_128 with the same data, so a CODABAR attempt retries with its padded
            // text.
            barcodeBitmap = createBarcodeBitmap(data, format, (int) (this.activity.getTouchX() * 0.6), (int) (this.activity.getTouchX() * 0.18));
            // 1次元コード生成に失敗。CODE_128を使用
            if (barcodeBitmap == null) {
                barcodeBitmap = createBarcodeBitmap(data, BarcodeFormat.CODE_128, (int) (this.activity.getTouchX() * 0.6), (int) (this.activity.getTouchX() * 0.18));
            }
            barcodeImage.setImageBitmap(barcodeBitmap);
        } catch (WriterException e) {
            // 生成できない場合はバーコード画像なしで表示
        }

        // コンテナのレイアウトパラメータ（サイズ、配置）
        FrameLayout.LayoutParams barcodeImageParams;
        // If both attempts give null or throw, the image view keeps no bitmap and wraps its
        // content instead of taking the barcode's size.
        if (barcodeBitmap != null) {
            barcodeImageParams = new FrameLayout.LayoutParams(barcodeBitmap.getWidth(), barcodeBitmap.getHeight());
        } else {
            barcodeImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        barcodeImageParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // Both children are centered, so these top margins push the barcode down by 0.1 and the
        // number text by 0.23 of getTouchX; 1080 gives 108 and 248 pixels.
        barcodeImageParams.topMargin = (int) (this.activity.getTouchX() * 0.1);
        barcodeImage.setLayoutParams(barcodeImageParams);

        barcodeLayout.addView(barcodeImage);


        TextView numberText = new TextView(this.getActivity());

        numberText.setTextColor(Color.parseColor("#000000"));
        // The caption always shows the MEMBERSHIP_NUMBER argument, even when the barcode encodes
        // the user's stored card number.
        numberText.setText(arguments.getString("MEMBERSHIP_NUMBER"));

        // Size in sp is 12 times getAccelX divided by touchStartY; getAccelX 1.5 and touchStartY
        // 1.5 give 12.
        numberText.setTextSize(12 * this.activity.getAccelX() / this.activity.touchStartY);

        FrameLayout.LayoutParams barcodeStrParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barcodeStrParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        barcodeStrParams.topMargin = (int) (this.activity.getTouchX() * 0.23);
        numberText.setLayoutParams(barcodeStrParams);

        barcodeLayout.addView(numberText);

        // 閉じるボタン
        prefs = SessionPrefs.getInstance(this.activity.getApplicationContext());
        // The close image comes from a different prefix (getUrlCommonCommon) than the popup and
        // delete images.
        imgUrl = prefs.getUrlCommonCommon() + "beacon/pop_close.png";
        File file2 = new File(imgUrl);
        Bitmap closeBitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());
        if (this.activity.getAccelX() != 1) {
            closeBitmap = CommonUtils.scaleBitmap(closeBitmap,closeBitmap.getWidth() * this.activity.getAccelX(),closeBitmap.getHeight() * this.activity.getAccelX());
        }
        ImageView closeImage = new ImageView(this.getActivity());
        closeImage.setImageBitmap(closeBitmap);

        // コンテナのレイアウトパラメータ（サイズ、配置）
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeBitmap.getWidth(), closeBitmap.getHeight());
        // Right gravity plus a top margin of 70 scaled units places the button at the container's
        // upper right.
        closeParams.gravity = Gravity.RIGHT;
        closeParams.topMargin = (int) (70 * this.activity.getAccelX());
        closeImage.setLayoutParams(closeParams);

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reset that onDestroy performs: brightness back to normal, member clicks
                // unlocked, and, when cartDirty is set, the card adapter's dialog-open flag
                // cleared.
                dialog.dismiss();
                //通常画面にもどす
                activity.setScreenBrightness(0);
                activity.memberFragment.clickLocked = false;
                if (activity.cartDirty) {
                    activity.memberFragment.getCardAdapter().setDialogOpen(false);
                }
            }
        });
        barcodeLayout.addView(closeImage);

        // 削除ボタン
        if (!this.activity.cartDirty && showDeleteButton) {
            // Built only when cartDirty is false and the display_btn_member_delete resource is
            // "1".
            prefs = SessionPrefs.getInstance(this.activity.getApplicationContext());
            imgUrl = prefs.getUrlCommon() + "member/member_btn-delete.png";
            File file3 = new File(imgUrl);
            Bitmap deleteBitmap = BitmapFactory.decodeFile(file3.getAbsolutePath());
            if (this.activity.getAccelX() != 1) {
                deleteBitmap = CommonUtils.scaleBitmap(deleteBitmap, deleteBitmap.getWidth() * this.activity.getAccelX(), deleteBitmap.getHeight() * this.activity.getAccelX());
            }
            ImageView deleteImage = new ImageView(this.getActivity());
            deleteImage.setImageBitmap(deleteBitmap);

            // コンテナのレイアウトパラメータ（サイズ、配置）
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(deleteBitmap.getWidth(), deleteBitmap.getHeight());
            deleteParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            deleteParams.topMargin = (int) (this.activity.getTouchY() * 0.76);
            deleteImage.setLayoutParams(deleteParams);
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 削除ボタン押下
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_confirm);
                    String btnDelete = resources.getString(R.string.dialog_button_delete);
                    String btnCancel = resources.getString(R.string.dialog_button_cancel);
                    // show() returns the AlertDialog it shows, so deleteDialog refers to the
                    // visible confirmation.
                    deleteDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The AlertDialog closes itself after a button press; cancel
                                    // only drops the stored reference.
                                    deleteDialog = null;
                                }
                            })
                            .setPositiveButton(btnDelete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // 削除実行
                                    activity.userInfo.setCardNumber("");
                                    activity.sendEvent("MemberCardNewFragment", "update_card_number", null);
                                    dialog.dismiss();

                                    activity.memberFragment.reloadCards();
                                    activity.setScreenBrightness(0);
                                }
                            })
                            .show();        // AlertDialog作成
                    deleteDialog.setCancelable(false);           // 枠外の領域をタップできないようにする（キャンセルもできなくする）
                }
            });

            barcodeLayout.addView(deleteImage);
        }

        // Added last so it stacks above the translucent sheet in the frame.
        contentLayout.addView(barcodeLayout);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a RootActivityImpl; the cast fails for any other activity.
        this.activity = (RootActivityImpl) this.getActivity();
        this.resources = activity.getResources();

        barcodeType = this.activity.appSettings.getBarcodeType();

        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Android requires requestFeature before setContentView, so this order must stay.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on, turns it on and lets the dialog appear over the lock screen while
        // the barcode is shown.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_barcode_layout);

        // 画面幅の取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        //最大にする。
        activity.setScreenBrightness(1);

        // Must be read before buildDialogLayout, which dereferences arguments.
        arguments = this.getArguments();

        // Only the exact string "1" enables the delete button; any other value leaves it hidden.
        if (this.activity.getResources().getString(R.string.display_btn_member_delete).equals("1")) {
            showDeleteButton = true;
        }

        memberFlag = this.activity.appSettings.isMemberEnabled();
        // The layout is built here, during onCreate, so the dialog is complete before
        // onCreateDialog returns it.
        buildDialogLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // savedInstanceState is ignored; the dialog built in onCreate is reused as is.
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, including paths that do not go through the close button, so
        // the member screen always resets its state.
        //通常画面にもどす
        activity.setScreenBrightness(0);
        activity.memberFragment.clickLocked = false;
        // 会員表示
        if (activity.cartDirty) {
            activity.memberFragment.getCardAdapter().setDialogOpen(false);
        }
    }

}
