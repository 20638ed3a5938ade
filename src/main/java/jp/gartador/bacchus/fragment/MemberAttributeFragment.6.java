package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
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
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

//会員属性入力フラグメントクラス
public class MemberAttributeFragment extends AbstractCommonFragment
					implements TextWatcher, Runnable, FavoriteLayout.FavoriteListener{

	RootActivityImpl rootActivity = null;
	Resources resources = null;

	RelativeLayout rootLayout;

	EditText firstEditText;
	EditText inputBirthday;
	boolean memberEnabled;
	boolean attrRequired;
	boolean checkRequired;
	boolean genderPending;
	boolean favoriteMode;
	String languageCode;
	String dialogTitle;
	String displayText;
	int pendingValue;
	String browseCode;
	String deviceModel;
	float screenDensity;
	int screenDensityDpi;
	int screenWidth;

	int settingTextSize;
	int settingImageHeight;
	ImageButton closeButton;

	EditText cardNumber1Field;
	EditText cardNumber2Field;
	EditText cardNumber3Field;
	EditText cardNumber4Field;
	EditText cardNumber5Field;

	ImageView attributeImage;

	TextView genderText;
	TextView ageText;
	TextView workText;

	DialogSpinner genderDialog;
	DialogSpinner ageDialog;
	DialogSpinner workDialog;

	AlertDialog alertDialog;
	ArrayList<Integer> selectedIds;
	ArrayList<Integer> pendingIds;

	TextView categoryText;
	DialogSpinner categoryDialog;

	TextView hobbyText;
	DialogSpinner hobbySpinner;


		//メンバーカード表示
	public void buildMemberCard () {

		float scale = rootActivity.getAccelY() * rootActivity.getAccelX();

		ScrollView rootScrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);

		FrameLayout framelayout = (FrameLayout)rootScrollView.findViewById(R.id.member_frame);
		framelayout.setBackgroundColor(Color.parseColor("#c6150a"));

		String urlImage = "";
		String rankStr = RootActivityImpl.userInfo.getRank();

			//先に設定しておく　ランクに応じてPNG画像を変える
		urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member.png";
		// Card-created users get the member_card_* images, the others the member_* images; the
		// plain member.png set just above stays only when an unknown rank matches no branch below.
		if(rootActivity.memberCardCreated) {

			if(!rankStr.equals("bronze")) {
				if (rankStr.equals("silver")) {
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_silver.png";
					framelayout.setBackgroundColor(Color.parseColor("#979899"));
				} else if (rankStr.equals("gold")) {
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_gold.png";
					framelayout.setBackgroundColor(Color.parseColor("#836233"));
				} else if (rankStr.equals("platinum")) {
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_platinum.png";
					framelayout.setBackgroundColor(Color.parseColor("#292828"));
				} else {
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card.png";
				}
			}else{
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_bronze.png";
					framelayout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			}
		}else{

			if (!rankStr.equals("bronze")) {
				if (rankStr.equals("silver")) {
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_silver.png";
					framelayout.setBackgroundColor(Color.parseColor("#979899"));
				} else if (rankStr.equals("gold")) {
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_gold.png";
					framelayout.setBackgroundColor(Color.parseColor("#836233"));
				} else if (rankStr.equals("platinum")) {
					urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_platinum.png";
					framelayout.setBackgroundColor(Color.parseColor("#292828"));
				}
			}else{
				urlImage = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_bronze.png";
				framelayout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			}
		}

		// The image is read from a local file path, not fetched over the network; the path is
		// built from the stored common URL.
		Bitmap bitmap =  BitmapFactory.decodeFile(new File(urlImage).getAbsolutePath());
		// Scaling is skipped at a factor of exactly 1.0, so the decoded bitmap is used as is; both
		// sides use the same X factor, which keeps the aspect ratio.
		if(rootActivity.getAccelX() != 1.0f) {
			bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getAccelX(), bitmap.getHeight() * rootActivity.getAccelX());
		}

		final ImageView imageView = new ImageView(getActivity());
		imageView.setImageBitmap(bitmap);
		framelayout.addView(imageView);

		//会員番号表示
		final TextView memberIdText = new TextView(getActivity());
		memberIdText.setInputType(InputType.TYPE_CLASS_TEXT);
		memberIdText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
		// The text size grows with the X factor and shrinks as touchStartY grows, and the result
		// is cut to a whole number before use.
		memberIdText.setTextSize((int) (rootActivity.getAccelX() * 70 / rootActivity.touchStartY));
		memberIdText.setTextColor(Color.BLACK);
		memberIdText.setGravity(Gravity.CENTER);
		// The member id is zero-padded to seven digits, so 42 shows as 0000042; longer ids are
		// shown in full.
		String memberIdTxt = String.format("%1$07d", RootActivityImpl.userInfo.getMemberId());
		memberIdText.setText(memberIdTxt);

		FrameLayout.LayoutParams layoutParams;

		layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				);

	    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		// The number sits above the bottom edge by a share of the card image height, e.g. 23.5% of
		// a 400 px image gives a 94 px margin. Screens whose getTouchX value is 1440 to 1600 use
		// 24.5%, and exactly 1080 uses 24.0%.
		layoutParams.bottomMargin = (int)(bitmap.getHeight() * 0.235 ) ;
		if(rootActivity.getTouchX() >= 1440 && rootActivity.getTouchX() <= 1600) {
			layoutParams.bottomMargin = (int)(bitmap.getHeight() * 0.245 ) ;
		}else if(rootActivity.getTouchX() == 1080) {
			layoutParams.bottomMargin = (int)(bitmap.getHeight() * 0.240 ) ;
		}
		// The left margin scales with the product of both factors, while the bottom margin follows
		// the bitmap height, which was scaled by the X factor only.
		layoutParams.leftMargin = (int)(70*scale);
	    memberIdText.setLayoutParams(layoutParams);

		framelayout.addView(memberIdText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "MemberFragment";
		// Setup runs only on a fresh create; on a restore, rootActivity and resources stay null,
		// so the lines after this block depend on them having been set already.
		if(savedInstanceState == null) {
			//RootActivityImplを取得する
			rootActivity = (RootActivityImpl)getActivity();
			// フラグ初期化
			rootActivity.qmarkFlag = false;
			rootActivity.hamburgerFlag = false;
			resources = getActivity().getResources();

			// メイン画面を消去
			if(rootActivity.mainFragment != null){
				rootActivity.mainFragment.clear();
				rootActivity.setTicketFragmentVisible(false);
			}
			//BackPressレベルリセット
			rootActivity.retryCount = 1;

			// ヘッダー設定
			if(rootActivity.bottomMenuFragment != null){
				int rightIcon;
				// pendingValue is still 0 at this point, because it is read from the arguments
				// further down, so this header always takes the else branch on first create;
				// onResume repeats the choice later with the loaded value.
				if(this.pendingValue == 1){
					if (rootActivity.memberCardCreated) {
						rootActivity.bottomMenuFragment.setLeftIcon(1);
						rootActivity.bottomMenuFragment.setLeftAction(1);
					} else {
						rootActivity.bottomMenuFragment.setLeftIcon(0);
						rootActivity.bottomMenuFragment.setLeftAction(0);
					}
					rightIcon = 2;
				}else{
					rootActivity.bottomMenuFragment.setLeftIcon(3);
					rootActivity.bottomMenuFragment.setLeftAction(3);
					rightIcon = 4;
				}
				rootActivity.bottomMenuFragment.setRightIcon(rightIcon);
				rootActivity.bottomMenuFragment.setRightAction(rightIcon);
			}

			rootActivity.showProgress(true);

			memberEnabled = RootActivityImpl.appSettings.isMemberEnabled();
			attrRequired = RootActivityImpl.appSettings.isAttributeRequired();
			checkRequired = RootActivityImpl.appSettings.isCheckRequired();
			// The MEMBER_ID argument decides which screen run() builds: 0 or 2 shows the install
			// screen, 3 shows the attribute or layout screens, and any other value shows the
			// member card.
			this.pendingValue = getArguments().getInt("MEMBER_ID");
			this.screenDensity = getResources().getDisplayMetrics().density;
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			this.screenDensityDpi = displayMetrics.densityDpi;
			this.screenWidth = displayMetrics.widthPixels;
			this.browseCode = rootActivity.appId;
			this.deviceModel = Build.MODEL;
		}
		//タイトル
		this.languageCode = SessionPrefs.getInstance(rootActivity).getLanguage(rootActivity.appId);
		this.dialogTitle = resources.getString(R.string.dialog_attribute_title);
		// displayText takes the app id, not a localized string.
		this.displayText = rootActivity.appId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A layout that is kept means the view is being made again for the same instance, so the
		// old tree is detached from its parent and inflated anew rather than reused; selectedIds
		// must be non-null here.
		if(rootLayout != null) {
			final ViewGroup vg =(ViewGroup) rootLayout.getParent();
			if (vg != null) {
				vg.removeView(rootLayout);
			}
			rootLayout.removeAllViews();
			rootLayout = null;
			this.selectedIds.clear();

			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);

			if (memberEnabled) {
				rootLayout.setBackgroundColor(Color.WHITE);
			} else {
				rootLayout.setBackgroundColor(Color.rgb(198, 21, 11));
			}

			// 少し待ってから画面を作り直す
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The short delay lets the new root view be attached before the content is
						// built; the building itself is posted to the main thread because views
						// may only be touched there.
						Thread.sleep(100);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// The rebuild picks the same screens as run() for pendingValue 3,
								// except that the browseCode "3" case is left out.
								if (rootActivity.memberCardCreated) {
									buildLayout2();
								} else if (favoriteMode) {
									buildAttributeViews2();
								} else {
									buildAttributeViews();
								}
								if (rootActivity != null && rootActivity.bottomMenuFragment != null) {
									rootActivity.setMenuVisible(true);
								}
							}
						});
					} catch (Exception e) {}
				}
			}).start();
			return rootLayout;
		} else {
			// The initial build runs only when there is no saved state; a restored fragment with
			// no kept layout returns null here, so no view is shown.
			if (savedInstanceState == null) {

				rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);

				// A fresh entry resets the stored attribute choices to "1" and clears the first
				// four card number slots for this app id.
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setGender(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAge(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setAddress(rootActivity.appId, "1");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber(rootActivity.appId,"");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber2(rootActivity.appId,"");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber3(rootActivity.appId,"");
				SessionPrefs.getInstance(rootActivity.getApplicationContext()).setCardNumber4(rootActivity.appId,"");

				if (memberEnabled) {
					rootLayout.setBackgroundColor(Color.WHITE);
				} else {
					rootLayout.setBackgroundColor(Color.rgb(198, 21, 11));
				}

				// run() waits 400 ms off the main thread and then builds the screen.
				Thread thread = new Thread(this);
				thread.start();
			}
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Backgrounds, listeners and references are dropped so the fragment does not keep views or
		// bitmaps alive after destruction.
		if(rootLayout != null) {
			rootLayout.setBackground(null);
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		rootActivity = null;
		resources = null;

		if( firstEditText != null ){
			firstEditText.setBackgroundDrawable(null);
			firstEditText.setBackground(null);
			// Passing null is used here to detach the text listener.
			firstEditText.addTextChangedListener(null);
			firstEditText = null;
		}

		if( inputBirthday != null ){
			inputBirthday.setBackgroundDrawable(null);
			inputBirthday.setBackground(null);
			inputBirthday.addTextChangedListener(null);
			inputBirthday = null;
		}

		if (cardNumber1Field != null) {
			cardNumber1Field.setBackgroundDrawable(null);
			cardNumber1Field.setBackground(null);
			cardNumber1Field.addTextChangedListener(null);
			cardNumber1Field = null;
		}
		if (cardNumber2Field != null) {
			cardNumber2Field.setBackgroundDrawable(null);
			cardNumber2Field.setBackground(null);
			cardNumber2Field.addTextChangedListener(null);
			cardNumber2Field = null;
		}
		if (cardNumber3Field != null) {
			cardNumber3Field.setBackgroundDrawable(null);
			cardNumber3Field.setBackground(null);
			cardNumber3Field.addTextChangedListener(null);
			cardNumber3Field = null;
		}
		if (cardNumber4Field != null) {
			cardNumber4Field.setBackgroundDrawable(null);
			cardNumber4Field.setBackground(null);
			cardNumber4Field.addTextChangedListener(null);
			cardNumber4Field = null;
		}
		if (cardNumber5Field != null) {
			cardNumber5Field.setBackgroundDrawable(null);
			cardNumber5Field.setBackground(null);
			cardNumber5Field.addTextChangedListener(null);
			cardNumber5Field = null;
		}

		if(attributeImage != null) {
			attributeImage.setImageDrawable(null);
			attributeImage.setBackgroundDrawable(null);
			attributeImage = null;
		}

		if (genderText != null) {
			genderText.setBackground(null);
			genderText.setOnClickListener(null);
			genderText = null;
		}

		if (genderDialog != null) {
			genderDialog.setOnItemSelectedListener(null);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			genderDialog.a();
			genderDialog = null;
		}

		if (ageText != null) {
			ageText.setBackground(null);
			ageText.setOnClickListener(null);
			ageText = null;
		}

		if (workText != null) {
			workText.setBackground(null);
			workText.setOnClickListener(null);
			workText = null;
		}

		if (ageDialog != null) {
			ageDialog.setOnItemSelectedListener(null);
			ageDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			ageDialog.a();
			ageDialog = null;
		}

		if (workDialog != null) {
			workDialog.setOnItemSelectedListener(null);
			workDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			workDialog.a();
			workDialog = null;
		}

		if (categoryText != null) {
			categoryText.setBackground(null);
			categoryText.setOnClickListener(null);
			categoryText = null;
		}

		if (categoryDialog != null) {
			categoryDialog.setOnItemSelectedListener(null);
			categoryDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			categoryDialog.a();
			categoryDialog = null;
		}

		if (hobbyText != null) {
			hobbyText.setBackground(null);
			hobbyText.setOnClickListener(null);
			hobbyText = null;
		}

		if (hobbySpinner != null) {
			hobbySpinner.setOnItemSelectedListener(null);
			hobbySpinner.setOnItemSelectedEvenIfUnchangedListener(null);
			hobbySpinner.a();
			hobbySpinner = null;
		}

		if (alertDialog != null) {
			alertDialog = null;
		}

		if (this.selectedIds != null) {
			this.selectedIds.clear();
			this.selectedIds = null;
		}
		if (this.pendingIds != null) {
			this.pendingIds.clear();
			this.pendingIds = null;
		}

		if(closeButton != null) {
			closeButton.setImageDrawable(null);
			closeButton.setBackgroundDrawable(null);
			closeButton = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rootActivity != null) {
			this.rootActivity.clearBackFlag();

			//BackPressレベルリセット
			rootActivity.retryCount = 1;

			// ヘッダー設定   タップで戻った場合
			if(rootActivity.bottomMenuFragment != null){
				//左側
				if(leftHeaderType >= 0){
					rootActivity.bottomMenuFragment.setSideIcon(leftHeaderType,0);
					rootActivity.bottomMenuFragment.setSideAction(leftHeaderType,0);
				}else {
					if (this.pendingValue == 1) {
						if (rootActivity.memberCardCreated) {
							rootActivity.bottomMenuFragment.setLeftIcon(1);
							rootActivity.bottomMenuFragment.setLeftAction(1);
						} else {
							rootActivity.bottomMenuFragment.setLeftIcon(0);
							rootActivity.bottomMenuFragment.setLeftAction(0);
						}
					} else {
						rootActivity.bottomMenuFragment.setLeftIcon(3);
						rootActivity.bottomMenuFragment.setLeftAction(3);
					}
				}
				// 右側
				if(rightHeaderType >= 0){
					rootActivity.bottomMenuFragment.setSideIcon(rightHeaderType,1);
					rootActivity.bottomMenuFragment.setSideAction(rightHeaderType,1);
				}else {
					int rightIcon;
					if (this.pendingValue == 1) {
						rightIcon = 2;
					} else {
						rightIcon = 4;
					}
					rootActivity.bottomMenuFragment.setRightIcon(rightIcon);
					rootActivity.bottomMenuFragment.setRightAction(rightIcon);
				}
			}

			// メイン画面を消去
			if(rootActivity.mainFragment != null){
				rootActivity.mainFragment.clear();
				rootActivity.setTicketFragmentVisible(false);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * This runs on a worker thread: it sleeps, then does all view work on the main looper, and
	 * finally hides the progress indicator shown in onCreate. Any exception, including an
	 * interrupt, is swallowed silently.
	 */
	@Override
	public void run()
	{
		try{
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
                    boolean memberFlag = false;
					memberFlag = RootActivityImpl.appSettings.isMemberEnabled();
					favoriteMode = RootActivityImpl.appSettings.isFavoriteMode();

					if(pendingValue == 0 || pendingValue == 2){
						buildInstallScreen();
					}else if(pendingValue == 3) {
						if (rootActivity.memberCardCreated) {
							buildLayout2();
						} else if (browseCode.equals("3") && memberFlag) {
							buildLayout();
						} else if (favoriteMode) {
							buildAttributeViews2();
						} else {
							buildAttributeViews();
						}
					} else{
						rootActivity.trackScreen(getActivity().getString(R.string.ga_member));
						buildMemberCard();
					}
					rootActivity.showProgress(false);

				}
			});
		}catch(Exception e){}
	}

	public class CellView extends TableRow {

		Bitmap lineBitmap = null;

		public CellView(Context context) {
			super(context);
		}

		/**
		 * Builds one row from shop list entry i; i must be a valid index into the shop list. The
		 * row holds the shop name, with a separator line laid out just below it.
		 */
		public TableRow buildRow(int i) {
			float scale = rootActivity.getAccelY() * rootActivity.getAccelX();

			FrameLayout frameLayout = new FrameLayout(getActivity());

			TextView configText = new TextView(getActivity());
			// The row is as wide as getTouchX and as tall as settingImageHeight; the left padding
			// is 4.5% of that width, e.g. 48 px at 1080.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)rootActivity.getTouchX(), settingImageHeight);
			int left = (int)(rootActivity.getTouchX()*0.045);
			int top = (int) (10 * scale);

			configText.setEllipsize(TextUtils.TruncateAt.END);
			configText.setLayoutParams(layoutParams);
			configText.setSingleLine();

			configText.setBackgroundColor(Color.parseColor("#FFFFFF"));
			configText.setGravity(Gravity.CENTER_VERTICAL);
			configText.setPadding(left, top, (int)(15*scale), top);
			configText.setTextColor(Color.rgb(187,187,187));
			configText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			List<ShopListData> shopList = RootActivityImpl.shopData.getShopList();
			configText.setText(shopList.get(i).getName());
			frameLayout.addView(configText);

			String imgfile = SessionPrefs.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png";
			lineBitmap = BitmapFactory.decodeFile(new File(imgfile).getAbsolutePath());
			if(rootActivity.getAccelX() != 1.0f) {
				// The separator is stretched to the full getTouchX width, and its height is scaled
				// by the X factor only.
				lineBitmap = CommonUtils.scaleBitmap(lineBitmap, rootActivity.getTouchX(), lineBitmap.getHeight() * rootActivity.getAccelX());
			}
			ImageView lineImage = new ImageView(getActivity());
			lineImage.setImageBitmap(lineBitmap);
			lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams layoutView2LP = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					(int)(3 * scale)
			);
			layoutView2LP.gravity = Gravity.LEFT | Gravity.TOP;
			layoutView2LP.topMargin = settingImageHeight;
			lineImage.setLayoutParams(layoutView2LP);
			frameLayout.addView(lineImage);

			addView(frameLayout);
			return this;
		}
	}

}
