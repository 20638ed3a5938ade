/*
 * Parses a shop-list XML response into ShopListData children, then lets callers look up shops by
 * id, read per-shop JSON extension values and order the list by distance. An opening 'shop' tag
 * appends an empty child. Each value under base tag 'shop' fills that last-appended child by tag
 * name. Distances are not computed here: callers set each child's distance with setDistance, and
 * sortByDistance then orders the list nearest first.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * アプリ内のデーターを保持するクラス
 */
public class ShopListData extends XmlResultParser {
	private String dataTag = "ShopCategoryData";

	private boolean enabled = false;	// 有効フラグ
	private int id = 0;					// 店舗ID
	private String shopName = "";		// 店舗名
	private int categoryId = 0;			// 種別ID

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
	private float latitude = 0;			// 緯度
	private float longitude = 0;		// 経度
	/**
	 * Written only through setDistance, in whatever unit the caller supplies; it is the primary
	 * sort key for sortByDistance.
	 */
	private double distance = 0;		// 現在位置との距離

	// 最初に表示する場所を指定
	private boolean firstShopFlag = false;
	private String reservationUrl = "";
	private boolean reservationFlag;

	private JSONObject extension = null;

	private ArrayList<ShopListData> shops = new ArrayList<ShopListData>();

	public JSONObject getExtension() {
		return extension;
	}

	/**
	 * Unlike resetShops, this leaves shops null, so getShop, sortByDistance and parsing throw
	 * NullPointerException until resetShops is called.
	 */
	public void clearShops() {
		if(shops != null) {
			shops.clear();
			shops = null;
		}
	}

	/**
	 * Returns null when no shop has the id, the shop has no extension, the key is missing or holds
	 * JSON null, or getString throws JSONException. Otherwise it returns the string stored under
	 * the key.
	 */
	public String getShopExtension(int shopId, String key) {
		ShopListData m = getShop(shopId);
		if(m == null) { return null; }
		JSONObject ext = m.getExtension();
		String value = null;
		if(ext != null && !ext.isNull(key)) {
			try {
				value = ext.getString(key);
			} catch ( JSONException e) {

			}
		}
		return value;
	}

	public ShopListData getShop(int shopId) {
		// The root is checked first, so with an unset root id of 0, getShop(0) returns this object
		// rather than any child. Among children, the first match in list order wins.
		if(this.id == shopId) { return this; }
		for( ShopListData shop : this.shops ) {
			if(shop.getId() == shopId) { return shop; }
		}
		return null;
	}
	public void resetShops() {
		if(shops != null && shops.size() != 0) {
			shops.clear();
		}
		shops = new ArrayList<>();
	}

	public void setDistance(double distance) { this.distance = distance; }
	public int getId() { return this.id; }
	public String getName() { return this.shopName; }
	public int getCategoryId() { return this.categoryId; }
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
	public boolean getFirstShopFlag() { return this.firstShopFlag; }
	public String getReservationUrl() { return this.reservationUrl; }
	public boolean isReservationFlag() { return reservationFlag; }
	public float getLongitude() { return this.longitude; }
	public double getDistance() { return this.distance; }
	public ArrayList<ShopListData> getShops() { return this.shops; }

	class DistanceComparator implements Comparator {
		ArrayList<ShopListData> shops;

		public DistanceComparator(ArrayList<ShopListData> list) {
			this.shops = list;
		}
		public int compareDistance(ShopListData lhs, ShopListData rhs) {
			if(lhs.distance == rhs.distance) {
				// Equal distances fall back to id, larger id first. For ids 3 and 7 at the same
				// distance, the result is 7 - 3 = 4, so 3 sorts after 7.
				return rhs.id - lhs.id;
			} else if(lhs.distance - rhs.distance > 0) {
				return 1;
			} else {
				return -1;
			}
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareDistance((ShopListData)o1, (ShopListData)o2);
		}
	};
	public void sortByDistance() {
		// Lists of 0 or 1 entries are left untouched. The sort reorders shops in place, so a list
		// obtained earlier from getShops sees the new order.
		if(shops.size() <= 1) { return; }
		DistanceComparator comp = new DistanceComparator(shops);
		Collections.sort(shops, comp);
	}

	// XML解析用処理
	@Override
	protected void onOpenTag(String arg) {
		if( arg.equals("shop") ) {
			ShopListData shopData = new ShopListData();
			shops.add(shopData);
		}
	}
	@Override
	protected void onValue(String baseTag, String tag, String val) {
		if( baseTag.equals("shop") ) {
			// A value seen before any 'shop' opening tag is dropped, because there is no entry to
			// fill.
			if(shops.size() <= 0) { return; }
			ShopListData shopData = shops.get(shops.size() - 1);

			if( tag.equals("id") ) {
				// This id and category_id both go through Integer.valueOf, which throws
				// NumberFormatException for non-numeric text.
				shopData.id = Integer.valueOf(val);
			}
			else if( tag.equals("shop_name") ) {
				shopData.shopName = val;
			}
			else if( tag.equals("category_id") ) {
				shopData.categoryId = Integer.valueOf(val);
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
				shopData.latitude = Float.valueOf(val);
			}
			else if( tag.equals("longitude") ) {
				shopData.longitude = Float.valueOf(val);
			}
			else if( tag.equals("shop_image_id") ) {
				shopData.imageId = val;
			}
			else if( tag.equals("top_image_link") ) {
				shopData.topImageLink = val;
				// URLに'https://'を付加する
				if (shopData.topImageLink.contains("http")) {}
				else {
					shopData.topImageLink = "https://" + val;
				}
			}
			else if (tag.equals("first_shop_flag")) {
				// Only the exact string '1' gives true; '0', 'true' or ' 1' all give false.
				shopData.firstShopFlag = val.equals("1");
			}
			else if (tag.equals("shop_reservation_url")) {
				shopData.reservationUrl = val;
			}
			else if (tag.equals("shop_reservation_flag")) {
				// Follows the same exact-'1' rule as first_shop_flag.
				shopData.reservationFlag = val.equals("1");
			}
			// JSON形式のデータをパースして保存する
			else if (tag.equals("shop_extension")) {
				// Null or empty values are skipped, and malformed JSON is swallowed, leaving
				// extension null; getShopExtension then returns null for that shop.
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
}
