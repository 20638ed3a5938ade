// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.SwipeLayout (daimajia, served by no
// registry). Own code: the last child (surface) slides left, by finger or by open()/close(), and
// pulls the first child (bottom view) in from the right edge behind it.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewDragHelper moves the surface only between its laid-out left and that left minus the bottom
 * view's width. On release or after a settle, the surface lands at one end, and setOpened tells
 * the listeners only when the open state flips. Unlike the library, this stub reads no XML
 * attributes and has one drag edge and one show mode.
 */
public class SwipeLayout extends FrameLayout {

    /** Told when the layout comes to rest open or closed. */
    public interface SwipeListener {
        /**
         * Only these two callbacks exist here; the library's SwipeListener also has onStartOpen,
         * onStartClose, onUpdate and onHandRelease.
         */
        void onOpen(SwipeLayout layout);
        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private boolean opened;
    private boolean swipeEnabled = true;
    // surface left as laid out by FrameLayout, and its current shift from there
    private int base;
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == surface() && range() > 0;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return range();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(base - range(), Math.min(base, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewCaptured(View child, int pointerId) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                offset = left - base;
                placeBottom();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                boolean open = Math.abs(xvel) > dragHelper.getMinVelocity() ? xvel < 0 : -offset > range() / 2;
                if (dragHelper.settleCapturedViewAt(base - (open ? range() : 0), child.getTop())) {
                    ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
                } else {
                    setOpened(open);
                }
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_IDLE) {
                    setOpened(offset != 0);
                }
            }
        });
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void open() {
        open(true);
    }

    public void close() {
        close(true);
    }

    public void open(boolean smooth) {
        slide(true, smooth);
    }

    public void close(boolean smooth) {
        slide(false, smooth);
    }

    private void slide(boolean open, boolean smooth) {
        View s = surface();
        if (smooth && s != null && getWidth() > 0
                && dragHelper.smoothSlideViewTo(s, base - (open ? range() : 0), s.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        dragHelper.abort();
        setOpened(open);
        place();
    }

    /** Puts the surface where the open or closed state says, at once. */
    private void place() {
        View s = surface();
        if (s != null) {
            offset = opened ? -range() : 0;
            s.offsetLeftAndRight(base + offset - s.getLeft());
            placeBottom();
        }
    }

    private void setOpened(boolean open) {
        if (open == opened) {
            return;
        }
        opened = open;
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (open) {
                l.onOpen(this);
            } else {
                l.onClose(this);
            }
        }
    }

    private View surface() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private int range() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void placeBottom() {
        View s = surface();
        if (s != null) {
            View bottom = getChildAt(0);
            bottom.offsetLeftAndRight(s.getRight() - bottom.getLeft());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View s = surface();
        if (s == null) {
            return;
        }
        base = s.getLeft();
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            place();
        } else {
            s.offsetLeftAndRight(offset);
            placeBottom();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
