/*
 * Forwards RecyclerView swipe and drag gestures to an ItemTouchHelperAdapter, identifying items by
 * their adapter position. Swiping works in both horizontal directions, while long-press dragging
 * is off, so the up/down drag flags take effect only if a drag is started some other way. Every
 * view holder used with this callback must implement ItemStateListener, because selection and
 * clearing cast to it without checking.
 */
package jp.gartador.bacchus.callback;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import jp.gartador.bacchus.adapter.ItemStateListener;
import jp.gartador.bacchus.adapter.ItemTouchHelperAdapter;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;

    public ItemTouchCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        //並び替え機能を使いたい場合はここをtrueにする
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // START and END follow the layout direction, so in right-to-left layouts the swipe
        // directions flip relative to LEFT and RIGHT.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Notify the view holder of the dragging state change.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((ItemStateListener) viewHolder).onDragStart();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass resets the item view before the holder is told the gesture ended.
        super.clearView(recyclerView, viewHolder);

        // Notify the view holder of the dropping state change.
        ((ItemStateListener) viewHolder).onDragEnd();
    }
}
