/*
 * Builds a settings screen for moving an account. It shows a title, an explanation, the user's ID
 * as a zero-padded number, the transfer code (tapping it copies the code to the clipboard), a
 * button that logs an event, and a second explanation. onCreateView inflates the root layout and
 * starts a thread whose run only posts buildTransferView to the main looper, so the child views
 * are added after onCreateView has returned. The root layout is cached in a field and handed back
 * on later onCreateView calls, so buildTransferView runs at most once per fragment instance.
 * onResume resets flags on the host activity, sets up the bottom menu, hides the footer, and
 * refreshes the transfer code shown on screen.
 */
package jp.gartador.bacchus.fragment.settings;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.RegistrationBox;

/**
 * Implements Runnable only so that onCreateView can pass this fragment to a Thread. The thread
 * then schedules the view building back on the main thread.
 */
public class SettingTransferFragment extends AbstractCommonFragment implements Runnable {
	//ルートView
	RelativeLayout rootLayout = null;							//ルートレイアウト

	//フラグメントの親となるアクティビティを格納
	RootActivityImpl bacchusActivity = null;

	//表示で使用するディスプレイメトリック
	DisplayMetrics displayMetrics = null;

	/**
	 * メンバ変数宣言
	 */
	//ボタン宣言
	Button transferButton = null;

	// 登録ボックス
	RegistrationBox appHolderBox;
	/**
	 * Kept as a field so that onResume can rewrite its text after the screen is built. It stays
	 * null until buildTransferView has run.
	 */
	RegistrationBox transHolderBox;

	/**
	 * フラグメントのライフサイクル
	 */

	//フラグメント生成時に呼ばれる
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used as the event source when the transfer button logs its event.
		tag = "SettingTransferFragment";

		//アクティビティを取得
		bacchusActivity = (RootActivityImpl) this.getActivity();

		//ディスプレイメトリックを所得
		displayMetrics = getActivity().getResources().getDisplayMetrics();

	}

	//フラグメントに関連付いたViewが作成られたときに呼ばれる
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a container there is nowhere to attach the view, so no layout is inflated and
		// the build thread is never started.
		if( container == null ){
			//フラグメントをアタッチするviewが取得できなかった場合、何もせずnullを返す
			return null;
		}

		//すでにルートレイアウトが存在している場合には、そのルートレイアウトを利用する
		if( rootLayout != null ){
			//親が存在するときは、ビューツリーから削除
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			// A View can have only one parent. Re-adding the cached layout while it is still
			// attached to the old container would throw IllegalStateException, so it is detached
			// first.
			if( parent != null ){
				parent.removeView( rootLayout );
			}
			// Returning the cached layout skips the build thread, so the views added by the first
			// build are reused rather than duplicated.
			return rootLayout;
		}

		//ルートレイアウトが未作成の場合は、保存状態の有無に関わらず構築する
		if( rootLayout == null )
		{
			//フラグメントのレイアウトを設定
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_settingtransfer, null);
			// After setting the background, the build is handed to a new thread instead of running
			// inline. The layout returned here is therefore still empty, and it is filled by
			// buildTransferView once the main looper processes the posted task.
			rootLayout.setBackgroundColor(Color.rgb(242,240,235));
			//画面の構築をメインスレッドに登録
			new Thread(this).start();
		}


		// The layout built above is returned, whether or not there is saved state.
		return rootLayout;
	}
	//フラグメントがアクティビティに関連づけられた時に呼ばれる
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		//フラグを初期化
		if( bacchusActivity != null ) {
			//バックフラグを初期化
			bacchusActivity.clearBackFlag();
			// Resets the retry counter on the host activity each time this screen becomes visible.
			bacchusActivity.retryCount = 0;
			//ボトムメニューが表示されている場合、ボタン表示を変更
			//「ホーム」ボタンを押せる状態にする
			if( bacchusActivity.bottomMenuFragment != null ){
				bacchusActivity.bottomMenuFragment.setLeftIcon( 1 );
				bacchusActivity.bottomMenuFragment.setLeftAction( 1 );
				//QRコード利用可能ボタンを押せる状態にする
				bacchusActivity.bottomMenuFragment.setRightIcon( 2 );
				bacchusActivity.bottomMenuFragment.setRightAction( 2 );
			}
			//「利用券」画面の時
			if( bacchusActivity.footerFragment != null ) {
				bacchusActivity.setFooterFragmentVisible( false );
			}

			//引継ぎボタン押下直後の戻った際に、引継ナンバーを更新する
			if( transHolderBox != null ){
				// The first onResume can run before the posted build task, in which case
				// transHolderBox is still null and this step is skipped. buildTransferView sets
				// the same transfer code itself.
				transHolderBox.getTextBox().setText(bacchusActivity.userInfo.getTransferCode());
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
	public void onDestroy() {
		// Assumes bacchusActivity was set in onCreate. If getActivity had returned null there,
		// this line would throw NullPointerException.
		super.onDestroy();
		//ビーコンを切る
		bacchusActivity.beaconActive = false;
	}

	/**
	 * Runs on the background thread started in onCreateView. It only posts work, because views may
	 * be created and attached only on the main thread. Any exception while posting is ignored.
	 */
	public void run(){
	    try{
	    	//メインスレッドに処理を登録
	    	Handler mainHandler = new Handler(Looper.getMainLooper());
	    	mainHandler.post(new Runnable(){
		      @Override
		      public void run(){
		    	  //引き継ぎ画面の作成
		    	  buildTransferView();

		      }
	    	});

		}catch(Exception e){}
	  }

	/**
	 * buildTransferView()
	 *
	 * 引き継ぎ画面のUIのレイアウト
	 */
	public void buildTransferView(){
		//表示に使用するView資源の取得
		LinearLayout transferView = (LinearLayout)rootLayout.findViewById(R.id.transferView);

		/* タイトルの表示 */
		//文字列　タイトル
		String appTitle = getResources().getString(R.string.transcode_change_title);
		// Views are appended to transferView in build order, which is also their top-to-bottom
		// order on screen.
		TextView titleLabel = new TextView(getActivity());
		titleLabel.setTypeface(null,Typeface.BOLD);
		titleLabel.setBackgroundColor(Color.rgb(48, 35, 34));
		titleLabel.setTextColor(Color.WHITE);
		titleLabel.setTextSize(18 * bacchusActivity.getAccelX());
		titleLabel.setGravity(Gravity.CENTER);
		titleLabel.setText(appTitle);
		// Converts 43 dp to pixels and then scales the result by getAccelX. For example, at
		// density 2.0 with getAccelX 1.0 the height is 86 px, and the cast truncates any fraction.
		int titleHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, displayMetrics) * bacchusActivity.getAccelX());;
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,titleHeight);
		titleLabel.setLayoutParams(titleParams);
		transferView.addView(titleLabel);

		/* 説明文表示 */

		//文字のスペースを狭くする
		float dim;
		float lineSpace;
		// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so dim is 0.02 and
		// lineSpace is 1.1. dim is used as letter spacing in ems and lineSpace as a line height
		// multiplier.
		dim = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) 0.02, displayMetrics);
		lineSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) 1.1, displayMetrics);

		//文字列　説明文
		String explainText = getResources().getString(R.string.registration_trans_explain);

		TextView ticketExplainLabel = new TextView(getContext());
		ticketExplainLabel.setTypeface(null,Typeface.BOLD);
		// setLetterSpacing exists only from API 21, so older devices keep the default spacing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			ticketExplainLabel.setLetterSpacing(dim);
		}
		ticketExplainLabel.setLineSpacing(0, lineSpace);
		ticketExplainLabel.setTextColor(Color.rgb(95,95,95));
		ticketExplainLabel.setTextSize(12 * bacchusActivity.getAccelX());
		ticketExplainLabel.setText(explainText);

		// Margins follow the same scaling as the title. For example, 15 dp at density 3.0 with
		// getAccelX 1.0 gives 45 px top and bottom, and 10 dp gives 30 px left and right.
		int MarginTop = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * bacchusActivity.getAccelX());
		int MarginLeft = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * bacchusActivity.getAccelX());
		int MarginRight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * bacchusActivity.getAccelX());

		int MarginBottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * bacchusActivity.getAccelX());

		LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		explainParams.topMargin = MarginTop;
		explainParams.leftMargin = MarginLeft;
		explainParams.rightMargin = MarginRight;
		explainParams.bottomMargin = MarginBottom;

		ticketExplainLabel.setLayoutParams(explainParams);

		transferView.addView(ticketExplainLabel);

		/* アプリの引継ナンバー */

		//ユーザー情報ボックス名称
		String appHolderText = getResources().getString(R.string.registration_trans_app_holder);
		//引継ナンバーの表示
		String appNum = "";
		// A null or empty user ID leaves appNum as an empty string. Otherwise the ID is parsed and
		// zero-padded to at least 7 digits, so "123" becomes "0000123", while "12345678" keeps all
		// 8 digits. An ID that is not a valid int makes Integer.valueOf throw
		// NumberFormatException.
		if( bacchusActivity.userInfo.getUserId() != null && bacchusActivity.userInfo.getUserId().length() > 0 ){
			String tmpTranscode = String.format("%1$07d", Integer.valueOf(bacchusActivity.userInfo.getUserId()));
			appNum =  tmpTranscode;
		}
		appHolderBox = new RegistrationBox(getActivity());
		appHolderBox.addBox(appHolderText, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
		// The float size is cast to int before use, so 32 × 1.3 = 41.6 becomes 41.
		appHolderBox.getTextBox().setTextSize((int)(32.0f * bacchusActivity.getAccelX()));
		// createFromAsset loads the font from the app's assets on each call. The two boxes each
		// load their own font file.
		appHolderBox.getTextBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
		appHolderBox.getTextBox().setText(appNum);

		transferView.addView(appHolderBox);

		/* 移行先の引継ナンバー */

		String transHolderText = getResources().getString(R.string.registration_trans_trans_holder);
		transHolderBox = new RegistrationBox(getActivity());
		transHolderBox.addBox(transHolderText, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
		transHolderBox.getTextBox().setTextSize((int)(32.0f * bacchusActivity.getAccelX()));
		transHolderBox.getTextBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
		// This is the initial value only; onResume overwrites it with the current transfer code
		// each time the fragment resumes.
		transHolderBox.getTextBox().setText(bacchusActivity.userInfo.getTransferCode());
		// On tap, the text currently shown in the box is read and placed on the system clipboard
		// as the primary clip, labelled "text_data". It replaces whatever the clipboard held
		// before.
		transHolderBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//自身ユーザーコードがクリップボードにコピーされる
				//クリップボードに格納するItemの作成
				ClipData.Item item = new ClipData.Item(transHolderBox.getTextBox().getText());

				//MIMETYPEの作成
				String[] mimeType = new String[1];
				mimeType[0] = ClipDescription.MIMETYPE_TEXT_URILIST;

				//クリップボードに格納するClipDataオブジェクト
				ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
				//クリップボードにデータを格納
				ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(cd);

			};
		});
		transferView.addView(transHolderBox);

		/* 移行ボタン */
		String buttonTitle = getResources().getString(R.string.transcode_change_button);
		//引き継ぎボタン
		transferButton = new Button(getActivity());
		transferButton.setBackgroundResource(R.drawable.transfer_button);
		transferButton.setTextColor(Color.rgb(48, 35, 34));
		transferButton.setTypeface(null,Typeface.BOLD);
		transferButton.setText(buttonTitle);

		// Unlike the other margins, the button margins are not multiplied by getAccelX. For
		// example, 30 dp at density 2.0 is 60 px on any device with that density.
		int buttonTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		int buttonBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		LinearLayout.LayoutParams transferButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// The button uses WRAP_CONTENT width, so CENTER places it horizontally within the vertical
		// LinearLayout.
		transferButtonParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		transferButtonParams.topMargin = buttonTopMargin;
		transferButtonParams.leftMargin = 0;
		transferButtonParams.bottomMargin = buttonBottomMargin;
		transferButton.setLayoutParams(transferButtonParams);
		transferView.addView(transferButton);

		transferButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				//ボタンを押せない状態にする
				Button button1 = (Button)v;
				// Clickability is turned off and back on within the same call, around the logEvent
				// call, which reports "move_changetrans" under this fragment's tag.
				button1.setClickable(false);

				//引き継ぎボタンで画面遷移する
				listener.logEvent(tag, "move_changetrans", null);

				//ボタンを押せる状態にする
				button1.setClickable(true);
			};
		});

		//文字列　説明文
		String transfer_explainText = getResources().getString(R.string.setting_transfer_explain);

		TextView trans_ticketExplainLabel = new TextView(getContext());
		trans_ticketExplainLabel.setTypeface(null,Typeface.BOLD);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			trans_ticketExplainLabel.setLetterSpacing(dim);
		}
		trans_ticketExplainLabel.setLineSpacing(0, lineSpace);
		// This second explanation copies the first one's spacing, size and margins, differing only
		// in its red text color and its string.
		trans_ticketExplainLabel.setTextColor(Color.rgb(239,59,50));
		trans_ticketExplainLabel.setTextSize(12 * bacchusActivity.getAccelX());
		trans_ticketExplainLabel.setText(transfer_explainText);

		int trans_MarginTop = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * bacchusActivity.getAccelX());
		int trans_MarginLeft = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * bacchusActivity.getAccelX());
		int trans_MarginRight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * bacchusActivity.getAccelX());

		int trans_MarginBottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * bacchusActivity.getAccelX());

		LinearLayout.LayoutParams trans_explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		trans_explainParams.topMargin = trans_MarginTop;
		trans_explainParams.leftMargin = trans_MarginLeft;
		trans_explainParams.rightMargin = trans_MarginRight;
		trans_explainParams.bottomMargin = trans_MarginBottom;

		trans_ticketExplainLabel.setLayoutParams(trans_explainParams);

		// As the last view added, it appears below the transfer button.
		transferView.addView(trans_ticketExplainLabel);
	}
}
