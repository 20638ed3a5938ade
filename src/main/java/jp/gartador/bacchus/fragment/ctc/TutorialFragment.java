/*
 * Shows a three-page tutorial in a ViewPager inside a cached inflated layout. onCreateView
 * inflates the layout once and starts a thread that only posts setupPager and the hiding of the
 * progress indicator to the main thread, so the pager is added after the view is returned. The
 * adapter serves two tutorial pages and a registration page through the child fragment manager.
 * Once the pager reaches the last page, swiping stays off for that pager's life.
 */
package jp.gartador.bacchus.fragment.ctc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;

/**
 * CTC TUTORIAL FRAGMENT
 */
public class TutorialFragment extends AbstractCommonFragment implements Runnable  {

    private RootActivityImpl rootActivity;
    private Resources resources;
    private DisplayMetrics displayMetrics;
    /**
     * Kept across onCreateView calls so the same view and pager are reused; cleared in onDestroy.
     */
    private LinearLayout rootLayout;

    private FrameLayout pagerContainer;
    private TutorialPagerAdapter adapter;
    private TutorialViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "CTCTutorialFragment";
        this.rootActivity = (RootActivityImpl) this.getActivity();
        this.resources = rootActivity.getResources();
        this.displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // A view can have only one parent, so the cached layout is detached from its old container
        // before being returned; adding it while still attached would throw.
        if(this.rootLayout != null) {
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if(parent != null) {
                parent.removeView(this.rootLayout);
            }
            return this.rootLayout;
        }

        // The view is inflated and the pager set up whenever no cached view exists, including on
        // a restore with saved state.
        if (this.rootLayout == null) {

            this.rootLayout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_tutorial, null);
            this.rootLayout.setBackgroundColor(Color.rgb(248, 241, 230));

            // The thread does no view work itself; see run.
            Thread th = new Thread(this);
            th.start();
        }

        return this.rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(rootActivity != null) {
            rootActivity.clearBackFlag();
            if(rootActivity.bottomMenuFragment != null) {
                // ボトムメニュー設定
                rootActivity.bottomMenuFragment.setLeftIcon(3);
                rootActivity.bottomMenuFragment.setLeftAction(3);
                rootActivity.bottomMenuFragment.setRightIcon(4);
                rootActivity.bottomMenuFragment.setRightAction(4);
            }
            if(rootActivity.footerFragment != null) {
                rootActivity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dropping the cached layout makes the next onCreateView inflate afresh and set up a new
        // pager.
        if(this.rootLayout != null) {
            this.rootLayout = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void run(){

        try {
            // Views may only be changed on the main thread, so the work is posted to the main
            // looper, and the progress indicator is hidden after the pager has been added.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run(){
                    setupPager();
                    rootActivity.showProgress(false);
                }
            });
        }catch (Exception e){

        }
    }

    private void initPlaceholder(){
    }

    public void setupPager() {
        this.pagerContainer = (FrameLayout)this.rootLayout.findViewById(R.id.ctc_tutorial_layout);

        this.initPlaceholder();

        this.pager = new TutorialViewPager(this.getActivity());
        // FragmentPagerAdapter needs its ViewPager to have an id, because it adds page fragments
        // to that container id and uses it in their tags.
        this.pager.setId(0x3E8);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int pixelsOffset) {
                // onPageScrolled reports the leftmost visible page, which is 2 only when the last
                // page fills the pager. From then on nothing sets the flag back to true.
                if (position == 2) {
                    pager.swipeEnabled = false;
                }
            }

            @Override
            public void onPageSelected(int pos) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        adapter = new TutorialPagerAdapter(this.getActivity(), this.getChildFragmentManager());
        pager.setAdapter(adapter);
        FrameLayout.LayoutParams pagerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        pager.setLayoutParams(pagerParam);
        pagerContainer.addView(pager);

    }

    /**
     * When swipeEnabled is false, both touch methods return false, so the pager neither intercepts
     * nor handles drags.
     */
    private class TutorialViewPager extends ViewPager {

        public boolean swipeEnabled = true;

        public TutorialViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return (this.swipeEnabled && super.onInterceptTouchEvent(event));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return (this.swipeEnabled && super.onTouchEvent(event));
        }
    }

    /**
     * getCount is 3, so getItem is asked only for positions 0 to 2, and the null default applies
     * only outside that range.
     */
    private static class TutorialPagerAdapter extends FragmentPagerAdapter {

        private RootActivityImpl rootActivity;

        public TutorialPagerAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
            rootActivity = (RootActivityImpl) activity;
        }

        private TutorialPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager) {
            super(fragmentManager);
            rootActivity = (RootActivityImpl) activity;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new TutorialPageFragment(rootActivity, 1);
                    break;
                case 1:
                    fragment = new TutorialPageFragment(rootActivity, 2);
                    break;
                case 2:
                    fragment = createRegistrationFragment(rootActivity);
                    break;
                default:
                    fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Marks the registration page with isRegist set to true and passes it the activity
         * directly instead of through arguments.
         */
        private static RegistrationFragment createRegistrationFragment(RootActivityImpl rootActivity) {
            RegistrationFragment fragment = new RegistrationFragment();
            fragment.setRootActivity(rootActivity);
            Bundle args = new Bundle();
            args.putBoolean("isRegist", true);
            fragment.setArguments(args);
            return fragment;
        }

    }

}
