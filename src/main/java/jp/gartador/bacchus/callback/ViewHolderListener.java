/*
 * Declares a single callback that receives a RecyclerView view holder.
 */
package jp.gartador.bacchus.callback;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderListener {

    void onItemSelected(RecyclerView.ViewHolder viewHolder);
}
