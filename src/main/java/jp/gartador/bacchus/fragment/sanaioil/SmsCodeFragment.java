/*
 * Builds and runs a screen for typing a four-digit numeric code, hosted by RootActivityImpl.
 * onCreate reads whether the screen came from the web and shows the progress indicator.
 * onCreateView inflates the layout once and starts a background thread that waits 400 ms, then
 * posts buildViews to the main thread; buildViews adds the title, the explanation, four
 * single-digit boxes and a button that leads back to phone number entry. Each box's text watcher
 * moves focus on and calls updateCompleteState, which sends the joined code and the zero-padded
 * user number as an event once all four boxes hold one character. The reply comes in through
 * onSmsResult, which moves on, requests the user status or shows a result dialog whose
 * confirmation comes back through addListener, while the activity's disableBackKey flag stays set
 * from onCreate until onDestroy.
 */
package jp.gartador.bacchus.fragment.sanaioil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentTransaction;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;

/*******************************************/
//認証コード入力画面
/*******************************************/
public class SmsCodeFragment extends AbstractCommonFragment implements Runnable , ListenerRegistry{

    /**
     * Root of the inflated layout, kept across onCreateView calls so the built views are reused.
     * onDestroy sets it to null, which also makes a delayed build still pending in run skip
     * buildViews.
     */
    LinearLayout rootLayout;

    //メッセージテキスト用
    Resources resources;

    //ダイアログ生成時に渡す自身の参照
    SmsCodeFragment fragmentInstance;

    //Activity
    RootActivityImpl activity;

    //dp変換用
    DisplayMetrics displayMetrics;

    //認証コード入力欄
    public EditText codeDigit1;
    public EditText codeDigit2;
    public EditText codeDigit3;
    public EditText codeDigit4;


    //認証コード入力が完了ならtrue
    boolean codeComplete;

    /**
     * Holds the result dialog most recently created by showDialog; each call replaces it with a
     * new instance.
     */
    SendResultFragment dialog;


    //ウェブからの遷移ならtrue
    boolean comeFromWeb;

    //電話番号再入力ボタン
    MessageButton reInputTelView;


    /**
     * Sets up state before any view exists: disables the back key on the activity, shows the
     * progress indicator that the delayed build in run hides later, caches resources and display
     * metrics for dp conversion, and reads IS_COME_FROM_WEB, which is false when there are no
     * arguments. Only the back-key line is guarded by the null check; the later calls on activity
     * need getActivity to have returned a RootActivityImpl.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tag is sent with the logEvent and sendEvent calls below and is also the tag the
        // dialog is shown under.
        tag = "SanAiOilSmsCodeFragment";
        activity = (RootActivityImpl) getActivity();
        if(null != activity){
            activity.disableBackKey = true;
        }
        resources = getActivity().getResources();

        //ローディングバー
        activity.showProgress(true);

        //各種サイズ
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Passed to SendResultFragment.newInstance in showDialog.
        fragmentInstance = this;

        Bundle arguments = getArguments();
        if(null != arguments){
            //ウェブからの遷移か
            comeFromWeb = arguments.getBoolean("IS_COME_FROM_WEB", false);
        } else {
            comeFromWeb = false;
        }


    }

    /**
     * On the first call it inflates the layout and starts the background build. On later calls it
     * detaches the same LinearLayout from its old parent and returns it, so the digit boxes and
     * their text survive and buildViews does not run again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //生成済みのビューを再利用
        if( null != rootLayout ) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if( null != parent ){
                // A view can have only one parent, so it must leave the old container before the
                // fragment manager attaches it again; adding it while it still has a parent throws
                // IllegalStateException.
                parent.removeView( rootLayout );
            }
            return rootLayout;
        }
        else {
            // Inflated with a null parent so that the fragment manager, not the inflater, attaches
            // it to the container.
            rootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_sanaioil_sms_code, null);
            rootLayout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));

            // Runs this fragment's run method off the main thread. rootLayout is returned empty at
            // first and is filled in later on the main thread.
            Thread t = new Thread(this);
            t.start();
        }

        return rootLayout;
    }

    /**
     * Registers a back callback tied to this fragment's lifecycle, so the dispatcher drops it when
     * the fragment is destroyed. Its enabled state is read from activity.disableBackKey once, at
     * registration; onCreate has just set that flag to true, so back presses are consumed and
     * ignored while this screen is active.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //バックキーを無効化
        activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(activity.disableBackKey) {
            @Override
            public void handleOnBackPressed(){
                //何もしない
            }
        });
    }

    /**
     * Undoes onCreate's back-key flag and empties the layout. Setting rootLayout to null makes a
     * pending post from run skip buildViews, and any later onCreateView inflates a fresh layout.
     */
    @Override
    public void onDestroy() {
        //バックキー無効化を解除
        if(null != activity){
            activity.disableBackKey = false;
        }

        //コンテンツは削除
        if(null != rootLayout){
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {

        super.onPause();
    }


    /**
     * Sets up shared activity chrome each time the screen becomes visible: clears the back-key
     * flag state, resets retryCount to 0, sets both bottom-menu icons and actions, shows the title
     * in the bottom menu and hides the footer. The title size is 18 scaled by getAccelX and
     * truncated, so a factor of 1.5 gives 27. buildViews scales the on-screen title the same way.
     */
    @Override
    public void onResume() {

        super.onResume();
        if(null != activity){

            //バックキー処理フラグクリア
            activity.clearBackFlag();

            activity.retryCount = 0;

            if(null != activity.bottomMenuFragment){

                //ボトムメニュー設定
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);

                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);


                //タイトル文字サイズ
                int titleSize = (int)( 18f * activity.getAccelX());


                activity.bottomMenuFragment.showMessage(
                        resources.getString(R.string.sanaioil_sms_title)
                        ,titleSize
                        ,Color.rgb(0x4d, 0x80, 0xff),true);
            }


            //メインフラグメントがある場合のみ
            if( null != activity.footerFragment ) {
                activity.setFooterFragmentVisible(false);
            }

        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * Background half of the two-step build. It sleeps 400 ms, then posts the view construction to
     * the main looper, because views may only be created and attached on the UI thread. The posted
     * task rechecks rootLayout, since onDestroy may have cleared it during the wait, and it hides
     * the progress indicator in both cases. Every exception is swallowed, including an interrupt
     * during the sleep; in that case nothing is posted, so the views are never built and the
     * progress indicator stays on screen.
     */
    @Override
    public void run() {
        try {
            int time = 400;
            Thread.sleep(time);    //コンテンツの初期化・配置

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //レイアウト生成
                    if (null != rootLayout) {
                        buildViews();
                    }

                    //ローディングバー
                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {}
    }

    //リソースを読み込み
    private void buildViews(){

        //スクロール領域
        LinearLayout containerView = (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scroll_view)).findViewById(R.id.container_view);
        // buildViews must run on the main thread with rootLayout non-null, which run ensures. It
        // appends to containerView, in order, the title, the explanation and a horizontal row of
        // four digit boxes with 10 dp spacers between them; buttonView gets only the phone
        // re-entry button.
        LinearLayout buttonView    = (LinearLayout)  rootLayout.findViewById(R.id.button_view);

        //タイトル
        int topSpace = 0;
        // Converts 30 dp to pixels, so a density of 3 gives 90 px; the int cast drops any
        // fraction.
        topSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        TextView titleView = new TextView(getActivity());
        titleView.setText(resources.getString(R.string.sanaioil_sms_title));
        {
            int fontSize = 18;
            // Scales 18 by the activity's width factor and truncates it; setTextSize treats the
            // result as sp.
            int textSize = (int) ((float) fontSize * activity.getAccelX());
            titleView.setTextSize(textSize);
        }
        titleView.setTextColor(Color.rgb(34,34,34));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        //文字を中央寄せ設定
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.gravity = Gravity.CENTER_HORIZONTAL;
        lllp.topMargin = topSpace;

        titleView.setLayoutParams(lllp);
        containerView.addView(titleView);

        // topSpace is reused, now holding the 20 dp gap above the explanation.
        topSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        TextView explainView = new TextView(getActivity());
        explainView.setText(resources.getString(R.string.sanaioil_sms_code_explain_text));
        {
            int fontSize = 13;
            int textSize = (int) ((float) fontSize * activity.getAccelX());
            explainView.setTextSize(textSize);
        }
        explainView.setTextColor(Color.rgb(34,34,34));
        // Gravity CENTER centers each wrapped line of the explanation within the view's own width.
        explainView.setGravity(Gravity.CENTER);

        //文字を中央寄せ設定
        lllp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.gravity = Gravity.CENTER_HORIZONTAL;
        lllp.topMargin = topSpace;


        explainView.setLayoutParams(lllp);
        containerView.addView(explainView);

        topSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout codeGroup = new LinearLayout(getActivity());
        codeGroup.setOrientation(LinearLayout.HORIZONTAL);

        // The row wraps its children, so it is 4 × 48 dp of boxes plus 3 × 10 dp of spacers, 222
        // dp wide, and it is centered as a whole.
        lllp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        lllp.gravity = Gravity.CENTER;
        lllp.topMargin = topSpace;

        codeGroup.setLayoutParams(lllp);
        containerView.addView(codeGroup);

        //1桁目
        addFirstDigitBox(codeGroup);

        //間隔用の余白を空ける
        int space = 10;
        // Each gap gets a new spacer because a single view cannot be added to a parent twice.
        LinearLayout leftSpace = createSpacer(space);
        codeGroup.addView(leftSpace);

        //2桁目
        addSecondDigitBox(codeGroup);

        //間隔用の余白を空ける
        LinearLayout centerSpace = createSpacer(space);
        codeGroup.addView(centerSpace);

        //3桁目
        addThirdDigitBox(codeGroup);

        //間隔用の余白を空ける
        LinearLayout rightSpace = createSpacer(space);
        codeGroup.addView(rightSpace);

        //4桁目
        addFourthDigitBox(codeGroup);

        //電話番号再入力ボタン
        reInputTelView = new MessageButton(getActivity());
        // setAction acts on 0 alone. The click listener does not depend on buildContent, which
        // only adds the visible card.
        reInputTelView.setAction(0);
        reInputTelView.buildContent(resources.getString(R.string.sanaioil_sms_re_input_tel_text));
        buttonView.addView(reInputTelView);

    }


    /*
     *  1桁目の認証コード入力欄を生成
     */
    private void addFirstDigitBox(LinearLayout parent)
    {
        //カード全体のサイズ
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        // Each box is a fixed 48 by 68 dp bordered frame (144 by 204 px at density 3) holding one
        // EditText. The first three add methods differ only in the field they assign and the next
        // field they focus; the fourth only checks for completion.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);

        LinearLayout subView = new LinearLayout(getActivity());
        subView.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
        // フィールドを中央寄せにする
        llp.gravity = Gravity.CENTER;

        subView.setLayoutParams(llp);
        parent.addView(subView);

        //コード入力欄
        codeDigit1 = new EditText(getActivity());
        // Removing the EditText's own background leaves the frame's border drawable as the only
        // outline.
        codeDigit1.setBackground(null);
        codeDigit1.bringToFront();

        {
            //数字のみ入力
            codeDigit1.setInputType(InputType.TYPE_CLASS_NUMBER);

            //文字の配置設定
            codeDigit1.setGravity(Gravity.CENTER);
            codeDigit1.setTextAlignment(EditText.TEXT_ALIGNMENT_TEXT_START);

            //入力文字サイズ
            float widthScale = activity.getAccelX();
            // Scales 32 by getAccelX and truncates it; dividing the int by 1 leaves it unchanged.
            // setTextSize then receives that number divided by activity.touchStartY.
            int fontSize = (int) ((float) 32 * widthScale) / 1;
            codeDigit1.setTextSize(fontSize/activity.touchStartY);

            //フォントスタイル
            codeDigit1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            //一行入力
            codeDigit1.setSingleLine();
            codeDigit1.setEnabled(true);
            codeDigit1.setMaxLines(1);

            //ヒントテキスト
            String hintText = "0";
            // The pale hint marks an empty box but is not text, so getText stays empty and
            // updateCompleteState still sees length 0.
            codeDigit1.setHint(hintText);
            codeDigit1.setHintTextColor(Color.rgb(0xF2, 0xF2, 0xF2));


            //入力文字数
            InputFilter[] filterArray = new InputFilter[1];
            // Allows one character per box, so the watcher and updateCompleteState only ever see a
            // length of 0 or 1. Typing into a box that already holds a digit, without selecting
            // it, is blocked by the filter.
            filterArray[0] = new InputFilter.LengthFilter(1);
            codeDigit1.setFilters(filterArray);

            //テキスト変更時：入力されたら次の桁へ移動
            codeDigit1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


                }

                @Override
                public void afterTextChanged(Editable val) {
                    // Focus moves only when the text is non-empty, so deleting a digit leaves
                    // focus in this box, while completion is rechecked on every change, deletions
                    // included. codeDigit2 is assigned later in buildViews but before any text can
                    // be typed.
                    if(val.toString().length() >= 1) {
                        codeDigit2.requestFocus();
                    }
                    updateCompleteState();
                }
            });


            //レイアウト完了後に入力欄を枠の中央へ配置
            codeDigit1.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout()
                        {
                            //一度だけ実行
                            codeDigit1.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            //ビューのサイズを取得
                            int codeDigit1Width = codeDigit1.getMeasuredWidth();
                            int codeDigit1Height = codeDigit1.getMeasuredHeight();

                            //枠サイズ
                            int parentWidth = width;

                            // Offset that centers the field in its frame, using the frame width
                            // captured from the enclosing method. A 144 px frame and a 60 px
                            // measured field give (144 - 60) / 2 = 42 px. A field wider than the
                            // frame would give a negative margin.
                            int leftMargin=(parentWidth-codeDigit1Width)/2;
                            int topMargin=0;

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // フィールドを中央寄せにする
                            params.gravity = Gravity.CENTER;
                            params.leftMargin=leftMargin;
                            params.topMargin=topMargin;

                            // Replaces the params that subView.addView assigned. The top margin
                            // stays 0, so vertical placement comes from the CENTER gravity.
                            codeDigit1.setLayoutParams(params);
                        }
                    }
            );

        }
        subView.addView(codeDigit1);
    }

    /*
     *  2桁目の認証コード入力欄を生成
     */
    private void addSecondDigitBox(LinearLayout parent)
    {
        //カード全体のサイズ
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        // Same construction as the first box, except that a typed digit here moves focus to
        // codeDigit3.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);

        LinearLayout subView = new LinearLayout(getActivity());
        subView.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
        // フィールドを中央寄せにする
        llp.gravity = Gravity.CENTER;

        subView.setLayoutParams(llp);
        parent.addView(subView);

        //コード入力欄
        codeDigit2 = new EditText(getActivity());
        codeDigit2.setBackground(null);
        codeDigit2.bringToFront();

        {
            //数字のみ入力
            codeDigit2.setInputType(InputType.TYPE_CLASS_NUMBER);

            //文字の配置設定
            codeDigit2.setGravity(Gravity.CENTER);
            codeDigit2.setTextAlignment(EditText.TEXT_ALIGNMENT_TEXT_START);

            //入力文字サイズ
            float widthScale = activity.getAccelX();
            int fontSize = (int) ((float) 32 * widthScale) / 1;
            codeDigit2.setTextSize(fontSize/activity.touchStartY);

            //フォントスタイル
            codeDigit2.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            //一行入力
            codeDigit2.setSingleLine();
            codeDigit2.setEnabled(true);
            codeDigit2.setMaxLines(1);

            //ヒントテキスト
            String hintText = "0";
            codeDigit2.setHint(hintText);
            codeDigit2.setHintTextColor(Color.rgb(0xF2, 0xF2, 0xF2));


            //入力文字数
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(1);
            codeDigit2.setFilters(filterArray);


            //テキスト変更時：入力されたら次の桁へ移動
            codeDigit2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


                }

                @Override
                public void afterTextChanged(Editable val) {
                    if(val.toString().length() >= 1) {
                        codeDigit3.requestFocus();
                    }
                    updateCompleteState();
                }
            });


            //レイアウト完了後に入力欄を枠の中央へ配置
            codeDigit2.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout()
                        {
                            //一度だけ実行
                            codeDigit2.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            //ビューのサイズを取得
                            int codeDigit2Width = codeDigit2.getMeasuredWidth();
                            int codeDigit2Height = codeDigit2.getMeasuredHeight();

                            //枠サイズ
                            int parentWidth = width;

                            int leftMargin=(parentWidth-codeDigit2Width)/2;
                            int topMargin=0;

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // フィールドを中央寄せにする
                            params.gravity = Gravity.CENTER;
                            params.leftMargin=leftMargin;
                            params.topMargin=topMargin;

                            codeDigit2.setLayoutParams(params);
                        }
                    }
            );

        }
        subView.addView(codeDigit2);
    }



    /*
     *  3桁目の認証コード入力欄を生成
     */
    private void addThirdDigitBox(LinearLayout parent)
    {
        //カード全体のサイズ
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        // Same construction again; a digit typed here moves focus to codeDigit4.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);

        LinearLayout subView = new LinearLayout(getActivity());
        subView.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
        // フィールドを中央寄せにする
        llp.gravity = Gravity.CENTER;

        subView.setLayoutParams(llp);
        parent.addView(subView);

        //コード入力欄
        codeDigit3 = new EditText(getActivity());
        codeDigit3.setBackground(null);
        codeDigit3.bringToFront();

        {
            //数字のみ入力
            codeDigit3.setInputType(InputType.TYPE_CLASS_NUMBER);

            //文字の配置設定
            codeDigit3.setGravity(Gravity.CENTER);
            codeDigit3.setTextAlignment(EditText.TEXT_ALIGNMENT_TEXT_START);

            //入力文字サイズ
            float widthScale = activity.getAccelX();
            int fontSize = (int) ((float) 32 * widthScale) / 1;
            codeDigit3.setTextSize(fontSize/activity.touchStartY);

            //フォントスタイル
            codeDigit3.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            //一行入力
            codeDigit3.setSingleLine();
            codeDigit3.setEnabled(true);
            codeDigit3.setMaxLines(1);

            //ヒントテキスト
            String hintText = "0";
            codeDigit3.setHint(hintText);
            codeDigit3.setHintTextColor(Color.rgb(0xF2, 0xF2, 0xF2));


            //入力文字数
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(1);
            codeDigit3.setFilters(filterArray);


            //テキスト変更時：入力されたら次の桁へ移動
            codeDigit3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


                }

                @Override
                public void afterTextChanged(Editable val) {
                    if(val.toString().length() >= 1) {
                        codeDigit4.requestFocus();
                    }
                    updateCompleteState();
                }
            });


            //レイアウト完了後に入力欄を枠の中央へ配置
            codeDigit3.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout()
                        {
                            //一度だけ実行
                            codeDigit3.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            //ビューのサイズを取得
                            int codeDigit3Width = codeDigit3.getMeasuredWidth();
                            int codeDigit3Height = codeDigit3.getMeasuredHeight();

                            //枠サイズ
                            int parentWidth = width;

                            int leftMargin=(parentWidth-codeDigit3Width)/2;
                            int topMargin=0;

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // フィールドを中央寄せにする
                            params.gravity = Gravity.CENTER;
                            params.leftMargin=leftMargin;
                            params.topMargin=topMargin;

                            codeDigit3.setLayoutParams(params);
                        }
                    }
            );

        }
        subView.addView(codeDigit3);
    }

    /*
     * 4桁目の認証コード入力欄を生成
     */
    private void addFourthDigitBox(LinearLayout parent)
    {
        //カード全体のサイズ
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        // Last box, built like the others, but its watcher does not move focus; it only rechecks
        // completion, so focus stays here once the code is full.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);

        LinearLayout subView = new LinearLayout(getActivity());
        subView.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
        // フィールドを中央寄せにする
        llp.gravity = Gravity.CENTER;

        subView.setLayoutParams(llp);
        parent.addView(subView);

        //コード入力欄
        codeDigit4 = new EditText(getActivity());
        codeDigit4.setBackground(null);
        codeDigit4.bringToFront();

        {
            //数字のみ入力
            codeDigit4.setInputType(InputType.TYPE_CLASS_NUMBER);

            //文字の配置設定
            codeDigit4.setGravity(Gravity.CENTER);
            codeDigit4.setTextAlignment(EditText.TEXT_ALIGNMENT_TEXT_START);

            //入力文字サイズ
            float widthScale = activity.getAccelX();
            int fontSize = (int) ((float) 32 * widthScale) / 1;
            codeDigit4.setTextSize(fontSize/activity.touchStartY);

            //フォントスタイル
            codeDigit4.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            //一行入力
            codeDigit4.setSingleLine();
            codeDigit4.setEnabled(true);
            codeDigit4.setMaxLines(1);

            //ヒントテキスト
            String hintText = "0";
            codeDigit4.setHint(hintText);
            codeDigit4.setHintTextColor(Color.rgb(0xF2, 0xF2, 0xF2));


            //入力文字数
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(1);
            codeDigit4.setFilters(filterArray);


            //テキスト変更時：入力完了を判定
            codeDigit4.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


                }

                @Override
                public void afterTextChanged(Editable val) {

                    //文字数のチェック・4桁で完了判定する
                    updateCompleteState();
                }
            });


            //レイアウト完了後に入力欄を枠の中央へ配置
            codeDigit4.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout()
                        {
                            //一度だけ実行
                            codeDigit4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            //ビューのサイズを取得
                            int codeDigit4Width = codeDigit4.getMeasuredWidth();
                            int codeDigit4Height = codeDigit4.getMeasuredHeight();

                            //枠サイズ
                            int parentWidth = width;

                            int leftMargin=(parentWidth-codeDigit4Width)/2;
                            int topMargin=0;

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // フィールドを中央寄せにする
                            params.gravity = Gravity.CENTER;
                            params.leftMargin=leftMargin;
                            params.topMargin=topMargin;

                            codeDigit4.setLayoutParams(params);
                        }
                    }
            );

        }
        subView.addView(codeDigit4);
    }

    /**
     * Non-static inner class, so it can use the fragment's displayMetrics, activity, tag and
     * listener. It is a full-width LinearLayout holding one bordered card with centered bold blue
     * text. buildContent builds the card and setAction installs the click handling on the outer
     * layout, and the two can be called in either order.
     */
    public class MessageButton extends LinearLayout {

        LinearLayout card;

        /**
         * Text color of the card label, the same value onResume uses for the bottom-menu title.
         */
        int blueColor = Color.rgb(0x4d, 0x80, 0xff);
        int grayColor = Color.rgb(0xd4, 0xd4, 0xd4);

        public MessageButton(Context context) {
            super(context);
        }

        public void buildContent(String buttonText) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            setLayoutParams(llp);
            card = new LinearLayout(getContext());

            //ボタン構成要素
            card.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
            card.setBackgroundResource(R.drawable.shape_stroke_2dp_sanaioil_code);
            card.setOrientation(LinearLayout.VERTICAL);

            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

            int actual = (int)(activity.getTouchY() * 2);
            // This 20 dp value sets the left, right and bottom margins (60 px each at density 3);
            // the card gets no top margin.
            int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);

            LinearLayout.LayoutParams llpCard = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height);
            llpCard.leftMargin = topMargin;
            llpCard.rightMargin = topMargin;
            llpCard.bottomMargin = topMargin;
            card.setLayoutParams(llpCard);

            //カード領域の中身
            TextView message = new TextView(getContext());

            message.setTypeface(null, Typeface.BOLD);
            message.setTextColor(blueColor);
            int fontSize = 15;
            float widthScale = activity.getAccelX();
            // 15 scaled by getAccelX and truncated, so a factor of 1.2 gives 18 sp.
            int textSize = (int)( (float) fontSize * widthScale);
            message.setTextSize(textSize);
            message.setText(buttonText);
            message.setGravity(Gravity.CENTER);

            //文字はセンタリング
            llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            llp.gravity = Gravity.CENTER;

            message.setLayoutParams(llp);
            card.addView(message);


            addView(card);
        }

        /**
         * The click listener sits on the MessageButton itself, so a tap anywhere in its area
         * counts. Action 0 logs move_sanaioil_sms_tel with IS_MOVE_SLIDE_RIGHT set to the
         * fragment's listener; any other value makes the click do nothing.
         */
        public void setAction(final int action) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( action == 0 ){
                        //電話番号再入力画面へ遷移
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_MOVE_SLIDE_RIGHT", true);
                        listener.logEvent(tag, "move_sanaioil_sms_tel", bundle);
                    }
                }
            });
        }
    }


    //完了ラッチ
    private void updateCompleteState(){
        //4桁すべて入力されたか判定する
        codeComplete =
                codeDigit1.getText().length() == 1 &&
                codeDigit2.getText().length() == 1 &&
                codeDigit3.getText().length() == 1 &&
                codeDigit4.getText().length() == 1;

        //入力完了なら認証コードを送信する
        if (codeComplete) {
            // This runs from all four watchers, so codeComplete is recomputed on every edit, and
            // each change that leaves all four boxes filled sends the code again: deleting the
            // third digit and typing it back submits a second time. clearInputs never submits,
            // because the first box it empties already makes the check false.
            submitCode();

        }
    }

    //認証コードを送信する
    private void submitCode(){

        // Joins the digits in box order, so 4, 0, 7 and 1 become "4071".
        String code = codeDigit1.getText().toString()
                +codeDigit2.getText().toString().toString()
                +codeDigit3.getText().toString().toString()
                +codeDigit4.getText().toString().toString();

        //認証コードと電話番号で判定を要求する
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        // %1$07d pads the first argument with zeros to at least seven digits, so 12345 becomes
        // "0012345" and longer numbers stay as they are. getUserNumber must return an integer
        // type, or format throws IllegalFormatConversionException.
        bundle.putString("mobile_number",String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));

        // Sent under this screen's tag. submitCode neither shows progress nor disables the boxes
        // while the request is out.
        listener.sendEvent(tag, "request_sanaioil_api_sms_code", bundle);
    }

    //認証結果ダイアログを表示（正常・異常2パターンある）
    private void showDialog(SendResultFragment.DialogType type) {
        // Creates a new SendResultFragment through newInstance with this fragment and sets its
        // type before it is shown. setCancelable(false) keeps back presses and outside taps from
        // dismissing it.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = SendResultFragment.newInstance(this.fragmentInstance);

        //ダイアログ種別
        dialog.dialogType = type;

        // キャンセル不可にする
        dialog.setCancelable(false);
        // DialogFragment.show with a transaction adds the dialog under this tag and commits the
        // transaction.
        dialog.show(fragmentTransaction, tag);
    }

    //認証結果を受け取り、次の処理を行う
    public void onSmsResult(String result, boolean isFinalSession) {

        // Outcomes: "OK" from the web shows the success dialog. "OK" otherwise logs
        // move_sanaioil_sms_complete when isFinalSession is true, or else requests the user
        // status, and both return without a dialog. Any other string shows the failure dialog. The
        // match is exact and case-sensitive, and a null result throws NullPointerException.
        SendResultFragment.DialogType dialogType;
        if (result.equals("OK") == true) {
            //認証成功
            if(comeFromWeb) {
                dialogType = SendResultFragment.DialogType.DialogTypeSmsSendOK;
            }else{
                // 認証完了画面へ遷移
                if(isFinalSession) {
                    listener.logEvent(tag, "move_sanaioil_sms_complete", null);
                    return;
                }
                // ユーザーステータスを取得する
                requestUserStatus();
                return;
            }
        }else {
            //認証失敗
            dialogType = SendResultFragment.DialogType.DialogTypeSmsSendNG;
        }

        //ダイアログで表示
        showDialog(dialogType);
    }

    //ダイアログ：OKボタン押下
    @Override
    public void addListener(SendResultFragment.DialogType type) {

        // Only the success type does anything here. It clears the bottom-menu title, joins the web
        // base URL and the my-page path with CommonUtils.concat, and logs move_web with that URL
        // and IS_OVERRIDE_BACKKEY_EVENT set; for the failure type this method does nothing.
        if(type == SendResultFragment.DialogType.DialogTypeSmsSendOK) {
            //ボトムメニューのタイトルを消去
            activity.bottomMenuFragment.clearMessage();
            //画面遷移
            String url = CommonUtils.concat(activity.getString(R.string.sanaioil_web_base_url), activity.getString(R.string.sanaioil_url_mypage));
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            bundle.putString("MOVE_URL", url);
            listener.logEvent(tag, "move_web", bundle);
        }
    }

    //ユーザーステータス取得要求
    private void requestUserStatus(){
        //ローディングバー
        activity.showProgress(true);

        Bundle bundle = new Bundle();
        // Uses the same zero-padded number format as submitCode, so 98765 becomes "0098765".
        bundle.putString("mobile_number",String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));
        bundle.putString("response_tag", "request_sanaioil_api_user_status_success_set_store");
        // This request is sent with an empty tag instead of this screen's tag, and the reply is routed
        // by response_tag instead.
        listener.sendEvent("", "request_sanaioil_api_user_status", bundle);
    }

    /**
     * Converts the width from dp to a fixed pixel gap, so 10 dp at density 2.75 gives 27.5,
     * truncated to 27 px; the MATCH_PARENT height spans the row.
     */
    private LinearLayout createSpacer(float widthDp){
        int widthPx = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, widthDp, displayMetrics);

        LinearLayout spacer = new LinearLayout(getActivity());
        spacer.setOrientation(LinearLayout.HORIZONTAL);
        spacer.setLayoutParams(
                new LinearLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        return spacer;
    }

    /*
     * コードクリア処理
     */
    public void clearInputs(){
        // Empties the boxes from first to last. Each setText fires that box's watcher, which
        // leaves focus alone for empty text and finds the code incomplete, so clearing never
        // submits and focus does not return to the first box. buildViews must have run first,
        // because the four fields are null until then.
        codeDigit1.setText("");
        codeDigit2.setText("");
        codeDigit3.setText("");
        codeDigit4.setText("");
    }
}
