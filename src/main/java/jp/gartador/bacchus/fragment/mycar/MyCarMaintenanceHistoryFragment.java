/*
 * Builds and updates a screen that shows the last maintenance date for six items of one car:
 * washer, wiper, engine oil, oil filter, battery and air filter. Each date is read from
 * SessionPrefs under a key made of an item prefix plus the car id. onCreate reads the car id and
 * position from the arguments and shows the progress indicator. onCreateView inflates the root and
 * starts a thread; after 700 ms that thread posts populateHistoryLayout to the main thread, which
 * adds every view in code and then hides the progress. Tapping a row's placeholder or its date
 * opens a DatePickerFragment keyed to that row, and the dialogShowing flag blocks further pickers
 * until refreshMaintenanceDate re-reads one key, updates that row and clears the flag.
 */
package jp.gartador.bacchus.fragment.mycar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable so the fragment itself can be the body of the background thread started in
 * onCreateView. run only waits and then hands all layout work back to the main looper.
 */
public class MyCarMaintenanceHistoryFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Inflated root view. It is null before onCreateView and after onDestroyView. The posted build
     * task tests it before calling populateHistoryLayout, so it also marks whether a live view
     * exists.
     */
    RelativeLayout rootLayout;

    /**
     * Host activity, cast once in onCreate. The values from its getAccelX, getTouchX and
     * touchStartY feed every pixel size in the layout, and its methods drive progress, header,
     * footer and bottom-menu state.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Display metrics that TypedValue.applyDimension uses to convert dp values into pixels.
     */
    DisplayMetrics dm;
    /**
     * Height in pixels of each maintenance row, set once in onCreate as 13 percent of the
     * getTouchX value; for example, 1080 gives (int) 140.4 = 140.
     */
    int unit;

    /**
     * Suffix of every SessionPrefs date key and of every KEY_VALUE sent to the picker. It is taken
     * from the CAR_ID argument and defaults to an empty string when that argument is absent.
     */
    String carId;
    /**
     * One placeholder image per row, shown while that row has no stored date. These fields are
     * assigned only in populateHistoryLayout, so refreshMaintenanceDate needs the layout to have
     * been built before it can toggle them.
     */
    ImageView washerImage, wiperImage, engineOilImage, oilFilterImage, batteryImage, airFilterImage;
    /**
     * Date text per row, paired with the matching placeholder. After each build or refresh of a
     * row, exactly one of the pair is VISIBLE and the other is GONE.
     */
    TextView washerDate, wiperDate, engineOilDate, oilFilterDate, batteryDate, airFilterDate;

    /**
     * Set to true by each of the twelve tap handlers before a picker is shown, and cleared in this
     * class only at the end of refreshMaintenanceDate. While it is true, every further tap on any
     * row is ignored, so quick repeated taps cannot stack pickers.
     */
    public boolean dialogShowing = false;


    // メンテナンス記録画面のレイアウト生成
    public void populateHistoryLayout() {
        // Must run on the main thread after rootLayout is inflated. Each call appends to the frame
        // inside scrollView1, so a second call on the same view would add a second copy of every
        // row. Views are added in this order: header, description, history button and its rule,
        // then six rows separated by rules.
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        // The next line converts 1 dp into pixels, multiplies by getAccelX, divides by touchStartY
        // and truncates. For example, with density 3.0, getAccelX 1.2 and touchStartY 1, the
        // result is (int) 3.6 = 3. Every margin, padding and rule thickness below is a multiple of
        // this truncated value.
        LinearLayout mainLayout = (LinearLayout) scrollView.findViewById(R.id.mycar_maintenance_history_frame);
        // 1dp を画面の拡大率に合わせて換算した値
        int dpi = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, dm) * activity.getAccelX() / activity.touchStartY);

        // ヘッダー
        double temp = activity.getTouchX();
        FrameLayout headerFrame = new FrameLayout(getActivity());
        // The header height is 18 percent of the getTouchX value read just above; with 1080 it is
        // (int) 194.4 = 194 px. The title is centred, the close icon sits at the right end and a
        // rule sits at the bottom, all layered by gravity inside this one FrameLayout.
        headerFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (temp * 0.18)));
        TextView nameText = new TextView(getActivity());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        nameText.setLayoutParams(flp);
        // Text sizes are in sp multiplied by getAccelX, so the text scales by the same factor as
        // the bitmaps that are rescaled below.
        nameText.setTextSize(activity.getAccelX() * 14f);
        nameText.setTextColor(Color.rgb(34, 34, 34));
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setText(getResources().getString(R.string.title_mycar_maintenance_history));
        headerFrame.addView(nameText);


        // 閉じるボタン
        SessionPrefs spData = SessionPrefs.getInstance(getContext());
        // The close icon is read from local storage under the getUrlCommon root, not the
        // getUrlCommonCommon root that the row icons use. BitmapFactory.decodeFile returns null
        // when the file is missing or cannot be decoded, and the width is read from the result.
        // The file must therefore exist before this screen is built.
        String URL = spData.getUrlCommon() + "omiseapp/nav_icon_close.png";
        File imgFile = new File(URL);
        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        // The bitmap is rescaled only when getAccelX is not exactly 1. For example, a 60 x 60 icon
        // with factor 1.5 is passed to CommonUtils.scaleBitmap with a target of 90 x 90. At factor
        // 1 the decoded bitmap is used as it is.
        if (activity.getAccelX() != 1f) {
            myBitmap = CommonUtils.scaleBitmap(myBitmap, myBitmap.getWidth() * activity.getAccelX(), myBitmap.getHeight() * activity.getAccelX());
        }
        ImageView closeImage = new ImageView(getActivity());
        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // Keeps the close icon 9 dpi units in from the right edge; with dpi 3 that is 27 px.
        flp2.rightMargin = dpi * 9;
        closeImage.setLayoutParams(flp2);
        closeImage.setImageBitmap(myBitmap);
        closeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View en) {
                // Back navigation is passed to the activity as a page_back event carrying the tag
                // set in onCreate. This handler runs no fragment transaction itself.
                activity.sendEvent(tag, "page_back", null);
            }
        });
        headerFrame.addView(closeImage);


        // ヘッダーの下線
        ImageView bottomLine = new ImageView(getActivity());
        FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpi);
        // The bottom divider is a one-dpi-high ImageView with only a background colour, anchored
        // to the bottom of the header frame.
        flp3.gravity = Gravity.BOTTOM;
        bottomLine.setLayoutParams(flp3);
        bottomLine.setBackgroundColor(Color.rgb(224, 224, 224));
        headerFrame.addView(bottomLine);
        // The header is added first, so it is the topmost child of mainLayout and scrolls with the
        // rest of the content.
        mainLayout.addView(headerFrame);


        // メンテナンス記録の説明文
        TextView descText = new TextView(getActivity());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        // Leaves a 24 dpi gap above the description. The 20 dpi side padding below keeps the
        // wrapped text off the screen edges.
        llp.topMargin = dpi * 24;
        descText.setLayoutParams(llp);
        descText.setTextSize(activity.getAccelX() * 14f);
        descText.setTextColor(Color.rgb(34, 34, 34));
        int padding = 20 * dpi;
        descText.setPadding(padding, 0, padding, 0);
        descText.setTypeface(Typeface.DEFAULT);
        // The extra line spacing is a fixed 6 dp converted with plain display metrics, not with
        // the scaled dpi value. Unlike the margins, it does not grow with getAccelX.
        descText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, dm), 1f);
        descText.setText(getResources().getString(R.string.text_body_mycar_maintenance_history));
        mainLayout.addView(descText);


        // 履歴ボタン
        ImageView button = new ImageView(getActivity());
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned with a 10 dpi right margin, the same margin every row's status block uses,
        // so the button and the status column line up.
        llp2.gravity = Gravity.END;
        llp2.rightMargin = dpi * 10;
        llp2.topMargin = dpi * 32;
        button.setLayoutParams(llp2);
        URL = spData.getUrlCommon() + "gnote/history_button.png";
        imgFile = new File(URL);
        myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myBitmap = CommonUtils.scaleBitmap(myBitmap, myBitmap.getWidth() * activity.getAccelX(), myBitmap.getHeight() * activity.getAccelX());
        }
        // w1 is the width of the history button image after any scaling. It becomes the width of
        // each row's status block, so with END gravity and the same 10 dpi margin each block sits
        // directly under the button. Each placeholder or date is then centred within that width.
        int w1 = myBitmap.getWidth();
        button.setImageBitmap(myBitmap);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View en) {
            }
        });
        mainLayout.addView(button);
        

        // 履歴ボタンの下線
        ImageView bottomLine2 = new ImageView(getActivity());
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpi);
        // A 5 dpi top margin separates this rule from the button. Between rows, the same kind of
        // spaced rule follows each row's own bottom rule.
        llp3.topMargin = 5 * dpi;
        bottomLine2.setLayoutParams(llp3);
        bottomLine2.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(bottomLine2);

        
        // 「洗車」UI
        FrameLayout washerFrame = new FrameLayout(getActivity());
        // Each row is a white frame of fixed height unit, set against the grey root. It holds
        // three children layered by gravity: the icon on the left, the label after it and the
        // status block on the right.
        washerFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        washerFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        // SessionPrefs.getInstance is called again for each row. All instances are used only to
        // read roots and dates.
        SessionPrefs spData2 = SessionPrefs.getInstance(getContext());


        // 洗車のアイコン
        String sCommonImgURL = spData2.getUrlCommonCommon() + "gnote/icon-washer.png";
        File imgCommonFile = new File(sCommonImgURL);
        Bitmap myCommonBitmap = BitmapFactory.decodeFile(imgCommonFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommonBitmap = CommonUtils.scaleBitmap(myCommonBitmap, myCommonBitmap.getWidth() * activity.getAccelX(), myCommonBitmap.getHeight() * activity.getAccelX());
        }
        ImageView washerIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams flp4 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp4.leftMargin = dpi * 10;
        flp4.gravity = Gravity.CENTER_VERTICAL;
        washerIcon.setLayoutParams(flp4);
        washerIcon.setImageBitmap(myCommonBitmap);
        washerFrame.addView(washerIcon);


        // 洗車の名称
        TextView washerText = new TextView(getActivity());
        FrameLayout.LayoutParams flp5 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The label starts after the scaled icon plus a gap. With dpi 3 and a 72 px icon, the icon
        // starts at 30 and ends at 102, and the label starts at 72 + 45 = 117, leaving 15 px
        // between them.
        flp5.leftMargin = myCommonBitmap.getWidth() + (15 * dpi);
        flp5.gravity = Gravity.CENTER_VERTICAL;
        washerText.setLayoutParams(flp5);
        washerText.setTextSize(activity.getAccelX() * 12f);
        washerText.setTextColor(Color.rgb(51, 51, 51));
        washerText.setTypeface(Typeface.DEFAULT_BOLD);
        washerText.setText(getResources().getString(R.string.text_washer_service_mycar));
        washerFrame.addView(washerText);


        // ステータスのブロック
        FrameLayout monitorFrame = new FrameLayout(getActivity());
        // The status block is w1 wide, placed at the END with a 10 dpi right margin. Both the
        // placeholder and the date text are centred inside it, and the code keeps only one of them
        // visible at a time.
        FrameLayout.LayoutParams flp7 = new FrameLayout.LayoutParams(
                w1,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp7.rightMargin = dpi * 10;
        flp7.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        monitorFrame.setLayoutParams(flp7);
        sCommonImgURL = spData2.getUrlCommon() + "gnote/history_unregistered.png";


        // 未登録時の画像
        File unregisteredFile = new File(sCommonImgURL);
        washerImage = new ImageView(getActivity());
        FrameLayout.LayoutParams flp8 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp8.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        washerImage.setLayoutParams(flp8);
        myCommonBitmap = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommonBitmap = CommonUtils.scaleBitmap(myCommonBitmap, myCommonBitmap.getWidth() * activity.getAccelX(), myCommonBitmap.getHeight() * activity.getAccelX());
        }
        washerImage.setImageBitmap(myCommonBitmap);
        // A tap on the placeholder opens the picker with only KEY_VALUE, because no stored date
        // exists to pre-fill. The flag is set before show, so a second tap that arrives before the
        // dialog appears is already blocked.
        washerImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle bundle = new Bundle();
                    // For example, with carId 7 the key is DATE_WASHER_MYCAR_7. This is the same
                    // string read from SessionPrefs below and matched by prefix in
                    // refreshMaintenanceDate.
                    bundle.putString("KEY_VALUE", "DATE_WASHER_MYCAR_" + carId);
                    dateFragment.setArguments(bundle);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame.addView(washerImage);

        // 洗車日のテキスト
        washerDate = new TextView(getActivity());
        FrameLayout.LayoutParams flp9 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp9.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        washerDate.setLayoutParams(flp9);
        washerDate.setTextSize(activity.getAccelX() * 13f);
        washerDate.setTextColor(Color.rgb(51, 51, 51));
        washerDate.setTypeface(Typeface.DEFAULT_BOLD);
        // A tap on an existing date sends the same key as the placeholder handler, plus
        // MAINTENANCE_DAY holding the text currently shown. The picker therefore receives the
        // stored date exactly as it is displayed.
        washerDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_WASHER_MYCAR_" + carId);
                    bundle.putString("MAINTENANCE_DAY", washerDate.getText().toString());
                    dateFragment.setArguments(bundle);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame.addView(washerDate);
        washerFrame.addView(monitorFrame);
        
        // 洗車の表示・非表示設定
        SessionPrefs spData3 = SessionPrefs.getInstance(getContext());
        // The washer row is the only row read with getRawString1, and refreshMaintenanceDate uses
        // the same getter for this prefix, so the first build and later refreshes agree. An empty
        // result shows the placeholder and hides the date. Otherwise the stored string is shown as
        // it is.
        String dateStr = spData3.getRawString1("DATE_WASHER_MYCAR_" + carId);
        if (dateStr.equals("")) {
            washerImage.setVisibility(View.VISIBLE);
            washerDate.setVisibility(View.GONE);
        } else {
        	washerImage.setVisibility(View.GONE);
            washerDate.setText(dateStr);
            washerDate.setVisibility(View.VISIBLE);
        }
        mainLayout.addView(washerFrame);


        // 洗車の下線
        ImageView bottomLine4 = new ImageView(getActivity());
        bottomLine4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi));
        bottomLine4.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(bottomLine4);

        // Between two rows, the previous row's flush bottom rule is followed by a second rule with
        // a 5 dpi top margin. This leaves a 5 dpi gap framed by two rules before the next white
        // row.
        ImageView nextLine = new ImageView(getActivity());
        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpi);
        llp4.topMargin = 5 * dpi;
        nextLine.setLayoutParams(llp4);
        nextLine.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(nextLine);



        
        // The wiper row repeats the washer row's structure, margins and sizes, changing only the
        // icon file, the label string, the key prefix DATE_WIPER_MYCAR_ and the getter.
        FrameLayout wiperFrame = new FrameLayout(getActivity());
        wiperFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        wiperFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        SessionPrefs spData5 = SessionPrefs.getInstance(getContext());

        sCommonImgURL = spData5.getUrlCommonCommon() + "gnote/icon-wiper.png";
        imgCommonFile = new File(sCommonImgURL);
        Bitmap myCommon2Bitmap = BitmapFactory.decodeFile(imgCommonFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon2Bitmap = CommonUtils.scaleBitmap(myCommon2Bitmap, myCommon2Bitmap.getWidth() * activity.getAccelX(), myCommon2Bitmap.getHeight() * activity.getAccelX());
        }
        ImageView wiperIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams flp10 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp10.leftMargin = dpi * 10;
        flp10.gravity = Gravity.CENTER_VERTICAL;
        wiperIcon.setLayoutParams(flp10);
        wiperIcon.setImageBitmap(myCommon2Bitmap);
        wiperFrame.addView(wiperIcon);

        TextView wiperText = new TextView(getActivity());
        FrameLayout.LayoutParams flp11 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same label offset rule as the washer row: icon width plus 15 dpi, so the label clears
        // the icon's 10 dpi start by 5 dpi units.
        flp11.leftMargin = (myCommon2Bitmap.getWidth() + (15 * dpi));
        flp11.gravity = Gravity.CENTER_VERTICAL;
        wiperText.setLayoutParams(flp11);
        wiperText.setTextSize(activity.getAccelX() * 12f);
        wiperText.setTextColor(Color.rgb(51, 51, 51));
        wiperText.setTypeface(Typeface.DEFAULT_BOLD);
        wiperText.setText(getResources().getString(R.string.text_wiper_service_mycar));
        wiperFrame.addView(wiperText);


        FrameLayout monitorFrame2 = new FrameLayout(getActivity());
        // The status block is also w1 wide, so its placeholder and date centre on the same
        // vertical axis as the washer row's and the history button's.
        FrameLayout.LayoutParams flp13 = new FrameLayout.LayoutParams(
                w1,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp13.rightMargin = dpi * 10;
        flp13.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        monitorFrame2.setLayoutParams(flp13);

        wiperImage = new ImageView(getActivity());
        FrameLayout.LayoutParams flp14 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp14.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        wiperImage.setLayoutParams(flp14);
        // The placeholder is decoded again from the shared file and scaled by the same getAccelX
        // rule as every other bitmap.
        Bitmap myCommon3Bitmap = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon3Bitmap = CommonUtils.scaleBitmap(myCommon3Bitmap, myCommon3Bitmap.getWidth() * activity.getAccelX(), myCommon3Bitmap.getHeight() * activity.getAccelX());
        }
        wiperImage.setImageBitmap(myCommon3Bitmap);
        wiperImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle arg = new Bundle();
                    // The refreshMaintenanceDate branch for the prefix DATE_WIPER_MYCAR picks up
                    // this key, whatever car id follows it.
                    arg.putString("KEY_VALUE", "DATE_WIPER_MYCAR_" + carId);
                    dateFragment.setArguments(arg);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame2.addView(wiperImage);

        // ワイパー交換日のテキスト
        wiperDate = new TextView(getActivity());
        FrameLayout.LayoutParams flp15 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp15.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        wiperDate.setLayoutParams(flp15);
        wiperDate.setTextSize(activity.getAccelX() * 13f);
        wiperDate.setTextColor(Color.rgb(51, 51, 51));
        wiperDate.setTypeface(Typeface.DEFAULT_BOLD);
        wiperDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_WIPER_MYCAR_" + carId);
                    // The text passed as MAINTENANCE_DAY is whatever the wiper date view currently
                    // shows, which is the last value set from getWiperDate.
                    bundle.putString("MAINTENANCE_DAY", wiperDate.getText().toString());
                    dateFragment.setArguments(bundle);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame2.addView(wiperDate);
        wiperFrame.addView(monitorFrame2);
 
        // The same pairing holds here. Wiper dates use getWiperDate, both here and in
        // refreshMaintenanceDate.
        String dateStr2 = spData3.getWiperDate("DATE_WIPER_MYCAR_" + carId);
        if (dateStr2.equals("")) {
            wiperImage.setVisibility(View.VISIBLE);
            wiperDate.setVisibility(View.GONE);
        } else {
            wiperImage.setVisibility(View.GONE);
            wiperDate.setText(dateStr2);
            wiperDate.setVisibility(View.VISIBLE);
        }
        mainLayout.addView(wiperFrame);

        ImageView bottomLine5 = new ImageView(getActivity());
        bottomLine5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi));
        bottomLine5.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(bottomLine5);

        ImageView nextLine2 = new ImageView(getActivity());
        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpi);
        llp5.topMargin = 5 * dpi;
        nextLine2.setLayoutParams(llp5);
        nextLine2.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(nextLine2);

        // The engine oil row has the same structure. Its prefix DATE_ENGINE_OIL_MYCAR and the oil
        // filter prefix DATE_OIL_FILTER_MYCAR differ from their second word on, so the startsWith
        // tests in refreshMaintenanceDate cannot confuse them.
        FrameLayout engineoilFrame = new FrameLayout(getActivity());
        engineoilFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        engineoilFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        SessionPrefs spData7 = SessionPrefs.getInstance(getContext());

        sCommonImgURL = spData7.getUrlCommonCommon() + "gnote/icon-engineoil.png";
        imgCommonFile = new File(sCommonImgURL);
        Bitmap myCommon4Bitmap = BitmapFactory.decodeFile(imgCommonFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon4Bitmap = CommonUtils.scaleBitmap(myCommon4Bitmap, myCommon4Bitmap.getWidth() * activity.getAccelX(), myCommon4Bitmap.getHeight() * activity.getAccelX());
        }
        ImageView engineIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams flp16 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp16.leftMargin = dpi * 10;
        flp16.gravity = Gravity.CENTER_VERTICAL;
        engineIcon.setLayoutParams(flp16);
        engineIcon.setImageBitmap(myCommon4Bitmap);
        engineoilFrame.addView(engineIcon);

        TextView engineText = new TextView(getActivity());
        FrameLayout.LayoutParams flp17 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Label offset: icon width plus 15 dpi, computed from this row's own scaled icon, so icons
        // of different widths still leave the same gap.
        flp17.leftMargin = myCommon4Bitmap.getWidth() + (15 * dpi);
        flp17.gravity = Gravity.CENTER_VERTICAL;
        engineText.setLayoutParams(flp17);
        engineText.setTextSize(activity.getAccelX() * 12f);
        engineText.setTextColor(Color.rgb(51, 51, 51));
        engineText.setTypeface(Typeface.DEFAULT_BOLD);
        engineText.setText(getResources().getString(R.string.text_engineoil_service_mycar));
        engineoilFrame.addView(engineText);


        FrameLayout monitorFrame4 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams flp19 = new FrameLayout.LayoutParams(
                w1,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp19.rightMargin = dpi * 10;
        flp19.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        monitorFrame4.setLayoutParams(flp19);

        engineOilImage = new ImageView(getActivity());
        FrameLayout.LayoutParams flp20 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp20.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        engineOilImage.setLayoutParams(flp20);
        Bitmap myCommon5Bitmap = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon5Bitmap = CommonUtils.scaleBitmap(myCommon5Bitmap, myCommon5Bitmap.getWidth() * activity.getAccelX(), myCommon5Bitmap.getHeight() * activity.getAccelX());
        }
        engineOilImage.setImageBitmap(myCommon5Bitmap);
        engineOilImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle arg = new Bundle();
                    // Key for this row, for example DATE_ENGINE_OIL_MYCAR_7. The date text handler
                    // sends the same key, so both open the picker for the same stored value.
                    arg.putString("KEY_VALUE", "DATE_ENGINE_OIL_MYCAR_" + carId);
                    dateFragment.setArguments(arg);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame4.addView(engineOilImage);

        // エンジンオイル交換日のテキスト
        engineOilDate = new TextView(getActivity());
        FrameLayout.LayoutParams flp21 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp21.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        engineOilDate.setLayoutParams(flp21);
        engineOilDate.setTextSize(activity.getAccelX() * 13f);
        engineOilDate.setTextColor(Color.rgb(51, 51, 51));
        engineOilDate.setTypeface(Typeface.DEFAULT_BOLD);
        engineOilDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_ENGINE_OIL_MYCAR_" + carId);
                    bundle.putString("MAINTENANCE_DAY", engineOilDate.getText().toString());
                    dateFragment.setArguments(bundle);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame4.addView(engineOilDate);
        engineoilFrame.addView(monitorFrame4);
 
        // Engine oil dates use getEngineOilDate in both places.
        String dateStr3 = spData3.getEngineOilDate("DATE_ENGINE_OIL_MYCAR_" + carId);
        if (dateStr3.equals("")) {
            engineOilImage.setVisibility(View.VISIBLE);
            engineOilDate.setVisibility(View.GONE);
        } else {
            engineOilImage.setVisibility(View.GONE);
            engineOilDate.setText(dateStr3);
            engineOilDate.setVisibility(View.VISIBLE);
        }
        mainLayout.addView(engineoilFrame);

        ImageView bottomLine7 = new ImageView(getActivity());
        bottomLine7.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi));
        bottomLine7.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(bottomLine7);

        ImageView nextLine3 = new ImageView(getActivity());
        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpi);
        llp6.topMargin = 5 * dpi;
        nextLine3.setLayoutParams(llp6);
        nextLine3.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(nextLine3);
        // The oil filter row uses the same layout, with its own icon, label, the prefix
        // DATE_OIL_FILTER_MYCAR_ and getOilFilterDate.
        FrameLayout oilFrame = new FrameLayout(getActivity());
        oilFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        oilFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        SessionPrefs spData9 = SessionPrefs.getInstance(getContext());

        sCommonImgURL = spData9.getUrlCommonCommon() + "gnote/icon-oilfilter.png";
        imgCommonFile = new File(sCommonImgURL);
        Bitmap myCommon6Bitmap = BitmapFactory.decodeFile(imgCommonFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon6Bitmap = CommonUtils.scaleBitmap(myCommon6Bitmap, myCommon6Bitmap.getWidth() * activity.getAccelX(), myCommon6Bitmap.getHeight() * activity.getAccelX());
        }
        ImageView oilIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams flp22 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp22.leftMargin = dpi * 10;
        flp22.gravity = Gravity.CENTER_VERTICAL;
        oilIcon.setLayoutParams(flp22);
        oilIcon.setImageBitmap(myCommon6Bitmap);
        oilFrame.addView(oilIcon);

        TextView oilText = new TextView(getActivity());
        FrameLayout.LayoutParams flp23 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // As in the other rows, the label starts after the icon's scaled width plus 15 dpi.
        flp23.leftMargin = myCommon6Bitmap.getWidth() + (15 * dpi);
        flp23.gravity = Gravity.CENTER_VERTICAL;
        oilText.setLayoutParams(flp23);
        oilText.setTextSize(activity.getAccelX() * 12f);
        oilText.setTextColor(Color.rgb(51, 51, 51));
        oilText.setTypeface(Typeface.DEFAULT_BOLD);
        oilText.setText(getResources().getString(R.string.text_oilfilter_service_mycar));
        oilFrame.addView(oilText);
        

        FrameLayout monitorFrame6 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams flp25 = new FrameLayout.LayoutParams(
                w1,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp25.rightMargin = dpi * 10;
        flp25.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        monitorFrame6.setLayoutParams(flp25);

        oilFilterImage = new ImageView(getActivity());
        FrameLayout.LayoutParams flp26 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp26.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        oilFilterImage.setLayoutParams(flp26);
        Bitmap myCommon7Bitmap = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon7Bitmap = CommonUtils.scaleBitmap(myCommon7Bitmap, myCommon7Bitmap.getWidth() * activity.getAccelX(), myCommon7Bitmap.getHeight() * activity.getAccelX());
        }
        oilFilterImage.setImageBitmap(myCommon7Bitmap);
        oilFilterImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle arg = new Bundle();
                    // Placeholder tap for the oil filter: only KEY_VALUE is sent, without a
                    // MAINTENANCE_DAY entry.
                    arg.putString("KEY_VALUE", "DATE_OIL_FILTER_MYCAR_" + carId);
                    dateFragment.setArguments(arg);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame6.addView(oilFilterImage);

        // オイルフィルター交換日のテキスト
        oilFilterDate = new TextView(getActivity());
        FrameLayout.LayoutParams flp27 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp27.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        oilFilterDate.setLayoutParams(flp27);
        oilFilterDate.setTextSize(activity.getAccelX() * 13f);
        oilFilterDate.setTextColor(Color.rgb(51, 51, 51));
        oilFilterDate.setTypeface(Typeface.DEFAULT_BOLD);
        oilFilterDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_OIL_FILTER_MYCAR_" + carId);
                    bundle.putString("MAINTENANCE_DAY", oilFilterDate.getText().toString());
                    dateFragment.setArguments(bundle);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
         monitorFrame6.addView(oilFilterDate);
         oilFrame.addView(monitorFrame6);
 
        // Oil filter dates use getOilFilterDate in both places.
        String dateStr4 = spData3.getOilFilterDate("DATE_OIL_FILTER_MYCAR_" + carId);
        if (dateStr4.equals("")) {
            oilFilterImage.setVisibility(View.VISIBLE);
            oilFilterDate.setVisibility(View.GONE);
        } else {
            oilFilterImage.setVisibility(View.GONE);
            oilFilterDate.setText(dateStr4);
            oilFilterDate.setVisibility(View.VISIBLE);
        }
        mainLayout.addView(oilFrame);

        ImageView bottomLine9 = new ImageView(getActivity());
        bottomLine9.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi));
        bottomLine9.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(bottomLine9);

        ImageView nextLine4 = new ImageView(getActivity());
        LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpi);
        llp7.topMargin = 5 * dpi;
        nextLine4.setLayoutParams(llp7);
        nextLine4.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(nextLine4);

        // The battery row uses the same layout, keyed by DATE_BATTERY_MYCAR_ and read with
        // getBatteryDate.
        FrameLayout batteryFrame = new FrameLayout(getActivity());
        batteryFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        batteryFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        SessionPrefs spDat11 = SessionPrefs.getInstance(getContext());

        sCommonImgURL = spDat11.getUrlCommonCommon() + "gnote/icon-battery.png";
        imgCommonFile = new File(sCommonImgURL);
        Bitmap myCommon8Bitmap = BitmapFactory.decodeFile(imgCommonFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon8Bitmap = CommonUtils.scaleBitmap(myCommon8Bitmap, myCommon8Bitmap.getWidth() * activity.getAccelX(), myCommon8Bitmap.getHeight() * activity.getAccelX());
        }
        ImageView batteryIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams flp28 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp28.leftMargin = dpi * 10;
        flp28.gravity = Gravity.CENTER_VERTICAL;
        batteryIcon.setLayoutParams(flp28);
        batteryIcon.setImageBitmap(myCommon8Bitmap);
        batteryFrame.addView(batteryIcon);

        TextView batteryText = new TextView(getActivity());
        FrameLayout.LayoutParams flp29 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp29.leftMargin = myCommon8Bitmap.getWidth() + (15 * dpi);
        flp29.gravity = Gravity.CENTER_VERTICAL;
        batteryText.setLayoutParams(flp29);
        batteryText.setTextSize(activity.getAccelX() * 12f);
        batteryText.setTextColor(Color.rgb(51, 51, 51));
        batteryText.setTypeface(Typeface.DEFAULT_BOLD);
        batteryText.setText(getResources().getString(R.string.text_battery_service_mycar));
        batteryFrame.addView(batteryText);


        // The status block is w1 wide and aligned like those above, keeping the battery status in
        // the shared column.
        FrameLayout monitorFrame8 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams flp31 = new FrameLayout.LayoutParams(
                w1,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp31.rightMargin = dpi * 10;
        flp31.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        monitorFrame8.setLayoutParams(flp31);

        batteryImage = new ImageView(getActivity());
        FrameLayout.LayoutParams flp32 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp32.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        batteryImage.setLayoutParams(flp32);
        Bitmap myCommon9Bitmap = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon9Bitmap = CommonUtils.scaleBitmap(myCommon9Bitmap, myCommon9Bitmap.getWidth() * activity.getAccelX(), myCommon9Bitmap.getHeight() * activity.getAccelX());
        }
        batteryImage.setImageBitmap(myCommon9Bitmap);
        batteryImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle arg = new Bundle();
                    // Battery key, for example DATE_BATTERY_MYCAR_7. The refreshMaintenanceDate
                    // branch with the matching prefix updates batteryImage and batteryDate.
                    arg.putString("KEY_VALUE", "DATE_BATTERY_MYCAR_" + carId);
                    dateFragment.setArguments(arg);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame8.addView(batteryImage);

        // バッテリー交換日のテキスト
        batteryDate = new TextView(getActivity());
        FrameLayout.LayoutParams flp33 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp33.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        batteryDate.setLayoutParams(flp33);
        batteryDate.setTextSize(activity.getAccelX() * 13f);
        batteryDate.setTextColor(Color.rgb(51, 51, 51));
        batteryDate.setTypeface(Typeface.DEFAULT_BOLD);
        batteryDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_BATTERY_MYCAR_" + carId);
                    bundle.putString("MAINTENANCE_DAY", batteryDate.getText().toString());
                    dateFragment.setArguments(bundle);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame8.addView(batteryDate);
        batteryFrame.addView(monitorFrame8);
 
        // Battery dates use getBatteryDate in both places.
        String dateStr5 = spData3.getBatteryDate("DATE_BATTERY_MYCAR_" + carId);
        if (dateStr5.equals("")) {
            batteryImage.setVisibility(View.VISIBLE);
            batteryDate.setVisibility(View.GONE);
        } else {
            batteryImage.setVisibility(View.GONE);
            batteryDate.setText(dateStr5);
            batteryDate.setVisibility(View.VISIBLE);
        }
        mainLayout.addView(batteryFrame);

        ImageView bottomLine11 = new ImageView(getActivity());
        bottomLine11.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi));
        bottomLine11.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(bottomLine11);

        ImageView nextLine5 = new ImageView(getActivity());
        LinearLayout.LayoutParams llp8 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpi);
        llp8.topMargin = 5 * dpi;
        nextLine5.setLayoutParams(llp8);
        nextLine5.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(nextLine5);


        // エアフィルター
        FrameLayout airfilterFrame = new FrameLayout(getActivity());
        // The air filter row is the last row. It is built like the others, with the prefix
        // DATE_AIR_FILTER_MYCAR_ and getAirFilterDate.
        airfilterFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit));
        airfilterFrame.setBackgroundColor(Color.rgb(255, 255, 255));
        SessionPrefs spData13 = SessionPrefs.getInstance(getContext());


        // アイコン画像
        sCommonImgURL = spData13.getUrlCommonCommon() + "gnote/icon-airfilter.png";
        imgCommonFile = new File(sCommonImgURL);
        Bitmap myCommon10Bitmap = BitmapFactory.decodeFile(imgCommonFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon10Bitmap = CommonUtils.scaleBitmap(myCommon10Bitmap, myCommon10Bitmap.getWidth() * activity.getAccelX(), myCommon10Bitmap.getHeight() * activity.getAccelX());
        }
        ImageView airfilterIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams flp34 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp34.leftMargin = dpi * 10;
        flp34.gravity = Gravity.CENTER_VERTICAL;
        airfilterIcon.setLayoutParams(flp34);
        airfilterIcon.setImageBitmap(myCommon10Bitmap);
        airfilterFrame.addView(airfilterIcon);


        // アイコン横のテキスト
        TextView airfilterText = new TextView(getActivity());
        FrameLayout.LayoutParams flp35 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same label offset: this row's scaled icon width plus 15 dpi.
        flp35.leftMargin = myCommon10Bitmap.getWidth() + (15 * dpi);
        flp35.gravity = Gravity.CENTER_VERTICAL;
        airfilterText.setLayoutParams(flp35);
        airfilterText.setTextSize(activity.getAccelX() * 12f);
        airfilterText.setTextColor(Color.rgb(51, 51, 51));
        airfilterText.setTypeface(Typeface.DEFAULT_BOLD);
        airfilterText.setText(getResources().getString(R.string.text_airfilter_service_mycar));
        airfilterFrame.addView(airfilterText);

        FrameLayout monitorFrame10 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams flp37 = new FrameLayout.LayoutParams(
                w1,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp37.rightMargin = dpi * 10;
        flp37.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        monitorFrame10.setLayoutParams(flp37);

        airFilterImage = new ImageView(getActivity());
        FrameLayout.LayoutParams flp38 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp38.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        airFilterImage.setLayoutParams(flp38);
        Bitmap myCommon11Bitmap = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getAccelX() != 1f) {
            myCommon11Bitmap = CommonUtils.scaleBitmap(myCommon11Bitmap, myCommon11Bitmap.getWidth() * activity.getAccelX(), myCommon11Bitmap.getHeight() * activity.getAccelX());
        }
        airFilterImage.setImageBitmap(myCommon11Bitmap);
        airFilterImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle arg = new Bundle();
                    // Air filter key, for example DATE_AIR_FILTER_MYCAR_7. It is read back with
                    // getAirFilterDate both in the build below and in refreshMaintenanceDate.
                    arg.putString("KEY_VALUE", "DATE_AIR_FILTER_MYCAR_" + carId);
                    dateFragment.setArguments(arg);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame10.addView(airFilterImage);

        // エアフィルター交換日のテキスト
        airFilterDate = new TextView(getActivity());
        FrameLayout.LayoutParams flp39 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp39.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        airFilterDate.setLayoutParams(flp39);
        airFilterDate.setTextSize(activity.getAccelX() * 13f);
        airFilterDate.setTextColor(Color.rgb(51, 51, 51));
        airFilterDate.setTypeface(Typeface.DEFAULT_BOLD);
        airFilterDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment dateFragment = DatePickerFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_AIR_FILTER_MYCAR_" + carId);
                    bundle.putString("MAINTENANCE_DAY", airFilterDate.getText().toString());
                    dateFragment.setArguments(bundle);
                    dateFragment.show(ft, "Tag");
                }
            }
        });
        monitorFrame10.addView(airFilterDate);
        airfilterFrame.addView(monitorFrame10);


        // エアフィルターの表示・非表示
        String dateStr6 = spData3.getAirFilterDate("DATE_AIR_FILTER_MYCAR_" + carId);
        if (dateStr6.equals("")) {
            airFilterImage.setVisibility(View.VISIBLE);
            airFilterDate.setVisibility(View.GONE);
        } else {
            airFilterImage.setVisibility(View.GONE);
            // In this row visibility is set before the text, unlike the rows above. Both calls run
            // in the same main-thread pass, so the final state is the same.
            airFilterDate.setVisibility(View.VISIBLE);
            airFilterDate.setText(dateStr6);
        }
        mainLayout.addView(airfilterFrame);


        // エアフィルター下線
        ImageView bottomLine10 = new ImageView(getActivity());
        // The last row gets only its flush bottom rule, with no spaced rule after it, which ends
        // the list.
        bottomLine10.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpi));
        bottomLine10.setBackgroundColor(Color.rgb(224, 224, 224));
        mainLayout.addView(bottomLine10);

    }
    
    
    
    
    
    // 各タイプのメンテナンス個所の日付を更新する
    public void refreshMaintenanceDate(String dateKey) {
        // Chooses the single row named by the key's prefix and re-reads the full key, car id
        // included, with the same getter populateHistoryLayout used. A refreshed row therefore
        // looks as it would after a rebuild. It updates the row fields of the currently built
        // screen, so populateHistoryLayout must have run first. A key that matches no prefix
        // changes no view.
        if (dateKey.startsWith("DATE_WASHER_MYCAR")){
			SessionPrefs spData = SessionPrefs.getInstance(getContext());
	        String dateStr = spData.getRawString1(dateKey);
	        // If the key now holds a non-empty string, for example a date under
	        // DATE_WASHER_MYCAR_7, the placeholder goes GONE and the text shows that string. An
	        // empty result brings the placeholder back.
	        if (dateStr.equals("")) {
	            washerImage.setVisibility(View.VISIBLE);
	            washerDate.setVisibility(View.GONE);
	        } else {
	            washerImage.setVisibility(View.GONE);
	            washerDate.setText(dateStr);
	            washerDate.setVisibility(View.VISIBLE);
	        }
        }
        else if (dateKey.startsWith("DATE_WIPER_MYCAR")) {
        	SessionPrefs spData = SessionPrefs.getInstance(getContext());
	        // Wiper keys go through getWiperDate, matching the initial build.
	        String dateStr = spData.getWiperDate(dateKey);
	        if (dateStr.equals("")) {
	            wiperImage.setVisibility(View.VISIBLE);
	            wiperDate.setVisibility(View.GONE);
	        } else {
	            wiperImage.setVisibility(View.GONE);
	            wiperDate.setText(dateStr);
	            wiperDate.setVisibility(View.VISIBLE);
	        }
		}
        else if (dateKey.startsWith("DATE_ENGINE_OIL_MYCAR")) {
        	SessionPrefs spData = SessionPrefs.getInstance(getContext());
	        // Engine oil keys go through getEngineOilDate, matching the initial build.
	        String dateStr = spData.getEngineOilDate(dateKey);
	        if (dateStr.equals("")) {
	        	engineOilImage.setVisibility(View.VISIBLE);
	        	engineOilDate.setVisibility(View.GONE);
	        } else {
	           engineOilImage.setVisibility(View.GONE);
	           engineOilDate.setText(dateStr);
	           engineOilDate.setVisibility(View.VISIBLE);
	        }
		}
        else if (dateKey.startsWith("DATE_OIL_FILTER_MYCAR")) {
        	SessionPrefs spData = SessionPrefs.getInstance(getContext());
            // Oil filter keys go through getOilFilterDate, matching the initial build.
            String dateStr = spData.getOilFilterDate(dateKey);
            if (dateStr.equals("")) {
            	oilFilterImage.setVisibility(View.VISIBLE);
            	oilFilterDate.setVisibility(View.GONE);
            } else {
               oilFilterImage.setVisibility(View.GONE);
               oilFilterDate.setText(dateStr);
               oilFilterDate.setVisibility(View.VISIBLE);
            }
		}
        else if (dateKey.startsWith("DATE_BATTERY_MYCAR")) {
        	SessionPrefs spData = SessionPrefs.getInstance(getContext());
            // Battery keys go through getBatteryDate, matching the initial build.
            String dateStr = spData.getBatteryDate(dateKey);
            if (dateStr.equals("")) {
            	batteryImage.setVisibility(View.VISIBLE);
            	batteryDate.setVisibility(View.GONE);
            } else {
               batteryImage.setVisibility(View.GONE);
               batteryDate.setText(dateStr);
               batteryDate.setVisibility(View.VISIBLE);
            }
		}

        else if (dateKey.startsWith("DATE_AIR_FILTER_MYCAR")) {
        	SessionPrefs spData = SessionPrefs.getInstance(getContext());
            // Air filter keys go through getAirFilterDate. As in the build, visibility is set
            // before the text.
            String dateStr = spData.getAirFilterDate(dateKey);
            if (dateStr.equals("")) {
            	airFilterImage.setVisibility(View.VISIBLE);
            	airFilterDate.setVisibility(View.GONE);
            } else {
               airFilterImage.setVisibility(View.GONE);
               airFilterDate.setVisibility(View.VISIBLE);
               airFilterDate.setText(dateStr);
            }
		}
        // Runs after every branch, including a key that matched none, so each call lets all twelve
        // tap handlers open a picker again.
        dialogShowing = false;
    }
    
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so activity, dm, unit and carId are all set before
        // the builder thread can use them.
        super.onCreate(savedInstanceState);
        // This tag is sent with the page_back event from the close button.
        tag = "MyCarMaintenanceHistoryFragment";
        // The host must be a RootActivityImpl, or the cast throws ClassCastException.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // Display metrics are fetched once here and reused for every dp conversion in the build.
        dm = getActivity().getResources().getDisplayMetrics();

        // Computed once, so every row built later shares this height. For example, 1080 gives 140
        // px.
        unit = (int) (activity.getTouchX() * 0.13);

        // 車種情報を受け取る
        Bundle bundle = getArguments();
        // getArguments must return a non-null Bundle. getString falls back to an empty string when
        // CAR_ID is absent, and getInt returns 0 when POSITION is absent.
        carId = bundle.getString("CAR_ID", "");
        activity.carPosition = bundle.getInt("POSITION");
        // This progress indicator stays visible until the posted build task calls
        // showProgress(false).
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and the builder thread started whenever no view is currently
        // held, including after the fragment is recreated with saved state.
        if (rootLayout == null) {
            // Inflated without a parent, so the container passed to onCreateView is not used. The
            // grey background shows around and between the white rows.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_maintenance_history, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 242, 242));
            // This fragment's run method executes on the new thread. The thread only sleeps and
            // posts, so no view is touched off the main thread.
            Thread th = new Thread(this);
            th.start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        if (rootLayout != null) {
            // Removing the children and nulling rootLayout makes the next onCreateView inflate
            // again and start a new builder. It also makes a build task still waiting skip
            // populateHistoryLayout.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Each resume clears the activity's back flag, sets the shared bottom menu's left and
            // right icons and actions to the values 3 and 4 as given, and hides the footer when
            // one exists.
            activity.clearBackFlag();
            if (activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
            }
            if (activity.footerFragment != null) {
                activity.setFooterFragmentVisible(false);
            }
        }
    }


    @Override
    public void run() {
        // Runs on the background thread: it sleeps 700 ms, then posts the build to the main
        // looper, because views may only be created and changed on the main thread. If the sleep
        // is interrupted, the catch prints the trace and nothing is posted.
        try {
            // 少し待ってからメインスレッドでレイアウトを生成する
            Thread.sleep(700);
            // A Handler bound to the main Looper queues the Runnable to run later on the UI
            // thread, after any work already queued there.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The layout must be built before the progress indicator is hidden, so the
                    // user never sees an empty scroll view without the spinner.
                    // populateHistoryLayout reads rootLayout, so it is skipped when the view was
                    // destroyed during the 700 ms wait.
                    if (rootLayout != null) {
                        populateHistoryLayout();
                    }
                    activity.showProgress(false);

                    // The header is hidden only when a bottom menu fragment exists, and only after
                    // the layout has been built and the progress hidden.
                    if (activity != null) {
                        if (activity.bottomMenuFragment != null) {
                            activity.setHeaderVisible(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
