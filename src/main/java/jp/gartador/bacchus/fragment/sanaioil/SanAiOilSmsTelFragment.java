/*
 * Shows the screen where the user enters a mobile phone number as three digit groups (3, 4 and 4
 * digits) to request an SMS code. onCreate shows the progress indicator and turns on the
 * back-press block. onCreateView inflates the root layout and starts this Runnable, which waits
 * 400 ms and then builds the input content on the main thread. Every text change re-checks the
 * three lengths and turns the send button on or off. A click on the button sends the joined number
 * and the arguments through listener.sendEvent, and handleSmsResult later maps the reply to an OK
 * or NG dialog.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;

// SMS認証用の電話番号入力画面
public class SanAiOilSmsTelFragment extends AbstractCommonFragment implements Runnable, ListenerRegistry {

    //メンバ変数
	RelativeLayout rootLayout;			// ルートレイアウト
	/**
	 * Host activity, cast in onCreate. It supplies the text scale factor, the progress indicator,
	 * the back-block flag, the user info and the bottom menu.
	 */
	RootActivityImpl activity;
	/**
	 * Set to this in onCreate and passed to SendResultFragment.newInstance in showDialog.
	 */
	SanAiOilSmsTelFragment fragment;	// 自身

	/**
	 * Screen density used by every applyDimension call to turn dp into pixels; at density 2.0, 30
	 * dp becomes 60 px.
	 */
	DisplayMetrics metrics;

	/**
	 * The three digit-group fields stay null until buildContent runs on the main thread, so any
	 * method that reads them must run after the delayed build.
	 */
	public EditText phone_first_edit;
	public EditText phone_middle_edit;
    public EditText phone_last_edit;
    SendButton send_button;
    /**
     * True only when the fields hold exactly 3, 4 and 4 digits; recomputed by
     * updateSendButtonState.
     */
    boolean ready;

	Resources res;				//リソースバンドル
	/**
	 * Read from the IS_COME_FROM_WEB argument in onActivityCreated, then forwarded both in the
	 * send request and in the OK log event.
	 */
	boolean comeFromWeb = false;

    public boolean isShowing = false;
    /**
     * Read from the API_SMS_PARAM argument and passed through unchanged in the send request
     * bundle.
     */
    String apiSmsParam = "";


    /**
     * Runs on the main thread from the Runnable posted in run(). It adds the title, the
     * explanation, the label row, the bordered input frame and the send button to container_view,
     * in that order, so each view goes below the one before it.
     */
    private void buildContent() {
        int margin;
        int margin2;

        // scroll view内のコンテナにコンテンツを生成する
        ScrollView sv = (ScrollView) this.rootLayout.findViewById(R.id.scroll_view);
        LinearLayout contentLayout = (LinearLayout) sv.findViewById(R.id.container_view);

        // コンテンツ
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30 , metrics);

        TextView title = new TextView(getActivity());
        title.setText( res.getString( R.string.sanaioil_sms_tel_text) );
        // Text sizes are scaled by the activity's getAccelX factor; with a factor of 1.5 the title
        // gets (int)27.0 = 27 sp.
        title.setTextSize( (int) ( 18.0f * activity.getAccelX() ) );
        title.setTextColor( Color.rgb(34 , 34 ,34) );
        title.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_title.gravity = Gravity.CENTER_HORIZONTAL;
        lp_title.topMargin = margin;

        title.setLayoutParams( lp_title );
        contentLayout.addView( title );


        // 説明
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 , metrics);
        TextView message = new TextView( getActivity() );
        message.setText(res.getString(R.string.sanaioil_sms_tel_explain_text));
        message.setTextSize( (int) ( 13.0f * activity.getAccelX() ) );
        message.setTextColor( Color.rgb(34, 34, 34 ) );
        message.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp_message = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_message.gravity = Gravity.CENTER_HORIZONTAL;
        lp_message.topMargin = margin;

        message.setLayoutParams(lp_message);

        contentLayout.addView(message);


        // 電話番号タイトル行
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        // 電話番号タイトル
        LinearLayout picktug = new LinearLayout(getActivity());
        picktug.setOrientation(LinearLayout.HORIZONTAL);
        picktug.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams lp_pickup = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lp_pickup.topMargin = margin;
        // margin is reused. The 30 dp value is already stored as the row's top margin, and 24 dp
        // now becomes its left margin.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);

        lp_pickup.leftMargin = margin;
        picktug.setLayoutParams(lp_pickup);


        // 電話番号タイトル
        TextView tel_num = new TextView(getActivity());
        tel_num.setText( res.getString(R.string.sanaioil_sms_tel_num_text) );
        tel_num.setTextSize(16.0f * this.activity.getAccelX());
        tel_num.setTextColor( Color.rgb(34, 34, 34 ) );
        tel_num.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp_tel_num = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        tel_num.setLayoutParams(lp_tel_num);

        picktug.addView(tel_num);


        // ハイフン抜きのみ
        TextView tel_only = new TextView( getActivity() );
        tel_only.setText( res.getString( R.string.sanaioil_sms_tel_only_text) );
        tel_only.setTextSize( 13.0f * this.activity.getAccelX() );
        tel_only.setTextColor( Color.rgb(183 , 183, 183) );

        LinearLayout.LayoutParams lp_tel_only = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,
                ViewGroup.LayoutParams.WRAP_CONTENT );

        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

        lp_tel_only.leftMargin = margin;

        tel_only.setLayoutParams(lp_tel_only);

        picktug.addView(tel_only);


        contentLayout.addView(picktug);

        // フレーム
        int margin_top;

        // This 68 dp height is shared by the border frame and all three EditTexts, so each field
        // fills the frame vertically.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, metrics);

        FrameLayout frameTel = new FrameLayout(getActivity());
        frameTel.setBackgroundResource(R.drawable.layout_border);

        LinearLayout.LayoutParams lp_frameTel = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT ,
                height );

        lp_frameTel.topMargin = margin_top;
        // Left and right margins get the same 20 dp value from a single chained assignment.
        lp_frameTel.leftMargin = lp_frameTel.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        lp_frameTel.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        frameTel.setLayoutParams(lp_frameTel);

        contentLayout.addView( frameTel );

        // 電話番号入力
        LinearLayout telLayout = new LinearLayout(getActivity());
        telLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams ll_telLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll_telLayout.gravity = Gravity.CENTER_VERTICAL;
        ll_telLayout.weight = 1f;

        frameTel.addView(telLayout);

        // Background is removed so that only the frame's border drawable shows around the digits.
        phone_first_edit = new EditText( getActivity());
        phone_first_edit.setBackground(null);
        phone_first_edit.bringToFront();
        phone_first_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phone_first_edit.setGravity(Gravity.CENTER);
        phone_first_edit.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
        // Font size is 32 scaled by getAccelX, truncated to int, then divided by the activity's
        // touchStartY value as it stands.
        phone_first_edit.setTextSize( ( (int) ( 32.0f * activity.getAccelX() ) )/ activity.touchStartY );
        phone_first_edit.setTypeface( Typeface.SANS_SERIF , Typeface.BOLD );
        phone_first_edit.setSingleLine();
        phone_first_edit.setEnabled(true);
        phone_first_edit.setMaxLines(1);
        // The first field is limited to 3 characters. The same array is filled with a 4-character
        // filter further down and passed to the other two fields.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(3);
        phone_first_edit.setFilters(filters);

        phone_first_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // When the third digit is typed, focus jumps to the middle field so the user can
                // keep typing without tapping.
                if (text.length() >= 3) {
                    phone_middle_edit.requestFocus();
                }
                // Runs on every change, deletions included, so the button turns off again as soon
                // as a field drops below its required length.
                updateSendButtonState();
            }
        });

        // The first field has a fixed 87 dp width and no weight. The middle and last fields use 97
        // dp with weight 1.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 87, metrics);

        LinearLayout.LayoutParams lp_num = new LinearLayout.LayoutParams(width, height);

        phone_first_edit.setLayoutParams(lp_num);

        telLayout.addView(phone_first_edit);

        //　区切り文字
        telLayout.addView( createDivideLong() );

        phone_middle_edit = new EditText( getActivity());
        phone_middle_edit.setBackground(null);
        phone_middle_edit.bringToFront();
        phone_middle_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phone_middle_edit.setGravity(Gravity.CENTER);
        phone_middle_edit.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
        phone_middle_edit.setTextSize( ( (int) ( 32.0f * activity.getAccelX() ) )/ activity.touchStartY );
        phone_middle_edit.setTypeface( Typeface.SANS_SERIF , Typeface.BOLD );
        phone_middle_edit.setSingleLine();
        phone_middle_edit.setEnabled(true);
        phone_middle_edit.setMaxLines(1);
        // Slot 0 of the shared array now holds a 4-character limit, which the middle and last
        // fields use.
        filters[0] = new InputFilter.LengthFilter(4);
        phone_middle_edit.setFilters(filters);
        phone_middle_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // When the fourth digit is typed, focus moves to the last field. The last field
                // has no such jump because nothing follows it.
                if (text.length() >= 4) {
                    phone_last_edit.requestFocus();
                }
                updateSendButtonState();
            }
        });

        int width2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 97, metrics);

        LinearLayout.LayoutParams lp_num2 = new LinearLayout.LayoutParams(width2, height);
        // The middle and last fields share this one LayoutParams object, so any change to it
        // affects both.
        lp_num2.weight = 1f;

        phone_middle_edit.setLayoutParams(lp_num2);

        telLayout.addView(phone_middle_edit);

        //　区切り文字
        telLayout.addView(createDivideLong());

        //電話(後)

        phone_last_edit = new EditText(getActivity());
        phone_last_edit.setBackground(null);
        phone_last_edit.bringToFront();
        phone_last_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phone_last_edit.setGravity(Gravity.CENTER);
        phone_last_edit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        phone_last_edit.setTextSize(((int) (32.0f * activity.getAccelX())) / activity.touchStartY);
        phone_last_edit.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        phone_last_edit.setSingleLine();
        phone_last_edit.setEnabled(true);
        phone_last_edit.setMaxLines(1);
        // Gets the same array as the middle field, whose slot holds the 4-character limit set
        // above.
        phone_last_edit.setFilters(filters);
        phone_last_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only re-checks the button state; no focus move happens after the final group.
                updateSendButtonState();
            }
        });


        phone_last_edit.setLayoutParams(lp_num2);

        telLayout.addView(phone_last_edit);

        // send_button must be assigned before setLabel runs, because setLabel calls
        // send_button.setState.
        send_button = new SendButton(getActivity());

        // setAction must come before setLabel. Setting a click listener makes a view clickable,
        // and the setState(false) call at the end of setLabel turns that off again until all
        // groups are complete.
        send_button.setAction(0);
        send_button.setLabel(res.getString(R.string.sanaioil_sms_send_text));

        contentLayout.addView(send_button);

    }

    /**
     * Builds a 15 x 3 dp dark bar, centred vertically, that is placed between the digit groups
     * like a hyphen.
     */
    private LinearLayout createDivideLong() {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        LinearLayout divide = new LinearLayout(getActivity());

        divide.setOrientation(LinearLayout.HORIZONTAL);
        divide.setBackgroundColor(Color.rgb(34, 34, 34));

        LinearLayout.LayoutParams lp_divide = new LinearLayout.LayoutParams(width, height);
        lp_divide.gravity = Gravity.CENTER_VERTICAL;

        divide.setLayoutParams(lp_divide);

        return divide;
    }

    /**
     * Empties all three fields and refreshes the button, which ends up disabled. It needs
     * buildContent to have run already, or the fields are still null.
     */
    public void clearInputs() {
        phone_first_edit.setText("");
        phone_middle_edit.setText("");
        phone_last_edit.setText("");

        updateSendButtonState();
    }

    /**
     * Opens SendResultFragment as a dialog in a new transaction, tagged with this fragment's tag,
     * and keeps a reference in the dialog field.
     */
    private void showDialog( SendResultFragment.DialogType dialogType ) {

        FragmentManager fm = getActivity().getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        dialog = SendResultFragment.newInstance( fragment );
        dialog.dialogType = dialogType;
        // Not cancelable, so back presses and outside taps do not close it; the user must use the
        // dialog itself.
        dialog.setCancelable( false );
        dialog.show( ft, this.tag);
    }

    SendResultFragment dialog;

    /**
     * Turns the three field lengths into the ready flag and the button state. For example "090",
     * "1234" and "567" leave ready false; a fourth digit in the last field makes it true.
     */
    private void updateSendButtonState() {
        ready = false;
        // The length filters cap each field at its maximum, so "equal to" here means the field is
        // full.
        if(phone_first_edit.getText().length() == 3 &&
                phone_middle_edit.getText().length() == 4 &&
                phone_last_edit.getText().length() == 4) {
            ready = true;
        }
        send_button.setState( ready );
    }

    /**
     * Callback for the dialog. Only the tel-send-OK type logs the move_sanaioil_sms_code event,
     * carrying comeFromWeb; any other type does nothing.
     */
    @Override
    public void addListener(SendResultFragment.DialogType dialogType) {
        if( dialogType == SendResultFragment.DialogType.DialogTypeTelSendOK) {
            Bundle bundle = new Bundle();
            bundle.putBoolean( "IS_COME_FROM_WEB", comeFromWeb );
            listener.logEvent( this.tag , "move_sanaioil_sms_code", bundle);
        }
    }

    /**
     * Only the exact string "OK" selects the OK dialog; any other value, including "ok" or an
     * empty string, selects NG. A null response throws at equals.
     */
    public void handleSmsResult(String resultResponse) {
        SendResultFragment.DialogType dialogType = resultResponse.equals("OK")
                ? SendResultFragment.DialogType.DialogTypeTelSendOK : SendResultFragment.DialogType.DialogTypeTelSendNG;
        showDialog(dialogType);
    }

    /**
     * Send button built from a FrameLayout wrapping a coloured LinearLayout. Clickability and
     * colour together show whether sending is allowed.
     */
    public class SendButton extends FrameLayout {

        boolean enabled = false;
        LinearLayout contentLayout;
        /**
         * Blue is used when enabled and light grey when disabled; both are applied to the inner
         * contentLayout, not to the frame itself.
         */
        int enabledColor = Color.rgb(77, 128, 255);
        int disabledColor = Color.rgb(212, 212, 212);

        public SendButton(Context context) {
            super(context);
        }


        /**
         * Creates the inner layout with 20 dp side margins and a 50 dp height, adds the centred
         * bold white label, and then forces the disabled state. It must run before any setState
         * call, because setState uses contentLayout.
         */
        public void setLabel( String label ) {
            contentLayout = new LinearLayout(getContext());
            contentLayout.setBackgroundColor(disabledColor);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);

            ViewGroup.LayoutParams lp_layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height );
            ((LinearLayout.LayoutParams) lp_layout).leftMargin = margin;
            ((LinearLayout.LayoutParams) lp_layout).rightMargin = margin;

            contentLayout.setLayoutParams(lp_layout);

            TextView tv = new TextView( getContext() ) ;
            tv.setTypeface( null, Typeface.BOLD );
            tv.setTextColor( Color.rgb(255, 255, 255 ) );
            tv.setTextSize((int) (15.0f * activity.getAccelX()) );
            tv.setText( label );
            tv.setGravity(Gravity.CENTER);

            ViewGroup.LayoutParams lp_tv = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT );
            ((LinearLayout.LayoutParams) lp_tv).weight = 1;
            ((LinearLayout.LayoutParams) lp_tv).gravity = Gravity.CENTER;

            tv.setLayoutParams( lp_tv );
            contentLayout.addView( tv );

            addView(contentLayout);
            // Starts disabled, because the fields are empty when the button is built.
            send_button.setState( false );
        }

        /**
         * Registers the click handler. Only action 0 does anything, and that is the value
         * buildContent passes.
         */
        public void setAction( final int action ) {
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows progress before the request is sent. The activity is expected to hide
                    // it and to deliver the result through handleSmsResult.
                    if( action == 0 ) {
                        activity.showProgress( true );

                        // Joins the groups with no separators; "090", "1234" and "5678" become
                        // "09012345678".
                        String number = phone_first_edit.getText().toString() +
                                            phone_middle_edit.getText().toString() +
                                            phone_last_edit.getText().toString();

                        Bundle bundle = new Bundle();
                        bundle.putString("telephone", number);
                        // The user number is zero-padded to at least 7 digits, so 4321 becomes
                        // "0004321".
                        bundle.putString("mobile_number", String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));
                        bundle.putBoolean( "IS_COME_FROM_WEB", comeFromWeb );
                        bundle.putString("API_SMS_PARAM", apiSmsParam);
                        // Sent under the tag "SanAiOilSmsTelFragment", with the number, the padded
                        // user number and both values taken from the arguments.
                        listener.sendEvent(tag, "request_sanaioil_api_sms_tel", bundle);
                    }
                }
            });
        }

        /**
         * Stores the flag and updates both the clickability and the background colour of the
         * shared send_button.
         */
        public void setState( boolean state ) {
            // ステータス変更
            this.enabled = state;

            // 入力状態によりボタンの色を変更
            if( this.enabled ){
                // Clickable false stops the click listener from firing, so a click cannot send an
                // incomplete number.
                send_button.setClickable(true);
                contentLayout.setBackgroundColor( enabledColor );
            }else{
                send_button.setClickable(false);
                contentLayout.setBackgroundColor( disabledColor );
            }
        }
    }

	//フラグメントがアクティビティに追加されたとき
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		//必ずコールすること
		super.onActivityCreated(savedInstanceState);

        // Defaults are reset first, so a missing argument bundle still means "not from web" with
        // an empty parameter.
        comeFromWeb = false;
        apiSmsParam = "";
        Bundle args = getArguments();
        if( args != null ) {
            comeFromWeb = args.getBoolean("IS_COME_FROM_WEB", false);
            apiSmsParam = args.getString("API_SMS_PARAM", "");
        }

        // 戻るボタンのコールバック処理
		OnBackPressedDispatcher dispatcher = this.activity.getOnBackPressedDispatcher();
		// this：LifecycleOwner、callback：OnBackPressedCallback()
		dispatcher.addCallback(this, new OnBackPressedCallback( this.activity.sanAiOilBackBlocked) {
			// The callback is created enabled only if sanAiOilBackBlocked is already true.
			// onCreate sets that flag, so back presses are swallowed here. The callback is bound
			// to this fragment's lifecycle through the LifecycleOwner argument.
			@Override
			public void handleOnBackPressed() {
				// なにもしない（閉じない）
			}
		});
	}

	//フラグメントが作成された時
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//必ずコールすること
		super.onCreate(savedInstanceState);
		// Used as the event tag for sendEvent and logEvent and as the dialog's fragment tag.
		this.tag = "SanAiOilSmsTelFragment";

		// ルートアクティビティ保存
		activity = (RootActivityImpl) this.getActivity();

		// Set before onActivityCreated reads it, so the back callback starts out enabled.
		if (activity != null) activity.sanAiOilBackBlocked = true;		//戻るボタンに制限をかける

		//リソースバンドルオブジェクト作成
		res = this.getActivity().getResources();

		//プログレスを表示する
		activity.showProgress(true);

		// Must be set before buildContent runs, because every dp conversion there depends on it.
		metrics = getActivity().getResources().getDisplayMetrics();
        fragment = this;
	}

	//フラグメントの画面を作る
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//画面がすでに表示されていた時
		if( this.rootLayout != null ){

			// A View can have only one parent, so a kept root layout is detached from its old
			// container before it is returned again.
			ViewGroup parent = (ViewGroup)this.rootLayout.getParent();

			if ( parent != null ) {
				//親から削除する。
				parent.removeView(this.rootLayout);
			}

			//保存しておいたViewをセット
			return this.rootLayout;
		}

		// レイアウト未生成時のみ実行
        if( this.rootLayout == null ){
	        // レイアウトを取得
	        this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate( R.layout.fragment_sanaioil_sms_tel, null );

	        //背景を白に
			rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));

			//遅延してコンテンツを生成する
			new Thread(this).start();
        }

		// Returned right away. The content inside it is filled in later, on the main thread, by
		// the delayed build.
		return this.rootLayout;
	}

	//フラグメントが終了する直前
	@Override
	public void onDestroy() {
		// Clears the back block so other screens get normal back handling again.
		if ( activity != null ) activity.sanAiOilBackBlocked = false;		//戻るボタンの制限を解除

		// Removing the views and setting the field to null makes the pending build in run() skip
		// buildContent if this fragment is destroyed during the 400 ms wait.
		if( rootLayout != null ){
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		//必ずコールすること
		super.onDestroy();
	}

	//フラグメントが一時停止状態になった時
	@Override
	public void onPause() {
		super.onPause();
	}


	//フラグメントが表示された時
	@Override
	public void onResume() {
		//必ずコールすること
		super.onResume();

        if(this.activity != null) {
            //FC遷移フラグクリア
            this.activity.clearBackFlag();
            // Resets the activity's retry counter each time this screen comes to the front.
            this.activity.retryCount = 0;


            if (this.activity.bottomMenuFragment != null) {
                //左ボタン設定
                this.activity.bottomMenuFragment.setLeftIcon(3);
                //左ボタン動作設定
                this.activity.bottomMenuFragment.setLeftAction(3);
                //右ボタン設定
                this.activity.bottomMenuFragment.setRightIcon(4);
                //右ボタン動作設定
                this.activity.bottomMenuFragment.setRightAction(4);

                //タイトル表示
                int text_size = (int) (18.0f * this.activity.getAccelX());

                // Shows the SMS title in the bottom menu in the same blue as the enabled send
                // button, scaled by getAccelX.
                this.activity.bottomMenuFragment.showMessage(res.getString(R.string.sanaioil_sms_title),
                        text_size, Color.rgb(77, 128, 255), true );
            }

			// チケットタイマーを非表示
			if( activity.footerFragment != null){
				// Hides the footer only when it exists.
				this.activity.setFooterFragmentVisible(false);
			}
        }
	}

	//フラグメントが開始状態になった時
	@Override
	public void onStart() {
		//必ずコールすること
		super.onStart();
	}

	@Override
	public void run() {
	 	try {
            // Runs on the worker thread started in onCreateView; only the wait happens off the
            // main thread.
            Thread.sleep( 400 );
            // Views must be changed on the main thread, so the build is posted to the main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                    // rootLayout is null once onDestroy has run, which skips the
                                    // build for a screen that is gone.
                                    if( rootLayout != null ) buildContent();

                                    // Hides the progress that onCreate showed, whether or not the
                                    // build ran.
                                    activity.showProgress(false);
        						}
			});
	 	} catch (Exception e) {}
	}
}
