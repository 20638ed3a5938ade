/*
 * Builds the news list in stages. onOpenTag and onValue fill a scratch list with one item per root
 * element. prepare sorts that list newest first. setFilters and finish keep only the items whose
 * delivery targets match the member's attributes, and commit swaps the result into the displayed
 * lists. The displayed lists change only in commit, so a parse abandoned before commit leaves the
 * previous news showing. reset must come before parsing and before setFilters, because it clears
 * both the scratch state and the filters.
 */
package jp.gartador.bacchus.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * お知らせ情報のリスト
 *
 * NEWS_REQUEST の応答 &lt;root&gt;&lt;resource&gt;&lt;id/&gt;&lt;title/&gt;&lt;summary/&gt;&lt;body/&gt;&lt;link_text/&gt;&lt;link_url/&gt;
 * &lt;image1_id/&gt;…&lt;image4_id/&gt;&lt;important_flag/&gt;&lt;age/&gt;&lt;gender/&gt;&lt;jobs/&gt;&lt;address/&gt;&lt;created/&gt;&lt;/resource&gt;…&lt;/root&gt;
 * を解析する。age / gender / jobs / address は配信対象(カンマ区切り、空は全員)。
 */
public class NewsList extends XmlResultParser {

    /**
     * お知らせ情報の項目
     */
    public class NewsItem {
        /**
         * Stays 0 when its tag is missing or its text is not an integer, since onValue swallows
         * the parse error; the same holds for the image ids.
         */
        private int id;
        private String title = "";
        private String summary = "";
        private String body = "";
        private String linkText = "";
        private String linkUrl = "";
        private int image1Id;
        private int image2Id;
        private int image3Id;
        private int image4Id;
        private boolean important;
        /**
         * Indexed 0 age, 1 gender, 2 jobs, 3 address, the same order as the filters array; ""
         * means that slot does not restrict delivery.
         */
        private String[] targets = {"", "", "", ""};
        private int year;
        private int month;
        private int day;
        /**
         * Milliseconds of created in the device's default time zone, used only for sorting. It
         * stays 0 when created is missing or unparsable, so such items sort last.
         */
        private long time;

        public int getId() {
            return id;
        }
        public String getTitle() {
            return title;
        }
        public String getSummary() {
            return summary;
        }
        public String getBody() {
            return body;
        }
        public String getLinkText() {
            return linkText;
        }
        public String getLinkUrl() {
            return linkUrl;
        }
        public int getImage1Id() {
            return image1Id;
        }
        public int getImage2Id() {
            return image2Id;
        }
        public int getImage3Id() {
            return image3Id;
        }
        public int getImage4Id() {
            return image4Id;
        }
        public int getYear() {
            return year;
        }
        public int getMonth() {
            return month;
        }
        public int getDay() {
            return day;
        }

        /**
         * 会員属性が配信対象に含まれるか
         */
        boolean matches(String[] filters) {
            // Each non-empty slot needs the member's value at the same index to equal one of its
            // comma-separated entries exactly, and one miss rejects the item. Example: targets[1]
            // "1,2" with filters {"30","2","",""} passes that slot.
            for (int i = 0; i < targets.length; i++) {
                if (targets[i].equals("")) {
                    continue;
                }
                // A null or short filters array gives null here, which equals no entry, so any
                // item that restricts this slot is excluded.
                String value = (filters != null && i < filters.length) ? filters[i] : null;
                boolean hit = false;
                // Entries are not trimmed, so "1, 2" holds " 2", which does not equal "2".
                for (String target : targets[i].split(",")) {
                    if (target.equals(value)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 解析中のリスト
     */
    private ArrayList<NewsItem> parsed = new ArrayList<NewsItem>();
    private ArrayList<NewsItem> filtered = new ArrayList<NewsItem>();
    private ArrayList<NewsItem> items = new ArrayList<NewsItem>();
    private ArrayList<NewsItem> importantItems = new ArrayList<NewsItem>();
    private NewsItem current;
    private String[] filters = null;

    /**
     * リスト追加時イベント
     */
    @Override
    protected void onOpenTag(String name) {
        // The item joins the list as soon as its root tag opens, so it stays even if later values
        // fail to parse.
        if (name.equals("root")) {
            current = new NewsItem();
            parsed.add(current);
        }
    }

    /**
     * リスト値代入時イベント
     */
    @Override
    protected void onValue(String tag, String name, String value) {
        // Values before the first root tag are dropped because current is null; the tag itself is
        // not checked, so any element's value can fill the current item.
        if (current == null || name == null || value == null) {
            return;
        }
        // A malformed number or date affects only that field, which keeps its previous value; the
        // other fields of the item still fill.
        try {
            if (name.equals("id")) {
                current.id = Integer.parseInt(value);
            } else if (name.equals("title")) {
                current.title = value;
            } else if (name.equals("summary")) {
                current.summary = value;
            } else if (name.equals("body")) {
                current.body = value;
            } else if (name.equals("link_text")) {
                current.linkText = value;
            } else if (name.equals("link_url")) {
                current.linkUrl = value;
            } else if (name.equals("image1_id")) {
                current.image1Id = Integer.parseInt(value);
            } else if (name.equals("image2_id")) {
                current.image2Id = Integer.parseInt(value);
            } else if (name.equals("image3_id")) {
                current.image3Id = Integer.parseInt(value);
            } else if (name.equals("image4_id")) {
                current.image4Id = Integer.parseInt(value);
            } else if (name.equals("important_flag")) {
                // Only the exact text "1" marks the item important.
                current.important = value.equals("1");
            } else if (name.equals("age")) {
                current.targets[0] = value;
            } else if (name.equals("gender")) {
                current.targets[1] = value;
            } else if (name.equals("jobs")) {
                current.targets[2] = value;
            } else if (name.equals("address")) {
                current.targets[3] = value;
            } else if (name.equals("created")) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value));
                current.time = calendar.getTimeInMillis();
                current.year = calendar.get(Calendar.YEAR);
                // Calendar's MONTH is 0-based, so March comes back as 2 and is stored as 3.
                current.month = calendar.get(Calendar.MONTH) + 1;
                current.day = calendar.get(Calendar.DAY_OF_MONTH);
            }
        } catch (NumberFormatException | ParseException e) {
        }
    }

    /**
     * 解析前に呼ぶ
     */
    public void reset() {
        parsed = new ArrayList<NewsItem>();
        // A new list instead of clear(), because after commit this same object is the displayed
        // items, and clearing it would empty what is on screen.
        filtered = new ArrayList<NewsItem>();
        current = null;
        filters = null;
    }

    /**
     * 解析結果を新しい順に並べる
     */
    public void prepare() {
        Collections.sort(parsed, new Comparator<NewsItem>() {
            @Override
            public int compare(NewsItem left, NewsItem right) {
                // Right before left gives descending time, newest first; Collections.sort is
                // stable, so equal times keep their parse order.
                return Long.compare(right.time, left.time);
            }
        });
    }

    /**
     * 会員属性(年齢、性別、職業、住所)
     */
    public void setFilters(String[] filters) {
        // Kept by reference in the order age, gender, jobs, address, matching the targets slots.
        this.filters = filters;
    }

    /**
     * 会員属性が配信対象に含まれるお知らせだけを残す
     */
    public void finish() {
        // Rebuilt from parsed on each call, so finish can run again after a new setFilters without
        // reparsing; calling it after prepare keeps the result newest first.
        filtered = new ArrayList<NewsItem>();
        for (NewsItem item : parsed) {
            if (item.matches(filters)) {
                filtered.add(item);
            }
        }
    }

    /**
     * 表示用リストを差し替える
     */
    public void commit() {
        // items takes the filtered list itself, and importantItems is rebuilt from it in the same
        // sorted order.
        items = filtered;
        importantItems = new ArrayList<NewsItem>();
        for (NewsItem item : items) {
            if (item.important) {
                importantItems.add(item);
            }
        }
    }

    public ArrayList<NewsItem> getItems() {
        return items;
    }

    public ArrayList<NewsItem> getImportantItems() {
        return importantItems;
    }

    public void release() {
        // Clears the scratch state and both displayed lists, so getItems stays empty until the
        // next commit.
        reset();
        items = new ArrayList<NewsItem>();
        importantItems = new ArrayList<NewsItem>();
    }
}
