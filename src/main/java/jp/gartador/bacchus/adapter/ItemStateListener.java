package jp.gartador.bacchus.adapter;

/**
 * Told by callback.ItemTouchCallback when its view holder starts and stops being dragged.
 */
public interface ItemStateListener {

    /**
     * Called once when the view holder starts being dragged.
     */
    void onDragStart();

    /**
     * Called once when the drag of that view holder stops.
     */
    void onDragEnd();
}
