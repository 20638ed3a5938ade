package jp.gartador.bacchus.callback;

import java.util.List;

import jp.gartador.bacchus.model.DemoShopRecord;

/**
 * Callback for tag results, which arrive as DemoShopRecord items.
 */
public interface TagListListener {
    void onTagsLoaded(List<DemoShopRecord> tagShopRecordList);
}
