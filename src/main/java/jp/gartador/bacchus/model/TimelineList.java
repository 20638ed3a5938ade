/*
 * Builds timeline items from XML callbacks and orders them for display. XmlResultParser calls
 * onOpenTag, which starts a new item on each root element and makes it current, and onValue, which
 * fills the current item whatever tag encloses the value. load then replaces any earlier install
 * entry with a fresh one dated from the user's install date and sorts the items, install entry
 * first. release drops the context and the list; load or clear builds a new list afterwards.
 */
package jp.gartador.bacchus.model;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * タイムライン情報のリスト
 *
 */
public class TimelineList extends XmlResultParser {

    private final String listName = "TimeLineDataList";

    private ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
    /**
     * Item that onValue writes to; null until the first root element opens, so a root element must
     * open before any value arrives.
     */
    private TimelineItem current;

    private Context context;

    /**
     * コンストラクタ
     */
    public TimelineList(Context context) {
        this.context = context;
    }

     /**
     * タイムライン情報の項目
     *
     */
    public class TimelineItem{
        private int id;
        private String content;
        private Date reserveDate;
        private int image1Id;
        private int image2Id;
        private int image3Id;
        private int image4Id;
        private String author;

        public int getId(){
            return id;
        }

        public String getContent(){
            return content;
        }
        public Date getReserveDate(){
            return reserveDate;
        }
        public int getImage1Id(){
            return image1Id;
        }
        public int getImage2Id(){
            return image2Id;
        }
        public int getImage3Id(){
            return image3Id;
        }
        public int getImage4Id(){
            return image4Id;
        }
        public String getAuthor(){
            return author;
        }
    }

    /**
     * リスト追加時イベント
     * @param currentTagName : タグ
     */
    @Override
    protected void onOpenTag(String currentTagName) {
        if(currentTagName.equals("root")){
            this.items.add(new TimelineItem());
            this.current = this.items.get(this.items.size() - 1);
        }
    }

    /**
     * リスト値代入時イベント
     *
     * @param currentTagName : タグ
     * @param name : 項目名
     * @param value : ノードに設定された値
     */
    @Override
    protected void onValue(String currentTagName, String name, String value) {
        // Values without a name or text are ignored; all others apply to current regardless of
        // currentTagName.
        if(name == null || value == null){
            return;
        }


        if(name.equals("id")){
            this.current.id = Integer.valueOf(value);
        }
        else if(name.equals("content")){
            this.current.content = value;
        }
        else if(name.equals("author")){
            this.current.author = value;
        }
        else if(name.equals("reserve_date")){
            // The date is parsed as yyyy-MM-dd, formatted with a pattern picked from the default
            // locale string, then parsed back with that same pattern: locales containing "ja" or
            // equal to zh_TW or yo use yyyy-MM-dd, those containing "th" or "vi" use dd-MM-yyyy,
            // and all others, such as en_US, use MM-dd-yyyy.
            SimpleDateFormat etfm = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;

            try {
                date = etfm.parse(value);
            } catch (ParseException e) {
            }
            String afterStr;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                afterStr= new SimpleDateFormat("yyyy-MM-dd").format(date);
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                afterStr= new SimpleDateFormat("dd-MM-yyyy").format(date);
            }else{
                afterStr= new SimpleDateFormat("MM-dd-yyyy").format(date);
            }

            // This chain must match the one above, or the string would be read with a different
            // pattern than it was written with.
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                this.current.reserveDate = CommonUtils.parseDate(afterStr, "yyyy-MM-dd");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                this.current.reserveDate = CommonUtils.parseDate(afterStr, "dd-MM-yyyy");
            }else{
                this.current.reserveDate = CommonUtils.parseDate(afterStr, "MM-dd-yyyy");
            }

        }
        else if(name.equals("image1_id")){
            this.current.image1Id = Integer.valueOf(value);
        }
        else if(name.equals("image2_id")){
            this.current.image2Id = Integer.valueOf(value);
        }
        else if(name.equals("image3_id")){
            this.current.image3Id = Integer.valueOf(value);
        }
        else if(name.equals("image4_id")){
            this.current.image4Id = Integer.valueOf(value);
        }
    }

    /**
     * 削除された項目を削除
     */
    public void removeDeleted(){
        // Keeps the order of surviving items; the old list object is cleared, so earlier
        // references from getItems end up empty.
        ArrayList<TimelineItem> nonDeleted = new ArrayList<TimelineItem>();
        for(TimelineItem t : this.items){
            //画像1がなければ未使用データ
            if(t.image1Id == -1){
                continue;
            }
            nonDeleted.add(t);
        }
        this.items.clear();
        this.items = nonDeleted;
    }

    /**
     * Recreates the list if release left it null, then adds the install entry before sorting so it
     * can take first place.
     */
    public void load(){
        TimelineComparator tc;
        if(items == null){
            items = new ArrayList<TimelineItem>();
        }
        addInstallEntry();
        //ソートする
        if(items.size() > 1) {
            tc = new TimelineComparator(items);
            Collections.sort(items, tc);
        }


    }

    public ArrayList<TimelineItem> getItems(){
        return this.items;
    }

    /**
     * Without a context the label is empty, so an item with empty content is the one replaced.
     */
    private void addInstallEntry(){
        String name = "";
        TimelineItem target;
        if(context != null) {
            name = context.getResources().getString(R.string.timeline_install_txt);
        }
        for(TimelineItem i : items){
            if(name.equals(i.content)){
                // Only the first match is removed; the break ends the loop because continuing the
                // for-each after a removal could throw ConcurrentModificationException.
                items.remove(i);
                break;
            }
        }
        //インストール時の項目を設定
        target = new TimelineItem();
        target.id = 0;
        target.reserveDate= RootActivityImpl.userInfo.getInstallDate();
        target.content = name;
        target.image1Id = 0;
        target.image2Id = 0;
        target.image3Id = 0;
        target.image4Id = 0;
        target.author = "user";
        items.add(target);
    }

    public void release(){
        context = null;
        if (items != null){
            items.clear();
            items = null;
        }
        current = null;
    }

    public void clear(){
        if(items != null && items.size() != 0) {
            items.clear();
        }
        items = new ArrayList<TimelineItem>();
    }

    /**
     * タイムラインデータ比較 class
     */
    class TimelineComparator implements Comparator {
        ArrayList<TimelineItem> items;
        public TimelineComparator(ArrayList<TimelineItem> items){
            this.items = items;

        }

        @Override
        public int compare(Object src, Object des){
            return compareItems((TimelineItem)src, (TimelineItem)des);
        }

        /**
         * Loads the install label on every comparison, so it matches the text addInstallEntry used
         * as long as the context is unchanged.
         */
        int compareItems(TimelineItem src, TimelineItem des){
            String name = "";
            if(context != null) {
                name = context.getResources().getString(R.string.timeline_install_txt);
            }

            // The install entry always sorts first; other items go by ascending reserveDate. Equal
            // dates return 0, and a null reserveDate throws.
            if(name.equals(src.content)){
                return name.equals(des.content) ? 0 : -1;
            }
            else if(name.equals(des.content)){
                return 1;
            }

            return src.reserveDate.compareTo(des.reserveDate);
        }

    }

}
