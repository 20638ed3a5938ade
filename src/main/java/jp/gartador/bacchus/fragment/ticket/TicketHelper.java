/*
 * Static helpers shared by the ticket screens: dp conversion, alert builders, barcode text
 * selection and bitmap encoding with ZXing, a date stamp view, display date formatting, and the
 * check for whether a ticket can be used. The barcode path runs buildBarcodeText to choose the
 * string from the app's barcode type, then createBarcodeBitmap to pick a ZXing format for that
 * type, and encodeBitmap to draw the matrix in black and white. Both barcode methods read the type
 * from RootActivityImpl.appSettings and treat an empty type as the default case.
 */
package jp.gartador.bacchus.fragment.ticket;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * チケット共通部分
 *
 */
public class TicketHelper {

    /**
     * Converts dp to pixels, divides by activity.touchStartY and multiplies by getAccelX. For
     * example, 10dp at density 2.0 gives 20 pixels, divided by 2 gives 10, and times 1.5 gives 15;
     * the cast truncates toward zero.
     */
    static public int convertDimension(@NonNull RootActivityImpl activity, @NonNull DisplayMetrics metrics, int dimension)
    {
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, metrics) / activity.touchStartY * activity.getAccelX());
    }

    static public AlertDialog.Builder createAlertDialog(RootActivityImpl activity,String title, String msg, boolean cancelable)
    {
        // Returns the builder without showing it, so callers can add buttons before calling show.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable);
    }

    // ----- バーコード処理 ----- //
    public static Bitmap encodeBitmap(String contents,
                                      BarcodeFormat format, int img_width, int img_height) throws WriterException {
        // Null contents give a null bitmap instead of an exception. A format the writer rejects
        // with IllegalArgumentException also yields null, while a WriterException reaches the
        // caller.
        if (contents == null) {
            return null;
        }
        // A character-set hint is passed only when chooseCharset finds a character above 0xFF;
        // otherwise hints stays null and the writer uses its default.
        Map<EncodeHintType,String> hints = null;
        String encoding = chooseCharset(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,String>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The bitmap size comes from the matrix rather than from the requested width and height,
        // since the writer may return a different size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so cell (x, y) lands at index y times width plus x;
            // for width 100, cell (3, 2) is index 203.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    //バーコードビットマップ画像の作成
    @Nullable
    public static Bitmap createBarcodeBitmap(RootActivityImpl activity, String cardCode, int barcodeW, int barcodeH){
        Bitmap BarcodeBitmap = null;
        try{
            // The type decides the format: empty or CODE128 use CODE_128, and JAN13 uses EAN_13
            // only for exactly 13 characters and CODE_128 otherwise. Any other type leaves the
            // result null. Requested sizes are multiplied by getAccelX, so 648 by 194 at 1.5
            // becomes 972 by 291.
            String barcode = RootActivityImpl.appSettings.getBarcodeType();
            //指定がない場合はCODE_128
            if(barcode.equals("")){
                BarcodeBitmap = encodeBitmap(cardCode, BarcodeFormat.CODE_128, (int)(barcodeW * activity.getAccelX()), (int)(barcodeH * activity.getAccelX()));
            } else if(barcode.equals("CODE128")){
                //文字チェック
                if (cardCode == null) {
                    return null;
                }
                BarcodeBitmap = encodeBitmap(cardCode, BarcodeFormat.CODE_128, (int)(barcodeW * activity.getAccelX()), (int)(barcodeH * activity.getAccelX()));
            } else if(barcode.equals("JAN13")) {
                //文字チェック
                if (cardCode == null) {
                    return null;
                }
                //13桁以外の場合はCODE_128
                if(cardCode.length() == 13){
                    BarcodeBitmap = encodeBitmap(cardCode, BarcodeFormat.EAN_13, (int)(barcodeW * activity.getAccelX()), (int)(barcodeH * activity.getAccelX()));
                }else{
                    BarcodeBitmap = encodeBitmap(cardCode, BarcodeFormat.CODE_128, (int)(barcodeW * activity.getAccelX()), (int)(barcodeH * activity.getAccelX()));
                }
            }
        } catch (WriterException e) {
        }
        // Null here means nothing was encoded: an unknown type, null text, a rejected format, or a
        // WriterException, which is dropped without logging.
        return BarcodeBitmap;
    }

    /**
     * Returns UTF-8 as soon as one character is above 0xFF, otherwise null; "abc123" gives null,
     * while text containing any kana character gives UTF-8.
     */
    private static String chooseCharset(CharSequence contents) {
        String encoding = null;
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }

    //日付スタンプ取得
    static public LinearLayout createDateStamp(RootActivityImpl activity, Date obtainDate){
        // Builds a vertical layout with the obtain date placed above the stamp image.
        LinearLayout dateLayout = new LinearLayout(activity);
        dateLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView dateStamp = new ImageView(activity);

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(obtainDate);


        TextView textViewDate = new TextView(activity);
        textViewDate.setTextColor(Color.rgb(216,41,6));
        //文字サイズ
        textViewDate.setTextSize(activity.getAccelX()*11.0f);
        //---YY. MM. DDの表示---//
        String srcOBDate = String.format("%02d",(calendar.get(Calendar.YEAR)%100)) + ". " + String.format("%02d",(calendar.get(Calendar.MONTH)+1)) + ". " + String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH));
        textViewDate.setText(srcOBDate);
        dateLayout.addView(textViewDate);

        SessionPrefs pf = SessionPrefs.getInstance(activity.getApplicationContext());

        // The stamp image comes from the common folder and is scaled by getAccelX unless that
        // factor is exactly 1.
        String stampImgURL = pf.getUrlCommon() + "ticket/ticket_hanko_finished_small.png";
        File fs2 = new File(stampImgURL);
        //Bitmap
        Bitmap stampImg = BitmapFactory.decodeFile(fs2.getAbsolutePath());
        //アクセラレータ設定
        if(activity.getAccelX() != 1.0f) {
            stampImg = CommonUtils.scaleBitmap(stampImg, stampImg.getWidth() * activity.getAccelX(), stampImg.getHeight() * activity.getAccelX());
        }
        dateStamp.setImageBitmap(stampImg);
        dateLayout.addView(dateStamp);
        return dateLayout;
    }

    //バーコードfomat処理
    @Nullable
    static public String buildBarcodeText(TicketList.Ticket selectedTicket){
        // Barcode types that match no branch fall through and return this empty string.
        String barcodeText = "";
        //バーコード種別取得
        String barcode = RootActivityImpl.appSettings.getBarcodeType();
        //指定がない場合
        if(barcode.equals("")){
            // With no configured type, or when the ticket has no barcode number, the text is the
            // user ID and the ticket ID joined by a colon.
            barcodeText = RootActivityImpl.userInfo.getUserId() + ":" +selectedTicket.getId();
        } else if(barcode.equals("CODE128")){
            //実際のバーコード生成に使う文字列
            //バーコード番号が存在している場合.コード128(英数字・演算子など）
            if(selectedTicket.getBarcodeNumber().length() != 0 ) {
                //バーコード文字列設定
                barcodeText = CommonUtils.validateBarcode(BarcodeFormat.CODE_128,selectedTicket.getBarcodeNumber());
            }else{
                //バーコード文字列設定
                barcodeText = RootActivityImpl.userInfo.getUserId() + ":" +selectedTicket.getId();
            }
        } else if(barcode.equals("JAN13")){
            //バーコード番号が存在している場合.JAN13(数字12桁＋チェックサム一桁)
            if(selectedTicket.getBarcodeNumber().length() != 0 ) {
                //バーコード文字列設定
                barcodeText = CommonUtils.validateBarcode(BarcodeFormat.EAN_13,selectedTicket.getBarcodeNumber());
            }else{
                //バーコード文字列設定
                barcodeText = RootActivityImpl.userInfo.getUserId() + ":" +selectedTicket.getId();
            }
        }
        return barcodeText;
    }

    // 表示用日付フォーマット
    static public String formatDate(Date startDate,Date endDate,String dateFormat,String allFlagTxt,String timeFormat){
        // A missing start date selects allFlagTxt as the template and a missing end date selects
        // timeFormat; when both are missing, the result is an empty string.
        if(startDate == null) dateFormat = allFlagTxt;
        if(endDate == null || endDate.equals("null")) dateFormat = timeFormat;
        if(startDate == null && endDate == null) return "";

        Calendar calendar = new GregorianCalendar();

        // Uppercase tokens take the start date, or the end date when there is no start date.
        if(startDate == null) {
            calendar.setTime(endDate);
        } else {
            calendar.setTime(startDate);
        }
        //YYYY-MM-DD形式の置き換え
        String DATE_FM = dateFormat.replace("YYYY", String.valueOf(calendar.get(Calendar.YEAR)))
                .replace("MM", String.valueOf(calendar.get(Calendar.MONTH) + 1))
                .replace("DD", String.valueOf(calendar.get(Calendar.DATE)));
        //終了日のyyyy-mm-dd形式の置き換え
        boolean isTimeSelect = ((startDate != null) & (endDate != null));
        // Lowercase yyyy, mm and dd are filled from the end date only when both dates exist;
        // otherwise they stay in the text as written.
        if (isTimeSelect) {
            Calendar calendar2 = new GregorianCalendar();
            calendar2.setTime(endDate);
            DATE_FM = DATE_FM.replace("yyyy", String.valueOf(calendar2.get(Calendar.YEAR)))
            .replace("mm", String.valueOf(calendar2.get(Calendar.MONTH) + 1))
            .replace("dd", String.valueOf(calendar2.get(Calendar.DATE)));
        }
        return DATE_FM;
    }

    static public boolean isEmpty(String target)
    {
        return target == null || target.length() == 0;
    }

    /**
     * Checks run in order: null, then expired, then out of stock. Only the expired case shows an
     * alert; out of stock returns false with no message. The method must run on the UI thread,
     * because it may show a dialog.
     */
    static public boolean canUseTicket(RootActivityImpl activity, TicketList.Ticket ticket) {
        if(ticket == null) {
            return false;
        }

        if (showExpiredError(activity, ticket)) {
            return false;
        }

        if (isExhausted(ticket)) {
            return false;
        }

        return true;
    }


    //有効期限切れ
    static private boolean showExpiredError(RootActivityImpl activity, TicketList.Ticket selectedTicket) {
        // The alert cannot be dismissed with back or an outside touch; its OK button has no
        // listener and only closes it.
        if(selectedTicket.isExpired()){
            String btnName = activity.getResources().getString(R.string.dialog_button_ok);
            AlertDialog.Builder alert=  createAlertDialog(activity,
                    activity.getResources().getString(R.string.dialog_error),
                    activity.getResources().getString(R.string.ticket_use_ticket_expiried),
                    false).setPositiveButton(btnName, null);
            //---アラート表示---//
            alert.show();
            //問題あり
            return true;
        }
        //問題なし
        return false;
    }

    //在庫なし
    static private boolean isExhausted(TicketList.Ticket selectedTicket) {
        // A quantity of zero or a negative quantity counts as exhausted.
        if (selectedTicket.getInventoryQuantity() <= 0) {
            return true;
        }
        return false;
    }
}
