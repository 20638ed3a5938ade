package jp.gartador.bacchus.common.method;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.gartador.bacchus.common.base.CustomPageFragment;

/**
 * One page per image file, each shown by a CustomPageFragment.
 */
public class FileFragmentAdapter extends FragmentStatePagerAdapter {
    /**
     * Page i shows files.get(i).
     */
    private final ArrayList<String> files = new ArrayList<>();
    // id of the pager view that shows these pages
    private int position;

    public FileFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void addFile(String path) {
        files.add(path);
    }

    /** Drops every page and has the pager start again from the first one. */
    public void refreshPages(ViewPager pager) {
        // Setting the adapter again makes the pager drop its pages and saved states and start at
        // page 0.
        files.clear();
        pager.setAdapter(this);
    }

    public void notifyPagesChanged() {
        // Call this after addFile. A pager whose count changes without this notice throws
        // IllegalStateException.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Fragment getItem(int index) {
        CustomPageFragment fragment = new CustomPageFragment();
        Bundle args = new Bundle();
        // Arguments survive fragment re-creation, unlike fields set on the instance.
        args.putString("filename", files.get(index));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notify re-create all pages, so no page keeps an old file name.
        return POSITION_NONE;
    }
}
