/*
 * Shows a seven-page image guide in a ViewPager, with a row of page dots and a skip/start button
 * placed below the first guide image. The layout is inflated once and cached. A worker thread
 * waits 500 ms and then posts the view build to the main thread, which does setupViews, then
 * setupPager, setupPageControl, setupBackButton and the click listener, in that order. Image paths
 * come from SessionPrefs under "omiseapp/" or "ofurosearch/", chosen by container flags on the
 * hosting activity. Swipes and dot selections both keep the pager, the dots and the button image
 * in step.
 */
package jp.gartador.bacchus.fragment.shopdetails;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.FileFragmentAdapter;
import jp.gartador.bacchus.common.method.PageControl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class OmiseSearchGuideFragment extends AbstractCommonFragment implements Runnable,
		FavoriteLayout.FavoriteListener, PageControl.OnPageControlGuidListener {

	/**
	 * Host activity. Its container flags choose the image folders, and its getAccelX/getAccelY
	 * values scale images and margins; setupPager assigns it again before use.
	 */
	RootActivityImpl activity;
	DisplayMetrics displayMetrics;
	/**
	 * Decoded once in setupViews. It is shown on the button for every page except the last, where
	 * startButtonBitmap replaces it.
	 */
	Bitmap skipButtonBitmap;
	Bitmap startButtonBitmap;

	RelativeLayout rootLayout;
	TextView helpTextView;
	Resources r;
	private ImageView backButton;
	/**
	 * Number of dots added by setupPageControl. It matches the seven image files added to the
	 * adapter.
	 */
	private int pageCount = 7;

	private PageControl pageControl;
	/**
	 * Height in pixels of the first guide image after scaling. Stays 0 until setupViews decodes
	 * that image, and is the base for the top margins of the page control and the button.
	 */
	private int guideHeight = 0;

	// ViewPager
	private ViewPager viewPager = null;
	private FileFragmentAdapter pagerAdapter;

	/**
	 * Listener is attached in setupPager, before setupPageControl creates pageControl, so
	 * callbacks may arrive while it is still null.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			// The button image is swapped only once a swipe settles. Index 6 is the last of the
			// seven zero-based pages, so it gets the start image and every other page gets the
			// skip image.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (viewPager.getCurrentItem() == 6) {
					backButton.setImageBitmap(startButtonBitmap);
				} else {
					backButton.setImageBitmap(skipButtonBitmap);
				}
				pageControl.setSelectedControl(viewPager.getCurrentItem());
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// The null check covers selections made before setupPageControl has run.
			if (pageControl != null)
				pageControl.setSelectedControl(viewPager.getCurrentItem());
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "OmiseSearchGuideFragment";

		// The activity reference and metrics are captured when not yet set. setupPager
		// reassigns the activity before use.
		if (activity == null) {
			activity = (RootActivityImpl) getActivity();
			displayMetrics = getResources().getDisplayMetrics();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is built and no build thread
		// is started.
		if (container == null) {
			// 処理なし
			return null;
		}

		// A cached layout is detached from its old parent before being returned, because a view
		// can have only one parent when the fragment attaches it again.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		// The layout is inflated and the build thread is started when no cached layout exists.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_omise_search_guide, null);
			rootLayout.setBackgroundColor(Color.WHITE);

			// The fragment itself is the Runnable. See run for the delay and the hand-off to the
			// main thread.
			Thread thread = new Thread(this);
			thread.start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Clearing the cache makes the next onCreateView inflate a fresh layout and start a new
		// build thread.
		if (rootLayout != null) {
			rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onFavoriteChanged(Bundle args) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearBackFlag();
			activity.retryCount = 0;

			// 下部メニューの表示設定
			if (activity.bottomMenuFragment != null) {
				activity.bottomMenuFragment.setLeftIcon(3);
				activity.bottomMenuFragment.setLeftAction(3);
				activity.bottomMenuFragment.setRightIcon(5);
				// isOfuroSearchContainer overrides the right icon just set to 5.
				if (activity.isOfuroSearchContainer) {
					activity.bottomMenuFragment.setRightIcon(12);
				}
				activity.bottomMenuFragment.setRightAction(5);
			}
			if (activity.footerFragment != null) {
				activity.setFooterFragmentVisible(false);
			}
		}

		// Only refills an adapter that exists but holds no pages, so pages are not added twice. It
		// uses the same folder choice and seven file paths as setupPager.
		if (pagerAdapter != null && pagerAdapter.getCount() == 0) {
			pagerAdapter.refreshPages(viewPager);

			// isOmiseSearchContainer or isBikeShopSearchContainer takes precedence over isOfuroSearchContainer and selects the omiseapp
			// images. When none of the three is set, no pages are added at all.
			if (activity.isOmiseSearchContainer || activity.isBikeShopSearchContainer) {
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "omiseapp/" + "appguide_1.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "omiseapp/" + "appguide_2.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "omiseapp/" + "appguide_3.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "omiseapp/" + "appguide_4.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "omiseapp/" + "appguide_5.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "omiseapp/" + "appguide_6.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "omiseapp/" + "appguide_7.png");
			} else {
				if (activity.isOfuroSearchContainer) {
					pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
							+ "ofurosearch/" + "appguide_1.png");
					pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
							+ "ofurosearch/" + "appguide_2.png");
					pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
							+ "ofurosearch/" + "appguide_3.png");
					pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
							+ "ofurosearch/" + "appguide_4.png");
					pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
							+ "ofurosearch/" + "appguide_5.png");
					pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
							+ "ofurosearch/" + "appguide_6.png");
					pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
							+ "ofurosearch/" + "appguide_7.png");
				}
			}

			// ViewPagerに適用
			pagerAdapter.notifyPagesChanged();
		}
	}

	/**
	 * Builds the nav bar background and title, decodes both button bitmaps, and measures the first
	 * guide image. It then runs the remaining setup steps in order. Each later step reads
	 * guideHeight or the bitmaps set here.
	 */
	private void setupViews() {

		FrameLayout navLayout = (FrameLayout) rootLayout.findViewById(R.id.navi);
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

		FrameLayout guide_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

		// Unlike the button and guide images, the nav bar background is read from
		// getUrlCommonCommon.
		File bkFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
				+ "omiseapp/" + "nav_bar_bg.png");
		if (activity.isOfuroSearchContainer) {
			bkFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
					+ "ofurosearch/" + "nav_bar_bg.png");
		}
		// decodeFile returns null for a missing file. scaleBitmap passes null through, and a null
		// bitmap goes into the BitmapDrawable.
		Bitmap bmpBk = BitmapFactory.decodeFile(bkFile.getAbsolutePath());
		bmpBk = scaleBitmap(bmpBk);
		navLayout.setBackground(new BitmapDrawable(getResources(), bmpBk));

		// アプリの使い方
		helpTextView = new TextView(getActivity());
		helpTextView.setText("\u30a2\u30d7\u30ea\u306e\u4f7f\u3044\u65b9");
		// Text size is 12 multiplied by getAccelX and truncated to int. For example, 1.5 gives 18.
		helpTextView.setTextSize((int) (activity.getAccelX() * 12.0f));
		helpTextView.setBackgroundColor(Color.rgb(255, 255, 255));
		helpTextView.setTextColor(Color.rgb(34, 34, 34));
		FrameLayout.LayoutParams textllp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		textllp.gravity = Gravity.CENTER;
		helpTextView.setLayoutParams(textllp);
		navLayout.addView(helpTextView);

		// スキップボタン
		File skipFile = new File(
				SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
						+ "appguide_btn_skip.png");
		File startFile = new File(
				SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
						+ "appguide_btn_start.png");

		if (activity.isOfuroSearchContainer) {
			skipFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
					+ "ofurosearch/" + "appguide_btn_skip.png");
			startFile = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
					+ "ofurosearch/" + "appguide_btn_start.png");
		}
		skipButtonBitmap = BitmapFactory.decodeFile(skipFile.getAbsolutePath());
		// Scaling is skipped at a factor of exactly 1.0, which keeps the decoded bitmap as it is.
		// A missing file makes decodeFile return null, which is kept as it is.
		if (skipButtonBitmap != null && activity.getAccelX() != 1.0f) {
			skipButtonBitmap = CommonUtils.scaleBitmap(skipButtonBitmap, skipButtonBitmap.getWidth()
					* activity.getAccelX(), skipButtonBitmap.getHeight() * activity.getAccelX());
		}
		// 開始ボタンは常に omiseapp 側の画像を使う
		startButtonBitmap = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext())
				.getUrlCommon() + "omiseapp/" + "appguide_btn_start.png").getAbsolutePath());
		if (startButtonBitmap != null && activity.getAccelX() != 1.0f) {
			startButtonBitmap = CommonUtils.scaleBitmap(startButtonBitmap, startButtonBitmap.getWidth()
					* activity.getAccelX(), startButtonBitmap.getHeight() * activity.getAccelX());
		}

		// If the first guide image cannot be decoded, bitmap1 is null, getHeight throws, and the
		// catch skips the pager, page control, button and click listener. run then builds only the
		// page control, with guideHeight still 0.
		try {
			File file1 = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
					+ "omiseapp/" + "appguide_1.png");
			if (activity.isOfuroSearchContainer) {
				file1 = new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_1.png");
			}
			Bitmap bitmap1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
			// Unlike the button images, this bitmap is not null-checked before scaling. The try
			// block catches the resulting exception.
			if (activity.getAccelX() != 1.0f) {
				bitmap1 = CommonUtils.scaleBitmap(bitmap1, bitmap1.getWidth() * activity.getAccelX(), bitmap1.getHeight()
						* activity.getAccelX());
			}

			// guideHeight is taken after scaling. An image 800 px tall with getAccelX 1.5 gives
			// 1200.
			guideHeight = bitmap1.getHeight();

			setupPager();

			setupPageControl();

			setupBackButton();

			setupBackClickListener();

		} catch (Exception e) {
		}
	}

	private void setupPager() {

		// Takes the activity again here, since onCreate only set it when the field was still null.
		activity = (RootActivityImpl) this.getActivity();
		r = getActivity().getResources();

		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout guide_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

		viewPager = (ViewPager) guide_frame.findViewById(R.id.viewPager);
		// Pager width and height are getTouchX and getTouchY truncated to int. For example, 1080.7
		// becomes 1080.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int) activity.getTouchX(),
				(int) activity.getTouchY());

		viewPager.setLayoutParams(flp);

		viewPager.addOnPageChangeListener(pageChangeListener);

		pagerAdapter = new FileFragmentAdapter(getActivity().getSupportFragmentManager());

		pagerAdapter.setPosition(viewPager.getId());

		// Same precedence as in onResume. If none of the three flags is set, the adapter gets no
		// pages, while the page control still shows pageCount dots.
		if (activity.isOmiseSearchContainer || activity.isBikeShopSearchContainer) {
			pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
					+ "appguide_1.png");
			pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
					+ "appguide_2.png");
			pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
					+ "appguide_3.png");
			pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
					+ "appguide_4.png");
			pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
					+ "appguide_5.png");
			pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
					+ "appguide_6.png");
			pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/"
					+ "appguide_7.png");
		} else {
			if (activity.isOfuroSearchContainer) {
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_1.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_2.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_3.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_4.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_5.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_6.png");
				pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "ofurosearch/" + "appguide_7.png");
			}
		}
		// Setting the adapter last means the pager first lays out with all files already added.
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * Builds the dot indicator and registers this fragment as its listener, so a tapped dot
	 * reaches setCurrentPage.
	 */
	private void setupPageControl() {
		// The layout offsets are multiplied by both getAccelY and getAccelX, while the images use
		// getAccelX alone.
		float scale = activity.getAccelY() * activity.getAccelX();

		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout guide_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);
		pageControl = new PageControl(getActivity());
		pageControl.setOnPageControlGuidListener(this);
		// The bike-shop flag is tested before the omise flag, so it wins when both are set. The
		// last colour pair covers all other cases.
		if (activity.isBikeShopSearchContainer) {
			pageControl.setPageControlSelectedColor(Color.rgb(237, 2, 2));
			pageControl.setPageControlColor(Color.rgb(192, 192, 192));
		} else if (activity.isOmiseSearchContainer) {
			pageControl.setPageControlSelectedColor(Color.rgb(255, 102, 102));
			pageControl.setPageControlColor(Color.rgb(204, 204, 204));
		} else {
			pageControl.setPageControlSelectedColor(Color.rgb(242, 31, 2));
			pageControl.setPageControlColor(Color.rgb(204, 204, 204));
		}
		for (int i = 0; i < pageCount; i++)
			pageControl.addControl(10, 5);

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Places the dots 20 scaled units below the guide image. With guideHeight 1200, getAccelX
		// 1.5 and getAccelY 1.0, scale is 1.5 and the margin is 1200 + 30 = 1230.
		flp.topMargin = (int) (guideHeight + scale * 20.0f);

		pageControl.setLayoutParams(flp);

		guide_frame.addView(pageControl);
	}

	/**
	 * Creates the button below the dots, showing the skip image first, since the pager starts on
	 * page 0.
	 */
	private void setupBackButton() {
		float scale = activity.getAccelY() * activity.getAccelX();

		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout guide_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

		backButton = new ImageView(getActivity());

		backButton.setImageBitmap(skipButtonBitmap);
		FrameLayout.LayoutParams flpBtn = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		flpBtn.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Uses the same base as the dots but a 61-unit offset. With the numbers above this is 1200
		// + 91.5, truncated to 1291.
		flpBtn.topMargin = (int) (guideHeight + scale * 61.0f);

		backButton.setLayoutParams(flpBtn);
		guide_frame.addView(backButton);
	}

	/**
	 * Returns the bitmap unchanged when it is null or the factor is exactly 1.0. Otherwise both
	 * sides are multiplied by getAccelX. For example, 200×100 at 1.5 becomes 300×150.
	 */
	private Bitmap scaleBitmap(Bitmap bmp) {
		if (bmp != null && activity.getAccelX() != 1.0f) {
			return CommonUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getAccelX(), bmp.getHeight()
					* activity.getAccelX());
		} else {
			return bmp;
		}
	}

	@Override
	public void run() {
		try {
			// The 500 ms sleep runs on the worker thread. All view work is posted to the main
			// looper, because views may only be touched on the UI thread.
			Thread.sleep(500);
			Handler mainHandler = new Handler(Looper.getMainLooper());

			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					// A null rootLayout means onDestroy ran during the delay, so no views are
					// built. The progress indicator is still hidden below.
					if (rootLayout != null) {
						setupViews();

						// setupViews already builds the page control when no error occurs.
						if (pageControl == null) {
							setupPageControl();
						}
					}

					activity.showProgress(false);
				}
			});
		} catch (InterruptedException e) {
			// エラー発生時の処理
			e.printStackTrace();
		}
	}

	/**
	 * The click posts "page_back" under this fragment's tag with no data. The handling happens
	 * wherever postMessageWithData delivers it.
	 */
	private void setupBackClickListener() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postMessageWithData(tag, "page_back", null);
			}
		});
	}

	@Override
	public void setCurrentPage(int selectedPosition) {
		viewPager.setCurrentItem(selectedPosition - 1);
		// The button image is swapped here only while the activity's downloadInProgress is true.
		// The value 7 marks the last page and shows the start image.
		if (backButton != null && activity.downloadInProgress) {
			if (selectedPosition == 7) {
				backButton.setImageBitmap(startButtonBitmap);
			} else {
				backButton.setImageBitmap(skipButtonBitmap);
			}
		}
	}

}
