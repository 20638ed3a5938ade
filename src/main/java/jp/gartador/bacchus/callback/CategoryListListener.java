/*
 * Callback that receives the reordered list of ShopAppList entries.
 */
package jp.gartador.bacchus.callback;

import java.util.List;

import jp.gartador.bacchus.model.ShopAppList;

public interface CategoryListListener {
    void onOrderChanged(List<ShopAppList> categoryList);
}
