/*
 * Builds a member registration form entirely in code, checks what the user typed, and passes the
 * values on as a Bundle of strings. onCreate shows the progress indicator. onCreateView inflates
 * and caches the root layout and starts a thread whose run() waits 400 ms and then posts
 * buildLayout to the main thread, which hides the progress indicator again. buildLayout creates
 * every label, input, dropdown and hidden error banner and keeps the widgets in fields. The
 * confirm button calls validate, and validate shows or hides each banner by reading those same
 * fields. The public setAddress and setBirthday methods write into the form, so they need
 * buildLayout to have run first.
 */
package jp.gartador.bacchus.fragment.hakuju;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.fragment.DatePickerFragment;
import jp.gartador.bacchus.model.ShopCategory;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Implements Runnable only so that onCreateView can start a plain Thread on this instance. The
 * fields below are shared state: buildLayout fills them, and the click listeners, validate and the
 * public setters read them. Every view field is null until the layout has been built.
 */
public class RegisterHakujuFragment extends AbstractCommonFragment implements Runnable {

    //======================================
    //  プロパティ                          =
    //======================================
    // Fragmentのrootアクティビティ
    RootActivityImpl rootActivity;
    // リソース
    Resources resources;
    // ルートとなるレイアウト
    RelativeLayout rootView;

    /**
     * Found inside the inflated root by buildLayout. validate scrolls it on every call so the
     * error banners at the top of the form come into view.
     */
    ScrollView scrollView;

    /**
     * Error banner for the terms checkbox. validate shows it while termsCheckMark is INVISIBLE and
     * hides it once the mark is VISIBLE.
     */
    FrameLayout termsErrorLayout;
    /**
     * Each of these TextViews sits inside the FrameLayout of the same prefix. validate writes its
     * message here just before it makes the banner visible.
     */
    TextView nameErrorView;
    TextView kanaErrorView;
    TextView genderErrorView;
    TextView zipErrorView;
    TextView addressErrorView;
    TextView homeErrorView;
    TextView apartmentErrorView;
    TextView phoneErrorView;
    TextView emailErrorView;
    TextView prefectureErrorView;
    TextView shopErrorView;
    TextView termsErrorView;

    /**
     * Free-text inputs created in buildLayout. validate reads them, and so does the confirm
     * button, which copies their text into the outgoing Bundle.
     */
    EditText nameInput;
    EditText kanaInput;
    EditText zipInput;
    EditText addressInput;
    EditText homeNumberInput;
    EditText apartmentInput;
    EditText phoneInput;
    EditText emailInput;

    /**
     * Each holds the last message validate assigned for its field. Its only other use is as the
     * text set on the matching error view in the same step.
     */
    String nameErrorMessage;
    String kanaErrorMessage;
    String genderErrorMessage;
    String zipErrorMessage;
    String addressErrorMessage;
    String homeErrorMessage;
    String apartmentErrorMessage;
    String phoneErrorMessage;
    String emailErrorMessage;
    String prefectureErrorMessage;
    String shopErrorMessage;
    String termsErrorMessage;

    /**
     * Bordered banners stacked at the top of the form, each added with visibility GONE so it takes
     * no space. validate flips each one to VISIBLE or back to GONE on every run.
     */
    FrameLayout nameErrorLayout;
    FrameLayout kanaErrorLayout;
    FrameLayout genderErrorLayout;
    FrameLayout zipErrorLayout;
    FrameLayout addressErrorLayout;
    FrameLayout homeErrorLayout;
    FrameLayout apartmentErrorLayout;
    FrameLayout phoneErrorLayout;
    FrameLayout emailErrorLayout;
    FrameLayout prefectureErrorLayout;
    FrameLayout shopErrorLayout;

    /**
     * Each dropdown is an invisible DialogSpinner placed inside its bordered frame. A tap on the
     * frame opens it through performClick.
     */
    DialogSpinner genderDialog;
    DialogSpinner prefectureDialog;
    DialogSpinner shopDialog;

    //----------------------------------------------------
    // 性別
    ImageView genderArrow;
    /**
     * Shows the chosen gender. It starts empty, and validate treats an empty text as "not
     * selected".
     */
    public TextView genderValue;
    // 生年月日
    public ImageView birthdayArrow;
    /**
     * Filled only by setBirthday. The confirm button sends its text under the key "Birthday".
     */
    public TextView birthdayValue;
    //----------------------------------------------------
    // 都道府県ドロップダウン用
    ImageView prefectureArrow;
    /**
     * Shows the chosen prefecture name. Only its hint is set up front, so getText() stays empty
     * until a choice is made, and that empty text is what validate detects.
     */
    public TextView prefectureValue;
    /**
     * Child categories of RootActivityImpl.shopCategory, captured by loadPrefectures.
     */
    ArrayList<ShopCategory> categoryList;
    // ご利用店舗ドロップダウン用
    ImageView shopArrow;
    /**
     * Shows the chosen shop name. It is cleared whenever a prefecture is picked, so a shop from
     * another prefecture cannot stay selected.
     */
    public TextView shopValue;
    /**
     * Kept as a field so that loadShops can attach the same guarded listener to every shop dialog
     * it builds.
     */
    AdapterView.OnItemSelectedListener shopSelectedListener;
    //----------------------------------------------------
    // 性別エリアタップでドロップダウン動かす
    boolean genderPicking = false;
    // 都道府県の項目タップで都道府県ドロップダウン動かす
    boolean prefecturePicking = false;
    // ご利用店舗の項目タップでご利用店舗のドロップダウン動かす
    boolean shopPicking = false;
    //----------------------------------------------------
    ImageView termsCheckMark;

    /**
     * Filled together, entry by entry, by loadPrefectures, so the position the prefecture dialog
     * reports indexes both lists. For example, position 2 gives the third name and that entry's
     * id.
     */
    ArrayList<String> prefectureNames = new ArrayList<>();
    ArrayList<Integer> prefectureIds = new ArrayList<>();
    /**
     * Names of the shops whose category id equals the last id passed to loadShops. The list is
     * cleared and refilled on each call.
     */
    ArrayList<String> shopNames = new ArrayList<>();
    /**
     * Starts at 0. The first loadShops call in buildLayout therefore lists only shops whose
     * category id is 0, until the user picks a prefecture.
     */
    int selectedPrefectureId = 0;
    //----------------------------------------------------
    // 誕生日選択したときの値
    public String birthdayParam = "";
    //----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class setup runs first, and then the tag that every sendEvent and logEvent call
        // in this fragment reports is set.
        super.onCreate(savedInstanceState);
        // タグの設定
        tag = "RegisterHakujuFragment";
        // The cast needs the host activity to be a RootActivityImpl; any other host throws
        // ClassCastException here.
        rootActivity = (RootActivityImpl) getActivity();

        // Cached once for the many getString and getStringArray calls in buildLayout. The progress
        // indicator turned on next stays visible until the task posted from run() turns it off.
        resources = getActivity().getResources();

        // プログレス描画
        rootActivity.showProgress(true);
    }

    /**
     * Returns the cached tree when there is one, so values typed earlier survive the fragment's
     * view being recreated. Otherwise it inflates a new tree and defers building the form to a
     * background thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // 一度読み込まれている場合はそれを返す
        if(rootView != null){
            //同じviewを多重に返す場合にはparentを削除する.
            ViewGroup parent =(ViewGroup) rootView.getParent();
            // A View can have only one parent. The cached tree is detached from its old container
            // so the framework can attach it again without an IllegalStateException.
            if(parent != null)parent.removeView(rootView);

            // Returning early skips both the inflate and the thread, so buildLayout never runs
            // twice on the same tree.
            return rootView;
        }

        // The form is inflated and built whenever nothing is cached, on a fresh start and when
        // state is being restored.
        if(rootView == null){
            // rootViewの取得
            rootView =(RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_register_hakuju, null);
            // The tree is inflated with a null root, so it is not attached yet. The container
            // decides where it goes once onCreateView returns.
            rootView.setBackgroundColor(Color.rgb(242,246,248));

            // Runs run() on a new thread. At this point the returned tree is still the empty
            // inflated layout, and the form appears only after the posted buildLayout runs.
            new Thread(this).start();
        }

        // Reached only on the fresh-inflate path, with the form not built yet.
        return rootView;
    }

    /**
     * Must run on the main thread because it creates and attaches views. The order of the addView
     * calls on the vertical LinearLayout is the top-to-bottom order on screen. Almost every size
     * and margin is a fraction of rootActivity.getTouchX(), and text sizes are multiplied by
     * rootActivity.getAccelX(). For example, with getTouchX() at 1080, a box at 0.94 is 1015 px
     * wide and a margin at 0.03 is 32 px.
     */
    private void buildLayout(){

        // 全体をスクロールさせるためのScrollView
        scrollView =(ScrollView) rootView.findViewById(R.id.scroll);
        //既存のLinearLayout取得
        LinearLayout layout =(LinearLayout) scrollView.findViewById(R.id.linearRegisterHakuju);

        // Reused for every child. Each view still receives a freshly created params object,
        // because a shared one would let a later margin change move views that were already
        // placed.
        LinearLayout.LayoutParams layoutParams;
        FrameLayout.LayoutParams frameParams;
        Bitmap bitmap;

        // 会員登録タイトル テキストPart
        TextView registerTitle = new TextView(getActivity());
        // Text comes from string resources. The sizes scale with getAccelX: 14 × 1.5 gives 21 for
        // the title.
        registerTitle.setText(resources.getString(R.string.register_title));
        registerTitle.setTextSize(14.0f*rootActivity.getAccelX());
        registerTitle.setTextColor(Color.rgb(33,174,230));
        registerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Gap above the title of 5 percent of getTouchX(), e.g. (int)(1080 × 0.05) = 54 px.
        layoutParams.topMargin = (int) (rootActivity.getTouchX()*0.05);
        registerTitle.setLayoutParams(layoutParams);
        layout.addView(registerTitle);

        //-----------------------------------------------------------------------------------------
        // エラー表示用Layoutを設定
        int paddingDp = (int) (rootActivity.getTouchX()*0.02);
        // A 94 percent width with a 3 percent left margin leaves 3 percent on the right, which
        // centres the banner. With 1080 that is 1015 px wide and 32 px in from the left.
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        // 名前
        nameErrorLayout = new FrameLayout(getActivity());
        nameErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        // Padding is zero on the left because the message view below adds its own 2 percent left
        // margin.
        nameErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        nameErrorLayout.setLayoutParams(layoutParams);
        nameErrorView = new TextView(getActivity());
        // The message text size is 13 × getAccelX(), the same as the field labels further down.
        nameErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        nameErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The message is vertically centred and left-aligned inside the bordered frame.
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        nameErrorView.setLayoutParams(frameParams);
        nameErrorLayout.addView(nameErrorView);
        // The banners are added before any field, in the same order validate checks them, so the
        // errors list in form order above the inputs.
        layout.addView(nameErrorLayout);
        // GONE rather than INVISIBLE, so a hidden banner takes no height and the form starts
        // directly below the title.
        nameErrorLayout.setVisibility(View.GONE);
        // フリガナ
        kanaErrorLayout = new FrameLayout(getActivity());
        kanaErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        kanaErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        // A new params object per banner. Reusing the name banner's object would tie their margins
        // together.
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        kanaErrorLayout.setLayoutParams(layoutParams);
        kanaErrorView = new TextView(getActivity());
        kanaErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        kanaErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        kanaErrorView.setLayoutParams(frameParams);
        kanaErrorLayout.addView(kanaErrorView);
        layout.addView(kanaErrorLayout);
        kanaErrorLayout.setVisibility(View.GONE);
        // 性別
        genderErrorLayout = new FrameLayout(getActivity());
        genderErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        genderErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        genderErrorLayout.setLayoutParams(layoutParams);
        genderErrorView = new TextView(getActivity());
        genderErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        genderErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        genderErrorView.setLayoutParams(frameParams);
        genderErrorLayout.addView(genderErrorView);
        layout.addView(genderErrorLayout);
        genderErrorLayout.setVisibility(View.GONE);
        // 郵便番号
        zipErrorLayout = new FrameLayout(getActivity());
        zipErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        zipErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        zipErrorLayout.setLayoutParams(layoutParams);
        zipErrorView = new TextView(getActivity());
        zipErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        zipErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        zipErrorView.setLayoutParams(frameParams);
        zipErrorLayout.addView(zipErrorView);
        layout.addView(zipErrorLayout);
        zipErrorLayout.setVisibility(View.GONE);
        // 住所
        addressErrorLayout = new FrameLayout(getActivity());
        addressErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        addressErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        addressErrorLayout.setLayoutParams(layoutParams);
        addressErrorView = new TextView(getActivity());
        addressErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        addressErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        addressErrorView.setLayoutParams(frameParams);
        addressErrorLayout.addView(addressErrorView);
        layout.addView(addressErrorLayout);
        addressErrorLayout.setVisibility(View.GONE);
        // 番地
        homeErrorLayout = new FrameLayout(getActivity());
        homeErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        homeErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        homeErrorLayout.setLayoutParams(layoutParams);
        homeErrorView = new TextView(getActivity());
        homeErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        homeErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        homeErrorView.setLayoutParams(frameParams);
        homeErrorLayout.addView(homeErrorView);
        layout.addView(homeErrorLayout);
        homeErrorLayout.setVisibility(View.GONE);
        // 建物名
        apartmentErrorLayout = new FrameLayout(getActivity());
        apartmentErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        apartmentErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        apartmentErrorLayout.setLayoutParams(layoutParams);
        apartmentErrorView = new TextView(getActivity());
        apartmentErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        apartmentErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        apartmentErrorView.setLayoutParams(frameParams);
        apartmentErrorLayout.addView(apartmentErrorView);
        layout.addView(apartmentErrorLayout);
        apartmentErrorLayout.setVisibility(View.GONE);
        // 電話番号
        phoneErrorLayout = new FrameLayout(getActivity());
        phoneErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        phoneErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        phoneErrorLayout.setLayoutParams(layoutParams);
        phoneErrorView = new TextView(getActivity());
        phoneErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        phoneErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        phoneErrorView.setLayoutParams(frameParams);
        phoneErrorLayout.addView(phoneErrorView);
        layout.addView(phoneErrorLayout);
        phoneErrorLayout.setVisibility(View.GONE);
        // メールアドレス
        emailErrorLayout = new FrameLayout(getActivity());
        emailErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        emailErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        emailErrorLayout.setLayoutParams(layoutParams);
        emailErrorView = new TextView(getActivity());
        emailErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        emailErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        emailErrorView.setLayoutParams(frameParams);
        emailErrorLayout.addView(emailErrorView);
        layout.addView(emailErrorLayout);
        emailErrorLayout.setVisibility(View.GONE);
        // 都道府県
        prefectureErrorLayout = new FrameLayout(getActivity());
        prefectureErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        prefectureErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        prefectureErrorLayout.setLayoutParams(layoutParams);
        prefectureErrorView = new TextView(getActivity());
        prefectureErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        prefectureErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        prefectureErrorView.setLayoutParams(frameParams);
        prefectureErrorLayout.addView(prefectureErrorView);
        layout.addView(prefectureErrorLayout);
        prefectureErrorLayout.setVisibility(View.GONE);
        // ご利用店舗
        shopErrorLayout = new FrameLayout(getActivity());
        shopErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        shopErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        shopErrorLayout.setLayoutParams(layoutParams);
        shopErrorView = new TextView(getActivity());
        shopErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        shopErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        shopErrorView.setLayoutParams(frameParams);
        shopErrorLayout.addView(shopErrorView);
        layout.addView(shopErrorLayout);
        shopErrorLayout.setVisibility(View.GONE);
        // 利用規約同意
        termsErrorLayout = new FrameLayout(getActivity());
        termsErrorLayout.setBackgroundResource(R.drawable.layout_border_error);
        termsErrorLayout.setPadding(0, paddingDp, paddingDp, paddingDp);
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (rootActivity.getTouchX()*0.02);
        termsErrorLayout.setLayoutParams(layoutParams);
        termsErrorView = new TextView(getActivity());
        termsErrorView.setTextSize(13.0f*rootActivity.getAccelX());
        termsErrorView.setTextColor(Color.rgb(228,48,0));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        frameParams.leftMargin =(int) (( rootActivity.getTouchX()*0.02));
        termsErrorView.setLayoutParams(frameParams);
        termsErrorLayout.addView(termsErrorView);
        layout.addView(termsErrorLayout);
        termsErrorLayout.setVisibility(View.GONE);

        //-----------------------------------------------------------------------------------------

        // 詳細補足 テキストPart
        TextView detail = new TextView(getActivity());
        // Explanatory text under the banners, indented by the same 3 percent as the fields below.
        detail.setText(resources.getString(R.string.register_detail));
        detail.setTextSize(12.0f*rootActivity.getAccelX());
        detail.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.05));
        detail.setLayoutParams(layoutParams);
        layout.addView(detail);
        // お客様情報保護方針の説明Partを入れる横並びのLayout
        LinearLayout detailLinkLayout = new LinearLayout(getActivity());
        // A horizontal row, so the tappable link text and the text after it read as one line.
        detailLinkLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        detailLinkLayout.setLayoutParams(layoutParams);
        TextView detailLink = new TextView(getActivity());
        detailLink.setText(resources.getString(R.string.register_detail_link));
        detailLink.setTextSize(12.0f*rootActivity.getAccelX());
        detailLink.setTextColor(Color.rgb(33,174,230));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        detailLink.setLayoutParams(layoutParams);
        // Tapping the link pops the fragment back stack, which leaves this form instead of opening
        // anything new.
        detailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootActivity.getSupportFragmentManager().popBackStack();
            }
        });
        detailLinkLayout.addView(detailLink);
        TextView detail2 = new TextView(getActivity());
        // The text continuing after the link, placed in the same row.
        detail2.setText(resources.getString(R.string.register_detail2));
        detail2.setTextSize(12.0f*rootActivity.getAccelX());
        detail2.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        detail2.setLayoutParams(layoutParams);
        detailLinkLayout.addView(detail2);
        // 追記
        layout.addView(detailLinkLayout);

        //　必須 Part
        LinearLayout nameRequireLayout = new LinearLayout(getActivity());
        // The "label plus required icon" row pattern repeats for every required field below.
        nameRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.05));
        nameRequireLayout.setLayoutParams(layoutParams);
        // 名前(必須)テキスト
        TextView registerName = new TextView(getActivity());
        // Bold 13 × getAccelX() label. Its MATCH_PARENT height with centre gravity keeps it level
        // with the icon beside it.
        registerName.setText(resources.getString(R.string.register_name));
        registerName.setTextSize(13.0f*rootActivity.getAccelX());
        registerName.setTypeface(Typeface.DEFAULT_BOLD);
        registerName.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        registerName.setLayoutParams(layoutParams);
        nameRequireLayout.addView(registerName);
        // 必須アイコンImage
        String logoRequirePath = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+ "hakuju/register_require.png";
        // The icon is read from a file whose path starts with SessionPrefs' common URL, not from
        // app resources, so it depends on that file being present on disk.
        File compRequire = new File(logoRequirePath);
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        // Scaling is skipped only when getAccelX() is exactly 1.0. Otherwise both sides are
        // multiplied, e.g. a 40×20 image at 1.5 becomes 60×30.
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImage = new ImageView(getActivity());
        requireImage.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        // Small left and top offsets (1 and 0.6 percent) separate the icon from the label and
        // nudge it down.
        requireImage.setLayoutParams(layoutParams);
        nameRequireLayout.addView(requireImage);
        //　上、「nameRequireLayout」に要素追加して「layout」に、nameRequireLayoutを追加する
        layout.addView(nameRequireLayout);

        //-----------------------------------------------------------------------------------------
        // 名前(必須)EditText
        FrameLayout nameInputLayout = new FrameLayout(getActivity());
        // Input boxes are 94 percent wide and 10 percent of getTouchX() tall, e.g. 1015×108 px at
        // 1080.
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        nameInputLayout.setLayoutParams(layoutParams);
        // The frame draws the border. The EditText's own background is removed next, so its
        // default underline does not appear inside the box.
        nameInputLayout.setBackgroundResource(R.drawable.layout_border);
        nameInput = new EditText(getActivity());
        nameInput.setBackground(null);
        // 表面に
        nameInput.bringToFront();
        // インプットの種類の設定
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Text sits vertically centred at the left of the box.
        nameInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float nameInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        // The size is computed from (int)(13 × getAccelX()) divided by rootActivity.touchStartY.
        // With getAccelX() at 1.5, 19.5 is truncated to 19 before the division.
        nameInput.setTextSize(nameInputSize);
        // 1行入力に制限する
        nameInput.setSingleLine();
        // setSingleLine plus setMaxLines(1) keeps input on one line, so Enter cannot grow the 10
        // percent high box.
        nameInput.setEnabled(true);
        nameInput.setMaxLines(1);
        // After every edit the watcher reapplies the same size formula as the initial setTextSize.
        // The other two callbacks are empty.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Same expression as the initial size, so the text keeps its starting size while
                // the user types.
                nameInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        // MATCH_PARENT on both axes fills the bordered frame. The 2 percent top margin pushes the
        // text box down inside it.
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        frameParams.topMargin = (int) ((rootActivity.getTouchX()*0.02));
        nameInput.setLayoutParams(frameParams);
        // 上で設定したnameInput（EditText)をnameInputLayout（FrameLayout)に貼り付ける
        nameInputLayout.addView(nameInput);
        // 「nameInputLayout」に要素追加して「layout」に、nameInputLayoutを追加する
        layout.addView(nameInputLayout);


        //-----------------------------------------------------------------------------------------
        //　フリガナ(必須)テキスト
        LinearLayout kanaRequireLayout = new LinearLayout(getActivity());
        // Label row for the reading of the name. It uses a 3 percent top gap, against 5 percent
        // above the name row.
        kanaRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        kanaRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView kanaName = new TextView(getActivity());
        kanaName.setText(resources.getString(R.string.register_name_kana));
        kanaName.setTextSize(13.0f*rootActivity.getAccelX());
        kanaName.setTypeface(Typeface.DEFAULT_BOLD);
        kanaName.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        kanaName.setLayoutParams(layoutParams);
        kanaRequireLayout.addView(kanaName);
        // 必須アイコンImage
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImageKana = new ImageView(getActivity());
        requireImageKana.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        requireImageKana.setLayoutParams(layoutParams);
        kanaRequireLayout.addView(requireImageKana);
        // 「kanaRequireLayout」に要素追加して「layout」に、kanaRequireLayoutを追加する
        layout.addView(kanaRequireLayout);

        //-----------------------------------------------------------------------------------------
        // フリガナ(必須)EditText
        FrameLayout kanaInputLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        kanaInputLayout.setLayoutParams(layoutParams);
        kanaInputLayout.setBackgroundResource(R.drawable.layout_border);
        // Built like nameInput: background removed, plain text input type, one line, same size
        // formula.
        kanaInput = new EditText(getActivity());
        kanaInput.setBackground(null);
        // 表面に
        kanaInput.bringToFront();
        // インプットの種類の設定
        kanaInput.setInputType(InputType.TYPE_CLASS_TEXT);
        kanaInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float kanaInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        kanaInput.setTextSize(kanaInputSize);
        // 1行入力に制限する
        kanaInput.setSingleLine();
        kanaInput.setEnabled(true);
        kanaInput.setMaxLines(1);
        kanaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Reapplies kanaInput's size after each edit, the same way as the name field.
                kanaInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        frameParams.topMargin = (int) ((rootActivity.getTouchX()*0.02));
        kanaInput.setLayoutParams(frameParams);
        // 上で設定したkanaInput（EditText)をkanaInputLayout（FrameLayout)に貼り付ける
        kanaInputLayout.addView(kanaInput);

        // 「kanaInputLayout」に要素追加して「layout」に、kanaInputLayoutを追加する
        layout.addView(kanaInputLayout);

        //-----------------------------------------------------------------------------------------
        // 性別(必須)テキスト
        LinearLayout genderRequireLayout = new LinearLayout(getActivity());
        // Label row for gender. It has the same required icon, decoded again from compRequire.
        genderRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        genderRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView gender = new TextView(getActivity());
        gender.setText(resources.getString(R.string.register_gender));
        gender.setTextSize(13.0f*rootActivity.getAccelX());
        gender.setTypeface(Typeface.DEFAULT_BOLD);
        gender.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        gender.setLayoutParams(layoutParams);
        genderRequireLayout.addView(gender);
        // 必須アイコンImage
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImageGender = new ImageView(getActivity());
        requireImageGender.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        requireImageGender.setLayoutParams(layoutParams);
        genderRequireLayout.addView(requireImageGender);
        // 「genderRequireLayout」に要素追加して「layout」に、genderRequireLayoutを追加する
        layout.addView(genderRequireLayout);

        //-----------------------------------------------------------------------------------------
        // 性別(必須)FrameLayout
        FrameLayout genderSelectLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        genderSelectLayout.setLayoutParams(layoutParams);
        genderSelectLayout.setBackgroundResource(R.drawable.layout_border);
        // attrtibutesの文字列リソースを取得
        String attributeTitle = resources.getString(R.string.dialog_attribute_title);
        // 性別のArrayDropDownListを作る
        String[] genderArray = resources.getStringArray(R.array.array_gender_attr);
        // The string-array resource is copied into a list that serves both the dialog and the
        // position lookup in the listener.
        final ArrayList<String> genderList = new ArrayList<>();
        for (String row: genderArray) {
            genderList.add(row);
        }
        // CommonUtils.createListView builds the DialogSpinner from this list. The spinner shares
        // the title string used by the other two dropdowns.
        genderDialog = CommonUtils.createListView(getActivity(), genderList);
        genderDialog.setTitle(attributeTitle);
        // The guard flag means only selections made after a tap on the gender frame update the
        // label. Any other selection event returns at once.
        AdapterView.OnItemSelectedListener pickerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // エリアタップからの選択でなければ処理を中止する
                if(!genderPicking)return;
                // Cleared before the label is set, so one tap allows exactly one update.
                genderPicking = false;
                // ラベルに選択値をセットする
                String selectedGender = genderList.get(position);
                // The label takes the list entry at the reported position, e.g. position 1 shows
                // the second string of the resource array.
                genderValue.setText(selectedGender);
                // 選択後矢印を消去する
                genderArrow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        // The same listener is passed to both setters DialogSpinner offers, so whichever of them
        // fires runs the same flag-guarded code.
        genderDialog.setOnItemSelectedListener(pickerListener);
        genderDialog.setOnItemSelectedEvenIfUnchangedListener(pickerListener);
        // 矢印Image
        String strImageUrl = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+ "hakuju/register_arrow-down.png";
        File compDownArrow = new File(strImageUrl);
        // The arrow is another disk image, scaled like the required icon.
        bitmap = BitmapFactory.decodeFile(compDownArrow.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        genderArrow = new ImageView(getActivity());
        genderArrow.setImageBitmap(bitmap);
        // The arrow is added first and pinned to the right edge with a 1 percent margin.
        genderSelectLayout.addView(genderArrow);
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        frameParams.rightMargin = (int) (( rootActivity.getTouchX()*0.01));
        genderArrow.setLayoutParams(frameParams);
        // 文字列
        genderValue = new TextView(getActivity());
        genderValue.setTextColor(Color.rgb(34,34,34));
        // Unlike the EditTexts, the value labels use (int)(13 × getAccelX()) directly, with no
        // touchStartY division.
        genderValue.setTextSize((int) (13.0f*rootActivity.getAccelX()));
        genderValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // A fixed 20 px left inset, in pixels rather than a fraction of getTouchX().
        genderValue.setPadding(20,0,0,0);
        // Tapping anywhere in the frame arms genderPicking and then opens the hidden spinner
        // through performClick. The flag has to be set before the dialog can report a selection.
        genderSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 列挙タップ
                genderPicking = true;
                genderDialog.performClick();
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        // INVISIBLE keeps the spinner in the layout and able to open its dialog while nothing of
        // it is drawn.
        genderDialog.setVisibility(View.INVISIBLE);
        genderSelectLayout.addView(genderDialog);
        genderValue.setLayoutParams(frameParams);
        // FrameLayout draws children in the order they were added, so the value label, added after
        // the spinner, sits on top of it.
        genderSelectLayout.addView(genderValue);
        // 「genderSelectLayout」に要素追加して「layout」に、genderSelectLayoutを追加する
        layout.addView(genderSelectLayout);

        //-----------------------------------------------------------------------------------------
        // 生年月日(必須)テキスト
        LinearLayout bitrhdayRequireLayout = new LinearLayout(getActivity());
        // Label row for the birthday. Unlike the other required rows it gets no required icon.
        bitrhdayRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        bitrhdayRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView bitrhday = new TextView(getActivity());
        bitrhday.setText(resources.getString(R.string.register_bitrhday));
        bitrhday.setTextSize(13.0f*rootActivity.getAccelX());
        bitrhday.setTypeface(Typeface.DEFAULT_BOLD);
        bitrhday.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        bitrhday.setLayoutParams(layoutParams);
        bitrhdayRequireLayout.addView(bitrhday);

        //　上、「bitrhdayRequireLayout」に要素追加して「layout」に、bitrhdayRequireLayoutを追加する
        layout.addView(bitrhdayRequireLayout);

        //-----------------------------------------------------------------------------------------
        // 生年月日(必須)FrameLayout
        FrameLayout bitrhdaySelectLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        bitrhdaySelectLayout.setLayoutParams(layoutParams);
        bitrhdaySelectLayout.setBackgroundResource(R.drawable.layout_border);
        // 矢印Image
        String strImageUrl2 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+ "hakuju/register_arrow-down.png";
        File compDownArrow2 = new File(strImageUrl2);
        // The down arrow is decoded again from the same file, this time for the birthday frame.
        bitmap = BitmapFactory.decodeFile(compDownArrow2.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        birthdayArrow = new ImageView(getActivity());
        birthdayArrow.setImageBitmap(bitmap);
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        frameParams.rightMargin = (int) (( rootActivity.getTouchX()*0.01));
        birthdayArrow.setLayoutParams(frameParams);
        // The arrow stays until setBirthday hides it.
        bitrhdaySelectLayout.addView(birthdayArrow);
        // 文字列
        birthdayValue = new TextView(getActivity());
        birthdayValue.setTextColor(Color.rgb(34,34,34));
        birthdayValue.setTextSize((int) (13.0f*rootActivity.getAccelX()));
        // The text gravity is RIGHT but the label's layout gravity is LEFT with WRAP_CONTENT
        // width. The label therefore sits at the left and only grows to fit its text.
        birthdayValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        birthdayValue.setPadding(20,0,0,0);
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        birthdayValue.setLayoutParams(frameParams);
        bitrhdaySelectLayout.addView(birthdayValue);
        // Tapping the frame shows DatePickerFragment as a dialog, passing "HAKUJU" under the key
        // "type". setBirthday and the public birthdayParam field are where a chosen date can be
        // written back.
        bitrhdaySelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialogを出す処理
                Bundle args = new Bundle();
                args.putString("type","HAKUJU");
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance();
                datePickerFragment.setArguments(args);
                // The dialog is shown through a transaction from the activity's support fragment
                // manager, with the tag "Tag".
                datePickerFragment.show(transaction, "Tag");
            }
        });
        // 「bitrhdaySelectLayout」に要素追加して「layout」に、bitrhdaySelectLayoutを追加する
        layout.addView(bitrhdaySelectLayout);

        //-----------------------------------------------------------------------------------------
        // 郵便番号(必須)テキスト
        LinearLayout zipcodeRequireLayout = new LinearLayout(getActivity());
        // Label row for the zip code with its required icon.
        zipcodeRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        zipcodeRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView zipcode = new TextView(getActivity());
        zipcode.setText(resources.getString(R.string.register_zip_code));
        zipcode.setTextSize(13.0f*rootActivity.getAccelX());
        zipcode.setTypeface(Typeface.DEFAULT_BOLD);
        zipcode.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        zipcode.setLayoutParams(layoutParams);
        zipcodeRequireLayout.addView(zipcode);
        // 必須アイコン
        // Imageセット
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImageZip = new ImageView(getActivity());
        requireImageZip.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        requireImageZip.setLayoutParams(layoutParams);
        zipcodeRequireLayout.addView(requireImageZip);
        // 上、「zipcodeRequireLayout」に要素追加して「layout」に、zipcodeRequireLayoutを追加する
        layout.addView(zipcodeRequireLayout);

        //-----------------------------------------------------------------------------------------
        // 郵便番号(必須)住所検索Part
        LinearLayout zipAddressPartLayout = new LinearLayout(getActivity());
        // A horizontal row holding the zip code box and the address search button side by side.
        zipAddressPartLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );

        zipAddressPartLayout.setLayoutParams(layoutParams);
        // FrameLayout情報
        FrameLayout zipcodeInputLayout = new FrameLayout(getActivity());
        // The zip code box is narrower than the others, 40 percent of getTouchX(), which leaves
        // room for the button.
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.4), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        zipcodeInputLayout.setLayoutParams(layoutParams);
        zipcodeInputLayout.setBackgroundResource(R.drawable.layout_border);
        zipInput = new EditText(getActivity());
        zipInput.setBackground(null);
        // 表面に
        zipInput.bringToFront();
        // インプットの種類の設定
        zipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Number input type, so the soft keyboard shows digits. validate then checks only
        // emptiness and a maximum of 7 characters.
        zipInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float zipInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        zipInput.setTextSize(zipInputSize);
        // 1行入力に制限する
        zipInput.setSingleLine();
        zipInput.setEnabled(true);
        zipInput.setMaxLines(1);
        zipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Reapplies the size formula after each edit, the same as the other inputs.
                zipInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Gravity RIGHT with no top margin. Unlike the name field, the box's text is not pushed
        // down.
        frameParams.gravity = Gravity.RIGHT;
        zipInput.setLayoutParams(frameParams);
        // 上で設定したzipInput（EditText)をzipcodeInputLayout（FrameLayout)に貼り付ける
        zipcodeInputLayout.addView(zipInput);
        //-----------------------------------------------------------------------------------------
        // 「zipcodeInputLayout」に要素追加して「zipAddressPartLayout」に、zipcodeInputLayoutを追加する
        zipAddressPartLayout.addView(zipcodeInputLayout);
        // ImageViewの住所検索
        // Imageセット
        String strImageUrl5 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+ "hakuju/register_btn_zip.png";
        File registerZipCode = new File(strImageUrl5);
        // The search button is an image decoded from disk and scaled like the icons.
        bitmap = BitmapFactory.decodeFile(registerZipCode.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView registerZipcodeImageView = new ImageView(getActivity());
        registerZipcodeImageView.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // BOTTOM gravity aligns the button with the bottom of the taller zip code box in the row.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        registerZipcodeImageView.setLayoutParams(layoutParams);
        zipAddressPartLayout.addView(registerZipcodeImageView);

        //上、「zipAddressPartLayout」に要素追加して「layout」に、zipAddressPartLayoutを追加する
        layout.addView(zipAddressPartLayout);

        // The click packs the current zip code text, empty or not, under "zipcode" and sends it as
        // the "get_location_hakuju" event through the inherited listener. setAddress is the method
        // that writes an address into the form.
        registerZipcodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle zipBundle = new Bundle();
                zipBundle.putString("zipcode",zipInput.getText().toString());
                listener.sendEvent(tag, "get_location_hakuju",zipBundle);
            }
        });
        //-----------------------------------------------------------------------------------------
        // 住所(必須)テキスト
        LinearLayout addressRequireLayout = new LinearLayout(getActivity());
        // Label row for the address with its required icon.
        addressRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        addressRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView address = new TextView(getActivity());
        address.setText(resources.getString(R.string.register_post_address));
        address.setTextSize(13.0f*rootActivity.getAccelX());
        address.setTypeface(Typeface.DEFAULT_BOLD);
        address.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        address.setLayoutParams(layoutParams);
        addressRequireLayout.addView(address);
        // 必須アイコン
        // Imageセット
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImageAddress = new ImageView(getActivity());
        requireImageAddress.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        requireImageAddress.setLayoutParams(layoutParams);
        addressRequireLayout.addView(requireImageAddress);
        // 上、「addressRequireLayout」に要素追加して「layout」に、addressRequireLayoutを追加する
        layout.addView(addressRequireLayout);

        //-----------------------------------------------------------------------------------------
        // 住所(必須)テキスト編集のFrameLayout
        FrameLayout addressEditLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        addressEditLayout.setLayoutParams(layoutParams);
        addressEditLayout.setBackgroundResource(R.drawable.layout_border);
        // The address input is built like the other text fields. setAddress overwrites its
        // content.
        addressInput = new EditText(getActivity());
        addressInput.setBackground(null);
        // 表面に
        addressInput.bringToFront();
        // インプットの種類の設定
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT);
        addressInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float addressInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        addressInput.setTextSize(addressInputSize);
        // 1行入力に制限する
        addressInput.setSingleLine();
        addressInput.setEnabled(true);
        addressInput.setMaxLines(1);
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Reapplies addressInput's size after each edit.
                addressInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameParams.gravity = Gravity.RIGHT;
        addressInput.setLayoutParams(frameParams);
        // 上で設定したaddressInput（EditText)をaddressEditLayout（FrameLayout)に貼り付ける
        addressEditLayout.addView(addressInput);
        //-----------------------------------------------------------------------------------------
        // 上、「addressEditLayout」に要素追加して「layout」に、addressEditLayoutを追加する
        layout.addView(addressEditLayout);

        //-----------------------------------------------------------------------------------------
        // 番地(必須)テキスト
        LinearLayout homeNumberRequireLayout = new LinearLayout(getActivity());
        // Label row for the house number with its required icon.
        homeNumberRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        homeNumberRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView homeNumber = new TextView(getActivity());
        homeNumber.setText(resources.getString(R.string.register_number_home));
        homeNumber.setTextSize(13.0f*rootActivity.getAccelX());
        homeNumber.setTypeface(Typeface.DEFAULT_BOLD);
        homeNumber.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        homeNumber.setLayoutParams(layoutParams);
        // 上　要素追加
        homeNumberRequireLayout.addView(homeNumber);
        // 必須アイコン
        // Imageセット
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImageHome = new ImageView(getActivity());
        requireImageHome.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        requireImageHome.setLayoutParams(layoutParams);
        homeNumberRequireLayout.addView(requireImageHome);
        // 上、「homeNumberRequireLayout」に要素追加して「layout」に、homeNumberRequireLayoutを追加する
        layout.addView(homeNumberRequireLayout);

        // 番地(必須)テキストEdit FrameLayout
        FrameLayout homeNumberEditLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        homeNumberEditLayout.setLayoutParams(layoutParams);
        homeNumberEditLayout.setBackgroundResource(R.drawable.layout_border);

        // The house number input is text-typed, so letters and hyphens can be typed. validate
        // checks emptiness and a maximum of 40 characters.
        homeNumberInput = new EditText(getActivity());
        homeNumberInput.setBackground(null);
        // 表面に
        homeNumberInput.bringToFront();
        // インプットの種類の設定
        homeNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
        homeNumberInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float homeNumberInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        homeNumberInput.setTextSize(homeNumberInputSize);
        // 1行入力に制限する
        homeNumberInput.setSingleLine();
        homeNumberInput.setEnabled(true);
        homeNumberInput.setMaxLines(1);
        homeNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Reapplies homeNumberInput's size after each edit.
                homeNumberInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameParams.gravity = Gravity.RIGHT;
        homeNumberInput.setLayoutParams(frameParams);
        // 上で設定したhomeNumberInput（EditText)をhomeNumberEditLayout（FrameLayout)に貼り付ける
        homeNumberEditLayout.addView(homeNumberInput);
        // 上、「homeNumberEditLayout」に要素追加して「layout」に、homeNumberEditLayoutを追加する
        layout.addView(homeNumberEditLayout);

        //-----------------------------------------------------------------------------------------
        // 建物名
        // 建物名テキスト
        TextView apartment = new TextView(getActivity());
        // The apartment label is added straight to the form with no icon row. validate accepts an
        // empty apartment and checks only the 40-character limit.
        apartment.setText(resources.getString(R.string.register_apartment));
        apartment.setTextSize(13.0f*rootActivity.getAccelX());
        apartment.setTypeface(Typeface.DEFAULT_BOLD);
        apartment.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin =(int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        apartment.setLayoutParams(layoutParams);
        // 上　要素追加
        layout.addView(apartment);
        // 建物名テキストEdit FrameLayout
        FrameLayout apartmentEditLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        apartmentEditLayout.setLayoutParams(layoutParams);
        apartmentEditLayout.setBackgroundResource(R.drawable.layout_border);
        // The apartment input is built like the other text inputs.
        apartmentInput = new EditText(getActivity());
        apartmentInput.setBackground(null);
        // 表面に
        apartmentInput.bringToFront();
        // インプットの種類の設定
        apartmentInput.setInputType(InputType.TYPE_CLASS_TEXT);
        apartmentInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float apartmentInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        apartmentInput.setTextSize(apartmentInputSize);
        // 1行入力に制限する
        apartmentInput.setSingleLine();
        apartmentInput.setEnabled(true);
        apartmentInput.setMaxLines(1);
        apartmentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Reapplies apartmentInput's size after each edit.
                apartmentInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameParams.gravity = Gravity.RIGHT;
        apartmentInput.setLayoutParams(frameParams);
        // 上で設定したapartmentInput（EditText)をapartmentEditLayout（FrameLayout)に貼り付ける
        apartmentEditLayout.addView(apartmentInput);
        // 上、「apartmentEditLayout」に要素追加して「layout」に、apartmentEditLayoutを追加する
        layout.addView(apartmentEditLayout);

        //-----------------------------------------------------------------------------------------
        // 電話番号(必須)テキスト
        LinearLayout phoneRequireLayout = new LinearLayout(getActivity());
        // Label row for the phone number with its required icon.
        phoneRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        phoneRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView phone = new TextView(getActivity());
        phone.setText(resources.getString(R.string.register_phone));
        phone.setTextSize(13.0f*rootActivity.getAccelX());
        phone.setTypeface(Typeface.DEFAULT_BOLD);
        phone.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        phone.setLayoutParams(layoutParams);
        // 上　要素追加
        phoneRequireLayout.addView(phone);
        // 必須アイコン
        // Imageセット
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImagePhone = new ImageView(getActivity());
        requireImagePhone.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        requireImagePhone.setLayoutParams(layoutParams);
        phoneRequireLayout.addView(requireImagePhone);
        // 上、「phoneRequireLayout」に要素追加して「layout」に、phoneRequireLayoutを追加する
        layout.addView(phoneRequireLayout);

        //-----------------------------------------------------------------------------------------
        // 電話番号(必須)テキストエディットのFrameLayout
        FrameLayout phoneEditLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        phoneEditLayout.setLayoutParams(layoutParams);
        phoneEditLayout.setBackgroundResource(R.drawable.layout_border);
        phoneInput = new EditText(getActivity());
        phoneInput.setBackground(null);
        // 表面に
        phoneInput.bringToFront();
        // インプットの種類の設定
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // phoneInput is number-typed and gets a hint before its watcher is attached. A hint does
        // not count as text, so an untouched field still fails the empty check.
        phoneInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float phoneInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        phoneInput.setTextSize(phoneInputSize);
        // 1行入力に制限する
        phoneInput.setSingleLine();
        phoneInput.setEnabled(true);
        phoneInput.setMaxLines(1);
        // 初期の値
        phoneInput.setHint("ハイフン(-)は不要");
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Reapplies phoneInput's size after each edit.
                phoneInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameParams.gravity = Gravity.RIGHT;
        phoneInput.setLayoutParams(frameParams);
        // 上で設定したphoneInput（EditText)をphoneEditLayout（FrameLayout)に貼り付ける
        phoneEditLayout.addView(phoneInput);
        // 上、「phoneEditLayout」に要素追加して「layout」に、phoneEditLayoutを追加する
        layout.addView(phoneEditLayout);

        //-----------------------------------------------------------------------------------------
        //　国テキスト
        LinearLayout countryRequireLayout = new LinearLayout(getActivity());
        // Required label for the region. The prefecture dropdown below is its only input.
        countryRequireLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.03));
        countryRequireLayout.setLayoutParams(layoutParams);
        // 上　レイアウトに入れる要素の設定
        TextView country = new TextView(getActivity());
        country.setText(resources.getString(R.string.register_country));
        country.setTextSize(13.0f*rootActivity.getAccelX());
        country.setTypeface(Typeface.DEFAULT_BOLD);
        country.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        country.setLayoutParams(layoutParams);
        // 上　要素追加
        countryRequireLayout.addView(country);
        // 必須アイコン
        // Imageセット
        bitmap = BitmapFactory.decodeFile(compRequire.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView requireImageCountry = new ImageView(getActivity());
        requireImageCountry.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.01));
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.006));
        requireImageCountry.setLayoutParams(layoutParams);
        countryRequireLayout.addView(requireImageCountry);
        // 上、「countryRequireLayout」に要素追加して「layout」に、countryRequireLayoutを追加する
        layout.addView(countryRequireLayout);

        //-----------------------------------------------------------------------------------------
        // 都道府県のドロップダウン
        FrameLayout prefectureSelectLayout = new FrameLayout(getActivity());
        // The prefecture frame uses the same 94 × 10 percent box as the text inputs.
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        prefectureSelectLayout.setLayoutParams(layoutParams);
        prefectureSelectLayout.setBackgroundResource(R.drawable.layout_border);
        // 都道府県のnamesセット
        loadPrefectures();
        // The names given to the dialog were filled by the loadPrefectures call just above, so
        // that call must stay before this line.
        prefectureDialog = CommonUtils.createListView(getActivity(), prefectureNames);
        prefectureDialog.setTitle(attributeTitle);
        // Guarded by prefecturePicking the same way as the gender listener. A selection also
        // drives the shop dropdown.
        AdapterView.OnItemSelectedListener pickerListenerPrefecture = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // エリアタップからの選択でなければ処理を中止する
                if(!prefecturePicking)return;
                // Cleared first, so a second selection event without a new tap changes nothing.
                prefecturePicking = false;
                // ラベルに選択値をセットする
                String selectedPrefecture = prefectureNames.get(position);
                // Example: position 0 shows prefectureNames[0], and the id read next is
                // prefectureIds[0].
                prefectureValue.setText(selectedPrefecture);

                // 別の都道府県が選択されたらご利用店舗もリセットしてドロップダウンを更新する
                selectedPrefectureId = prefectureIds.get(position);
                // Stores the chosen id and rebuilds shopNames and shopDialog for that category.
                loadShops(selectedPrefectureId);
                // Emptying the shop label makes validate report the shop as missing until a shop
                // from the new prefecture is picked.
                shopValue.setText("");

                // 選択後矢印を消去する
                prefectureArrow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        prefectureDialog.setOnItemSelectedListener(pickerListenerPrefecture);
        prefectureDialog.setOnItemSelectedEvenIfUnchangedListener(pickerListenerPrefecture);
        // 矢印Image
        String strImageUrl3 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+ "hakuju/register_arrow-down.png";
        File compDownArrow3 = new File(strImageUrl3);
        // The down arrow is decoded from disk again for the prefecture frame.
        bitmap = BitmapFactory.decodeFile(compDownArrow3.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        prefectureArrow = new ImageView(getActivity());
        prefectureArrow.setImageBitmap(bitmap);
        prefectureSelectLayout.addView(prefectureArrow);
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // RIGHT combined with CENTER puts the arrow at the right edge, vertically centred, with a
        // 1 percent right margin.
        frameParams.gravity = Gravity.RIGHT| Gravity.CENTER;
        frameParams.rightMargin = (int) (( rootActivity.getTouchX()*0.01));
        prefectureArrow.setLayoutParams(frameParams);
        // 文字列
        prefectureValue = new TextView(getActivity());
        // Only a hint is set. The text stays empty until a pick, which is what validate and the
        // confirm Bundle read.
        prefectureValue.setHint("都道府県");
        prefectureValue.setTextColor(Color.rgb(34,34,34));
        prefectureValue.setTextSize((int) (13.0f*rootActivity.getAccelX()));
        prefectureValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        prefectureValue.setPadding(20,0,0,0);
        // Arms prefecturePicking before opening the hidden spinner, the same pattern as the gender
        // frame.
        prefectureSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 列挙タップ
                prefecturePicking = true;
                prefectureDialog.performClick();
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        // The spinner stays invisible but laid out, and the value label is added after it so it
        // draws on top.
        prefectureDialog.setVisibility(View.INVISIBLE);
        prefectureSelectLayout.addView(prefectureDialog);
        prefectureValue.setLayoutParams(frameParams);
        prefectureSelectLayout.addView(prefectureValue);
        // 上、「prefectureSelectLayout」に要素追加して「layout」に、prefectureSelectLayoutを追加する
        layout.addView(prefectureSelectLayout);

        //-----------------------------------------------------------------------------------------
        // ご利用店舗のドロップダウン

        FrameLayout shopSelectLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        shopSelectLayout.setLayoutParams(layoutParams);
        shopSelectLayout.setBackgroundResource(R.drawable.layout_border);
        // At this point selectedPrefectureId is still 0 unless a prefecture was already picked, so
        // the first list holds the shops with category id 0.
        loadShops(selectedPrefectureId);
        // Built from the shopNames just loaded and given the shared title.
        shopDialog = CommonUtils.createListView(getActivity(), shopNames);
        shopDialog.setTitle(attributeTitle);
        // Assigned to the field so that loadShops can attach it to each dialog it creates after a
        // prefecture pick.
        shopSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // エリアタップからの選択でなければ処理を中止する
                if(!shopPicking)return;
                // Cleared before use, so exactly one selection per tap reaches the label.
                shopPicking = false;
                // ラベルに選択値をセットする
                String selectedShop = shopNames.get(position);
                // The label takes the entry at the reported position of the current shopNames.
                shopValue.setText(selectedShop);
                // 選択後矢印を消去する
                shopArrow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        // 矢印Image
        String strImageUrl4 = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon()+ "hakuju/register_arrow-down.png";
        File compDownArrow4 = new File(strImageUrl4);
        // The down arrow is decoded once more, for the shop frame.
        bitmap = BitmapFactory.decodeFile(compDownArrow4.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        shopArrow = new ImageView(getActivity());
        shopArrow.setImageBitmap(bitmap);
        shopSelectLayout.addView(shopArrow);
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.RIGHT | Gravity.CENTER;
        frameParams.rightMargin = (int) (( rootActivity.getTouchX()*0.01));
        shopArrow.setLayoutParams(frameParams);
        // 文字列
        shopValue = new TextView(getActivity());
        // Like prefectureValue, it starts with a hint only, so it reads as empty until a shop is
        // chosen.
        shopValue.setHint("ご利用店舗名");
        shopValue.setTextColor(Color.rgb(34,34,34));
        shopValue.setTextSize((int) (13.0f*rootActivity.getAccelX()));
        shopValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        shopValue.setPadding(20,0,0,0);
        // Arms shopPicking and then opens whatever DialogSpinner shopDialog refers to at the time
        // of the tap.
        shopSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 列挙タップ
                shopPicking = true;
                shopDialog.performClick();
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        // The spinner is hidden but laid out, with the label drawn above it.
        shopDialog.setVisibility(View.INVISIBLE);
        shopSelectLayout.addView(shopDialog);
        shopValue.setLayoutParams(frameParams);
        shopSelectLayout.addView(shopValue);
        // 上、「shopSelectLayout」に要素追加して「layout」に、shopSelectLayoutを追加する
        layout.addView(shopSelectLayout);

        //-----------------------------------------------------------------------------------------
        // 注意書きのTextView
        TextView registerNote = new TextView(getActivity());
        // A smaller note at 11 × getAccelX(), with 3 percent side margins so it wraps inside the
        // form.
        registerNote.setText(resources.getString(R.string.register_note));
        registerNote.setTextSize(11.0f*rootActivity.getAccelX());
        registerNote.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.rightMargin = (int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        registerNote.setLayoutParams(layoutParams);
        // 上　要素追加
        layout.addView(registerNote);

        //-----------------------------------------------------------------------------------------
        // Emailテキスト
        TextView registerEmail = new TextView(getActivity());
        // The email label has no required icon. validate skips every email check when the field is
        // empty.
        registerEmail.setText(resources.getString(R.string.register_email));
        registerEmail.setTextSize(13.0f*rootActivity.getAccelX());
        registerEmail.setTypeface(Typeface.DEFAULT_BOLD);
        registerEmail.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin =(int) (( rootActivity.getTouchX()*0.03));
        layoutParams.rightMargin =(int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        registerEmail.setLayoutParams(layoutParams);
        // 上　要素追加
        layout.addView(registerEmail);
        //-----------------------------------------------------------------------------------------
        // EmailテキストのFrameLayout
        FrameLayout emailEditLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        emailEditLayout.setLayoutParams(layoutParams);
        emailEditLayout.setBackgroundResource(R.drawable.layout_border);
        emailInput = new EditText(getActivity());
        emailInput.setBackground(null);
        // 表面に
        emailInput.bringToFront();
        // インプットの種類の設定
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The input type is TYPE_TEXT_VARIATION_EMAIL_ADDRESS without a class flag. The format
        // itself is enforced later by isValidEmail.
        emailInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        //　テキストの大きさ
        float emailInputSize = ((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
        emailInput.setTextSize(emailInputSize);
        // 1行入力に制限する
        emailInput.setSingleLine();
        emailInput.setEnabled(true);
        emailInput.setMaxLines(1);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nameInput.getText().toString();
                // Reapplies emailInput's size after each edit.
                emailInput.setTextSize((int)(13.0f*rootActivity.getAccelX())/rootActivity.touchStartY);
            }
        });
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Centred vertically, with a 1 percent top margin, half the offset used for the name
        // field.
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        frameParams.topMargin = (int) ((rootActivity.getTouchX()*0.01));
        emailInput.setLayoutParams(frameParams);
        // 上で設定したemailInput（EditText)をemailEditLayout（FrameLayout)に貼り付ける
        emailEditLayout.addView(emailInput);
        // 上、「emailEditLayout」に要素追加して「layout」に、emailEditLayoutを追加する
        layout.addView(emailEditLayout);

        //-----------------------------------------------------------------------------------------
        // 会員番号(自動）テキスト
        TextView memberId = new TextView(getActivity());
        // A label for the read-only member number shown below.
        memberId.setText(resources.getString(R.string.register_number_app));
        memberId.setTextSize(13.0f*rootActivity.getAccelX());
        memberId.setTypeface(Typeface.DEFAULT_BOLD);
        memberId.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin =(int) (( rootActivity.getTouchX()*0.03));
        layoutParams.rightMargin =(int) (( rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        memberId.setLayoutParams(layoutParams);
        // 上　要素追加
        layout.addView(memberId);
        //-----------------------------------------------------------------------------------------
        // 会員番号テキストのFrameLayout
        FrameLayout memberIdNumberLayout = new FrameLayout(getActivity());
        layoutParams = new LinearLayout.LayoutParams((int) (rootActivity.getTouchX()*0.94), (int) (rootActivity.getTouchX()*0.1));
        layoutParams.leftMargin = (int) ((rootActivity.getTouchX()*0.03));
        layoutParams.topMargin =(int) (( rootActivity.getTouchX()*0.02));
        memberIdNumberLayout.setLayoutParams(layoutParams);
        // A gray border marks this box as display-only, since it holds a TextView rather than an
        // EditText.
        memberIdNumberLayout.setBackgroundResource(R.drawable.layout_border_gray_hakuju);
        // 会員番号　テキスト
        TextView memberIdText = new TextView(getActivity());
        // 7桁ゼロ埋め表記
        memberIdText.setText(String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));
        // The number formatted above is zero-padded to 7 digits, e.g. 42 becomes "0000042". A
        // longer number prints in full. The padded text is what the confirm Bundle sends as
        // "User".
        memberIdText.setTextSize(18.0f*rootActivity.getAccelX());
        memberIdText.setTextColor(Color.rgb(34,34,34));
        frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER;
        memberIdText.setLayoutParams(frameParams);
        // 上　テキストを追加
        memberIdNumberLayout.addView(memberIdText);
        // 大枠に追加
        layout.addView(memberIdNumberLayout);

        //-----------------------------------------------------------------------------------------
        // 利用規約のテキスト
        LinearLayout termsPartLayout = new LinearLayout(getActivity());
        // A row centred horizontally that holds the checkbox, the terms link and the agreement
        // text.
        termsPartLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.05));
        termsPartLayout.setLayoutParams(layoutParams);
        // 利用規約の同意アイコン
        String imageCheckBox = SessionPrefs.getInstance(this.getContext()).getUrlCommon()+ "hakuju/register_check_box.png";
        File compCheckBox = new File(imageCheckBox);
        // This path is built from this.getContext() rather than the application context used
        // elsewhere. Both feed SessionPrefs.getInstance.
        bitmap = BitmapFactory.decodeFile(compCheckBox.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        Resources r = getResources();
        // The empty box image becomes the frame's background, so the frame takes its size from the
        // image while the check mark is stacked inside it.
        BitmapDrawable bd = new BitmapDrawable(r,bitmap);

        FrameLayout termsCheckFrame = new FrameLayout(getActivity());
        termsCheckFrame.setBackground(bd);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        termsCheckFrame.setLayoutParams(layoutParams);

        String imageChecked = SessionPrefs.getInstance(this.getContext()).getUrlCommon()+ "hakuju/register_check_checkes.png";
        File compChecked = new File(imageChecked);
        bitmap = BitmapFactory.decodeFile(compChecked.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        termsCheckMark = new ImageView(getActivity());
        termsCheckMark.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        termsCheckMark.setLayoutParams(layoutParams);
        // Starts INVISIBLE, meaning "not agreed". validate reads exactly this visibility.
        termsCheckMark.setVisibility(View.INVISIBLE);
        // 枠のタップでチェック表示を切り替える
        termsCheckFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips between INVISIBLE and VISIBLE. The tap target is the box frame,
                // not the mark itself.
                if(termsCheckMark.getVisibility() == View.INVISIBLE){
                    termsCheckMark.setVisibility(View.VISIBLE);
                }else{
                    termsCheckMark.setVisibility(View.INVISIBLE);
                }
            }
        });
        termsCheckFrame.addView(termsCheckMark);
        // 上追加
        termsPartLayout.addView(termsCheckFrame);

        // 利用規約のテキスト
        TextView termsText1 = new TextView(getActivity());
        termsText1.setText(resources.getString(R.string.register_url));
        termsText1.setTextSize(13.0f*rootActivity.getAccelX());
        termsText1.setTextColor(Color.rgb(33,174,230));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.leftMargin =(int) (( rootActivity.getTouchX()*0.03));
        termsText1.setLayoutParams(layoutParams);
        // Tapping the terms text puts the page address under "MOVE_URL" and reports the "move_web"
        // event through listener.logEvent. This fragment does no navigation itself.
        termsText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                String url = "https://introduction.app.example/client/kiyaku/";
                bundle.putString("MOVE_URL", url);
                listener.logEvent(tag, "move_web", bundle);
            }
        });
        // 上追加
        termsPartLayout.addView(termsText1);
        // 同意テキスト
        TextView termsText2 = new TextView(getActivity());
        // Agreement text in the default dark colour, set directly after the link in the same row.
        termsText2.setText(resources.getString(R.string.register_ok));
        termsText2.setTextSize(13.0f*rootActivity.getAccelX());
        termsText2.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        termsText2.setLayoutParams(layoutParams);
        // 上 TextViewの追加
        termsPartLayout.addView(termsText2);
        // 上、「termsPartLayout」に要素追加して「layout」に、termsPartLayoutを追加する
        layout.addView(termsPartLayout);

        //-----------------------------------------------------------------------------------------
        // 確認画面へのボタン
        // 登録したImageのサイズを最適化してImageViewにセットする
        String imageRegisterButton = SessionPrefs.getInstance(this.getContext()).getUrlCommon() + "hakuju/register_btn_check.png";
        File compRegisterButton = new File(imageRegisterButton);
        // The confirm button is an image from disk, scaled like the others.
        bitmap = BitmapFactory.decodeFile(compRegisterButton.getAbsolutePath());
        if (rootActivity.getAccelX() != 1.0f) {
            bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(),
                    bitmap.getHeight() * rootActivity.getAccelX());
        }
        ImageView registerButton = new ImageView(getActivity());
        registerButton.setImageBitmap(bitmap);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.05));
        registerButton.setLayoutParams(layoutParams);
        // Nothing is sent unless validate returns true. validate has already shown every failing
        // banner and scrolled by then.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 確認を押下したときに、表示されているViewのvalidationチェック
                if(!validate()) return;

                // Data送信
                Bundle args = new Bundle();
                // The keys pair with the form fields. "Category" carries the prefecture name,
                // "Shop" the shop name and "User" the padded member number.
                args.putString("Name", nameInput.getText().toString());
                args.putString("NameKana", kanaInput.getText().toString());
                args.putString("Gender", genderValue.getText().toString());
                args.putString("Birthday", birthdayValue.getText().toString());
                args.putString("Zipcode", zipInput.getText().toString());
                args.putString("Address", addressInput.getText().toString());
                args.putString("Home", homeNumberInput.getText().toString());
                args.putString("Apartment", apartmentInput.getText().toString());
                args.putString("Phone", phoneInput.getText().toString());
                args.putString("Category", prefectureValue.getText().toString());
                args.putString("Shop", shopValue.getText().toString());
                args.putString("Email", emailInput.getText().toString());
                // The birthday goes out twice: the displayed text under "Birthday" and the public
                // birthdayParam under "bitrhday_Param". The whole Bundle is reported as
                // "move_confirm_register_hakuju" via rootActivity.logEvent.
                args.putString("User", memberIdText.getText().toString());
                // 誕生日の値
                args.putString("bitrhday_Param", birthdayParam);
                // 確認画面へ遷移する
                rootActivity.logEvent(tag, "move_confirm_register_hakuju",args);
                }
        });
        // 上、「registerButton」に要素追加して「layout」に、registerButtonを追加する
        layout.addView(registerButton);

        //-----------------------------------------------------------------------------------------
        // 個人情報保護に関するリンク
        TextView privateInformation = new TextView(getActivity());
        // The privacy text is the last view in the form.
        privateInformation.setText(resources.getString(R.string.register_privacy_policy));
        privateInformation.setTextSize(13.0f*rootActivity.getAccelX());
        privateInformation.setTextColor(Color.rgb(34,34,34));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (( rootActivity.getTouchX()*0.05));
        // An 8 percent bottom margin leaves space below the last item when the form is scrolled to
        // the end.
        layoutParams.bottomMargin = (int) (( rootActivity.getTouchX()*0.08));
        privateInformation.setLayoutParams(layoutParams);
        // Tapping puts a document address under "MOVE_URL" and reports "move_web_pdf" through the
        // inherited listener.
        privateInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // お客様情報保護方針に遷移する
                Bundle pdfBundle = new Bundle();
                pdfBundle.putString("MOVE_URL","https://www.client.example/Portals/0/images/common/pdf/privacy.pdf");
                listener.logEvent(tag, "move_web_pdf",pdfBundle);
            }
        });
        // 上、「privateInformation」に要素追加して「layout」に、privateInformationを追加する
        layout.addView(privateInformation);
    }

    /**
     * Reads the children of RootActivityImpl.shopCategory and appends each child's name and id at
     * matching positions. buildLayout calls it before creating the prefecture dialog.
     */
    public void loadPrefectures(){
        prefectureNames.clear();
        categoryList = RootActivityImpl.shopCategory.getChildren();
        // One pass over the children, keeping names and ids in the same order.
        for(int i = 0; i < categoryList.size();i++){
            prefectureNames.add(RootActivityImpl.shopCategory.getChildren().get(i).getName());
            prefectureIds.add(RootActivityImpl.shopCategory.getChildren().get(i).getId());
        }
    }
    /**
     * Keeps only the shops whose getCategoryId() equals categoryId. For example, shops with
     * category ids 3, 5, 3 and categoryId 3 give the names of the first and third. It then
     * rebuilds shopDialog from that list.
     */
    public void loadShops(int categoryId){
        shopNames.clear();
        // Reads the shared shop list held statically on RootActivityImpl.
        ArrayList<ShopListData> shopList =  RootActivityImpl.shopListData.getShops();
        for (int i = 0; i < shopList.size(); i++) {
            if(shopList.get(i).getCategoryId() == categoryId)
                shopNames.add(shopList.get(i).getName());
        }
        // ドロップダウンリストを作成し直す
        if(shopNames.size() >= 0){
            // A list size is never negative, so the dialog is rebuilt on every call, including
            // when no shop matches and shopNames is empty.
            shopDialog = CommonUtils.createListView(getActivity(), shopNames);
            // Reattaches the guarded shop listener, which buildLayout assigned to the field.
            shopDialog.setOnItemSelectedListener(shopSelectedListener);
            shopDialog.setOnItemSelectedEvenIfUnchangedListener(shopSelectedListener);
        }
    }
    /**
     * Replaces the address text outright. It needs buildLayout to have created addressInput.
     */
    public void setAddress(String strZipcodeEdit){
        addressInput.setText(strZipcodeEdit);
    }

    /**
     * Checks every field in form order without stopping at the first failure, so each banner is
     * updated on every call. It returns false if any check fails. For example, an empty name plus
     * a 21-digit phone shows two banners and returns false.
     */
    public boolean validate(){
        boolean valid = true;

        // 名前
        // 空の場合
        if(nameInput.getText().toString().equals("")){
            // An empty string is the only blank case. Text made only of spaces passes this check.
            nameErrorMessage = "名前を入力してください。";
            nameErrorView.setText(nameErrorMessage);
            nameErrorLayout.setVisibility(View.VISIBLE);
            // A failed check lowers valid, but the remaining checks still run.
            valid = false;
        }else if(nameInput.getText().toString().length()>40){
            // 文字数が40文字をオーバー
            nameErrorMessage = "名前は40文字以内で入力してください。";
            nameErrorView.setText(nameErrorMessage);
            nameErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            // A passing field hides its banner, clearing an error left from an earlier attempt.
            nameErrorLayout.setVisibility(View.GONE);
        }
        // フリガナ
        // 空の場合
        if(kanaInput.getText().toString().equals("")){
            // The name-reading field uses the same rules as the name: empty fails, more than 40
            // characters fails.
            kanaErrorMessage = "フリガナを入力してください。";
            kanaErrorView.setText(kanaErrorMessage);
            kanaErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else if(kanaInput.getText().toString().length()>40){
            // 文字数が40文字をオーバー
            kanaErrorMessage = "フリガナは40文字以内で入力してください。";
            kanaErrorView.setText(kanaErrorMessage);
            kanaErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            kanaErrorLayout.setVisibility(View.GONE);
        }
        // 性別
        if(genderValue.getText().toString().equals("")){
            // genderValue is written only by the gender listener, so empty means no pick has been
            // made through a frame tap.
            genderErrorMessage = "性別を選択してください。";
            genderErrorView.setText(genderErrorMessage);
            genderErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            genderErrorLayout.setVisibility(View.GONE);
        }
        // 郵便番号
        if(zipInput.getText().toString().equals("")){
            // No minimum length or format check: "1" passes, "1234567" passes, "12345678" fails.
            zipErrorMessage = "郵便番号を入力してください。";
            zipErrorView.setText(zipErrorMessage);
            zipErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else if(zipInput.getText().toString().length()>7) {
            // 文字数が7文字をオーバー
            zipErrorMessage = "郵便番号は7文字以内で入力してください。";
            zipErrorView.setText(zipErrorMessage);
            zipErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            zipErrorLayout.setVisibility(View.GONE);
        }
        // 住所
        // 空の場合
        if(addressInput.getText().toString().equals("")){
            // The address has the same empty and 40-character rules. Text set through setAddress
            // is checked the same way.
            addressErrorMessage = "住所を入力してください。";
            addressErrorView.setText(addressErrorMessage);
            addressErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else if(addressInput.getText().toString().length()>40){
            // 文字数が40文字をオーバー
            addressErrorMessage = "住所は40文字以内で入力してください。";
            addressErrorView.setText(addressErrorMessage);
            addressErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            addressErrorLayout.setVisibility(View.GONE);
        }
        // 番地
        if(homeNumberInput.getText().toString().equals("")){
            // The house number must be non-empty and at most 40 characters.
            homeErrorMessage = "番地を入力してください。";
            homeErrorView.setText(homeErrorMessage);
            homeErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else if(homeNumberInput.getText().toString().length()>40) {
            // 文字数が40文字をオーバー
            homeErrorMessage = "番地は40文字以内で入力してください。";
            homeErrorView.setText(homeErrorMessage);
            homeErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            homeErrorLayout.setVisibility(View.GONE);
        }
        // 建物名
        // 文字数が40文字(必須ではない)
        if(apartmentInput.getText().toString().length()>40){
            // The length check runs even when the apartment is empty, and an empty apartment
            // passes it.
            apartmentErrorMessage = "番地は40文字以内で入力してください。";
            apartmentErrorView.setText(apartmentErrorMessage);
            apartmentErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            apartmentErrorLayout.setVisibility(View.GONE);
        }
        // 電話番号
        // 空の場合
        if(phoneInput.getText().toString().equals("")){
            // The phone number must be non-empty. Its limit is 20 characters, e.g. 20 digits pass
            // and 21 fail.
            phoneErrorMessage = "電話番号を入力してください。";
            phoneErrorView.setText(phoneErrorMessage);
            phoneErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else if(phoneInput.getText().toString().length()>20){
            // 文字数が20文字をオーバー
            phoneErrorMessage = "電話番号は20文字以内で入力してください。";
            phoneErrorView.setText(phoneErrorMessage);
            phoneErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            phoneErrorLayout.setVisibility(View.GONE);
        }
        // Eメール
        // 空の場合はチェックしない、入力がある場合は文字数と正規表現チェック
        if(emailInput.getText().toString().equals("")){
            // An empty email is allowed: the banner is hidden and valid is left unchanged.
            emailErrorLayout.setVisibility(View.GONE);
        }else if(emailInput.getText().toString().length()>40){
            // 文字数が40文字をオーバー
            emailErrorMessage = "メールアドレスは40文字以内で入力してください。";
            emailErrorView.setText(emailErrorMessage);
            emailErrorLayout.setVisibility(View.VISIBLE);
            // The length is checked before the pattern, so isValidEmail only ever sees 1 to 40
            // characters.
            valid = false;
        }else if(!isValidEmail(emailInput.getText().toString())){
            // 正規表現チェック(エラー表示はisValidEmail内で行う)
            valid = false;
        }
        // 都道府県
        if(prefectureValue.getText().toString().equals("")){
            // The prefecture check reads the label, not prefectureIds.
            prefectureErrorMessage = "都道府県を選択してください。";
            prefectureErrorView.setText(prefectureErrorMessage);
            prefectureErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            prefectureErrorLayout.setVisibility(View.GONE);
        }
        // ご利用店舗
        if(shopValue.getText().toString().equals("")){
            // The shop check fails after any prefecture change until a new shop is picked.
            shopErrorMessage = "ご利用店舗名を選択してください。";
            shopErrorView.setText(shopErrorMessage);
            shopErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            shopErrorLayout.setVisibility(View.GONE);
        }
        // 利用規約同意チェックImage
        if(termsCheckMark.getVisibility() == View.INVISIBLE){
            // Agreement is read from the check mark's visibility. VISIBLE is the only passing
            // state.
            termsErrorMessage = "利用規約同意をチェックしてください。";
            termsErrorView.setText(termsErrorMessage);
            termsErrorLayout.setVisibility(View.VISIBLE);
            valid = false;
        }else {
            termsErrorLayout.setVisibility(View.GONE);
        }
        // ページスクロール
        scrollView.scrollTo(0,scrollView.getTop());

        // Before returning, the scroll view has been moved to the y offset equal to its own
        // getTop(), on success as well as failure.
        return valid;
    }
    /**
     * Shows the given text as the birthday and hides the arrow, the same way the dropdown
     * listeners hide theirs. It needs buildLayout to have run.
     */
    public void setBirthday(String str){
        birthdayValue.setText(str);
        birthdayArrow.setVisibility(View.INVISIBLE);
    }
    public boolean isValidEmail(String str){
        String emailPatternRegEx = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
        Pattern pattern = Pattern.compile(emailPatternRegEx);
        Matcher matcher = pattern.matcher(str);
        // On a match the banner is hidden here, since validate relies on this method for the email
        // banner.
        if(matcher.find()){
            // 正規表現チェック合格の場合このエラーレイアウトを消す
            emailErrorLayout.setVisibility(View.GONE);
            return true;
        }else{
            // On failure the format message is written and the banner shown. validate then only
            // lowers valid.
            emailErrorMessage = "メールアドレスはメールの形式で入力してください。";
            emailErrorView.setText(emailErrorMessage);
            emailErrorLayout.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Runs on the thread started by onCreateView. It waits 400 ms and then posts the form build to
     * the main looper, because views may only be created and attached on the main thread.
     */
    @Override
    public void run(){
        try{
            // If the sleep is interrupted, the catch below swallows it, nothing is posted, and the
            // progress indicator turned on in onCreate stays visible.
            Thread.sleep(400);

            // A Handler on the main Looper runs the task on the UI thread after the current
            // message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 画面の作成
                    if(rootView != null && getActivity() != null){
                        // Skipped when onDestroy has already nulled rootView or the fragment has
                        // no activity, so a late task does not build into a dead screen.
                        buildLayout();
                    }

                    // Runs whether or not the layout was built, so the indicator is turned off in
                    // either case.
                    rootActivity.showProgress(false);

                }
            });
        }catch (Exception e){
        }
    }

    //======================================
    //  Life Cycle                          =
    //======================================
    @Override
    public void onStart() {
        // Only calls through to the base class.
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Guards against a missing host. rootActivity is set in onCreate, so this only matters if
        // that assignment produced null.
        if (rootActivity == null)
            return;

        // Runs on every resume before the menu branch.
        rootActivity.clearBackFlag();

        // In this mode the navigation buttons are hidden and the flag is marked as done.
        // Otherwise only this screen's buttons and footer are set.
        if (rootActivity.refreshMenuOnResume == true) {
            if (rootActivity.bottomMenuFragment != null)
                rootActivity.bottomMenuFragment.hideButtons();
            // Only this branch records menuRefreshedOnResume as true. The other branch leaves that
            // flag untouched.
            rootActivity.menuRefreshedOnResume = true;
        } else {
            if (rootActivity.bottomMenuFragment != null) {
                // 左ボタンの設定
                rootActivity.bottomMenuFragment.setLeftIcon(1);
                rootActivity.bottomMenuFragment.setLeftAction(1);
                // 右ボタンの設定
                rootActivity.bottomMenuFragment.setRightIcon(2);
                rootActivity.bottomMenuFragment.setRightAction(2);

            }
            // With no footer fragment, this return also skips the setFooterFragmentVisible(false)
            // call at the end of the method.
            if (rootActivity.footerFragment == null)
                return;

            // Passes an empty title and a null NavigationButton. The cast picks the overload that
            // takes a NavigationButton.
            rootActivity.showNavigationFooter("", (NavigationButton) null);
        }

        // ボトムメニュー、チケットリストの表示制御
        rootActivity.setFooterFragmentVisible(false);
    }

    @Override
    public void onPause() {
        // Only calls through to the base class.
        super.onPause();
    }

    /**
     * Releases the cached tree so that a later onCreateView inflates and builds a fresh form, and
     * any task still posted by run() finds rootView null and skips buildLayout.
     */
    @Override
    public void onDestroy() {

        // Fragment解放
        if(rootView != null){
            // Removes every child before dropping the reference, so no widget stays attached to
            // the released root.
            rootView.removeAllViews();
            rootView = null;
        }

        // The base class teardown runs after the fragment's own cleanup.
        super.onDestroy();

    }
}
