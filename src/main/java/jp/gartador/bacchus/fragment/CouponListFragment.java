/*
 * Shows the member's coupon usages four per page in a table, with previous and next buttons and a
 * page counter along the bottom. onCreateView inflates the root view once and starts run() on a
 * new thread; run() waits 400 ms and then posts buildLayout and refreshCoupons to the main looper.
 * buildLayout must run first, because refreshCoupons and updateControls use the table, buttons and
 * text view it creates. The button handlers change pageIndex and then redraw the rows and
 * controls, and every step reads the static RootActivityImpl.couponStore. Each row is a
 * CouponRowView that resolves its coupon, picks an icon, and works out a start label or a
 * days-remaining label.
 */
package jp.gartador.bacchus.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.CouponDataList.Coupon;
import jp.gartador.bacchus.model.CouponDataList.CouponCategory;
import jp.gartador.bacchus.model.CouponDataList.CouponUsage;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.LinkClickMovement;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.network.api.PalletImageManager;

/**
 * The Runnable side is the delayed build started from onCreateView. The link callback only
 * forwards a logged event through the listener.
 */
public class CouponListFragment extends AbstractCommonFragment implements Runnable, LinkClickMovement.OnLinkClickListener{

	/**
	 * Set in onCreate from getActivity(). It supplies the scale factors (getAccelX/getAccelY), the
	 * screen width (getTouchX) and the progress and menu controls used throughout.
	 */
	RootActivityImpl activity;
	Resources resources;

	/**
	 * Inflated once and kept across onCreateView calls. onDestroy clears it, and the posted build
	 * task checks it for null before touching any views.
	 */
	RelativeLayout rootLayout;
	TableLayout couponTable;
	ImageButton prevButton;
	ImageButton nextButton;
	TextView pageText;
	/**
	 * Written by each row as it is built: reset to false, then set to true for a birthday coupon.
	 * It therefore only reflects the row being built at that moment.
	 */
	boolean hasBirthCoupon;
	/**
	 * Recomputed in every row that shows a day count. It is the device clock minus the gap between
	 * the stored app time and the coupon's reference time.
	 */
	long serverTimeOffset;

	private final int emptyIdA = -1;
	private final int emptyIdB = -1;
	/**
	 * Zero-based page number. Page p covers usage indexes p*4 to p*4+3.
	 */
	int pageIndex = 0;

	/**
	 * Rows per page. It is used in the index arithmetic of showNext, refreshCoupons and
	 * updateControls.
	 */
	private static final int PAGE_SIZE = 4;

	/**
	 * Screen name passed to trackFirebaseScreen in onCreateView.
	 */
	private String title = "クーポン";

	//----------------------------------------------------------------------
	// coupon view cell
		private TableLayout.LayoutParams createCellParams(int col, int row){
			// Gives each added row fresh full-width, full-height table parameters.
			return new TableLayout.LayoutParams(
						  TableLayout.LayoutParams.MATCH_PARENT
						 ,TableLayout.LayoutParams.MATCH_PARENT);
		}

	//----------------------------------------------------------------------
	// layout //////////////////////////////////////////////////////

	private void buildLayout() {
		// The scroll view and frame come from the inflated fragment_news layout. The coupon table
		// becomes the frame's child, so the rows scroll while the footer controls stay fixed.
		ScrollView scroll = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout)scroll.findViewById(R.id.news_frame);

		// Product of the vertical and horizontal scale factors. Here it scales only the page
		// text's bottom margin, for example 30 * 0.5 * 0.5 = 7 px.
		float accelXY = activity.getAccelY() * activity.getAccelX();
		couponTable = new TableLayout(getActivity());

		// 「前の4件」「次の4件処理」
		int startIndex = pageIndex * PAGE_SIZE + 1;
		int endIndex = pageIndex * PAGE_SIZE + PAGE_SIZE;
		if (endIndex > RootActivityImpl.couponStore.getUsages().size()) {}

		// フッター背景を追加 ────────────
		Bitmap footerbg_bmp = BitmapFactory.decodeFile( new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png").getAbsolutePath() );
		// コンパクトスケール設定
		if(activity.getAccelX() != 1){
			// Scales by accelX on both axes, which keeps the aspect ratio. For example, 640x100 at
			// 0.5 becomes 320x50. When the factor is exactly 1, the decoded bitmap is used as is.
			footerbg_bmp = CommonUtils.scaleBitmap(footerbg_bmp, footerbg_bmp.getWidth()*activity.getAccelX(), footerbg_bmp.getHeight()*activity.getAccelX());
		}

		FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// フッター背景の遮蔽
		tableParams.bottomMargin = footerbg_bmp.getHeight();
		couponTable.setLayoutParams(tableParams);

		frame.addView(couponTable);

		ImageView footerbg = new ImageView(getActivity());
		footerbg.setImageBitmap(footerbg_bmp);

		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footerbg.setLayoutParams(relativeLayoutParams);

		// The footer is added to the root layout, not the scrolling frame, so it stays pinned to
		// the bottom while the list scrolls.
		rootLayout.addView(footerbg);
		// ───────────────────

		// 「前の４件」
		Bitmap prev = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png").getAbsolutePath());
		if(activity.getAccelX() != 1){
			prev = CommonUtils.scaleBitmap(prev,prev.getWidth()*activity.getAccelX(), prev.getHeight()*activity.getAccelX());
		}

		prevButton = new ImageButton(getActivity());
		int currentApiVersion = android.os.Build.VERSION.SDK_INT;
		// setBackground exists only from API 16 (Jelly Bean); older devices fall back to
		// setBackgroundDrawable. Clearing the background leaves only the arrow bitmap visible.
		if (currentApiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			prevButton.setBackgroundDrawable(null);
		} else {
			prevButton.setBackground(null);
		}
		prevButton.setImageBitmap(prev);
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPrevious();
			}
		});

		relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButton.setLayoutParams(relativeLayoutParams);
		rootLayout.addView(prevButton);

		pageText = new TextView(getActivity());

		currentApiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentApiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			pageText.setBackgroundDrawable(null);
		} else {
			pageText.setBackground(null);
		}
		pageText.setTextColor(Color.BLACK);
		pageText.setTextSize((int)(15 * activity.getAccelX()));
		pageText.setGravity(Gravity.CENTER);
		// This is a placeholder; the updateControls call at the end of this method replaces it
		// with the real range text.
		pageText.setText("text");

		relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The margin lifts the counter above the bottom edge, so it sits in the footer band
		// between the left and right buttons.
		relativeLayoutParams.setMargins(0, 0, 0, (int)(30 * accelXY));
		pageText.setLayoutParams(relativeLayoutParams);
		rootLayout.addView(pageText);

		// The next button starts with its disabled image; updateControls then swaps in the enabled
		// image if there are more coupons.
		Bitmap next = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png").getAbsolutePath());
		if(activity.getAccelX() != 1){
			next = CommonUtils.scaleBitmap(next,next.getWidth()*activity.getAccelX(), next.getHeight()*activity.getAccelX());
		}

		nextButton = new ImageButton(getActivity());

		currentApiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentApiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			nextButton.setBackgroundDrawable(null);
		}
		else {
			nextButton.setBackground(null);
		}

		nextButton.setImageBitmap(next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNext();
			}
		});

		relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(relativeLayoutParams);
		rootLayout.addView(nextButton);
		// Must come after the three controls exist. It writes the range text and sets each
		// button's image and enabled state for the current page.
		updateControls();
	}

	//----------------------------------------------------------------------
	// coupon ////////////////////////////////////////////////////// 
	private void showPrevious() {
		// Guards against negative pages. On page 0 the view is still refreshed, with no change.
		if (pageIndex > 0) {
			pageIndex--;
		}

		refreshCoupons();
		updateControls();
	}

	private void showNext() {
		// One-based index of the first item on the current page, for example 5 on page 1.
		int startIndex = pageIndex * PAGE_SIZE + 1;

		int totalSize = RootActivityImpl.couponStore.getUsages().size();
		// Advances only when at least one usage lies beyond the current page. With 4 usages on
		// page 0, 1 + 4 = 5 > 4, so it returns. With 5 usages, 5 > 5 is false, so page 1 shows
		// index 4 alone.
		if (startIndex + PAGE_SIZE > totalSize) {
			return;
		}

		if (startIndex < totalSize) {
			pageIndex++;
		}

		refreshCoupons();
		updateControls();
	}
	private void refreshCoupons() {
		// Drops the previous page's rows before new ones are added. Without this, pages would pile
		// up in the table.
		couponTable.removeAllViews();
		// Asks for a collection after the old rows and their bitmaps are dropped; the VM may
		// ignore the request.
		System.gc();
		TableRow row;

		int startIndex = pageIndex * PAGE_SIZE + 1;
		int endIndex = pageIndex * PAGE_SIZE + PAGE_SIZE;

		int totalSize = RootActivityImpl.couponStore.getUsages().size();
		// The end index is clamped to the list size. The start index is then clamped to the end,
		// so an empty list gives start = end = 0.
		if (endIndex > totalSize) {
			endIndex = totalSize;
		}

		if (startIndex > endIndex) {
			startIndex = endIndex;
		}

		// Counts the rows to add. With 10 usages, page 0 gives start 1, end 4, count 3 + 1 = 4.
		// Page 2 gives start 9, end 10, count 2 (indexes 8 and 9). With 9 usages, page 2 gives
		// start = end = 9 and count 1. An empty list gives count 0.
		int count = (endIndex - startIndex) + ((endIndex == startIndex && startIndex != 0) ? 1 : (startIndex != 0 ? 1 : 0));

		// 	0~3表示 (index - 1)
		for (int i = startIndex - 1; i < (this.pageIndex * PAGE_SIZE + count); i++) {
		
			// With an empty list the loop runs once with i = -1 (from start 0). This check skips
			// it, so no row is built.
			if(i >= 0){
				CouponRowView rowView = new CouponRowView(getActivity());
				// buildRow fills the new TableRow in place and returns it. If no coupon can be
				// resolved for the usage, the row comes back empty but is still added.
				row = rowView.buildRow(i);	
				couponTable.addView(row, createCellParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
			}
			
		}
		
		// Requests a redraw of the table after the new rows are added.
		couponTable.invalidate();

		// 	クーポンがない場合の処理
		if (RootActivityImpl.couponStore.getUsages().size() == 0){
			// Reached only when the store holds no usages, which leaves the table empty. The
			// dialog offers a single close button, and its handler adds nothing to the default
			// dismissal.
			String dialog_confirm_title =  resources.getString(R.string.dialog_confirm_title);
			String dialog_coupon_none =  resources.getString(R.string.dialog_coupon_none);
			String dialog_button_close =  resources.getString(R.string.dialog_button_close);

			new AlertDialog.Builder(getActivity())
				.setTitle(dialog_confirm_title)
				.setMessage(dialog_coupon_none)
				.setPositiveButton(dialog_button_close, new DialogInterface.OnClickListener() {
					//閉じるボタンクリック処理
					public void onClick(DialogInterface dialog, int which) {
					}
			})
			.show();
		}

	}
	/**
	 * Recomputes the same clamped range as refreshCoupons, so the counter matches the rows shown.
	 * An empty store yields "0" to "0".
	 */
	private void updateControls() {
		int startIndex = pageIndex * PAGE_SIZE + 1;
		int endIndex = pageIndex * PAGE_SIZE + PAGE_SIZE;
		int totalSize = RootActivityImpl.couponStore.getUsages().size();

		if (endIndex > totalSize) {
			endIndex = totalSize;
		}

		if (startIndex > endIndex) {
			startIndex = endIndex;
		}

		String unitStr_before = resources.getString(R.string.table_unit_before);
		String unitStr_after = resources.getString(R.string.table_unit_after);
		// Builds "start" + separator + "end" + bracketed "before total after". For example, page 0
		// of 10 usages shows 1, 4 and 10 in that order. The separator and brackets are given as
		// Unicode escapes.
		String pageControlText = String.valueOf(startIndex) + "\uff5e" +String.valueOf(endIndex)+ "\uff08"+unitStr_before + String.valueOf(totalSize) + unitStr_after + "\uff09";
		pageText.setText(pageControlText);

		String imagefile;

		// The first page disables the back button and shows the disabled arrow image; any later
		// page enables it with the normal image.
		if (pageIndex == 0) {
			imagefile = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back_disabled.png";
			prevButton.setEnabled(false);
		}
		else {
			imagefile = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png";
			prevButton.setEnabled(true);
		}

		Bitmap prev = BitmapFactory.decodeFile(new File(imagefile).getAbsolutePath());
		if(activity.getAccelX() != 1){
			prev = CommonUtils.scaleBitmap(prev, prev.getWidth()*activity.getAccelX(), prev.getHeight()*activity.getAccelX());
		}
		prevButton.setImageBitmap(prev);

		// The next button is disabled once the clamped end reaches the total. For example, 8
		// usages on page 1 gives end 8, so next is disabled. An empty list (end 0 = total 0) also
		// disables it.
		if (endIndex == totalSize) {
			imagefile = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png";
			nextButton.setEnabled(false);
		}
		else 
		{
			imagefile = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next.png";
			nextButton.setEnabled(true);
		}

		// Re-decodes and rescales the chosen image on every update, using the same accelX rule as
		// buildLayout.
		Bitmap next = BitmapFactory.decodeFile(new File(imagefile).getAbsolutePath());
		if(activity.getAccelX() != 1){
			next = CommonUtils.scaleBitmap(next, next.getWidth()*activity.getAccelX(), next.getHeight()*activity.getAccelX());
		}
		nextButton.setImageBitmap(next);
	}

	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only light setup happens here. The activity and resources are cached, and the progress
		// indicator is shown until the posted build task hides it.
		super.onCreate(savedInstanceState);
		// This tag is passed to listener.logEvent for both link clicks and row clicks.
		this.tag = "CouponFragment";
		this.activity = (RootActivityImpl)getActivity();
		this.resources = this.getActivity().getResources();
		this.activity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// すでにコンテンツ有
		if (rootLayout != null) {
			// A View can have only one parent, so the kept root is detached from its old container
			// before it is returned for reattachment.
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		// The layout is built whenever no content exists. The background thread fills it in later.
		if (rootLayout == null) {
			// Inflated without a parent; the caller attaches it. Only a freshly inflated root
			// starts the background thread, so a reused root is never rebuilt.
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
			rootLayout.setBackgroundColor(Color.WHITE);
			new Thread(this).start();				// スレッド開始
		}

		if (activity != null) {
			// Reports the screen name each time a new view is created.
			activity.trackFirebaseScreen(title);
		}
		
		return rootLayout;

	};
	
	@Override
	public void onDestroy() {
		// Clears the views and nulls the root, so a later onCreateView inflates again and any
		// still-pending build task returns early.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	};

	@Override
	public void onResume() {
		super.onResume();
		// Each resume resets the activity's back state and refreshes the member status before the
		// bottom menu is adjusted.
		if (activity != null) {
			activity.clearBackFlag();
			activity.fetchMemberStatus();
			activity.retryCount = 9;

			if (activity.bottomMenuFragment != null)
			{
				// 左側選択ステータス設定
				if(leftNavigation >= 0){
					// A non-negative leftNavigation selects that index for the left slot (second
					// argument 0). Otherwise the left icon and action fall back to 0.
					activity.bottomMenuFragment.setSideIcon( leftNavigation, 0);
					activity.bottomMenuFragment.setSideAction( leftNavigation, 0);
				}else{
					activity.bottomMenuFragment.setLeftIcon( 0);
					activity.bottomMenuFragment.setLeftAction( 0);
				}
				// 右側選択状態設定
				if(rightNavigation >= 0){
					// The right side mirrors the left: rightNavigation picks the index for slot 1,
					// and the fallback is icon and action 2.
					activity.bottomMenuFragment.setSideIcon( rightNavigation, 1);
					activity.bottomMenuFragment.setSideAction( rightNavigation, 1);
				}else{
					activity.bottomMenuFragment.setRightIcon( 2);
					activity.bottomMenuFragment.setRightAction( 2);
				}
			}

			if (activity.footerFragment != null) {
				// The footer fragment is hidden while this list is showing.
				activity.setFooterFragmentVisible(false);
			}
		}


	}

	@Override
	public void onStart() {
		super.onStart();
		// Clears the activity-wide static flag each time the fragment starts.
		RootActivityImpl.couponDisplayed = false;
	}

	//-------------------------------------------------------------------------------------------
	public void run() {			// run/////////////////////////////////////////////////
		
		try {
			// The worker thread only waits. All view work is posted to the main looper because
			// views must be changed on the UI thread. If the sleep is interrupted, nothing is
			// posted.
			Thread.sleep(400);
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
				public void run() {
	
						// Covers the case where the fragment was destroyed or detached during the
						// 400 ms wait. Building into a nulled root or without an activity would
						// fail.
						if (rootLayout == null || getActivity() == null) {
							return;
						}
						// UIスレッド
						buildLayout();
						// Order matters: buildLayout creates couponTable, pageText and both
						// buttons, and refreshCoupons reads the table.
						refreshCoupons();
						
						// プログレス完了
						activity.showProgress(false);
						// The progress indicator is hidden only after the rows exist, and then the
						// screen is tracked under the ga_coupon string.
						activity.trackScreen(getActivity().getString(R.string.ga_coupon));
						if(activity != null && activity.bottomMenuFragment != null){
							activity.setHeaderVisible(true);
						}
					
				}
			});
		} catch(Exception e){};
	}

	@Override
	public void onLinkClicked(TextView tv, Uri uri) {//////URLをクリックした場合の遷移
		// The clicked URI is passed as MOVE_URL, with ACCESS set to "1", to listener.logEvent as a
		// move_web event.
		Bundle params = new Bundle();
		params.putString("MOVE_URL", uri.toString());
		params.putString("ACCESS", "1");
		listener.logEvent(tag, "move_web", params);
	}

	//-------------------------------------------------------------------------------
	private class CouponRowView extends TableRow implements PalletImageManager.ImageCallback {

		/**
		 * Receives the list icon, and onImageReady replaces its bitmap when the loader reports an
		 * image.
		 */
		ImageView iconView;
		
		CouponUsage coupon;		// クーポンの使用
		Coupon couponDetail = null;			// クーポンの詳細
		PalletImageManager imageLoader;		// イメージ表示

		public CouponRowView(Context context) {
			super(context);
			// Each row builds its own loader and registers itself as the callback, so image
			// results come back to this row's iconView.
			imageLoader = new PalletImageManager(getActivity());
			imageLoader.setCallback(this);
		}
		
		private TableRow buildRow(int position){
			float accelXY = activity.getAccelY() * activity.getAccelX();

			// position is a zero-based index into the usage list. The usage's own embedded coupon
			// is preferred; otherwise the list of coupons is searched for a matching id, and the
			// first match wins.
			coupon = RootActivityImpl.couponStore.getUsages().get(position);
			couponDetail = coupon.getCoupon();
			if (couponDetail == null) {
				for(Coupon item:RootActivityImpl.couponStore.getCoupons()){
					if(item.getId() == coupon.getCouponsId()){
						couponDetail = item;
						break;
					}
				}
			}

			if (couponDetail == null) {
				// The row is returned with no children or click handler, so an unresolved usage
				// takes up an empty table row.
				return this;
			}

			// 10 dp is converted to pixels for the cell margins. On a density of 3.0 this gives 30
			// px, and half-margins of 15 px.
			int cellMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics()));

			double touchX = activity.getTouchX();

			// The icon cell is a square whose side is 28.1% of the screen width. For example, a
			// width of 1080 gives 303 px.
			int cellWidth = (int)(touchX*0.281);//アイコンセルのサイズ

			FrameLayout iconCell = new FrameLayout(getActivity());
			iconView = new ImageView(getActivity());
			iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// Selects which dates drive the period label. 0 uses the coupon's own expiration
			// range. 1 uses this usage's issued and expire dates, and is chosen for the birthday,
			// stamp, install and introduce categories. Normal, promotion and campaign coupons stay
			// 0.
			int couponCategory = 0;  // 0:クーポン自体の期間 1:利用ごとの期間

			File localFile = null;
			// The field is reset for every row, so a birthday row does not affect the rows after
			// it.
			hasBirthCoupon = false;
			// Picks the list icon file by category. Promotion coupons change icon once scratched.
			// Each birthday row also sets hasBirthCoupon, which affects the date handling for
			// this row only.
			if (couponDetail.getCategory() != CouponCategory.COUPON_NORMAL) {
				if(couponDetail.getCategory() == CouponCategory.COUPON_BIRTH)
				{
					// 誕生日クーポン ////////////////////////////////////////////
					hasBirthCoupon = true;
					couponCategory = 1;
					// The icon file is looked up under the common base path. A category matching
					// none of the branches leaves localFile null, so no icon is decoded.
					localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_present.png");
				}
				else if(couponDetail.getCategory() == CouponCategory.COUPON_PROMOTION)
				{
					// プロモーションクーポン
					if(coupon.isScratched() == false)
					{
						localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_scratch_new.png");
					} else {
						localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_scratch_get.png");
					}
				}
				else if(couponDetail.getCategory() == CouponCategory.COUPON_STAMP)
				{
					// スタンプクーポン
					couponCategory = 1;
					localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_complete.png");
				}
				else if(couponDetail.getCategory() == CouponCategory.COUPON_INSTALL)
				{
					// インストールクーポン
					couponCategory = 1;
					localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_install.png");
				}
				else if(couponDetail.getCategory() == CouponCategory.COUPON_INTRODUCE)
				{
					couponCategory = 1;
					localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"coupon/coupon_listIcon_friends.png");
				}
				else if(couponDetail.getCategory() == CouponCategory.COUPON_CAMPAIGN)
				{
					localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_campaign.png");
				}
			} else {
				// 通常クーポン
				localFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_listIcon_nomal.png");
			}

			Bitmap cBmp = null;
			if (localFile != null) {
				Bitmap srcBmp = BitmapFactory.decodeFile( localFile.getAbsolutePath() );
				cBmp = srcBmp;
				// コンパクトスケール
				if(activity.getAccelX() != 1){
					// Icons are scaled by accelX, keeping the aspect ratio, just like the footer
					// controls.
					cBmp = CommonUtils.scaleBitmap(srcBmp, srcBmp.getWidth()*activity.getAccelX(), srcBmp.getHeight()*activity.getAccelX());
				}

				iconView.setImageBitmap(cBmp);
			}

			iconCell.addView(iconView);


			TextView periodText = new TextView(getActivity());
			periodText.setGravity(Gravity.CENTER_HORIZONTAL);
			// 10 サイズ
			periodText.setTextSize(activity.getAccelX() * 10);
			periodText.setTextColor(Color.parseColor("#686866"));
			periodText.setPadding(10,0,10,0);
			periodText.setEllipsize(TextUtils.TruncateAt.END);
			periodText.setSingleLine(true);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			Date nowTime = null;
			// The usage's own current time is preferred over the device clock, so the comparisons
			// below use the coupon data's reference time when it is present.
			if(coupon.getCurrentTime() == null) {
				nowTime = cal.getTime();
			} else {
				nowTime = coupon.getCurrentTime();
			}

			long startDate_ms = 0;
			long endDate_ms = 0;
			if(couponCategory == 0)
			{
				// In the coupon-period case, startDate_ms becomes nonzero only once the start has
				// passed. A future start keeps it 0, which selects the coupon_limit_before label.
				// A missing end keeps endDate_ms 0, which selects coupon_limit_without.
				if(couponDetail.getExpirationStart().getTime() < nowTime.getTime()) {
					startDate_ms = nowTime.getTime();
				}

				if(couponDetail.getExpirationEnd() != null)
				{
					endDate_ms = couponDetail.getExpirationEnd().getTime();
				}



			}
			else if(couponCategory == 1)
			{
				// In the per-use case, a usage with no expire date leaves both values 0, so it
				// also shows coupon_limit_before.
				if(coupon.getExpireDate() != null)
				{
					long useStart_ms = coupon.getIssuedDate().getTime();
					if(useStart_ms < nowTime.getTime()) {
						startDate_ms = nowTime.getTime();
					}
					if(hasBirthCoupon) {
						// Birthday coupons compare the end against the birthday start date instead
						// of the issued date. Start is marked reached whenever the expiry is still
						// in the future.
						useStart_ms = coupon.getBirthdayStartDate().getTime();
						if(coupon.getExpireDate().getTime() > nowTime.getTime()) {
							startDate_ms = nowTime.getTime();
						}
					}
					if(coupon.getExpireDate() == null) {
						endDate_ms = 0;
					} else {
						endDate_ms = coupon.getExpireDate().getTime();
						// An expiry equal to the reference start is treated as no end, so the
						// "without limit" text is shown instead of a day count.
						if(endDate_ms == useStart_ms) {
							endDate_ms = 0;
						}
					}
				}
			}

			String txtCoupon = null;
			// Three labels are possible: not yet started, started with no end, or a day count
			// built from the term unit strings.
			if(startDate_ms == 0)
			{
				txtCoupon = resources.getString(R.string.coupon_limit_before);
			}else
			{
				if(endDate_ms == 0)
				{
					txtCoupon = resources.getString(R.string.coupon_limit_without);
				}else
				{
					String term_unit_before = resources.getString(R.string.term_unit_before);
					String term_unit_after = resources.getString(R.string.term_unit_after);
					long nowTime_msec = 0;
					if(coupon.getCurrentTime() != null) {
						nowTime_msec = coupon.getCurrentTime().getTime();
					} else {
						nowTime_msec = nowTime.getTime();
					}
					// The stored app time for this appId is compared with the reference time.
					// Subtracting that gap from the device clock moves "now" onto the app's time
					// base before the days are counted.
					long appTime_msec = SessionPrefs.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId);
					long diffTime_msec = appTime_msec - nowTime_msec;
					// 保存済みアプリ時刻との差分で端末の現在時刻を補正
					serverTimeOffset = new Date().getTime() - diffTime_msec;

					// 日数を計算します。
					long millisLeft = endDate_ms - serverTimeOffset;

					// Uses truncating integer division. For example, 3.5 days left (302,400,000
					// ms) shows 3, and -12 hours rounds toward zero and shows 0.
					int daysLeft = (int)(millisLeft/1000/60/60/24);

					String diffStr = String.valueOf(daysLeft);
					txtCoupon = term_unit_before+diffStr+term_unit_after;
				}
			}

			periodText.setText(txtCoupon);

			FrameLayout.LayoutParams couponLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Places the period text at 76% of the icon's height, so it overlays the lower part of
			// the icon. For example, a 200 px icon gives a 152 px top margin.
			couponLayoutParams.topMargin = (int)(cBmp.getHeight() * 0.76);     // アイコン画像の高さに合わせる
			periodText.setLayoutParams(couponLayoutParams);
			iconCell.addView(periodText);

			LinearLayout infoColumn = buildInfoColumn(position);

			TableRow.LayoutParams cellParam = new TableRow.LayoutParams( cellWidth, cellWidth);
			// The icon cell takes a full margin on three sides and half on the right; the info
			// column takes half on the left, top and bottom. The inner gap therefore equals one
			// full margin.
			cellParam.setMargins(cellMargin, cellMargin, cellMargin / 2, cellMargin);
			addView(iconCell, cellParam);

			// テキスト幅 //////////////////

			cellParam = new TableRow.LayoutParams( (int)(activity.getTouchX()*0.64), LayoutParams.MATCH_PARENT);
			cellParam.setMargins(cellMargin / 2, cellMargin / 2, cellMargin, cellMargin / 2);
			addView(infoColumn, cellParam);

			// 行の背景 ////////////////////////////////

			BitmapDrawable bg;
			// Backgrounds alternate by position parity: even indexes use the white image and odd
			// ones the gray image. The stripe stays steady across pages because the position is
			// global, not per page.
			if (position % 2 == 0) {
				Bitmap rowBg = BitmapFactory.decodeFile( new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png").getAbsolutePath() );;

				bg = new BitmapDrawable(resources, rowBg);

				if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					this.setBackground(bg);
				}
				else {
					this.setBackgroundDrawable(bg);
				}

			}
			else {
				Bitmap rowBg = BitmapFactory.decodeFile( new File( SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png").getAbsolutePath() );;

				bg = new BitmapDrawable(resources, rowBg);

				if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					this.setBackground(bg);
				}
				else {
					this.setBackgroundDrawable(bg);
				}

			}

			//行のClickイベント登録
			this.setOnClickListener(new OnClickListener() {

				// A tap sends the usage id, not the coupon id, as COUPON_ID in the
				// move_coupon_detail event.
				public void onClick(View arg0) {
					Bundle params = new Bundle();
					params.putInt("COUPON_ID", coupon.getId());
					listener.logEvent(tag, "move_coupon_detail", params);
				}
			});

			// The row fills itself and returns itself, which is why refreshCoupons can add the
			// returned value directly.
			return CouponRowView.this;
		}

		/**
		 * Builds the vertical text column: the title, the start and end dates, and a bottom strip
		 * holding the detail text and an arrow icon.
		 */
		private LinearLayout buildInfoColumn(int position) {
			// 矢印アイコンの下余白
			int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getActivity()
					.getResources().getDisplayMetrics()));

			float accelXY = activity.getAccelY() * activity.getAccelX();
			// The top margin scales with both factors. For example, 10 * 0.8 * 0.8 gives 6 px.
			int topMarginSize = (int)(10 * accelXY);

			// 行のインフォメーション領域 ////////////
			
			LinearLayout infoColumn = new LinearLayout(getActivity());
			infoColumn.setOrientation(LinearLayout.VERTICAL); //垂直配置
			LinearLayout.LayoutParams textViewLayoutParams;

			// #title
			final TextView titleText = new TextView(getActivity());
			// 14 サイズ
			titleText.setTextSize(activity.getAccelX() * 14);
			titleText.setTypeface(null, Typeface.BOLD);
			// 3 行
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setTextColor(Color.parseColor("#646464"));

			titleText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the title is trimmed to three lines
					// just once, after its width is known from the first layout pass.
					titleText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonUtils.ellipsizeLines(titleText, 3, TextUtils.TruncateAt.END);
				}
			});

			titleText.setText(couponDetail.getTitle());		// クーポン名
			textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textViewLayoutParams.topMargin = topMarginSize;
			infoColumn.addView(titleText);
			titleText.invalidate();

			// 日付 ////////////////////////////////////////////////////////
			TextView dateText = new TextView(getActivity());
			// 11 サイズ
			dateText.setTextSize((int)(activity.getAccelX()*11));

			dateText.setEllipsize(TextUtils.TruncateAt.END);
			dateText.setTextColor(Color.parseColor("#9b9b9b"));
			dateText.setMaxLines(2);

			// 利用開始、有効日（2行）
			String startTxt = "";
			String endTxt = "";
			try {
				//--日付表示フォーマット設定-----------------
				SimpleDateFormat simpleDateFormat = null;

				// 日付表示の形式
				if (couponDetail.getCategory() == CouponCategory.COUPON_BIRTH
					|| couponDetail.getCategory() == CouponCategory.COUPON_STAMP
					|| couponDetail.getCategory() == CouponCategory.COUPON_INSTALL
					|| couponDetail.getCategory() == CouponCategory.COUPON_INTRODUCE
					) {
					// 国別形式に変更
					if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
							// The date pattern is picked from the default locale string. Strings
							// containing "ja", or equal to zh_TW or yo, put the year first;
							// strings containing th or vi put the day first; all others put the
							// month first.
							simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					} else {
						simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					}

					// For usage-based categories, an expiry that is missing or equal to the issued
					// date leaves the end blank, matching the no-limit rule in buildRow.
					if (coupon.getExpireDate() == null || coupon.getIssuedDate().compareTo(coupon.getExpireDate()) == 0) {
						// 利用期限
						endTxt = "";
					} else {
						// 有効期限
						Date date = coupon.getExpireDate();
						endTxt = simpleDateFormat.format(date);
					}

					// 利用開始
					startTxt = simpleDateFormat.format(coupon.getIssuedDate());

				} else {
					// 国別形式に変更
					if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
						simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					} else {
						simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					}

					// Other categories show the coupon's own start and end. Any exception while
					// formatting is caught, which leaves the texts not yet assigned empty.
					startTxt = simpleDateFormat.format(couponDetail.getExpirationStart());		//クーポン開始日時


					if (couponDetail.getExpirationEnd() == null) {
						endTxt = "";
					} else {
						Date date = couponDetail.getExpirationEnd();

						endTxt = simpleDateFormat.format(date);
					}
				}

			} catch (Exception e) {
				// 日付フォーマット変換エラー
			}

			// 利用開始、有効日（2行）
			if (endTxt.isEmpty() || endTxt.equals("")) {
				// 有効期限は表示しません
				if (startTxt.isEmpty() || startTxt.equals("")) {
					// 日付は表示しません
				} else {
					String string = resources.getString(R.string.coupon_limit_start);
				}

			}else
			{
				// 利用開始、有効日（2行）
				dateText.setText(resources.getString(R.string.coupon_limit_start)+" : "+startTxt+"\n"+ resources.getString(R.string.coupon_limit_end)+" : "+endTxt);
			}

			// The date text is set only when an end exists, giving two lines: start then end.
			// Without an end the view stays blank but still occupies its 67%-width slot.
			textViewLayoutParams = new LinearLayout.LayoutParams((int)(activity.getTouchX() * 0.67), LinearLayout.LayoutParams.WRAP_CONTENT);
			textViewLayoutParams.topMargin = topMarginSize;
			dateText.setLayoutParams(textViewLayoutParams);
			infoColumn.addView(dateText);

			// 詳細への案内領域
			FrameLayout detailLinkArea = new FrameLayout(getActivity());

			LinearLayout.LayoutParams detailLinkParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.63), ViewGroup.LayoutParams.MATCH_PARENT);
			detailLinkArea.setLayoutParams(detailLinkParams);

			TextView bottom_tv = new TextView(getActivity());
			bottom_tv.setTextColor(Color.parseColor("#fa3c3e"));
			bottom_tv.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			bottom_tv.setText(resources.getString(R.string.coupon_page_move));
			FrameLayout.LayoutParams bottom_tv_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			bottom_tv_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			bottom_tv_params.bottomMargin = (int) (activity.getTouchX() * 0.01);
			// The right margin reserves 24 scaled units plus 1% of the screen width, so the detail
			// text ends to the left of the arrow icon placed in the same corner.
			bottom_tv_params.rightMargin = (int) (24 * accelXY + activity.getTouchX() * 0.01);
			bottom_tv.setLayoutParams(bottom_tv_params);
			detailLinkArea.addView(bottom_tv);

			infoColumn.addView(detailLinkArea);

			//アイコンの設定
			String arrowPath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"coupon/coupon_listIcon_arrow.png";
			Bitmap bitmap = BitmapFactory.decodeFile(new File(arrowPath).getAbsolutePath());

			// コンパクトスケール設定
			if(activity.getAccelX() != 1){
				bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getAccelX(), bitmap.getHeight()*activity.getAccelX());
			}
			
			ImageView icon = new ImageView(getActivity());
			icon.setImageBitmap(bitmap);

			// The arrow keeps its bitmap's own size and sits bottom-right, raised by half of the
			// 13 dp padding.
			FrameLayout.LayoutParams bottom_iconParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
			bottom_iconParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			bottom_iconParams.bottomMargin = padding/2;
			bottom_iconParams.rightMargin = (int) (activity.getTouchX() * 0.001);
			icon.setLayoutParams(bottom_iconParams);
			detailLinkArea.addView(icon);
			return infoColumn;
		}

		@Override
		public void onImageReady(Bitmap bmp, String url) {
			
			// コンパクトスケール設定
			if(activity.getAccelX() != 1){
				// Loaded images are forced to a 175-unit square scaled by accelX, for example 87
				// px at 0.5. At a factor of exactly 1 the bitmap keeps its own size.
				bmp = CommonUtils.scaleBitmap(bmp, (int)(activity.getAccelX()*175), (int)(activity.getAccelX()*175));
			}

			iconView.setImageBitmap(bmp);

		}
	}
	
}
