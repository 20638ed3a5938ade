/*
 * Builds and shows a member card screen: a card image, then either one card-number input or four
 * stacked ones (chosen by activity.multipleCardNumbers), then a button. onCreate captures the host
 * activity, resources and member id and shows the progress indicator. onCreateView inflates an
 * empty layout and starts a thread on this Runnable, which waits 400 ms and then posts
 * buildCardView to the main thread, where the progress indicator is also hidden. Each input, on
 * Enter, stores its number in activity.userInfo and sends an "update_card_number" message.
 * onResume sets the bottom menu's side icons and actions from the navigation values or from
 * memberId. All images are decoded from files under SessionPrefs' common URL path and scaled by
 * the activity's getAccelX factor.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * run is the body of the background thread started in onCreateView; the class's own TextWatcher
 * methods are empty, because each input gets its own watcher instead.
 */
public class MemberCardFragment2 extends AbstractCommonFragment implements TextWatcher, Runnable{

	/**
	 * Layout inflated in onCreateView; onDestroy clears it and sets it to null, and the task
	 * posted from run checks for null before building into it.
	 */
	RelativeLayout rootView;
	/**
	 * Host activity cast once in onCreate; read from the main-thread task posted by run and from
	 * every input listener.
	 */
	RootActivityImpl activity;
	Resources resources;
	/**
	 * Read from the "MEMBER_ID" argument; a value of 1 picks left icon 0 and right icon 2 in
	 * onResume, and any other value picks 3 and 4, when no navigation value overrides them.
	 */
	int memberId;
	/**
	 * Used only when the activity has a single card number; inputs 2 to 5 are used only in the
	 * four-number mode.
	 */
	EditText  cardNumberInput1;
	EditText  cardNumberInput2;
	EditText  cardNumberInput3;
	EditText  cardNumberInput4;
	EditText  cardNumberInput5;

	/**
	 * Vertical step between the four number rows, set in buildCardView to 16.1% of getTouchX; for
	 * a touchX of 1000 it is 161 pixels.
	 */
	int rowSpacing = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Sent as the sender name with every "update_card_number" message posted from the key
		// listeners.
		tag="MemberCardFragment";

		// activity, resources and memberId are assigned on a first creation and also when a new
		// instance is restored from saved state, so onResume can set the footer in both cases.
		if (savedInstanceState == null || activity == null) {

			// Throws ClassCastException if the host activity is not a RootActivityImpl.
			activity = (RootActivityImpl) this.getActivity();

			resources = getActivity().getResources();

			// The matching showProgress(false) runs in the task that run posts once the card is
			// built.
			activity.showProgress(true);

			// getArguments must be non-null here; a Bundle without the key yields 0, which takes
			// the non-1 footer branch.
			memberId = getArguments().getInt("MEMBER_ID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is inflated and filled on a first creation or when no layout exists yet, as
		// after a restore. The view returned here is still empty; its contents are added later,
		// on the main thread, by run().
		if (savedInstanceState == null || rootView == null) {
			// Inflated with no parent, so the root's own layout attributes from the XML are not
			// applied.
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
			rootView.setBackgroundColor(Color.rgb(243, 240, 235));
			// The thread only delays and posts; all view work happens on the main thread.
			Thread thread = new Thread(this);
			thread.start();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {

		//システム破棄時の処理
		if(rootView !=null) {
			// Removing the built views and dropping the reference also stops a build that is still
			// pending from the posted task.
			rootView.removeAllViews();
			rootView =null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();

		// activity is null only if onCreate skipped the assignment, for example on a restore where
		// it was never set.
		if (activity != null) {
			//戻るフラグの解除
			activity.clearBackFlag();

			//リトライカウントを1にする
            activity.retryCount = 1;

			// フッターアイコン設定
			if(activity.bottomMenuFragment != null){
				// A non-negative leftNavigation overrides the memberId choice for side 0;
				// rightNavigation does the same for side 1 below.
				if (leftNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
					activity.bottomMenuFragment.setSideAction(leftNavigation, 0);

				} else {
					if (this.memberId == 1) {
						activity.bottomMenuFragment.setLeftIcon(0);
						activity.bottomMenuFragment.setLeftAction(0);
					} else {
						activity.bottomMenuFragment.setLeftIcon(3);
						activity.bottomMenuFragment.setLeftAction(3);
					}
				}
				if (rightNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
					activity.bottomMenuFragment.setSideAction(rightNavigation, 1);

				} else {
					if (this.memberId == 1) {
						activity.bottomMenuFragment.setRightIcon(2);
						activity.bottomMenuFragment.setRightAction(2);
					} else {
						activity.bottomMenuFragment.setRightIcon(4);
						activity.bottomMenuFragment.setRightAction(4);
					}
				}
			}

			// メイン画面の更新
			if (activity.footerFragment != null) {
				// The main footer is refreshed and then hidden while this screen shows the bottom
				// menu instead.
				activity.footerFragment.selectAll();
				activity.setFooterFragmentVisible(false);
			}
		}

	}

	/**
	 * Runs on the thread started in onCreateView; any exception, including an interrupted sleep,
	 * is swallowed and then nothing is posted, so the progress indicator stays visible.
	 */
	public void run() {

		try {
			// サブスレッド
			Thread.sleep(400);
			// A Handler on the main looper is needed because the views may only be changed on the
			// UI thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable buildTask = new Runnable() {
				public void run() {

					// This must run before the progress indicator is hidden, so the finished card
					// is in place when the progress view disappears. It is skipped once onDestroy
					// has dropped the layout.
					if (rootView != null) {
						buildCardView();
					}

					// プログレス非表示
					activity.showProgress(false);

					// フッターメニュー、ヘッダ表示
					if (activity != null){
						if (activity.bottomMenuFragment != null){
							activity.setHeaderVisible(true);
						}
					}
				}
			};

			mainHandler.post(buildTask);

		} catch(Exception e) {
		
		}
	}


	/**
	 * Adds children to member_card_frame in a fixed order, card image, number frame, button, so
	 * they stack top to bottom; it must run on the main thread after rootView has been inflated.
	 */
	public void buildCardView() {

		//--- img size調整用値
		float accel = activity.getAccelX() * activity.getAccelY();

		// The frame is found inside scrollView1, so the whole card scrolls when it is taller than
		// the screen.
		LinearLayout lay = (LinearLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.member_card_frame);

		//--- 会員証イメージ
		String cardImagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card_mv.png";

		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded;
		// this card image is shown at full width and is not rescaled.
		Bitmap imageBitmap = BitmapFactory.decodeFile(new File(cardImagePath).getAbsolutePath());

		FragmentActivity ctx = MemberCardFragment2.this.getActivity();

		ImageView img = new ImageView(ctx);
		img.setImageBitmap(imageBitmap);
		img.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		lay.addView(img);

		//--- 会員番号入力枠 ---//
		if (activity.multipleCardNumbers){

			// Example: a touchX of 1000 gives 161 pixels between row tops before the per-row base
			// offsets below.
			rowSpacing = (int)(activity.getTouchX()* 0.161);

			ctx = MemberCardFragment2.this.getActivity();
			FrameLayout frame = new FrameLayout(ctx);

			String frameImagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()+ "member/member_card_number-4.png";
			// The four-row frame uses its own image, scaled by accelX like the single-row one.
			imageBitmap = BitmapFactory.decodeFile(new File(frameImagePath).getAbsolutePath());

			// Scaling is skipped at a factor of exactly 1; with accelX 1.5 a 600x400 bitmap
			// becomes 900x600.
			if (activity.getAccelX() != 1.0f) {
				imageBitmap = CommonUtils.scaleBitmap(imageBitmap, activity.getAccelX() * imageBitmap.getWidth(), activity.getAccelX() * imageBitmap.getHeight());
			}

			ctx = MemberCardFragment2.this.getActivity();
			ImageView frameImage = new ImageView(ctx);
			frameImage.setImageBitmap(imageBitmap);

			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Top and bottom margins both come from accel; an accel of 1.8 gives 90 pixels each.
			lparam.bottomMargin = lparam.topMargin = (int) (50 * accel);

			frame.setLayoutParams(lparam);
			frame.addView(frameImage);

			//--- 入力枠
			String numberHint = resources.getString(R.string.member_cardnumber_hint);

			ctx = MemberCardFragment2.this.getActivity();
			// Second number, drawn in the first row; in a FrameLayout each later child sits above
			// the frame image added earlier.
			cardNumberInput2 = new EditText(ctx);

			// setBackground exists only from API 16 (Jelly Bean), so older devices use
			// setBackgroundDrawable; a null background lets the frame image show through the
			// field.
			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberInput2.setBackgroundDrawable(null);
			} else {
				cardNumberInput2.setBackground(null);
			}

			cardNumberInput2.bringToFront();
			cardNumberInput2.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Empty fields show the hint at 13 times accelX, truncated; filled fields switch to 32
			// times accelX, so accelX 1.5 gives 19 and 48 sp.
			cardNumberInput2.setTextSize(((int) (13 * activity.getAccelX())));
			cardNumberInput2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cardNumberInput2.setHint(numberHint);
			cardNumberInput2.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberInput2.setSingleLine();
			cardNumberInput2.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberInput2.setEnabled(true);
			cardNumberInput2.setMaxLines(1);

			InputFilter[] filterArray = new InputFilter[1];
			// Limits the entry to at most 20 characters.
			filterArray[0] = new InputFilter.LengthFilter(20);
			cardNumberInput2.setFilters(filterArray);

			cardNumberInput2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

			// A saved number is shown at once in the large text size; a null or empty saved value
			// leaves the hint showing.
			if (activity.userInfo.getCardNumber2() != null && activity.userInfo.getCardNumber2().length() > 0){
				cardNumberInput2.setText(activity.userInfo.getCardNumber2());
				cardNumberInput2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberInput2.setTextSize(((int) (32 * activity.getAccelX())));
			}

			// Switches between the hint size and the entry size whenever the text becomes empty or
			// non-empty; gravity is the same in both branches.
			cardNumberInput2.addTextChangedListener(new TextWatcher(){

				public void beforeTextChanged(CharSequence s, int start, int before, int count) {
					// 文字変更前
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// 文字変更中
				}

				public void afterTextChanged(Editable s){
					// 文字変更後
					String txt = cardNumberInput2.getText().toString();

					if (txt == null || txt.equals("") ) {
						cardNumberInput2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 13
						cardNumberInput2.setTextSize(((int) (13 * activity.getAccelX())));
					} else {
						cardNumberInput2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 32
						cardNumberInput2.setTextSize(((int) (32 * activity.getAccelX())));
					}
				}
			});

			// Only the key-down of Enter is handled and consumed; every other key returns false so
			// normal typing proceeds.
			cardNumberInput2.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// イベント取得条件
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						//キーボード閉じる
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
								0);

						String enteredNumber = cardNumberInput2.getText().toString();
						if (enteredNumber != null
								&& !enteredNumber.equals("")) {
							// A non-empty entry replaces the stored number and the message carries
							// no data, so the receiver must read the number back from userInfo.
							activity.userInfo.setCardNumber2(enteredNumber);
							postMessageWithData(tag,
									"update_card_number",
									null);
						} else {
							if (activity.userInfo.getCardNumber2() != null
									&& activity.userInfo.getCardNumber2().length() >0
									) {
								// An emptied field gets the stored number back; setText also fires
								// the watcher above, and the size is then set to the large value
								// again.
								cardNumberInput2.setText(activity.userInfo.getCardNumber2());
								cardNumberInput2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
								cardNumberInput2.setTextSize(((int) (32 * activity.getAccelX())));
							}
						}
						return true;
					}
					return false;
				}
			});

			// Each row is touchX wide and 15.55% of touchX tall, right-aligned; for touchX 1000
			// that is 1000 by 155 pixels with the top at 155.
			FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams((int) (activity.getTouchX()), (int) (activity.getTouchX() * 0.1555));

			inputParams.gravity = Gravity.RIGHT;
			inputParams.topMargin = (int) (activity.getTouchX() * 0.155);

			cardNumberInput2.setLayoutParams(inputParams);

			// The right padding keeps right-aligned digits inside the frame art; for touchX 1000
			// it is 46 pixels.
			cardNumberInput2.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);

			frame.addView(cardNumberInput2);

			ctx = MemberCardFragment2.this.getActivity();
			// Third number, second row; its setup mirrors input 2 except for the top margin and
			// the userInfo field it reads and writes.
			cardNumberInput3 = new EditText(ctx);

			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberInput3.setBackgroundDrawable(null);
			} else {
				cardNumberInput3.setBackground(null);
			}
			cardNumberInput3.bringToFront();
			cardNumberInput3.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberInput3.setTextSize((int) (13 * activity.getAccelX()));
			cardNumberInput3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cardNumberInput3.setHint(numberHint);
			cardNumberInput3.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberInput3.setSingleLine();
			cardNumberInput3.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberInput3.setEnabled(true);
			cardNumberInput3.setMaxLines(1);

			filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(20);
			cardNumberInput3.setFilters(filterArray);

			// ヒント用
			cardNumberInput3.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf"));

			// テキスト有
			if (activity.userInfo.getCardNumber3() != null
					&& activity.userInfo.getCardNumber3().length() > 0) {

				cardNumberInput3.setText(activity.userInfo.getCardNumber3());
				cardNumberInput3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberInput3.setTextSize(((int) (32 * activity.getAccelX())));
			}

			cardNumberInput3.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,int before, int count) {
					// 文字変更前
				}

				public void onTextChanged(CharSequence s, int start,int before, int count) {
					// 文字変更中
				}

				public void afterTextChanged(Editable s) {
					// 文字変更後
					String txt = cardNumberInput3.getText().toString();

					if (txt == null || txt.equals("") ) {

						cardNumberInput3.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 13
						cardNumberInput3.setTextSize(((int) (13 * activity.getAccelX())));
					} else {
						cardNumberInput3.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 32
						cardNumberInput3.setTextSize(((int) (32 * activity.getAccelX())));
					}
				}
			});

			cardNumberInput3.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// イベント取得条件
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

						//キーボード閉じる
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
								0);
						//--- テキスト取得
						String enteredNumber = cardNumberInput3.getText().toString();
						if (enteredNumber != null
								&& !enteredNumber.equals("")) {
							//会員情報に記載
							activity.userInfo.setCardNumber3(enteredNumber);
							postMessageWithData(tag,
									"update_card_number",
									null);
						} else {
							// テキスト有
							if (activity.userInfo.getCardNumber3() != null
									&& activity.userInfo.getCardNumber3().length() > 0
									) {
								cardNumberInput3.setText(activity.userInfo.getCardNumber3());
								cardNumberInput3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
								cardNumberInput3.setTextSize(((int) (32 * activity.getAccelX())));
							}
						}
						return true;
					}
					return false;
				}
			});

			inputParams = new FrameLayout.LayoutParams((int) (activity.getTouchX()), (int) (activity.getTouchX() * 0.1555));

			inputParams.gravity = Gravity.RIGHT;
			// Base offset 0.154 plus one row step; for touchX 1000 the top is 154 + 161 = 315.
			inputParams.topMargin = (int) (activity.getTouchX() * 0.154) + rowSpacing;

			cardNumberInput3.setLayoutParams(inputParams);

			cardNumberInput3.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);

			frame.addView(cardNumberInput3);

			ctx = MemberCardFragment2.this.getActivity();
			// Fourth number, third row, set up the same way and stored in userInfo's card number
			// 4.
			cardNumberInput4 = new EditText(ctx);

			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberInput4.setBackgroundDrawable(null);
			} else {
				cardNumberInput4.setBackground(null);
			}

			cardNumberInput4.bringToFront();
			cardNumberInput4.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberInput4.setTextSize((int) (13 * activity.getAccelX()));
			cardNumberInput4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cardNumberInput4.setHint(numberHint);
			cardNumberInput4.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberInput4.setSingleLine();
			cardNumberInput4.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberInput4.setEnabled(true);
			cardNumberInput4.setMaxLines(1);

			filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(20);
			cardNumberInput4.setFilters(filterArray);

			// ヒント用
			cardNumberInput4.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),	"fonts/OSP-DIN.ttf"));
			// テキスト有
			if (activity.userInfo.getCardNumber4() != null
					&& activity.userInfo.getCardNumber4().length() > 0
					) {
				cardNumberInput4.setText(activity.userInfo.getCardNumber4());
				cardNumberInput4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberInput4.setTextSize( ((int) (32 * activity.getAccelX())));
			}

			cardNumberInput4.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,int before, int count) {
					// 文字変更前
				}

				public void onTextChanged(CharSequence s, int start,int before, int count) {
					// 文字変更中
				}

				public void afterTextChanged(Editable s) {
					// 文字変更後
					String txt = cardNumberInput4.getText().toString();

					if (txt == null || txt.equals("")) {

						cardNumberInput4.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 13
						cardNumberInput4.setTextSize(((int) (13 * activity.getAccelX())));
					} else {
						cardNumberInput4.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 32
						cardNumberInput4.setTextSize(((int) (32 * activity.getAccelX())));
					}

				}
			});

			cardNumberInput4.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// イベント取得条件
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						//キーボード閉じる
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
								0);

						//--- テキスト取得
						String enteredNumber = cardNumberInput4.getText().toString();
						if (enteredNumber != null
								&& !enteredNumber.equals("")) {

							activity.userInfo.setCardNumber4(enteredNumber);
							postMessageWithData(tag,
									"update_card_number",
									null);
						} else {
							// テキスト有
							if (activity.userInfo.getCardNumber4() != null
									&& activity.userInfo.getCardNumber4().length() > 0
									) {
								cardNumberInput4.setText(activity.userInfo.getCardNumber4());
								cardNumberInput4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
								cardNumberInput4.setTextSize(((int) (32 * activity.getAccelX())));
							}
						}
						return true;
					}
					return false;
				}
			});

			inputParams = new FrameLayout.LayoutParams((int) (activity.getTouchX()), (int) (activity.getTouchX() * 0.1555));

			inputParams.gravity = Gravity.RIGHT;
			// Base offset 0.152 plus two steps; for touchX 1000 the top is 152 + 322 = 474, so the
			// shrinking base makes the rows 160, 159 and 159 pixels apart.
			inputParams.topMargin = (int) (activity.getTouchX() * 0.152) + rowSpacing * 2;

			cardNumberInput4.setLayoutParams(inputParams);

			cardNumberInput4.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);

			frame.addView(cardNumberInput4);


			ctx =  MemberCardFragment2.this.getActivity();

			// Fifth number, fourth and last row, stored in userInfo's card number 5.
			cardNumberInput5 = new EditText(ctx);

			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberInput5.setBackgroundDrawable(null);
			} else {
				cardNumberInput5.setBackground(null);
			}

			cardNumberInput5.bringToFront();
			cardNumberInput5.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberInput5.setTextSize((int) (13 * activity.getAccelX()));
			cardNumberInput5.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
			cardNumberInput5.setHint(numberHint);
			cardNumberInput5.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberInput5.setSingleLine();
			cardNumberInput5.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberInput5.setEnabled(true);
			cardNumberInput5.setMaxLines(1);

			filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(20);
			cardNumberInput5.setFilters(filterArray);

			// ヒント用
			cardNumberInput5.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf"));

			// テキスト有
			if (activity.userInfo.getCardNumber5() != null
					&& activity.userInfo.getCardNumber5().length() > 0
					) {
				cardNumberInput5.setText(activity.userInfo.getCardNumber5());
				cardNumberInput5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberInput5.setTextSize(((int) (32 * activity.getAccelX())));
			}

			cardNumberInput5.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s,int start, int before, int count) {
					// 文字変更前
				}

				public void onTextChanged(CharSequence s,int start, int before, int count) {
					// 文字変更中
				}

				public void afterTextChanged(Editable s) {
					// 文字変更後
					String txt = cardNumberInput5.getText().toString();

					if (txt == null || txt.equals("")) {

						cardNumberInput5.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 13
						cardNumberInput5.setTextSize(((int) (13 * activity.getAccelX())));
					} else {
						cardNumberInput5.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 32
						cardNumberInput5.setTextSize(((int) (32 * activity.getAccelX())));
					}
				}
			});

			cardNumberInput5.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// イベント取得条件
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						//キーボード閉じる
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
								0);

						String enteredNumber = cardNumberInput5.getText().toString();
						if (enteredNumber != null
								&& !enteredNumber.equals("")) {

							activity.userInfo.setCardNumber5(enteredNumber);
							postMessageWithData(tag,
									"update_card_number",
									null);

						} else {
							// テキスト有
							if (activity.userInfo.getCardNumber5() != null
									&& activity.userInfo.getCardNumber5().length() > 0
									) {
								cardNumberInput5.setText(activity.userInfo.getCardNumber5());

								cardNumberInput5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
								cardNumberInput5.setTextSize(((int) (32 * activity.getAccelX())));
							}
						}
						return true;
					}

					return false;
				}
			});

			inputParams = new FrameLayout.LayoutParams( (int) (activity.getTouchX()), (int) (activity.getTouchX() * 0.1555));

			inputParams.gravity = Gravity.RIGHT;
			// Base offset 0.150 plus three steps; for touchX 1000 the top is 150 + 483 = 633.
			inputParams.topMargin = (int) (activity.getTouchX() * 0.150) + rowSpacing * 3;

			cardNumberInput5.setLayoutParams(inputParams);

			cardNumberInput5.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);

			frame.addView(cardNumberInput5);

			// The frame is added only after all four inputs, so it enters the card layout
			// complete.
			lay.addView(frame);

		}else{

			ctx = MemberCardFragment2.this.getActivity();
			FrameLayout frame = new FrameLayout(ctx);

			// The single-number mode uses a different frame image from the four-row mode.
			String frameImagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()	+ "member/member_card_number.png";
			imageBitmap = BitmapFactory.decodeFile((new File(frameImagePath)).getAbsolutePath());

			if (activity.getAccelX() != 1.0f) {
				imageBitmap = CommonUtils.scaleBitmap(imageBitmap, activity.getAccelX() * imageBitmap.getWidth(), activity.getAccelX() * imageBitmap.getHeight());
			}

			ctx = MemberCardFragment2.this.getActivity();
			ImageView frameImage = new ImageView(ctx);
			frameImage.setImageBitmap(imageBitmap);

			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparam.bottomMargin = lparam.topMargin = (int) (50 * accel);
			frame.setLayoutParams(lparam);
			frame.addView(frameImage);

			int frameHeight = imageBitmap.getHeight();

			String numberHint = resources
					.getString(R.string.member_cardnumber_hint);

			ctx = MemberCardFragment2.this.getActivity();
			// The only input in this mode; it sits at the same top offset as the first row of the
			// four-row mode.
			cardNumberInput1 = new EditText(ctx);

			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberInput1.setBackgroundDrawable(null);
			} else {
				cardNumberInput1.setBackground(null);
			}

			cardNumberInput1.bringToFront();
			cardNumberInput1.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberInput1.setTextSize((int) (13 * activity.getAccelX()));
			cardNumberInput1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cardNumberInput1.setHint(numberHint);
			cardNumberInput1.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberInput1.setSingleLine();
			cardNumberInput1.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberInput1.setEnabled(true);
			cardNumberInput1.setMaxLines(1);

			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(20);
			cardNumberInput1.setFilters(filterArray);

			cardNumberInput1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf"));

			if (activity.userInfo.getCardNumber1() != null
					&& activity.userInfo.getCardNumber1().length() > 0
					) {
				cardNumberInput1.setText(activity.userInfo.getCardNumber1());
				cardNumberInput1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberInput1.setTextSize(((int) (32 * activity.getAccelX())));
			}

			cardNumberInput1.addTextChangedListener(new TextWatcher(){
				public void beforeTextChanged(CharSequence s, int start, int before, int count) {
					// 文字変更前
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// 文字変更中
				}

				public void afterTextChanged(Editable s) {

					// 文字変更後
					String txt = cardNumberInput1.getText().toString();

					if(txt == null || txt.equals("")){

						cardNumberInput1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 13
						cardNumberInput1.setTextSize(((int) (13 * activity.getAccelX())));
					}else{
						cardNumberInput1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						//--- フォントサイズ 32
						cardNumberInput1.setTextSize(((int) (32 * activity.getAccelX())));
					}

				}

			});

			cardNumberInput1.setOnKeyListener(new View.OnKeyListener(){

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// イベント取得条件
					if( (event.getAction() == KeyEvent.ACTION_DOWN)
							   && (keyCode == KeyEvent.KEYCODE_ENTER) ){
						//キーボード閉じる
						InputMethodManager inputMethodManager=
								(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);

					 //--- テキスト取得
						 String enteredNumber = cardNumberInput1.getText().toString();

						 if(enteredNumber != null && !enteredNumber.equals("")){

							//会員情報に記載
							activity.userInfo.setCardNumber1(enteredNumber);
							postMessageWithData(tag,
												"update_card_number",
												 null);

						 }else{

							 // Here the stored number is written back without the non-empty check
							 // used by the four-row inputs.
							 cardNumberInput1.setText(activity.userInfo.getCardNumber1());
							 cardNumberInput1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							 cardNumberInput1.setTextSize(((int)( 32 * activity.getAccelX())));
						 }

					 return true;
					 }

					return false;
				}
			});

			FrameLayout.LayoutParams inputParams =
				new FrameLayout.LayoutParams(
						(int) (activity.getTouchX()),
						(int) (activity.getTouchX() * 0.1555));

			inputParams.gravity = Gravity.RIGHT;
			// Same offset as input 2; for touchX 1000 the field's top is 155 pixels below the
			// frame's top.
			inputParams.topMargin = (int) (activity.getTouchX() * 0.155);

			cardNumberInput1.setLayoutParams(inputParams);

			cardNumberInput1.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);

			frame.addView(cardNumberInput1);

			lay.addView(frame);
		}


		//--- ボタン ---//
		ImageButton numberButton = new ImageButton(MemberCardFragment2.this.getActivity());
		numberButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The button image also comes from the common URL path and, unlike the card image, is
		// scaled by accelX.
		String buttonImagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()+ "member/btn_card_number.png";
		Bitmap buttonBitmap = BitmapFactory.decodeFile((new File(buttonImagePath)).getAbsolutePath());
		if (activity.getAccelX() != 1.0f) {
			numberButton.setImageBitmap(CommonUtils.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * activity.getAccelX()
					, buttonBitmap.getHeight() * activity.getAccelX()));
		}else{
			numberButton.setImageBitmap(buttonBitmap);
		}

        // Same API 16 split as for the inputs; removing the background leaves only the image
        // visible.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			numberButton.setBackgroundDrawable(null);
        } else {
			numberButton.setBackground(null);
        }

		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lparam.leftMargin = 0;
		// Bottom margin scales with accel: an accel of 1.8 gives 86 pixels, truncated from 86.4.
		lparam.bottomMargin = (int)( 48 * accel);
		numberButton.setLayoutParams(lparam);

		lay.addView(numberButton);

		numberButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The language is read per appId on each click; the click only logs one of two
				// labels through logInfo.
				SessionPrefs preferences = SessionPrefs.getInstance(	getContext());
				String language = preferences.getLanguage(activity.appId);
				// && binds tighter than ||. So "ja" selects "move_member_old" only when
				// containerAppId is "237", while en, th, vi and zh_TW always select it. Any other
				// language goes to "move_member".
				if (activity.containerAppId.equals("237") && language.equals("ja")
							|| language.equals("en")
							|| language.equals("th")
							|| language.equals("vi")
							|| language.equals("zh_TW")) {
					logInfo("move_member_old");
				} else {
					logInfo("move_member");
				}
			}
		});
	}

	/**
	 * The three TextWatcher methods of the fragment itself do nothing; size switching happens in
	 * each input's own anonymous watcher.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
