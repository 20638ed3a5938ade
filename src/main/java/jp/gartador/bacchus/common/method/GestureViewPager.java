package jp.gartador.bacchus.common.method;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureViewPager extends androidx.viewpager.widget.ViewPager {
    private GestureDetector g_detector = null;
    public boolean swipeEnabled = true;

    public GestureViewPager(Context context) {
        super(context);
    }

    public GestureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the current page in the middle of the pager when pages are narrower than it
     * (PagerAdapter.getPageWidth below 1): every page is shifted by half the width left free.
     */
    public void initCenterPosition() {
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                int clientWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                page.setTranslationX((clientWidth - page.getWidth()) / 2f);
            }
        });
    }

    /** Shows the item at once, without scrolling to it. */
    public void setCurrentItemInCenter(int item) {
        setCurrentItem(item, false);
    }

    /** Goes back to the first item at once, as for a newly set adapter. */
    public void resetPosition() {
        setCurrentItem(0, false);
        scrollTo(0, 0);
    }

    /**
     * Until this is called touches go straight to the pager with no gesture detection.
     */
    public void initGestureDetector(Activity activity, GestureDetector.SimpleOnGestureListener simpleOnGestureListener) {
        this.g_detector = new GestureDetector(activity, simpleOnGestureListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, including ones the pager itself later ignores.
        if (g_detector != null) g_detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        // Stops parent views such as scroll containers from taking over horizontal drags once the
        // pager intercepts.
        boolean intercepted = super.onInterceptTouchEvent(ev);
        if (intercepted) getParent().requestDisallowInterceptTouchEvent(true);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        super.onTouchEvent(ev);
        // Always consumes the event while swiping is enabled, regardless of what the pager
        // returned.
        return true;
    }
}
