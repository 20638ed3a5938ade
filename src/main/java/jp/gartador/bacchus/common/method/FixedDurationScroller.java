/*
 * A Scroller whose scrolls always run for the stored duration, 100 ms unless setScrollDuration
 * changes it, whatever duration the caller asks for.
 */
package jp.gartador.bacchus.common.method;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

    private int duration = 100;

    public FixedDurationScroller(Context context) {
        super(context);
    }

    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is discarded in favour of the field, so a caller's own value has
        // no effect.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
