/*
 * Shows a paged list of news items, eight per page, built in code on top of an inflated layout.
 * onCreateView inflates the root once and starts this fragment as a Runnable, which waits 400 ms
 * off the main thread and then, on the main thread, calls buildLayout and populateRows;
 * buildLayout must come first because populateRows writes into the table it creates. Back, next
 * and tab actions change the shared pageIndex, call populateRows to rebuild the rows from
 * RootActivityImpl.newsList, and call updatePageControls to refresh the range text and button
 * images. When news tabs are enabled, TabBar.selectedTab chooses between all items and important
 * items, and goNextPage and goPrevPage save pageIndex in SessionPrefs under activity.appId. Each
 * row is a NewsRow that loads its thumbnail asynchronously and scales it on a worker thread before
 * posting it back.
 */
package jp.gartador.bacchus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.NewsList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

public class NewsFragment extends AbstractCommonFragment implements Runnable {
	/**
	 * Layout params for each news row, match-parent in both directions.
	 */
	private TableLayout.LayoutParams createTableParams(int width, int height) {
		return new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Cast of getActivity() taken in onCreate; nearly every method reads its sizing factors
	 * (getTouchX, getTouchY, getAccelX) or drives its menus and footer through it.
	 */
	RootActivityImpl activity;
	/**
	 * Inflated once and reused across onCreateView calls until onDestroy nulls it; a null value
	 * also makes the delayed build in run() return without doing anything.
	 */
	RelativeLayout rootLayout;

	Resources resources;

	ScrollView scrollView;
	FrameLayout newsFrame;
	TableLayout newsTable;

	ImageButton backButton;
	ImageButton nextButton;
	TextView pageInfo;
	private final int invalidId = -1;
	private final int invalidIndex = -1;
	ImageButton readAllButton;

	/**
	 * Set in onPause and cleared in onStart and onResume; NewsRow.onImageReady drops images that
	 * arrive while it is true.
	 */
	boolean paused = false;

	/**
	 * Zero-based page; page p covers the 1-based items p*8+1 to p*8+8. Reloaded from SessionPrefs
	 * in onResume and reset to 0 on tab switches.
	 */
	int pageIndex = 0;

	/**
	 * Screen name passed to trackFirebaseScreen in onCreateView.
	 */
	private String title;

	/**
	 * Created only when news tabs are enabled, so every read of tabBar.selectedTab is placed after
	 * an isNewsTabEnabled() check; the && short-circuit keeps a null tabBar from being
	 * dereferenced.
	 */
	TabBar tabBar;

	public NewsFragment() {
		title = "ニュース";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "NewsFragment";

		// Captured here so onCreateView and later callbacks have the activity; resources supplies
		// the page-range strings and wraps the row and tab background bitmaps.
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A View can have only one parent, so a reused rootLayout is detached from the container
		// it was last attached to before being returned again; this keeps the built table and its
		// page instead of rebuilding.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null)
				parent.removeView(rootLayout);
			return rootLayout;
		}

		// The layout is built whenever rootLayout is null, including when state is restored.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);

			rootLayout.setBackgroundColor(Color.WHITE);

			// Stores page 0 for this app before the first build, so the onResume that follows
			// reads pageIndex 0 rather than a page left from an earlier visit.
			SessionPrefs.getInstance(activity.getApplicationContext()).setPageId(activity.appId, 0);

			// レイアウトの構築は別スレッドで待ってから行う
			new Thread(this).start();
		}

		if (activity != null) {
			// Reached only when the layout was just inflated; the reuse path above returns before
			// it.
			activity.trackFirebaseScreen(title);
		}

		return rootLayout;

	}

	/**
	 * Creates the news table, the optional tab bar, the footer image and the bottom controls
	 * (back, page text, next, read-all) and adds them to rootLayout, then syncs the controls with
	 * updatePageControls. Its images are decoded from files under SessionPrefs paths and, when
	 * getAccelX() is not 1, scaled by that factor in both dimensions; each decoded bitmap is
	 * dereferenced, so the files must exist and decode.
	 */
	private void buildLayout() {
		scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		newsFrame = (FrameLayout)scrollView.findViewById(R.id.news_frame);

		// accelX here is the product getTouchY() * getAccelX(); it scales the fixed 100 and 37
		// pixel offsets of the bottom controls below.
		float accelX = activity.getTouchY() * activity.getAccelX();

		newsTable = new TableLayout(getActivity());

		float topMargin = 0;

		if (RootActivityImpl.appSettings.isNewsTabEnabled() == true) {
			tabBar = new TabBar(getActivity());
			tabBar.buildTabs();
			rootLayout.addView(tabBar);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// The table's top margin is the tab height, so the first row starts under the tab bar,
			// which buildTabs aligns to the parent top.
			topMargin = tabBar.tabHeight;
		}

		String footerImagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/" + "news_footer_bg.png";

		Bitmap imgFooterBitmap = BitmapFactory.decodeFile(new File(footerImagePath).getAbsolutePath());

		float accel = this.activity.getAccelX();

		if (accel != 1.0f) {
			float scaledWidth = imgFooterBitmap.getWidth() * accel;
			float scaledHeight = imgFooterBitmap.getHeight() * accel;

			imgFooterBitmap = CommonUtils.scaleBitmap(imgFooterBitmap, scaledWidth, scaledHeight);
		}

		// The table is as wide as getTouchX() and its bottom margin equals the scaled footer
		// height, so the last row can scroll clear of the footer image pinned to the bottom of
		// rootLayout.
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams((int)this.activity.getTouchX(), FrameLayout.LayoutParams.MATCH_PARENT);

		params3.topMargin = (int) topMargin;
		params3.bottomMargin = imgFooterBitmap.getHeight();

		newsTable.setLayoutParams(params3);

		newsFrame.addView(newsTable);

		ImageView imgViewFooterBitmap = new ImageView(getActivity());
		{
			imgViewFooterBitmap.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgViewFooterBitmap.setImageBitmap(imgFooterBitmap);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imgViewFooterBitmap.setLayoutParams(params2);

			rootLayout.addView(imgViewFooterBitmap);
		}

		{
			// The back button starts with the enabled image; updatePageControls at the end of this
			// method swaps in the disabled one on page 0.
			String imagePath =
				SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png";

			Bitmap btnBackBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
			if (activity.getAccelX() != 1.0f) {
				float scaledWidth = btnBackBitmap.getWidth() * activity.getAccelX();
				float scaledHeight = btnBackBitmap.getHeight() * activity.getAccelX();

				btnBackBitmap = CommonUtils.scaleBitmap(btnBackBitmap, scaledWidth, scaledHeight);
			}

			backButton = new ImageButton(getActivity());
			// setBackground exists only from API 16 (JELLY_BEAN), so older versions use the
			// deprecated setBackgroundDrawable; the same split recurs for every background set in
			// this file.
			if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
				backButton.setBackgroundDrawable(null);
			} else {
				backButton.setBackground(null);
			}

			backButton.setImageBitmap(btnBackBitmap);


			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goPrevPage();
				}
			});

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// Example: with accelX 1.5 the back button sits 150 px from the left edge; the next
			// button mirrors it from the right.
			params2.setMargins((int)(100 * accelX), 0, 0, 0);

			backButton.setLayoutParams(params2);

			rootLayout.addView(backButton);
		}

		{
			pageInfo = new TextView(getActivity());

			if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
				pageInfo.setBackgroundDrawable(null);
			} else {
				pageInfo.setBackground(null);
			}

			pageInfo.setTextColor(Color.BLACK);

			pageInfo.setTextSize((int) (15 * this.activity.getAccelX()));
			pageInfo.setGravity(Gravity.CENTER);
			// Placeholder; updatePageControls at the end of this method replaces it with the real
			// range.
			pageInfo.setText("text");

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// Lifted 37 * accelX px off the bottom, while the buttons stay flush with the bottom
			// edge.
			params2.setMargins(0, 0, 0, (int)(37 * accelX));

			pageInfo.setLayoutParams(params2);

			rootLayout.addView(pageInfo);
		}

		{
			// Starts with the disabled image; updatePageControls decides the real state from the
			// page range.
			String imagePath =
					SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png";

			Bitmap btnNextBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
			if (activity.getAccelX() != 1.0f) {
				float scaledWidth = btnNextBitmap.getWidth() * activity.getAccelX();
				float scaledHeight = btnNextBitmap.getHeight() * activity.getAccelX();

				btnNextBitmap = CommonUtils.scaleBitmap(btnNextBitmap, scaledWidth, scaledHeight);
			}

			nextButton = new ImageButton(getActivity());
			if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
				nextButton.setBackgroundDrawable(null);
			} else {
				nextButton.setBackground(null);
			}

			nextButton.setImageBitmap(btnNextBitmap);


			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goNextPage();
				}
			});

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			params2.setMargins(0, 0, (int)(100 * accelX), 0);

			nextButton.setLayoutParams(params2);

			rootLayout.addView(nextButton);
		}

		{
			String imagePath =
					SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/" + "news_btn_read.png";

			Bitmap btnReadBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
			if (activity.getAccelX() != 1.0f) {
				float scaledWidth = btnReadBitmap.getWidth() * activity.getAccelX();
				float scaledHeight = btnReadBitmap.getHeight() * activity.getAccelX();

				btnReadBitmap = CommonUtils.scaleBitmap(btnReadBitmap, scaledWidth, scaledHeight);
			}

			readAllButton = new ImageButton(getActivity());
			if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
				readAllButton.setBackgroundDrawable(null);
			} else {
				readAllButton.setBackground(null);
			}

			readAllButton.setImageBitmap(btnReadBitmap);

			// Read-all is enabled only when userInfo.news has entries; the Yes handler below sets
			// that list to null and disables the button.
			if (RootActivityImpl.userInfo.news.size() > 0) {
				readAllButton.setEnabled(true);
			} else {
				readAllButton.setEnabled(false);
			}
			readAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Dialog dialog = new Dialog(getContext());
					View view = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_read_all_news, null);
					dialog.setContentView(view);

					// Two thirds of getTouchX(); for example 1080 gives 2160 / 3 = 720 px, with
					// the height wrapping the content.
					int dialogWidth = (int)(activity.getTouchX() * 2f) / 3;

					dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					// Not cancelable, so the dialog closes only through Yes or No.
					dialog.setCancelable(false);

					// One toast view is inflated per dialog and filled by whichever button is
					// pressed.
					final View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast_read_all_news, null);

					Button btnYes = (Button) view.findViewById(R.id.btn_dialog_yes);
					btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();

							// Clearing userInfo.news and rebuilding the current page redraws every
							// row, whose pink unread background comes from userInfo.isUnread; the
							// bottom menu's left icon and the member's news feature are then
							// refreshed.
							RootActivityImpl.userInfo.news = null;
							populateRows();
							activity.bottomMenuFragment.setLeftIcon(0);

							activity.fetchMemberFeature("news");

							readAllButton.setEnabled(false);

							TextView textDialogTitle = (TextView) toastView.findViewById(R.id.tv_title_toast);
							textDialogTitle.setText(getResources().getString(R.string.title_button_yes));
							TextView textDialogMessage = (TextView) toastView.findViewById(R.id.tv_message_toast);
							textDialogMessage.setText(getResources().getString(R.string.message_button_yes));

							Toast toast = new Toast(getContext());
							toast.setView(toastView);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.setDuration(Toast.LENGTH_SHORT);

							toast.show();
						}
					});

					Button btnNo = (Button) view.findViewById(R.id.btn_dialog_no);
					btnNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();

							TextView textDialogTitle = (TextView) toastView.findViewById(R.id.tv_title_toast);
							textDialogTitle.setText(getResources().getString(R.string.title_button_no));
							TextView textDialogMessage = (TextView) toastView.findViewById(R.id.tv_message_toast);
							textDialogMessage.setText(getResources().getString(R.string.message_button_no));

							Toast toast = new Toast(getContext());
							toast.setView(toastView);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.setDuration(Toast.LENGTH_SHORT);

							toast.show();
						}
					});

					dialog.show();
				}
			});

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			readAllButton.setLayoutParams(params2);

			rootLayout.addView(readAllButton);
		}

		// Must run after the buttons and pageInfo exist, since it sets their text, images and
		// enabled state.
		this.updatePageControls();
	}

	/**
	 * Advances only when the next page would hold at least one item: it begins at the 1-based item
	 * start + 8, so the method returns when start + 8 > total. Example: with 17 items and
	 * pageIndex 1, start is 9 and 17 > 17 is false, so pageIndex becomes 2 and that page shows
	 * item 17 alone; with 16 items the same call returns. The new page is saved under appId before
	 * the rows are rebuilt.
	 */
	private void goNextPage() {
		// 1ページ8件、start は1始まり
		int start = pageIndex * 8 + 1;

		int total = RootActivityImpl.newsList.getItems().size();

		// The important-items tab (selectedTab 2) pages through getImportantItems() instead of
		// getItems().
		if(RootActivityImpl.appSettings.isNewsTabEnabled() == true && tabBar.selectedTab == 2) {
			total = RootActivityImpl.newsList.getImportantItems().size();
		}

		if (start + 8 > total) return;

		if (start < total) {
			++pageIndex;

			SessionPrefs.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
		}

		populateRows();

		this.updatePageControls();
	}

	/**
	 * Steps back unless already on page 0, saving the new page; rows and controls are rebuilt in
	 * either case.
	 */
	private void goPrevPage() {
		if (pageIndex > 0) {
			--pageIndex;
			SessionPrefs.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
		}
		populateRows();

		this.updatePageControls();
	}

	/**
	 * Shows the 1-based range of the current page with the total, and sets the enabled state and
	 * image of back and next. end is clamped to total and then start to end; example: pageIndex 1
	 * with 12 items gives 9～12 and a disabled next button because end equals total. With no items
	 * start and end both become 0.
	 */
	private void updatePageControls() {
		int start = pageIndex * 8 + 1;
		int end = pageIndex * 8 + 8;

		int total = RootActivityImpl.newsList.getItems().size();
		if(RootActivityImpl.appSettings.isNewsTabEnabled() == true && tabBar.selectedTab == 2) {
			total = RootActivityImpl.newsList.getImportantItems().size();
		}

		if (end > total) end = total;

		if (start > end) start = end;

		String unitBefore = resources.getString(R.string.table_unit_before);
		String unitAfter = resources.getString(R.string.table_unit_after);

		String pageInfoText;

		// For locale strings containing ja or th, or equal to zh_TW or yo, the unit strings touch
		// the total without spaces; other locales get a space on each side.
		if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().equals("yo")) {

			pageInfoText = (String.valueOf(start) + "～" + String.valueOf(end) + "（" + unitBefore + String.valueOf(total) + unitAfter + "）");
		} else {

			pageInfoText = (String.valueOf(start) + "～" + String.valueOf(end) + "（" + unitBefore + " " + String.valueOf(total) + " " + unitAfter + "）");
		}

		pageInfo.setText(pageInfoText);

		String imagePath;

		// Back is disabled on page 0 only; its image is reloaded on each call to match.
		if (pageIndex == 0) {
			imagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/" + "menu_controll_back_disabled.png";

			backButton.setEnabled(false);
		}
		else {
			imagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/" + "menu_controll_back.png";

			backButton.setEnabled(true);
		}

		Bitmap imgBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
		if (activity.getAccelX() != 1.0f) {
			float scaledWidth = imgBitmap.getWidth() * activity.getAccelX();
			float scaledHeight = imgBitmap.getHeight() * activity.getAccelX();

			imgBitmap = CommonUtils.scaleBitmap(imgBitmap, scaledWidth, scaledHeight);
		}

		backButton.setImageBitmap(imgBitmap);

		// Next is disabled when the page reaches the last item (end == total), which also holds
		// for an empty list where both are 0.
		if (end == total) {
			imagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/" + "menu_controll_next_disabled.png";

			nextButton.setEnabled(false);
		}
		else {
			imagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "menu/" + "menu_controll_next.png";

			nextButton.setEnabled(true);
		}

		imgBitmap = BitmapFactory.decodeFile(imagePath);
		if (activity.getAccelX() != 1.0f) {
			float scaledWidth = imgBitmap.getWidth() * activity.getAccelX();
			float scaledHeight = imgBitmap.getHeight() * activity.getAccelX();

			imgBitmap = CommonUtils.scaleBitmap(imgBitmap, scaledWidth, scaledHeight);
		}

		nextButton.setImageBitmap(imgBitmap);
	}

	/**
	 * Horizontal bar of two image tabs, all items (1) and important items (2). The selected tab is
	 * the disabled button: its StateListDrawable shows the selected image for the disabled state,
	 * and being disabled also ignores repeat taps on the current tab.
	 */
	private class TabBar extends LinearLayout {
		ImageButton newTabButton;
		ImageButton favoTabButton;
		/**
		 * Set by buildTabs; buildLayout uses it as the table's top margin.
		 */
		float tabHeight = 0;
		int selectedTab = 1; // 1:新規 2:お気に入り

		public TabBar(Context context) {
			super(context);
		}

		public LinearLayout buildTabs() {

			Bitmap imgNewSelected = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "news/message_tab_new_selected.png").getAbsolutePath());
			if (activity.getAccelX() != 1.0f) {
				float scaledWidth = imgNewSelected.getWidth() * activity.getAccelX();
				float scaledHeight = imgNewSelected.getHeight() * activity.getAccelX();

				imgNewSelected = CommonUtils.scaleBitmap(imgNewSelected, scaledWidth, scaledHeight);
			}

			// Scaled tab image height minus 6% of half of getTouchX(); example: height 120 and
			// touchX 1080 give 120 - 540 * 0.06 = 87.6, so the table starts a little above the
			// bottom of the tab images.
			tabHeight = (float)((double)imgNewSelected.getHeight() - (double)(activity.getTouchX() / 2.0f) * 0.06);

			{
				newTabButton = new ImageButton(getActivity());

				String tmpPath1 = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "news/message_tab_new_selected.png";
				File newTabImageFile1 = new File(tmpPath1);

				String tmpPath2 = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "news/message_tab_new.png";
				File newTabImageFile2 = new File(tmpPath2);

				Bitmap newTabImageSelected = BitmapFactory.decodeFile(newTabImageFile1.getAbsolutePath());
				BitmapDrawable stateSelected = new BitmapDrawable(resources, newTabImageSelected);

				Bitmap newTabImage = BitmapFactory.decodeFile(newTabImageFile2.getAbsolutePath());
				BitmapDrawable stateEnabled = new BitmapDrawable(resources, newTabImage);

				// 有効時は通常画像、無効時（選択中）は選択画像
				StateListDrawable stateDisable = new StateListDrawable();

				// StateListDrawable uses the first state set that matches, so enabled maps to the
				// normal image and every disabled state falls through to the selected one.
				stateDisable.addState(new int[] {android.R.attr.state_enabled}, stateEnabled);

				stateDisable.addState(new int[] {-android.R.attr.state_enabled}, stateSelected);


				if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
					newTabButton.setBackgroundDrawable(stateDisable);
				} else {
					newTabButton.setBackground(stateDisable);
				}

				// The button is sized to the scaled selected image; the unscaled drawables in the
				// state list are stretched to those bounds as the background.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgNewSelected.getWidth(), imgNewSelected.getHeight());
				newTabButton.setLayoutParams(params);
				// Disabled at start because selectedTab starts at 1, making the all-items tab the
				// selected one.
				newTabButton.setEnabled(false);

				newTabButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						clickNew();
					}
				});

				addView(newTabButton);
			}

			{
				Bitmap imgFavoSelected = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "news/message_tab_favo.png").getAbsolutePath());

				if (activity.getAccelX() != 1.0f) {
					float scaledWidth = imgFavoSelected.getWidth() * activity.getAccelX();
					float scaledHeight = imgFavoSelected.getHeight() * activity.getAccelX();

					imgFavoSelected = CommonUtils.scaleBitmap(imgFavoSelected, scaledWidth, scaledHeight);
				}


				favoTabButton = new ImageButton(getActivity());

				String tmpPath1 = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "news/message_tab_favo_selectes.png";
				File favoTabImageFile = new File(tmpPath1);

				String tmpPath2 = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "news/message_tab_favo.png";
				File favoTabImageFile2 = new File(tmpPath2);

				Bitmap newTabImageSelected = BitmapFactory.decodeFile(favoTabImageFile.getAbsolutePath());
				BitmapDrawable stateSelected = new BitmapDrawable(resources, newTabImageSelected);

				Bitmap newTabImage = BitmapFactory.decodeFile(favoTabImageFile2.getAbsolutePath());
				BitmapDrawable stateEnabled = new BitmapDrawable(resources, newTabImage);

				StateListDrawable stateDisable = new StateListDrawable();

				stateDisable.addState(new int[] {android.R.attr.state_enabled}, stateEnabled);

				stateDisable.addState(new int[] {-android.R.attr.state_enabled}, stateSelected);


				if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
					favoTabButton.setBackgroundDrawable(stateDisable);
				} else {
					favoTabButton.setBackground(stateDisable);
				}

				// Sized from the scaled unselected favourites image decoded above.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgFavoSelected.getWidth(), imgFavoSelected.getHeight());
				favoTabButton.setLayoutParams(params);

				favoTabButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						clickFavo();
					}
				});

				addView(favoTabButton);
			}

			RelativeLayout.LayoutParams thisLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			thisLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			this.setLayoutParams(thisLayoutParams);

			return this;
		}

		final NewsFragment outerFragment() {
			return NewsFragment.this;
		}

		/**
		 * Swaps which button is disabled, selects tab 1 and returns to the first page before
		 * rebuilding rows and controls. pageIndex changes only in memory here; SessionPrefs keeps
		 * the page last saved by goNextPage or goPrevPage, which onResume loads back.
		 */
		public void clickNew() {
			favoTabButton.setEnabled(true);
			newTabButton.setEnabled(false);

			this.selectedTab = 1;

			outerFragment().pageIndex = 0;

			populateRows();

			updatePageControls();
		}

		/**
		 * Same steps as clickNew for the important-items tab (2).
		 */
		public void clickFavo() {
			favoTabButton.setEnabled(false);
			newTabButton.setEnabled(true);

			this.selectedTab = 2;

			outerFragment().pageIndex = 0;

			populateRows();

			updatePageControls();
		}
	}


	/**
	 * Replaces all rows in newsTable with NewsRow instances for the current page of the selected
	 * list. System.gc() after removing the old rows asks the runtime to collect them, giving
	 * NewsRow.finalize a chance to release their bitmaps.
	 */
	private void populateRows() {
		newsTable.removeAllViews();
		System.gc();

		// start, end は1始まりの表示範囲
		int start = pageIndex * 8 + 1;

		int end = pageIndex * 8 + 8;

		int total = RootActivityImpl.newsList.getItems().size();

		if(RootActivityImpl.appSettings.isNewsTabEnabled() == true && tabBar.selectedTab == 2) {
			total = RootActivityImpl.newsList.getImportantItems().size();
		}

		if (end > total) end = total;

		if (start > end) start = end;

		int num = end - start;

		// max is the exclusive 0-based end index. Example: pageIndex 2 with 20 items gives start
		// 17, end 20, num 3 and max 4 + 16 = 20, so indexes 16 to 19; with 17 items start and end
		// are both 17 and max is 1 + 16 = 17, one row. With no items start, end and max are 0, the
		// loop begins at -1 and the index >= 0 check skips it, leaving the table empty.
		int max = (end == start && start != 0 ? 1 : start != 0 ? num + 1 : num) + pageIndex * 8;

		for (int index = start - 1; index < max; index++) {
			if (index >= 0) {
				NewsRow row = new NewsRow(getActivity());
				// bindRow fills the new row and returns it, so the row itself is what goes into
				// the table.
				newsTable.addView(row.bindRow(index), createTableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
			}
		}

		newsTable.invalidate();
	}

	@Override
	public void onDestroy() {
		// Nulling rootLayout makes the next onCreateView inflate and build again, and makes a
		// still-pending post from run() return early.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;
	}

	@Override
	public void onResume() {
		// Refreshes member status, sets the bottom menu's side slots, hides the footer fragment
		// and reloads pageIndex from SessionPrefs.
		super.onResume();
		paused = false;
		if (activity != null) {
			activity.clearBackFlag();

			activity.fetchMemberStatus();

			if (activity.bottomMenuFragment != null) {
				// leftNavigation and rightNavigation come from the base class; a value >= 0
				// selects a configured side slot (second argument 0 for left, 1 for right),
				// otherwise the defaults left 0 and right 2 are set.
				if (leftNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
					activity.bottomMenuFragment.setSideAction(leftNavigation, 0);
				} else
				{
					activity.bottomMenuFragment.setLeftIcon(0);
					activity.bottomMenuFragment.setLeftAction(0);
				}

				if (rightNavigation >= 0) {
					activity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
					activity.bottomMenuFragment.setSideAction(rightNavigation, 1);
				} else
				{
					activity.bottomMenuFragment.setRightIcon(2);
					activity.bottomMenuFragment.setRightAction(2);
				}
			}

			if (activity.footerFragment != null) {
				activity.setFooterFragmentVisible(false);
			}


			// Rows are rebuilt only when the table already holds rows; on the first resume the
			// table is empty or not yet created, and run() does the first populate after its
			// delay.
			pageIndex = SessionPrefs.getInstance(activity.getApplicationContext()).getPageId(activity.appId);

			if(this.newsTable != null && this.newsTable.getChildCount() != 0){

				populateRows();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Runs on the thread started in onCreateView: sleeps 400 ms, then posts the build to the main
	 * looper because views may only be touched on the UI thread. The posted task checks rootLayout
	 * and getActivity() first since the fragment can be destroyed or detached during the delay,
	 * and calls buildLayout before populateRows, which needs newsTable and tabBar. Any exception,
	 * including an interrupted sleep, is swallowed and nothing is built.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(400L);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (rootLayout == null || getActivity() == null) return;
					buildLayout();
					populateRows();
					activity.showProgress(false);
					activity.trackScreen(getActivity().getString(R.string.ga_news));
					if (activity != null && activity.bottomMenuFragment != null) {
						activity.setFooterVisible(true);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	// region Class NewsRow
	private class NewsRow extends TableRow implements Runnable, PalletImageManager.ImageCallback {
		/**
		 * Set in bindRow; the posted task in run() puts the scaled image into it, and finalize
		 * clears it.
		 */
		ImageView thumbnail;
		/**
		 * Each row owns its own loader, with downsampling on and this row registered as its
		 * callback.
		 */
		PalletImageManager imageLoader = new PalletImageManager(getActivity());
		Bitmap bitmap;

		public NewsRow(Context context) {
			super(context);

			imageLoader.downsample = true;
			imageLoader.setCallback(this);
		}

		@Override
		public void onImageReady(Bitmap bitmap, String url) {
			// A url of maintenance is passed on through listener.sendEvent with this fragment's
			// tag instead of being shown.
			if (url.equals("maintenance")) {
				listener.sendEvent(tag, "maintenance", null);
				return;
			}

			// Null bitmaps and results arriving while the fragment is paused are dropped;
			// otherwise the bitmap is kept in the field for run() to scale.
			if (bitmap == null) return;
			if (paused) return;

			this.bitmap = bitmap;

			// 縮小処理は別スレッドで行う
			new Thread(this).start();
		}

		/**
		 * Fits the bitmap into an imgw square (28.1% of getTouchX()) by the smaller of the two
		 * scales, then enlarges that by a factor chosen from the screen width: 3 up to 540, 2 up
		 * to 800, 1.5 above. Example: touchX 720 gives imgw 202; a 400x300 image gets scale 0.505,
		 * so 202x151.5, times 2 gives 404x303. Any exception leaves the thumbnail unchanged.
		 */
		@Override
		public void run() {
			try {
				float touchX = activity.getTouchX();

				int imgw = (int) (touchX * 0.281);

				try {
					float widthScale = (float) imgw / this.bitmap.getWidth();
					float heightScale = (float) imgw / this.bitmap.getHeight();

					float bitmapAccel = 1;

					float width = activity.getTouchX();

					// 画面幅が小さいほど高めの倍率で縮小する
					if (width <= 540) {
						bitmapAccel = 3;
					} else if (width <= 800 && width > 540) {
						bitmapAccel = 2;
					} else {
						bitmapAccel = 1.5f;
					}

					float scale = java.lang.Math.min(widthScale, heightScale);

					// scale is 0 only when imgw is 0; then the loaded bitmap is posted unscaled.
					if (scale != 0) {
						width = scale * this.bitmap.getWidth();
						float height = scale * this.bitmap.getHeight();

						this.bitmap = CommonUtils.scaleBitmap(this.bitmap, width * bitmapAccel, height * bitmapAccel);
					}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Skipped once finalize has nulled thumbnail.
							if (thumbnail != null) {
								thumbnail.setImageBitmap(null);
								thumbnail.setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			}
		}

		/**
		 * Fills this row for the item at the 0-based position in the selected tab's list and
		 * returns the row itself; a null item returns the row with no children.
		 */
		private TableRow bindRow(int position) {
			NewsList.NewsItem tNews;

			if((RootActivityImpl.appSettings.isNewsTabEnabled() == true && tabBar.selectedTab == 2)) {

				tNews = RootActivityImpl.newsList.getImportantItems().get(position);
			} else {

				tNews = RootActivityImpl.newsList.getItems().get(position);
			}

			if(tNews == null){
				return this;
			}

			// Example: touchX 1080 gives margin 21 and realMargin 10; the thumbnail gets 21 on
			// left, top and bottom and 10 toward the text.
			int margin = (int) ((double)activity.getTouchX() * 0.02);     //imagesViewの上下の余白
			int realMargin = margin / 2;

			thumbnail = new ImageView(getActivity());

			thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			int imgw = (int) (activity.getTouchX() * 0.281);

			// The first image id above 0, checked from 1 to 4, is requested as id= plus that id,
			// and the bitmap arrives later through onImageReady. Without any id a local
			// placeholder is shown at once, resized to an imgw square when getAccelX() is not 1.
			if (tNews.getImage1Id() > 0) {

				final String _id = String.valueOf(tNews.getImage1Id());

				imageLoader.loadImageWithContext(getActivity(), "id=" + _id, _id, activity);
			} else if (tNews.getImage2Id() > 0) {
				final String _id = String.valueOf(tNews.getImage2Id());

				imageLoader.loadImageWithContext(getActivity(), "id=" + _id, _id, activity);
			} else if (tNews.getImage3Id() > 0) {
				final String _id = String.valueOf(tNews.getImage3Id());

				imageLoader.loadImageWithContext(getActivity(), "id=" + _id, _id, activity);
			} else if (tNews.getImage4Id() > 0) {
				final String _id = String.valueOf(tNews.getImage4Id());

				imageLoader.loadImageWithContext(getActivity(), "id=" + _id, _id, activity);
			} else {
				String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png";

				Bitmap newsNoImageBitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
				if (activity.getAccelX() != 1.0f) {
					newsNoImageBitmap = CommonUtils.scaleBitmap(newsNoImageBitmap, imgw, imgw);
				}

				thumbnail.setImageBitmap(null);

				thumbnail.setImageBitmap(newsNoImageBitmap);
			}

			LinearLayout viewText = buildText(position);

			TableRow.LayoutParams lp = new LayoutParams(imgw, imgw);

			lp.setMargins(margin, margin, realMargin, margin);

			addView(thumbnail, lp);

			double w = activity.getTouchX();
			// The text column is 67% of getTouchX(), the same width given to the bottom frame in
			// buildText.
			int width = (int)(w * 0.67);

			TableRow.LayoutParams lpText = new TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT);

			lpText.setMargins(realMargin, realMargin, margin, realMargin);

			addView(viewText, lpText);

			// Unread items get the pink background; read ones alternate white and gray by absolute
			// list position, and since each page starts at a multiple of 8 its first row is white
			// when read.
			if (RootActivityImpl.userInfo.isUnread(tNews.getId())) {
				String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_pink.png";

				Bitmap newsListBgPinkBitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

				BitmapDrawable bmpDrawable = new BitmapDrawable(resources, newsListBgPinkBitmap);

				if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
					this.setBackgroundDrawable(bmpDrawable);
				} else {
					this.setBackground(bmpDrawable);
				}
			} else {

				if (position % 2 == 0) {
					String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png";

					Bitmap newsListBgPinkBitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

					BitmapDrawable bmpDrawable = new BitmapDrawable(resources, newsListBgPinkBitmap);

					if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
						this.setBackgroundDrawable(bmpDrawable);
					} else {
						this.setBackground(bmpDrawable);
					}

				} else {

					String path = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png";

					Bitmap newsListBgPinkBitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

					BitmapDrawable bmpDrawable = new BitmapDrawable(resources, newsListBgPinkBitmap);

					if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
						this.setBackgroundDrawable(bmpDrawable);
					} else {
						this.setBackground(bmpDrawable);
					}
				}
			}

			// The bundle's date is always year/month/day, unlike the locale-ordered date shown in
			// the row; the values are copied to finals for the click listener.
			final String date = tNews.getYear() + "/" + tNews.getMonth() + "/" + tNews.getDay();
			final int newsId = tNews.getId();

			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					bundle.putString("NEWS_DATE", date);
					bundle.putInt("NEWS_ID", newsId);
					if (RootActivityImpl.appSettings.isNewsTabEnabled() == true) {
						// Added only with tabs enabled, carrying selectedTab as it is at click
						// time.
						bundle.putInt("NEWS_CATEGORY", tabBar.selectedTab);
					}

					// The click is passed on through listener.logEvent under this fragment's tag
					// with the move_news_detail name.
					listener.logEvent(tag, "move_news_detail", bundle);
				}
			});

			return this;
		}

		/**
		 * Builds the vertical text column for the same item bindRow uses: a bold title cut to 3
		 * lines, a gray summary cut to 2 lines, and a bottom frame with the locale-ordered date
		 * and an arrow image at the bottom right. A null item returns this row instead of a new
		 * layout.
		 */
		private LinearLayout buildText(int position) {
			// 10 dp in pixels; example: density 3.0 gives 30, so the arrow's bottom margin below
			// is 15.
			int tmpTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					getActivity().getResources().getDisplayMetrics());

			NewsList.NewsItem tNews;

			if((RootActivityImpl.appSettings.isNewsTabEnabled() == true && tabBar.selectedTab == 2)) {
				tNews = RootActivityImpl.newsList.getImportantItems().get(position);
			} else {
				tNews = RootActivityImpl.newsList.getItems().get(position);
			}

			if(tNews == null){
				return this;
			}

			float accelY = activity.getTouchY() * activity.getAccelX();			//縦サイズ基準アップスケール倍率


			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);

			////////////////////////////////////////////////////////////////////////////////////
			//タイトル

			final TextView labelTitle = new TextView(getActivity());

			labelTitle.setTextSize((int)(12 * activity.getAccelX()));
			labelTitle.setTypeface(null, Typeface.BOLD);

			labelTitle.setEllipsize(TextUtils.TruncateAt.END);
			labelTitle.setTextColor(Color.BLACK);

			// ellipsizeLines needs the laid-out text, so it waits for the first global layout, and
			// the listener removes itself so it runs only once; the summary below does the same
			// with 2 lines.
			labelTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					labelTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonUtils.ellipsizeLines(labelTitle, 3, TextUtils.TruncateAt.END);
				}
			});


			labelTitle.setText(tNews.getTitle());


			LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Example: accelY 1.5 gives a 15 px gap above the title; the summary reuses the same
			// value.
			lpTitle.topMargin = (int)(10 * accelY);

			labelTitle.setLayoutParams(lpTitle);

			layout.addView(labelTitle);


			labelTitle.invalidate();

			////////////////////////////////////////////////////////////////////////////////////
			//イベント名2（小）

			final TextView labelSummary = new TextView(getActivity());
			labelSummary.setTextSize((int)(10 * activity.getAccelX()));
			labelSummary.setSingleLine(false);
			labelSummary.setMaxLines(2);
			labelSummary.setEllipsize(TextUtils.TruncateAt.END);
			labelSummary.setTextColor(Color.rgb(170, 170, 170));

			labelSummary.setText(tNews.getSummary());


			labelSummary.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					labelSummary.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonUtils.ellipsizeLines(labelSummary, 2, TextUtils.TruncateAt.END);
				}
			});


			LinearLayout.LayoutParams lpSummary = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			lpSummary.topMargin = lpTitle.topMargin;

			labelSummary.setLayoutParams(lpSummary);
			layout.addView(labelSummary);
			labelSummary.invalidate();

			////////////////////////////////////////////////////////////////////////////////////
			//日付と矢印を配置するフレーム

			final FrameLayout frameBottom = new FrameLayout(getActivity());
			LinearLayout.LayoutParams lpDetail = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			lpDetail.width = (int)(activity.getTouchX() * 0.67);
			frameBottom.setLayoutParams(lpDetail);

			final TextView labelDate;
			labelDate = new TextView(getActivity());
			labelDate.setTextColor(Color.BLACK);
			labelDate.setGravity(Gravity.BOTTOM | Gravity.RIGHT);


			// Date order by locale string: containing ja, or equal to zh_TW or yo, gives
			// year/month/day; otherwise containing th or vi gives day/month/year; anything else
			// gives month/day/year.
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") ) {
				labelDate.setText(tNews.getYear() + "/" + tNews.getMonth() + "/" + tNews.getDay());
			} else {

				if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					labelDate.setText(tNews.getDay() + "/" + tNews.getMonth() + "/" + tNews.getYear());
				} else {

					labelDate.setText(tNews.getMonth() + "/" + tNews.getDay() + "/" + tNews.getYear());
				}
			}

			labelDate.setTextSize((int)(10 * activity.getAccelX()));

			FrameLayout.LayoutParams lpDate = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			lpDate.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			double touchWidth = (double) activity.getTouchX();

			lpDate.bottomMargin = (int)(touchWidth * 0.011);
			// Date and arrow share the bottom-right corner of frameBottom; the date's right margin
			// is 20 * accelY plus 1% of getTouchX(), the arrow's only that 1%.
			lpDate.rightMargin = (int)(20 * accelY + touchWidth * 0.01);

			labelDate.setLayoutParams(lpDate);

			frameBottom.addView(labelDate);

			layout.addView(frameBottom);

			String imagePath = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_arrow.png";
			Bitmap imgBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
			if (activity.getAccelX() != 1.0f) {
				float scaledWidth = imgBitmap.getWidth() * activity.getAccelX();
				float scaledHeight = imgBitmap.getHeight() * activity.getAccelX();

				imgBitmap = CommonUtils.scaleBitmap(imgBitmap, scaledWidth, scaledHeight);
			}



			final ImageView imageViewArrow;
			imageViewArrow = new ImageView(getActivity());
			imageViewArrow.setImageBitmap(imgBitmap);

			FrameLayout.LayoutParams lpImageViewArrow = new FrameLayout.LayoutParams(imgBitmap.getWidth(), imgBitmap.getHeight());

			lpImageViewArrow.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			lpImageViewArrow.bottomMargin = tmpTop / 2;

			lpImageViewArrow.rightMargin = (int)(touchWidth * 0.010);

			imageViewArrow.setLayoutParams(lpImageViewArrow);

			frameBottom.addView(imageViewArrow);

			return layout;

		}

		/**
		 * Runs when the collector reclaims a row: detaches the loader callback, clears and drops
		 * the thumbnail, and recycles the last stored bitmap. super.finalize() goes first, and the
		 * cleanup sits in finally so it runs even if that call throws.
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				super.finalize();
			}
			finally {
				imageLoader.setCallback(null);

				if (thumbnail != null) {
					if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
						thumbnail.setBackgroundDrawable(null);
					} else {
						thumbnail.setBackground(null);
					}

					thumbnail.setImageBitmap(null);
					thumbnail = null;
				}

				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}
	// endregion

}
