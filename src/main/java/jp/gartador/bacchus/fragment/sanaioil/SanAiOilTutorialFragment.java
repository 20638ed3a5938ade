/*
 * Builds a consent screen inside a cached layout: an illustration, a title, an explanation, two
 * link rows each led by a two-state check box, and an image button that can be tapped only once
 * both boxes are checked. onCreateView inflates the layout once and starts a thread whose only job
 * is to post buildContent back to the main looper, where all views are created. Each AgreeCheckBox
 * reports taps through ReloadListener.onAction, which swaps the agree button's bitmap and
 * clickable flag. onCreate sets the activity's back-block flag, which onActivityCreated uses to
 * enable a back callback that consumes the press.
 */
package jp.gartador.bacchus.fragment.sanaioil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Runnable lets onCreateView hand this fragment to a new Thread; ReloadListener makes it the
 * callback that each AgreeCheckBox created in addLinkItem notifies after a tap.
 */
public class SanAiOilTutorialFragment extends  AbstractCommonFragment implements Runnable, ReloadListener {
    /**
     * Set in onCreate from getActivity(); supplies getAccelX, the factor used for every bitmap and
     * text size here.
     */
    RootActivityImpl rootActivity;
    /**
     * Set in onCreate; every dp conversion in this class reads it, so views can only be built
     * after onCreate has run.
     */
    DisplayMetrics displayMetrics;

    /**
     * Keeps the inflated screen across onCreateView calls, so content is built only once per
     * fragment instance.
     */
    RelativeLayout rootLayout;

    /**
     * Created at the end of buildContent; its clickable flag also records the agree state that
     * onAction compares against.
     */
    ImageButton agreeButton;
    /**
     * Assigned by addLinkItem for kind 1 and read by onAction together with policyCheckBox.
     */
    AgreeCheckBox termsCheckBox;
    AgreeCheckBox policyCheckBox;

    /**
     * 共通ディレクトリの画像を読み込み、表示倍率に合わせて拡大縮小する
     */
    private Bitmap loadScaledBitmap(String filename) {
        // The file name is appended straight to the common prefix, so a name like
        // sanai_oil/startup_agree_btn.png resolves under that directory.
        File file = new File(SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + filename);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        // A factor of exactly 1 keeps the decoded bitmap; otherwise both sides are multiplied,
        // e.g. a 200x80 image at 0.75 becomes 150x60.
        if (rootActivity.getAccelX() != 1f) {
            float scaledWidth = bitmap.getWidth() * rootActivity.getAccelX();
            float scaledHeight = bitmap.getHeight() * rootActivity.getAccelX();
            bitmap = CommonUtils.scaleBitmap(bitmap, scaledWidth, scaledHeight);
        }

        return bitmap;
    }

    /**
     * Two-state check box made of two sibling FrameLayouts in the same container, one holding a
     * check icon and one empty; only one is visible at a time, and checked mirrors which.
     */
    public class AgreeCheckBox {
        Context context;
        ViewGroup container;
        /**
         * Receives onAction after every tap, and only after checked has been updated, so the
         * listener reads the new state.
         */
        ReloadListener listener;
        FrameLayout checkedView;
        FrameLayout uncheckedView;
        ImageView checkIcon;
        boolean checked = false;
        public AgreeCheckBox(Context context, ViewGroup container, ReloadListener listener) {
            this.context = context;
            this.container = container;
            this.listener = listener;
        }
        /**
         * Each call appends a fresh checked/unchecked pair to container, then shows the one
         * matching checked; addLinkItem calls it once right after construction, so a new box
         * starts with the empty frame visible.
         */
        public void refresh(){
            addCheckedView(container, 0, 0);
            addUncheckedView(container, 0, 0);
            if(checked){
                checkedView.setVisibility(View.VISIBLE);
                uncheckedView.setVisibility(View.GONE);
            }else{
                checkedView.setVisibility(View.GONE);
                uncheckedView.setVisibility(View.VISIBLE);
            }
        }
        public void addCheckedView(ViewGroup container, float leftMargin, float bottomMargin){

            checkedView = new FrameLayout(context);
            checkedView.setBackgroundResource( R.drawable.shape_rounded_corners_3dp_solid );

            /**
             * 画像レイアウトパラメータセットアップ
             */
            int imageWidth =  (int) TypedValue.applyDimension(
                    1, leftMargin, displayMetrics );
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the frame is 20 dp square, e.g. 40x40 px
            // at density 2.0; LinearLayout params fit the horizontal LinearLayout row that
            // addLinkItem passes in.
            LinearLayout.LayoutParams imageLayoutParams
                    = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension( 1, 20, displayMetrics ),
                    (int) TypedValue.applyDimension( 1, 20, displayMetrics ) );
            imageLayoutParams.gravity = Gravity.CENTER;
            int imageHeight =  (int) TypedValue.applyDimension(
                    1, bottomMargin, displayMetrics );
            checkedView.setLayoutParams( imageLayoutParams );

            // The check image is decoded from the shared directory and scaled by getAccelX the
            // same way loadScaledBitmap does it.
            Bitmap bitmap =
                    BitmapFactory.decodeFile( new File(
                            SessionPrefs.getInstance(getContext()).getUrlCommon() + "sanai_oil/startup_check.png").getAbsolutePath() );

            /**
             * 画像を端末ごとの表示倍率に合わせて拡大縮小する
             */
            if( rootActivity.getAccelX() != 1f ){
                float scaledWidth =  bitmap.getWidth() * rootActivity.getAccelX();
                float scaledHeight =  bitmap.getHeight() * rootActivity.getAccelX();
                bitmap = CommonUtils.scaleBitmap( bitmap,scaledWidth, scaledHeight );

            }

            checkIcon = new ImageView( getActivity() );

            checkIcon.setImageBitmap( bitmap );

            // Spacing of 6 dp above and below and 4 dp left and right keeps the icon inset inside
            // the rounded frame.
            int imagePaddingVertical = (int) TypedValue.applyDimension( 1, 6, displayMetrics );
            int imagePaddingHorizontal = (int) TypedValue.applyDimension( 1, 4, displayMetrics );

            LinearLayout.LayoutParams layoutParams
                    = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT ,
                    LinearLayout.LayoutParams.WRAP_CONTENT );

            layoutParams.gravity = Gravity.CENTER;
            layoutParams.topMargin = imagePaddingVertical;
            layoutParams.bottomMargin = imagePaddingVertical;
            layoutParams.leftMargin= imagePaddingHorizontal;
            layoutParams.rightMargin = imagePaddingHorizontal;
            checkIcon.setLayoutParams( layoutParams );
            // Tapping the checked frame unchecks: it hides itself, shows the empty frame, clears
            // checked, then notifies the listener.
            checkedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkedView.setVisibility(View.GONE);
                    uncheckedView.setVisibility(View.VISIBLE);
                    checked =  false;
                    listener.onAction();
                }
            });

            checkedView.addView(checkIcon);
            container.addView(checkedView);
        }

        public void addUncheckedView(ViewGroup container, float leftMargin, float bottomMargin){

            // The unchecked frame carries only the outlined rounded background and no icon, at the
            // same 20x20 dp size, so swapping frames does not shift the row.
            uncheckedView = new FrameLayout(context);
            uncheckedView.setBackgroundResource(R.drawable.shape_rounded_corners_3dp);

            /**
             * 画像レイアウトパラメータセットアップ
             */
            int imageWidth =  (int) TypedValue.applyDimension(
                    1, leftMargin, displayMetrics );
            LinearLayout.LayoutParams imageLayoutParams
                    = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension( 1, 20, displayMetrics ),
                    (int) TypedValue.applyDimension( 1, 20, displayMetrics ) );
            imageLayoutParams.gravity = Gravity.CENTER;

            int imageHeight =  (int) TypedValue.applyDimension(
                    1, bottomMargin, displayMetrics );
            uncheckedView.setLayoutParams( imageLayoutParams );


            // Tapping the empty frame checks: it shows the icon frame, hides itself, sets checked,
            // then notifies the listener so the agree button can be enabled.
            uncheckedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkedView.setVisibility(View.VISIBLE);
                    uncheckedView.setVisibility(View.GONE);
                    checked =  true;
                    listener.onAction();
                }
            });
            container.addView(uncheckedView);
        }
    }

    /**
     * Appends one horizontal row to container: a check box, the underlined link title, then the
     * plain body text. leftMargin and bottomMargin are dp values for the row; checkboxKind 1 fills
     * termsCheckBox and any other value fills policyCheckBox, so a second call with the same kind
     * replaces that field.
     */
    private void addLinkItem(ViewGroup container, String title, String body, String url, float leftMargin, float bottomMargin, int checkboxKind){

        LinearLayout layout = new LinearLayout( getActivity() );
        layout.setOrientation( LinearLayout.HORIZONTAL );

        int margin =  (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP , leftMargin, displayMetrics );
        LinearLayout.LayoutParams layoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT );

        layoutParams.gravity = Gravity.TOP;
        layoutParams.leftMargin = margin;
        layoutParams.bottomMargin =  (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP , bottomMargin, displayMetrics );
        layout.setLayoutParams( layoutParams );

        if(checkboxKind == 1) { // 1:terms
            termsCheckBox = new AgreeCheckBox(getActivity(), layout, this);
            termsCheckBox.refresh();
        }else{ // それ以外:policy
            policyCheckBox = new AgreeCheckBox(getActivity(), layout, this);
            policyCheckBox.refresh();
        }

        int leftMarginLink =  (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP ,10, displayMetrics );

        // The underline spans the whole title; the later setText with this span replaces the plain
        // title set just before it.
        SpannableString spannableString = new SpannableString( title );
        spannableString.setSpan( new UnderlineSpan(), 0, title.length(), 0 );

        final TextView linkTextView = new TextView( getActivity() );
        linkTextView.setText( title );
        // setTextSize takes sp, so 14 becomes 21 sp when getAccelX returns 1.5.
        linkTextView.setTextSize( 14 * rootActivity.getAccelX() );
        linkTextView.setTextColor( Color.rgb( 77,128,255 )  );
        linkTextView.setText( spannableString );

        LinearLayout.LayoutParams linkTextViewLayoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT ,
                LinearLayout.LayoutParams.MATCH_PARENT );

        linkTextViewLayoutParams.leftMargin= leftMarginLink;

        int topMarginLink =  (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP , 1, displayMetrics );

        linkTextViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        linkTextView.setLayoutParams( linkTextViewLayoutParams );
        // A tap on the title only hands the event name move_web, with REGIST set to true and
        // MOVE_URL set to this row's URL, to listener.logEvent under this fragment's tag.
        linkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String moveUrl = url;
                Bundle bundle = new Bundle();
                bundle.putBoolean("REGIST", true);
                bundle.putString("MOVE_URL", moveUrl);
                listener.logEvent(tag, "move_web", bundle);
            }
        });
        layout.addView( linkTextView );

        // Body text in dark gray sits to the right of the link and is vertically centered like it.
        final TextView bodyTextView = new TextView( getActivity() );
        bodyTextView.setText( body );
        bodyTextView.setTextSize( 14 * rootActivity.getAccelX() );
        bodyTextView.setTextColor( Color.rgb( 34,34,34 ) );

        LinearLayout.LayoutParams bodyTextViewLayoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT ,
                LinearLayout.LayoutParams.MATCH_PARENT );

        bodyTextViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        bodyTextView.setLayoutParams( bodyTextViewLayoutParams );
        layout.addView( bodyTextView );

        container.addView( layout );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is created.
        if(container==null){
            return null;
        }

        if(rootLayout!=null){
            // Viewが存在している場合には、Parentが存在する可能性があるため排除
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            // A View can have only one parent; returning it while still attached would make the
            // new attach throw IllegalStateException.
            if (parent != null) {
                parent.removeView(rootLayout);
            }

            return rootLayout;
        }


        // rootLayoutが未構築の時のみ画面を構築する
        if( rootLayout == null ) {
            // Inflated with no root, so the layout is not attached here; the caller adds the
            // returned view to container.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_sanaioil_tutorial, null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));

            // Content is not built here: the thread posts buildContent to the main looper, so the
            // returned layout stays empty until that post runs.
            new Thread(this).start();
        }

        return rootLayout;
    }

    /**
     * Fills the registrationView LinearLayout from top to bottom in call order: illustration, app
     * name, explanation, terms row, policy row and agree button. It must run on the main thread
     * because it creates and adds views.
     */
    private void buildContent() {
        LinearLayout startupInfomationWrap
                = (LinearLayout) rootLayout.findViewById(R.id.registrationView);

        // 30 dp, used above and below the illustration.
        int margin =  (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP ,30, displayMetrics );

        File file = new File( SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "sanai_oil/startup_illust.png" );
        Bitmap bitmap = BitmapFactory.decodeFile( file.getAbsolutePath() );

        /**
         * 画像を端末ごとの表示倍率に合わせて拡大縮小する
         */
        if( rootActivity.getAccelX() != 1f ){
            float scaledWidth =  bitmap.getWidth() * rootActivity.getAccelX();
            float scaledHeight =  bitmap.getHeight() * rootActivity.getAccelX();
            bitmap = CommonUtils.scaleBitmap( bitmap,scaledWidth, scaledHeight );

        }

        final ImageView iv = new ImageView( getActivity() );

        /**
         * 画像レイアウトパラメータセットアップ
         */
        LinearLayout.LayoutParams imageLayoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        imageLayoutParams.topMargin =  margin;
        imageLayoutParams.bottomMargin =  margin;
        iv.setLayoutParams( imageLayoutParams );

        iv.setImageBitmap( bitmap );

        startupInfomationWrap.addView( iv );

        String pdfKeyword = getActivity().getResources().getString( R.string.sanaioil_app_name );

        final TextView infomationTextView = new TextView( getActivity() );
        infomationTextView.setTextColor( Color.rgb( 77,128,255 ) );
        // The size is truncated to an int first, e.g. 20 x 1.1 stays 22, while 12 x 1.1 = 13.2
        // becomes 13 for the explanation below.
        infomationTextView.setTextSize( (int) ( 20 * rootActivity.getAccelX() ));
        infomationTextView.setTypeface(null, Typeface.BOLD);

        infomationTextView.setText( pdfKeyword );

        LinearLayout.LayoutParams infomationTextViewLayoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT );

        infomationTextViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        infomationTextView.setLayoutParams(  infomationTextViewLayoutParams );

        startupInfomationWrap.addView( infomationTextView );


        int margin2 =  (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP ,20, displayMetrics );
        String getStreamKeyword = getActivity().getResources().getString( R.string.sanaioil_app_explain );

        final TextView getStreamTextView =
                new TextView( getActivity() );

        getStreamTextView.setTextColor(Color.rgb(34, 34, 34));
        getStreamTextView.setTextSize(
                (int) ( 12 * rootActivity.getAccelX() ));
        getStreamTextView.setText( getStreamKeyword );
        // Adds no extra spacing and multiplies the line height by 1.2.
        getStreamTextView.setLineSpacing(1f,1.2f );
        LinearLayout.LayoutParams streamTextViewLayoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        streamTextViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        streamTextViewLayoutParams.topMargin = margin2;
        streamTextViewLayoutParams.bottomMargin = margin2;
        streamTextViewLayoutParams.leftMargin= margin2;
        streamTextViewLayoutParams.rightMargin= margin2;

        getStreamTextView.setLayoutParams( streamTextViewLayoutParams );

        startupInfomationWrap.addView( getStreamTextView );

        // Terms row: its URL is the base URL joined with the terms path, with a 30 dp left and 15
        // dp bottom margin, kind 1.
        addLinkItem(startupInfomationWrap
                    , getActivity().getResources().getString(R.string.sanaioil_terms_link)
                    , getActivity().getResources().getString(R.string.sanaioil_terms)
                    , CommonUtils.concat(rootActivity.getString(R.string.sanaioil_web_base_url), rootActivity.getString(R.string.sanaioil_url_terms))
                    , 30, 15, 1);

        // Policy row: the privacy URL resource is used as is, without the base URL, with a larger
        // 26 dp bottom gap before the agree button, kind 2.
        addLinkItem(startupInfomationWrap
                , getActivity().getResources().getString(R.string.sanaioil_policy_link)
                , getActivity().getResources().getString(R.string.sanaioil_policy)
                , getActivity().getResources().getString(R.string.sanaioil_url_privacy)
                , 30, 26, 2);

        // The gray bitmap marks the initial disabled state and matches the image onAction restores
        // in its else branch.
        Bitmap agreeBitmap =
                BitmapFactory.decodeFile( new File(
                        SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "sanai_oil/startup_agree_btn_gray.png").getAbsolutePath() );

        if( rootActivity.getAccelX() != 1f ){
            float scaledWidth =  agreeBitmap.getWidth() * rootActivity.getAccelX();
            float scaledHeight =  agreeBitmap.getHeight() * rootActivity.getAccelX();
            agreeBitmap = CommonUtils.scaleBitmap( agreeBitmap,scaledWidth, scaledHeight );
        }

        //同意して次へボタン
        agreeButton = new ImageButton( getActivity() );
        agreeButton.setImageBitmap( agreeBitmap );
        agreeButton.setBackground( null );
        // Taps reach this handler only while the button is clickable, and then only send
        // move_sanaioil_sms_tel to listener. setOnClickListener makes a view clickable, so the
        // setClickable(false) call must come after it for the button to start disabled.
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.logEvent(tag,"move_sanaioil_sms_tel", null);
            }
        });

        LinearLayout.LayoutParams agreeButtonLayoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        agreeButtonLayoutParams.leftMargin = margin2;
        agreeButtonLayoutParams.rightMargin = margin2;
        agreeButton.setLayoutParams( agreeButtonLayoutParams );
        // 両方の同意チェックが付くまでタップ不可
        agreeButton.setClickable( false );

        startupInfomationWrap.addView( agreeButton );

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // The logEvent calls in the click handlers send this tag.
        tag = "SanAiOilTutorialFragment";
        // The host activity must be a RootActivityImpl, since the cast has no type check.
        rootActivity = (RootActivityImpl) getActivity();
        // sanAiOilBackBlocked is set before onActivityCreated reads it as the enabled state of the back
        // callback.
        if( rootActivity  != null ) { rootActivity.sanAiOilBackBlocked = true; }
        // ディスプレイのサイズ取得
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    /**
     * onStart, onPause, onStop, onDestroyView and onDestroy only delegate to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the screen returns to the foreground, this resets the activity's beacon, back
        // and retry state, sets the bottom menu's left icon and action to 3 and right ones to 4,
        // and hides the footer when one exists.
        if( rootActivity  != null ) {
            rootActivity.beaconStopped = false;
            rootActivity.clearBackFlag();
            rootActivity.retryCount = 0;
            if( rootActivity.bottomMenuFragment != null ) {
                rootActivity.bottomMenuFragment.setLeftIcon( 3 );
                rootActivity.bottomMenuFragment.setLeftAction( 3 );
                rootActivity.bottomMenuFragment.setRightIcon( 4 );
                rootActivity.bottomMenuFragment.setRightAction( 4 );
            }
            if( rootActivity.footerFragment != null ){
                rootActivity.setFooterFragmentVisible( false );
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Runs on the worker thread started in onCreateView and only posts work to the main looper,
     * because views must be touched there.
     */
    @Override
    public void run() {
        try {
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
                @Override
                public void run() {
                    buildContent();

                    // The progress indicator is hidden and the screen view recorded only after
                    // buildContent has filled the layout.
                    rootActivity.showProgress(false);

                    rootActivity.trackScreen(getActivity().getString(R.string.ga_top));

                    // The header is shown only when a bottom menu fragment exists.
                    if( rootActivity  != null && rootActivity.bottomMenuFragment != null ) {
                        rootActivity.setHeaderVisible( true );
                    }
                }
            });
        } catch ( Exception e ) {}
    }

    /**
     * 両方の同意チェックの状態に合わせて同意ボタンの画像とタップ可否を切り替える
     */
    @Override
    public void onAction() {
        // Both flags are read after the tapped box has updated its own checked field. The button's
        // clickable flag records the current state, so a tap that leaves the combined state
        // unchanged returns early without decoding a bitmap again; e.g. checking terms then policy
        // enables the button on the second tap, and unchecking either one takes the else branch
        // once.
        if( termsCheckBox.checked && policyCheckBox.checked ){
            if( agreeButton.isClickable() ){ return; }
            agreeButton.setImageBitmap( loadScaledBitmap("sanai_oil/startup_agree_btn.png") );
            agreeButton.setClickable( true );
        }else{
            if( !agreeButton.isClickable() ){ return; }
            agreeButton.setImageBitmap( loadScaledBitmap("sanai_oil/startup_agree_btn_gray.png") );
            agreeButton.setClickable( false );
        }
    }

    /**
     * The callback is registered with this fragment as lifecycle owner, so it is active only while
     * the fragment is started and is removed when the fragment is destroyed; its enabled state is
     * read from sanAiOilBackBlocked once, at registration.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back Button
        rootActivity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(rootActivity.sanAiOilBackBlocked) {
            // When enabled, this empty handler consumes every back press, so the activity's
            // default back behavior does not run.
            @Override
            public void handleOnBackPressed() {
                // 何もしない
            }
        });
    }
}
