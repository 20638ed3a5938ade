package jp.gartador.bacchus.common.method;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureViewPager extends androidx.viewpager.widget.ViewPager {
    private GestureDetector g_detector = null;
    public boolean swipeEnabled = true;

    public GestureViewPager(Context context) {
        super(context);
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
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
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
