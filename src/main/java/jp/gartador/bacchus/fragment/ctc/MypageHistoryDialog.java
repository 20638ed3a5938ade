/*
 * Builds and shows a full-window monthly usage popup as a DialogFragment, in a variant chosen by
 * the "DialogType" argument: 0 gives a five-row store table, 1 a six-row delivery table. onCreate
 * creates and configures the Dialog itself and calls the matching build method. That method places
 * a scaled background image, a close button and rows of month, use and amount labels into the
 * dialog's frame. fillHistory then overwrites the rows' placeholder text from the JSON given to
 * setData. Rows are found again by string tags, so the build methods' tag numbers and
 * fillHistory's offsets must stay in step.
 */
package jp.gartador.bacchus.fragment.ctc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MypageHistoryDialog extends DialogFragment {

    private String tag = "CTCMypageHistoryDialog";
    public interface HistoryDialogListener {}
    private HistoryDialogListener listener = null;

    private RootActivityImpl rootActivity;
    private Dialog dialog;
    private Resources resources;

    /**
     * Container inside the dialog's content layout. The build methods add the close button and the
     * row container to it, and fillHistory searches it for tagged labels, so it is null until a
     * build method has run.
     */
    private FrameLayout frame;
    private ImageView boxImage;
    private Button closeButton;
    /**
     * 0 for the store table, 1 for delivery. Read from the arguments in onCreate, and used by
     * fillHistory to pick both the JSON key and the tag offset.
     */
    private int dialogType = 0;
    /**
     * Parsed history from setData. It stays null if setData is never called or its text fails to
     * parse, and then fillHistory leaves the zero placeholders.
     */
    private JSONObject data;

    /**
     * Lays out the store variant. The box image sets the size of a row container, five label rows
     * sit at fractions of that image's height, and the close button goes straight into the frame
     * rather than the row container. Needs the dialog content set and rootActivity and resources
     * assigned, as onCreate does.
     */
    public void buildStoreLayout() {
        frame = dialog.findViewById(R.id.ctc_detail_dialog_frame);

        FrameLayout layout = new FrameLayout(this.getActivity());

        File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_popup_box_store.png");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Width before scaling. It is used below for the close button's left margin, while the
        // button itself uses its scaled size.
        int bkgrndWidth = bitmap.getWidth();

        // The bitmap is resized by the factor getAccelX returns unless that factor is 1; all sizes
        // below derive from the resized image.
        if (rootActivity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(), bitmap.getHeight() * rootActivity.getAccelX());
        }
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        BitmapDrawable bkgrnd = new BitmapDrawable(getResources(), bitmap);
        boxImage = new ImageView(getActivity());
        boxImage.setBackground(bkgrnd);

        int imageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, this.getActivity().getResources().getDisplayMetrics());
        // The box image fills the row container, which is given the same scaled size further down.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        param.gravity = Gravity.CENTER_HORIZONTAL;
        boxImage.setLayoutParams(param);
        layout.addView(boxImage);

        // The close image comes from the getUrlCommonCommon base, unlike the box image, which uses
        // getUrlCommon.
        File btnfile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/mypage_popup_btn_close.png");
        Bitmap btnbitmap = BitmapFactory.decodeFile(btnfile.getAbsolutePath());

        if (rootActivity.getAccelX() != 1) {
            btnbitmap = CommonUtils.scaleBitmap(btnbitmap, btnbitmap.getWidth() * rootActivity.getAccelX(), btnbitmap.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable btnbkgrnd = new BitmapDrawable(getResources(), btnbitmap);
        closeButton = new Button(getActivity());
        closeButton.setBackground(btnbkgrnd);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        // The button top is 110dp plus the bottom bar height, 8dp less than the 118dp plus bar
        // height used for the row container.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, this.getActivity().getResources().getDisplayMetrics());
        int btnmarginOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams btnparam = new FrameLayout.LayoutParams(btnbitmap.getWidth(), btnbitmap.getHeight());
        btnparam.gravity = Gravity.CENTER_HORIZONTAL;
        btnparam.topMargin = marginTop + rootActivity.bottomMenuFragment.getBarHeight();
        // With CENTER_HORIZONTAL gravity this margin shifts the button right of centre. E.g. a
        // 600px unscaled background, an 80px button and an 8dp offset of 16px give (600 - 80) / 2
        // + 16 = 276px.
        btnparam.leftMargin = (bkgrndWidth - btnbitmap.getWidth()) / 2 + btnmarginOffset;

        closeButton.setLayoutParams(btnparam);

        // Added to the frame before the row container, so it would be drawn beneath it without the
        // bringToFront call at the end.
        frame.addView(closeButton);


        // Column widths and spacing are fractions of the scaled image. E.g. imageWidth 600 gives
        // an 84px month column, a 12px gap, a 186px use column and a 264px amount column, 546px in
        // all. imageHeight 500 puts row 0 at 150px and each later row 70px lower.
        int columnWidth = (int) (imageWidth * 0.14);
        int gap = (int) (imageWidth * 0.02);
        int rowSpacing = (int) (imageHeight * 0.14);
        int imageStart = (int) (imageHeight * 0.3);
        for (int i = 0; i < 5; i++) {
            // The month shown is whatever CommonUtils.getMonthOffset(i + 1) returns plus one. Like
            // the zero counts below, these labels are placeholders that fillHistory overwrites
            // when data is present.
            int month = CommonUtils.getMonthOffset(i + 1) + 1;

            LinearLayout hLayout = new LinearLayout(this.getActivity());
            hLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView monthText = new TextView(this.getActivity());
            monthText.setTextSize(rootActivity.getAccelX() * 11);
            // Tags 10020+i, 10000+i and 10010+i mark the month, use and amount labels of row i;
            // fillHistory finds them with a base of 9999 and loop index i + 1.
            monthText.setTag(String.valueOf(10020 + i));
            monthText.setTextColor(Color.rgb(249, 112, 17));
            monthText.setTypeface(null, Typeface.BOLD);
            monthText.setGravity(Gravity.RIGHT);
            monthText.setText(String.valueOf(month) + "月");
            LinearLayout.LayoutParams t1param = new LinearLayout.LayoutParams(columnWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            monthText.setLayoutParams(t1param);

            TextView useText = new TextView(this.getActivity());
            useText.setTextSize(rootActivity.getAccelX() * 11);
            useText.setTag(String.valueOf(10000 + i));
            useText.setTextColor(Color.rgb(32, 32, 32));
            useText.setTypeface(null, Typeface.BOLD);
            useText.setGravity(Gravity.CENTER_HORIZONTAL);
            String useLabel = "0" + resources.getString(R.string.ctc_mypage_info_use_unit);
            useText.setText(useLabel);
            LinearLayout.LayoutParams t2param = new LinearLayout.LayoutParams((int) (imageWidth * 0.31),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            t2param.leftMargin = gap;

            useText.setLayoutParams(t2param);

            TextView amountText = new TextView(this.getActivity());
            amountText.setTag(String.valueOf(10010 + i));
            amountText.setTextSize(rootActivity.getAccelX() * 11);
            amountText.setTextColor(Color.rgb(32, 32, 32));
            amountText.setTypeface(null, Typeface.BOLD);
            amountText.setGravity(Gravity.RIGHT);
            String text = "0" + resources.getString(R.string.ctc_mypage_info_amount_unit);
            amountText.setText(text);
            LinearLayout.LayoutParams t3param = new LinearLayout.LayoutParams((int) (imageWidth * 0.44),
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            amountText.setLayoutParams(t3param);

            hLayout.addView(monthText);
            hLayout.addView(useText);
            hLayout.addView(amountText);

            // Row i sits at imageStart + i * rowSpacing; the branch only skips adding zero when
            // i is 0.
            int currentHeight = imageStart;
            if(i > 0) {
                currentHeight = currentHeight + i * rowSpacing;
            }
            // A right margin on a centred FrameLayout child shifts it left by that amount, so each
            // row sits 10dp left of centre.
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics());
                FrameLayout.LayoutParams h1param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            h1param.gravity = Gravity.CENTER_HORIZONTAL;
            h1param.topMargin = currentHeight;
            h1param.rightMargin = offset;
            hLayout.setLayoutParams(h1param);
            layout.addView(hLayout);
        }

        // The row container sits 118dp plus the bottom bar height down the frame and takes the
        // scaled image's size, so the row fractions above are measured from its top.
        int boxMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, this.getActivity().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams layparam = new FrameLayout.LayoutParams(imageWidth,
                imageHeight);
        layparam.gravity = Gravity.CENTER_HORIZONTAL;
        layparam.topMargin = boxMarginTop + rootActivity.bottomMenuFragment.getBarHeight();
        layout.setLayoutParams(layparam);
        frame.addView(layout);
        // Raises the button above the row container added after it, so the button stays visible
        // and receives touches.
        closeButton.bringToFront();

        return;
    }

    /**
     * Must be called before the fragment's onCreate, the only place fillHistory runs. Text that is
     * not a JSON object is ignored, and any earlier data is kept.
     */
    public void setData(String data) {
        try {
            this.data = new JSONObject(data);
        } catch (JSONException e) {

        }
    }

    /**
     * Same construction as buildStoreLayout, with the delivery image and six rows tagged 20000+i,
     * 20010+i and 20020+i. Row 0 sits at 26% of the image height, with 12.35% per further row. The
     * button is at 92dp and the row container at 100dp, each plus the bottom bar height.
     */
    public void buildDeliveryLayout() {
        frame = dialog.findViewById(R.id.ctc_detail_dialog_frame);

        FrameLayout layout = new FrameLayout(this.getActivity());

        File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_popup_box_delivery.png");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        int bkgrndWidth = bitmap.getWidth();

        if (rootActivity.getAccelX() != 1) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(), bitmap.getHeight() * rootActivity.getAccelX());
        }
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        BitmapDrawable bkgrnd = new BitmapDrawable(getResources(), bitmap);
        boxImage = new ImageView(getActivity());
        boxImage.setBackground(bkgrnd);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        param.gravity = Gravity.CENTER_HORIZONTAL;
        boxImage.setLayoutParams(param);
        layout.addView(boxImage);

        File btnfile = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/mypage_popup_btn_close.png");
        Bitmap btnbitmap = BitmapFactory.decodeFile(btnfile.getAbsolutePath());

        if (rootActivity.getAccelX() != 1) {
            btnbitmap = CommonUtils.scaleBitmap(btnbitmap, btnbitmap.getWidth() * rootActivity.getAccelX(), btnbitmap.getHeight() * rootActivity.getAccelX());
        }
        BitmapDrawable btnbkgrnd = new BitmapDrawable(getResources(), btnbitmap);

        closeButton = new Button(getActivity());
        closeButton.setBackground(btnbkgrnd);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, this.getActivity().getResources().getDisplayMetrics());
        int btnmarginOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams btnparam = new FrameLayout.LayoutParams(btnbitmap.getWidth(), btnbitmap.getHeight());
        btnparam.gravity = Gravity.CENTER_HORIZONTAL;
        btnparam.topMargin = marginTop + rootActivity.bottomMenuFragment.getBarHeight();
        btnparam.leftMargin = (bkgrndWidth - btnbitmap.getWidth()) / 2 + btnmarginOffset;

        closeButton.setLayoutParams(btnparam);

        frame.addView(closeButton);

        int columnWidth = (int) (imageWidth * 0.14);
        int gap = (int) (imageWidth * 0.02);
        // Here imageMargin is the row step. E.g. imageHeight 600 gives imageStart 156 and a step
        // of 74, so row 5 sits at 156 + 5 * 74 = 526.
        int imageMargin = (int) (imageHeight * 0.1235);
        int imageStart = (int) (imageHeight * 0.26);
        for (int i = 0; i < 6; i++) {
            int month = CommonUtils.getMonthOffset(i+1) + 1;

            LinearLayout hLayout = new LinearLayout(this.getActivity());
            hLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView monthText = new TextView(this.getActivity());
            monthText.setTextSize(rootActivity.getAccelX() * 11);
            // The 20000 base matches the delivery offset in fillHistory, which reads JSON index i
            // for row i.
            monthText.setTag(String.valueOf(20020+i));
            monthText.setTextColor(Color.rgb(249, 112, 17));
            monthText.setTypeface(null, Typeface.BOLD);
            monthText.setGravity(Gravity.RIGHT);
            monthText.setText(String.valueOf(month) + "月");
            LinearLayout.LayoutParams t1param = new LinearLayout.LayoutParams(columnWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            monthText.setLayoutParams(t1param);

            TextView useText = new TextView(this.getActivity());
            useText.setTag(String.valueOf(20000+i));
            useText.setTextSize(rootActivity.getAccelX() * 11);
            useText.setTextColor(Color.rgb(32, 32, 32));
            useText.setTypeface(null, Typeface.BOLD);
            useText.setGravity(Gravity.CENTER_HORIZONTAL);
            String text = "0" + resources.getString(R.string.ctc_mypage_info_use_unit);
            useText.setText(text);
            LinearLayout.LayoutParams t2param = new LinearLayout.LayoutParams((int) (imageWidth * 0.31),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            t2param.leftMargin = gap;

            useText.setLayoutParams(t2param);

            TextView amountText = new TextView(this.getActivity());
            amountText.setTag(String.valueOf(20010+i));
            amountText.setTextSize(rootActivity.getAccelX() * 11);
            amountText.setTextColor(Color.rgb(32, 32, 32));
            amountText.setTypeface(null, Typeface.BOLD);
            amountText.setGravity(Gravity.RIGHT);
            String text3 = "0" + resources.getString(R.string.ctc_mypage_info_amount_unit);
            amountText.setText(text3);
            LinearLayout.LayoutParams t3param = new LinearLayout.LayoutParams((int)(imageWidth * 0.44),
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            amountText.setLayoutParams(t3param);

            hLayout.addView(monthText);
            hLayout.addView(useText);
            hLayout.addView(amountText);

            int currentHeight = imageStart;
            if(i > 0) {
                currentHeight = currentHeight + i * imageMargin;
            }
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams h1param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            h1param.gravity = Gravity.CENTER_HORIZONTAL;
            h1param.topMargin = currentHeight;
            h1param.rightMargin = offset;

            hLayout.setLayoutParams(h1param);

            layout.addView(hLayout);
        }

        // The box top is 100dp, 8dp below the 92dp button top, the same gap as in the store
        // layout.
        int boxMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getActivity().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams layparam = new FrameLayout.LayoutParams(imageWidth,
                imageHeight);
        layparam.gravity = Gravity.CENTER_HORIZONTAL;
        layparam.topMargin = boxMarginTop + rootActivity.bottomMenuFragment.getBarHeight();
        layout.setLayoutParams(layparam);

        frame.addView(layout);

        // Keeps the button above the row container that was added after it.
        closeButton.bringToFront();
    }

    /**
     * Copies month, count and amount from the chosen JSON array into the tagged labels. Store rows
     * read array indexes 1 to 5 and delivery rows 0 to 5, so store entry 0 is never shown. A
     * missing key or an index past the array's end throws JSONException, which is caught and ends
     * filling, leaving later rows at their placeholders. Only JSONException is caught, so other
     * parse errors propagate.
     */
    public void fillHistory() {

        if( data == null ){
            return;
        }

        try {
            // 9999 plus a loop index starting at 1 gives tags from 10000, so store row r is read
            // from array index r + 1.
            int offset = 9999;
            JSONArray historyArray;
            if( dialogType == 0 ) {
                historyArray = data.getJSONArray("store");
            }
            else {
                offset = 20000;
                historyArray = data.getJSONArray("delivery");
            }
            if( historyArray == null ){
                return;
            }
            // Six iterations cover every delivery row. For the store, i = 0 is skipped, so i = 1
            // to 5 reach tags 10000 to 10004.
            for (int i = 0; i < 6; i++) {
                if ((dialogType == 0) && (i== 0)) {
                    continue;
                }
                TextView month_tv = frame.findViewWithTag(String.valueOf(i + offset + 20));
                TextView use_tv = frame.findViewWithTag(String.valueOf(i + offset));
                // A row is filled only when both its use and amount labels are found.
                if (use_tv != null) {
                    TextView amount_tv = frame.findViewWithTag(String.valueOf(i + offset + 10));
                    if (amount_tv != null) {
                        JSONObject historyItem = historyArray.getJSONObject(i);
                        if (historyItem == null) {
                            return;
                        }
                        // The month text is split on '/' and its second part parsed as an integer,
                        // so "07" as that part shows as "7月".
                        String[] monthList = historyItem.getString("month").split("/");
                        String get_count = historyItem.getString("count");
                        String get_amount = historyItem.getString("amount");

                        month_tv.setText(String.format("%d", Integer.valueOf(monthList[1])) + "月");
                        // %,d adds the default locale's grouping separator, e.g. 12345 becomes
                        // "12,345" in an English locale.
                        String use_text = String.format("%,d", Integer.valueOf(get_count)) + resources.getString(R.string.ctc_mypage_info_use_unit);
                        String amount_text = String.format("%,d", Integer.valueOf(get_amount)) + resources.getString(R.string.ctc_mypage_info_amount_unit);

                        use_tv.setText(use_text);
                        amount_tv.setText(amount_text);
                    }
                }
            }
        }catch (JSONException e){

        }

    }

    /**
     * Runs once the dialog from onCreateDialog exists. It sets the window's width and height to
     * the integer parts of getTouchX() and getTouchY(); setAttributes is what applies the changed
     * values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = (int) rootActivity.getTouchX();
        p.height = (int) rootActivity.getTouchY();

        dialog.getWindow().setAttributes(p);//上書き
    }
    /**
     * Builds the whole dialog here rather than in onCreateDialog, so its content and data are in
     * place before the dialog is requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because the build methods and fillHistory use both.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView; Android throws if content has already
        // been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        //背景を透明にしている
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //ダイアログのコンテンツの設定
        dialog.setContentView(R.layout.fragment_ctc_detail_dialog);

        // A missing DialogType reads as 0 and builds the store layout; a value other than 0 or 1
        // builds no layout.
        dialogType = getArguments().getInt("DialogType");

        if( dialogType == 0 ) {
            buildStoreLayout();
        }else if(dialogType == 1){
            buildDeliveryLayout();
        }

        // Runs after the build so that the tagged labels already exist in frame.
        fillHistory();
    }

    /**
     * DialogFragment calls this after onCreate, so the dialog prepared there is already set.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return this.dialog;
    }
}
