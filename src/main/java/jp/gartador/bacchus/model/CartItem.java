/*
 * Parses the menu reply into categories and menu items. An open categories tag appends a
 * placeholder category (id 0, name "", image 0) to three parallel lists, an open menus tag starts
 * a new MenuItem2, and the values that follow fill the newest one. After parsing, prepare groups
 * items by category position; before it runs, getItemsByCategory returns only empty lists. reset
 * gives fresh lists, so lists handed out earlier keep their old contents.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * メニュー情報(カテゴリーとメニュー項目)
 *
 * MENU_REQUEST の応答
 * &lt;root&gt;&lt;categories&gt;&lt;resource&gt;&lt;id/&gt;&lt;name/&gt;&lt;image_id/&gt;&lt;/resource&gt;…&lt;/categories&gt;
 * &lt;menus&gt;&lt;resource&gt;&lt;id/&gt;&lt;menu_categories_id/&gt;&lt;title/&gt;&lt;lead_text/&gt;&lt;description/&gt;&lt;highlight_text/&gt;
 * &lt;highlight_sub_text/&gt;&lt;image_id/&gt;&lt;tel/&gt;&lt;contact_titles/&gt;&lt;contact_details/&gt;&lt;detail_flag/&gt;&lt;/resource&gt;…&lt;/menus&gt;&lt;/root&gt;
 * を解析する。カテゴリーは受信順の番号で参照する。
 */
public class CartItem extends XmlResultParser {

    /**
     * メニュー項目
     */
    public class MenuItem2 {
        private int id;
        private int categoryId;
        private String title = "";
        private String leadText = "";
        private String description = "";
        private String highlightText = "";
        private String highlightSubText = "";
        private int imageId;
        private String tel = "";
        private String contactTitles = "";
        private String contactDetails = "";
        private boolean detail;

        public int getId() {
            return id;
        }
        public String getTitle() {
            return title;
        }
        public String getLeadText() {
            return leadText;
        }
        public String getDescription() {
            return description;
        }
        public String getHighlightText() {
            return highlightText;
        }
        public String getHighlightSubText() {
            return highlightSubText;
        }
        public int getImageId() {
            return imageId;
        }
        public String getTel() {
            return tel;
        }
        public String getContactTitles() {
            return contactTitles;
        }
        public String getContactDetails() {
            return contactDetails;
        }
        public boolean hasDetail() {
            return detail;
        }
    }

    /**
     * Parallel lists: index i in all three is the same category, in arrival order.
     */
    private ArrayList<Integer> categoryIds = new ArrayList<Integer>();
    private ArrayList<String> categoryNames = new ArrayList<String>();
    private ArrayList<Integer> categoryImageIds = new ArrayList<Integer>();
    private ArrayList<MenuItem2> menus = new ArrayList<MenuItem2>();
    /**
     * After prepare, entry i holds the items of category i.
     */
    private ArrayList<ArrayList<MenuItem2>> itemsByCategory = new ArrayList<ArrayList<MenuItem2>>();
    /**
     * Menu item currently receiving values; null until the first menus tag.
     */
    private MenuItem2 current;

    // リスト追加時イベント
    @Override
    protected void onOpenTag(String name) {
        if (name.equals("categories")) {
            categoryIds.add(0);
            categoryNames.add("");
            categoryImageIds.add(0);
        } else if (name.equals("menus")) {
            current = new MenuItem2();
            menus.add(current);
        }
    }

    // リスト値代入時イベント
    @Override
    protected void onValue(String tag, String name, String value) {
        if (name == null || value == null) {
            return;
        }
        // A number that fails to parse leaves that field at its previous value, 0 for a new entry,
        // and the other values still apply.
        try {
            // Values arriving before any categories tag are ignored by the size check.
            if (tag.equals("categories") && categoryIds.size() > 0) {
                int last = categoryIds.size() - 1;
                if (name.equals("id")) {
                    categoryIds.set(last, Integer.parseInt(value));
                } else if (name.equals("name")) {
                    categoryNames.set(last, value);
                } else if (name.equals("image_id")) {
                    categoryImageIds.set(last, Integer.parseInt(value));
                }
            } else if (tag.equals("menus") && current != null) {
                if (name.equals("id")) {
                    current.id = Integer.parseInt(value);
                } else if (name.equals("menu_categories_id")) {
                    current.categoryId = Integer.parseInt(value);
                } else if (name.equals("title")) {
                    current.title = value;
                } else if (name.equals("lead_text")) {
                    current.leadText = value;
                } else if (name.equals("description")) {
                    current.description = value;
                } else if (name.equals("highlight_text")) {
                    current.highlightText = value;
                } else if (name.equals("highlight_sub_text")) {
                    current.highlightSubText = value;
                } else if (name.equals("image_id")) {
                    current.imageId = Integer.parseInt(value);
                } else if (name.equals("tel")) {
                    current.tel = value;
                } else if (name.equals("contact_titles")) {
                    current.contactTitles = value;
                } else if (name.equals("contact_details")) {
                    current.contactDetails = value;
                } else if (name.equals("detail_flag")) {
                    // Only the exact text "1" turns the detail flag on.
                    current.detail = value.equals("1");
                }
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * 解析前に呼ぶ
     */
    public void reset() {
        categoryIds = new ArrayList<Integer>();
        categoryNames = new ArrayList<String>();
        categoryImageIds = new ArrayList<Integer>();
        menus = new ArrayList<MenuItem2>();
        itemsByCategory = new ArrayList<ArrayList<MenuItem2>>();
        current = null;
    }

    /**
     * メニュー項目をカテゴリーごとに振り分ける
     */
    public void prepare() {
        // Rebuilt from scratch on each call. For category ids [3, 5] and items with categoryId 5,
        // 3, 5 this gives [[item2], [item1, item3]]; items whose categoryId matches no category
        // are left out.
        itemsByCategory = new ArrayList<ArrayList<MenuItem2>>();
        for (Integer categoryId : categoryIds) {
            ArrayList<MenuItem2> list = new ArrayList<MenuItem2>();
            for (MenuItem2 item : menus) {
                // An int compared with an unboxed Integer, so the match is by numeric value.
                if (item.categoryId == categoryId) {
                    list.add(item);
                }
            }
            itemsByCategory.add(list);
        }
    }

    public void release() {
        reset();
    }

    public ArrayList<String> getCategoryList() {
        // Returns the live list, not a copy.
        return categoryNames;
    }

    public String getCategoryName(int index) {
        // An out-of-range index throws IndexOutOfBoundsException, unlike getItemsByCategory.
        return categoryNames.get(index);
    }

    public ArrayList<Integer> getCategoryImageIds() {
        return categoryImageIds;
    }

    /**
     * @param index カテゴリーの番号
     */
    public ArrayList<MenuItem2> getItemsByCategory(int index) {
        // An out-of-range index gives a new empty list instead of throwing.
        if (index < 0 || index >= itemsByCategory.size()) {
            return new ArrayList<MenuItem2>();
        }
        return itemsByCategory.get(index);
    }
}
