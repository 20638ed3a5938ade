/*
 * Builds the transfer screen in code on top of an inflated layout. onCreate stores the host
 * activity and display metrics that every size calculation needs. onCreateView inflates and caches
 * the root view once, then starts a thread that posts buildViews to the main looper. buildViews
 * adds a title, an explanation, two RegistrationBox inputs and a button. The button disables
 * itself and posts the transfer box text as "TRANSFER" in a "member_transfer" message until
 * enableTransferButton makes it clickable again.
 */
package jp.gartador.bacchus.fragment.transfer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.RegistrationBox;

/**
 * Implements Runnable only so that onCreateView can hand this fragment to a Thread; run itself
 * just queues buildViews on the UI thread.
 */
public class TransferFragment extends AbstractCommonFragment implements Runnable {
    RelativeLayout rootView;
    RootActivityImpl rootActivity;
    DisplayMetrics displayMetrics;
    /**
     * Both boxes and transferButton stay null until the posted buildViews has run, so the getters
     * can return null before then.
     */
    RegistrationBox appHolderBox, transHolderBox;
    Button transferButton;

    public RegistrationBox getAppHolderBox() {
        return appHolderBox;
    }

    public RegistrationBox getTransHolderBox() {
        return transHolderBox;
    }

    /**
     * Needs rootView, rootActivity and displayMetrics already set and must run on the main thread.
     * Each call appends another full set of children and replaces the box and button fields.
     */
    public void buildViews() {
        LinearLayout   layoutContainer;

        layoutContainer = (LinearLayout) rootView.findViewById(R.id.transferView);

        // add title --------------------------
        TextView title;

        // Each size is a dp value converted to pixels and then scaled by getAccelX(). For example,
        // 40dp at density 2.0 is 80px, and an accel of 1.5 gives 120 after the cast truncates to
        // int.
        int title_height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics) * rootActivity.getAccelX());

        String titleText = getResources().getString(R.string.registration_trans_title);

        title = new TextView(getActivity());
        title.setTypeface(null, Typeface.BOLD);
        title.setBackgroundColor(Color.rgb(48,35,34));
        title.setTextColor(Color.WHITE);
        title.setTextSize(18 * rootActivity.getAccelX());
        title.setGravity(Gravity.CENTER);
        title.setText(titleText);
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                title_height));

        layoutContainer.addView(title);

        // add explain ----------------------
        LinearLayout.LayoutParams param;
        TextView explain;

        // COMPLEX_UNIT_PX returns its input unchanged, so spacing stays 0.02, used as letter
        // spacing in ems, and spacing2 stays 1.1, used as the line-spacing multiplier.
        float spacing  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        float spacing2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String explainText = getResources().getString(R.string.registration_trans_explain);

        explain = new TextView(getContext());
        explain.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21, so older devices keep the default letter
        // spacing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            explain.setLetterSpacing(spacing);
        }
        explain.setLineSpacing(0, spacing2);
        explain.setTextColor(Color.rgb(95, 95, 95));
        explain.setTextSize(12 * rootActivity.getAccelX());
        explain.setText(explainText);

        int margin_top    = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * rootActivity.getAccelX());
        int margin_left   = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getAccelX());
        int margin_right  = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getAccelX());
        int margin_bottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * rootActivity.getAccelX());

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin    = margin_top;
        param.leftMargin   = margin_left;
        param.rightMargin  = margin_right;
        param.bottomMargin = margin_bottom;

        explain.setLayoutParams(param);
        layoutContainer.addView(explain);

        // add register Holder box and image -----------
        InputFilter[] inputFilters;
        // The app holder box keeps at most seven characters, and the LengthFilter truncates longer
        // pasted text. Its input type brings up the numeric keyboard.
        int max_length = 7;
        inputFilters = new InputFilter[ 1 ];
        inputFilters[ 0 ] = new InputFilter.LengthFilter( max_length );
        String hint = getResources().getString(R.string.registration_trans_app_holder);

        appHolderBox = new RegistrationBox(getActivity());
        appHolderBox.addBox(hint, "");
        appHolderBox.getEditBox().setFilters(inputFilters);
        appHolderBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        appHolderBox.getEditBox().setTextSize((int)(32 * rootActivity.getAccelX()));
        // Each box loads its own font from assets on every build.
        appHolderBox.getEditBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        layoutContainer.addView(appHolderBox);


        hint = getResources().getString(R.string.registration_trans_trans_holder);
        transHolderBox = new RegistrationBox(getActivity());
        transHolderBox.addBox(hint, "");
        // The transfer box takes its character filtering from RegistrationBox's transfer filter
        // type rather than a local LengthFilter.
        transHolderBox.setTextFilter(RegistrationBox.InputFilterType.BOX_FILTER_TYPE_TRANSFER);
        transHolderBox.getEditBox().setTextSize((int)(32 * rootActivity.getAccelX()));
        transHolderBox.getEditBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Allerta-Regular.ttf"));
        layoutContainer.addView(transHolderBox);


        String buttomName = getResources().getString(R.string.registration_trans_button);

        transferButton = new Button(getActivity());
        transferButton.setBackgroundResource(R.drawable.transfer_button);
        transferButton.setTextColor(Color.rgb(48, 35, 34));
        transferButton.setTypeface(null, Typeface.BOLD);
        transferButton.setText(buttomName);

        // Gives 30dp above and below the button, scaled the same way as the title height.
        int    top_margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics ) * rootActivity.getAccelX());
        int bottom_margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics ) * rootActivity.getAccelX());

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity      = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        param.topMargin    = top_margin;
        param.leftMargin   = 0;
        param.bottomMargin = bottom_margin;

        transferButton.setLayoutParams(param);
        layoutContainer.addView(transferButton);

        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button)v;
                Bundle args;
                args  = new Bundle();
                //送信ボタンは使えないようにする
                button.setClickable( false );

                // The cast expects the edit box to hold a SpannableStringBuilder and would throw
                // ClassCastException for any other Editable.
                String transHolder = ((SpannableStringBuilder) transHolderBox.getEditBox().getText()).toString();

                // Empty text is replaced by a single space, so the "TRANSFER" entry is never an
                // empty string.
                if ( transHolder == null || transHolder.equals("") ){
                    transHolder = " ";
                }

                args.putString( "TRANSFER", transHolder );

                // Sent with the tag set in onCreate, so the receiver can tell that the message
                // came from this fragment.
                postMessageWithData(tag, "member_transfer", args);
            }
        });
    }

    //trans send button clickable
    public void enableTransferButton(){
        // Valid only after buildViews has run, because transferButton is null until then.
        transferButton.setClickable( true );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here, before any view exists, because the button's click handler reads it.
        tag = "TransferFragment";
        //親のActivityを取得します。
        rootActivity = (RootActivityImpl) getActivity();

        //デバイスの幅や高さの情報を取得します。
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        // 前回Viewを作成済みであれば、それを返す。
        if ( rootView != null ) {
            // Viewが既に親を持つ場合は親から取り除く
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if ( parent != null ) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        //前回viewなし→今回view構築
        if (rootView == null) {
            LayoutInflater _inflater;
            _inflater = this.getActivity().getLayoutInflater();

            //fragment_transferをRootViewとして使用する。
            rootView = (RelativeLayout) _inflater.inflate(R.layout.fragment_transfer,null);

            rootView.setBackgroundColor(Color.rgb(242,240,235));

            // Rendering is deferred: the thread only posts buildViews, so this method returns the
            // view before its children exist.
            Thread thread = new Thread( this );
            thread.start();
        }
        //view返す
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's static beaconActive flag whenever this fragment is destroyed.
        RootActivityImpl.beaconActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // transHolderBox is only set by the posted buildViews(), so a pause before that task runs
        // finds it still null.
        if (transHolderBox != null) {
            // Focuses the transfer box and then hides the soft keyboard through that box's window
            // token.
            transHolderBox.getEditBox().requestFocus();
            InputMethodManager inputMethodManager =(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(transHolderBox.getEditBox().getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // rootActivity is null only if onCreate has not run. In that case the menu and footer
        // setup is skipped.
        if (rootActivity != null) {
            //Fragment移動した場合はバックフラグクリアする
            rootActivity.clearBackFlag();

            //再接続回数リセット
            rootActivity.retryCount=0;

            //下部メニュー部制御項目をセット   show
            if( rootActivity.bottomMenuFragment != null ){
                // Each side's icon and action get the same code, so the icon shown matches what a
                // tap does.
                rootActivity.bottomMenuFragment.setLeftIcon(1);
                rootActivity.bottomMenuFragment.setLeftAction(1);
                rootActivity.bottomMenuFragment.setRightIcon(4);
                rootActivity.bottomMenuFragment.setRightAction(4);
            }

            if (rootActivity.footerFragment != null) {
                // The footer is hidden while this screen is shown, but only if the footer fragment
                // exists.
                rootActivity.setFooterFragmentVisible(false);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        // Any exception thrown while creating the handler or posting is caught and ignored.
        try {
            // A Handler on the main looper runs the posted task on the UI thread, which is the
            // only thread allowed to add views.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    buildViews();

                    // プログレス制御
                    rootActivity.showProgress(false);
                }
            });
        }
        catch( Exception e ){
        }
    }
}
