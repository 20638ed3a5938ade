/*
 * Shows a fixed-size, non-cancelable date picker dialog for a maintenance date tied to a key. The
 * date arrives as a "/"-separated string ordered by the default locale and is parsed into the
 * year, month and day fields. The same locale rule is used to format the chosen date back into a
 * string. On Yes the string is stored in SessionPrefs under the key and the history fragment is
 * asked to refresh. The Dialog is built in onCreate and only handed back by onCreateDialog, so all
 * view setup happens before the framework shows it.
 */
package jp.gartador.bacchus.fragment.mycar;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class DatePickerFragment extends DialogFragment {
    Resources resources;
    private Dialog dialog;
    private FrameLayout frame;

    public String date;
    public String dayText;
    public String monthText;
    private RootActivityImpl rootActivity;

    DatePicker datePicker;

    /**
     * Current selection. month is zero-based like Calendar and DatePicker, so formatDate adds 1
     * when writing it out.
     */
    int year;
    int month;
    int day;

    private String keyValue;

    /**
     * Non-cancelable, so back presses and outside touches do nothing and only the Yes and No
     * buttons close it. The caller must set arguments, because onCreate reads getArguments()
     * without a null check.
     */
    public static DatePickerFragment newInstance() {
        DatePickerFragment frag = new DatePickerFragment();
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        rootActivity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();
        // The dialog is built here rather than in onCreateDialog, so setupView can find and size
        // its views before the dialog is requested.
        this.dialog = new Dialog(getActivity());
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.dialog_datepicker);

        // KEY_VALUE chooses the SessionPrefs entry written on Yes; an empty MAINTENANCE_DAY means
        // no date is set yet.
        Bundle extras = getArguments();
        // 遷移時のKEY値の取得
        keyValue = extras.getString("KEY_VALUE", "");

        date = extras.getString("MAINTENANCE_DAY", "");

        this.setupView();

    }

    private void setupView(){
        this.frame = (FrameLayout) this.dialog.findViewById(R.id.layout_dialog_frame);
        this.datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);

        this.frame.setBackgroundColor(Color.BLACK);
        // Outer frame is 0.92 by 0.61 of getTouchX(); every later size is a fraction of the same
        // value.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.92), (int) (rootActivity.getTouchX() * 0.61));
        this.frame.setLayoutParams(params);

        Calendar current = Calendar.getInstance();

        if (date.equals("")) {
            // 保守日が未設定の場合は現在日時を設定
            year = current.get(Calendar.YEAR);
            month = current.get(Calendar.MONTH);
            day = current.get(Calendar.DAY_OF_MONTH);
        } else {
            // 引数で保守日が渡された場合
            String [] format_date = date.split("/");
            // The defaults give year/month/day order for Japanese and zh_TW, day/month/year for
            // Thai and Vietnamese, and month/day/year otherwise. Example: in an English locale,
            // parts "03", "15" and a year give monthIdx 0, so month becomes 3 - 1 = 2.
            int yearIdx = 0, monthIdx = 1, dayIdx = 2;
            if (Locale.getDefault().getLanguage().contains("ja")
                    || Locale.getDefault().toString().equals("zh_TW")) {
                // year/month/day
            } else if (Locale.getDefault().getLanguage().contains("th")
                    || Locale.getDefault().getLanguage().contains("vi")) {
                dayIdx = 0; monthIdx = 1; yearIdx = 2;
            } else {
                monthIdx = 0; dayIdx = 1; yearIdx = 2;
            }
            // Expects exactly three numeric parts; the parsed month is moved to zero-based to
            // match Calendar.
            year = Integer.parseInt(format_date[yearIdx]);
            month = Integer.parseInt(format_date[monthIdx]) - 1;
            day = Integer.parseInt(format_date[dayIdx]);
        }

        // The picker takes 0.85 by 0.42 of getTouchX(), centered horizontally with a 0.01 top
        // margin.
        FrameLayout.LayoutParams calParams = new FrameLayout.LayoutParams(
                (int)(rootActivity.getTouchX() * 0.85), (int)(rootActivity.getTouchX() * 0.42));

        calParams.gravity = Gravity.CENTER_HORIZONTAL;
        calParams.topMargin = (int)(rootActivity.getTouchX() * 0.01);
        // The listener's year parameter shadows the field, hence the qualified assignment. Keeping
        // the fields in step with the spinners is what lets formatDate read the latest choice.
        this.datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                DatePickerFragment.this.year = year;
                month = monthOfYear;
                day   = dayOfMonth;

            }
        });
        // Monthテキストサイズ変更
        ViewGroup row1 = (ViewGroup) this.datePicker.findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        // Finds the platform's internal month, day and year spinner ids and takes child index 1 as
        // the text field. This depends on the spinner-style DatePicker layout that the dialog's
        // layout supplies.
        EditText et1 = (EditText) row1.getChildAt(1);
        et1.setTextSize(20 * rootActivity.getAccelX());

        // Dayテキストサイズ変更
        ViewGroup row2 = (ViewGroup) this.datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        EditText et2 = (EditText) row2.getChildAt(1);
        et2.setTextSize(20 * rootActivity.getAccelX());

        // Yearテキストサイズ変更
        ViewGroup row3 = (ViewGroup) this.datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        EditText et3 = (EditText) row3.getChildAt(1);
        et3.setTextSize(20 * rootActivity.getAccelX());

        // 機種によってDatePickerのサイズを調整
        if (rootActivity.getTouchX() >= 540 && rootActivity.getTouchX() <= 1080) {
            // For getTouchX() from 540 to 1080 the scale is 1.2 / touchStartY, and from 1440 to
            // 1600 it is 1.4 / touchStartY. Any other value, such as 1200, leaves the picker
            // unscaled.
            this.datePicker.setScaleX(1.2f / this.rootActivity.touchStartY);
            this.datePicker.setScaleY(1.2f / this.rootActivity.touchStartY);
        } else if (rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
            this.datePicker.setScaleX(1.4f / this.rootActivity.touchStartY);
            this.datePicker.setScaleY(1.4f / this.rootActivity.touchStartY);
        }
        this.datePicker.setLayoutParams(calParams);

        // dialogのボタンエリア
        FragmentActivity activity = getActivity();
        // Gray button bar, full width and 0.17 of getTouchX() tall, pinned to the bottom of the
        // frame.
        FrameLayout backgroundBtn = new FrameLayout(activity);
        backgroundBtn.setBackgroundColor(Color.GRAY);
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, // 幅
                (int) (rootActivity.getTouchX() * 0.17) // 高さ
        );
        backgroundParams.gravity = Gravity.BOTTOM; // 下端に配置
        backgroundBtn.setLayoutParams(backgroundParams);

        // 「はい」ボタン
        FragmentActivity activity_btn_ok = getActivity();
        Button okBtn = new Button(activity_btn_ok);
        okBtn.setText(R.string.dialog_button_yes);
        okBtn.setTextSize(20 * rootActivity.getAccelX());
        FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.43), // 幅
                (int) (rootActivity.getTouchX() * 0.15) // 高さ
        );
        okParams.gravity = Gravity.CENTER_VERTICAL; // 縦中央に配置
        // Yes spans 0.02 to 0.45 of getTouchX() and No, at a 0.47 left margin, spans 0.47 to 0.90,
        // leaving a 0.02 gap between them.
        okParams.leftMargin = (int) (rootActivity.getTouchX() * 0.02); // 左余白
        okBtn.setLayoutParams(okParams);

        backgroundBtn.addView(okBtn);

        // 「はい」ボタンのクリックイベント
        okBtn.setOnClickListener(new View.OnClickListener() {
            // Clearing focus first commits any value still being typed into a spinner field, so
            // the change listener updates the fields before formatDate reads them.
            @Override
            public void onClick(View view) {
                // フォーカスを外す
                datePicker.clearFocus();

                // 選択した保守日を保持
                date = formatDate();

                // Persists the formatted string under the key. The history fragment is refreshed
                // only when the activity still holds one.
                SessionPrefs.getInstance(getContext()).setMaintenanceDate(keyValue, date);

                // 保守日の変更を通知
                if (rootActivity.myCarMaintenanceHistoryFragment != null){
                    rootActivity.myCarMaintenanceHistoryFragment.refreshMaintenanceDate(keyValue);
                }

                // ダイアログクローズ
                dialog.dismiss();
            }
        });

        // 「いいえ」ボタン
        FragmentActivity activity_btn_ng = getActivity();
        Button ngBtn = new Button(activity_btn_ng);
        ngBtn.setText(R.string.dialog_button_no);
        ngBtn.setTextSize(20 * rootActivity.getAccelX());
        FrameLayout.LayoutParams ngParams = new FrameLayout.LayoutParams(
                (int) (rootActivity.getTouchX() * 0.43), // 幅
                (int) (rootActivity.getTouchX() * 0.15) // 高さ
        );
        ngParams.gravity = Gravity.CENTER_VERTICAL; // 縦中央に配置
        ngParams.leftMargin = (int) (rootActivity.getTouchX() * 0.47); // 左余白
        ngBtn.setLayoutParams(ngParams);
        backgroundBtn.addView(ngBtn);

        // 「いいえ」ボタンのクリックイベント
        ngBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ダイアログクローズ
                dialog.dismiss();
                // Closes without saving and clears the history fragment's dialogShowing flag.
                rootActivity.myCarMaintenanceHistoryFragment.dialogShowing = false;
            }
        });

        this.frame.addView(backgroundBtn);
    }

    // dateのフォーマット作成
    public String formatDate() {
        if (day < 10) {
            // day、monthが1桁の場合は先頭に0を付加
            dayText = "0" + day;
        } else {
            dayText = String.valueOf(day);
        }
        if (month < 9) {
            monthText = "0" + (month + 1);
        } else {
            monthText = String.valueOf(month + 1);
        }

        if (Locale.getDefault().getLanguage().contains("ja")
                || Locale.getDefault().toString().equals("zh_TW")) {
            date = year + "/" + monthText + "/" + dayText;
        } else if (Locale.getDefault().getLanguage().contains("th")
                || Locale.getDefault().getLanguage().contains("vi")) {
            date = dayText + "/" + monthText + "/" + year;
        } else {
            date = monthText + "/" + dayText + "/" + year;

        }
        return date;
    }

    /**
     * Returns the dialog prepared in onCreate instead of building a new one.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return this.dialog;
    }
}
