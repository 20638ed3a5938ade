package jp.gartador.bacchus.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of page dots shown with a pager. Dot i stands for pager item i (setSelectedControl takes the
 * 0-based item); tapping a dot tells the listener its page number counted from 1.
 */
public class PageControl extends LinearLayout {

    /**
     * page counts from 1.
     */
    public interface OnPageControlGuidListener {
        void setCurrentPage(int page);
    }

    private OnPageControlGuidListener listener;
    private int color = Color.LTGRAY;
    private int selectedColor = Color.DKGRAY;
    /**
     * This is the 0-based index of the highlighted dot. An index past the last dot highlights
     * none.
     */
    private int selected = 0;

    public PageControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageControlGuidListener(OnPageControlGuidListener listener) {
        this.listener = listener;
    }

    public void setPageControlColor(int color) {
        this.color = color;
        paintDots();
    }

    public void setPageControlSelectedColor(int color) {
        this.selectedColor = color;
        paintDots();
    }

    /** Adds a dot 10 dp across with 5 dp on each side. */
    public void addControl() {
        addControl(10, 5);
    }

    /** Adds a dot size dp across with margin dp on each side. */
    public void addControl(int size, int margin) {
        float density = getResources().getDisplayMetrics().density;
        View dot = new View(getContext());
        // Sizes are truncated to pixels. For example, 10 dp at density 2.625 gives 26 px, and a 5
        // dp margin gives 13 px.
        LayoutParams params = new LayoutParams((int) (size * density), (int) (size * density));
        params.setMargins((int) (margin * density), 0, (int) (margin * density), 0);
        dot.setLayoutParams(params);
        // The number is fixed when the dot is added: the first dot reports 1. After resetControls,
        // numbering starts again at 1.
        final int page = getChildCount() + 1;
        dot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.setCurrentPage(page);
                }
            }
        });
        addView(dot);
        // All dots are repainted so the new one takes color or selectedColor.
        paintDots();
    }

    public void setSelectedControl(int index) {
        selected = index;
        paintDots();
    }

    /** Removes every dot. */
    public void resetControls() {
        removeAllViews();
        // With selected back at 0, the first dot added later is highlighted.
        selected = 0;
    }

    public void release() {
        resetControls();
        // Dropping the listener stops taps from reaching it and frees what it refers to.
        listener = null;
    }

    private void paintDots() {
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets its own drawable, so recoloring one never affects another.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selected ? selectedColor : color);
            getChildAt(i).setBackground(dot);
        }
    }
}
