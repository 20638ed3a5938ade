/*
 * Shows a non-cancelable date picker dialog and writes the chosen date back to the hosting
 * RootActivityImpl. onCreate builds the Dialog, reads the "type" argument and calls setupViews,
 * which sizes the layout from getTouchX(), scales the picker and adds OK and cancel buttons.
 * onCreateDialog then returns that prebuilt Dialog. The picker's change listener keeps the year,
 * month and day fields current, and the OK handler reads them. With type "HAKUJU" the date goes
 * straight to registerHakujuFragment; any other type first asks for confirmation, then stores it
 * in userInfo, logs an event and shows it through formatBirthday.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;

public class DatePickerFragment extends DialogFragment {
    private Dialog dialog;
    private RootActivityImpl mainActivity;
    Resources resources;
    /**
     * Set from the "type" argument in onCreate; only "HAKUJU" is checked, and every other value
     * takes the confirmation path.
     */
    String type = "";
    // スクリーンの全体レイアウト
    private FrameLayout frame;
    // 日付選択用コンポーネント
    DatePicker datePicker;

    /**
     * Start at today's date in setupViews and then follow the picker; month is 0-based as in
     * Calendar, so January is 0.
     */
    int year;
    int month;
    int day;

    // 生年月日フォーマット
    public String monthText;
    public String dayText;
    // 保存用日付文字列
    public String birthday;
    int pendingFlag = 0;
    AlertDialog alertDialog;

    // フラグメントの生成
    public static DatePickerFragment newInstance() {
        final DatePickerFragment fragment = new DatePickerFragment();
        // Keeps back presses and outside touches from dismissing the dialog, so only the two
        // buttons close it.
        fragment.setCancelable(false);
        return fragment;
    }

    private void setupViews() {
        // 全体レイアウトの取得
        frame = (FrameLayout) dialog.findViewById(R.id.layout_dialog_frame);
        // 日付選択用コンポーネント
        datePicker = (DatePicker)dialog.findViewById(R.id.date_picker);

        // 全体背景を黒に設定
        frame.setBackgroundColor(Color.BLACK);
        // frameのサイズ設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(mainActivity.getTouchX()*0.9),(int)(mainActivity.getTouchX()*0.6));
        // All sizes are fractions of getTouchX(). At 1080 the frame is 972 by 648, the picker 756
        // by 432 with a 21 px top margin, the button bar 183 high and each button 464 by 162.
        frame.setLayoutParams(params);

        final Calendar calendar = Calendar.getInstance();

        year  = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day   = calendar.get(Calendar.DAY_OF_MONTH);

        FrameLayout.LayoutParams datepickerParams = new FrameLayout.LayoutParams((int)(mainActivity.getTouchX()*0.7),(int)(mainActivity.getTouchX()*0.4));
        datepickerParams.gravity = Gravity.CENTER_HORIZONTAL;
        datepickerParams.topMargin = (int)(mainActivity.getTouchX()*0.02);

        // After init, this listener is the only place the fields change, so the buttons read the
        // last date shown.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                year  = y;
                month = m;
                day   = d;
            }
        });

        // Looks up the platform's "month", "day" and "year" ids and takes child 1 of each spinner
        // as its text field, sized at getAccelX() times 20; this depends on the system
        // DatePicker's spinner layout.
        ViewGroup monthSpinner = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        EditText monthSpinnerEditText = (EditText) monthSpinner.getChildAt(1);
        monthSpinnerEditText.setTextSize(mainActivity.getAccelX()*20.0f);
        ViewGroup daySpinner = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        EditText daySpinnerEditText = (EditText) daySpinner.getChildAt(1);
        daySpinnerEditText.setTextSize(mainActivity.getAccelX()*20.0f);

        ViewGroup yearSpinner = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        EditText yearSpinnerEditText = (EditText) yearSpinner.getChildAt(1);
        yearSpinnerEditText.setTextSize(mainActivity.getAccelX()*20.0f);

        // DatePicker の拡大率対応
        float scale = getResources().getDisplayMetrics().density;
        // The scale is 1.2 by default and 1.8 when density is strictly between 1.5 and 2.5 and
        // getTouchX() exceeds 1080; density 2.0 with 1440 gives 1.8, while density 3.0 keeps 1.2.
        datePicker.setScaleX(1.2f);
        datePicker.setScaleY(1.2f);
        if (scale > 1.5d && scale < 2.5d && mainActivity.getTouchX() > 1080.0f) {
            datePicker.setScaleX(1.8f);
            datePicker.setScaleY(1.8f);
        }
        datePicker.setLayoutParams(datepickerParams);

        // ボタン内
        FrameLayout buttonLayout = new FrameLayout(getActivity());
        buttonLayout.setBackgroundColor(Color.GRAY);
	    FrameLayout.LayoutParams buttonLayoutLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(mainActivity.getTouchX()*0.17));
        buttonLayoutLayoutParams.gravity = Gravity.BOTTOM;
        buttonLayout.setLayoutParams(buttonLayoutLayoutParams);

        Button okButton = new Button(getActivity());
        okButton.setText(R.string.dialog_button_ok);
        okButton.setTextSize(mainActivity.getAccelX()*15.0f);
        FrameLayout.LayoutParams okButtonParams = new FrameLayout.LayoutParams((int)(mainActivity.getTouchX()*0.43),(int)(mainActivity.getTouchX()*0.15));
        okButtonParams.gravity = Gravity.CENTER_VERTICAL;
        // The OK button starts at 2% and the cancel button at 47% of getTouchX(), each 43% wide,
        // so at 1080 they span 21–485 and 507–971 inside the 972 px frame.
        okButtonParams.leftMargin = (int)(mainActivity.getTouchX()*0.02);
        okButton.setLayoutParams(okButtonParams);
        buttonLayout.addView(okButton);
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Clearing focus first lets a value still being typed into a spinner be applied
                // before the fields are read.
                datePicker.clearFocus();
                dialog.dismiss();
                if(type.equals("HAKUJU")) {
                    if(mainActivity.registerHakujuFragment != null) {
                        // Zero-pads month and day, and month is 0-based from Calendar, hence +1;
                        // e.g. year 1990, month 0, day 5 gives "1990/01/05" here and "19900105"
                        // for birthdayParam.
                        birthday = year + "/" + String.format("%1$02d",(month+1)) + "/" + String.format("%1$02d", day);
                        mainActivity.registerHakujuFragment.setBirthday(birthday);
                        mainActivity.registerHakujuFragment.birthdayParam = String.valueOf(year) + String.format("%1$02d",(month+1)) + String.format("%1$02d", day);
                    }
                }else {
            // Any type other than "HAKUJU" shows a second, confirming dialog, and nothing is saved
            // until its yes button is pressed.
            String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.setting_birthday_attention);
                String yes = resources.getString(R.string.dialog_button_yes);
                String no = resources.getString(R.string.dialog_button_no);
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Stored and logged without zero padding, for example 1990/1/5;
                                // only the displayed text is reformatted afterwards.
                                birthday = year + "/" + (month + 1) + "/" + day;
                                RootActivityImpl.userInfo.setBirthday(birthday);

                                Bundle bundle = new Bundle();
                                bundle.putString("Birthday", birthday);
                                mainActivity.sendEvent("DatePickerDialog", "setting_regist_birth", bundle);

                                // Overwrites birthday with the locale-formatted display string.
                                birthday = formatBirthday();
                                if (mainActivity.settingFragment != null) {
                                    mainActivity.settingFragment.setBirthdayText(birthday);
                                } else {
                                    // Runs when settingFragment is null and assumes
                                    // the registration screen and its birthdayBox are set; if it does
                                    // not exist this throws.
                                    mainActivity.registrationFormFragment.birthdayBox.setValue(birthday);
                                }
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        })
                        .show();

                    // Set after show(), so the confirmation can be closed only by its buttons.
                    alertDialog.setCancelable(false);
                }
            }
        });

        Button cancelButton = new Button(getActivity());
        cancelButton.setText(R.string.dialog_button_no);
        cancelButton.setTextSize(mainActivity.getAccelX()*15.0f);
        FrameLayout.LayoutParams cancelButtonParams = new FrameLayout.LayoutParams((int)(mainActivity.getTouchX()*0.43),(int)(mainActivity.getTouchX()*0.15));
        cancelButtonParams.gravity = Gravity.CENTER_VERTICAL;
        cancelButtonParams.leftMargin = (int)(mainActivity.getTouchX()*0.47);
        cancelButton.setLayoutParams(cancelButtonParams);
        buttonLayout.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Only dismisses; no field or callback is touched.
                dialog.dismiss();
            }
        });
        frame.addView(buttonLayout);
    }

    /**
     * Pads the day and the 1-based month to two digits, then orders them by the default locale:
     * Japanese or exactly zh_TW gives y/m/d, Thai or Vietnamese gives d/m/y, and any other gives
     * m/d/y. The month test is month < 9 because month is 0-based, so 8 becomes "09" and 9 becomes
     * "10". For 1990, month 0, day 5 in English it returns "01/05/1990" and also stores it in
     * birthday.
     */
    public String formatBirthday() {
        dayText = day < 10 ? "0" + day : String.valueOf(day);
        monthText = month < 9 ? ("0" + (month + 1)) : String.valueOf(month + 1);
        if (Locale.getDefault().getLanguage().contains(Locale.JAPANESE.getLanguage())
                || Locale.getDefault().toString().equals("" + Locale.TRADITIONAL_CHINESE)) {
            birthday = year + "/" + monthText + "/" + dayText;
        } else if (Locale.getDefault().getLanguage().contains("th")
                || Locale.getDefault().getLanguage().contains("vi")) {
            birthday = dayText + "/" + monthText + "/" + year;
        } else {
            birthday = monthText + "/" + dayText + "/" + year;
        }
        return birthday;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // ダイアログの生成
        dialog = new Dialog(getActivity());
        // タイトルを非表示化／フルスクリーン化
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // requestFeature has to run before setContentView, because Android rejects window features
        // requested after content is set.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // spinnerを配置する
        dialog.setContentView(R.layout.dialog_datepicker);
        // 引数から種別を取得
        Bundle arguments = getArguments();
        if(arguments != null) {
            // type stays "" when the fragment has no arguments.
            type = arguments.getString("type");
        }
        setupViews();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the Dialog built in onCreate, so setupViews has already run by the time it is
        // shown.
        return dialog;
    }
}
