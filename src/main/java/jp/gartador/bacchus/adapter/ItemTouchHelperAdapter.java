package jp.gartador.bacchus.adapter;

/**
 * Receives the move and swipe events that callback.ItemTouchCallback takes from ItemTouchHelper.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Both values are adapter positions reported by callback.ItemTouchCallback.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * The row at this adapter position has been swiped away.
     */
    void onItemDismiss(int position);
}
