/*
 * Shows a four-page image tutorial in a ViewPager, with a row of page dots and a skip/start button
 * placed below it inside the guide frame. onCreate reads GUIDE_ID and shows the progress
 * indicator. onCreateView inflates the layout and starts a worker thread; its run waits 400 ms and
 * then, on the UI thread, calls loadGuide. loadGuide sizes everything from the first tutorial
 * image and builds the pager, dots and button in that order. The page listener and setCurrentPage
 * keep the dots and button state matched to the visible page, and guideId decides what a button
 * tap does and which bottom-menu icons onResume sets.
 */
package jp.gartador.bacchus.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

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

public class GuideFragment extends AbstractCommonFragment implements Runnable,  FavoriteLayout.FavoriteListener, PageControl.OnPageControlGuidListener {

    /**
     * Host activity, cast in onCreate and again in setupViewPager; it supplies the scale factors,
     * progress display, menus and beacon state used here.
     */
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootView;
    /**
     * Comes from the GUIDE_ID argument. While it is 0, the skip button's tap ends the guide; any
     * other value makes a tap post "page_back". It is set to 1 after the first such tap or when
     * loadGuide fails.
     */
    int guideId;
    /**
     * Number of dots that addPageControl adds; it matches the four image files added in
     * setupViewPager and onResume.
     */
    private int pageCount = 4;
    private PageControl pageControl;
    private ImageButton skipButton;
    private FileFragmentAdapter pagerAdapter;
    /**
     * Height in pixels of the first tutorial image after scaling. It fixes the pager height and is
     * the base of the dot and button top margins, so loadGuide must set it before those views are
     * built.
     */
    private int guideImageHeight = 0;

    //xml
    private ViewPager viewPager = null;

    /**
     * Finds the pager inside scrollView1/guide_frame, gives it the fixed height guideImageHeight,
     * and fills a new adapter built on the activity's support fragment manager with the four
     * tutorial paths under the common URL.
     */
    private void setupViewPager() {
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        ScrollView sv1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout fl = (FrameLayout) sv1.findViewById(R.id.guide_frame);

        viewPager = (ViewPager) fl.findViewById(R.id.viewPager);
        FrameLayout.LayoutParams viewPagerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, guideImageHeight);
        viewPager.setLayoutParams(viewPagerParams);

        viewPager.setOnPageChangeListener(pageChangeListener);

        // ViewPager にアダプターを設定
        pagerAdapter = new FileFragmentAdapter(getActivity().getSupportFragmentManager());

        int id = viewPager.getId();
        pagerAdapter.setPosition(id);

        // The order of these calls is the page order. Pages are zero-based, so tutorial_04 is item
        // 3, the value the page listener treats as the last page.
        pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_01.png");
        pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_02.png");
        pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_03.png");
        pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_04.png");

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Dots are updated on every page selection; the button state changes only once scrolling has
     * settled.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // スクロールが完了して, 表示しているページが切り替わったとき
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Item 3 is the last of the four pages, so the button is deselected there and
                // shows the start image; every other page shows the skip image.
                if (viewPager.getCurrentItem() == 3) {
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // ここでは何もしない
        }

        @Override
        public void onPageSelected(int arg0) {
            pageControl.setSelectedControl(viewPager.getCurrentItem());
        }

    };

    /**
     * ratio is the product of the activity's two scale factors. For example, with guideImageHeight
     * 800 and ratio 2, the dots sit 800 + 15 * 2 = 830 px from the top of the frame, just under
     * the pager.
     */
    private void addPageControl() {
        float ratio;
        ratio = activity.getAccelY() * activity.getAccelX();
        ScrollView sv1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout fl = (FrameLayout) sv1.findViewById(R.id.guide_frame);
        pageControl = new PageControl(getActivity());

        // Registers this fragment as the dots' listener, so page requests from the dots arrive in
        // setCurrentPage.
        pageControl.setOnPageControlGuidListener(this);
        pageControl.setPageControlSelectedColor(Color.rgb(192, 21, 66));
        pageControl.setPageControlColor(Color.rgb(204, 204, 204));

        for (int i = 0; i < pageCount; i++) {
            pageControl.addControl(10, 5);
        }

        FrameLayout.LayoutParams pageControlParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pageControlParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        pageControlParams.topMargin = (int) (guideImageHeight + (15 * ratio));
        pageControl.setLayoutParams(pageControlParams);

        fl.addView(pageControl);

    }

    /**
     * Builds a button whose image follows its selected state: selected shows tutorial_btn_skip and
     * unselected shows tutorial_btn_start. It starts selected because the guide opens on the first
     * page.
     */
    private void addSkipButton() {
        float ratio;
        ratio = activity.getAccelY() * activity.getAccelX();
        ScrollView sv1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout fl = (FrameLayout) sv1.findViewById(R.id.guide_frame);


        skipButton = new ImageButton(getActivity());
        skipButton.setSelected(true);

        Bitmap bm1 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_btn_skip.png").getAbsolutePath());
        Bitmap resizedBitmap1;
        // Images are scaled by the horizontal factor alone, and scaling is skipped when that
        // factor is exactly 1. For example, a 300 x 80 image with factor 1.5 becomes 450 x 120.
        if (activity.getAccelX() != 1) {
            resizedBitmap1 = CommonUtils.scaleBitmap(bm1, bm1.getWidth() * activity.getAccelX(),
                    bm1.getHeight() * activity.getAccelX());
        } else {
            resizedBitmap1 = bm1;
        }
        Drawable d1 = new BitmapDrawable(resources, resizedBitmap1);

        Bitmap bm2 = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_btn_start.png").getAbsolutePath());
        Bitmap resizedBitmap2;
        if (activity.getAccelX() != 1) {
            resizedBitmap2 = CommonUtils.scaleBitmap(bm2, bm2.getWidth() * activity.getAccelX(),
                    bm2.getHeight() * activity.getAccelX());
        } else {
            resizedBitmap2 = bm2;
        }
        Drawable d2 = new BitmapDrawable(resources, resizedBitmap2);

        // StateListDrawable初期化
        StateListDrawable buttonBackground = new StateListDrawable();
        // 選択ステータスと非選択ステートを追加
        buttonBackground.addState(new int[]{android.R.attr.state_selected}, d1);
        // The negated attribute matches whenever selected is false, so d2 is shown for every
        // unselected state.
        buttonBackground.addState(new int[]{-android.R.attr.state_selected}, d2);

        // Set the StateListDrawable as the background
        Integer version = Build.VERSION.SDK_INT;
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the older
        // setBackgroundDrawable.
        if (version < Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackgroundDrawable(buttonBackground);
        } else {
            skipButton.setBackground(buttonBackground);
        }

        FrameLayout.LayoutParams skipButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        skipButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Places the button below the dots. For example, with guideImageHeight 800 and ratio 2,
        // the top margin is 800 + 122 = 922 px and the bottom margin is 40 px.
        skipButtonParams.topMargin = (int) (guideImageHeight + (61 * ratio));
        skipButtonParams.bottomMargin = (int) (20 * ratio);
        skipButton.setLayoutParams(skipButtonParams);

        fl.addView(skipButton);

    }

    private void setSkipClickListener() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When guideId is 0, the first tap switches it to 1, logs move_home and restarts
                // beacon processing if it had stopped. Any later tap, and any tap in another
                // guide, posts page_back under this fragment's tag.
                if (guideId == 0) {
                    guideId = 1;
                    logInfo("move_home");
                    if (activity.beaconStopped && activity != null) {
                        activity.beaconStopped = false;
                        activity.processBeacons();

                    }
                } else {
                    postMessageWithData(tag, "page_back", null);
                }
            }
        });
    }

    /**
     * Makes the pager rebuild its pages from the adapter's current file list.
     */
    public void refreshPages() {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Receives a one-based page number, so i = 1 shows item 0. The button is deselected on the
     * last page, which is page 6 while the activity reports a download in progress and page 4
     * otherwise. The null checks cover calls made before loadGuide has built the views.
     */
    @Override
    public void setCurrentPage(int i) {
        if (viewPager != null) {
            viewPager.setCurrentItem(i - 1);
        }
        if (skipButton != null) {
            if (activity.downloadInProgress) {
                if (i == 6) {
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }
            } else {
                if (i == 4) {
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }
            }
        }
    }

    /**
     * Required by FavoriteLayout.FavoriteListener; favorite changes have no effect on this screen.
     */
    @Override
    public void onFavoriteChanged(Bundle b) {
    }

    /**
     * Decodes tutorial_01 only to learn its scaled height, then builds the views that depend on
     * that height.
     */
    public void loadGuide() {
        try{
            Bitmap bm = BitmapFactory.decodeFile(new File(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_01.png").getAbsolutePath());
            Bitmap resizedBitmap00;
            if(activity.getAccelX() != 1) {

                resizedBitmap00 = CommonUtils.scaleBitmap(bm, bm.getWidth() * activity.getAccelX(), bm.getHeight() * activity.getAccelX());
                guideImageHeight = resizedBitmap00.getHeight();
            }else{
                resizedBitmap00 = bm;
            }
            guideImageHeight = resizedBitmap00.getHeight();


            setupViewPager();
            addPageControl();
            addSkipButton();
            setSkipClickListener();
        }catch (Exception e){
            // Reached on any failure, such as BitmapFactory returning null for a missing image so
            // that getHeight throws. The dots and button are then placed from whatever
            // guideImageHeight already holds, and no pager is set up on this path.
            guideId = 1;

            addPageControl();
            addSkipButton();
            setSkipClickListener();

        }
    }

    /**
     * Returns the GUIDE_ID argument, or 1 once the skip button has been tapped in guide 0 or the
     * load has failed.
     */
    public int getGuideId() {
        return guideId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "GuideFragment";
        // Arguments are read on every creation; the progress indicator is only set up on a fresh
        // creation.
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();
        Bundle arguments = getArguments();
        // A missing GUIDE_ID key yields 0, the default of Bundle.getInt; getArguments must not
        // return null here.
        guideId = arguments.getInt("GUIDE_ID");
        if (savedInstanceState == null) {
            // The worker's UI-thread callback turns the progress indicator off again.
            activity.showProgress(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and the worker thread run on a fresh creation or when no view exists yet.
        // Otherwise the existing field is returned.
        if (savedInstanceState == null || rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_guide, null);
            rootView.setBackgroundColor(Color.rgb(241, 240, 235));
            Thread thread = new Thread(this);
            thread.start();

        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Setting rootView to null also makes a still-pending run callback skip loadGuide.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            //戻る無効
            activity.clearBackFlag();

            activity.retryCount = 1;

            if (activity.bottomMenuFragment != null) {
                // Guide 1 gets icon and action 1 on the left and 2 on the right; any other guide
                // gets 3 and 4. Icons and actions are always set in matching pairs.
                if (guideId == 1) {
                    activity.bottomMenuFragment.setLeftIcon(1);
                    activity.bottomMenuFragment.setLeftAction(1);
                    activity.bottomMenuFragment.setRightIcon(2);
                    activity.bottomMenuFragment.setRightAction(2);
                } else {
                    activity.bottomMenuFragment.setLeftIcon(3);
                    activity.bottomMenuFragment.setLeftAction(3);
                    activity.bottomMenuFragment.setRightIcon(4);
                    activity.bottomMenuFragment.setRightAction(4);
                }
            }

            if (activity.footerFragment != null) {
                activity.footerFragment.selectAll();
                // The footer selection is reset and the footer is hidden while the guide is on
                // screen.
                activity.setFooterFragmentVisible(false);
            }
        }

        // If the adapter has been emptied, it is reset against the pager, refilled with the same
        // four images in the same order as setupViewPager, and notified so the pages appear again.
        // When no pager was set up, pagerAdapter is null and this step is skipped.
        if (pagerAdapter != null && pagerAdapter.getCount() == 0) {
            pagerAdapter.refreshPages(viewPager);
            pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_01.png");
            pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_02.png");
            pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_03.png");
            pagerAdapter.addFile(SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "guide/tutorial_04.png");

            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void run() {
        try {
            // If any exception is thrown here, including an interrupted sleep, it is ignored:
            // nothing is posted and the progress indicator stays on.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            //	これ以降の処理をUIスレッドに依頼
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // rootView is null when onDestroy ran during the delay; the progress indicator
                    // is hidden in either case.
                    if (rootView != null) {
                        loadGuide();
                    }
                    activity.showProgress(false);
                    if (activity != null && activity.bottomMenuFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
