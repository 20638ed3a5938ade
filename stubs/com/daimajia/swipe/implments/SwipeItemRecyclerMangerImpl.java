// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl
// (daimajia, served by no registry; the package name is the library's own spelling). Own code:
// remembers which positions are open across recycled rows, and in Single mode closes every other
// row when one opens.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SwipeItemRecyclerMangerImpl {

    private final RecyclerSwipeAdapter<?> adapter;
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new HashSet<>();
    // each row's SwipeLayout with the position it shows now
    private final Map<SwipeLayout, int[]> layouts = new WeakHashMap<>();

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
    }

    public void bindView(View view, int position) {
        SwipeLayout layout = (SwipeLayout) view.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (layout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        int[] shown = layouts.get(layout);
        if (shown == null) {
            final int[] pos = shown = new int[1];
            layouts.put(layout, pos);
            layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout opened) {
                    if (mode == Attributes.Mode.Single) {
                        openPositions.clear();
                        for (SwipeLayout other : new ArrayList<>(layouts.keySet())) {
                            if (other != opened) {
                                other.close();
                            }
                        }
                    }
                    openPositions.add(pos[0]);
                }

                @Override
                public void onClose(SwipeLayout closed) {
                    openPositions.remove(pos[0]);
                }
            });
        }
        shown[0] = position;
        if (openPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }
}
