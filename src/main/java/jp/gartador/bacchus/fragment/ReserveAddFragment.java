/*
 * Builds a screen for creating or editing one reservation entry on a fixed day. The screen has a
 * text field for its content, start and end times picked with 24-hour dialogs, an add button and,
 * for an existing entry, a remove button. onCreate reads the day and id from the arguments and
 * looks up the matching item in RootActivityImpl.reserveInfo; onCreateView then loads a wood
 * background and calls initViews, which lays out the views over scaled bitmap images and seeds the
 * time rows through updateStartTime and updateEndTime. Loaded and picked times become Date fields
 * plus millisecond copies, shown with a date pattern chosen from the default locale. Saving and
 * removal both hand a Bundle to listener.sendEvent under the event name "reserve_add", and the
 * saving flag blocks repeated adds.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * State is filled in two steps: onCreate sets reserveDate, reserveId and reserveItem from the
 * arguments, and onCreateView sets activity, resources and the views; initViews relies on both
 * having run.
 */
public class ReserveAddFragment extends AbstractCommonFragment {

    /**
     * Host activity, cast from getActivity() in onCreateView; it supplies the accelX/accelY scale
     * factors, the bottom menu and footer fragments and screen tracking.
     */
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootLayout;

    EditText contentEdit;

    /**
     * Day of the entry as passed in RESERVE_DATE; the parsing code joins it with a time and reads
     * it as yyyy/MM/dd, so it must be in that form for the parse to yield a date.
     */
    String reserveDate;
    /**
     * Id from RESERVE_ID; -1 means a new entry, and any other value is looked up in reserveInfo
     * and also lets initViews show the remove button, subject to the content check there.
     */
    int reserveId;

    TextView startText;
    TextView endText;

    /**
     * Millisecond copies of startDate and endDate that the add button compares to require the end
     * to be later than the start; filled by the pickers and by the existing-item branches of
     * updateStartTime and updateEndTime.
     */
    long startMillis;
    long endMillis;

    /**
     * Set when the add button starts a save and reset on empty content, a missing start or by the
     * error dialog's close button; after a successful sendEvent it is left true, so further add
     * taps in this instance do nothing.
     */
    boolean saving = false;

    /**
     * Item matched by id in reserveInfo, or null for a new entry or when no item has reserveId.
     */
    ReserveInfo.ReserveItem reserveItem = null;
    /**
     * Start and end of the entry truncated to the minute; endDate stays null until an end is
     * loaded or picked, which the add button treats as no end time.
     */
    Date startDate = null;
    Date endDate = null;


    /**
     * Reads the text shown in the picker's hour field by calling TimePicker's declared getHourView
     * through reflection; it returns "" when the method is not found, the call fails or the view
     * is not an EditText, and the caller then falls back to the hourOfDay it was given.
     */
    private String getHourText(TimePicker tp) {
        try {
            // getDeclaredMethod looks only at methods declared on TimePicker itself, and
            // setAccessible is needed because getHourView is not public API.
            Method getHourView = TimePicker.class.getDeclaredMethod("getHourView");
            getHourView.setAccessible(true);
            View v = (View) getHourView.invoke(tp);
            if (v instanceof EditText) {
                EditText editText = (EditText)v;
                return editText.getText().toString();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same as getHourText for the minute field through getMinuteView; an empty result tells the
     * caller to use the callback's minutes value.
     */
    private String getMinuteText(TimePicker tp) {
        try {
            Method getMinuteView = TimePicker.class.getDeclaredMethod("getMinuteView");
            getMinuteView.setAccessible(true);
            View v = (View) getMinuteView.invoke(tp);
            if (v instanceof EditText) {
                EditText editText = (EditText)v;
                return editText.getText().toString();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds every child of the reserve_frame FrameLayout from top to bottom; each child uses
     * Gravity.TOP and most are placed by a topMargin in design units times accel or accel2, so
     * addView order only decides stacking where views overlap. Requires rootLayout, activity,
     * resources and the fields set in onCreate.
     */
    private void initViews(){
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.reserve_frame);
        // イベント追加画面背景
        Bitmap bmBackground = BitmapFactory.decodeFile(new File(
                SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() +
                        "history/add_event_pic.png").getAbsolutePath());
        // Each image here is loaded from a file under getUrlCommon() and, when accelX is not 1,
        // scaled by accelX on both axes; for example, with accelX 1.5 a 640x200 bitmap becomes
        // 960x300.
        if(activity.getAccelX() != 1){
            bmBackground = CommonUtils.scaleBitmap(bmBackground,
                    bmBackground.getWidth()*activity.getAccelX(),
                    bmBackground.getHeight()*activity.getAccelX());
        }
        // accel, and accel2 below which is computed the same way, is accelX times accelY; for
        // example, with accelX 1.5 and accelY 1.2 the 455 offset becomes (int)(455*1.8) = 819.
        float accel = activity.getAccelX() * activity.getAccelY();

        ImageView ivBackground = new ImageView(getActivity());
        ivBackground.setImageBitmap(bmBackground);
        FrameLayout.LayoutParams layoutParamsBackground =
                new FrameLayout.LayoutParams(bmBackground.getWidth(), bmBackground.getHeight());
        layoutParamsBackground.gravity = Gravity.TOP;
        ivBackground.setLayoutParams(layoutParamsBackground);
        frameLayout.addView(ivBackground);
        // イベント設定部分
        Bitmap bmEventSetting = BitmapFactory.decodeFile(new File(
                SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() +
                        "history/reserve_event_add.png").getAbsolutePath());
        if(activity.getAccelX() != 1){
            bmEventSetting = CommonUtils.scaleBitmap(bmEventSetting,
                    bmEventSetting.getWidth()*activity.getAccelX(),
                    bmEventSetting.getHeight()*activity.getAccelX());
        }
        float accel2 = activity.getAccelX() * activity.getAccelY();

        ImageView ivEventSetting = new ImageView(getActivity());
        ivEventSetting.setImageBitmap(bmEventSetting);
        FrameLayout.LayoutParams layoutParamsEventSetting =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, bmEventSetting.getHeight());

        layoutParamsEventSetting.gravity = Gravity.TOP;
        layoutParamsEventSetting.topMargin = (int)(455*accel2);
        ivEventSetting.setLayoutParams(layoutParamsEventSetting);
        frameLayout.addView(ivEventSetting);
        contentEdit = new EditText(getActivity());
        contentEdit.setBackground(null);
        contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        contentEdit.setTextColor(Color.BLACK);
        contentEdit.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        String titleStr = resources.getString(R.string.reserve_edit_title);
        contentEdit.setHint(titleStr);
        // A stored content of "" or a single space counts as empty, so the field keeps showing the
        // hint; the same single-space value also keeps the remove button from being added further
        // down.
        if(reserveItem != null && !reserveItem.getContent().equals("") && !reserveItem.getContent().equals(" ")){
            contentEdit.setText(reserveItem.getContent());
        }
        FrameLayout.LayoutParams layoutParamsEventContent =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86*accel2));

        layoutParamsEventContent.gravity = Gravity.TOP;
        double topMarginEventContent = (530.0*accel);
        double leftMarginEventContent = (0.0*accel);
        layoutParamsEventContent.topMargin = (int)topMarginEventContent;
        layoutParamsEventContent.leftMargin = (int)leftMarginEventContent;
        contentEdit.setLayoutParams(layoutParamsEventContent);
        frameLayout.addView(contentEdit);
        //開始部分
        startText = new TextView(getActivity());
        // Text size is 16 sp scaled by accelX alone, while the row margins use accelX*accelY.
        startText.setTextSize(16 * activity.getAccelX());
        startText.setTextColor(Color.BLACK);
        startText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams layoutParamsStart =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86*accel2));
        layoutParamsStart.gravity = Gravity.TOP;
        double topMargin = (723.0*accel);
        // This rightMargin is reused by the end row and the add button so all three line up on the
        // right.
        double rightMargin = (20.0*accel);
        layoutParamsStart.topMargin = (int)topMargin;
        layoutParamsStart.rightMargin = (int)rightMargin;
        startText.setLayoutParams(layoutParamsStart);
        frameLayout.addView(startText);

        // Must run after startText exists, because it writes the first start text and seeds
        // startDate.
        updateStartTime();

        // startButton is a transparent button over the start row. Tapping it opens a 24-hour picker seeded
        // from startDate, or from 00:00 when startDate is null.
        Button startButton = new Button(getActivity());
        startButton.setBackground(null);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour = 0;
                int minute = 0;
                if (startDate != null) {
                    hour = startDate.getHours();
                    minute = startDate.getMinutes();
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay , int minutes) {
                                // The text in the picker's hour field is preferred over hourOfDay
                                // whenever reflection returns a non-empty string; the minute below
                                // follows the same rule.
                                String hourString = getHourText(view);
                                int hour = 0;
                                if(!TextUtils.isEmpty(hourString)) {
                                    hour = Integer.parseInt(hourString);
                                } else {
                                    hour = hourOfDay;
                                }
                                String minuteString = getMinuteText(view);
                                int minute = 0;
                                if(!TextUtils.isEmpty(minuteString)) {
                                    minute = Integer.parseInt(minuteString);
                                } else {
                                    minute = minutes;
                                }
                                // Zero-pads to two digits, so hour 9 and minute 5 become "09" and
                                // "05" and strDate ends with " 09:05:00".
                                String hourStr = String.format("%1$02d", hour);
                                String minuteStr = String.format("%1$02d", minute);
                                // 予約日と選択時刻を"yyyy/MM/dd HH:mm:ss"形式の文字列に
                                String strDate = reserveDate + " " + hourStr + ":" + minuteStr + ":00";
                                // 文字列を"yyyy/MM/dd HH:mm:ss"形式のDateオブジェクトに
                                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Date date = null;
                                try {
                                    // If reserveDate is not in yyyy/MM/dd form, the ParseException
                                    // is swallowed and date stays null.
                                    date = sdfDate.parse(strDate);
                                } catch (ParseException ignored){}
                                SimpleDateFormat sdfTimeZone = null;
                                // The pattern comes from the default locale's string: one
                                // containing "ja", or equal to "zh_TW" or "yo", gets yyyy/MM/dd;
                                // one containing "th" or "vi" gets dd/MM/yyyy; all others, such as
                                // "en_US", get MM/dd/yyyy. The "ja" test is checked first.
                                if(Locale.getDefault().toString().contains("ja") ||
                                        Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")){
                                    sdfTimeZone = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                }else if(Locale.getDefault().toString().contains("th") ||  Locale.getDefault().toString().contains("vi")){
                                    sdfTimeZone = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                }else{
                                    sdfTimeZone = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                }
                                String changeTimeZoneStr = sdfTimeZone.format(date);
                                SimpleDateFormat sdf = null;
                                // The same locale test picks the matching pattern for reading the
                                // string back through CommonUtils.parseDate and a minute-level
                                // pattern for the visible text, so startText shows day, month and
                                // year in the locale's order.
                                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")){
                                    startDate = CommonUtils.parseDate(changeTimeZoneStr, "yyyy/MM/dd HH:mm:ss");
                                    sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                }else if(Locale.getDefault().toString().contains("th") ||  Locale.getDefault().toString().contains("vi")){
                                    startDate = CommonUtils.parseDate(changeTimeZoneStr, "dd/MM/yyyy HH:mm:ss");
                                    sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                }else{
                                    startDate = CommonUtils.parseDate(changeTimeZoneStr, "MM/dd/yyyy HH:mm:ss");
                                    sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                }
                                startText.setText(sdf.format(startDate));

                                // startMillis is kept in step with startDate here; the add button
                                // compares millis, not the Date objects.
                                startMillis = startDate.getTime();
                            }
                        },
                        hour,
                        minute,
                        true
                );
                timePickerDialog.show();
            }
        });
        FrameLayout.LayoutParams startButtonParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86*accel2));
        startButtonParams.gravity = Gravity.TOP;
        double topMarginStartButton = (750.0*accel);
        startButtonParams.topMargin = (int)(topMarginStartButton);
        startButton.setLayoutParams(startButtonParams);
        frameLayout.addView(startButton);
        //終了部分
        endText = new TextView(getActivity());
        endText.setTextSize(16 * activity.getAccelX());
        endText.setTextColor(Color.BLACK);
        endText.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams layoutParamsEnd =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86*accel2));
        layoutParamsEnd.gravity = Gravity.TOP;
        double topMarginEnd = 808.0*accel;

        layoutParamsEnd.topMargin = (int)topMarginEnd;
        layoutParamsEnd.rightMargin = (int)rightMargin;
        endText.setLayoutParams(layoutParamsEnd);
        frameLayout.addView(endText);

        // Runs after endText is created; for a new entry it leaves the end row blank.
        updateEndTime();

        // endButton is a transparent button over the end row. It opens a picker seeded from endDate, or
        // 00:00 when none is set.
        Button endButton = new Button(getActivity());
        endButton.setBackground(null);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour = 0;
                int minute = 0;
                if (endDate != null) {
                    hour = endDate.getHours();
                    minute = endDate.getMinutes();
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay , int minutes) {
                                // Mirrors the start picker step for step but writes endDate,
                                // endText and endMillis; a change to one handler's parsing or
                                // locale rules needs the same change in the other.
                                String hourString = getHourText(view);
                                int hour = 0;
                                if(!TextUtils.isEmpty(hourString)) {
                                    hour = Integer.parseInt(hourString);
                                } else {
                                    hour = hourOfDay;
                                }
                                String minuteString = getMinuteText(view);
                                int minute = 0;
                                if(!TextUtils.isEmpty(minuteString)) {
                                    minute = Integer.parseInt(minuteString);
                                } else {
                                    minute = minutes;
                                }
                                String hourStr = String.format("%1$02d", hour);
                                String minuteStr = String.format("%1$02d", minute);
                                // 予約日と選択時刻を"yyyy/MM/dd HH:mm:ss"形式の文字列に
                                String strDate = reserveDate + " " + hourStr + ":" + minuteStr + ":00";
                                // 文字列を"yyyy/MM/dd HH:mm:ss"形式のDateオブジェクトに
                                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Date date = null;
                                try {
                                    date = sdfDate.parse(strDate);
                                } catch (ParseException ignored){}
                                SimpleDateFormat sdfTimeZone = null;
                                if(Locale.getDefault().toString().contains("ja") ||
                                        Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")){
                                    sdfTimeZone = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                                    sdfTimeZone = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                }else{
                                    sdfTimeZone = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                }
                                String changeTimeZoneStr = sdfTimeZone.format(date);
                                SimpleDateFormat sdf = null;
                                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")){
                                    endDate = CommonUtils.parseDate(changeTimeZoneStr, "yyyy/MM/dd HH:mm:ss");
                                    sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                                    endDate = CommonUtils.parseDate(changeTimeZoneStr, "dd/MM/yyyy HH:mm:ss");
                                    sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                }else{
                                    endDate = CommonUtils.parseDate(changeTimeZoneStr, "MM/dd/yyyy HH:mm:ss");
                                    sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                }
                                endText.setText(sdf.format(endDate));

                                // This is the value the add button compares against startMillis
                                // when an end time is present.
                                endMillis = endDate.getTime();
                            }
                        },
                        hour,
                        minute,
                        true
                );
                timePickerDialog.show();
            }
        });
        FrameLayout.LayoutParams endButtonParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(86*accel2));

        endButtonParams.gravity = Gravity.TOP;
        double topMarginEndButton = (830.0*accel);

        endButtonParams.topMargin = (int)(topMarginEndButton);
        endButton.setLayoutParams(endButtonParams);
        frameLayout.addView(endButton);
        // イベント追加ボタン
        Bitmap bmAddBtn = BitmapFactory.decodeFile(new File(
                SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() +
                        "history/reserve_event_add_cell.png").getAbsolutePath());
        if(activity.getAccelX() != 1){
            bmAddBtn = CommonUtils.scaleBitmap(bmAddBtn,
                    bmAddBtn.getWidth()*activity.getAccelX(),
                    bmAddBtn.getHeight()*activity.getAccelX());
        }

        ImageButton ibAdd = new ImageButton(getActivity());
        ibAdd.setImageBitmap(bmAddBtn);
        ibAdd.setBackground(null);
        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saving flag keeps a second tap from sending another event while a save is in
                // progress or after one was sent.
                if(!saving){
                    saving = true;
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESERVE_ID", reserveId);
                    // Content is trimmed, so input made only of spaces counts as empty and nothing
                    // is sent.
                    String content = ((SpannableStringBuilder) contentEdit.getText()).toString().trim();
                    if(content.isEmpty() || content.length() == 0){
                        saving = false;
                        return;
                    }
                    bundle.putString("RESERVE_CONTENT", content);
                    // A save needs startDate; RESERVE_START and RESERVE_END go out as HH:mm only,
                    // with the day carried separately in RESERVE_DATE.
                    if(startDate != null){
                        bundle.putString("RESERVE_DATE", reserveDate);
                        bundle.putString("RESERVE_START", new SimpleDateFormat("HH:mm").format(startDate));
                        if(endDate != null){
                            bundle.putString("RESERVE_END", new SimpleDateFormat("HH:mm").format(endDate));
                        }
                        //開始と終了日時を比較
                        if(endDate == null || endMillis > startMillis){
                            listener.sendEvent(tag, "reserve_add", bundle);
                        }else{
                            showErrorDialog();
                        }
                    } else {
                        saving = false;
                    }
                }
            }
        });

        FrameLayout.LayoutParams layoutParamsAddBtn =
                new FrameLayout.LayoutParams(bmAddBtn.getWidth(), bmAddBtn.getHeight());

        layoutParamsAddBtn.gravity = Gravity.TOP;
        // eventAddTop is also the base for the remove button's position below.
        int eventAddTop = (int)(accel2*952.0);

        layoutParamsAddBtn.topMargin = eventAddTop;
        layoutParamsAddBtn.rightMargin = (int)rightMargin;
        ibAdd.setLayoutParams(layoutParamsAddBtn);
        frameLayout.addView(ibAdd);

        // The remove button appears for any id other than -1 unless the matched item's content is
        // a single space; when no item matched, reserveItem is null and the button still appears.
        if(reserveId != -1 && (reserveItem == null || !reserveItem.getContent().equals(" "))){
            Bitmap bmRemove = BitmapFactory.decodeFile(new File(
                    SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() +
                            "history/reserve_event_remove.png").getAbsolutePath());
            if(activity.getAccelX() != 1){
                bmRemove = CommonUtils.scaleBitmap(bmRemove,
                        bmRemove.getWidth()*activity.getAccelX(),
                        bmRemove.getHeight()*activity.getAccelX());
            }

            ImageButton ibRemove = new ImageButton(getActivity());
            ibRemove.setImageBitmap(bmRemove);
            ibRemove.setBackground(null);
            ibRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal goes out as the same "reserve_add" event and differs from an add
                    // only by the empty RESERVE_CONTENT and RESERVE_START; it bypasses the saving
                    // flag and the content and time checks.
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESERVE_ID", reserveId);
                    bundle.putString("RESERVE_CONTENT", "");
                    bundle.putString("RESERVE_DATE", reserveDate);
                    bundle.putString("RESERVE_START", "");
                    listener.sendEvent(tag, "reserve_add", bundle);
                }
            });
            int shadowPixels = (int)(2 * activity.getAccelX());

            FrameLayout.LayoutParams layoutParamsRemove =
                    new FrameLayout.LayoutParams(bmRemove.getWidth(), bmRemove.getHeight());
            layoutParamsRemove.gravity = Gravity.TOP;
            // Puts the remove button under the add button, offset by the remove image's own height
            // less shadowPixels; for example, with accelX 1 and a 100-pixel-high image its top is
            // eventAddTop + 100 - 2.
            topMargin = eventAddTop + bmRemove.getHeight() - shadowPixels;

            layoutParamsRemove.topMargin = (int)(topMargin);
            // Only the lowest button in the frame gets the accel*50 bottom margin.
            layoutParamsRemove.bottomMargin = (int)(accel*50);

            ibRemove.setLayoutParams(layoutParamsRemove);
            frameLayout.addView(ibRemove);
        }else{
            // With no remove button the add button is the last child, so its params are replaced
            // with ones that carry the bottom margin; these new params set no rightMargin.
            FrameLayout.LayoutParams layoutParamsAddBtnLast =
                    new FrameLayout.LayoutParams(bmAddBtn.getWidth(), bmAddBtn.getHeight());

            layoutParamsAddBtnLast.gravity = Gravity.TOP;
            layoutParamsAddBtnLast.topMargin = eventAddTop;
            layoutParamsAddBtnLast.bottomMargin = (int)(accel*50);
            ibAdd.setLayoutParams(layoutParamsAddBtnLast);
        }
    }

    /**
     * Sets startText and startDate for the start row. For an existing item, its start time is
     * written in the locale pattern at minute precision and read back with ":00" appended, so
     * seconds are dropped, e.g. 09:05:37 becomes 09:05:00; otherwise the row shows midnight of
     * reserveDate.
     */
    private void updateStartTime(){
        if(reserveId != -1 && reserveItem != null){
            SimpleDateFormat sdf;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")){
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else{
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }
            String  value = sdf.format(reserveItem.getStartTime());
            startText.setText(value);
            String changeTimeZoneStr = value + ":00";
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")){
                startDate = CommonUtils.parseDate(changeTimeZoneStr, "yyyy/MM/dd HH:mm:ss");
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                startDate = CommonUtils.parseDate(changeTimeZoneStr, "dd/MM/yyyy HH:mm:ss");
            }else{
                startDate = CommonUtils.parseDate(changeTimeZoneStr, "MM/dd/yyyy HH:mm:ss");
            }
            // startMillis is set only in this branch; the default branch below leaves it unchanged
            // until a start time is picked.
            startMillis = startDate.getTime();
        } else {
            // 予約日の0時を"yyyy/MM/dd HH:mm:ss"形式の文字列に
            String strDate = reserveDate + " 00:00:00";
            // 文字列を"yyyy/MM/dd HH:mm:ss"形式のDateオブジェクトに
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = null;
            try {
                date = sdfDate.parse(strDate);
            } catch (ParseException ignored){}
            SimpleDateFormat sdfTimeZone = null;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")){
                sdfTimeZone = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                sdfTimeZone = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            }else{
                sdfTimeZone = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            }
            String changeTimeZoneStr = sdfTimeZone.format(date);
            SimpleDateFormat sdf = null;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")){
                startDate = CommonUtils.parseDate(changeTimeZoneStr, "yyyy/MM/dd HH:mm:ss");
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                startDate = CommonUtils.parseDate(changeTimeZoneStr, "dd/MM/yyyy HH:mm:ss");
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else{
                startDate = CommonUtils.parseDate(changeTimeZoneStr, "MM/dd/yyyy HH:mm:ss");
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }
            startText.setText(sdf.format(startDate));
        }
    }

    /**
     * Works like updateStartTime's existing-item branch, but only when the item has an end time;
     * in every other case the end row is cleared and endDate and endMillis keep their values,
     * which for a fresh fragment are null and 0.
     */
    private void updateEndTime(){
        if(reserveId != -1 && reserveItem != null && reserveItem.getEndTime() != null){
            SimpleDateFormat sdf;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")){
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")
                    || Locale.getDefault().toString().equals("yo")){
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else{
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }
            String  value = sdf.format(reserveItem.getEndTime());
            endText.setText(value);
            String changeTimeZoneStr = value + ":00";
            // MM/dd/yyyy is the fallback, replaced below for the other two locale groups so the
            // read-back pattern matches the one used to write value.
            String datePattern = "MM/dd/yyyy HH:mm:ss";
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")){
                datePattern = "yyyy/MM/dd HH:mm:ss";
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                datePattern = "dd/MM/yyyy HH:mm:ss";
            }
            endDate = CommonUtils.parseDate(changeTimeZoneStr, datePattern);
            endMillis = endDate.getTime();
        }else{
            endText.setText("");
        }
    }

    /**
     * Shows the error when the end time is not after the start; its close button resets saving so
     * the times can be corrected and add tapped again.
     */
    protected void showErrorDialog() {
        String title = resources.getString(R.string.dialog_notification_title);
        String button = resources.getString(R.string.dialog_button_close);
        String errorStr = resources.getString(R.string.dialog_add_event_error);
        AlertDialog adialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(errorStr)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        saving = false;
                    }

                }
                )
                .show();
        // setCancelable(false) on the shown dialog blocks back-key and outside-touch dismissal, so
        // the close button, and with it the reset of saving, is the only way out.
        adialog.setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Requires arguments holding RESERVE_DATE and RESERVE_ID; getInt returns 0 when the id key
        // is missing, and 0 is treated as an existing id, not as -1.
        super.onCreate(savedInstanceState);
        this.tag = "ReserveFragment";
        this.saving = false;
        Bundle bundle = getArguments();
        reserveDate = bundle.getString("RESERVE_DATE");
        reserveId = bundle.getInt("RESERVE_ID");
        if(reserveId != -1){
            // Linear search over the static reserveInfo items that stops at the first match; with
            // duplicate ids the earliest wins, and with no match reserveItem stays null.
            for (ReserveInfo.ReserveItem item: RootActivityImpl.reserveInfo.getItems()){
                if(item.getId() == reserveId){
                    reserveItem = item;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On restore, a layout this instance already built is returned as is. activity and
        // resources are set only on the first build.
        if (savedInstanceState == null || rootLayout == null) {
            // Inflated with a null parent; initViews looks up scrollView1 and reserve_frame inside
            // this layout, so fragment_reserve must contain both ids.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_reserve, null);
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            // The background comes from getUrlCommonCommon(), a different base path from the
            // getUrlCommon() images used in initViews.
            Bitmap bgBitmap = BitmapFactory.decodeFile(new File(
                    SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"common/bg_wood.png").getAbsolutePath());
            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bgBitmap);
            rootLayout.setBackground(bgDrawable);
            // initViews must run after activity and resources are assigned above, since it reads
            // both.
            initViews();
            return rootLayout;
        } else {
            return rootLayout;
        }
    }

    @Override
    public void onDestroy(){
        // レイアウトを解除
        if (rootLayout != null) {
            // Nulling rootLayout drops the built views, so a later onCreateView would build them
            // again instead of returning the old layout.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // activity is null until onCreateView has run, so this guard skips the menu setup before
        // the first build.
        if(activity != null){
            activity.clearBackFlag();

            if(activity.bottomMenuFragment != null) {
                // Each side gets the same code for its icon and its action, so the two stay
                // paired.
                activity.bottomMenuFragment.setLeftIcon(2);
                activity.bottomMenuFragment.setLeftAction(2);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
            }
            if(activity.footerFragment != null){
                // The footer's selection is reset and the footer is hidden while this screen is
                // shown.
                activity.footerFragment.selectAll();
                activity.setFooterFragmentVisible(false);
            }

            activity.trackScreen(getActivity().getString(R.string.ga_reserve));
        }
    }



}
