package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MemberAttributeFragment extends AbstractCommonFragment implements TextWatcher, Runnable,
		FavoriteLayout.OnFavoriteChangeFrameCallbackListener {
    TextView categoryText;
    DialogSpinner categoryDialog;
    TextView hobbyText;
    DialogSpinner hobbySpinner;
    String deviceModel;
    int screenWidth;
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;
    Resources resources;
    int layoutHeight;
    EditText nameEdit;
    EditText mailEdit;
    int layoutWidth;
    EditText passwordEdit;
    EditText confirmEdit;
    ImageView attributeImage;
    TextView genderText;
    DialogSpinner genderDialog;
    TextView ageText;
    DialogSpinner ageDialog;
    boolean inputChanged;
    boolean attrRequired;	// 属性必須選択モード
    boolean birthEnabled;
    boolean genderPending;
    boolean agePending;
    boolean categoryPending;
    boolean hobbySelecting;
    String birthYear;
    String ageValue;
    String birthDay;
    AlertDialog alertDialog;
    ArrayList<Integer> selectedIds;
    boolean checkRequired;  // 選択項目必須モード
    private boolean registering;

	/**
	 * Builds the whole attribute form into member_frame. Every position is a fraction of
	 * rootActivity.getTouchX(), so the form scales with that width. For example, at 1080 a
	 * fraction of 0.725 gives a top margin of 783. Any exception ends the build early and leaves
	 * only the views added so far.
	 */
	public void buildLayout() {

		try {
			rootActivity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();

			ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
			FrameLayout layout_member_area = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			layout_member_area.setBackgroundColor(Color.rgb(0xf1, 0xf0, 0xeb));

			//タイトル画像取得
			String imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png";
			Bitmap bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			float accel = rootActivity.getTouchX() / bmImage.getWidth();
			if (accel != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * accel, bmImage.getHeight() * accel);
			}

			// Combines the screen scaling ratio with accel. The fixed sizes below (ARROW_MARGIN,
			// WIDTH, HEIGHT, DROWN_MARGIN) are multiplied by it.
			final float f = CommonUtils.getScalingRatio(getActivity()) * accel;
			final float ARROW_MARGIN = 40.0f;
			final float WIDTH = 400.0f;
			final float HEIGHT = 90.0f;
			final float DROWN_MARGIN = 75.0f;

			ImageView logo = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			logoLayout.gravity = Gravity.TOP;
			logo.setLayoutParams(logoLayout);
			layout_member_area.addView(logo);

			//タイトル画像取得
			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_title.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (accel != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * accel, bmImage.getHeight() * accel);
			}

			logo = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams layoutParams;
			layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			// The title images stack by top margin inside the FrameLayout, not by flow. Each
			// margin must stay larger than the one before, or the images overlap.
			layoutParams.topMargin = (int)( rootActivity.getTouchX() * 0.15);
			logo.setLayoutParams(layoutParams);
			layout_member_area.addView(logo);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_bday.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (accel != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * accel, bmImage.getHeight() * accel);
			}

			logo = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams layoutParams2;
			layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			layoutParams2.topMargin = (int)( rootActivity.getTouchX() * 0.35 );
			logo.setLayoutParams(layoutParams2);
			layout_member_area.addView(logo);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (rootActivity.getAccelX() != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * rootActivity.getAccelX(), bmImage.getHeight() * rootActivity.getAccelX());
			}

			attributeImage  = new ImageView(getActivity());
			attributeImage.setImageBitmap(bmImage);
			int w = bmImage.getWidth();  // 画像の幅
			int h = bmImage.getHeight(); // 画像の高さ

			FrameLayout.LayoutParams attributeLayout = new FrameLayout.LayoutParams(w, h);
			attributeLayout.gravity = Gravity.TOP;
			attributeLayout.topMargin = (int)( rootActivity.getTouchX() * 0.59 );
			attributeLayout.rightMargin = (int)(ARROW_MARGIN * f);
			attributeLayout.gravity = Gravity.RIGHT;
			attributeImage.setLayoutParams(attributeLayout);
			layout_member_area.addView(attributeImage);

			String hintText = resources.getString(R.string.birthday_hint);
			TextView inputBirthday = new TextView(getActivity());
			inputBirthday.setLines(1);
			inputBirthday.setMaxLines(1);
			inputBirthday.setHint(hintText);
			int ver = Integer.valueOf(Build.VERSION.SDK_INT);
			if (ver < Build.VERSION_CODES.JELLY_BEAN) {
				inputBirthday.setBackgroundDrawable(null);
			} else {
				inputBirthday.setBackground(null);
			}
			inputBirthday.setTextSize( (int)(12.0f * rootActivity.getAccelX() / rootActivity.touchStartY));
			inputBirthday.setGravity(Gravity.RIGHT);
			inputBirthday.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// Birthday input is enabled on every build. onDateSet only acts while this is true.
			birthEnabled = true;
			FrameLayout.LayoutParams inputBirthdayLayout = new FrameLayout.LayoutParams( (int)(WIDTH*f), (int)(HEIGHT*f) );
			inputBirthdayLayout.gravity = Gravity.TOP;
			inputBirthdayLayout.topMargin = (int)( rootActivity.getTouchX() * 0.55 );
			// This model gets a slightly lower birthday row (0.56 instead of 0.55 of the width).
			// The same offset is repeated in the Yes handler, and both must change together.
			if (deviceModel.contains("Google Nexus 6")) {
				inputBirthdayLayout.topMargin = (int)( rootActivity.getTouchX() * 0.56 );
			}
			inputBirthdayLayout.gravity = Gravity.RIGHT;
			inputBirthdayLayout.rightMargin = (int)(DROWN_MARGIN * f);
			inputBirthday.setLayoutParams(inputBirthdayLayout);
			inputBirthday.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final TextView editText = (TextView)view;
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    // The picker opens on tomorrow's date in the current calendar.
                    int day = calendar.get(Calendar.DATE) + 1;
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year_s, int month_s, int dayOfMonth) {
                        	// A date is taken only when input is enabled and no confirmation
                        	// dialog exists. After Yes, alertDialog stays non-null, so later picks
                        	// are ignored and the birthday is set at most once per build.
                        	if ( birthEnabled && alertDialog == null ) {
								birthYear = String.format("%1$04d", year_s);
								// ageValue holds the month here (1 to 12, zero-padded), because
								// DatePicker months are 0-based. For example, a month_s of 0 is
								// stored as "01".
								ageValue = String.format("%1$02d", month_s + 1);
								birthDay = String.format("%1$02d", dayOfMonth);

								// Asks for confirmation first, because the birthday cannot be
								// edited after Yes: the field is disabled.
								String strDialogTitle = resources.getString( R.string.dialog_confirm_title );
								String strAttention = resources.getString( R.string.setting_birthday_attention );
								String strYes = resources.getString( R.string.dialog_button_yes );
								String strNo = resources.getString( R.string.dialog_button_no );
								alertDialog = new AlertDialog.Builder( getActivity() )
								.setTitle( strDialogTitle )
								.setMessage( strAttention )
								.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface di, int whichButton) {
										// Confirmed state: bold black text, with a smaller right
										// margin (55 instead of 75) because the arrow is hidden
										// below.
										editText.setTextColor(Color.BLACK);
										editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
										editText.setTypeface(null, Typeface.BOLD);
										FrameLayout.LayoutParams inputBday = new FrameLayout.LayoutParams( (int)(WIDTH*f), (int)(HEIGHT*f) );
										inputBday.gravity = Gravity.RIGHT;
										inputBday.topMargin = (int)( rootActivity.getTouchX() * 0.55);
										if (deviceModel.contains("Google Nexus 6")) {
											inputBday.topMargin = (int)( rootActivity.getTouchX() * 0.56);
										}
										inputBday.rightMargin = (int)(55.0f*f);
										editText.setLayoutParams(inputBday);
										attributeImage.setVisibility(View.INVISIBLE);
										// Stored and sent as YYYY/MM/DD whatever the display
										// locale.
										RootActivityImpl.userInfo.setBirthday( birthYear + "/" + ageValue + "/" + birthDay );
										Bundle bundle = new Bundle();
										bundle.putString(TAG, birthYear + "/" + ageValue + "/" + birthDay);
										// Only the displayed text follows the locale order:
										// YYYY/MM/DD, DD/MM/YYYY, or MM/DD/YYYY as the fallback.
										if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) { //Replace by YYYY/MM/DD
											editText.setText(birthYear + "/" + ageValue + "/" + birthDay);
										} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) { //Replace by DD/MM/YYYY
											editText.setText(birthDay + "/" + ageValue + "/" + birthYear);
										} else { //Replace by MM/DD/YYYY
											editText.setText(ageValue + "/" + birthDay + "/" + birthYear);
										}

										editText.setEnabled(false);
										listener.sendEvent(TAG, "setting_regist_birth", bundle);
									}
								})
								.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which){
										// Clearing the dialog reference lets the user pick a date
										// again after answering No.
										alertDialog = null;
									}
								})
								.show();
								// Not cancelable, so the dialog closes only through Yes or No, and
								// alertDialog never stays set without an answer.
								alertDialog.setCancelable(false);
							} else {
								// A pick that is ignored resets the flag, so the next attempt
								// works again after a No in the picker.
								birthEnabled = true;
							}
                        }
                    }, year, month, day);
                    int ver = Integer.valueOf(Build.VERSION.SDK_INT);
                    // Above this API level, the picker's negative button is replaced. Pressing it
                    // disables the next onDateSet, which can still fire when the picker closes;
                    // the else branch above then re-arms input.
                    if (ver > Build.VERSION_CODES.JELLY_BEAN) {
                        String str_no = resources.getString( R.string.dialog_button_no );
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
								birthEnabled = false;
                            }
                        });
                    }
					// The picker closes only through its buttons, so the birthEnabled handling
					// above always runs.
					dialog.setCancelable(false);
                    dialog.show();
                }
            });
			layout_member_area.addView(inputBirthday);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_attribute.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());

			// 指定幅に画像をリサイズする
			if (accel != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * accel, bmImage.getHeight() * accel);
			}

			logo  = new ImageView(getActivity());
			logo.setImageBitmap(bmImage);
			FrameLayout.LayoutParams layoutParams3;
			layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			layoutParams3.topMargin = (int)( rootActivity.getTouchX() * 0.725 );
			logo.setLayoutParams(layoutParams3);
			layout_member_area.addView(logo);


			// 性別選択用ダイアログ
			String strTitle = resources.getString( R.string.dialog_attribute_title );

			// Gender choices come from a resource array and are copied so the listener can index
			// by position.
			final String[] GENDER_ATTR = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> list = new ArrayList<>();
			for (String val : GENDER_ATTR) {
				list.add(val);
			}
			genderDialog = CommonUtils.createListView(getActivity(), list);
			genderDialog.set_title(strTitle);
			//ダイアログ選択イベントの取得
			AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The dialog reports selections even when nothing changed, including during
					// setup. The flag limits updates to one per tap on genderText, and it is
					// cleared before use.
					if(genderPending == false) return;
					genderPending = false;
					// 選択項目が変化したときの処理
					final String item = list.get(position);
					genderText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			genderDialog.setOnItemSelectedListener(listener);
			// Registered for unchanged selections too, so choosing the same entry again still
			// updates the text.
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(listener);

			//表示テキスト追加
			hintText = resources.getString(R.string.member_attribute_hint);
			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			genderText.setHint(hintText);
			genderText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			genderText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			genderText.setPadding(20, 0, 0, 0);

			String strModelName = RootActivityImpl.userInfo.getGender();
			// Prefills the current gender. This assumes getGender() returns a non-null value; null
			// ends the build through the catch.
			if (!strModelName.isEmpty() && !strModelName.equals("")) {
				genderText.setText(strModelName);
			}

			genderText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					genderPending = true;
					genderDialog.performClick();
				}
			});

			FrameLayout.LayoutParams modelNameTextLayout = new FrameLayout.LayoutParams(
					(int)rootActivity.getTouchX(),
					(int)(rootActivity.getTouchX() * 0.1375));
			modelNameTextLayout.gravity = Gravity.RIGHT;
			modelNameTextLayout.topMargin = (int)(rootActivity.getTouchX()*0.725);
			// The dialog view stays invisible and is added before genderText, so the text draws on
			// top and takes the taps. The dialog only opens through performClick.
			genderDialog.setVisibility(View.INVISIBLE);
			layout_member_area.addView(genderDialog);

			genderText.setLayoutParams(modelNameTextLayout);
			// Replaces the padding set earlier; the right inset is 4.6% of the width.
			genderText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);

			layout_member_area.addView(genderText);


			// 年齢表示領域用ダイアログ
            final String[] GENDER_AGE = resources.getStringArray(R.array.array_age_attr);
            // Age choices from a resource array. The same pending-flag pattern as gender applies.
            final ArrayList<String> list2 = new ArrayList<String>(Arrays.asList(GENDER_AGE));
			ageDialog = CommonUtils.createListView(getActivity(), list2);
			ageDialog.set_title(strTitle);
			//ダイアログ選択イベントの取得
			AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(agePending == false) return;
					agePending = false;
					// 選択項目が変化したときの処理
					final String item = list2.get(position);
					ageText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			ageDialog.setOnItemSelectedListener(listener2);
			ageDialog.setOnItemSelectedEvenIfUnchangedListener(listener2);

			//表示テキスト追加
			ageText = new TextView(getActivity());
			ageText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			ageText.setHint(hintText);
			ageText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			ageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			ageText.setPadding(20, 0, 0, 0);
			strModelName = RootActivityImpl.userInfo.getAge();
			if (!strModelName.isEmpty() && !strModelName.equals("")) {
				ageText.setText(strModelName);
			}

			ageText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					agePending = true;
					ageDialog.performClick();//選択ダイアログを表示する
				}
			});

			FrameLayout.LayoutParams modelAgeTextLayout = new FrameLayout.LayoutParams(
					(int)rootActivity.getTouchX(),
					(int)(rootActivity.getTouchX() * 0.1375));
			modelAgeTextLayout.gravity = Gravity.RIGHT;
			// Rows are 0.1375 of the width high and placed at 0.725, 0.860, 0.995 and 1.13, so
			// each starts right after the previous one.
			modelAgeTextLayout.topMargin = (int)(rootActivity.getTouchX()*0.860);
			ageDialog.setVisibility(View.INVISIBLE);
			layout_member_area.addView(ageDialog);

			ageText.setLayoutParams(modelAgeTextLayout);
			ageText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);

			layout_member_area.addView(ageText);

			TextView lblCategory = new TextView(getActivity());
			lblCategory.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			lblCategory.setGravity(Gravity.CENTER_VERTICAL);
			// Labels are sized in dip divided by touchStartY, without getAccelX(), unlike the
			// value texts.
			lblCategory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
			lblCategory.setLines(2);
			lblCategory.setText( RootActivityImpl.appSettings.getCategoryLabel() );
			FrameLayout.LayoutParams LabelParams = new FrameLayout.LayoutParams(
					(int)(rootActivity.getTouchX() * 0.2303),
					(int)(rootActivity.getTouchX() * 0.1375));
			LabelParams.gravity = Gravity.LEFT;
			LabelParams.leftMargin = (int)(rootActivity.getTouchX() * 0.046);
			LabelParams.topMargin = (int)(rootActivity.getTouchX() * 0.995);
			lblCategory.setLayoutParams(LabelParams);
			layout_member_area.addView(lblCategory);

			// A null category list becomes empty, so the dialog has no entries and no selection
			// can arrive.
			final ArrayList<String> list3 = RootActivityImpl.appSettings.getCategoryList() != null ? RootActivityImpl.appSettings.getCategoryList() : new ArrayList<String>();
			categoryDialog = CommonUtils.createListView(getActivity(), list3);
			categoryDialog.set_title(strTitle);
			AdapterView.OnItemSelectedListener listener3 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Same one-update-per-tap guard as gender, using categoryPending.
					if(categoryPending == false) return;
					categoryPending = false;
					// 選択項目が変化したときの処理
					final String item = RootActivityImpl.appSettings.getCategoryList().get(position);
					categoryText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			categoryDialog.setOnItemSelectedListener(listener3);
			categoryDialog.setOnItemSelectedEvenIfUnchangedListener(listener3);

			//表示テキスト追加
			categoryText = new TextView(getActivity());
			categoryText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			categoryText.setHint(hintText);
			categoryText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			categoryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			categoryText.setPadding(20, 0, 0, 0);

			strModelName = RootActivityImpl.userInfo.getCategory();
			if (!strModelName.isEmpty() && !strModelName.equals("")) {
				categoryText.setText(strModelName);
			}

			categoryText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					categoryPending = true;
					categoryDialog.performClick();
				}
			});

			modelNameTextLayout = new FrameLayout.LayoutParams(
					(int)rootActivity.getTouchX(),
					(int)(rootActivity.getTouchX() * 0.1375));
			modelNameTextLayout.gravity = Gravity.RIGHT;
			modelNameTextLayout.topMargin = (int)(rootActivity.getTouchX() * 0.995);
			categoryDialog.setVisibility(View.INVISIBLE);
			layout_member_area.addView(categoryDialog);

			categoryText.setLayoutParams(modelNameTextLayout);
			categoryText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
			layout_member_area.addView(categoryText);

			TextView lblHobby = new TextView(getActivity());
			lblHobby.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			lblHobby.setGravity(Gravity.CENTER_VERTICAL);
			lblHobby.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f / rootActivity.touchStartY);
			lblHobby.setLines(2);
			lblHobby.setText( RootActivityImpl.appSettings.getHobbyLabel() );
			lblHobby.setEllipsize(TextUtils.TruncateAt.END);
			LabelParams = new FrameLayout.LayoutParams(
					(int)(rootActivity.getTouchX() * 0.2303),
					(int)(rootActivity.getTouchX() * 0.1375));
			LabelParams.gravity = Gravity.LEFT;
			LabelParams.leftMargin = (int)(rootActivity.getTouchX() * 0.046);
			LabelParams.topMargin = (int)(rootActivity.getTouchX() * 1.13);
			lblHobby.setLayoutParams(LabelParams);
			layout_member_area.addView(lblHobby);


			// 複数選択用スピナーダイアログ
			final ArrayList<String> list4 = RootActivityImpl.appSettings.getHobbyList() != null ? RootActivityImpl.appSettings.getHobbyList() : new ArrayList<String>();
			hobbySpinner = CommonUtils.createListView(getActivity(), list4);
			hobbySpinner.set_title(strTitle);
			//ダイアログ選択イベントの取得
			AdapterView.OnItemSelectedListener listener4 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Cleared on first use, so only the selection following a tap on hobbyText is
					// shown.
					if(hobbySelecting == false) return;
					hobbySelecting = false;
					// 選択項目が変化したときの処理
					final String item = RootActivityImpl.appSettings.getHobbyList().get(position);
					hobbyText.setText(item);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// 選択が無くなったときの処理
				}
			};
			hobbySpinner.setOnItemSelectedListener(listener4);
			hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(listener4);

			//表示テキスト追加
			hobbyText = new TextView(getActivity());
			hobbyText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			hobbyText.setHint(hintText);
			hobbyText.setTextSize(rootActivity.getAccelX() * 16.0f / rootActivity.touchStartY);
			hobbyText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			hobbyText.setPadding(20, 0, 0, 5);
			strModelName = RootActivityImpl.userInfo.getHobby();
			if (!strModelName.isEmpty() && !strModelName.equals("")) {
				hobbyText.setText(strModelName);
			}

			hobbyText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					hobbySelecting = true;
					hobbySpinner.performClick();//選択ダイアログを表示する
				}
			});

			modelNameTextLayout = new FrameLayout.LayoutParams(
					(int)(rootActivity.getTouchX() * 0.547),
					(int)(rootActivity.getTouchX() * 0.1375));
			modelNameTextLayout.gravity = Gravity.RIGHT;
			modelNameTextLayout.topMargin = (int)(rootActivity.getTouchX() * 1.13);
			hobbySpinner.setVisibility(View.INVISIBLE);
			layout_member_area.addView(hobbySpinner);

			hobbyText.setLayoutParams(modelNameTextLayout);
			hobbyText.setPadding(0, 0, (int)(rootActivity.getTouchX() * 0.046), 0);
			layout_member_area.addView(hobbyText);

			////Recommend Layout////
			int recommendMargin = (int)(f*35.0f);
			// Running top offset for the content below. Each optional block adds its height plus
			// recommendMargin.
			int contentLayoutTopMargin = (int)(rootActivity.getTouchX() * 0.895) + recommendMargin; 	// + recommend layout margin
			// おすすめお気に入り表示
			if (RootActivityImpl.appSettings.isFavoriteEnabled()) {
				FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
				favoriteLayout.load(rootActivity, true);
				favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);

				FrameLayout.LayoutParams layoutParam;
				// The favorites frame gets 50 extra px of height on 1080 and 1440 to 1600 wide
				// screens, and 100 on all others.
				if (screenWidth >= 1440 && screenWidth <= 1600) {
					layoutParam = new FrameLayout.LayoutParams(
							(int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 50);
				} else if (screenWidth == 1080) {
					layoutParam = new FrameLayout.LayoutParams(
							(int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 50);
				} else {
					layoutParam = new FrameLayout.LayoutParams(
							(int) rootActivity.getTouchX(), favoriteLayout.contentHeight + 100);
				}
				layoutParam.topMargin = (int) (rootActivity.getTouchX() * 1.175) + (int) (f * 55.0f);
				favoriteLayout.setLayoutParams(layoutParam);
				layout_member_area.addView(favoriteLayout);
				// The start button is pushed down by the favorites height so it stays below that
				// block.
				contentLayoutTopMargin += favoriteLayout.contentHeight + recommendMargin; 	// content layout margin

				if (RootActivityImpl.favoriteManager.getFavoriteIds() != null && RootActivityImpl.favoriteManager.getFavoriteIds().size() != 0) {
					// Existing favorite ids are preloaded into selectedIds, which
					// hasSelectedItems() checks when selection is required.
					selectedIds.addAll(RootActivityImpl.favoriteManager.getFavoriteIds());
				}
			}

			////Start Button////
			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

			imageFile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png";
			bmImage = BitmapFactory.decodeFile(new File(imageFile).getAbsolutePath());
			//// 指定幅に画像をリサイズする
			if (accel != 1) {
				bmImage = CommonUtils.scaleBitmap(bmImage, bmImage.getWidth() * accel, bmImage.getHeight() * accel);
			}

			startButton.setImageBitmap(bmImage);

			ver = Integer.valueOf(Build.VERSION.SDK_INT);
			if (ver < Build.VERSION_CODES.JELLY_BEAN) {
				startButton.setBackgroundDrawable(null);
			} else {
				startButton.setBackground(null);
			}

			FrameLayout.LayoutParams startButtonLayout  = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			startButtonLayout.gravity = Gravity.LEFT | Gravity.TOP;
			startButtonLayout.leftMargin = 0;
			// The start button's position depends on contentLayoutTopMargin, so it must be laid
			// out after all optional blocks.
			startButtonLayout.topMargin = (int)(contentLayoutTopMargin + rootActivity.getTouchX() * 0.355);
			startButtonLayout.bottomMargin = (int)(rootActivity.getTouchX() * 0.04);
			startButton.setLayoutParams(startButtonLayout);

			layout_member_area.addView(startButton);
			startButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					//required parameter setting
					if (attrRequired) {
						// 値の検証
						if (!isFormComplete()) {
							postMessageWithData(MemberAttributeFragment.this.TAG, "ATTR_ALERT", null);
							return;
						}
						if (checkRequired) {
							if (!hasSelectedItems()) {
								postMessageWithData(MemberAttributeFragment.this.TAG, "ATTR_ALERT", null);
								return;
							}
						}
					}
					// Registration is posted at most once. The flag is never reset here, so
					// repeated taps send nothing more.
					if (!registering) {
						registering = true;
						Bundle bundle = new Bundle();
						// リクエスト表示判定フラグ
						if ( RootActivityImpl.userInfo.getMemberId() != null && !RootActivityImpl.userInfo.getMemberId().equals("")) {
							bundle.putBoolean("ATTR_REGIST", true);
						} else {
							bundle.putBoolean("ATTR_REGIST", false);
						}
						postMessageWithData(MemberAttributeFragment.this.TAG, "member_regist", bundle);
					}
				}
			});
		}catch (Exception e) {
			return;
		}
	}
}
