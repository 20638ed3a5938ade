/*
 * Shows a seven-page image guide in a ViewPager, with a row of page dots, a skip/start button, and
 * a navigation bar holding a title and a close icon. onCreateView only inflates the layout and
 * starts a thread. After 500 ms the thread's run posts setupLayout to the main thread. setupLayout
 * loads the bitmaps, then calls initPager, initPageControl, initActionView and setupActionClick in
 * that order, because later steps use headerHeight, viewPager and actionView set by earlier ones.
 * Swipes (pageListener) and dot taps (setCurrentPage) keep the dots and the button image in step,
 * and the last page shows the start image. The close icon and the button both send page_back.
 */
package jp.gartador.bacchus.fragment.applecar;

import android.content.res.Resources;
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

public class GuideFragment extends AbstractCommonFragment implements Runnable, FavoriteLayout.FavoriteListener, PageControl.OnPageControlGuidListener {

    RootActivityImpl activity;

    //レイアウト設定用
    DisplayMetrics displayMetrics;
    Resources resources;

    RelativeLayout rootView;
    TextView titleView;

    private FileFragmentAdapter pagerAdapter;
    private PageControl pageControl;
    private ImageView actionView;
    Bitmap startButtonBitmap;
    Bitmap skipButtonBitmap;

    /**
     * Matches the seven files added in initPager and sets how many dots are drawn.
     */
    private int pageCount = 7;
    /**
     * Height of the first guide image after scaling. The dots and the button are placed this far
     * down plus a gap.
     */
    private int headerHeight = 0;

    private ViewPager viewPager = null;

    /**
     * Registered on the pager in initPager.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            if (pageControl != null) {
                // control selected position per current page of viewpager
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // Acting only once scrolling settles means mid-swipe positions are never shown. Index
            // 6 is the seventh and last page, which shows the start image.
            if(state == ViewPager.SCROLL_STATE_IDLE){
                // Set skip button image
                if(viewPager.getCurrentItem() == 6){
                    actionView.setImageBitmap(startButtonBitmap);
                }else{
                    actionView.setImageBitmap(skipButtonBitmap);
                }

                // control selected position per current page of viewpager
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

    };

    /**
     * Scales both sides by accelX. For example, 100×40 with accelX 1.5 becomes 150×60. A null
     * bitmap or a factor of exactly 1 is returned unchanged.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap result = bitmap;

        if(result != null && activity.getAccelX() != 1.0f){
            result = CommonUtils.scaleBitmap(result, result.getWidth()*activity.getAccelX(), result.getHeight()*activity.getAccelX());
        }

        return result;
    }

    private void setupLayout(){

        // navigation button
        FrameLayout navigation = (FrameLayout) rootView.findViewById(R.id.navi);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

        int dpValue = 1;
        // 1dp in pixels divided by touchStartY, truncated to int. It scales the close icon's right
        // margin, e.g. 7 × 2 = 14px.
        int dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics) / activity.touchStartY);

        String navBgFilePath = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        File fileBG = new File(navBgFilePath);
        // decodeFile returns null when the file is missing or unreadable, and scaleBitmap passes
        // that null through.
        Bitmap bitmapBG = BitmapFactory.decodeFile(fileBG.getAbsolutePath());
        bitmapBG = scaleBitmap(bitmapBG);

        Drawable dr = new BitmapDrawable(getResources(), bitmapBG);
        navigation.setBackground(dr);

        // change title text
        titleView = new TextView(getActivity());
        titleView.setText("アプリの使い方");
        titleView.setTextSize(12f*activity.getAccelX());
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams paramTitle = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        paramTitle.gravity = Gravity.CENTER;
        titleView.setLayoutParams(paramTitle);
        navigation.addView(titleView);

        String navCloseFilePath = activity.getCommonDirPath() + "omiseapp/nav_icon_close.png";
        File fileClose = new File(navCloseFilePath);
        Bitmap bitmapClose = BitmapFactory.decodeFile(fileClose.getAbsolutePath());
        bitmapClose = scaleBitmap(bitmapClose);

        ImageView closeView = new ImageView(getActivity());
        closeView.setImageBitmap(bitmapClose);
        FrameLayout.LayoutParams paramClose = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        paramClose.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        paramClose.rightMargin = 7 * dpUnit;
        closeView.setLayoutParams(paramClose);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Just send an event to the activity to handle back event
                activity.sendEvent(tag, "page_back", null);
            }
        });
        navigation.addView(closeView);

        //skip button
        String skipButtonPath = activity.getCacheDirPath() + "omiseapp/appguide_btn_skip.png";
        File skipButtonFile = new File(skipButtonPath);
        skipButtonBitmap = BitmapFactory.decodeFile(skipButtonFile.getAbsolutePath());
        skipButtonBitmap = scaleBitmap(skipButtonBitmap);

        //start button
        String startButtonPath = activity.getCacheDirPath() + "omiseapp/appguide_btn_start.png";
        File startButtonFile = new File(startButtonPath);
        startButtonBitmap = BitmapFactory.decodeFile(startButtonFile.getAbsolutePath());
        startButtonBitmap = scaleBitmap(startButtonBitmap);

        // The catch does nothing. If the first guide image is missing, its null bitmap throws
        // here, and the pager, dots and button are not built. run then adds the dots if
        // pageControl is still null.
        try{
            // image1 for select size of page
            String navImageFilePath = activity.getCacheDirPath() + "omiseapp/appguide_1.png";
            File fileNavImage = new File(navImageFilePath);
            Bitmap bitmapNavImage = BitmapFactory.decodeFile(fileNavImage.getAbsolutePath());
            if(activity.getAccelX() != 1.0f){
                bitmapNavImage = CommonUtils.scaleBitmap(bitmapNavImage, bitmapNavImage.getWidth()*activity.getAccelX(), bitmapNavImage.getHeight()*activity.getAccelX());
                headerHeight = bitmapNavImage.getHeight();
            }

            // For example, a 400px-tall image with accelX 1.5 gives headerHeight 600.
            headerHeight = bitmapNavImage.getHeight();

            // set page for pagecontrol
            initPager();

            // page control
            initPageControl();

            //init action button view
            initActionView();

            // set event click for actionView
            setupActionClick();
        }catch (Exception e){

        }

    }

    // set page for pagecontrol
    private void initPager() {
        // Re-reads activity and sets resources, which onCreate does not set.
        activity		=	(RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);
        viewPager = (ViewPager) guideFrame.findViewById(R.id.viewPager);
        // The pager is sized from the activity's touchX and touchY, cast to int.
        FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams((int)activity.getTouchX(), (int)activity.getTouchY());
        viewPager.setLayoutParams(mLayoutParams);

        viewPager.addOnPageChangeListener(pageListener);

        pagerAdapter = new FileFragmentAdapter(getActivity().getSupportFragmentManager());
        pagerAdapter.setPosition(viewPager.getId());
        // The order of these calls is the page order: index i shows appguide_(i+1).
        pagerAdapter.addFile(activity.getCacheDirPath() +  "omiseapp/appguide_1.png");
        pagerAdapter.addFile(activity.getCacheDirPath() +  "omiseapp/appguide_2.png");
        pagerAdapter.addFile(activity.getCacheDirPath() +  "omiseapp/appguide_3.png");
        pagerAdapter.addFile(activity.getCacheDirPath() +  "omiseapp/appguide_4.png");
        pagerAdapter.addFile(activity.getCacheDirPath() +  "omiseapp/appguide_5.png");
        pagerAdapter.addFile(activity.getCacheDirPath() +  "omiseapp/appguide_6.png");
        pagerAdapter.addFile(activity.getCacheDirPath() +  "omiseapp/appguide_7.png");

        viewPager.setAdapter(pagerAdapter);

    }

    // page control
    private void initPageControl() {

        // For example, accelX 1.5 and accelY 1.2 give 1.8, so the dots sit at headerHeight + 36px.
        float accelXY = activity.getAccelY() * activity.getAccelX();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

        //setup pagecontrol
        pageControl = new PageControl(getActivity());
        // Dot taps come back to setCurrentPage.
        pageControl.setOnPageControlGuidListener(this);

        pageControl.setPageControlSelectedColor(Color.rgb(255, 102, 102));
        pageControl.setPageControlColor(Color.rgb(204, 204, 204));

        // page control
        for (int i = 0; i < pageCount; i++) {
            // One dot per page.
            pageControl.addControl(10, 5);
        }

        FrameLayout.LayoutParams mPageControlParams  =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mPageControlParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The dots sit 20 scaled units below the top image.
        mPageControlParams.topMargin = (int)(headerHeight + 20* accelXY);

        pageControl.setLayoutParams(mPageControlParams);

        guideFrame.addView(pageControl);
    }

    private void initActionView(){

        float accelXY = activity.getAccelY() * activity.getAccelX();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

        actionView = new ImageView(getActivity());
        // The pager starts on the first page, so the button starts with the skip image.
        actionView.setImageBitmap(skipButtonBitmap);

        FrameLayout.LayoutParams actionViewParams  =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        actionViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // 61 scaled units below the top image, which places it below the dots at 20.
        actionViewParams.topMargin = (int)(headerHeight + 61* accelXY);

        actionView.setLayoutParams(actionViewParams);
        guideFrame.addView(actionView);
    }

    private void setupActionClick(){
        // The button closes the guide on both its skip and start images.
        actionView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                // Send a page_back message
                postMessageWithData(tag, "page_back", null);
            }

        });
    }
    /**
     * move to page position (pagecontrol)
     */
    @Override
    public void setCurrentPage(int position) {
        // The position from PageControl is treated as 1-based, so dot 7 selects pager item 6.
        viewPager.setCurrentItem(position - 1);

        // The button image changes here only while activity.downloadInProgress is true. Otherwise
        // the pager listener updates it once scrolling goes idle.
        if(actionView != null && activity.downloadInProgress){
            if(position == 7){
                actionView.setImageBitmap(startButtonBitmap);
            }else{
                actionView.setImageBitmap(skipButtonBitmap);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the sender name for page_back.
        tag = "AppleCarGuideFragment";

        // 未作成時のみ作成
        if (activity == null) {
            activity = (RootActivityImpl)getActivity();

            displayMetrics = getResources().getDisplayMetrics();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        if (rootView != null) {
            // 既に作られていた場合
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // 親Viewから削除
                parent.removeView(rootView);
            }
            return rootView;
        }

        // 未作成時のみ作成
        if (rootView == null) {
            // Inflated without a parent and left empty. Its content is added later on the main
            // thread by run.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_guide, null);
            rootView.setBackgroundColor(Color.WHITE);

            //Build the guide layout after a short delay
            Thread thread = new Thread(this);
            thread.start();

        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Remove from parent view
        if(rootView != null) {
            // Clearing this makes a pending layout post skip setupLayout, and makes the next
            // onCreateView inflate afresh.
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null)
        {
            activity.clearBackFlag();
            activity.retryCount = 0;

            // bottomMenuFragment is null-checked here before setting its icons and actions.
            if(activity.bottomMenuFragment != null) {
                activity.bottomMenuFragment.setLeftIcon(3);
                activity.bottomMenuFragment.setLeftAction(3);
                activity.bottomMenuFragment.setRightIcon(4);
                activity.bottomMenuFragment.setRightAction(4);
            }
            if(activity.footerFragment != null){
                activity.setFooterFragmentVisible(false);
            }
        }

        // rebuild the pages when the adapter has no pages
        if(pagerAdapter != null && pagerAdapter.getCount() == 0){
            // remove all page
            pagerAdapter.refreshPages(viewPager);

            pagerAdapter.addFile(activity.getCacheDirPath() + "omiseapp/appguide_1.png");
            pagerAdapter.addFile(activity.getCacheDirPath() + "omiseapp/appguide_2.png");
            pagerAdapter.addFile(activity.getCacheDirPath() + "omiseapp/appguide_3.png");
            pagerAdapter.addFile(activity.getCacheDirPath() + "omiseapp/appguide_4.png");
            pagerAdapter.addFile(activity.getCacheDirPath() + "omiseapp/appguide_5.png");
            pagerAdapter.addFile(activity.getCacheDirPath() + "omiseapp/appguide_6.png");
            pagerAdapter.addFile(activity.getCacheDirPath() + "omiseapp/appguide_7.png");

            pagerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onFavoriteChanged(Bundle data) {

    }

    @Override
    public void run()
    {
        try {
            // The sleep runs on the background thread, so the main thread is not blocked. An
            // interrupt skips the post, so the layout is never built and showProgress(false) is
            // not called.
            Thread.sleep(500);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //Build the layout on the main thread
                    if (rootView != null) {
                        setupLayout();
                        // setupLayout already builds the dots when no error occurs, so this call
                        // only adds them when none were built.
                        if (pageControl == null) {
                            initPageControl();
                        }
                    }

                    // Hides the progress indicator even when the layout was skipped.
                    activity.showProgress(false);
                }
            });
        }catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
