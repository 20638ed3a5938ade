/*
 * Shows a full-screen dialog that draws a coupon's one or two codes as ZXing barcode bitmaps and
 * counts down its valid time once per second. onCreate finds the coupon from the "COUPON_ID"
 * argument, loads or creates its end time in activity.couponEndTimes (persisted through
 * SessionPrefs), picks start and end dates by category, then calls buildLayout. buildLayout builds
 * the whole view tree in code and posts the countdown Runnable on handler. That Runnable reports
 * expiry once through the listener, and two close controls dismiss the dialog and call
 * onDismissRequested(false). onDestroyView removes any pending tick.
 */
package jp.gartador.bacchus.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.CouponDataList.CouponCategory;
import jp.gartador.bacchus.model.CouponDataList.CouponUsage;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * The dialog and its full layout are built in onCreate, so onCreateDialog only hands back the
 * ready Dialog; the fields below are shared between buildLayout, the countdown Runnable and the
 * lifecycle methods.
 */
public class CouponBarcodeDialogFragment extends DialogFragment {

    /** リスナー */
    private CouponBarcodeListener listener;
    /**
     * Both click handlers call the listener without a null check, so setListener is expected
     * before the dialog can be tapped.
     */
    public interface CouponBarcodeListener {
        /**
         * Both close controls in buildLayout pass false.
         */
        public void onDismissRequested(boolean manualClose);
        /**
         * Fired at most once per fragment, because the countdown sets finished before calling it
         * and then stops rescheduling.
         */
        public void onTimeExpired();
    }

    private RootActivityImpl activity;
    private Dialog dialog;
    /**
     * Set in onCreate from the coupon; a non-null endDate selects the offset-based branch of the
     * countdown instead of the plain one.
     */
    private Date startDate = null;
    private Date endDate = null;
    TextView timeText;
    TextView secondaryCodeText;
    TextView primaryCodeText;
    TextView countdownView;
    TextView dateText;
    TextView hideButtonText;
    TextView validTimeLabel;
    TextView validTimeHint;
    TextView noteText;
    public String validPeriod;
    /**
     * Absolute end time in epoch millis for this coupon, read from activity.couponEndTimes at the
     * start of the countdown setup.
     */
    public long endTimeMillis;
    public long remainingMillis;
    /**
     * Derived once in buildLayout as now minus (getTimeApp value minus reference time); only used
     * when endDate is set.
     */
    long offsetMillis;
    /**
     * Per-coupon value read from activity.shopDistances on every tick; while it stays 0 the
     * countdown computes displayMillis itself.
     */
    public double storedRemainingMillis;
    public long displayMillis;
    public long endDateMillis;
    /**
     * The value the expiry test compares with zero, taken from whichever remaining time was shown
     * on that tick.
     */
    public long tickRemaining;
    /**
     * Grows by 1000 on each tick that counts down from adjustedMillis, so that branch advances one
     * second per tick.
     */
    long elapsedMillis;
    private long adjustedMillis;
    CouponUsage coupon;
    Timer timer = null;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment; onDestroyView sets
     * it to null and buildLayout creates a new one if needed.
     */
    Handler handler = new Handler();
    Runnable countdownTask;
    /**
     * Coupon id from the arguments; -1 skips the coupon lookup in onCreate.
     */
    int couponIdValue = 0;
    /**
     * Guards the expiry callback so it runs only once.
     */
    Boolean finished = false;
    public String countdownString;
    String storedRemainingJson;
    FrameLayout barcodeContainer;
    Resources resources;
    /**
     * Both fields start at zero, so the countdown path that reads storedRemainingMillis counts down on its
     * own until a stored per-coupon value replaces it.
     */
    public CouponBarcodeDialogFragment() {
        // Required empty public constructor
        this.storedRemainingMillis = 0;
        this.adjustedMillis = 0l;
    }
    /**
     * Encodes contents with MultiFormatWriter into a BitMatrix and paints one pixel per matrix
     * cell. It returns null for null contents or when the writer rejects the content with
     * IllegalArgumentException, which lets the caller retry with another format. The bitmap takes
     * the matrix's own size, not the requested one.
     */
    private Bitmap createBarcodeBitmap(final String contents, final BarcodeFormat format,
                                       final int desiredWidth,
                                       final int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        // Hints stay null for content that fits in Latin-1, so the writer uses its default
        // character set.
        Map<EncodeHintType, Object> hints = null;
        String characterSet = findCharacterSetHint(contents);
        if (characterSet != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, characterSet);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bm;
        try {
            bm = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        // One int per pixel; a 1450 x 250 matrix needs 362,500 entries.
        final int[] pixels = new int[width * height];

        for(int y = 0; y < height; y++) {

            final int offset = y * width;

            for(int x = 0; x < width; x++) {

                // With the color flag "1" set cells are painted green (0,128,0), otherwise black;
                // the background is white either way. coupon is read for every pixel, so it must
                // be non-null here.
                if(coupon.getBarcodeColorFlag().equals("1")){
                    pixels[offset + x] = bm.get(x, y) ?Color.rgb(0, 128, 0) : Color.WHITE;
                }else{
                    pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
                }



            }

        }

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Rows are packed back to back (offset = y * width), so the stride equals the width.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    // Latin-1 を超える文字があれば UTF-8 を指定する
    private static String findCharacterSetHint(final CharSequence contents) {
        for(int i = 0; i < contents.length(); i++) {
            if(contents.charAt(i) > 255) {
                return "UTF-8";
            }
        }
        return null;
    }
    /**
     * Returns a bare instance; onCreate reads "COUPON_ID" from getArguments(), so the caller has
     * to attach that Bundle before the fragment is created.
     */
    public static CouponBarcodeDialogFragment newInstance() {

        return new CouponBarcodeDialogFragment();

    }
    /**
     * Same encoding and fallback contract as createBarcodeBitmap; only the coloring rule differs,
     * and it is used for the second code.
     */
    private Bitmap createCouponBarcodeBitmap(final String contents, final BarcodeFormat format,
                                             final int desiredWidth,
                                             final int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String characterSet = findCharacterSetHint(contents);
        if (characterSet != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, characterSet);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bm;
        try {

            bm = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final int[] pixels = new int[width * height];
        for(int y = 0; y < height; y++) {

            final int offset = y * width;

            for(int x = 0; x < width; x++) {
                // With flag "1" the second code is green only when there is no first code. With
                // both codes present it is drawn black, so only the first code is tinted.
                if(coupon.getBarcodeColorFlag().equals("1")){
                    if(coupon.getBarcode1()==null){
                        pixels[offset + x] = bm.get(x, y) ?Color.rgb(0, 128, 0) : Color.WHITE;
                    }else{
                        pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }else{
                    pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

        }

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Builds the card inside layout_dialog_frame in a fixed order: header, date and clock row,
     * countdown start, barcode blocks, countdown bar, note, hide button, close icon and the bounce
     * animation. Sizes and margins are fractions of activity.getTouchX(), and text sizes use the
     * factor getAccelX() / touchStartY. It needs coupon and the couponEndTimes entry from
     * onCreate.
     */
    private void buildLayout(){
        //最初にバーコード表示領域のFrameLayout部品を取得
        barcodeContainer = (FrameLayout) dialog.findViewById( R.id.coupon_barcode);

        ScrollView scrollView1 = (ScrollView)dialog.findViewById(R.id.scrollView1);
        FrameLayout dialog_frame=(FrameLayout)scrollView1.findViewById(R.id.layout_dialog_frame);

        // One dp in pixels times getAccelX() / touchStartY, truncated to int. With density 3 and a
        // factor of 1 it is 3, so padding 10 becomes 30 px; a product below 1 truncates to 0.
        int dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 1, getResources().getDisplayMetrics()) *activity.getAccelX() /activity.touchStartY);
        // The file under getUrlTemplateCommon must exist and decode, because its size is read
        // without a null check; only its height is used, as the top margin of barcodeContainer.
        String navbarPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlTemplateCommon();
        navbarPath = navbarPath + "nav_bar_bg.png";
        File navbarFile = new File(navbarPath);
        Bitmap navbarBitmap =  BitmapFactory.decodeFile(navbarFile.getAbsolutePath());
        Bitmap navbarImage;
        // Scaled only when getAccelX() is not exactly 1.0; otherwise the decoded bitmap is used as
        // is.
        if(activity.getAccelX()!=1.0f){
            float scaledWidth = navbarBitmap.getWidth() *activity.getAccelX();
            float scaledHeight = navbarBitmap.getHeight() *activity.getAccelX();
            navbarImage = CommonUtils.scaleBitmap(navbarBitmap, scaledWidth, scaledHeight);

        }else{
            navbarImage = navbarBitmap;
        }

        FrameLayout.LayoutParams params_popup =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params_popup.topMargin = navbarImage.getHeight();

        barcodeContainer.setLayoutParams(params_popup);

        //Viewの半透明加工
        barcodeContainer.setBackgroundColor(android.graphics.Color.argb(0x33,0xff,0xff,0xff));


        FrameLayout.LayoutParams params_dialog_frame =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        params_dialog_frame.gravity = Gravity.CENTER;
        // The card sits higher (3% of getTouchX() instead of 5%) when both codes are shown, since
        // the card is taller then.
        if(coupon.getBarcode1()!=null && coupon.getBarcode2()!=null){
            params_dialog_frame.topMargin=(int) (activity.getTouchX()*0.03);
        }else{
            params_dialog_frame.topMargin=(int) (activity.getTouchX()*0.05);
        }
        dialog_frame.setLayoutParams(params_dialog_frame);

        FrameLayout frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams frameParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        frame.setPadding(dpUnit*10,dpUnit*15,dpUnit*10,dpUnit*10);
        frame.setLayoutParams(frameParams);

        FrameLayout frame2 = new FrameLayout(getActivity());
        // Card width is 0.9 of getTouchX(), and its height is 1.4 with two codes or 1.2 with one.
        // At getTouchX() = 1080 that is 972 x 1512 or 972 x 1296.
        if(coupon.getBarcode1()!=null && coupon.getBarcode2()!=null){
            FrameLayout.LayoutParams cardParams =
                    new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.9), (int) ((double)activity.getTouchX()*1.4));
            frame2.setLayoutParams(cardParams);
        }else{
            FrameLayout.LayoutParams cardParams =
                    new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.9), (int) ((double)activity.getTouchX()*1.2));
            frame2.setLayoutParams(cardParams);
        }

        frame2.setBackground(getResources().getDrawable(R.drawable.bg_dialog_coupon_barcode));

        FrameLayout header = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params_header =
                new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.9), (int) ((double)activity.getTouchX()*0.4));
        header.setLayoutParams(params_header);
        header.setBackground(getResources().getDrawable(R.drawable.bg_header_coupon_barcode));


        TextView titleText = new TextView(getActivity());
        FrameLayout.LayoutParams params_title =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_title.gravity = Gravity.CENTER;
        titleText.setLayoutParams(params_title);
        titleText.setMaxLines(2);
        titleText.setLines(2);

        // setTextSize(float) takes sp, scaled by the same getAccelX() / touchStartY factor as
        // dpUnit.
        titleText.setTextSize(activity.getAccelX() * 28f / activity.touchStartY );
        titleText.setLineSpacing(1.3f, 1.3f);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        String couponTitle = coupon.getCoupon().getTitle();
        // Titles longer than 20 chars are cut to the first 20 plus "...", so a 25-char title shows
        // 23 chars; setLines(2) keeps the header height fixed.
        if(couponTitle.length()>20){
            titleText.setText(couponTitle.substring(0,20)+"...");
        }else{
            titleText.setText(couponTitle);
        }
        titleText.setPadding(dpUnit*25,dpUnit*25,dpUnit*25,dpUnit*25);
        header.addView(titleText);
        frame2.addView(header);





        FrameLayout bodyFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams bodyParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        // The body starts at 0.35 of getTouchX(), inside the 0.4-high header, so its first row
        // overlaps the header's bottom.
        bodyParams.topMargin=(int) (activity.getTouchX()*0.35);
        bodyFrame.setLayoutParams(bodyParams);

        FrameLayout frame_date = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params_frame_date =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params_frame_date.topMargin=(int) (activity.getTouchX()*0.06);
        frame_date.setLayoutParams(params_frame_date);

        dateText = new TextView(getContext());
        FrameLayout.LayoutParams params_date =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_date.leftMargin=(int) (activity.getTouchX()*0.19);
        params_date.topMargin=(int) (activity.getTouchX()*0.025);
        dateText.setLayoutParams(params_date);
        dateText.setTextSize(activity.getAccelX() * 16f / activity.touchStartY );
        dateText.setTypeface(Typeface.DEFAULT_BOLD);
        dateText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
        // The month/day text is set once here; only timeText is refreshed by the countdown.
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日", Locale.getDefault());
        dateText.setText(format.format(new Date()));
        frame_date.addView(dateText);



        timeText = new TextView(getContext());
        FrameLayout.LayoutParams params_timeText =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_timeText.leftMargin=(int) (activity.getTouchX()*0.41);
        timeText.setLayoutParams(params_timeText);
        timeText.setTextSize(activity.getAccelX() * 28f / activity.touchStartY );
        timeText.setTypeface(Typeface.DEFAULT_BOLD);
        timeText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
        frame_date.addView(timeText);


        // A non-null timer returns here, leaving frame_date unattached, no countdown started and
        // no barcode or button views added.
        if (timer != null) {
            return ;
        }
        // Unboxes the entry onCreate stored or created for couponIdValue; a missing key would fail
        // on unboxing.
        endTimeMillis = activity.couponEndTimes.get(couponIdValue);
        // An empty stored string leaves activity.shopDistances as it was; otherwise it is replaced
        // with the decoded id-to-Double map.
        storedRemainingJson = SessionPrefs.getInstance(getContext()).getEndTimeCoupon(activity.appId);
        if (!storedRemainingJson.isEmpty()) {
            Gson gson = new Gson();
            activity.shopDistances = gson.fromJson(storedRemainingJson, new TypeToken<HashMap<Integer, Double>>() {}.getType());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());


        // Worked example: now = 1,000,000, reference = 400,000 and appTime = 700,000 give
        // difference = 300,000 and offsetMillis = 700,000. The countdown later uses endDateMillis
        // minus this.
        if (endDate != null){
            endDateMillis = endDate.getTime();
            long referenceMillis;
            // With no used date the reference is now, so offsetMillis becomes 2 * now - appTime.
            if (coupon.getUsedDate() == null){
                referenceMillis = calendar.getTime().getTime();
            }else{
                referenceMillis = coupon.getUsedDate().getTime();
            }

            long appTime = SessionPrefs.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
            long difference =  ( appTime - referenceMillis );

            long currentTimeMillis = calendar.getTime().getTime();
            offsetMillis = currentTimeMillis - difference;
        }


        // onDestroyView nulls handler, so a later build needs a fresh one.
        if (handler == null){
            handler = new Handler();
        }
        // 1秒ごとに残り時間と現在時刻を更新する
        countdownTask = new Runnable() {
            int tickCount = 0;

            public void run() {
                // Plain branch: remaining = endTimeMillis - now, shown as HH:MM:SS with uncapped
                // hours. 5,025,000 ms is 5025 s, which formats as "01:23:45".
                if (endDate == null) {
                    long currentTimeMillis = new Date().getTime();
                    remainingMillis = endTimeMillis - currentTimeMillis;
                    countdownString = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(remainingMillis),
                            TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis))
                    );
                    tickRemaining = remainingMillis;
                    countdownView.setText(countdownString);
                } else if (endDate != null) {
                    long currentTimeMillis = new Date().getTime();
                    remainingMillis = endTimeMillis - currentTimeMillis;
                    // Recomputed each tick from values fixed in buildLayout.
                    adjustedMillis = endDateMillis - offsetMillis;
                    // A stored value for this coupon overrides both storedRemainingMillis and
                    // displayMillis on every tick.
                    if (activity.shopDistances != null){
                        if (activity.shopDistances.get(couponIdValue) != null) {
                            storedRemainingMillis = activity.shopDistances.get(couponIdValue);
                            displayMillis = (long) storedRemainingMillis;
                        }
                    }
                    // Without a stored value, displayMillis counts down from adjustedMillis by
                    // elapsedMillis when that is the shorter time; otherwise it follows
                    // remainingMillis. With adjustedMillis = 600,000 and remainingMillis =
                    // 900,000, the first tick shows 599,000.
                    if (storedRemainingMillis == 0){
                        if (adjustedMillis < remainingMillis){
                            elapsedMillis = elapsedMillis + 1000;
                            displayMillis = adjustedMillis - elapsedMillis;
                        }else{
                            displayMillis = remainingMillis;
                        }

                    }
                    // The shorter of displayMillis and remainingMillis is shown and used for
                    // expiry. For 600,000 against 900,000 it shows "00:10:00"; equal values take
                    // the else path, which prints the same time.
                    if (displayMillis < remainingMillis){
                        countdownString = String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(displayMillis),
                                TimeUnit.MILLISECONDS.toMinutes(displayMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(displayMillis)),
                                TimeUnit.MILLISECONDS.toSeconds(displayMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(displayMillis))
                        );
                        tickRemaining = displayMillis;
                    }else{
                        countdownString = String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(remainingMillis),
                                TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
                                TimeUnit.MILLISECONDS.toSeconds(remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis))
                        );
                        tickRemaining = remainingMillis;
                    }

                    countdownView.setText(countdownString);
                }
                // At zero or below, the listener is told once and the task is removed and nulled,
                // so no further tick runs and onDestroyView has nothing left to remove.
                if (tickRemaining <= 0 && !finished) {
                    finished = true;
                    if (listener != null) {
                        listener.onTimeExpired();
                    }
                    handler.removeCallbacks(countdownTask);
                    countdownTask = null;

                } else {
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String currentTime = timeFormat.format(new Date());
                    timeText.setText(currentTime);
                    // Rescheduling happens only on this branch, so the loop ends at expiry without
                    // an explicit cancel.
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // post defers the first tick until the current message finishes, by which time
        // countdownView, created further down this method, exists.
        handler.post(countdownTask);

        bodyFrame.addView(frame_date);

        // First code block: EAN-13 is tried first, and a null result (content the EAN-13 writer
        // rejects, such as "ABC123") falls back to CODE_128. A WriterException leaves the image
        // empty.
        if(coupon.getBarcode1()!=null){
            FrameLayout frame_barcode = new FrameLayout(getActivity());
            FrameLayout.LayoutParams params_frame_barcode =
                    new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.7), (int) ((double)activity.getTouchX()*0.4));
            params_frame_barcode.gravity = Gravity.CENTER_HORIZONTAL;
            params_frame_barcode.topMargin=(int) (activity.getTouchX()*0.01);
            frame_barcode.setLayoutParams(params_frame_barcode);

            String primaryCode = coupon.getBarcode1();
            ImageView barcodeImageView = new ImageView(getActivity());
            try {
                Bitmap barcodeBitmap = createBarcodeBitmap(primaryCode, BarcodeFormat.EAN_13, 1450, 250);
                if (barcodeBitmap == null) {
                    barcodeBitmap = createBarcodeBitmap(primaryCode, BarcodeFormat.CODE_128, 1450, 250);
                }
                barcodeImageView.setImageBitmap(barcodeBitmap);
            } catch (WriterException e) {
            }
            FrameLayout.LayoutParams params_barcode =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params_barcode.gravity = Gravity.CENTER_HORIZONTAL;
            params_barcode.topMargin=(int) (activity.getTouchX()*0.055);
            barcodeImageView.setLayoutParams(params_barcode);
            frame_barcode.addView(barcodeImageView);
            bodyFrame.addView(frame_barcode);



            primaryCodeText = new TextView(getActivity());
            FrameLayout.LayoutParams primaryCodeParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            primaryCodeParams.gravity = Gravity.CENTER;
            // Places the code text 0.2 of getTouchX() down the body, under the barcode frame.
            primaryCodeParams.topMargin=(int) (activity.getTouchX()*0.2);
            primaryCodeText.setLayoutParams(primaryCodeParams);
            primaryCodeText.setTextSize(activity.getAccelX() * 16f / activity.touchStartY );
            primaryCodeText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
            primaryCodeText.setText(primaryCode);
            bodyFrame.addView(primaryCodeText);


        }

        // The second block's top margin depends on whether a first code exists and on getTouchX()
        // bands at 1440 and 1080. At 1080 it is 302 px (0.28 * 1080) below the first code, or 64
        // px (0.06 * 1080) when shown alone.
        if(coupon.getBarcode2()!=null){
            FrameLayout frame_barcode2 = new FrameLayout(getActivity());
            FrameLayout.LayoutParams params_frame_barcode2 =
                    new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.7), (int) ((double)activity.getTouchX()*0.4));

            if(coupon.getBarcode1()==null){
                if(activity.getTouchX()>=1440f){
                    params_frame_barcode2.topMargin=(int) (activity.getTouchX()*0.09);
                }else if(activity.getTouchX()>=1080f){
                    params_frame_barcode2.topMargin=(int) (activity.getTouchX()*0.06);
                }else{
                    params_frame_barcode2.topMargin=(int) (activity.getTouchX()*0.01);
                }
            }else{
                if(activity.getTouchX()>=1440f){
                    params_frame_barcode2.topMargin=(int) (activity.getTouchX()*0.3);
                }else if(activity.getTouchX()>=1080f){
                    params_frame_barcode2.topMargin=(int) (activity.getTouchX()*0.28);
                }else{
                    params_frame_barcode2.topMargin=(int) (activity.getTouchX()*0.23);
                }

            }
            params_frame_barcode2.gravity = Gravity.CENTER_HORIZONTAL;
            frame_barcode2.setLayoutParams(params_frame_barcode2);


            String secondaryCode = coupon.getBarcode2();
            ImageView barcodeImageView2 = new ImageView(getActivity());
            try {
                // Uses createCouponBarcodeBitmap so its coloring follows the second-code rule.
                Bitmap barcodeBitmap = createCouponBarcodeBitmap(secondaryCode, BarcodeFormat.EAN_13, 1450, 250);
                if (barcodeBitmap == null) {
                    barcodeBitmap = createCouponBarcodeBitmap(secondaryCode, BarcodeFormat.CODE_128, 1450, 250);
                }
                barcodeImageView2.setImageBitmap(barcodeBitmap);
            } catch (WriterException e) {
            }
            FrameLayout.LayoutParams params_barcode2 =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params_barcode2.gravity = Gravity.CENTER_HORIZONTAL;
            params_barcode2.topMargin=(int) (activity.getTouchX()*0.055);
            barcodeImageView2.setLayoutParams(params_barcode2);
            frame_barcode2.addView(barcodeImageView2);
            bodyFrame.addView(frame_barcode2);



            secondaryCodeText = new TextView(getActivity());
            FrameLayout.LayoutParams secondaryCodeParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            secondaryCodeParams.gravity = Gravity.CENTER;
            // Alone, the text sits just under its barcode (0.195); with a first code above, it
            // moves down to 0.34.
            if (coupon.getBarcode1()==null){
                secondaryCodeParams.topMargin=(int) (activity.getTouchX()*0.195);
            }else{
                secondaryCodeParams.topMargin=(int) (activity.getTouchX()*0.34);
            }
            secondaryCodeText.setLayoutParams(secondaryCodeParams);
            secondaryCodeText.setTextSize(activity.getAccelX() * 16f / activity.touchStartY );
            secondaryCodeText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
            secondaryCodeText.setText(secondaryCode);
            bodyFrame.addView(secondaryCodeText);
        }


        FrameLayout countdownBar = new FrameLayout(getActivity());
        FrameLayout.LayoutParams countdownBarParams =
                new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.9), (int) ((double)activity.getTouchX()*0.13));
        // The bar moves further down (0.6 instead of 0.38) to clear two barcode blocks.
        if(coupon.getBarcode1()!=null && coupon.getBarcode2()!=null){
            countdownBarParams.topMargin=(int) (activity.getTouchX()*0.6);
        }else{
            countdownBarParams.topMargin=(int) (activity.getTouchX()*0.38);
        }

        countdownBar.setLayoutParams(countdownBarParams);
        countdownBar.setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));


        validTimeLabel = new TextView(getActivity());
        FrameLayout.LayoutParams validTimeLabelParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        validTimeLabelParams.gravity = Gravity.LEFT;
        validTimeLabelParams.leftMargin=(int) (activity.getTouchX()*0.15);
        validTimeLabelParams.topMargin=(int) (activity.getTouchX()*0.04);
        validTimeLabel.setLayoutParams(validTimeLabelParams);
        validTimeLabel.setTextSize(activity.getAccelX() * 12f / activity.touchStartY );
        validTimeLabel.setTypeface(Typeface.DEFAULT_BOLD);
        validTimeLabel.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        validTimeLabel.setText("クーポン有効時間");
        countdownBar.addView(validTimeLabel);

        countdownView = new TextView(getActivity());
        FrameLayout.LayoutParams params_countdown =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params_countdown.gravity = Gravity.RIGHT;
        params_countdown.rightMargin=(int) (activity.getTouchX()*0.15);
        // Only getTouchX() values of 1440 or more get this extra top margin on the countdown text.
        if(activity.getTouchX()>=1440f){
            params_countdown.topMargin=(int) (activity.getTouchX()*0.01);
        }
        countdownView.setLayoutParams(params_countdown);
        countdownView.setTextSize(activity.getAccelX() * 29f / activity.touchStartY );
        countdownView.setTypeface(Typeface.DEFAULT_BOLD);
        countdownView.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        countdownBar.addView(countdownView);

        bodyFrame.addView(countdownBar);

        noteText = new TextView(getActivity());
        FrameLayout.LayoutParams noteParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        noteParams.gravity = Gravity.CENTER;
        noteText.setLayoutParams(noteParams);

        // noteParams is changed after setLayoutParams, which still takes effect because the view
        // holds the same object and has not been laid out yet.
        noteParams.leftMargin=(int) (activity.getTouchX()*0.12);

        if(coupon.getBarcode1()!=null && coupon.getBarcode2()!=null){
            noteParams.topMargin=(int) (activity.getTouchX()*0.26);
        }else{
            noteParams.topMargin=(int) (activity.getTouchX()*0.135);
        }
        noteText.setTextSize(activity.getAccelX() * 12f / activity.touchStartY );
        noteText.setTypeface(Typeface.DEFAULT_BOLD);
        noteText.setTextColor(Color.rgb(198, 21, 10));
        noteText.setText(getResources().getString(R.string.dialog_coupon_barcode_note));
        bodyFrame.addView(noteText);





        // Tapping the button dismisses the dialog, calls setScreenBrightness(0), paired with the
        // setScreenBrightness(1) call in onCreate, and calls onDismissRequested(false). The close
        // icon does the same.
        FrameLayout button = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params_button =
                new FrameLayout.LayoutParams((int)((double)activity.getTouchX()*0.75), (int) ((double)activity.getTouchX()*0.15));

        if(coupon.getBarcode1()!=null && coupon.getBarcode2()!=null){
            params_button.topMargin=(int) (activity.getTouchX()*0.4);
        }else{
            params_button.topMargin=(int) (activity.getTouchX()*0.28);
        }

        params_button.gravity = Gravity.CENTER;
        button.setLayoutParams(params_button);
        button.setBackground(getResources().getDrawable(R.drawable.bg_button_coupon_barcode));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ボタンがクリックされたときの処理
                dialog.dismiss();
                activity.setScreenBrightness(0);
                // リスナーを呼び出し
                listener.onDismissRequested(false);
            }
        });


        hideButtonText = new TextView(getActivity());
        FrameLayout.LayoutParams params_hide =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_hide.leftMargin=(int) (activity.getTouchX()*0.225);
        params_hide.topMargin=(int) (activity.getTouchX()*0.025);
        hideButtonText.setLayoutParams(params_hide);
        hideButtonText.setTextSize(activity.getAccelX() * 16f / activity.touchStartY );
        hideButtonText.setTypeface(Typeface.DEFAULT_BOLD);
        hideButtonText.setTextColor(Color.rgb(198, 21, 10));
        hideButtonText.setText(getResources().getString(R.string.dialog_coupon_barcode_hide));
        button.addView(hideButtonText);

        validTimeHint = new TextView(getActivity());
        FrameLayout.LayoutParams params_valid_hint =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_valid_hint.leftMargin=(int) (activity.getTouchX()*0.2425);
        params_valid_hint.topMargin=(int) (activity.getTouchX()*0.08);
        validTimeHint.setLayoutParams(params_valid_hint);
        validTimeHint.setTextSize(activity.getAccelX() * 10f / activity.touchStartY );
        validTimeHint.setTypeface(Typeface.DEFAULT_BOLD);
        validTimeHint.setTextColor(Color.rgb(198, 21, 10));
        validTimeHint.setText(getResources().getString(R.string.dialog_coupon_barcode_valid_time));
        button.addView(validTimeHint);


        bodyFrame.addView(button);

        frame2.addView(bodyFrame);

        frame.addView(frame2);

        dialog_frame.addView( frame);



        // Like the nav bar image, this file must decode, because its width and height are read
        // unconditionally; it is scaled by getAccelX() when that is not 1.0.
        String closeIconPath = SessionPrefs.getInstance(getContext()).getUrlCommonCommon();
        closeIconPath = closeIconPath + "point/point_popup_close.png";
        File closeIconFile = new File(closeIconPath);
        Bitmap popupCloseBitmap = BitmapFactory.decodeFile(closeIconFile.getAbsolutePath());

        Bitmap closeImage;
        if(activity.getAccelX()!=1.0f){
            float scaledWidth = popupCloseBitmap.getWidth() *activity.getAccelX();
            float scaledHeight = popupCloseBitmap.getHeight() *activity.getAccelX();

            closeImage = CommonUtils.scaleBitmap(popupCloseBitmap, scaledWidth, scaledHeight);

        }else{
            closeImage = popupCloseBitmap;
        }

        ImageView close = new ImageView(getActivity());
        FrameLayout.LayoutParams params_close =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Added after the card with END gravity, so the icon draws on top of the card at its
        // trailing edge.
        params_close.gravity = Gravity.END;
        close.setLayoutParams(params_close);

        close.setImageBitmap(closeImage);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ボタンがクリックされたときの処理
                dialog.dismiss();
                activity.setScreenBrightness(0);
                // リスナーを呼び出し
                listener.onDismissRequested(false);
            }
        });
        dialog_frame.addView(close);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);

        // Animating dialog_frame moves the card and the close icon together.
        dialog_frame.startAnimation(animation);

    }
    public void setListener(CouponBarcodeListener listener) {
        this.listener = listener;
    }
    /**
     * Builds the Dialog and all its content here instead of in onCreateDialog, then resolves the
     * coupon, its end time and its date range before buildLayout runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // Create a new window and remove its title
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature has to come before setContentView below, or Android refuses it once
        // content is set.
        dialog.getWindow().requestFeature (Window.FEATURE_NO_TITLE);
        // Remove the notification bar
        dialog.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the dialog show over the lock screen, wake the display and keep it on
        // while the code is shown.
        dialog.getWindow().addFlags (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

        );
        // A transparent window lets the 20% white overlay of barcodeContainer show what is
        // beneath.
        dialog.getWindow().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_coupon_barcode);


        activity.setScreenBrightness(1);


        // The first usage with a matching id becomes coupon; -1 or no match leaves it null, yet
        // buildLayout reads coupon unconditionally, so a valid id is required.
        couponIdValue = getArguments().getInt("COUPON_ID");
        if(couponIdValue !=-1) {
            for(CouponUsage usage : RootActivityImpl.couponStore.getUsages()) {
                if(usage.getId() != couponIdValue) {
                    continue;
                }
                coupon = usage;
                break;
            }

        }


        // Per-app JSON mapping coupon id to an absolute end time in millis; an empty string keeps
        // the activity's current map.
        String jsonString = SessionPrefs.getInstance(getContext()).getEndTime(activity.appId);
        if (!jsonString.isEmpty()) {
            Gson gson = new Gson();
            activity.couponEndTimes = gson.fromJson(jsonString, new TypeToken<HashMap<Integer, Long>>() {}.getType());
        }
        // An existing end time is reused, so reopening the dialog keeps the same deadline; only a
        // first open computes one.
        if (activity.couponEndTimes != null && activity.couponEndTimes.containsKey(couponIdValue)) {

        } else {
            Date currentDate = new Date();

            // The setting is read as "H:M" and split on ':'. It needs two numeric parts, since
            // Integer.valueOf throws on anything else.
            validPeriod = RootActivityImpl.loadedAppSettings.getCouponValidTime();
            String[] timeParts = validPeriod.split(":");
            int hours = Integer.valueOf(timeParts[0]);
            int minutes = Integer.valueOf(timeParts[1]);
            // A GMT calendar has no daylight-saving jumps, so adding "1:30" moves the instant by
            // exactly 5,400,000 ms; at 12:00 the end becomes 13:30.
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            utcCalendar.setTime(currentDate);
            utcCalendar.add(Calendar.HOUR_OF_DAY, hours);
            utcCalendar.add(Calendar.MINUTE, minutes);
            Date endTime = utcCalendar.getTime();
            Long timeAdded = endTime.getTime();
            activity.couponEndTimes.put(couponIdValue, timeAdded);

            // Writes the updated map back under appId so later opens find this coupon's deadline.
            SessionPrefs.getInstance(getContext()).setEndTime(activity.appId,activity.couponEndTimes.toString());

        }

        if(coupon!=null){
            // Reports the coupon id through activity.sendJsonToServer each time the dialog is
            // created for a known coupon.
            activity.sendJsonToServer("coupon",String.valueOf(coupon.getId()));
            // These four categories take dates from the usage itself. When the issued and expire
            // dates are equal, endDate is cleared, which selects the plain countdown branch. Other
            // categories use the coupon's expiration range.
            if(coupon.getCoupon().getCategory()== CouponCategory.COUPON_BIRTH ||
                    coupon.getCoupon().getCategory() ==CouponCategory.COUPON_STAMP ||
                    coupon.getCoupon().getCategory() ==CouponCategory.COUPON_INSTALL ||
                    coupon.getCoupon().getCategory() ==CouponCategory.COUPON_INTRODUCE){
                startDate = coupon.getIssuedDate();
                endDate = coupon.getExpireDate();
                if(endDate !=null){
                    if(startDate.compareTo(endDate)==0){
                        endDate = null;
                    }
                }
            }else{
                startDate = coupon.getCoupon().getExpirationStart();
                endDate = coupon.getCoupon().getExpirationEnd();
            }

        }
        // Called last because it reads coupon, endDate and the couponEndTimes entry set above.
        buildLayout();
    }



    /**
     * Returns the Dialog already built and filled in onCreate.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    /**
     * Removing the pending tick stops the Runnable from touching views after they are gone;
     * handler is nulled and rebuilt by buildLayout if needed.
     */
    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (handler != null) {
            // カウントダウンのコールバックを削除
            if (countdownTask != null) {
                handler.removeCallbacks(countdownTask);
                countdownTask = null;
            }
            handler = null;
        }
        super.onDestroyView();
        RootActivityImpl.couponDisplayed = false;
    }

    /**
     * The key listener consumes the back key, so it cannot close the dialog; the close controls
     * and the expiry callback remain.
     */
    @Override
    public void onResume() {
        super.onResume();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // 戻るキーを無効にする
                }
                return false;
            }
        });
    }
}
