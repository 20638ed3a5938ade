/*
 * Builds a screen that lists shop categories, each with its name and the number of shops in it,
 * with an optional favourites row above them. onCreate reads the fragment arguments and sets flags
 * on the hosting RootActivityImpl. onCreateView inflates the layout once and starts a background
 * thread, whose run waits 400 ms and then posts populateLayout to the main thread. populateLayout
 * builds every row from activity.shopCategory and activity.shopListData. A tap sends a Bundle
 * through listener.logEvent, with the action chosen by activity.memberChoseShop as it stands at
 * tap time, and onResume sets the bottom menu and footer from the same flags.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.ShopCategory;
import jp.gartador.bacchus.model.ShopListData;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * カテゴリ選択画面
 *
 */
public class CategoryFragment extends AbstractCommonFragment implements Runnable {
	// --- Constants ---
	private final int noSelection = -1;
	private final int noPosition = -1;

	// --- Widgets ---
	View rootView;
	/**
	 * These are assigned in populateLayout, so they stay null until the delayed layout step has
	 * run.
	 */
	TableLayout categoryTable;
	ImageView titleImage;
	ImageView starImage;
	// --- Data/State ---
	ArrayList<Object> cachedItems;
	/**
	 * A snapshot of activity.shopCategory.getChildren() taken in populateLayout; CategoryRow
	 * indexes it to count shops per category.
	 */
	ArrayList<ShopCategory> categories;
	// --- Flags ---
	public boolean memberToShop = false;
	// --- Helpers/Services ---
	Resources resources;
	// --- Parent Activity ---
	RootActivityImpl activity;
	/**
	 * Set to true in onPause and back to false in onStart.
	 */
	boolean isPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "CategoryFragment";
		Bundle args = getArguments();
		// getArguments() must be non-null here; Bundle.getBoolean returns false for a missing key.
		// The two keys differ in case: "memberToShop" feeds this fragment and "MemberChoseShop"
		// feeds the activity.
		memberToShop = args.getBoolean("memberToShop");
		// The host must be a RootActivityImpl, or this cast throws ClassCastException.
		activity = (RootActivityImpl) getActivity();
		activity.isFragmentCreated = true;
		activity.memberChoseShop = args.getBoolean("MemberChoseShop");
		activity.clearBackFlag();
		resources = getActivity().getResources();
		// The progress indicator shown here is hidden only by the runnable that run() posts after
		// populateLayout finishes.
		activity.showProgress(true);
	}
/**
 * ビューを生成する
 *
 * @param inflater           レイアウトの生成に使うインフレータ
 * @param container          親要素
 * @param savedInstanceState 再利用する場合のデータ
 */
	@Override
	public View onCreateView(LayoutInflater inflater, 
							 ViewGroup container, 
							 Bundle savedInstanceState) {
		// A cached view is detached from its old parent before reuse, because a View can have only
		// one parent and attaching it again would otherwise throw IllegalStateException.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
			return rootView;
		}
		// The layout is inflated and filled whenever no cached view exists, including when the
		// fragment is recreated with saved state.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_category,container,false);
			rootView.setBackgroundColor(Color.WHITE);
			// The thread starts only when a new view is inflated, so each rootView is populated
			// once.
			new Thread(this).start();
		}
		return rootView;
	}
	/**
	 * Must run on the main thread because it creates and attaches views, and rootView must already
	 * be inflated.
	 */
	private void populateLayout() {
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.frame);

		float x = activity.getAccelX();
		float y = activity.getAccelY();
		// h is the scale factor for every margin and size below; for example x=1.5 and y=1.0 give
		// h=1.5, so an 18-unit margin becomes 27 px.
		float h = x * y;
		int y0 = 0;
		// ロゴ表示
		titleImage = (ImageView) rootView.findViewById(R.id.img_title);
		SessionPrefs sPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
		String suffix = sPrefs.getUrlCommon() + "multi/multi_search_title.png";
		// decodeFile returns null for a missing or undecodable file, and the getWidth calls that
		// follow would then throw NullPointerException.
		Bitmap titleImg = BitmapFactory.decodeFile(new File(suffix).getAbsolutePath());
		// Images are rescaled only when the factor is not exactly 1; a 200x60 bitmap with accelX
		// 1.5 becomes 300x90.
		if (activity.getAccelX() != 1.0f) {
			titleImg = CommonUtils.scaleBitmap(titleImg, titleImg.getWidth()*activity.getAccelX(), titleImg.getHeight()*activity.getAccelX());
		}
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(titleImg.getWidth(), titleImg.getHeight());
		titleParams.gravity = Gravity.TOP;
		titleImage.setLayoutParams(titleParams);
		titleImage.setImageBitmap(titleImg);
		// The favourites row and its divider only appear when memberChoseShop is false. In that case y0
		// becomes the logo height, and the category table is pushed down by that amount.
		if(!activity.memberChoseShop) {
			y0 = titleImg.getHeight();
			// お気に入り表示
			FrameLayout favBase = new FrameLayout(getActivity());
			// The favourites row takes its height from the logo, so y0 sets both the height of
			// this row and the offset of the divider.
			FrameLayout.LayoutParams favParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, y0);
			favParams.topMargin = 0;
			favBase.setLayoutParams(favParams);
			favBase.setBackgroundColor(Color.WHITE);
			sPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
			String fpath;
			suffix = sPrefs.getUrlCommonCommon() + "multi/multi_search_star.png";
			fpath = new File(suffix).getAbsolutePath();
			Bitmap starImg = BitmapFactory.decodeFile(fpath);
			if (activity.getAccelX() != 1.0f) {
				starImg = CommonUtils.scaleBitmap(starImg, starImg.getWidth()*activity.getAccelX(), starImg.getHeight()*activity.getAccelX());
			}
			starImage = new ImageView(getActivity());
			FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(starImg.getWidth(), starImg.getHeight());
			starParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			starParams.leftMargin = (int)(18.0f*h);
			starImage.setLayoutParams(starParams);
			starImage.setImageBitmap(starImg);
			favBase.addView(starImage);

			TextView favLabel = new TextView(getActivity());
			FrameLayout.LayoutParams favLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			favLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			// The label starts where the star ends; with h=1.5 and a 40 px star, the margin is 27
			// + 40 = 67 px.
			favLabelParams.leftMargin = (int)(18.0f*h + starImg.getWidth());
			favLabel.setLayoutParams(favLabelParams);
			favLabel.setGravity(Gravity.CENTER_VERTICAL);
			final String favoriteShop = resources.getString(R.string.favorite_shop);
			favLabel.setText(favoriteShop);
			favLabel.setTextColor(Color.rgb(0x40, 0x40, 0x40));
			favLabel.setTextSize(activity.getAccelX()*18.0f);
			favBase.addView(favLabel);

			ImageView arrowView = new ImageView(getActivity());
			sPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
			suffix = sPrefs.getUrlCommonCommon() + "/multi/multi_search_arrow.png";
			fpath = new File(suffix).getAbsolutePath();
			Bitmap arrowImage = BitmapFactory.decodeFile(fpath);
			if (activity.getAccelX() != 1.0f) {
				arrowImage = CommonUtils.scaleBitmap(arrowImage, arrowImage.getWidth()*activity.getAccelX(), arrowImage.getHeight()*activity.getAccelX());
			}
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(arrowImage.getWidth(), arrowImage.getHeight());
			arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// The arrow is pinned to the right edge, inset 7*h.
			arrowParams.rightMargin = (int)(7.0f*h);
			arrowView.setLayoutParams(arrowParams);
			arrowView.setImageBitmap(arrowImage);
			favBase.addView(arrowView);
			frame.addView(favBase);

			favBase.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle args;
					String action;
					// This branch runs on click. It reads memberChoseShop again at that moment, even though
					// the row was only built when memberChoseShop was false.
					if (activity.memberChoseShop) {
						args = new Bundle();
						// The favourites row sends -1 as its category id, together with the
						// favourites label as the name.
						args.putInt("CATEGORY_ID", -1);
						args.putString("CATEGORY_SHOP", favoriteShop);
						action = "move_shop_member";
						listener.logEvent(tag, action, args);
					} else {
						args = new Bundle();
						// CategoryToShop simply carries this fragment's memberToShop value.
						if(memberToShop) {
							args.putBoolean("CategoryToShop",true);
						} else {
							args.putBoolean("CategoryToShop",false);
						}
						args.putInt("CATEGORY_ID", -1);
						args.putString("CATEGORY_SHOP", favoriteShop);
						action = "move_shop";
						listener.logEvent(tag, action, args);
					}
				}
			});

			Bitmap lineImg;
			sPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
			suffix = sPrefs.getUrlCommonCommon() + "common/common_line.png";
			fpath = new File(suffix).getAbsolutePath();
			lineImg = BitmapFactory.decodeFile(fpath);
			if (activity.getAccelX() != 1.0f) {
				// The width is scaled to activity.getTouchX() and the height by accelX, but FIT_XY
				// stretches the bitmap to the view's MATCH_PARENT by 3*h bounds anyway.
				lineImg = CommonUtils.scaleBitmap(lineImg, activity.getTouchX(), lineImg.getHeight()*activity.getAccelX());
			}
			ImageView lineArea = new ImageView(getActivity());
			lineArea.setImageBitmap(lineImg);
			lineArea.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(3.0f*h));
			lineParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The divider starts directly below the favourites row.
			lineParams.topMargin = y0;
			lineArea.setLayoutParams(lineParams);
			frame.addView(lineArea);
		}
		// カテゴリ表示
		categoryTable = new TableLayout(getActivity());
		FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		categoryParams.gravity = Gravity.TOP;
		// The table starts below the optional favourites row plus the 3-unit divider. When memberChoseShop
		// is true, y0 is 0 and only the divider gap remains.
		categoryParams.topMargin = (int)(y0+3.0f*h);
		if (memberToShop) {
			// The larger gap, for example 165 px at h=1.5, applies outside member mode, which is
			// the same case in which onResume can show the footer.
			categoryParams.bottomMargin = 10;
		} else {
			categoryParams.bottomMargin = (int)(110.0f*h);
		}
		categoryTable.setLayoutParams(categoryParams);
		frame.addView(categoryTable);
		// One CategoryRow is built per child; its position i is the only key a row uses to find
		// its name, count and click target.
		categories = activity.shopCategory.getChildren();
		for (int i=0; i<categories.size(); i++) {
			CategoryRow row = new CategoryRow(getActivity());
			categoryTable.addView(row.buildCategoryRow(i),
					createFullSizeParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
		}
	}
	/**
	 * The width and height arguments are ignored; both dimensions are always MATCH_PARENT.
	 */
	private TableLayout.LayoutParams createFullSizeParams(int width,int height) {
		return new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT);
	}
	// --- メインレイアウト構築 ---
	@Override
	public void run() {
		try {
			// ちょっと待つ
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// rootView is cleared in onDestroy, so a fragment destroyed during the wait
					// skips building the layout.
					if (rootView == null) {
						return;
					}
					populateLayout();
	   				activity.showProgress(false);
	   				// This runs after the delay; a fragment destroyed by then has no rootView and
	   				// returned above, so getActivity() is still attached here.
	   				activity.trackScreen(getActivity().getString(R.string.ga_menu));
					// The header is shown only when the activity has a bottom menu fragment.
					if(activity!=null && activity.bottomMenuFragment != null) {
		   				activity.setHeaderVisible(true);
					}
				}
			});
		}catch (Exception e) {

		}
	}
	// --- イベント: onDestroy ---
	@Override
	public void onDestroy() {
		// Clearing rootView also makes any runnable still pending from run() return early, and
		// makes a later onCreateView inflate afresh.
		if (cachedItems != null) {
			cachedItems = null;
		}
		if (rootView != null) {
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		// activity is null only if onCreate never assigned it; in that case nothing below runs.
		if (activity!=null){
			activity.clearBackFlag();
		} else {
			return;
		}
		syncMemberFlag();
		if (activity.bottomMenuFragment!=null) {
			// leftNavigation and rightNavigation come from the base class; a non-negative value
			// selects a side icon and action, and otherwise defaults are used.
			if (leftNavigation >= 0) {
				activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
				activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
			} else {
				// This local copy shadows the field with the same value for the rest of onResume.
				boolean memberToShop = this.memberToShop;
				activity.bottomMenuFragment.setLeftIcon(1);
				activity.bottomMenuFragment.setLeftAction(1);

				if(activity.memberChoseShop) {
					activity.bottomMenuFragment.setLeftIcon(1);
					activity.bottomMenuFragment.setLeftAction(1);
				}
			}
			// In member mode with a negative rightNavigation, the right icon and action are left
			// as they were.
			if (rightNavigation >= 0) {
				activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
				activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
			} else if (!memberToShop) {
				activity.bottomMenuFragment.setRightIcon(2);
				activity.bottomMenuFragment.setRightAction(2);
			}
		}
		// Outside member mode, the ticket view is shown only when memberChoseShop is false. It is hidden
		// when memberChoseShop is true or in member mode. When footerFragment is null, the method returns
		// early and the ticket state is left unchanged.
		if (!memberToShop) {
			// Without a footer fragment, onResume returns here and the footer's visibility is left
			// as it was.
			if (activity.footerFragment==null) {
				return;
			}
			activity.showNavigationFooter("SEARCH,",(NavigationButton)null);
			activity.setFooterFragmentVisible(true);
			if (!activity.memberChoseShop) {
				return;
			}
		}
		// Reached in member mode, or outside member mode when memberChoseShop is true.
		activity.setFooterFragmentVisible(false);
	}
	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}
	@Override
	public void onStart() {
		super.onStart();
		isPaused = false;
	}
	public void syncMemberFlag() {
		// Called on every resume, so the activity's flagZ again reflects this screen's mode after
		// another screen has changed it.
		activity.flagZ = memberToShop;
	}
	// --- 内部クラス ---
	private class CategoryRow extends TableRow {
	
		/**
		 * A TableRow that fills itself for a single category; buildCategoryRow adds its content
		 * and returns the row so that populateLayout can attach it to the table.
		 */
		public CategoryRow(Context context) {
			super(context);
		}

		/**
		 * index must be valid both for the categories field and for a new getChildren() list, or
		 * get() throws IndexOutOfBoundsException.
		 */
		private TableRow buildCategoryRow(int index) {
			float h = activity.getAccelY() * activity.getAccelX();
			// y0 is where the row's divider sits and so sets the row height; with h=1.5 it is 120
			// px.
			int y0 = (int)(80.0f*h);
			FrameLayout frame = new FrameLayout(getActivity());
			TextView lblCategoryName = new TextView(getActivity());
			ImageView arrowImg = new ImageView(getActivity());
			SessionPrefs sPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
			String fpath;
			String suffix = sPrefs.getUrlCommonCommon() + "/multi/multi_search_arrow.png";
			fpath = new File(suffix).getAbsolutePath();
			// The arrow file is decoded once for each row rather than once for the whole screen.
			Bitmap arrowSource = BitmapFactory.decodeFile(fpath);
			Bitmap arrowImage;
			if (activity.getAccelX() != 1.0f) {
				arrowImage = CommonUtils.scaleBitmap(arrowSource, arrowSource.getWidth()*activity.getAccelX(), arrowSource.getHeight()*activity.getAccelX());
			} else {
				arrowImage = arrowSource;
			}
	
			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			imageParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			// The arrow is placed by a fixed left offset instead of right gravity; at h=1 it sits
			// 678 px from the left.
			imageParams.leftMargin = (int)(678.0f*h);
	
			arrowImg.setLayoutParams(imageParams);
			arrowImg.setImageBitmap(arrowImage);
			frame.addView(arrowImg);
	
			FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			labelParams.leftMargin = (int)(18.0f*h);
			lblCategoryName.setLayoutParams(labelParams);
			lblCategoryName.setGravity(Gravity.CENTER_VERTICAL);
			lblCategoryName.setTextColor(Color.rgb(0x40, 0x40, 0x40));
			lblCategoryName.setTextSize(16*activity.getAccelX());
			// お店のカテゴリ件数表示
			int count = 0;
			ArrayList<ShopListData> shops = activity.shopListData.getShops();
			// A linear scan over all shops for each row; if shops have category ids 3, 3 and 5,
			// the row for category 3 shows "name (2)".
			for (int i=0; i<shops.size(); i++) {
				if(categories.get(index).getId() == shops.get(i).getCategoryId()) {
					count += 1;
				}
			}
			// The name is read from a fresh getChildren() call, but the count above uses the
			// categories field cached in populateLayout. Both must give the same order for the
			// label to match.
			lblCategoryName.setText(activity.shopCategory.getChildren().get(index).getName()+" ("+String.valueOf(count)+")");
			frame.addView(lblCategoryName);
	
			Bitmap lineImg;
			sPrefs = SessionPrefs.getInstance(activity.getApplicationContext());
			suffix = sPrefs.getUrlCommonCommon() + "common/common_line.png";
			fpath = new File(suffix).getAbsolutePath();
			lineImg = BitmapFactory.decodeFile(fpath);
			if (activity.getAccelX() != 1.0f) {
				lineImg = CommonUtils.scaleBitmap(lineImg, activity.getTouchX(), lineImg.getHeight()*activity.getAccelX());
			}
			ImageView lineArea = new ImageView(getActivity());
			lineArea.setImageBitmap(lineImg);
			lineArea.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(3.0f*h));
			lineParams.gravity = Gravity.TOP;
			// The divider is drawn 80*h below the top of the row's frame.
			lineParams.topMargin = y0;
			lineArea.setLayoutParams(lineParams);
			frame.addView(lineArea);
	
			addView(frame);
			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Bundle args;
					String action;
					// memberChoseShop is read when the row is tapped, and the category is looked
					// up again by index in a new getChildren() list, so a list changed after the
					// build can send an id different from the label shown.
					if (activity.memberChoseShop) {
						args = new Bundle();
						ArrayList<ShopCategory> list = activity.shopCategory.getChildren();
						int categoryId = list.get(index).getId();
						String category = list.get(index).getName();
	
						args.putInt("CATEGORY_ID", categoryId);
						args.putString("CATEGORY_SHOP", category);
						action = "move_shop_member";
						listener.logEvent(tag, action, args);
					} else {
						args = new Bundle();
						if(memberToShop) {
							args.putBoolean("CategoryToShop",true);
						} else {
							args.putBoolean("CategoryToShop",false);
						}
						ArrayList<ShopCategory> list = activity.shopCategory.getChildren();
						int categoryId = list.get(index).getId();
						String category = list.get(index).getName();
	
						args.putInt("CATEGORY_ID", categoryId);
						args.putString("CATEGORY_SHOP", category);
						action = "move_shop";
						listener.logEvent(tag, action, args);
					}
				}
			});
			// Returns this same row, which the caller adds to categoryTable.
			return this;
		}
	}
}
