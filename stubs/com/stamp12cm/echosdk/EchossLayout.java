// Stand-in for the 12CM Echoss stamp SDK's com.stamp12cm.echosdk.EchossLayout (proprietary, served
// by no registry). Plain: the real view reads a physical stamp pressed on the touch screen; with
// no stamp device behind it this one is an empty FrameLayout that never reports a stamp.
package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

public class EchossLayout extends FrameLayout {

    public interface StampEffectListener {
        void finishedStampingEffect();
    }

    public EchossLayout(Context context) {
        super(context);
    }

    public EchossLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EchossLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(DisplayMetrics metrics) {
    }

    public void enableMultiTouch(boolean enable) {
    }

    public void applyStampingEffect(boolean apply) {
    }

    public void ignoreMultitouchZoomAction(boolean ignore) {
    }

    /** No effect is ever running here, so the listener is told at once that it has ended. */
    public void stopStampingEffect(StampEffectListener listener) {
        listener.finishedStampingEffect();
    }
}
