package jp.gartador.bacchus.callback;

import java.util.List;

import jp.gartador.bacchus.model.ShopAppList;

/**
 * Callback that receives the category list once it has loaded.
 */
public interface CategoryListListener {
    void onCategoriesLoaded(List<ShopAppList> categoryList);
}
