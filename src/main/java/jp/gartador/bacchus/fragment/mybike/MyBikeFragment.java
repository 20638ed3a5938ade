/*
 * Builds a bike list screen whose views are made off the first layout pass: onCreateView inflates
 * the layout, shows progress and starts this fragment as a thread, which waits 400 ms and then
 * posts initViews to the main thread. initViews loads a header image and a pointer image from the
 * cache directory and scales both by rootActivity.getAccelX(). It fills items from
 * RootActivityImpl.bikeList, binds them to the pager and splits touch gestures between the pager
 * and the enclosing ScrollView. The close button is shown only on the selected page, and refresh
 * and reloadItems redraw after the data changes, so both need initViews to have run first.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.common.method.GestureViewPager;
import jp.gartador.bacchus.network.api.PalletImageManager;

/**
 * Implements Runnable so the fragment itself is the background task started in onCreateView; its
 * image callback does nothing.
 */
public class MyBikeFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ImageCallback {
    private String title = "MyBIKE DATA";
    Resources resources;
    RelativeLayout rootView;
    public GestureViewPager pager;
    double imageHeight;
    DisplayMetrics displayMetrics;
    RootActivityImpl rootActivity;

    ScrollView scrollView;
    FrameLayout carDataFrame;

    /**
     * Backing list for the pager adapter, cleared and refilled in place by initViews and
     * reloadItems.
     */
    public ArrayList<BikeList.BikeInfo> items = new ArrayList<BikeList.BikeInfo>();
    public MybikePagerAdapter adapter;

    /**
     * Visits only the pager's attached child views and matches each one's tag against position.
     * For example, with children tagged 0, 1 and 2 and position 1, only the tag-1 page shows its
     * close button. Every child needs an Integer tag and an img_button_close view.
     */
    private void showCloseButtonFor(GestureViewPager vp, int position) {
        int count = vp.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = vp.getChildAt(i);
            ImageView iv = (ImageView) view.findViewById(R.id.img_button_close);
            // Unboxing the tag throws NullPointerException if a child has no tag, and
            // ClassCastException if the tag is not an Integer.
            int index = (int) view.getTag();
            if (index == position) {
                iv.setVisibility(View.VISIBLE);
            }else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run on the main thread after rootView is inflated. It is reached only through the
     * Runnable posted from run.
     */
    private void initViews() {
        Bitmap bitmapBackgroundOrig;

        //コンテンツの初期化
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        carDataFrame = (FrameLayout) scrollView.findViewById(R.id.mycar_data_frame);
        pager = (GestureViewPager) carDataFrame.findViewById(R.id.viewPager);

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics);
        float dp =  rootActivity.touchStartY;

        //背景画像
        String cachePath = rootActivity.getCacheDirPath()+"bikeshop/mycardate_header.png";
        File f = new File(cachePath);
        String filePath = f.getAbsolutePath();
        bitmapBackgroundOrig = BitmapFactory.decodeFile(filePath);
        Bitmap mycardate_headerBitmap;
        //スケーリング
        if(rootActivity.getAccelX() != 1f) {
            float mycardate_headerWidth = bitmapBackgroundOrig.getWidth() * rootActivity.getAccelX();
            float mycardate_headerHeight = bitmapBackgroundOrig.getHeight() * rootActivity.getAccelX();
            mycardate_headerBitmap = CommonUtils.scaleBitmap(bitmapBackgroundOrig, mycardate_headerWidth, mycardate_headerHeight);
        }
        else{
            mycardate_headerBitmap= bitmapBackgroundOrig;
        }

        //フレームレイアウトへ
        Resources resources = this.getResources();
        BitmapDrawable bitmapDrawableBackground_orig = new BitmapDrawable(resources,mycardate_headerBitmap);
        FragmentActivity activity = getActivity();
        FrameLayout fLayout = new FrameLayout(activity);
        fLayout.setBackground(bitmapDrawableBackground_orig);
        // The header frame is as tall as the scaled bitmap and as wide as its parent, so its
        // background is only stretched horizontally.
        double dpHeader = (double)mycardate_headerBitmap.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(dpHeader));
        fLayout.setLayoutParams(lp);
        imageHeight = (double) mycardate_headerBitmap.getHeight();
        // Added before the pointer image, so the pointer is drawn on top within this FrameLayout.
        carDataFrame.addView(fLayout);

        //記録の読み出し
        items.clear();
        items.addAll(RootActivityImpl.bikeList.getBikes());
        // An empty bike list still gets one placeholder entry, so the pager always has a page to
        // show.
        if(items.size() == 0){
            BikeList.BikeInfo info = new BikeList.BikeInfo();
            info.setId("tempId__");
            items.add(info);
        }

        adapter = new MybikePagerAdapter(getActivity(), items);
        pager.setAdapter(adapter);
        // Keeping every page attached lets showCloseButtonFor reach all of them, since it only
        // walks attached children.
        pager.setOffscreenPageLimit(items.size());
        pager.initCenterPosition();
        pager.setCurrentItemInCenter(rootActivity.currentBikeIndex);

        //ページャーとスクロールビューのタッチ競合を調整
        pager.setOnTouchListener (new View.OnTouchListener() {
            int startX, startY;
            int slop = 30;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int)event.getRawX();
                        startY = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int offsetX = Math.abs((int)event.getRawX() - startX);
                        int offsetY = Math.abs((int)event.getRawY() - startY);
                        if (offsetY > offsetX && offsetY > slop) {
                            // requestDisallowInterceptTouchEvent travels up the parent chain:
                            // false here lets the ScrollView above the pager intercept, while true
                            // on the ScrollView's parent keeps its ancestors out.
                            pager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);

                        } else {
                            pager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                    // Releases both parent chains so the next gesture starts without restrictions.
                    case MotionEvent.ACTION_UP:
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        pager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event to the pager's own handling.
                return false;
            }
        });

        //閉じるボタンの表示・非表示
        pager.setOnPageChangeListener(new GestureViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                showCloseButtonFor(pager, position);
            }
        });

        // The value from getTouchX() is the base length for the pager size below and the pointer's
        // bottom margin.
        double screenWidth = (double)rootActivity.getTouchX();
        FrameLayout.LayoutParams lp_pager;

        // Pager height and margins scale with screenWidth; with screenWidth=1000 the pager is 1580px tall
        // with an 80px top margin, and the pointer sits 70px above the bottom.
        lp_pager= new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int)(screenWidth*1.58));

        lp_pager.topMargin = (int)(screenWidth*0.08);
        pager.setLayoutParams(lp_pager);

        //ポインター画像
        String cachePoint = rootActivity.getCacheDirPath()+"bikeshop/mycardate_point.png";
        File fp = new File(cachePoint);
        String filePoint = fp.getAbsolutePath();
        Bitmap bitmapPoint = BitmapFactory.decodeFile(filePoint);

        Bitmap mycardate_pointBitmap;
        //スケーリング
        if(rootActivity.getAccelX() != 1f) {
            float pointWidth = bitmapPoint.getWidth() * rootActivity.getAccelX();
            float pointHeight = bitmapPoint.getHeight() * rootActivity.getAccelX();
            mycardate_pointBitmap = CommonUtils.scaleBitmap(bitmapPoint, pointWidth, pointHeight);
        }
        else{
            mycardate_pointBitmap = bitmapPoint;
        }

        //ポインター配置
        FragmentActivity ap = getActivity();
        ImageView ivPoint = new ImageView(ap);
        FrameLayout.LayoutParams lp_iv = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Anchored at the bottom centre of carDataFrame, above the pager and header added earlier.
        lp_iv.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        lp_iv.bottomMargin =(int)(screenWidth*0.07);
        ivPoint.setLayoutParams(lp_iv);
        ivPoint.setImageBitmap(mycardate_pointBitmap);

        //新規バイク遷移
        ivPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootActivity.logEvent(tag, "move_settingtrans", null);
            }
        });

        carDataFrame.addView(ivPoint);
        //カレントバイク表示
        pager.setCurrentItem(rootActivity.currentBikeIndex);
        showCloseButtonFor(pager, pager.getCurrentItem());
    }

    /**
     * adapter and pager are assigned in initViews, so calling this earlier throws
     * NullPointerException.
     */
    public void refresh() {
        adapter.refresh();
        showCloseButtonFor(pager, pager.getCurrentItem());
    }

    @Override
    public void onImageReady(Bitmap bitmap, String path) {
    }

    /**
     * Unlike initViews, this adds no placeholder for an empty bike list and leaves the offscreen
     * page limit at the count set there.
     */
    public void reloadItems(){
        items.clear();
        items.addAll(RootActivityImpl.bikeList.getBikes());
        adapter.refresh();
        showCloseButtonFor(pager, pager.getCurrentItem());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ZuttorideMarketMybikeFragment";
        // The host activity must be a RootActivityImpl or this cast throws.
        rootActivity = (RootActivityImpl) getActivity();
        displayMetrics = getResources().getDisplayMetrics();

        resources = this.getActivity().getResources();

        // Reset on every creation, so initViews opens the first bike unless something changes the
        // index before it runs.
        rootActivity.currentBikeIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh creation and whenever none are kept, as on a new instance
        // restored from saved state.
        if (savedInstanceState == null || rootView == null) {
            // Inflated with no parent; the view is returned to the fragment framework to attach.
            rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_data, null);
            //背景を暫定カラーとする
            rootView.setBackgroundColor( Color.rgb(238, 238, 238));
            // The progress indicator stays up until the posted Runnable in run has finished
            // initViews.
            rootActivity.showProgress(true);
            new Thread(this).start();
        }
        // Screen tracking happens on every onCreateView, including when an existing rootView is
        // reused.
        if (rootActivity != null) rootActivity.trackFirebaseScreen(title);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(rootActivity != null) {
            rootActivity.clearBackFlag();
            rootActivity.retryCount = 2;
            if (rootActivity.bottomMenuFragment != null) {
                // A non-negative navigation value selects a side icon and action, with 0 for left
                // and 1 for right. A negative value falls back to the fixed defaults, 0 on the
                // left and 2 on the right.
                if (leftNavigation >= 0) {
                    rootActivity.bottomMenuFragment.setSideIcon(leftNavigation, 0);
                    rootActivity.bottomMenuFragment.setSideAction(leftNavigation, 0);
                }else{
                    rootActivity.bottomMenuFragment.setLeftIcon(0);
                    rootActivity.bottomMenuFragment.setLeftAction(0);
                }
                if (rightNavigation >= 0) {
                    rootActivity.bottomMenuFragment.setSideIcon(rightNavigation, 1);
                    rootActivity.bottomMenuFragment.setSideAction(rightNavigation, 1);
                }else{
                    rootActivity.bottomMenuFragment.setRightIcon(2);
                    rootActivity.bottomMenuFragment.setRightAction(2);
                }
            }
            // The footer is hidden whenever this screen resumes with a footer present.
            if (rootActivity.footerFragment != null) {
                rootActivity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void run() {
        try {
            // The 400 ms wait runs on the background thread, so the main thread can show the
            // progress indicator first.
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips view setup if the fragment is no longer attached when the posted task
                    // runs.
                    if (getActivity() == null) {
                        return;
                    }
                    initViews();
                    rootActivity.showProgress(false);
                    if (rootActivity != null && rootActivity.bottomMenuFragment != null) {
                        rootActivity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
