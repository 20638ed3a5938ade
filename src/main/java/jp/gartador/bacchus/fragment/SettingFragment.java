/*
 * Builds the settings screen as an Android fragment. onCreate reads app-wide flags once.
 * onCreateView inflates a root layout that is kept between calls, and starts a thread that waits
 * 400 ms and then posts buildLayout to the main thread. buildLayout adds, top to bottom: the
 * header image with profile picture and birthday entry, the member name and number block, the
 * attribute dropdowns, the favorites area, the notification rows and the menu table, each chosen
 * by flags on RootActivityImpl and its appSettings. User edits are written into
 * RootActivityImpl.userInfo and reported through listener.sendEvent or logEvent with the fragment
 * tag, and onDestroy drops every view, dialog and loader the build created.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.DialogSpinner;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopInfoData;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

// 設定フラグメント
public class SettingFragment extends AbstractCommonFragment implements Runnable, FavoriteLayout.FavoriteListener, PalletImageManager.ImageCallback {
	
	private final int defaultWidth = -1;
	private final int defaultHeight = -1;
	/**
	 * Host activity, cast in onCreate. onDestroy sets it to null, and the delayed build in run()
	 * checks it before doing any work.
	 */
	RootActivityImpl activity;
	/**
	 * Loads the header and profile pictures. Its results come back through onImageReady because
	 * this fragment registers itself as the loader's callback.
	 */
	PalletImageManager imageLoader;
	Resources resources;
	/**
	 * Root view kept across onCreateView calls. Null means no view exists yet; it is inflated
	 * again only on the first call or whenever hasFavTitle is set.
	 */
	RelativeLayout rootLayout;

	/**
	 * Display metrics that buildNotifSection and ToggleRow use to turn dp values into pixels.
	 */
	private DisplayMetrics dm;
	
	private TextView genderText;
	/**
	 * Each DialogSpinner is paired with the TextView above it and opened by a tap on that text.
	 * They are created only when the attribute section is built, so they stay null otherwise and
	 * onDestroy checks each one before release.
	 */
	DialogSpinner genderDialog;
	private TextView workText;
	DialogSpinner workDialog;
	private TextView ageText;
	DialogSpinner ageDialog;
	private TextView attr1Text;
	DialogSpinner attr1Dialog;
	private TextView attr2Text;
	DialogSpinner attr2Dialog;
	/**
	 * Right-aligned birthday value or hint. setBirthdayText rewrites it later, so it must already
	 * exist from the profile branch of buildLayout before that call.
	 */
	private TextView birthdayText;
	
	ImageView birthdayImage;
	/**
	 * Arrow shown next to an empty birthday; it is hidden once a birthday is stored or chosen.
	 */
	private ImageView arrowImage;
	ImageView profileImageView;	// プロフィール画像
	
	ImageView thumbImage;
	/**
	 * Header image file id from appSettings. onImageReady sends results that carry this key to
	 * birthdayImage instead of the profile picture.
	 */
	String imageKey;

	boolean hasAttributes=false;	// appConfigの属性有無
	boolean showFavorites=false;	// お気に入り表示
	/**
	 * When true, favorites are drawn as a table of shop names, and onCreateView discards and
	 * rebuilds the layout on every call instead of reusing it.
	 */
	boolean hasFavTitle;
	/**
	 * Set when the stored birthday is empty and a date-picker tap handler has been installed on
	 * the birthday section image.
	 */
	boolean needsRegistration=false;
	TableLayout favoriteTable;
	/**
	 * Pixel height of each favorite row. It is computed in buildLayout before any ListItemRow is
	 * built, and buildRow uses it both for the title height and for the offset of the border line.
	 */
	int favoriteRowHeight;
	/**
	 * Uri of the last picture passed to setProfileImage. It is null before that call and after
	 * onDestroy.
	 */
	Uri imageUri;
	ShopInfoData dataHolder;
	int screenWidth;
	/**
	 * Copy of the index most recently passed to setSelectedIndex.
	 */
	int selectedIndex;
	/**
	 * Screen name passed to trackFirebaseScreen when the layout is first created.
	 */
	private String pageTitle="設定ページ";
	
	// ドロップダウン表示中の選択のみ反映するためのフラグ
	boolean genderTouched=false;
	/**
	 * Each touched flag is set by a tap on its text view and cleared by the first selection
	 * callback that follows. A selection the spinner reports without a tap before it is therefore
	 * ignored.
	 */
	boolean ageTouched=false;
	boolean workTouched=false;
	boolean attr1Touched=false;
	boolean attr2Touched=false;
	
	/**
	 * Adds the guide row (menu cell 2) to the menu table.
	 */
	boolean hasExtraMenu=false;
	/**
	 * Cleared in onCreate when appSettings turns transcoding off. buildNotifSection then leaves
	 * out its two arrow rows.
	 */
	boolean showTranscode=true;
	boolean isShopMode=false;
	boolean hasPopup=false;
	
    /**
     * Language stored in SessionPrefs for this app id. The value "ja", together with
     * activity.downloadInProgress, hides the header block and the how-to menu row, and shows the
     * work dropdown in place of the age dropdown.
     */
    String langCode="";
    
    int favoriteCount=0;
    
	/**
	 * Reads the feature flags once, before any view exists. It also turns on the progress
	 * indicator, which the delayed build in run() turns off again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 共通fragmentの初期設定
		tag="SettingFragment";
		
		// 各種初期値を読み込み
		activity=(RootActivityImpl)getActivity();
		resources=getActivity().getResources();
		dm = getActivity().getResources().getDisplayMetrics();
		
		// アプリ設定値を参照
		hasAttributes=RootActivityImpl.appSettings.isUsersPropertyEnabled();
		showFavorites=RootActivityImpl.appSettings.isFavoriteShopEnabled();
		hasFavTitle=RootActivityImpl.appSettings.hasFavoriteTitle();
		hasExtraMenu=RootActivityImpl.appSettings.isGuideEnabled();
		
		// These three flags only move away from their field defaults here, so each one reflects
		// appSettings at the time the fragment was created.
		if(!RootActivityImpl.appSettings.isTranscodeEnabled())showTranscode=false;
		if(RootActivityImpl.appSettings.isShopModeEnabled())isShopMode=true;
		if(RootActivityImpl.appSettings.popupEnabled)hasPopup=true;
		
		// The progress indicator stays visible until the main-thread part of run() has finished
		// buildLayout.
		activity.showProgress(true);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // Read before any view is built because buildLayout and the menu branch on this value.
        langCode=SessionPrefs.getInstance(activity).getLanguage(activity.appId);
	}
	
	/**
	 * Returns the kept rootLayout when one exists, after detaching it from any earlier parent. A
	 * fresh layout and a delayed build happen only on the first call, or on every call when
	 * hasFavTitle is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootLayout!=null){
			// A view can have only one parent. Adding the reused layout to the new container
			// without removing it first throws IllegalStateException.
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
		    if (parent != null) {
		        parent.removeView(rootLayout);
		    }
		    // With a favorites table, the old tree is emptied and a new one is inflated and
		    // rebuilt, so the table is generated again from the current favorite ids.
		    if(hasFavTitle) {
		    	rootLayout.removeAllViews();
	    		// ルートのフレームレイアウトをビューにセット
	    		rootLayout=null;
	    		rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, container,false);
	    		rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
	            // 指定時間後にレイアウトを構築するためスレッドを開始
	            new Thread(this).start();
	    		imageLoader=new PalletImageManager(getActivity());
	    		imageLoader.setCallback(this);
	        }
		    // This reuse path returns without calling trackFirebaseScreen, so the screen is
		    // reported to it only when the layout is first created.
		    return rootLayout;
		}
		
		//Viewが未生成の場合のみViewを生成する
        if (rootLayout == null) {
        	// ルートのフレームレイアウトをビューにセット
    		rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
    		rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
    		// The loader must exist before buildLayout runs, because buildLayout may call
    		// loadImage for the header and profile pictures.
    		imageLoader=new PalletImageManager(getActivity());
    		imageLoader.setCallback(this);

            // 指定時間後にレイアウトを構築するためスレッドを開始
            new Thread(this).start();
        }

        if (activity != null) {
            activity.trackFirebaseScreen(pageTitle);
        }

        return rootLayout;
	}
	
	/**
	 * Drops every view, drawable, dialog and loader reference the fragment holds, calling release
	 * on the objects that have it, and calls super last. Afterwards activity and rootLayout are
	 * null, which is what the posted build in run() checks before doing anything.
	 */
	@Override
    public void onDestroy() {
        if (rootLayout != null) {
        	rootLayout.setBackground(null);
	        rootLayout.removeAllViews();
	        rootLayout=null;
        }
        dm = null;
        activity = null;
        resources=null;
        if (dataHolder != null) {
        	dataHolder.release();
    		dataHolder=null;
    	}
        if(favoriteTable!=null) {
        	favoriteTable.setBackground(null);
        	favoriteTable.removeAllViews();
        	favoriteTable=null;
        }
        
        if(profileImageView!=null) {
    		profileImageView.setImageDrawable(null);
	        profileImageView.setBackground(null);
	        profileImageView=null;
        }
        
        imageUri=null;
        
        if(thumbImage!=null) {
        	thumbImage.setImageDrawable(null);
	        thumbImage.setBackground(null);
	        thumbImage=null;
        }
        
        if(imageLoader!=null) {
	        imageLoader.release();
	        imageLoader=null;
        }
        
        if(genderDialog!=null) {
        	genderDialog.release();
        	genderDialog=null;
        }
        
        if(ageDialog!=null) {
        	ageDialog.release();
        	ageDialog=null;
        }
        if(workDialog!=null) {
        	workDialog.release();
        	workDialog=null;
        }
        
        if(attr1Dialog!=null) {
        	attr1Dialog.release();
        	attr1Dialog=null;
        }
        
        if(attr2Dialog!=null) {
        	attr2Dialog.release();
        	attr2Dialog=null;
        }
        
        if(birthdayImage!=null) {
        	birthdayImage.setImageDrawable(null);
	        birthdayImage.setBackground(null);
	        birthdayImage=null;
        }
        
        // Clearing the click listeners also drops the anonymous classes, which keep a reference
        // back to this fragment.
        if(genderText!=null) {
        	genderText.setBackground(null);
        	genderText.setOnClickListener(null);
        	genderText=null;
        }
        if(workText!=null) {
        	workText.setBackground(null);
        	workText.setOnClickListener(null);
        	workText=null;
        }        
        if(ageText!=null) {
        	ageText.setBackground(null);
        	ageText.setOnClickListener(null);
        	ageText=null;
        }
        if(attr1Text!=null) {
        	attr1Text.setBackground(null);
        	attr1Text.setOnClickListener(null);
        	attr1Text=null;
        }
        if(attr2Text!=null) {
        	attr2Text.setBackground(null);
        	attr2Text.setOnClickListener(null);
        	attr2Text=null;
        }
        if(birthdayText!=null) {
        	birthdayText.setBackground(null);
        	birthdayText.setOnClickListener(null);
        	birthdayText=null;
        }
        if(arrowImage!=null) {
        	arrowImage.setImageDrawable(null);
	        arrowImage.setBackground(null);
	        arrowImage=null;
        }
        
        super.onDestroy();
    }
	
	/**
	 * Sets up the bottom menu buttons and the footer on every resume, not just once, so they match
	 * this screen each time it returns to the front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearBackFlag();
			activity.retryCount = 10;
			if (activity.bottomMenuFragment != null) {
				// 左ボタン
				if (leftNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
					activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
				} else {
					activity.bottomMenuFragment.setLeftIcon(0);
					activity.bottomMenuFragment.setLeftAction(0);
				}
				// 右ボタン
				if (rightNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
					activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
				} else {
					activity.bottomMenuFragment.setRightIcon(2);
					activity.bottomMenuFragment.setRightAction(2);
				}
			}
			if (activity.footerFragment != null) {
				// The footer is shown with the SETTING key and no specific NavigationButton.
				activity.showNavigationFooter("SETTING,", (NavigationButton) null);
				activity.setFooterFragmentVisible(true);
			}
		}
	}
	
	// 指定時間経過後に呼び出される、ここでUI更新処理
	@Override
	public void run() {
		// Runs on the background thread started by onCreateView. It sleeps 400 ms off the UI
		// thread, then posts the view work to the main looper, because views may only be built
		// there.
		try {
			// スレッドを指定時間待機
			Thread.sleep(400);
			
			// UIスレッド上で各View作成・編集
			new Handler(Looper.getMainLooper()).post(
		        new Runnable() {
		            public void run() {
		            	// onDestroy may have run during the 400 ms wait and set activity and
		            	// rootLayout to null. Returning here keeps buildLayout from touching
		            	// released objects.
		            	if (activity == null || rootLayout == null) return;
		            	buildLayout();
		        		// Hides the progress indicator shown since onCreate only after the whole
		        		// layout exists.
		        		activity.showProgress(false);
		        		// Google Analytics:画面ヒット通知
		        		activity.trackScreen(getActivity().getString(R.string.ga_setting));
		        		if(activity!=null && activity.bottomMenuFragment!=null) {
		        			activity.setHeaderVisible(true);
		        		}
		            }
		        }
			);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Builds the scrollable content into a new vertical LinearLayout and attaches it to
	 * setting_frame only at the very end. Sections are added in a fixed order, each controlled by
	 * flags. numberOnlyMode replaces the header and member sections with a single member-number
	 * frame. scaledBitmap is reused from section to section.
	 */
	private void buildLayout() {
		
		// displayRatio is getAccelY() times getAccelX() and scales the fixed pixel margins below.
		// With 1.5 and 1.0 it is 1.5, so a margin of 345 becomes 517 px after the int cast.
		final float displayRatio=activity.getAccelY() * activity.getAccelX();

		//レイアウト生成開始
        //スクロール内のフレームレイアウトを取得
        FrameLayout frame=(FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.setting_frame);
        
        //スクロールの内側のレイアウトを生成
        LinearLayout layout=new LinearLayout(getActivity());
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
    	layout.setLayoutParams(params);
    	layout.setOrientation(LinearLayout.VERTICAL);
        
		// Set by the member section in every branch and possibly replaced by the attribute
		// section. The favorites step later reads whichever bitmap it holds at that point.
		Bitmap scaledBitmap=null;

		if(!activity.numberOnlyMode) {
			// The header block is skipped while a download is in progress for a ja-language app,
			// and also when the birthday feature is off.
			if(		!(activity.downloadInProgress && langCode.equals("ja"))
		    		&& activity.birthdayEnabled
					) {
				
				//設定画像表示コントロール
				FrameLayout framesetting;
				
				framesetting=new FrameLayout(getActivity());
				LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				framesetting.setLayoutParams(params2);
		        
				birthdayImage = new ImageView(getActivity());
				birthdayImage.setScaleType(ImageView.ScaleType.FIT_XY);
				imageKey = RootActivityImpl.appSettings.getHeaderImageFileId();
				
				boolean hasBirthdayImage = false;
				// The key is used only if it parses to an integer above zero. A non-numeric key
				// makes Integer.valueOf throw NumberFormatException; zero or less falls back to
				// the bundled setting_pic.png.
				if(imageKey != null && !imageKey.equals("")) {
					int intKey = Integer.valueOf(imageKey);
					if(intKey > 0) {
						hasBirthdayImage = true;
					}
				}
				if(hasBirthdayImage) {
					// Loads by id; the bitmap comes back through onImageReady with imageKey as its
					// key.
					imageLoader.loadImage(activity, "id=" + imageKey, imageKey);
    			}
				else {
					// Local fallback file under getUrlCommon(). It is scaled by getAccelX() only
					// when that factor is not 1.0; for example, 640x360 at 1.5 becomes 960x540.
					String fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon())+"setting/setting_pic.png";
    				File file = new File(fileName);
    				final Bitmap picBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
    				Bitmap scaledPic=picBitmap;
    				if(activity.getAccelX()!=1.0f) {
    					scaledPic=CommonUtils.scaleBitmap(picBitmap, picBitmap.getWidth()*activity.getAccelX(), picBitmap.getHeight()*activity.getAccelX());
    				}
    				birthdayImage=new ImageView(getActivity());
    				birthdayImage.setImageBitmap(scaledPic);
				}
				
				// Header height is 0.568 of getTouchX(). With 1080 that gives 613 px, because the
				// cast drops the fraction.
				FrameLayout.LayoutParams bparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getTouchX()*0.568));
				birthdayImage.setLayoutParams(bparams);
				framesetting.addView(birthdayImage);
				
				// Profile branch: adds the picture frame, the explanation text and the birthday
				// row. Without it, only the header frame is added.
				if(activity.profileEnabled) {
					String fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_profile_icon.png";
					// The icon bitmap is the frame's background and, further down, also sets the
					// frame's exact width and height in pixels.
					final Bitmap iconBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));
					//プロフィール画像の枠
					FrameLayout subframe;
					
					subframe=new FrameLayout(getActivity());
					Resources resource=getResources();
					final BitmapDrawable widthBackground=new BitmapDrawable(resource,iconBitmap);
					subframe.setBackground(widthBackground);
			        
					subframe.setOnClickListener(
				        new View.OnClickListener() {
				        	// クリックイベント
							public void onClick(View v) {
								// Tapping the picture frame only sends setting_img_get to the
								// listener. A picture is shown later through setProfileImage.
								listener.sendEvent(tag, "setting_img_get", null);
							}
				        }
			        );
					
					FrameLayout.LayoutParams subparams=new FrameLayout.LayoutParams(iconBitmap.getWidth(), iconBitmap.getHeight());
			        subparams.gravity=Gravity.BOTTOM;
			        // Position scales with displayRatio: at 1.5 the top margin is 517 px and the
			        // left margin 25 px.
			        subparams.topMargin=(int)(345*displayRatio);
			        subparams.leftMargin=(int)(17*displayRatio);
			        subframe.setLayoutParams(subparams);
			        
			        //プロフィール画像表示
					profileImageView = new ImageView(getActivity());
					// Padding of 2 x displayRatio leaves a thin edge of the icon background
					// visible around the cropped picture.
					int margin=(int)(2*displayRatio);
					profileImageView.setPadding(margin, margin, margin, margin);
					profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					// Only a positive stored image id starts a load. Otherwise the frame shows
					// just the icon background.
					if (RootActivityImpl.userInfo.getImageId() > 0) {
			        	String imageId = String.valueOf(RootActivityImpl.userInfo.getImageId());
			        	imageLoader.loadImage(getActivity(), "id=" + imageId, imageId);
		            }
					
					FrameLayout.LayoutParams profileParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
					profileImageView.setLayoutParams(profileParams);
					subframe.addView(profileImageView);
					
			        framesetting.addView(subframe);
				
					TextView birthdayExplain;
					
					// Font size 10 x getAccelX() is cut to an int, so a factor of 1.25 gives 12
					// rather than 12.5.
					int fontSize=(int)(10.0f*activity.getAccelX());
					String message=resources.getString(R.string.birthday_explain);
					birthdayExplain=new TextView(getActivity());
					birthdayExplain.setTextSize(fontSize);
					birthdayExplain.setLineSpacing(1.2f,1.2f);
					birthdayExplain.setTextColor(Color.parseColor("#767573"));
					birthdayExplain.setTypeface(null, Typeface.BOLD);
					int padding_w=(int)(25*displayRatio);
					int padding_h=(int)(10*displayRatio);
					birthdayExplain.setPadding(padding_w, padding_h, padding_w, 0);
					birthdayExplain.setText(message);
					
	                // The explanation text is 0.7 of getTouchX() wide and placed over the header
	                // image at fixed offsets scaled by displayRatio.
	                FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.7), FrameLayout.LayoutParams.WRAP_CONTENT);
	                lparams.gravity=Gravity.TOP;
	                lparams.topMargin=(int)(424*displayRatio);
	                lparams.leftMargin=(int)(226*displayRatio);
	                
	                birthdayExplain.setLayoutParams(lparams);
	                framesetting.addView(birthdayExplain);
	                
					layout.addView(framesetting);
					
					//生年月日表示コントロール
					framesetting=new FrameLayout(getActivity());
					// framesetting is reused for the birthday row, centered horizontally with a
					// top gap of 0.03 of getTouchX().
					params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					params2.gravity=Gravity.CENTER_HORIZONTAL;
					params2.topMargin=(int)(activity.getTouchX()*0.03);
					framesetting.setLayoutParams(params2);
			        
					fileName = (SessionPrefs.getInstance(getContext()).getUrlCommon())+"setting/section_1_birthday.png";
					Bitmap birthdayBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));
					
					final ImageView imageView=new ImageView(getActivity());
			        FrameLayout.LayoutParams bparams2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			        bparams2.gravity=Gravity.CENTER;
			        imageView.setLayoutParams(bparams2);
			        imageView.setImageBitmap(birthdayBitmap);
					framesetting.addView(imageView);
	
			        //矢印イメージ
					fileName = (SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_arrow.png";
					Bitmap arrowBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));
					
					arrowImage = new ImageView(getActivity());
					arrowImage.setImageBitmap(arrowBitmap);
					FrameLayout.LayoutParams fparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
					// The arrow sits at the right edge, inset by 0.05 of getTouchX(). birthdayText
					// gets 0.09 of getTouchX() as right padding, so its text ends to the left of
					// the arrow.
					fparams.rightMargin = (int)(activity.getTouchX() * 0.05);
					fparams.gravity=Gravity.CENTER_VERTICAL|Gravity.END;
			        arrowImage.setLayoutParams(fparams);
			        arrowImage.setVisibility(View.VISIBLE);
				    framesetting.addView(arrowImage);
				    
					String dateHint = resources.getString(R.string.birthday_hint);
				    
					birthdayText = new TextView(getActivity());
					
					FrameLayout.LayoutParams dparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
					dparams.gravity=Gravity.CENTER_VERTICAL|Gravity.END;
					birthdayText.setLayoutParams(dparams);
					
					// Hintメッセージを設定
					birthdayText.setLines(1);
					birthdayText.setMaxLines(1);
					birthdayText.setHint(dateHint);
					// Background指定
					birthdayText.setBackground(null);
					birthdayText.setPadding(0, 0, (int)(activity.getTouchX() * 0.09), 0);
					birthdayText.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
					birthdayText.setTextColor(Color.rgb(0, 0, 0));
					birthdayText.setTextSize(activity.getAccelX() * 12.0f);
	
				    // A stored birthday is shown read-only. An empty one keeps the hint and the
				    // arrow, and makes the section image open a date picker.
				    String birthday = RootActivityImpl.userInfo.getBirthday();
					if(birthday != null && !birthday.equals("")) {
						// The stored string is shown unchanged for ja, zh_TW and yo locales. Other
						// locales reorder its three slash-separated parts, which must all exist or
						// the array index throws. For 1990/05/12, th and vi show 12/05/1990 and
						// all other locales show 05/12/1990.
						if( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") ) {
							birthdayText.setText(RootActivityImpl.userInfo.getBirthday());
						}else if( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
							String strElem[] = RootActivityImpl.userInfo.getBirthday().split("/");
		                	String strConv = strElem[2]+"/"+strElem[1]+"/"+strElem[0];
		                	birthdayText.setText(strConv);
						}else {
							String strElem[] = RootActivityImpl.userInfo.getBirthday().split("/");
		                	String strConv = strElem[1]+"/"+strElem[2]+"/"+strElem[0];
		                	birthdayText.setText(strConv);
						}
						
						activity.getClass();
						birthdayText.setTypeface(null, Typeface.BOLD);
						birthdayText.setTextSize(activity.getAccelX() * 30.0f);
	                	
						// Disabling the text and removing the arrow with GONE marks the value as
						// fixed. setBirthdayText applies the same style later but uses INVISIBLE
						// for the arrow.
						birthdayText.setEnabled(false);
						arrowImage.setVisibility(View.GONE);
					} else {
						// 生年月日が未登録の場合生年月日ピックリスナーを設定
						needsRegistration = true;
						// The picker opens only while the stored birthday is non-null and empty,
						// so once a date is saved, further taps do nothing. The listener is on the
						// section image, not on birthdayText.
						imageView.setOnClickListener(
					        new View.OnClickListener() {
					        	// クリックイベント
								public void onClick(View v) {
									if(RootActivityImpl.userInfo.getBirthday() != null && RootActivityImpl.userInfo.getBirthday().equals("")) {
							            FragmentManager fm = getActivity().getSupportFragmentManager();
							            FragmentTransaction ft = fm.beginTransaction();
							        	DatePickerFragment dpFragment = DatePickerFragment.newInstance();
							        	dpFragment.show(ft, "Tag");
									}
								}
					        }
				        );
				    }			    
					framesetting.addView(birthdayText);
		        	
					layout.addView(framesetting);
				} else {
					// Without the profile branch the header frame is still added, holding only the
					// header image.
					layout.addView(framesetting);
				}
			}
			
			// rowHeight, 0.04 of getTouchX(), is used as the right padding of the name and number
			// fields, not as a height.
			int rowHeight = (int)(activity.getTouchX()*0.04);
			
            LinearLayout memberFrame=new LinearLayout(getActivity());
            // memberSection is what finally gets added: memberFrame in the profile branch, or the
            // single number frame otherwise.
            ViewGroup memberSection=memberFrame;
        	LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        	params2.topMargin=(int)(activity.getTouchX() * 0.03);
        	memberFrame.setLayoutParams(params2);
        	memberFrame.setOrientation(LinearLayout.VERTICAL);

        	// 会員NO表示
        	TextView tvNumberString=null;
        	
        	if(activity.profileEnabled) {
        		// meacaMode selects a different background image for the short member block.
        		String fileName = activity.meacaMode ? "setting/section_1_short_meaca.png" : "setting/section_1_short.png";
        		fileName = (SessionPrefs.getInstance(getContext()).getUrlCommon())+fileName;
        		Bitmap shortBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));
				
				Resources resource=getResources();
				final BitmapDrawable widthBackground=new BitmapDrawable(resource, shortBitmap);
				memberFrame.setBackground(widthBackground);
				
        		// The outer background is removed when names are hidden or when the
        		// display_member_no string resource is "0". In those cases any background comes
        		// from the inner frames.
        		if(!activity.showUserName || resources.getString(R.string.display_member_no).equals("0")) {
        			memberFrame.setBackground(null);
        		}
        		
        		fileName = (SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon())+"setting/section_1_name.png";
				final Bitmap widthBitmap2=scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));
				
				//枠のコントロール
				FrameLayout subframe;
				
				subframe=new FrameLayout(getActivity());
				params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				
				subframe.setLayoutParams(params2);
				subframe.setBackground(null);
				// The name frame gets section_1_name.png only when names are shown and
				// display_member_no is "0", the reverse of the outer background rule above.
				if(activity.showUserName) {
					if(resources.getString(R.string.display_member_no).equals("0")) {
						resource=getResources();
	    				final BitmapDrawable widthBackground2=new BitmapDrawable(resource, widthBitmap2);
	    				subframe.setBackground(widthBackground2);
					}
				}
        		
				//名前表示フィールド
				if(!activity.isShopMode) {
					// In shop mode there is no editable name field, so the name frame stays empty.
					String hintString = resources.getString(R.string.username_not_selected);
				    final EditText editText = new EditText(getActivity());
			    	editText.setBackground(null);
			    	editText.setInputType(InputType.TYPE_CLASS_TEXT);
			        editText.setTextSize(activity.getAccelX() * 16.0f);
			        editText.setHint(hintString);
			        editText.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
			    	editText.setLines(1);
			        editText.setPadding(0, 0, rowHeight, 0);
			        String userName = RootActivityImpl.userInfo.getName();
			        if(userName != null && !userName.equals("")) {
					    editText.setText(RootActivityImpl.userInfo.getName());
			        }
			        
			        // Field height equals the height of the name image, so the text lines up with
			        // that image's row.
			        FrameLayout.LayoutParams subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.7), widthBitmap2.getHeight());
				    subparams.gravity=Gravity.END;
				    editText.setLayoutParams(subparams);
				    editText.setOnKeyListener(new View.OnKeyListener(){ 
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// Only an Enter key-down saves the name: it hides the keyboard, stores
							// the name in userInfo and sends update_name with the NAME key.
							// Returning true consumes the key, so no newline is inserted; other
							// keys return false and work as usual.
							if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 入力しているEditTextからキーボードを隠す
								String userName = editText.getText().toString();
		        				editText.setText(userName);	        				
		        				RootActivityImpl.userInfo.setName(userName);
		        				Bundle bundle = new Bundle();
		        				bundle.putString("NAME", userName);
		        	        	listener.sendEvent(tag, "update_name", bundle);
								return true;
							}
							return false;
						}
				    });
			        subframe.addView(editText);
				}
				memberFrame.addView(subframe);
				
				// 名前表示
				subframe.setVisibility(activity.showUserName ? View.VISIBLE : View.GONE);
				
				// The number frame normally uses section_1_member.png. In shop mode it uses
				// list_app_number.png stretched to the full getTouchX() width.
				if(!activity.isShopMode) {
					String fileName1 = (SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon())+"setting/section_1_member.png";
					scaledBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName1).getAbsolutePath()));
					
					//枠のコントロール
					subframe=new FrameLayout(getActivity());
					params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					subframe.setLayoutParams(params2);
					resource=getResources();
					final BitmapDrawable widthBackground2=new BitmapDrawable(resource,scaledBitmap);
					subframe.setBackground(widthBackground2);
					// アプリ用会員NO表示
					if(activity.showUserName) {
						// With display_member_no "1" and names shown, the inner background is
						// removed and the outer short image becomes the backdrop.
						if(resources.getString(R.string.display_member_no).equals("1")) {
		    				subframe.setBackground(null);
						}
					}
				} else {
					String fileName1 = (SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon())+"/setting/list_app_number.png";
					scaledBitmap = BitmapFactory.decodeFile(new File(fileName1).getAbsolutePath());
					float ratio;
					// デバイスに合わせてサイズ変更
					ratio = activity.getTouchX() / scaledBitmap.getWidth();
					if(ratio != 1.0f) {
						scaledBitmap = CommonUtils.scaleBitmap(scaledBitmap, activity.getTouchX(), scaledBitmap.getHeight() * ratio);
					}
					
					//枠のコントロール
					subframe=new FrameLayout(getActivity());
					params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					subframe.setLayoutParams(params2);
					resource=getResources();
					BitmapDrawable widthBackground2 = new BitmapDrawable(resource,scaledBitmap);
					subframe.setBackground(widthBackground2);
				}
				
		        //枠の中に入れるビューを作成
	        	tvNumberString=new TextView(getActivity());
	        	tvNumberString.setInputType(InputType.TYPE_CLASS_TEXT);
	        	
	        	// フォントファイルからフォント作成
	        	final Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf");
				tvNumberString.setTypeface(typeFace);
				
	        	// Font size is 36 x getAccelX() divided by activity.touchStartY. numberOnlyMode
	        	// uses plain 36 x getAccelX() instead.
	        	float fontSize = 36.0f*activity.getAccelX()/activity.touchStartY;
				tvNumberString.setTextSize(fontSize);
				tvNumberString.setTextColor(Color.BLACK);
				
				tvNumberString.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
				tvNumberString.setPadding(0, 0, rowHeight, 0);
				// %1$07d pads the number with leading zeros to seven digits: 42 becomes 0000042,
				// and longer numbers keep all their digits.
				tvNumberString.setText(String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));
		        
		        // Field height matches the chosen background bitmap, so the number is centered
		        // vertically over it.
		        FrameLayout.LayoutParams subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.7), scaledBitmap.getHeight());
			    subparams.gravity=Gravity.END;
			    tvNumberString.setLayoutParams(subparams);

				subframe.addView(tvNumberString);
				memberFrame.addView(subframe);

				// アプリ用会員NO表示
				subframe.setVisibility(resources.getString(R.string.display_member_no).equals("1") ? View.VISIBLE : View.GONE);
			} else {
				//会員NOの枠
				FrameLayout subframe;
				
				// Without the profile feature, the number frame alone forms the section, with a
				// bottom margin of 0.05 of getTouchX().
				String fileName1 = (SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon())+"setting/section_1_member.png";
				scaledBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName1).getAbsolutePath()));
				
				subframe=new FrameLayout(getActivity());
				memberSection=subframe;
				params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				params2.bottomMargin=(int)(activity.getTouchX() * 0.05);
				subframe.setLayoutParams(params2);
				Resources resource=getResources();
				final BitmapDrawable widthBackground2=new BitmapDrawable(resource,scaledBitmap);
				subframe.setBackground(widthBackground2);
		        
		        //枠の中に入れるビューを作成
	        	tvNumberString=new TextView(getActivity());
	        	tvNumberString.setInputType(InputType.TYPE_CLASS_TEXT);
	        	
	        	// フォントファイルからフォント作成
	        	final Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf");
				tvNumberString.setTypeface(typeFace);
				
	        	float fontSize = 36.0f*activity.getAccelX()/activity.touchStartY;
				tvNumberString.setTextSize(fontSize);
				tvNumberString.setTextColor(Color.BLACK);
				
				tvNumberString.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
				tvNumberString.setPadding(0, 0, rowHeight, 0);
				tvNumberString.setText(String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));
		        
		        FrameLayout.LayoutParams subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.7), scaledBitmap.getHeight());
			    subparams.gravity=Gravity.END;
			    tvNumberString.setLayoutParams(subparams);

				subframe.addView(tvNumberString);

				// アプリ用会員NO表示
				subframe.setVisibility(resources.getString(R.string.display_member_no).equals("1") ? View.VISIBLE : View.GONE);
			}
        	layout.addView(memberSection);
		} else {
			// 会員NOのみ表示
			String fileName = (SessionPrefs.getInstance(getContext()).getUrlCommon())+"setting/list_app_number_zr.png";
			// numberOnlyMode shows only the member number, right-aligned with a margin of 0.04 of
			// getTouchX(), over list_app_number_zr.png.
			scaledBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));
			
			FrameLayout numberFrame=new FrameLayout(getActivity());
			LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.topMargin=(int)(activity.getTouchX()*0.05);
			numberFrame.setLayoutParams(params2);
			numberFrame.setBackground(new BitmapDrawable(getResources(), scaledBitmap));
			
			TextView tvNumberString=new TextView(getActivity());
			tvNumberString.setInputType(InputType.TYPE_CLASS_TEXT);
			tvNumberString.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf"));
			tvNumberString.setTextSize(activity.getAccelX() * 36.0f);
			tvNumberString.setTextColor(Color.BLACK);
			tvNumberString.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
			tvNumberString.setText(String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber()));
			
			FrameLayout.LayoutParams subparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			subparams.gravity=Gravity.CENTER_VERTICAL|Gravity.END;
			subparams.rightMargin=(int)(activity.getTouchX()*0.04);
			tvNumberString.setLayoutParams(subparams);
			numberFrame.addView(tvNumberString);
			layout.addView(numberFrame);
		}
		
        // 趣向
		if(activity.attributeSectionEnabled && hasAttributes && activity.memberAttributeEnabled && !activity.isShopMode) {
			// The attribute section appears only when the activity enables both attribute flags,
			// appSettings enables user properties, and the activity is not in shop mode. Each row
			// pairs a TextView with a hidden DialogSpinner, and every row size comes from the
			// height of attribute.png.
			String fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon())+"setting/attribute.png";
			scaledBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));

	        LinearLayout framesetting = new LinearLayout(getActivity());
			BitmapDrawable widthBackground;
			Resources resource=getResources();
			widthBackground=new BitmapDrawable(resource,scaledBitmap);
			framesetting.setBackground(widthBackground);
			LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.topMargin=(int)(activity.getTouchX()*0.05);
			framesetting.setLayoutParams(params2);
			framesetting.setOrientation(LinearLayout.VERTICAL);
			
			String hintString = resources.getString(R.string.username_not_selected);
	        FrameLayout subframe=new FrameLayout(getActivity());
	        params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        // Pushes the first row 0.072 of getTouchX() down inside the attribute background.
	        params2.topMargin=(int)(activity.getTouchX()*0.072);
	        subframe.setLayoutParams(params2);
	        
			subframe.setBackground(null);
			
			//性別ドロップダウン領域
			// 性別ドロップダウン生成
			String title = resources.getString(R.string.dialog_attribute_title);

			// Wrapped in an ArrayList, the type passed to createListView. The listener looks up
			// positions in this same list.
			List<String> array = Arrays.asList(resources.getStringArray(R.array.array_gender_attr));
			final ArrayList<String> items = new ArrayList<String>(array);
			
			genderDialog = CommonUtils.createListView(getActivity(), items);
			genderDialog.setTitle(title);

			genderDialog.setCancelable(true);
			// リスナー設定
			AdapterView.OnItemSelectedListener genderSelectedListener = new AdapterView.OnItemSelectedListener() {
				// アイテム選択時
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// Ignores selections not preceded by a tap on genderText, and clears the flag
					// so one tap produces at most one update.
					if(!genderTouched) return;
					genderTouched = false;
					
					String gender = items.get(position);
					genderText.setText(gender);
					// Stores the value in userInfo first, then reports it as update_gender with
					// the GENDER key.
					RootActivityImpl.userInfo.setGender(gender);
					Bundle bundle = new Bundle();
					bundle.putString("GENDER", gender);
					listener.sendEvent(tag, "update_gender", bundle);
				}
				
				// アイテム未選択時
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			genderDialog.setOnItemSelectedListener(genderSelectedListener);
			// The same listener is registered through both selection setters. The touched flag
			// still limits it to one update per tap.
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderSelectedListener);
			// The spinner is not added to any layout in this method. genderText's click listener
			// opens it through performClick.
			genderDialog.setVisibility(View.INVISIBLE);	// 非表示で配置
			
			genderText = new TextView(getActivity());
			genderText.setTextSize(activity.getAccelX() * 16.0f);
			genderText.setTextColor(Color.BLACK);
			genderText.setHint(hintString);
	        genderText.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
	        genderText.setPadding(20, 0, 0, 0);
	        String gender = RootActivityImpl.userInfo.getGender();
	        if(gender != null && !gender.equals("")) {
				genderText.setText(gender);
	        }
	        genderText.setOnClickListener(
			        new View.OnClickListener() {
			        	// クリックイベント
						public void onClick(View v) {
							// The flag must be set before performClick, so the selection that
							// follows passes the check in onItemSelected.
							genderTouched = true;
							// 性別入力用のドロップダウンを開く
							genderDialog.performClick();
						}
			        }
		        );
	        // Each value field is 0.547 of getTouchX() wide and 0.22 of the background height
	        // tall. With a 600-pixel background, that is 132 px per row.
	        FrameLayout.LayoutParams subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.547), (int)(scaledBitmap.getHeight()*0.22));
	        subparams.gravity=Gravity.END;
	        subparams.rightMargin=(int)(activity.getTouchX()*0.04);
	        genderText.setLayoutParams(subparams);

	        subframe.addView(genderText);
	        framesetting.addView(subframe);
			
			//職業ドロップダウン領域
	        if(activity.downloadInProgress && langCode.equals("ja")) {
		        // The second row is work when downloadInProgress is set for a ja app, and age
		        // otherwise; the two never appear together. Both follow the same touched-flag
		        // pattern as gender.
		        subframe=new FrameLayout(getActivity());
		        params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		        subframe.setLayoutParams(params2);
				subframe.setBackground(null);

				array = Arrays.asList(resources.getStringArray(R.array.array_work));
				final ArrayList<String> itemsWork = new ArrayList<String>(array);
				
				workDialog = CommonUtils.createListView(getActivity(), itemsWork);
				workDialog.setTitle(title);
				workDialog.setCancelable(true);
				// リスナー設定
				AdapterView.OnItemSelectedListener workSelectedListener = new AdapterView.OnItemSelectedListener() {
					// アイテム選択時
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						
						if(!workTouched) return;
						workTouched = false;
						
						String work = itemsWork.get(position);
						
						workText.setText(work);
						RootActivityImpl.userInfo.setWork(work);
						Bundle bundle = new Bundle();
						bundle.putString("WORK", work);
						listener.sendEvent(tag, "update_work", bundle);
					}
					
					// アイテム未選択時
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				};
				workDialog.setOnItemSelectedListener(workSelectedListener);
				workDialog.setOnItemSelectedEvenIfUnchangedListener(workSelectedListener);
				workDialog.setVisibility(View.INVISIBLE);	// 非表示で配置
				
				workText = new TextView(getActivity());
				workText.setTextColor(Color.BLACK);
				workText.setTextSize(activity.getAccelX() * 16.0f);
				workText.setHint(hintString);
		        workText.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
		        workText.setPadding(20, 0, 0, 0);
		        String work = RootActivityImpl.userInfo.getWork();
		        if(work != null && !work.equals("")) {
		        	workText.setText(work);
		        }
		        workText.setOnClickListener(
				        new View.OnClickListener() {
				        	// クリックイベント
							public void onClick(View v) {
								workTouched = true;
								
								// 職業入力用のドロップダウンを開く
								workDialog.performClick();
							}
				        }
			        );
		        subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.547), (int)(scaledBitmap.getHeight()*0.22));
		        subparams.gravity=Gravity.END;
		        subparams.rightMargin=(int)(activity.getTouchX()*0.04);
		        workText.setLayoutParams(subparams);
				subframe.addView(workText);
		        framesetting.addView(subframe);
				
	        } else {
		        //年代ドロップダウン
				subframe=new FrameLayout(getActivity());
				params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				subframe.setLayoutParams(params2);
				subframe.setBackground(null);
				
				array = Arrays.asList(resources.getStringArray(R.array.array_age_attr));
				final ArrayList<String> itemsAge = new ArrayList<String>(array);
				
				ageDialog = CommonUtils.createListView(getActivity(), itemsAge);
				ageDialog.setTitle(title);
				ageDialog.setCancelable(true);
				// リスナー設定
				AdapterView.OnItemSelectedListener ageSelectedListener = new AdapterView.OnItemSelectedListener() {
					// アイテム選択時
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						
						if(!ageTouched) return;
						ageTouched = false;
						
						String age = itemsAge.get(position);
						
						ageText.setText(age);
						RootActivityImpl.userInfo.setAge(age);
						Bundle bundle = new Bundle();
						bundle.putString("AGE", age);
						listener.sendEvent(tag, "update_age", bundle);
					}
					
					// アイテム未選択時
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				};
				ageDialog.setOnItemSelectedListener(ageSelectedListener);
				ageDialog.setOnItemSelectedEvenIfUnchangedListener(ageSelectedListener);
				ageDialog.setVisibility(View.INVISIBLE);	// 非表示で配置
				
				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.BLACK);
				ageText.setTextSize(activity.getAccelX() * 16.0f);
				ageText.setHint(hintString);
				ageText.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
				ageText.setPadding(20, 0, 0, 0);
				String age = RootActivityImpl.userInfo.getAge();
				if(age != null && !age.equals("")) {
					ageText.setText(age);
				}
				ageText.setOnClickListener(
					new View.OnClickListener() {
						// クリックイベント
						public void onClick(View v) {
							ageTouched = true;
							
							// 年代入力用のドロップダウンを開く
							ageDialog.performClick();
						}
					}
				);
				subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.547), (int)(scaledBitmap.getHeight()*0.22));
				subparams.gravity=Gravity.END;
				subparams.rightMargin=(int)(activity.getTouchX()*0.04);
				ageText.setLayoutParams(subparams);
				
				subframe.addView(ageText);
				framesetting.addView(subframe);
	        }
			
			//趣向ドロップダウン領域
			subframe=new FrameLayout(getActivity());
	        params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        subframe.setLayoutParams(params2);
			subframe.setBackground(null);
			
	        //趣向ラベル
			TextView attrLabel = new TextView(getActivity());
			attrLabel.setTextColor(Color.rgb(187, 187, 187));
			attrLabel.setTextSize(activity.getAccelX() * 16.0f);
			attrLabel.setGravity(Gravity.CENTER_VERTICAL);
			attrLabel.setLines(1);
			// The grey label on the left shows the property name from appSettings; the values come
			// from the same settings.
			attrLabel.setText(RootActivityImpl.appSettings.getUsersPropertyParam1Name());
	        subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.5), (int)(scaledBitmap.getHeight()*0.22));
	        subparams.gravity=Gravity.START;
	        subparams.leftMargin=(int)(activity.getTouchX()*0.039);
	        attrLabel.setLayoutParams(subparams);
			
			subframe.addView(attrLabel);
	        
			// 趣向ドロップダウン生成
			ArrayList<String> attr1List;
			// A null value list becomes an empty list so the spinner can still be built. With no
			// items, nothing can be selected.
			if(RootActivityImpl.appSettings.getUsersPropertyParam1Values() != null) {
				attr1List = RootActivityImpl.appSettings.getUsersPropertyParam1Values();
			} else {
				attr1List = new ArrayList<String>();
			}

			attr1Dialog = CommonUtils.createListView(getActivity(), attr1List);
			attr1Dialog.setTitle(title);
			attr1Dialog.setCancelable(true);

			// リスナー設定
			AdapterView.OnItemSelectedListener attr1SelectedListener = new AdapterView.OnItemSelectedListener() {
				// アイテム選択時
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					if(!attr1Touched) return;
					attr1Touched = false;
					
					// Reads the value from appSettings by position. This matches the spinner's
					// items as long as the settings still return the list the spinner was built
					// from.
					String attr1 = RootActivityImpl.appSettings.getUsersPropertyParam1Values().get(position);
					attr1Text.setText(attr1);
					RootActivityImpl.userInfo.setAttr1(attr1);
					Bundle bundle = new Bundle();
					bundle.putString("ATTR1", attr1);
		        	listener.sendEvent(tag, "update_attr1", bundle);
				}
				
				// アイテム未選択時
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			attr1Dialog.setOnItemSelectedListener(attr1SelectedListener);
			attr1Dialog.setOnItemSelectedEvenIfUnchangedListener(attr1SelectedListener);
			attr1Dialog.setVisibility(View.INVISIBLE);	// 非表示で配置
			
			attr1Text = new TextView(getActivity());
			attr1Text.setTextColor(Color.BLACK);
			// Size is cut to an int here, so a factor of 1.3 gives 20 rather than 20.8.
			attr1Text.setTextSize((int)(activity.getAccelX() * 16));
			attr1Text.setHint(hintString);
	        attr1Text.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
	        attr1Text.setPadding(20, 0, 0, 0);
	        String attr1 = RootActivityImpl.userInfo.getAttr1();
	        if(attr1 != null && !attr1.equals("")) {
	        	attr1Text.setText(attr1);
	        }
	        attr1Text.setOnClickListener(
			        new View.OnClickListener() {
			        	// クリックイベント
						public void onClick(View v) {
							attr1Touched = true;
							
							// 趣向入力用のドロップダウンを開く
							attr1Dialog.performClick();
						}
			        }
		        );
	        subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.547), (int)(scaledBitmap.getHeight()*0.22));
	        subparams.gravity=Gravity.END;
	        subparams.rightMargin=(int)(activity.getTouchX()*0.04);
	        attr1Text.setLayoutParams(subparams);
	        
	        subframe.addView(attr1Text);
	       
	        framesetting.addView(subframe);

	        //趣向ドロップダウン領域
			subframe=new FrameLayout(getActivity());
	        params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        subframe.setLayoutParams(params2);
			subframe.setBackground(null);
	        
	        //趣向ラベル
			attrLabel = new TextView(getActivity());
			attrLabel.setTextColor(Color.rgb(187, 187, 187));
			attrLabel.setTextSize((int)(16 * activity.getAccelX()));
			attrLabel.setGravity(Gravity.CENTER_VERTICAL);
			attrLabel.setLines(1);
			attrLabel.setText(RootActivityImpl.appSettings.getUsersPropertyParam2Name());
	        subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.5), (int)(scaledBitmap.getHeight()*0.22));
	        subparams.gravity=Gravity.START;
	        subparams.leftMargin=(int)(activity.getTouchX()*0.039);
	        attrLabel.setLayoutParams(subparams);
			subframe.addView(attrLabel);
		
			// 趣向ドロップダウン生成
			ArrayList<String> attr2List;
			// The second property uses the same null-to-empty rule and the same touched-flag guard
			// as the first.
			if(RootActivityImpl.appSettings.getUsersPropertyParam2Values() != null) {
				attr2List = RootActivityImpl.appSettings.getUsersPropertyParam2Values();
			} else {
				attr2List = new ArrayList<String>();
			}

			attr2Dialog = CommonUtils.createListView(getActivity(), attr2List);
			attr2Dialog.setTitle(title);
			attr2Dialog.setCancelable(true);

			// リスナー設定
			AdapterView.OnItemSelectedListener attr2SelectedListener = new AdapterView.OnItemSelectedListener() {
				// アイテム選択時
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					if(!attr2Touched) return;
					attr2Touched = false;

					String attr2 = RootActivityImpl.appSettings.getUsersPropertyParam2Values().get(position);
					attr2Text.setText(attr2);
					RootActivityImpl.userInfo.setAttr2(attr2);
					Bundle bundle = new Bundle();
					bundle.putString("ATTR2", attr2);
		        	listener.sendEvent(tag, "update_attr2", bundle);
				}
				
				// アイテム未選択時
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			};
			attr2Dialog.setOnItemSelectedListener(attr2SelectedListener);
			attr2Dialog.setOnItemSelectedEvenIfUnchangedListener(attr2SelectedListener);
			attr2Dialog.setVisibility(View.INVISIBLE);	// 非表示で配置
			
			attr2Text = new TextView(getActivity());
			attr2Text.setTextSize(activity.getAccelX() * 16.0f);
			attr2Text.setTextColor(Color.BLACK);
			attr2Text.setHint(hintString);
	        attr2Text.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
	        attr2Text.setPadding(20, 0, 0, 0);
	        String attr2 = RootActivityImpl.userInfo.getAttr2();
	        if(attr2 != null && !attr2.equals("")) {
	        	attr2Text.setText(attr2);
	        }
	        attr2Text.setOnClickListener(
			        new View.OnClickListener() {
			        	// クリックイベント
						public void onClick(View v) {
							attr2Touched = true;
							
							// 趣向入力用のドロップダウンを開く
							attr2Dialog.performClick();
						}
			        }
		        );
	        subparams=new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.547), (int)(scaledBitmap.getHeight()*0.22));
	        subparams.gravity=Gravity.END;
	        subparams.rightMargin=(int)(activity.getTouchX()*0.04);
	        attr2Text.setLayoutParams(subparams);
	        subframe.addView(attr2Text);
	        framesetting.addView(subframe);

	        // The whole attribute block is added to the content only after all its rows are in
	        // place.
	        layout.addView(framesetting);
		}
		
		// Favorites section. With hasFavTitle, a fixed table of favorite shop names is built here;
		// otherwise a FavoriteLayout is added when showFavorites is set.
		if(activity.favoriteSectionEnabled) {
			if(this.hasFavTitle) {
				//お気に入りタイトルイメージ
				final ImageView favTitleImage = new ImageView(getActivity());
				String fileName = (SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommon())+"setting/setting_attribute_favtitle.png";
				favTitleImage.setImageBitmap(scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath())));
				
				LinearLayout.LayoutParams alparams;
				alparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				alparams.gravity=Gravity.START;
				alparams.topMargin=(int)(activity.getTouchX() * 0.1);
				favTitleImage.setLayoutParams(alparams);
				layout.addView(favTitleImage);
		        
				ImageView favAdjustImage = new ImageView(getActivity());
				String fileName2 = (SessionPrefs.getInstance(activity).getUrlCommon())+"multi/multi_setting.png";
				Bitmap adjustBitmap = scaleForDensity(BitmapFactory.decodeFile(new File(fileName2).getAbsolutePath()));
				// Row height applies getAccelX() again on top of the already scaled bitmap: a
				// 100-pixel image at 1.5 is scaled to 150, and the row becomes 225 px. It must be
				// set before any ListItemRow is built.
				favoriteRowHeight = (int)(adjustBitmap.getHeight() * activity.getAccelX());
				favAdjustImage.setImageBitmap(adjustBitmap);
				
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				favAdjustImage.setLayoutParams(lparams);
				lparams.topMargin = (int)(activity.getTouchX()*0.02);
				layout.addView(favAdjustImage);
				// Tapping the adjust image logs move_category through the activity, with
				// memberToShop set to false.
				favAdjustImage.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Bundle favOff = new Bundle();
							favOff.putBoolean("memberToShop", false);
							activity.logEvent(tag, "move_category", favOff);
						}
					}
				);
				
				// リスト情報を取得
				ArrayList<ShopListData> listDatas = RootActivityImpl.shopListData.getShops();
				// 可変行のテーブル設定
				favoriteTable = new TableLayout(getActivity());

				// お気に入り登録の新しい順に行を追加
				if (RootActivityImpl.favoriteShopData.getShopIds() != null && RootActivityImpl.favoriteShopData.getShopIds().size() != 0) {
					// Walks the favorite ids from last to first, so the most recently added shop
					// comes first. For each id it scans every shop and adds one row per match: ids
					// [3, 7, 9] give rows for 9, 7, then 3, and an id with no matching shop adds
					// nothing.
					for(int favIndex = RootActivityImpl.favoriteShopData.getShopIds().size() - 1; favIndex > -1; favIndex--) {
						for(int shopIndex = 0; shopIndex < listDatas.size(); shopIndex++) {
							if(listDatas.get(shopIndex).getId() == RootActivityImpl.favoriteShopData.getShopIds().get(favIndex)) {
								ListItemRow tr=new ListItemRow(getActivity());
								// Each row is identified by the shop's index in shopListData,
								// which buildRow uses again to read the name.
								favoriteTable.addView(tr.buildRow(shopIndex), cellParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT));
							}
						}
					}
				}
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				favoriteTable.setLayoutParams(params2);
	        	layout.addView(favoriteTable);
				
				fileName = (SessionPrefs.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_table_history_cell.png";
				File file = new File(fileName);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				
				final ImageView favTipsImage = new ImageView(getActivity());
				fileName = (SessionPrefs.getInstance(this.activity).getUrlCommon())+"setting/setting_attribute_favtxt.png";
				favTipsImage.setImageBitmap(scaleForDensity(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath())));
				
				LinearLayout.LayoutParams tlparams;
				tlparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				tlparams.topMargin = (int)(activity.getTouchX()*0.02);
				favTipsImage.setLayoutParams(tlparams);
				layout.addView(favTipsImage);
			}else {
				if(showFavorites) {
					//お気に入り
					FavoriteLayout favoriteLayout=new FavoriteLayout(getActivity());
					// FavoriteLayout loads its own content from the activity and reports changes
					// through onFavoriteChanged.
					favoriteLayout.load(activity);
					favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);
					// Width comes from scaledBitmap, which holds the member or attribute
					// background, whichever was decoded last. Changing which sections appear
					// therefore changes this width.
					LinearLayout.LayoutParams fparams=new LinearLayout.LayoutParams(scaledBitmap.getWidth(), favoriteLayout.contentHeight);
					fparams.topMargin=(int)(activity.getTouchX()*0.05);
					favoriteLayout.setLayoutParams(fparams);
					layout.addView(favoriteLayout);
				}
			}
		}

		// お知らせ設定
		LinearLayout notifSection = buildNotifSection();
		// The notification block is always added, 0.08 of getTouchX() below the previous section.
		LinearLayout.LayoutParams nparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		nparams.topMargin = (int)(activity.getTouchX()*0.08);
		notifSection.setLayoutParams(nparams);
		layout.addView(notifSection);
		
		// メニュー
		TableLayout menuTable = new TableLayout(getActivity());
		// Menu rows in display order: FAQ, how-to (hidden for a ja app during a download), guide,
		// rules, privacy, license, contact. The cell index selects the icon, label, background and
		// action inside MenuRow.
		menuTable.addView(new MenuRow(getActivity()).buildCell(0));
		if(!activity.downloadInProgress || !langCode.equals("ja")) {
			menuTable.addView(new MenuRow(getActivity()).buildCell(1));
		}
		if(hasExtraMenu) {
			menuTable.addView(new MenuRow(getActivity()).buildCell(2));
		}
		if(activity.ruleEnabled) {
			menuTable.addView(new MenuRow(getActivity()).buildCell(4));
		}
		if(activity.privacyEnabled) {
			menuTable.addView(new MenuRow(getActivity()).buildCell(5));
		}
		menuTable.addView(new MenuRow(getActivity()).buildCell(3));
		if(RootActivityImpl.appSettings.contactEnabled) {
			menuTable.addView(new MenuRow(getActivity()).buildCell(6));
		}
		LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mparams.topMargin = (int)(activity.getTouchX()*0.1);
		mparams.bottomMargin = (int)(activity.getTouchX()*0.2);
		menuTable.setLayoutParams(mparams);
		layout.addView(menuTable);
		
		// Attaching last makes the finished tree appear in the scroll frame in one step.
		frame.addView(layout);
	}
	
	/**
	 * Returns a vertical block: a bold heading, the news-publish switch row and, when
	 * showTranscode is set, two arrow rows that log navigation events. Row height is 50 dp times
	 * getAccelX(); at density 3 and factor 1.2, that is 150 x 1.2 = 180 px.
	 */
	private LinearLayout buildNotifSection() {
		LinearLayout container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.VERTICAL);
		int cellHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm) * activity.getAccelX());
		
		String tagName = getResources().getString(R.string.setting_notif_tag);
		TextView txt = new TextView(getContext());
		txt.setTypeface(null, Typeface.BOLD);
		txt.setTextColor(Color.rgb(63, 63, 63));
		txt.setTextSize(17 * activity.getAccelX());
		txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
		txt.setText(tagName);
		int marginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
		int marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = marginLeft;
		layoutParams.bottomMargin = marginBottom;
		txt.setLayoutParams(layoutParams);
		container.addView(txt);
		
		String publishTag = getResources().getString(R.string.setting_notif_placeholder);
		ToggleRow pRow = new ToggleRow(getActivity());
		// Style 1 builds the switch tied to userInfo's news-publish flag; style 0 builds an arrow
		// row.
		pRow.setup(publishTag, 1);
		pRow.label.setTextColor(Color.rgb(187, 187, 187));
		int pMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
		// Shop mode halves the gap under the switch row to 20 dp.
		if(activity.isShopMode)pMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
		layoutParams.bottomMargin = pMarginBottom;
		pRow.setLayoutParams(layoutParams);
		container.addView(pRow);
		
		if(showTranscode) {
			String exTag = getResources().getString(R.string.setting_transcode_change_tag);
			ToggleRow tRow = new ToggleRow(getActivity());
			tRow.setup(exTag, 0);
			tRow.label.setTextColor(Color.rgb(62, 62, 62));
			tRow.setOnClickListener(
					new View.OnClickListener() {
			        	// クリックイベント
						public void onClick(View v) {
							// The row only logs move_settingtrans to the listener; it shows
							// nothing by itself.
							listener.logEvent(tag, "move_settingtrans", null);
						}
			        }
		        );
			tRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight));
			container.addView(tRow);
			
			String transTag = getResources().getString(R.string.setting_transcode_tag);
			ToggleRow trRow = new ToggleRow(getActivity());
			trRow.setup(transTag, 0);
			trRow.label.setTextColor(Color.rgb(62, 62, 62));
			trRow.setOnClickListener(
					new View.OnClickListener() {
			        	// クリックイベント
						public void onClick(View v) {
							listener.logEvent(tag, "move_transfer", null);
						}
			        }
		        );
			trRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight));
			container.addView(trRow);
		}
		return container;
	}
	
	/**
	 * Returns the uri saved by setProfileImage, or null before any picture has been set.
	 */
	public Uri getImageUri() {
		if(imageUri != null)
			return imageUri;
		return null;
	}
	
	/**
	 * Stores the index in userInfo first, then keeps a copy in the fragment.
	 */
	public void setSelectedIndex(int index) {
		RootActivityImpl.userInfo.setSelectedIndex(index);
		this.selectedIndex = index;
	}
	
	// 画面サイズに収めてプロフィール画像を設定
	public void setProfileImage(Bitmap bitmap, Uri uri) {
		// Shrinks the picture to fit getTouchX() in width and then getTouchY() in height, keeping
		// its aspect ratio; smaller pictures are left as they are. A 2000x1500 picture with limits
		// 1000 and 600 becomes 1000x750, then 800x600. Requires profileImageView from the profile
		// branch of buildLayout.
		if(bitmap.getWidth() > activity.getTouchX()) {
			float ratio = activity.getTouchX() / bitmap.getWidth();
			bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth()*ratio, bitmap.getHeight()*ratio);
		}
		if(bitmap.getHeight() > activity.getTouchY()) {
			float ratio = activity.getTouchY() / bitmap.getHeight();
			bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth()*ratio, bitmap.getHeight()*ratio);
		}
		profileImageView.setImageBitmap(bitmap);
		profileImageView.invalidate();
		// The uri is saved for getImageUri before the host is notified through setting_img_regist.
		imageUri = uri;
		listener.sendEvent(tag, "setting_img_regist", null);
	}
	
	// 画像読み込み完了
	@Override
	public void onImageReady(Bitmap bitmap, String key) {
		// Loader callback. The key "maintenance" only forwards a maintenance event. A result for
		// the header key goes straight into birthdayImage. Any other result is scaled by
		// getAccelX() and posted to the main thread for profileImageView, which is checked for
		// null there because onDestroy may have cleared it.
		if(key.equals("maintenance")) {
			listener.sendEvent(tag, "maintenance", null);
			return;
		}
		if(imageKey == key) {
			if(birthdayImage != null) {
				birthdayImage.setImageBitmap(bitmap);
				return;
			}
		}
		final Bitmap scaledBitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getAccelX(), bitmap.getHeight()*activity.getAccelX());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if(profileImageView != null) {
					profileImageView.setImageBitmap(scaledBitmap);
				}
			}
		});
	}
	
	// お気に入り縦幅変更
	@Override
	public void onFavoriteChanged(Bundle data) {
		// Passes FavoriteLayout's change bundle to the listener unchanged, as FAVORITE_CHANGE.
		listener.sendEvent(tag, "FAVORITE_CHANGE", data);
	}
	
	/**
	 * Shows a chosen birthday in the same bold 30 x getAccelX() style as a stored one and disables
	 * further edits. The arrow becomes INVISIBLE and keeps its space. birthdayText and arrowImage
	 * exist only after the profile branch of buildLayout.
	 */
	public void setBirthdayText(String birthdayStr) {
		birthdayText.setText(birthdayStr);
		birthdayText.setTextColor(Color.BLACK);
		birthdayText.setTypeface(null, Typeface.BOLD);
		birthdayText.setTextSize(activity.getAccelX() * 30.0f);
		birthdayText.setEnabled(false);
		arrowImage.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Scales a bitmap by getAccelX() in both directions; for example, 200x100 at 1.5 becomes
	 * 300x150. At exactly 1.0 the same object is returned. A null bitmap passes through at 1.0,
	 * but getWidth throws on it at any other factor.
	 */
	private Bitmap scaleForDensity(Bitmap bmp) {
		Bitmap scaledBitmap = bmp;
		if(activity.getAccelX()!=1.0f) {
			scaledBitmap = CommonUtils.scaleBitmap(bmp, bmp.getWidth()*activity.getAccelX(), bmp.getHeight()*activity.getAccelX());
		}
		return scaledBitmap;
	}
	
	private TableLayout.LayoutParams cellParams(int w, int h) {
    	return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT);
	}
    
    /**
     * Framed row with a bold label on the left and, on the right, either an arrow icon or an
     * on/off switch built from a SeekBar. buildNotifSection reads the label right after setup to
     * recolor it.
     */
    public class ToggleRow extends FrameLayout {
    	private TextView label;
    	private SeekBar toggle;
    	/**
    	 * Background images swapped onto the SeekBar to show the on and off states.
    	 */
    	private Drawable onDrawable;
    	private Drawable offDrawable;
    			
        public ToggleRow(Context context) {
            super(context);
        }
        
        /**
         * Must be called once after construction. Style 0 adds an arrow icon at its decoded size;
         * any other value adds the switch, whose images are scaled by getAccelX().
         */
        public void setup(final String tagName, final int style) {
        	
    		final float displayRatio=activity.getAccelY() * activity.getAccelX();
    		
    		this.setBackgroundResource(R.drawable.favorite_table_bg);
    		
            label = new TextView(getContext());
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.rgb(239, 59, 50));
			label.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			label.setTextSize(14 * activity.getAccelX());
			label.setText(tagName);
            
			FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			int leftMargin = (int)(activity.getTouchX() * 0.039);
			flparams.leftMargin = leftMargin;
			label.setLayoutParams(flparams);
			this.addView(label);
			
			Bitmap rightBitmap;
			if(style==0) {
				String fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"shop/infoIcon_arrow.png";
				rightBitmap = BitmapFactory.decodeFile(new File(fileName).getAbsolutePath());
				ImageView gotoIcon = new ImageView(getActivity());
				gotoIcon.setImageBitmap(rightBitmap);
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
				flparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				flparams.gravity=Gravity.CENTER_VERTICAL|Gravity.RIGHT;
				flparams.rightMargin = (int)(25 * displayRatio);
				gotoIcon.setLayoutParams(flparams);
				this.addView(gotoIcon);
			} else {
				String fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_switch_bg.png";
				rightBitmap = BitmapFactory.decodeFile(new File(fileName).getAbsolutePath());
				if(activity.getAccelX() != 1.0f) {
					rightBitmap = CommonUtils.scaleBitmap(rightBitmap, rightBitmap.getWidth()*activity.getAccelX(), rightBitmap.getHeight()*activity.getAccelX());
				}
				onDrawable = new BitmapDrawable(getResources(), rightBitmap);
				toggle = new SeekBar(getActivity());
				// The thumb is a square 0.115 of getTouchX() wide; 1080 gives 124 px.
				double thumbSize = (int)(activity.getTouchX()*0.115);
				String thumbName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_switch_thumb.png";
				Bitmap bmiThumb = BitmapFactory.decodeFile(new File(thumbName).getAbsolutePath());
				BitmapDrawable bmdThumb = new BitmapDrawable(getResources(), CommonUtils.scaleBitmap(bmiThumb, thumbSize, thumbSize));
				toggle.setThumb(bmdThumb);
				toggle.setBackground(onDrawable);
				// With no progress drawable, only the on or off background and the thumb are
				// visible.
				toggle.setProgressDrawable(null);
				toggle.setPadding(5, 2, 5, 6);
				toggle.setThumbOffset(10);
				String offName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_switch_bg_off.png";
				Bitmap bmiOff = BitmapFactory.decodeFile(new File(offName).getAbsolutePath());
				offDrawable = new BitmapDrawable(getResources(), bmiOff);
				// Set default enable state of the toggle
				if(RootActivityImpl.userInfo.isNewsPublish()) {
					// The initial state comes from userInfo: on places the thumb at max over the
					// on image, and the else branch uses 0 with the off image.
					toggle.setProgress(toggle.getMax());
					toggle.setBackground(onDrawable);
				} else {
					toggle.setProgress(0);
					toggle.setBackground(offDrawable);
				}
				toggle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					// When the user lets go, the thumb snaps to one end: below half of getMax()
					// means off, half or more means on. With the SeekBar default max of 100,
					// progress 49 turns it off and 50 turns it on. The new state goes to userInfo
					// and to the listener as PUBLISH_UPDATE, with NEWS_PUBLISH set to 0 or 1.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Bundle bundle = new Bundle();
						if (toggle.getProgress() < (double)toggle.getMax()/2) {
							RootActivityImpl.userInfo.setNewsPublish(false);
							toggle.setProgress(0);
							bundle.putInt("NEWS_PUBLISH", 0);
							toggle.setBackground(offDrawable);
						}
						else {
							RootActivityImpl.userInfo.setNewsPublish(true);
							toggle.setProgress(toggle.getMax());
							bundle.putInt("NEWS_PUBLISH", 1);
							toggle.setBackground(onDrawable);
						}
						listener.sendEvent(tag, "PUBLISH_UPDATE", bundle);
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
				});
				flparams = new FrameLayout.LayoutParams(rightBitmap.getWidth(), rightBitmap.getHeight());
				flparams.gravity=Gravity.CENTER_VERTICAL|Gravity.RIGHT;
				// The left margin of 450 x displayRatio keeps the switch in the right part of the
				// row; its size equals the on image.
				flparams.leftMargin = (int)(450 * displayRatio);
				flparams.rightMargin = (int)(25 * displayRatio);
				toggle.setLayoutParams(flparams);
				this.addView(toggle);
			}
        }
    }
    
    /**
     * Table row for one favorite shop: a white, single-line title cut with an ellipsis at the end,
     * with a border line directly below it.
     */
    private class ListItemRow extends TableRow {
    	Bitmap lineBitmap;
    	
    	public ListItemRow(final Context context) {
            super(context);
        }
        
        /**
         * Adds the content to this row and returns the row itself, so each instance must be built
         * only once. index must be a valid position in shopListData.
         */
        private TableRow buildRow(int index) {
        	final float displayRatio=activity.getAccelY() * activity.getAccelX();
        	final FrameLayout rootFrame = new FrameLayout(getActivity());

        	TextView tvTitle = new TextView(getActivity());
        	// Title height is favoriteRowHeight, which buildLayout must set before calling this.
        	FrameLayout.LayoutParams tparams=new FrameLayout.LayoutParams((int)activity.getTouchX(),favoriteRowHeight);
        	
        	tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        	tvTitle.setLayoutParams(tparams);
			tvTitle.setSingleLine();
			tvTitle.setBackgroundColor(Color.parseColor("#FFFFFF"));
			tvTitle.setGravity(Gravity.CENTER_VERTICAL);
			// Left padding is 0.045 of getTouchX(); 1080 gives 48 px.
			int padding_l=(int)(0.045*activity.getTouchX());
			int padding_r=(int)(15*displayRatio);
			int padding_tb=(int)(10*displayRatio);
			tvTitle.setPadding(padding_l, padding_tb, padding_r, padding_tb);
			tvTitle.setTextColor(Color.rgb(187, 187, 187));
			tvTitle.setTextSize(14 * activity.getAccelX());
			tvTitle.setText(RootActivityImpl.shopListData.getShops().get(index).getName());
			rootFrame.addView(tvTitle);
			
			// ボーダー
			String filePath = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"common/common_line.png";
			File file = new File(filePath);
			lineBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			// When getAccelX() is not 1.0, the line is stretched to the full getTouchX() width and
			// its height is scaled. The view draws it FIT_XY at 2 x displayRatio px tall in any
			// case.
			lineBitmap = (activity.getAccelX() != 1.0f) ? CommonUtils.scaleBitmap(lineBitmap, activity.getTouchX(), lineBitmap.getHeight() * activity.getAccelX()) : lineBitmap;
			ImageView lineView = new ImageView(getActivity());
			lineView.setImageBitmap(lineBitmap);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
	        FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(2 * displayRatio));
	        lparams.gravity=Gravity.TOP|Gravity.LEFT;
	        // A top margin equal to the title height places the line right under the title.
	        lparams.topMargin=favoriteRowHeight;
	        lineView.setLayoutParams(lparams);
	        rootFrame.addView(lineView);
	        addView(rootFrame);
	        
            return this;
        }
    }
    
    /**
     * Menu table row built for a cell index from 0 to 6. Any other index leaves imageFile null,
     * and decoding it throws.
     */
    private class MenuRow extends TableRow {
        public MenuRow(Context context) {
            super(context);
        }
        
        private TableRow buildCell(final int cellIndex) {
            
        	String labelString = "";
        	File imageFile = null;
        	
    		final float displayRatio=activity.getAccelY() * activity.getAccelX();
    		
    		String fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/stting_cell_bg_top.png";
    		Bitmap bitmap = BitmapFactory.decodeFile(new File(fileName).getAbsolutePath());
    		final BitmapDrawable widthBackgroundTop=new BitmapDrawable(getResources(),bitmap);
    		fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/stting_cell_bg_center.png";
    		bitmap = BitmapFactory.decodeFile(new File(fileName).getAbsolutePath());
    		final BitmapDrawable widthBackgroundCenter=new BitmapDrawable(getResources(),bitmap);
    		fileName = (SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/stting_cell_bg_bottom.png";
    		bitmap = BitmapFactory.decodeFile(new File(fileName).getAbsolutePath());
    		final BitmapDrawable widthBackgroundBottom=new BitmapDrawable(getResources(),bitmap);
    		final TextView titleLabel;
    		
    		// Cell 0 takes the top background, cell 6 the bottom one, and all other cells the
    		// center one.
    		switch(cellIndex) {
    		case 0:
    			imageFile = new File((SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_faq.png");
				setBackground(widthBackgroundTop);
    			labelString =  resources.getString(R.string.setting_table_faq);
    			break;
    		case 1:
    			imageFile = new File((SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_howto.png");
    			setBackground(widthBackgroundCenter);
    			labelString =  resources.getString(R.string.setting_howto_app);
    			break;
    		case 2:
    			imageFile = new File((SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_guide.png");
    			setBackground(widthBackgroundCenter);
    			labelString =  resources.getString(R.string.app_guide);
    			break;
    		case 3:
    			imageFile = new File((SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_license.png");
				setBackground(widthBackgroundCenter);
    			labelString =  resources.getString(R.string.app_license);
    			break;
    		case 4:
    			imageFile = new File((SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_rules.png");
				setBackground(widthBackgroundCenter);
    			labelString =  resources.getString(R.string.setting_rule);
    			break;
    		case 5:
    			imageFile = new File((SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_privacy.png");
				setBackground(widthBackgroundCenter);
    			labelString =  resources.getString(R.string.setting_privacy);
    			break;
    		case 6:
    			imageFile = new File((SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon())+"setting/setting_icon_contact.png");
				setBackground(widthBackgroundBottom);
    			labelString =  resources.getString(R.string.app_contact);
    			break;
    		}

    		// Icon padding is 20 x displayRatio on every side; at 1.5 that is 30 px.
    		final int borderPadding=(int)(20*displayRatio);
			// アイコン画像
			ImageView iconImage = new ImageView(getActivity());
			iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap iconBitmap  = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			iconBitmap = (activity.getAccelX() != 1.0f) ? CommonUtils.scaleBitmap(iconBitmap, iconBitmap.getWidth()*activity.getAccelX(), iconBitmap.getHeight()*activity.getAccelX()) : iconBitmap;
			iconImage.setImageBitmap(iconBitmap);
			iconImage.setPadding(borderPadding,borderPadding,borderPadding,borderPadding);
    		
    		titleLabel = new TextView(getActivity());
    		titleLabel.setTextSize((int)(15*activity.getAccelX()));
    		titleLabel.setTypeface(null, Typeface.BOLD);
    		titleLabel.setGravity(Gravity.CENTER_VERTICAL);
    		titleLabel.setTextColor(Color.parseColor("#5b5b5a"));
			titleLabel.setMaxLines(1);
			titleLabel.setText(labelString);
    		
        	TableRow.LayoutParams lparams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
        	lparams.gravity=Gravity.CENTER_VERTICAL;
			addView(iconImage, lparams);
			
        	TableRow.LayoutParams tparams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
			// The label starts 30 x displayRatio after the icon.
			int padding=(int)(displayRatio*30);
			tparams.leftMargin = padding;
			addView(titleLabel, tparams);
        	
        	setOnClickListener(
    			new View.OnClickListener() {
    				// クリックイベント
    				public void onClick(View v) {
    					// Each cell leads to a log event. Cells 0 and 1 first prefer a configured
    					// web page, and the default case covers cell 6.
    					String eventName = "";
    					Bundle bundle = null;
    					switch(cellIndex) {
    	        		case 0:
    	        			// In shop mode the FAQ cell always opens shopModeGuideUrl through
    	        			// move_web, without the SETTING key.
    	        			if(activity.isShopMode) {
    	        				bundle = new Bundle();
	        	        		bundle.putString("MOVE_URL", activity.shopModeGuideUrl);
	        	        		bundle.putString("ACCESS", "1");
	        	        		listener.logEvent(tag, "move_web", bundle);
	        	        		return;
    	        			}
    	        			
	        	        	// A non-empty faqUrl from the loaded settings opens as a web page with
	        	        	// ACCESS and SETTING set to 1; otherwise the plain move_faq event is
	        	        	// logged.
	        	        	if(RootActivityImpl.loadedAppSettings.faqUrl != null && RootActivityImpl.loadedAppSettings.faqUrl.length() > 0) {
	        	        		bundle = new Bundle();
	        	        		bundle.putString("MOVE_URL", RootActivityImpl.loadedAppSettings.faqUrl);
	        	        		bundle.putString("ACCESS", "1");
	        	        		bundle.putString("SETTING", "1");
	        	        		listener.logEvent(tag, "move_web", bundle);
	        	        		return;
	        	        	}
    	        			eventName = "move_faq"; break;
    	        		case 1:
	        	        	if(RootActivityImpl.loadedAppSettings.howtoUrl != null && RootActivityImpl.loadedAppSettings.howtoUrl.length() > 0) {
	        	        		bundle = new Bundle();
	        	        		bundle.putString("MOVE_URL", RootActivityImpl.loadedAppSettings.howtoUrl);
	        	        		bundle.putString("ACCESS", "1");
	        	        		bundle.putString("SETTING", "1");
	        	        		listener.logEvent(tag, "move_web", bundle);
	        	        		return;
	        	        	}
    	        			eventName = "move_howto"; break;
    	        		case 2:
    	        			eventName = "move_guide";
    	        			break;
    	        		case 3:
    	        			eventName = "move_license"; break;
    	        		case 4:
    	        			eventName = "move_rule"; break;
    	        		case 5:
    	        			eventName = "move_privacy"; break;
    	        		default:
    	        			// Contact goes to move_contact_gnote through the activity when both
    	        			// contact flags are on, and to move_contact otherwise.
    	        			if(RootActivityImpl.appSettings.contactEnabled && RootActivityImpl.appSettings.gnoteContactEnabled) {
    	        				bundle = new Bundle();
    	        				bundle.putBoolean("IS_APP_OMISE_SEARCH", true);
    	        				activity.logEvent(tag, "move_contact_gnote", bundle);
    	    	        		return;
    	        			}
    	        			
    	        			eventName = "move_contact"; break;
    				    	}
    					// Reached only by cells that did not return early, each of which has set
    					// eventName.
    					listener.logEvent(tag, eventName, null);
    				}
    			}
			);
			return this;
        }
    }
}
