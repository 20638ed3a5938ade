/*
 * Builds a login screen that asks for a car number and a phone number, and on a valid entry hands
 * both values to the fragment's listener as a MYCAR_LOGIN event. onCreate shows the activity's
 * progress indicator. onCreateView inflates the root layout and starts a background thread on this
 * Runnable. run waits 700 ms and then posts buildLayout to the main thread, which creates every
 * child view in code, scales sizes and images by rootActivity.getAccelX() and
 * rootActivity.getTouchX(), and then hides the progress indicator. onDestroy clears rootLayout,
 * which makes a still-pending build step return early.
 */
package jp.gartador.bacchus.fragment.mycar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Runs itself on a background thread from onCreateView, so run is only a delayed trigger for
 * buildLayout on the main thread.
 */
public class MyCarLoginFragment extends AbstractCommonFragment implements Runnable{

    /**
     * Cast from getActivity() in onCreate, so the hosting activity must be a RootActivityImpl.
     * Every size, scale factor and event call in this class goes through it.
     */
    RootActivityImpl rootActivity;
    /**
     * Inflated in onCreateView and set to null in onDestroy. The posted build step checks it for
     * null before touching any view.
     */
    RelativeLayout rootLayout;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Assigned only inside buildLayout. Both the Next button handler and showError toggle its
     * visibility.
     */
    TextView errorView;
    MyCarGuildDialogFragment helpDialog;
    /**
     * Only read by the guide link's click handler. While it is true, a tap on the link opens no
     * new dialog.
     */
    boolean helpDialogShowing = false;

    /**
     * Must run on the main thread after rootLayout is inflated, because it looks up scrollView1
     * and mycar_login_frame inside rootLayout. The same is true of the view fields it writes. Each
     * call appends a fresh set of views to mycar_login_frame, so calling it twice would duplicate
     * the whole form.
     */
    public void buildLayout(){

        //マスタ画面の作成 =======================================================================>

        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.mycar_login_frame);

        //dp変換
        int dp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * rootActivity.getAccelX() / rootActivity.touchStartY);


        //マイカーログイン画面表示
        //ヘッダ部分
        String filePath;
        Bitmap bmp;
        filePath = SessionPrefs.getInstance(this.getContext()).getUrlCommon() + "gnote/input_header.png";
        // decodeFile returns null when the file is missing or cannot be decoded, and the
        // image is then skipped: it is not scaled and the header takes no height.
        bmp = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());
        // Scaling is skipped when getAccelX() is exactly 1. Otherwise both sides are multiplied by
        // it, so a 200×40 image at 1.5 becomes 300×60.
        if (bmp != null && (rootActivity.getAccelX() != 1)) {
            bmp = CommonUtils.scaleBitmap(bmp, bmp.getWidth() * rootActivity.getAccelX(), bmp.getHeight() * rootActivity.getAccelX());
        }
        ImageView imageHeader = new ImageView(getActivity());
        imageHeader.setImageBitmap(bmp);
        // Width is getTouchX() truncated to int. Height follows the possibly scaled bitmap.
        FrameLayout.LayoutParams paramsHeader = new FrameLayout.LayoutParams((int) (rootActivity.getTouchX()), (bmp != null) ? bmp.getHeight() : 0);
        imageHeader.setLayoutParams(paramsHeader);
        layout.addView(imageHeader);

        //タイトル
        TextView textTitle = new TextView(getActivity());
        textTitle.setText(R.string.title_mycar_login);
        textTitle.setTextSize(rootActivity.getAccelX() * 14);
        textTitle.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTitle.gravity = Gravity.CENTER_HORIZONTAL;
        paramsTitle.topMargin = dp * 15;
        textTitle.setLayoutParams(paramsTitle);
        layout.addView(textTitle);

        //タイトル下テキスト
        TextView textUnderTitle = new TextView(getActivity());
        textUnderTitle.setText(R.string.body_mycar_login);
        textUnderTitle.setTextSize(rootActivity.getAccelX() * 14);
        textUnderTitle.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams paramsUnderTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsUnderTitle.gravity = Gravity.CENTER_HORIZONTAL;
        paramsUnderTitle.topMargin = dp * 6;
        textUnderTitle.setLayoutParams(paramsUnderTitle);
        layout.addView(textUnderTitle);

        //枠
        LinearLayout loginFrame = new LinearLayout(getActivity());
        // The frame is 90% of getTouchX() wide. For a touch width of 1080 that is 972 px.
        LinearLayout.LayoutParams paramsLoginFrame = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLoginFrame.gravity = Gravity.CENTER_HORIZONTAL;
        paramsLoginFrame.topMargin = dp * 15;
        loginFrame.setLayoutParams(paramsLoginFrame);
        loginFrame.setPadding(dp * 20, 0, dp * 20, dp * 20);
        loginFrame.setOrientation(LinearLayout.VERTICAL);
        loginFrame.setBackground(getResources().getDrawable(R.drawable.bg_login_box_mycar));

        //--枠から
        //タイトル
        TextView textInnerTitle = new TextView(getActivity());
        textInnerTitle.setText(R.string.title_mycar_login_box);
        textInnerTitle.setTypeface(null, Typeface.BOLD);
        textInnerTitle.setTextSize(rootActivity.getAccelX() * 14);
        textInnerTitle.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams paramsInnerTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsInnerTitle.gravity = Gravity.CENTER_HORIZONTAL;
        paramsInnerTitle.topMargin = dp * 18;
        textInnerTitle.setLayoutParams(paramsInnerTitle);
        loginFrame.addView(textInnerTitle);


        //エラーメッセージ
        String dirPath;
        Bitmap dirBitmap;
        // Unlike the header and the buttons, the caution icon is read through getUrlCommonCommon()
        // rather than getUrlCommon().
        dirPath = SessionPrefs.getInstance(this.getContext()).getUrlCommonCommon() + "gnote/caution.png";

        dirBitmap = BitmapFactory.decodeFile(new File(dirPath).getAbsolutePath());
        if (dirBitmap != null && (rootActivity.getAccelX() != 1)) {
            dirBitmap = CommonUtils.scaleBitmap(dirBitmap, dirBitmap.getWidth() * rootActivity.getAccelX(), dirBitmap.getHeight() * rootActivity.getAccelX());
        }
        // Wraps the caution image so it can be drawn at the left of the error text at its own
        // size.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), dirBitmap);
        errorView= new TextView(getActivity());
        errorView.setText("エラー　詳細情報入力画面から入力をお願いします");
        errorView.setTextSize(rootActivity.getAccelX() * 11);
        errorView.setTextColor(Color.rgb(255, 1, 21));
        LinearLayout.LayoutParams paramError = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramError.topMargin = dp * 10;
        errorView.setLayoutParams(paramError);
        errorView.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
        errorView.setCompoundDrawablePadding(dp * 4);
        // Starts hidden. It is shown either by the Next button when the phone number fails the
        // pattern check, or by showError.
        errorView.setVisibility(View.GONE);
        loginFrame.addView(errorView);

        //テキスト枠　車番
        final EditText carNumberInput = new EditText(getActivity());
        // Text size here is a fixed 14 dip, not multiplied by getAccelX() as the other texts are.
        carNumberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        carNumberInput.setHint(R.string.hint_mycar_login_car_number);
        carNumberInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        carNumberInput.setHintTextColor(Color.rgb(154, 154, 154));
        carNumberInput.setTextColor(Color.rgb(34, 34, 34));
        carNumberInput.setPadding(dp * 16, 0, 0, 0);
        carNumberInput.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        carNumberInput.setMaxLines(1);
        carNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filterArray = new InputFilter[1];
        // Input beyond four characters is dropped by the filter, so "12345" can only be entered as
        // "1234".
        filterArray[0] = new InputFilter.LengthFilter(4);
        carNumberInput.setFilters(filterArray);
        // Height is 12% of getTouchX(). The phone field and both image buttons use the same
        // height.
        LinearLayout.LayoutParams paramEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (rootActivity.getTouchX() * 0.12));
        paramEditText.gravity = Gravity.CENTER_HORIZONTAL;
        paramEditText.topMargin = dp * 10;
        carNumberInput.setLayoutParams(paramEditText);
        carNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled. Returning true consumes it, so no line
                // break is typed and the up event falls through as unhandled.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Replaces the field's content with a plain-text copy of itself after the
                    // keyboard is hidden.
                    String text = ((SpannableStringBuilder) carNumberInput.getText()).toString();
                    carNumberInput.setText(text);
                    return true;
                }
                return false;
            }
        });
        loginFrame.addView(carNumberInput);

        //テキスト枠　ガイド
        TextView textGuide = new TextView(getActivity());
        LinearLayout.LayoutParams paramsGuide = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsGuide.gravity = Gravity.CENTER_HORIZONTAL;
        paramsGuide.topMargin = dp * 10;
        textGuide.setLayoutParams(paramsGuide);
        textGuide.setTextColor(Color.rgb(0, 160, 233));
        textGuide.setTextSize(rootActivity.getAccelX() * 11);
        textGuide.setText(R.string.text_mycar_login_guide);
        textGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap begins a new transaction and shows a newly created dialog under the tag
                // "Tag".
                if (!helpDialogShowing) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    helpDialog = MyCarGuildDialogFragment.newInstance();
                    helpDialog.show(transaction, "Tag");
                }
            }

        });
        loginFrame.addView(textGuide);

        //テキスト枠　電話
        final EditText phoneNumberInput = new EditText(getActivity());
        phoneNumberInput.setTextSize(rootActivity.getAccelX() * 14);
        phoneNumberInput.setHint(R.string.hint_mycar_login_phone_number);
        phoneNumberInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        phoneNumberInput.setHintTextColor(Color.rgb(154, 154, 154));
        phoneNumberInput.setTextColor(Color.rgb(34, 34, 34));
        phoneNumberInput.setPadding(dp * 16, 0, 16, 0);
        phoneNumberInput.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        phoneNumberInput.setMaxLines(1);
        phoneNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filterArrayPhone = new InputFilter[1];
        // Input is limited to eleven characters. The input type is plain text, so letters and
        // hyphens can still be typed and are checked only when Next is tapped.
        filterArrayPhone[0] = new InputFilter.LengthFilter(11);
        phoneNumberInput.setFilters(filterArrayPhone);

        LinearLayout.LayoutParams paramPhoneEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (rootActivity.getTouchX() * 0.12));
        paramPhoneEditText.gravity = Gravity.CENTER_HORIZONTAL;
        paramPhoneEditText.topMargin = dp * 10;
        phoneNumberInput.setLayoutParams(paramPhoneEditText);
        phoneNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes Enter and hides the keyboard, then rewrites the car number field, not
                // this phone field, with a plain-text copy of its content.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String text = ((SpannableStringBuilder) carNumberInput.getText()).toString();
                    carNumberInput.setText(text);
                    return true;
                }
                return false;
            }
        });
        loginFrame.addView(phoneNumberInput);

        //次へボタン
        String BUtnPath = SessionPrefs.getInstance(this.getContext()).getUrlCommon() + "gnote/input_button_next.png";
        Bitmap bmpBtn = BitmapFactory.decodeFile(new File(BUtnPath).getAbsolutePath());
        // The Next image goes through the same scale-only-when-not-1 rule as the header image.
        if (bmpBtn != null && (rootActivity.getAccelX() != 1)) {
            bmpBtn = CommonUtils.scaleBitmap(bmpBtn, bmpBtn.getWidth() * rootActivity.getAccelX(), bmpBtn.getHeight() * rootActivity.getAccelX());
        }
        ImageView imageNextButton = new ImageView(getActivity());
        imageNextButton.setImageBitmap(bmpBtn);

        LinearLayout.LayoutParams paramsNext = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (rootActivity.getTouchX() * 0.12));
        paramsNext.gravity = Gravity.CENTER_HORIZONTAL;
        paramsNext.topMargin = dp * 15;
        imageNextButton.setLayoutParams(paramsNext);
        imageNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides any earlier error first, so the red message only reflects the current tap.
                errorView.setVisibility(View.GONE);
                String carNumber = carNumberInput.getText().toString();
                String phoneNumber = phoneNumberInput.getText().toString();
                // The bundle is built before validation but is only sent on the matching branch.
                Bundle param = new Bundle();
                param.putString("USER_CAR_NUMBER", carNumber);
                param.putString("USER_PHONE_NUMBER", phoneNumber);

                // An empty car number, or a phone number that is empty or only whitespace, shows
                // the activity's error dialog and leaves the inline error hidden.
                if (carNumber.equals("") || phoneNumber.trim().equals("")) {
                    String msg = resources.getString(R.string.dialog_not_input_mycar);
                    rootActivity.showErrorDialog(msg);
                } else if (phoneNumber.matches("([0-9])|([0-9\\-])+$")) {
                    // listener and tag come from AbstractCommonFragment. The event name
                    // MYCAR_LOGIN carries both raw, untrimmed inputs under USER_CAR_NUMBER and
                    // USER_PHONE_NUMBER.
                    listener.sendEvent(tag, "MYCAR_LOGIN", param);
                } else {
                    errorView.setVisibility(View.VISIBLE);

                }

            }
        });
        loginFrame.addView(imageNextButton);

        //注意1
        TextView textError1 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsError1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsError1.gravity = Gravity.CENTER_HORIZONTAL;
        paramsError1.topMargin = dp * 18;
        textError1.setLayoutParams(paramsError1);
        textError1.setTextColor(Color.rgb(57, 57, 57));
        textError1.setTextSize(rootActivity.getAccelX() * 12);
        // Adds 1.5 dip, converted to pixels with the resources' own metrics, as extra space
        // between lines, and keeps the line-height multiplier at 1.
        textError1.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1);
        textError1.setText(R.string.text_mycar_login_error_1);
        loginFrame.addView(textError1);


        //注意2
        TextView textError2 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsError2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsError2.gravity = Gravity.CENTER_HORIZONTAL;
        paramsError2.topMargin = dp * 6;
        textError2.setLayoutParams(paramsError2);
        textError2.setTextColor(Color.rgb(57, 57, 57));
        textError2.setTextSize(rootActivity.getAccelX() * 12);
        textError2.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1);
        textError2.setText(R.string.text_mycar_login_error_2);
        loginFrame.addView(textError2);


        //入力ボタン
        String iBUtnPath = SessionPrefs.getInstance(this.getContext()).getUrlCommon() + "gnote/input_button_input.png";
        Bitmap ibmpBtn = BitmapFactory.decodeFile(new File(iBUtnPath).getAbsolutePath());
        if (ibmpBtn != null && (rootActivity.getAccelX() != 1)) {
            ibmpBtn = CommonUtils.scaleBitmap(ibmpBtn, ibmpBtn.getWidth() * rootActivity.getAccelX(), ibmpBtn.getHeight() * rootActivity.getAccelX());
        }
        ImageView iImageButton = new ImageView(getActivity());
        iImageButton.setImageBitmap(ibmpBtn);
        LinearLayout.LayoutParams paramsgoIntput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (rootActivity.getTouchX() * 0.12));
        paramsgoIntput.gravity = Gravity.CENTER_HORIZONTAL;
        paramsgoIntput.topMargin = dp * 12;
        iImageButton.setLayoutParams(paramsgoIntput);
        iImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads neither input field. It only asks the activity for request_ott_gnote, with
                // an empty tag and no bundle.
                rootActivity.sendEvent("", "request_ott_gnote", null);

            }
        });
        loginFrame.addView(iImageButton);

        // The frame is attached only after all its children are added, so it sits below the title
        // texts and above the two attention texts.
        layout.addView(loginFrame);

        TextView attention = new TextView(getActivity());

        LinearLayout.LayoutParams paramsAttention = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsAttention.gravity = Gravity.CENTER_HORIZONTAL;
        paramsAttention.topMargin = dp * 16;
        attention.setLayoutParams(paramsAttention);
        attention.setTextColor(Color.rgb(57, 57, 57));
        attention.setTextSize(rootActivity.getAccelX() * 11);
        attention.setText(R.string.text_mycar_login_content_1);
        layout.addView(attention);

        TextView attention2 = new TextView(getActivity());

        LinearLayout.LayoutParams paramsAttention2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsAttention2.gravity = Gravity.CENTER_HORIZONTAL;
        paramsAttention2.topMargin = dp * 6;
        // The bottom margin leaves dp × 120 of empty space after the last text at the end of the
        // scroll content.
        paramsAttention2.bottomMargin = dp * 120;
        attention2.setLayoutParams(paramsAttention2);
        attention2.setTextColor(Color.rgb(57, 57, 57));
        attention2.setTextSize(rootActivity.getAccelX() * 11);
        attention2.setText(R.string.text_mycar_login_content_2);
        layout.addView(attention2);

    }

    /**
     * Requires buildLayout to have run, because errorView is assigned only there.
     */
    public void showError(){
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity, its resources and its display metrics are cached here so that buildLayout
        // can use them later without going back to the activity.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Turned off only by the build step posted from run, after buildLayout finishes.
        rootActivity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //対応する画面のlayoutを指定する
        if (null == savedInstanceState || rootLayout == null) {
            // A saved state with an existing rootLayout reuses that view and starts no new thread.
            // Any other case inflates a white root and schedules the build.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_login, null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            // Starts run on a new thread, which only sleeps and then posts the real work back to
            // the main looper.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Setting rootLayout to null here lets a build step that is still queued see the null and
        // return without touching views.
        if(rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onResume() {
        super.onResume();

        if(rootActivity != null) {
            rootActivity.clearBackFlag();

            // The icon and action codes for the bottom menu are applied only when the activity has
            // a bottom menu fragment.
            if(rootActivity.bottomMenuFragment != null ) {
                rootActivity.bottomMenuFragment.setLeftIcon(0);
                rootActivity.bottomMenuFragment.setLeftAction(0);
                rootActivity.bottomMenuFragment.setRightIcon(2);
                rootActivity.bottomMenuFragment.setRightAction(2);
            }

            // The view has to be focusable and hold focus, otherwise its key listener would not
            // receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            // 戻るキーを無効にする
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Consumes every back key event, both down and up, so the back key does
                    // nothing on this screen. All other keys pass through.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // The footer is cleared and the ticket fragment is shown only when footerFragment
            // exists.
            if (rootActivity.footerFragment != null) {
                // Clears the footer navigation with an empty title and no button, then makes the
                // footer visible.
                rootActivity.showNavigationFooter("", (NavigationButton) null);
                rootActivity.setFooterFragmentVisible(true);

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // The 700 ms pause runs off the main thread. The screen stays blank with progress
            // shown until the posted step builds it.
            Thread.sleep(700);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Returns before showProgress(false) when the fragment was destroyed or
                    // detached during the wait, so the progress indicator is not turned off on
                    // that path.
                    if (rootLayout == null || getActivity() == null) {
                        return;
                    }
                    buildLayout();

                    // rootActivity is used here before the null check below. That check only
                    // guards the header update.
                    rootActivity.showProgress(false);

                    if (rootActivity != null) {
                        if(rootActivity.bottomMenuFragment != null) {
                            rootActivity.setHeaderVisible(true);
                        }
                    }
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
