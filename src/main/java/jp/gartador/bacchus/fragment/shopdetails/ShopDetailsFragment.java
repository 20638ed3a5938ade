/*
 * Shows one shop's details from a DemoShopRecord passed in the arguments under "SHOP". onCreate
 * reads the activity, display metrics, record and category names. onCreateView inflates the root
 * once and starts this fragment as a thread. That thread waits 500 ms, then posts buildLayout to
 * the main thread, which adds the navigation bar, name, address, company and category views using
 * bitmaps decoded from files under the SessionPrefs common URL. The root survives view recreation
 * until onDestroy clears it, and every size is scaled by activity.getAccelX().
 */
package jp.gartador.bacchus.fragment.shopdetails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.model.DemoShopRecord;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.network.api.PalletImageManager;

/**
 * Shop Details Page.
 */

public class ShopDetailsFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback{
    protected RootActivityImpl activity;
    /**
     * Filled from the "SHOP" argument in onCreate; buildLayout reads it without a null check, so
     * the argument must be present.
     */
    DemoShopRecord shop= null;
	public Bundle arguments;
	DisplayMetrics metrics;
	LinearLayout rootLayout;
	ImageView iconView;
	protected TextView shopName;
	protected TextView naviTitle;
	protected TextView categoryLabel;
	TextView labelView;
	/**
	 * Position i holds the name for category id i+1, so the 13 built-in names cover ids 1 through
	 * 13.
	 */
	public String[] categoryNames ={"リラク・ボディケア", "ビューティー","医療","趣味・教育","暮らし・生活","グルメ","お出かけ・レジャー","ショッピング","ビジネス","ファッション","ペット","エンターテーメント","アプリのあるお店"};

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Passed as the first argument of activity.sendEvent when the back icon is tapped.
		tag="ShopDeatails";

		// The activity, metrics, shop and category names are set on every create, including after
		// a restore, because the later code reads them.
			activity = (RootActivityImpl)getActivity();
			metrics = getResources().getDisplayMetrics();

			arguments = getArguments();
			shop = (DemoShopRecord) arguments.getSerializable("SHOP");

		// In isOfuroSearchContainer mode the built-in category names are replaced by a string-array resource, and
		// the id lookup in buildLayout then indexes that array instead.
		if(activity.isOfuroSearchContainer){
			categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
		}
	}

	@Override
	public void onImageReady(Bitmap bitmap,String path){

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;

		// With no container there is nothing to attach to, so null is returned and no build thread
		// starts.
		if( null == container ){
			return view;
		}

		// A kept root still has its previous parent after a view recreation, and Android refuses
		// to add a view that already has a parent, so it is detached first.
		if( null != rootLayout ){
			ViewGroup viewGroup = (ViewGroup)rootLayout.getParent();

			if( null != viewGroup ){
				viewGroup.removeView(rootLayout);
			}

			view = rootLayout;
		}
		else {

			// Only this branch starts the build thread, so buildLayout runs once per inflated root
			// and is not repeated when the root is reused.
			rootLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details, null);
		       	rootLayout.setBackgroundColor(Color.WHITE);
				Thread thread = new Thread(this);
				thread.start();
				// The progress indicator is turned off by the posted task in run, after the layout
				// is built.
				activity.showProgress(true);

			view = rootLayout;
		}

		return view;
	}

	@Override
	public void onDestroy() {
		//レイアウトのクリア
		if( null != rootLayout ){
			// Clearing the root makes the next onCreateView inflate and build a fresh layout, and
			// lets a pending build task skip its work.
			rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppConfig config = AppConfig.getInstance();
		String appKey = config.getPrefKey()+"_"+ activity.appId;
		this.getActivity().getSharedPreferences(appKey,
				Context.MODE_PRIVATE);
		//アクティビティの存在確認
		if( null != activity ){
			activity.beaconStopped = false;
			activity.clearBackFlag();
			activity.retryCount = 0;

			if( null != activity.bottomMenuFragment ){
				// The bottom menu gets icon and action 3 on the left and 4 on the right each time
				// this screen resumes.
				activity.bottomMenuFragment.setLeftIcon(3);
				activity.bottomMenuFragment.setLeftAction(3);
				activity.bottomMenuFragment.setRightIcon(4);
				activity.bottomMenuFragment.setRightAction(4);
			}

			if( null != activity.footerFragment ){
				// The footer is hidden while this screen is shown.
				activity.setFooterFragmentVisible(false);
			}

		}

		activity.flagEi = true;
	}

	@Override
	public void run() {
		try  {

			// Runs on the background thread started in onCreateView, so the wait does not block
			// the UI.
			Thread.sleep(500);

			// 別スレッドのUIは更新できない
			Handler layoutHandler = new Handler(Looper.getMainLooper());
			layoutHandler.post(new Runnable() {
				@Override
				public void run() {

					// This runs after the delay, so rootLayout may already be null if onDestroy
					// ran during the wait; the layout is then not built.
					if( null != rootLayout ){
						buildLayout();
					}

					// Posted whether or not the layout was built, so the progress indicator is
					// hidden in both cases. If the sleep is interrupted, the stack trace is
					// printed and nothing is posted.
					activity.showProgress(false);
				}
			});


		} catch (InterruptedException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Runs on the main thread, and only from run. Every row is appended to the content layout in
	 * order: name header, divider, address, company and a bordered category box.
	 */
	private void buildLayout(){


		// ■navigation//////////////////////////////////////////////////////////////
		FrameLayout navi = (FrameLayout) rootLayout.findViewById(R.id.navi);

		LinearLayout content = (LinearLayout) rootLayout.findViewById(R.id.content);

		//1dp in px
		int dp = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,this.metrics)*activity.getAccelX()/activity.touchStartY);

		// Every asset has an omiseapp path and an ofurosearch path, and isOfuroSearchContainer picks the
		// ofurosearch one. Both resolve under the common URL kept in SessionPrefs.
		File naviFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
		if(activity.isOfuroSearchContainer){
			naviFile =  new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
		}
		// The bar background is scaled by getAccelX() through scaleBitmap before it becomes the
		// drawable.
		Bitmap naviBg = scaleBitmap(BitmapFactory.decodeFile(naviFile.getAbsolutePath()));
		BitmapDrawable drawableNavi = new  BitmapDrawable(getResources(), naviBg);
		navi.setBackground(drawableNavi);

		naviTitle = new TextView(getActivity());
		naviTitle.setText(R.string.app_shop_details_registered_navi);
		// setTextSize takes scaled pixels here, so getAccelX() 1 gives 12 sp and 1.25 gives 15 sp.
		naviTitle.setTextSize((int)(6*2*activity.getAccelX()));
		naviTitle.setBackgroundColor(Color.rgb(255,255,255));
		naviTitle.setTextColor(Color.rgb(34,34,34));

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Centers the title inside the navigation FrameLayout, while the back icon below sits
		// vertically centered at the left edge.
		lp.gravity = Gravity.CENTER;
		naviTitle.setLayoutParams(lp);
		navi.addView(naviTitle);


		File backFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_back.png");
		if(activity.isOfuroSearchContainer){
			backFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_back.png");
		}
		// Unlike the other icons, the back icon is used at its decoded size without scaleBitmap.
		Bitmap backBMP = BitmapFactory.decodeFile(backFile.getAbsolutePath());
		final ImageView backImageV = new ImageView(getActivity());
		backImageV.setImageBitmap(backBMP);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		lp1.gravity = Gravity.CENTER_VERTICAL;
		lp1.leftMargin = dp*7;
		backImageV.setLayoutParams(lp1);

		backImageV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reports the back tap to the activity with this fragment's tag.
				activity.sendEvent(tag, "page_back", null);
			}
		});



		navi.addView(backImageV);

		// ■shop name//////////////////////////////////////////////////////////////
		LinearLayout iconHeadB = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp2B = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// lp2B is shared by iconHeadB and shopName, so each gets these margins. The name text
		// therefore starts 20 dp from the left, and there are 20 dp of space above it.
		lp2B.topMargin = dp*10;
		lp2B.leftMargin = dp*10;
		lp2B.bottomMargin = dp*8;

		iconHeadB.setLayoutParams(lp2B);
		iconHeadB.setOrientation(LinearLayout.VERTICAL);
		iconHeadB.setBackgroundColor(Color.rgb(255,255,255));

		shopName = new TextView(getActivity());
		shopName.setText(shop.getShopName());
		shopName.setTextSize((int)(10*2*activity.getAccelX()));
		shopName.setTextColor(Color.rgb(34,34,34));
		shopName.setTypeface(null, Typeface.BOLD);
		shopName.setLayoutParams(lp2B);

		iconHeadB.addView(shopName);
		content.addView(iconHeadB);

		// ■line//////////////////////////////////////////////////////////////
		iconView = new ImageView(getActivity());
		// A 1 dp high view with a grey background serves as the divider, inset 20 dp on both
		// sides.
		LinearLayout.LayoutParams lp1Line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp*1);
		lp1Line.leftMargin = dp*20;
		lp1Line.rightMargin = dp*20;

		iconView.setLayoutParams(lp1Line);
		iconView.setBackgroundColor(Color.rgb(209,209,209));

		content.addView(iconView);

		// ■Address//////////////////////////////////////////////////////////////
		LinearLayout iconHeadA = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp2A = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2A.leftMargin = dp*20;
		iconHeadA.setLayoutParams(lp2A);
		iconHeadA.setOrientation(LinearLayout.HORIZONTAL);

		File iconPFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/shop_icon-pin.png");
		if(activity.isOfuroSearchContainer){
			iconPFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/shop_icon-pin.png");
		}
		Bitmap iconPBmp =  BitmapFactory.decodeFile(iconPFile.getAbsolutePath());
		iconPBmp = scaleBitmap(iconPBmp);

		// The iconView field is reassigned for each icon, so after buildLayout it refers to the
		// last one created, the company icon.
		iconView = new ImageView(getActivity());
		LinearLayout.LayoutParams lp1A = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1A.topMargin = dp*12;
		iconView.setLayoutParams(lp1A);
		iconView.setImageBitmap(iconPBmp);

		iconHeadA.addView(iconView);

		// labelView is reassigned in the same way for the address, the company and each category
		// row.
		labelView = new TextView(getActivity());
		labelView.setText(shop.getAddress());
		labelView.setTextColor(Color.rgb(34,34,34));
		labelView.setTextSize((int)(7*2*activity.getAccelX()));
		LinearLayout.LayoutParams lp2AL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2AL.leftMargin = dp*8;
		lp2AL.topMargin = dp*10;
		labelView.setLayoutParams(lp2AL);
		iconHeadA.addView(labelView);

		content.addView(iconHeadA);

		// ■Company//////////////////////////////////////////////////////////////

		LinearLayout iconHeadC = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp2C = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2C.leftMargin = dp*20;
		iconHeadC.setLayoutParams(lp2C);
		iconHeadC.setOrientation(LinearLayout.HORIZONTAL);

		File iconCFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/shop_icon-co.png");
		if(activity.isOfuroSearchContainer){
			iconCFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/shop_icon-co.png");
		}
		Bitmap iconCBmp =  BitmapFactory.decodeFile(iconCFile.getAbsolutePath());
		iconCBmp = scaleBitmap(iconCBmp);

		iconView = new ImageView(getActivity());
		LinearLayout.LayoutParams lp1C = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1C.topMargin = dp*10;
		iconView.setLayoutParams(lp1C);
		iconView.setImageBitmap(iconCBmp);

		iconHeadC.addView(iconView);

		labelView = new TextView(getActivity());
		labelView.setText(shop.getCompanyName());
		labelView.setTextColor(Color.rgb(34,34,34));
		labelView.setTextSize((int)(7*2*activity.getAccelX()));
		LinearLayout.LayoutParams lp2CL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2CL.leftMargin = dp*8;
		lp2CL.bottomMargin = dp*15;
		lp2CL.topMargin = dp*5;
		labelView.setLayoutParams(lp2CL);
		iconHeadC.addView(labelView);

		content.addView(iconHeadC);

		LinearLayout borderL = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lpBorderL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// The params object is stored by the view, so the margins set on it afterwards still
			// apply at layout time. The same holds for lp2Ca below.
			borderL.setLayoutParams(lpBorderL);
			borderL.setOrientation(LinearLayout.VERTICAL);
			lpBorderL.leftMargin = dp*20;
			lpBorderL.rightMargin = dp*20;

			// The border comes from a drawable resource rather than a file under the common URL.
			Drawable drawableDe = getResources().getDrawable(R.drawable.border_shop_details_registered);
			borderL.setBackground(drawableDe);


		LinearLayout iconHeadCa = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp2Ca = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		iconHeadCa.setOrientation(LinearLayout.HORIZONTAL);
		lp2Ca.topMargin = dp*10;
		iconHeadCa.setLayoutParams(lp2Ca);
		lp2Ca.bottomMargin = dp*10;

		categoryLabel = new TextView(getActivity());
		categoryLabel.setText("カテゴリ");
		categoryLabel.setTextColor(Color.rgb(60,60,60));
		categoryLabel.setTextSize((int)(6.5f*2*activity.getAccelX())); //sp
		// This padding is in raw pixels, not dp, so it does not follow the dp or getAccelX()
		// scaling.
		categoryLabel.setPadding(40,0,20,0);

		LinearLayout.LayoutParams lp1Ca = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gives the "カテゴリ" label a fixed 120 dp column, so the category list lines up to its
		// right.
		lp1Ca.width = 120*dp;
		categoryLabel.setLayoutParams(lp1Ca);

		iconHeadCa.addView(categoryLabel);

		LinearLayout iconHeadCLL = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp2CCLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		iconHeadCLL.setOrientation(LinearLayout.VERTICAL);
		iconHeadCLL.setLayoutParams(lp2CCLL);

		// The ids are joined by "+", so "2+6" becomes "2" and "6", and each one becomes a row in
		// the vertical list.
		String[] categoryIDAll = (shop.getIdCategory()).split("\\+");

		for (String aCategoryID : categoryIDAll) {

			// only ids that have a category name
			if (!aCategoryID.isEmpty() && Integer.parseInt(aCategoryID) - 1 < categoryNames.length && Integer.parseInt(aCategoryID) - 1 >= 0) {

			// アイコンファイル設定
			Bitmap icon_pop = null;
			File imageFile = null;
			// The omiseapp folder is chosen when either the omise or bike-shop flag is set, and
			// only otherwise the ofurosearch folder.
			if( activity.isOmiseSearchContainer || activity.isBikeShopSearchContainer){
				imageFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_icon_" + aCategoryID + ".png");

			}else{
				if(activity.isOfuroSearchContainer){
					imageFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_icon_"+aCategoryID +".png");
				}
			}

			//カテゴリー説明アイコン
			icon_pop= BitmapFactory.decodeFile(imageFile.getAbsolutePath());

			// A category whose icon file cannot be decoded gets no row at all, even if its name
			// exists.
			if (icon_pop != null) {
				icon_pop = scaleBitmap(icon_pop);
				// After scaling by getAccelX(), the icon is halved. For example, an 80 px icon at
				// 1.5 becomes 120 px, then 60 px.
				icon_pop = Bitmap.createScaledBitmap(icon_pop, (int) (icon_pop.getWidth() * 0.5), (int) (icon_pop.getHeight() * 0.5), true);

				LinearLayout.LayoutParams lp2CCL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp2CCL.bottomMargin = dp*3;

				labelView = new TextView(getActivity());
				// The same id minus one that passed the range check picks the name, so id 6 shows
				// categoryNames[5].
				labelView.setText(categoryNames[Integer.parseInt(aCategoryID) - 1]);
				labelView.setTextColor(Color.rgb(60, 60, 60));
				labelView.setGravity(Gravity.CENTER_VERTICAL);
				labelView.setTextSize((int) (5.5f * 2 * activity.getAccelX()));
				labelView.setLayoutParams(lp2CCL);
				// The icon is placed to the left of the text, 10 dp away.
				labelView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon_pop), null, null, null);
				labelView.setCompoundDrawablePadding(dp*10);

				iconHeadCLL.addView(labelView);
			}
			}
		}

		iconHeadCa.addView(iconHeadCLL);


			borderL.addView(iconHeadCa);
		content.addView(borderL);

	}

	/**
	 * Resizes a bitmap by activity.getAccelX() on both axes. For example, 40×40 at 1.5 becomes
	 * 60×60.
	 */
	private Bitmap scaleBitmap(Bitmap image) {
		Bitmap bitmap = image;
		// At a factor of exactly 1, the same bitmap is returned untouched, and null passes
		// through. Any other factor reads its size, so the bitmap must be non-null then.
		if(activity.getAccelX() != 1){
			float scaleWidth = image.getWidth() * activity.getAccelX();
			float scaleHeight = image.getHeight() * activity.getAccelX() ;
			bitmap = CommonUtils.scaleBitmap(image, scaleWidth, scaleHeight);
		}
		return bitmap;
	}


}
