/*
 * Callback that receives the reordered list of ShopRecord entries.
 */
package jp.gartador.bacchus.callback;

import java.util.List;

import jp.gartador.bacchus.model.ShopRecord;

public interface ShopListListener {
    void onOrderChanged(List<ShopRecord> shopRecordList);
}
