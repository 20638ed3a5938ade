/*
 * Builds one row of a registration form as a FrameLayout. addBox places a title label at left and,
 * at right, either an editable EditText or a read-only TextView; date rows also get an arrow
 * image. addDropdown attaches a hidden DialogSpinner that the read-only TextView opens, and the
 * chosen item is copied into that TextView. setValue fills a date row, and setTextFilter limits
 * what the edit field accepts. Sizes come from the activity's getTouchX and getAccelX values and
 * from a background image file whose height sets the row height.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class RegistrationBox extends FrameLayout {

	public enum BoxType {
		REGISTRATIONBOX_TEXTBOX,  // 編集不可のテキスト表示
		REGISTRATIONBOX_EDITBOX,  // 編集可能なところ
		REGISTRATIONBOX_DATEBOX  // 編集不可で矢印を表示するところ
	}

	public enum InputFilterType {
		BOX_FILTER_TYPE_NONE,		//フィルターなし
		BOX_FILTER_TYPE_TRANSFER,	//振込番号フィルター　英数字６桁以内
		BOX_FILTER_TYPE_NUMBER		//数字フィルター
	}

	/**
	 * Each addBox call creates only one of editBox and textBox, chosen by box type; the other
	 * stays null.
	 */
	private EditText editBox;		// 編集できるボックス
	private TextView textBox;		// 選択肢ボックス
	private ImageView dateArrow;	// 生年月日のアローボタン
	private String sendDate;
	/**
	 * Set by a tap on textBox and cleared by the first selection callback after it, so only a
	 * selection that follows a tap changes the text.
	 */
	private boolean awaitingSelection = false;
	@SuppressWarnings("unused")
	private boolean dirty = false;
	private DialogSpinner spinner;
	DisplayMetrics metrics;
	RootActivityImpl activity;
	String deviceModel;

	public RegistrationBox(Context context) {
		super(context);
		// The context must be a RootActivityImpl, which supplies userInfo, the size values and the
		// application context for SessionPrefs.
		activity = ((RootActivityImpl)context);
		deviceModel = Build.MODEL;
	}

	/**
	 * Needs textBox and dateArrow, so only a DATEBOX row may call it. The text is shown only when
	 * the activity's userInfo has a non-empty birthday, and sendDate takes that birthday rather
	 * than the DoB argument. textBox is disabled in every case.
	 */
	public void setValue(String DoB) {
		// 生年月日のみ日付選択ダイアログからの戻り値をセットする
		if(!activity.userInfo.getBirthday().equals("")) {
			// 日付文字列の表示
			textBox.setText(DoB);
			// 生年月日のアローを隠す
			dateArrow.setVisibility(View.INVISIBLE);
			sendDate = activity.userInfo.getBirthday();
		}
		// テキストボックスは非活性にする
		textBox.setEnabled(false);
	}

	public void addBox(String title, String hint) {
		addBox(title, hint, BoxType.REGISTRATIONBOX_EDITBOX, false);
	}

	/**
	 * A terms-agreement row gets no background and takes a fixed height chosen by screen value
	 * instead of the background image's height.
	 */
	public void addBox(String title, String hint, BoxType type, boolean isTermsAgree) {
		int textPadding;
		// 同意チェックは背景取り外す
		if(!isTermsAgree){
			this.setBackgroundResource(R.drawable.favorite_table_bg);
		}
		metrics = getContext().getResources().getDisplayMetrics();
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3.5f, metrics);

		/*** 項目名設定 start ***/
		TextView itemTxt = new TextView(getContext());

		itemTxt.setTextColor(Color.rgb(187, 187, 187));
		itemTxt.setTypeface(null, Typeface.BOLD);
		itemTxt.setTextSize(14*activity.getAccelX());
		itemTxt.setGravity(Gravity.CENTER_VERTICAL);
		itemTxt.setText(title);

		int personalMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
		// The title takes 0.33 of getTouchX and the value box 0.667, so together they span about
		// the full width; e.g. at 1080 they are 356 and 720 pixels.
		FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
				(int)(0.33 * activity.getTouchX()),
				LayoutParams.MATCH_PARENT);
		// 縦方向中央・左寄せ
		titleParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		titleParams.leftMargin = personalMargin;
		itemTxt.setLayoutParams(titleParams);

		addView(itemTxt);
		/*** 項目名設定 end ***/

		/*** メインEditBox設定 start ***/

		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3.5f, metrics);
		// EDITBOX gives a free text field; TEXTBOX and DATEBOX give a read-only TextView that
		// addDropdown or setValue fills.
		if(type == BoxType.REGISTRATIONBOX_EDITBOX) {
			// 即時編集可能なところ
			textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
			editBox = new EditText(getContext());
			editBox.setBackground(null);
			editBox.setTypeface(null, Typeface.BOLD);
			editBox.setInputType(InputType.TYPE_CLASS_TEXT);
			// 文字サイズ
			editBox.setTextSize(textSize);
			editBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// ヒント
			editBox.setHint(hint);
			// 文字を省略 末尾...
			editBox.setEllipsize(TextUtils.TruncateAt.END);
			// シングルライン
			editBox.setSingleLine();
			// ヒントカラー
			editBox.setHintTextColor(Color.rgb(210, 210, 210));
			//文字色
			editBox.setTextColor(Color.rgb(48, 45, 34));
			// 活性にする
			editBox.setEnabled(true);
			// editbox内の最大行はsingle line
			editBox.setMaxLines(1);
			editBox.setPadding(0, 10, textPadding, 0);

			// 座標
			FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams((int)(0.667 * activity.getTouchX()), LayoutParams.WRAP_CONTENT);
			boxParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			editBox.setLayoutParams(boxParams);
			addView(editBox);
		} else {
			// 編集不可能なところ
			textBox = new TextView(getContext());
			textBox.setBackground(null);
			textBox.setTextSize(activity.getAccelX()*14);
			textBox.setTypeface(null, Typeface.BOLD);
			textBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			textBox.setHint(hint);
			textBox.setEllipsize(TextUtils.TruncateAt.END);
			textBox.setSingleLine();
			textBox.setHintTextColor(Color.rgb(210, 210, 210));
			textBox.setTextColor(Color.rgb(48, 45, 34));
			textBox.setEnabled(true);
			textBox.setMaxLines(1);

			// テキストビューの右マージンを設ける
			textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);

			// 位置
			FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
					(int)(0.667 * activity.getTouchX()),
					LayoutParams.MATCH_PARENT);
			boxParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// Keeps the text 10dp from the right edge; e.g. at density 3 that is 30 pixels.
			boxParams.rightMargin = textPadding;
			textBox.setLayoutParams(boxParams);
			addView(textBox);

			/*** メインEditBox設定 end ***/

			/*** 編集不可能な画像設定 ***/

			//日付ボックスのみ矢印表示
			if(type == BoxType.REGISTRATIONBOX_DATEBOX) {
				String imageUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png";
				Bitmap btmap = BitmapFactory.decodeFile(new File(imageUrl).getAbsolutePath());
				if(activity.getAccelX() != 1.0f ){
					btmap = CommonUtils.scaleBitmap(btmap, btmap.getWidth() * activity.getAccelX(), btmap.getHeight() * activity.getAccelX());
				}

				dateArrow = new ImageView(getContext());
				dateArrow.setImageBitmap(btmap);

				int bWidth = btmap.getWidth();
				int bHeight = btmap.getHeight();
				FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(bWidth, bHeight);
				arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				//間隔の調整
				arrowParams.rightMargin = (int)(40*activity.getAccelX());
				dateArrow.setLayoutParams(arrowParams);
				addView(dateArrow);
			}

			/*** 編集不可能な画像設定 ***/
		}

		// 背景画像
		String imageUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png";
		// Decoded even for terms rows, because its scaled height is the default row height.
		Bitmap btmap = BitmapFactory.decodeFile(new File(imageUrl).getAbsolutePath());
		if(activity.getAccelX() != 1.0f ){
			btmap = CommonUtils.scaleBitmap(btmap, btmap.getWidth() * activity.getAccelX(), btmap.getHeight() * activity.getAccelX());
		}

		// BOXの高さ
		float lineHeight = (float)btmap.getHeight();

		// 同意チェックボックスの場合は画面幅ごとに高さを決める
		if(isTermsAgree) {
			lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49f, metrics);
			if(activity.getTouchX() == 480f) {
				lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.5f, metrics);
			} else if(activity.getTouchX() == 720f) {
				lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, metrics) / activity.touchStartY;
			} else if(activity.getTouchX() == 768f) {
				lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51.5f, metrics) / activity.touchStartY;
			} else if(activity.getTouchX() == 1080f) {
				lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.5f, metrics) / activity.touchStartY;
			} else if(activity.getTouchX() >= 1440f && activity.getTouchX() <= 1600f) {
				lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.5f, metrics) / activity.touchStartY;
			}
		}

		// The row spans the full width, and its height is the computed lineHeight cast to int.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)lineHeight));
	}

	// 同意チェックボックスの場合
	public void addBox(String title, String hint, boolean isTermsAgree) {
		addBox(title, hint, BoxType.REGISTRATIONBOX_EDITBOX, isTermsAgree);
	}

	/**
	 * Call this after addBox with a non-edit type, since it hooks textBox; the spinner stays
	 * invisible and only the dialog it opens is seen.
	 */
	public void addDropdown(String title, final ArrayList<String> items) {
		spinner = CommonUtils.createListView(getContext(), items);
		spinner.setTitle(title);

		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The same listener is registered twice, so one pick may call it twice; the flag
				// lets only the first call after a tap update the text and ignores calls with no
				// tap before them.
				if(!awaitingSelection) {
					return;
				}
				awaitingSelection = false;

				String selected = items.get(position);
				textBox.setText(selected);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		spinner.setOnItemSelectedListener(listener);
		// DialogSpinner calls this listener on every setSelection, so picking the current item
		// again still updates the text.
		spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

		textBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				awaitingSelection = true;
				spinner.performClick();
			}
		});

		spinner.setVisibility(View.INVISIBLE);
		addView(spinner);
	}

	public EditText getEditBox() {
		return editBox;
	}

	public String getSendDate() {
		return sendDate;
	}

	public TextView getTextBox() {
		return textBox;
	}

	/**
	 * Acts only on an edit row and only for TRANSFER; other types leave the filters as they are.
	 */
	public void setTextFilter(InputFilterType type){

		//editbox以外はフィルター設定不要
		if(this.editBox == null){
			return;
		}

		//振込番号のみ対象
		if(type == InputFilterType.BOX_FILTER_TYPE_TRANSFER){

			// フィルター１：英数字のみ
			InputFilter alphanumeric_filter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
                                           int end, Spanned dest, int dstart, int dend) {
					// Accepts an inserted chunk only if every character is a letter or digit,
					// otherwise drops all of it; e.g. pasting "AB-12" inserts nothing.
					if (source.toString().matches("^[0-9a-zA-Z]+$")) {
						return source;
					} else {
						return "";
					}
				}
			};

			// フィルター1＋フィルター２:英数６桁以内
			InputFilter[] filters = { new InputFilter.LengthFilter(6), alphanumeric_filter};

			//フィルタを設定
			editBox.setFilters(filters);
		}
	}


}
