/*
 * Builds the transfer code screen: a title bar, an input box prefilled with the user's current
 * transfer code, an explanation text and a change button. onCreateView inflates the layout once
 * and starts a thread whose only job is to post buildViews to the main looper, so the views are
 * added after the empty layout is returned. buildViews also opens the soft keyboard on the box
 * once it is attached, and onPause hides it again. onResume sets the bottom menu to left 1 and
 * right 2 and hides the footer each time the screen returns.
 */
package jp.gartador.bacchus.fragment.setting;

import android.app.Activity;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.RegistrationBox;

/**
 * Transfer code setting Fragment.
 *
 */
public class TransferSettingFragment extends AbstractCommonFragment implements Runnable {

	/** The root layout. */
	RelativeLayout rootView;

	/** The root activity. */
	RootActivityImpl rootActivity;

	/** The btn change code. */
	Button btnChangeCode;

	/** The display metrics. */
	DisplayMetrics displayMetrics;

	/**
	 * Created by buildViews; it stays null until the posted build has run, which onPause checks
	 * for.
	 */
	RegistrationBox transfer_box;

	/**
	 * Returns null if called before buildViews has run.
	 */
	public RegistrationBox getEditBox(){
		return transfer_box;
	}


	/**
	 * Builds the views of this screen.
	 */
	public void buildViews(){

		//root_layout
		LinearLayout rLayout = (LinearLayout)rootView.findViewById(R.id.transferView);


		//create Title ChangeCode
		String textTitleChangeCode =getResources().getString(R.string.change_code_title);
		Context textTitleContext = getActivity();
		TextView textTitle = new TextView(textTitleContext);
		//Bold Title ChangeCode
		textTitle.setTypeface(null, Typeface.BOLD);
		//init param
		textTitle.setBackgroundColor(Color.rgb(48, 35, 34));
		textTitle.setTextColor(Color.WHITE);
		textTitle.setTextSize(18 * rootActivity.getAccelX());
		textTitle.setGravity(Gravity.CENTER);

		textTitle.setText(textTitleChangeCode);
		// Each size is dp converted to pixels and then multiplied by getAccelX: 40 dp at density
		// 2.0 and accel 1.5 gives 120 px.
		int transferBoxHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,displayMetrics) * rootActivity.getAccelX());

		LinearLayout.LayoutParams lParamTransferBox = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, transferBoxHeight);
		textTitle.setLayoutParams(lParamTransferBox);
		rLayout.addView(textTitle);

		//create Editbox
		Context contextEditbox = getActivity();
		transfer_box = new RegistrationBox(contextEditbox);
		transfer_box.addBox("","");
		transfer_box.setTextFilter(RegistrationBox.InputFilterType.BOX_FILTER_TYPE_TRANSFER);
		transfer_box.getEditBox().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		transfer_box.getEditBox().setTextSize((int)(32 * rootActivity.getAccelX()));
		transfer_box.getEditBox().setTypeface(Typeface.createFromAsset(
				getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
		// Prefilled with the current code from the activity's userInfo, which must be set by this
		// point.
		transfer_box.getEditBox().setText(rootActivity.userInfo.getTransferCode());

		int editLeftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,displayMetrics) * rootActivity.getAccelX());
		FrameLayout.LayoutParams fParamT = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		fParamT.leftMargin = editLeftMargin;
		transfer_box.getEditBox().setLayoutParams(fParamT);

		// titleMarginTop is used as the box height and titleMarginBottom as its top margin.
		int titleMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,displayMetrics) * rootActivity.getAccelX());
		int titleMarginBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,displayMetrics) * rootActivity.getAccelX());

		LinearLayout.LayoutParams lParamT = new LinearLayout.LayoutParams(
				(int)(rootActivity.getTouchX()*0.95),titleMarginTop);
		lParamT.gravity = Gravity.CENTER_HORIZONTAL;

		lParamT.topMargin = titleMarginBottom;
		transfer_box.setLayoutParams(lParamT);

		rLayout.addView(transfer_box);

		//textview Information ChangeCode
		float setLetterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f,displayMetrics);
		float setLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f,displayMetrics);
		String textInformationChangeCode =getResources().getString(R.string.change_code_explain);
		Context context = getContext();
		TextView textInformation = new TextView(context);
		textInformation.setTypeface(null, Typeface.BOLD);

		// setLetterSpacing exists only from API 21, so older devices keep the default spacing.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			textInformation.setLetterSpacing(setLetterSpacing);
		}

		textInformation.setLineSpacing(0f,setLineSpacing);

		textInformation.setTextColor(Color.rgb(239,59,50));
		textInformation.setTextSize(12 * rootActivity.getAccelX());
		textInformation.setText(textInformationChangeCode);
		int information_top = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,displayMetrics) * rootActivity.getAccelX());
		int information_left = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,displayMetrics) * rootActivity.getAccelX());
		int information_right = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,displayMetrics) * rootActivity.getAccelX());
		int information_bottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,displayMetrics) * rootActivity.getAccelX());

		LinearLayout.LayoutParams lParamInformation = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		lParamInformation.topMargin = information_top;
		lParamInformation.leftMargin = information_left;
		lParamInformation.rightMargin =information_right;
		lParamInformation.bottomMargin = information_bottom;

		textInformation.setLayoutParams(lParamInformation);

		rLayout.addView(textInformation);

		//button
		String textBtnChangeCode =getResources().getString(R.string.change_code_button);
		Context contextBtn = getActivity();
		btnChangeCode = new Button(contextBtn);
		btnChangeCode.setBackgroundResource(R.drawable.changetrans_button);
		btnChangeCode.setTextColor(Color.WHITE);
		btnChangeCode.setTypeface(null, Typeface.BOLD);
		btnChangeCode.setText(textBtnChangeCode);

		int buttonHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,displayMetrics) * rootActivity.getAccelX());
		int btn_margin_bottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,displayMetrics) * rootActivity.getAccelX());

		LinearLayout.LayoutParams lParamBtn = new LinearLayout.LayoutParams(
				(int)(rootActivity.getTouchX()*0.8), LayoutParams.WRAP_CONTENT);
		lParamBtn.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		lParamBtn.leftMargin = 0;
		lParamBtn.bottomMargin = btn_margin_bottom;
		btnChangeCode.setLayoutParams(lParamBtn);

		rLayout.addView(btnChangeCode);

		//set click event
		btnChangeCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;
				Bundle param = new Bundle();
				// The button is made clickable again as soon as sendEvent returns.
				button.setClickable(false);
				listener.sendEvent(tag, "change_transcode", null);
				button.setClickable(true);
			}
		});

		// Posted to the box so that it runs after the box is attached and has a window token; the
		// keyboard is forced open and focus moves to the box.
		transfer_box.getEditBox().post(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputMethodManager =
						(InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

				inputMethodManager.toggleSoftInputFromWindow(
						transfer_box.getEditBox().getApplicationWindowToken(),
						InputMethodManager.SHOW_FORCED, 0);
				//フォーカスをセットする
				transfer_box.getEditBox().requestFocus();
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "SettingTransferFragment";

		rootActivity = ((RootActivityImpl) this.getActivity());

		displayMetrics = getActivity().getResources().getDisplayMetrics();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no container the fragment has no UI, and nothing is built.
		if (container == null) {
			return null;
		}
		// A kept rootView is detached from its old parent and returned without rebuilding, because
		// a view can have only one parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		// When no view is kept, the view is inflated and built, whether or not state is restored.
		if (rootView == null) {
			// The layout is returned empty; the started thread posts buildViews, which fills it on
			// a later main-thread pass.
			rootView = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_transfer, null);
			rootView.setBackgroundColor(Color.rgb(242, 240, 235));
			new Thread(this).start();
		}
		return rootView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		rootActivity.beaconActive = false;
	}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//nothing to do
	}


	@Override
	public void onPause() {
		super.onPause();
		// transfer_box is set only by buildViews; if onPause runs before the posted build, there
		// is no keyboard to hide.
		if (transfer_box == null) {
			return;
		}
		transfer_box.getEditBox().requestFocus();
		InputMethodManager inputMethodManager =
				(InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				transfer_box.getEditBox().getApplicationWindowToken(), 0);

	}

	@Override
	public void onResume() {
		super.onResume();
		if(rootActivity != null){
			rootActivity.clearBackFlag();
			// Each return resets retryCount to 0 and fixes the bottom menu, whatever the previous
			// screen had set.
			rootActivity.retryCount =0;
			if(rootActivity.bottomMenuFragment != null){
				rootActivity.bottomMenuFragment.setLeftIcon(1);
				rootActivity.bottomMenuFragment.setLeftAction(1);
				rootActivity.bottomMenuFragment.setRightIcon(2);
				rootActivity.bottomMenuFragment.setRightAction(2);
			}

			if(rootActivity.footerFragment != null){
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

	/**
	 * Runnable.
	 */
	@Override
	public void run() {
		try {
			// The thread only posts, so buildViews always runs on the main thread, after
			// onCreateView has returned the layout.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					buildViews();
				}
			});
		}
		catch (Exception e) {

		}
	}
}
