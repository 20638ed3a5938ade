/*
 * Callback that receives the reordered list of DemoShopRecord entries.
 */
package jp.gartador.bacchus.callback;

import java.util.List;

import jp.gartador.bacchus.model.DemoShopRecord;

public interface TagListListener {
    void onOrderChanged(List<DemoShopRecord> tagShopRecordList);
}
