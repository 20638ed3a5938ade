/*
 * Static helpers used across the app's screens: bitmap scaling and corner rounding, dp and weekday
 * conversions, dialogs, Japanese width conversion of kana and spaces, barcode text checks, and
 * file handling. They share no state except the constant kana table. Every file helper ends in
 * copy or writeFile, which take over the streams they are given and close them, so a caller must
 * not reuse a stream after passing it in.
 */
package jp.gartador.bacchus.common.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;

/**
 * Static helpers shared by the screens: bitmaps, dates, dialogs, files and text.
 */
public final class CommonUtils {

    /** Half-width katakana for U+30A1 (ァ) .. U+30F4 (ヴ); voiced marks are split off first. */
    private static final String HANKAKU_KATAKANA =
            "ｧｱｨｲｩｳｪｴｫｵｶｶｷｷｸｸｹｹｺｺｻｻｼｼｽｽｾｾｿｿﾀﾀﾁﾁｯﾂﾂﾃﾃﾄﾄﾅﾆﾇﾈﾉﾊﾊﾊﾋﾋﾋﾌﾌﾌﾍﾍﾍﾎﾎﾎﾏﾐﾑﾒﾓｬﾔｭﾕｮﾖﾗﾘﾙﾚﾛﾜﾜｲｴｦﾝｳ";

    /**
     * Private, so the class is used only through its static methods.
     */
    private CommonUtils() {
    }

    /** Scales the bitmap to width x height pixels (fractions are dropped). */
    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    /**
     * Rounds the corners in two passes. First a rounded rectangle the size of the bitmap is
     * painted as an opaque mask. Then the bitmap is drawn with SRC_IN, so only pixels inside that
     * mask are kept and the corners stay transparent. The output is always ARGB_8888 and the same
     * size as the input, and the input is not changed.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusX, int radiusY) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radiusX, radiusY, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Converts a size in dp to pixels for the context's screen density. */
    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel: 3 dp at
        // density 2.625 is 7.875, plus 0.5 is 8.375, which becomes 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The screen's width scale, the same factor as RootActivityImpl.getAccelX(). */
    public static float getScalingRatio(Activity activity) {
        // The activity must be a RootActivityImpl; otherwise the cast throws ClassCastException.
        return ((RootActivityImpl) activity).getAccelX();
    }

    /** A DialogSpinner offering the given items; tapping it opens them in a dialog. */
    public static DialogSpinner createListView(Context context, ArrayList<String> items) {
        DialogSpinner spinner = new DialogSpinner(context);
        // Each entry is shown with the platform's one-line simple_list_item_1 row layout.
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        return spinner;
    }

    public static void showAlertDialog(Activity activity, String title, String message, String button) {
        // The positive button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    /** Cuts the text to maxLines lines, marking the cut with an ellipsis at where. */
    public static void ellipsizeLines(TextView view, int maxLines, TextUtils.TruncateAt where) {
        view.setMaxLines(maxLines);
        view.setEllipsize(where);
    }

    public static String getTextString(TextView view) {
        // getText may return styled text; toString drops the spans and gives the plain characters.
        return view.getText().toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static boolean isFragmentReady(Fragment fragment) {
        // A fragment counts as ready only when it exists and is attached, so callers can check
        // this before touching its activity or resources.
        return fragment != null && fragment.isAdded();
    }

    /** Parses text with the pattern; null when it does not match. */
    public static Date parseDate(String text, String pattern) {
        try {
            // A new SimpleDateFormat is made on each call, so no parse state is shared between
            // threads; it uses the default locale. DateFormat.parse reads from the start of the
            // text and ignores trailing characters, so null comes back only when the beginning
            // does not fit the pattern.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** 日..土 for Calendar.SUNDAY (1) .. Calendar.SATURDAY (7). */
    public static String getKanjiWeekday(int dayOfWeek) {
        // The day number becomes a zero-based index into the seven characters. Calendar.WEDNESDAY
        // (4) reads index 3, which is 水. Values outside 1..7 throw
        // StringIndexOutOfBoundsException.
        return String.valueOf("日月火水木金土".charAt(dayOfWeek - 1));
    }

    /** Short weekday name in the context's language for Calendar.SUNDAY (1) .. SATURDAY (7). */
    public static String getWeekdayName(Context context, int dayOfWeek) {
        // getShortWeekdays is indexed by the Calendar constants themselves, so dayOfWeek is used
        // without shifting.
        return new DateFormatSymbols(context.getResources().getConfiguration().locale).getShortWeekdays()[dayOfWeek];
    }

    /** Calendar month (0 = January) of the month that lies the given number of months ago. */
    public static int getMonthOffset(int monthsAgo) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries into the year. In January (month 0), a value of 1 gives December
        // (11). A negative value moves forward instead.
        calendar.add(Calendar.MONTH, -monthsAgo);
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Kana conversion with the option bits of mb_convert_kana: 0x1000 full-width katakana to
     * half-width, 0x80 full-width space to half-width (4224 = both).
     */
    public static String toHalfWidthKana(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The range covers the full-width katakana letters. ー and ・ lie outside it, so the
            // next two branches map them.
            if (c >= '\u30A1' && c <= '\u30F4') {
                // NFD splits a voiced letter into its base letter plus a combining mark: U+3099
                // for voiced, U+309A for semi-voiced. An unvoiced letter stays one character.
                String parts = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                // The table is indexed by the base letter's offset from U+30A1, so it must hold
                // one entry for each code point in that range, in code point order.
                sb.append(HANKAKU_KATAKANA.charAt(parts.charAt(0) - '\u30A1'));
                if (parts.length() > 1) {
                    // The mark becomes its own half-width character after the letter, so one
                    // voiced input letter gives two output characters.
                    sb.append(parts.charAt(1) == '\u3099' ? 'ﾞ' : 'ﾟ');
                }
            } else if (c == 'ー') {
                sb.append('ｰ');
            } else if (c == '・') {
                sb.append('･');
            } else {
                // Only the full-width space U+3000 changes here. Any other character, including
                // ASCII and kanji, is copied through.
                sb.append(c == '\u3000' ? ' ' : c);
            }
        }
        return sb.toString();
    }

    /** Kana conversion option 0x8 of mb_convert_kana: half-width space to full-width. */
    public static String toFullWidthSpaces(String text) {
        return text.replace(' ', '\u3000');
    }

    /**
     * The text to encode as a barcode of the format, or null when it cannot be one: EAN-13 takes
     * digits only and gets its check digit appended to 12 digits; CODE-128 takes ASCII only.
     */
    public static String validateBarcode(BarcodeFormat format, String text) {
        if (format == BarcodeFormat.EAN_13) {
            // This also rejects the empty string, because the pattern needs at least one digit.
            if (!text.matches("[0-9]+")) {
                return null;
            }
            // Only 12- or 13-digit input gets the check digit step. A digit string of any other
            // length is returned unchanged.
            if (text.length() == 12 || text.length() == 13) {
                int sum = 0;
                for (int i = 0; i < 12; i++) {
                    // Weights alternate 1 and 3 from the left over the first 12 digits. For
                    // 400638133393 the weighted sum is 89.
                    sum += (text.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
                }
                // The outer modulo turns a remainder of 0 into check digit 0 instead of 10. For
                // sum 89: 89 % 10 = 9, and 10 - 9 = 1, so 400638133393 becomes 4006381333931.
                String check = String.valueOf((10 - sum % 10) % 10);
                if (text.length() == 12) {
                    return text + check;
                }
                // A 13-digit input is kept only when its last digit equals the computed check
                // digit; otherwise it is rejected.
                return text.endsWith(check) ? text : null;
            }
            return text;
        }
        // Every format other than EAN_13 takes this branch. Any character above 127 makes the text
        // unencodable, and an empty text passes unchanged.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) {
                return null;
            }
        }
        return text;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, and that counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** versionName of this app, "" when the package cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            // Any failure, such as the package not being found, falls back to the empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A file path for a picked content: the media store's path when it has one, else a copy of
     * the content in the cache folder; null when the content cannot be read.
     */
    public static String getFilePath(Context context, Uri uri, ContentResolver resolver) {
        // A file URI already names a path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The media store's DATA column holds a file path for the content it indexes. When it is
        // missing, null or unreadable, the code falls through to the copy below.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed on every path, including the early return inside the try.
                cursor.close();
            }
        }
        try {
            // The copy is named after the URI's last path segment, with slashes replaced. Two
            // picks with the same last segment therefore overwrite the same cache file. A null
            // segment raises NullPointerException, which returns null.
            File file = new File(context.getCacheDir(), uri.getLastPathSegment().replace('/', '_'));
            copy(resolver.openInputStream(uri), new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }

    /** Copies the asset to the app's private files folder under outName. */
    public static void copyAsset(Context context, String asset, String outName) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        copy(context.getAssets().open(asset), context.openFileOutput(outName, Context.MODE_PRIVATE));
    }

    /** The asset dir/name as UTF-8 text. */
    public static String readText(Context context, String dir, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(context.getAssets().open(dir + "/" + name), out);
        // The whole asset is held in memory before it is decoded, so this suits small text files.
        return out.toString("UTF-8");
    }

    /** Keeps the logged-in member id in the private file login.dat. */
    public static void saveLoginData(Context context, String memberId) throws IOException {
        writeFile(context, "login.dat", memberId);
    }

    /** Keeps an app's login data in the private file login_(appId).dat. */
    public static void saveCredentials(Context context, String data, String appId) throws IOException {
        // For appId "12" the file is login_12.dat. Each app id has its own file, and a new save
        // overwrites it.
        writeFile(context, "login_" + appId + ".dat", data);
    }

    private static void writeFile(Context context, String name, String text) throws IOException {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            // The text is stored as UTF-8 bytes with no line ending, replacing any earlier
            // content.
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads 8 KB chunks until read returns -1 at the end of the stream, writing only the n
            // bytes actually read.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed whether or not the copy succeeded, so copy owns them from
            // the moment it is called.
            in.close();
            out.close();
        }
    }
}
