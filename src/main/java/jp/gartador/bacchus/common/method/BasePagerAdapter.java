package jp.gartador.bacchus.common.method;

import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter whose refresh() redraws the pages from the adapter's current data.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    /**
     * A changed page is only redrawn if getItemPosition returns POSITION_NONE for it, since the
     * PagerAdapter default keeps existing pages.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
