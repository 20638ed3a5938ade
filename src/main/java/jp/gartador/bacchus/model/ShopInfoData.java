/*
 * Parses a shop-detail XML response into a list of ShopInfoData children, then can copy one
 * child's values onto itself. An opening 'shops' tag appends a new empty child. Each value
 * reported with base tag 'shops' is routed by its tag name into that last-appended child. After
 * parsing, copyFromLast copies the newest child onto this object so it can be read directly, and
 * reverseShops flips the child order. release drops the list, after which resetShops must be
 * called before parsing again.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * アプリ内のデーターを保持するクラス
 */
public class ShopInfoData extends XmlResultParser {
    private String dataTag = "ShopInfoData";

    /**
     * Overwritten by every onValue call, including calls for base tags other than 'shops', so it
     * holds only the base tag of the latest value.
     */
    private String currentTag;	// 現在処理中のタグ

    private boolean enabled = false;	// 有効フラグ
    private int id = 0;					// 店舗ID
    private String name = "";			// 店舗名
    private String explain = "";		// 説明
    private String zip = "";			// 郵便番号
    private String address = "";		// 住所
    private String tel = "";			// 電話番号
    private String openHours = "";		// 営業時間
    private String holiday = "";		// 定休日
    private String url = "";			// ホームページ
    private String email = "";			// メールアドレス
    private String lineId = "";			// LINEのID
    private String twitterUrl = "";		// TwitterのURL
    private String facebookUrl = "";	// FacebookのURL
    private String blogUrl = "";		// ブログのURL

    private String imageId = "";		// メイン画像ID
    private String topImageLink = "";	// サムネイル画像URL
    private float latitude = 0.0f;		// 緯度
    private float longitude = 0.0f;		// 経度
    private String categoryId = "";
    private String branchFlag = "";		// 支店フラグ

    /**
     * Set only from a 'shop_extension' value that parses as a JSON object; otherwise it stays
     * null.
     */
    private JSONObject extension = null;

    private ArrayList<ShopInfoData> shops = new ArrayList<ShopInfoData>();

    /**
     * The old list is cleared in place before being replaced, so a list returned earlier by
     * getShops is emptied too. The field always ends up non-null and empty, even after release.
     */
    public void resetShops() {
        if(shops != null && shops.size() != 0) {
            shops.clear();
        }
        shops = new ArrayList<>();
    }
    public int getId() { return this.id; }
    public String getName() { return this.name; }
    public String getExplain() { return this.explain; }
    public String getZip() { return this.zip; }
    public String getAddress() { return this.address; }
    public String getTel() { return this.tel; }
    public String getOpenHours() { return this.openHours; }
    public String getHoliday() { return this.holiday; }
    public String getUrl() { return this.url; }
    public String getEmail() { return this.email; }
    public String getLineId() { return this.lineId; }
    public String getTwitterUrl() { return this.twitterUrl; }
    public String getFacebookUrl() { return this.facebookUrl; }
    public String getBlogUrl() { return this.blogUrl; }
    public String getImageId() { return this.imageId; }
    public String getTopImageLink() { return this.topImageLink; }
    public float getLatitude() { return this.latitude; }
    public float getLongitude() { return this.longitude; }
    public ArrayList<ShopInfoData> getShops() { return this.shops; }
    public String getCategoryId() { return this.categoryId; }
    public String getBranchFlag() { return this.branchFlag; }

    // XML解析用処理
    @Override
    protected void onOpenTag(String arg) {
        if( arg.equals("shops") ) {
            ShopInfoData shopData = new ShopInfoData();
            shops.add(shopData);
        }
    }
    @Override
    protected void onValue(String baseTag, String tag, String val) {
        currentTag = baseTag;
        if( baseTag.equals("shops") ) {
            // A value that arrives before any 'shops' opening tag has no entry to fill and is
            // dropped.
            if(shops.size() <= 0) { return; }
            ShopInfoData shopData = shops.get(shops.size() - 1);

            if( tag.equals("id") ) {
                // Integer.valueOf throws NumberFormatException for non-numeric text. Nothing here
                // catches it, so it propagates out of the parse callback.
                shopData.id = Integer.valueOf(val);
            }
            else if( tag.equals("shop_name") ) {
                shopData.name = val;
            }
            else if( tag.equals("shop_url") ) {
                shopData.url = val;
            }
            else if( tag.equals("shop_zip") ) {
                shopData.zip = val;
            }
            else if( tag.equals("shop_email") ) {
                shopData.email = val;
            }
            else if( tag.equals("shop_address") ) {
                shopData.address = val;
            }
            else if (tag.equals("shop_tel")) {
                shopData.tel = val;
            }
            else if (tag.equals("shop_open_hours")) {
                shopData.openHours = val;
            }
            else if (tag.equals("shop_holiday")) {
                shopData.holiday = val;
            }
            else if (tag.equals("shop_blog_url")) {
                shopData.blogUrl = val;
            }
            else if (tag.equals("shop_line_id")) {
                shopData.lineId = val;
            }
            else if (tag.equals("shop_twitter_url")) {
                shopData.twitterUrl = val;
            }
            else if (tag.equals("shop_facebook_url")) {
                shopData.facebookUrl = val;
            }
            else if( tag.equals("shop_explain") ) {
                shopData.explain = val;
            }
            else if( tag.equals("latitude") ) {
                // Float.valueOf accepts text such as '35.68' or '1e2' and throws
                // NumberFormatException for anything else, just as the id conversion does.
                shopData.latitude = Float.valueOf(val);
            }
            else if( tag.equals("longitude") ) {
                shopData.longitude = Float.valueOf(val);
            }
            else if( tag.equals("image_id") ) {
                shopData.imageId = val;
            }
            else if( tag.equals("top_image_link") ) {
                shopData.topImageLink = val;
            }
            else if( tag.equals("category_id") ) {
                shopData.categoryId = val;
            }
            else if( tag.equals("branch_flag") ) {
                shopData.branchFlag = val;
            }
            else if (tag.equals("shop_extension")) {
                // Null or empty values are skipped. Text that is not valid JSON is swallowed by
                // the empty catch, leaving extension as it was, normally null.
                if(val != null && val.length() > 0) {
                    try {
                        shopData.extension = new JSONObject(val);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }
    @Override
    protected void onCloseTag(String arg) {
    }

    /**
     * 最後に追加した店舗データを現在のオブジェクトにコピー
     */
    public void copyFromLast() {
        // Needs at least one parsed shop; with an empty list, get(-1) throws
        // IndexOutOfBoundsException. categoryId, branchFlag and extension are not copied, so they
        // keep this object's own values.
        ShopInfoData shopData = shops.get(shops.size() - 1);

        id = shopData.id;
        name = shopData.name;
        explain = shopData.explain;
        zip = shopData.zip;
        address = shopData.address;
        tel = shopData.tel;
        openHours = shopData.openHours;
        holiday = shopData.holiday;
        url = shopData.url;
        email = shopData.email;
        lineId = shopData.lineId;
        twitterUrl = shopData.twitterUrl;
        facebookUrl = shopData.facebookUrl;
        blogUrl = shopData.blogUrl;
        imageId = shopData.imageId;
        topImageLink = shopData.topImageLink;
        latitude = shopData.latitude;
        longitude = shopData.longitude;
    }
    /**
     * 店舗リストの順番を逆順にする
     */
    public void reverseShops() {
        if(shops.size() < 2) {return;}
        ArrayList<ShopInfoData> reverseShops = new ArrayList<>();
        // Starting the iterator at index size and stepping back with previous visits entries from
        // last to first, so [A, B, C] becomes [C, B, A].
        for(ListIterator li = shops.listIterator(shops.size()); li.hasPrevious(); ) {
            reverseShops.add((ShopInfoData) li.previous());
        }
        // Clearing the old list before the swap empties any list a caller got earlier from
        // getShops; afterwards only the new list holds the entries.
        this.shops.clear();
        this.shops = null;
        this.shops = reverseShops;
    }

    /**
     * Afterwards shops is null, so onOpenTag, onValue for 'shops', copyFromLast and reverseShops
     * throw until resetShops is called.
     */
    public void release() {
        extension = null;
        if(shops != null) {
            shops.clear();
            shops = null;
        }
    }
}
