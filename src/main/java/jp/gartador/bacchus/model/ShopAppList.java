/*
 * Parses a shop app list from XML. ShopAppList serves both as the container and as the type of
 * each entry. Every opening list tag appends a fresh ShopAppList, onValue fills the most recently
 * appended one, and paginator values go to the container's own page fields. total is never read
 * from the XML and is filled only through setTotal.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * 在籍店舗一覧取得の結果を保持するクラス
 * XMLを解析して取得した内容をクラスのプロパティに格納する
 *
 */
public class ShopAppList extends XmlResultParser {	
	private String dataName = "ShopAppInfoList";		// データ名
	private int total = 0;							// 件数
	private int id = 0;								// ID
	private String appName = "";					// アプリ名称
	private String industryType = "";				// 業種
	private int iconFilesId = 0;					// ファイルID
	private String appDetail = "";					// アプリ説明
	private String introductionUrl = "";			// ダウンロード情報
	private String shopCode = "";					// 店舗コード
	private int shopsId = 0;						// 店舗ID
	private String shopName = "";					// 店舗名
	private float latitude = 0;						// 緯度
	private float longitude = 0;					// 経度
	private String distance = "";					// 距離
	public String title = "";                       // ヘッダタイトル
	public int currentPage = 0;                     // 現在のページ番号
	public int nextPage = 0;                        // 次のページ番号

	/**
	 * 在籍店舗一覧取得で返される在籍店舗一覧クラス
	 */
	private ArrayList<ShopAppList> list = new ArrayList<ShopAppList>();

	/**
	 * 在籍店舗一覧取得実行前に、保持している在籍店舗一覧をクリアする
	 */
	public void clearList(){
		// Clearing before replacing also empties any list a caller obtained earlier from getList.
		if(this.list != null && this.list.size() != 0) {
			this.list.clear();
		}
		this.list = new ArrayList<ShopAppList>();
	}

	/**
	 * 在籍店舗一覧件数を格納する
	 * @param total 件数
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * (@link XMLResultParser)オーバーライド関数
	 * XML要素の開始タグを読み込んだときにコールバックされる
	 */
	@Override
	protected void onOpenTag(String tag) {
		// Each list element starts a new entry whose own list, total and page fields stay at their
		// defaults, so onValue always writes to the entry opened most recently.
		if (tag.equals("list")){
			this.list.add(new ShopAppList());
		}
	}

	/**
	 * (@link XMLResultParser)オーバーライド関数
	 * XML要素を読み込むたびにコールバックされる
	 */
	@Override
	protected void onValue(String tag,String name,String value) {
		
		if (tag.equals("list")) {
			// Values under a list tag that arrive before any list tag has opened are dropped
			// instead of throwing.
			if (this.list.size() <= 0) return;
			
			ShopAppList item = this.list.get(this.list.size() - 1);
			
			if(name.equals("id")){
				// id, icon_files_id, shops_id, latitude and longitude are converted with valueOf,
				// so a non-numeric value throws NumberFormatException out of onValue.
				item.id = Integer.valueOf(value);
			} else if(name.equals("app_name")){
				item.appName = value;
			} else if(name.equals("industry_type")){
				item.industryType = value;
			} else if(name.equals("icon_files_id")){
				item.iconFilesId = Integer.valueOf(value);
			} else if(name.equals("app_detail")){
				item.appDetail = value;
			} else if(name.equals("introduction_url")){
				item.introductionUrl = value;
			} else if(name.equals("shops_id")){
				item.shopsId = Integer.valueOf(value);
			} else if(name.equals("shop_name")){
				item.shopName = value;
			} else if(name.equals("shop_code")){
				item.shopCode = value;
			} else if(name.equals("latitude")){
				item.latitude = Float.valueOf(value);
			} else if(name.equals("longitude")){
				item.longitude = Float.valueOf(value);
			} else if(name.equals("distance")){
				item.distance = value;
			}
		} else if (tag.equals("paginator")) {
            // Values under paginator are written to this object itself. getCurrentPage and
            // getNextPage are therefore read from the container, while the per-shop getters are
            // read from entries of getList.
            if(name.equals("current")){
                this.currentPage = Integer.valueOf(value);
            } else if(name.equals("next")){
                this.nextPage = Integer.valueOf(value);
            }
        }

	}
	
	/**
	 * (@link XMLResultParser)オーバーライド関数
	 * XML要素を閉じた時にコールバックされる
	 */
	@Override
	protected void onCloseTag(String tag) {
	}
	
	/**
	 * 件数を取得する
	 * @return 件数
	 */
	public int getTotal(){
		// Stays 0 unless setTotal was called; parsing never changes it.
		return this.total;
	}
	
	/**
	 * IDを取得する
	 * @return ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * アプリ名称を取得する
	 * @return アプリ名称
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * 業種を取得する
	 * @return 業種
	 */
	public String getIndustryType() {
		return industryType;
	}

	/**
	 * ファイルIDを取得する
	 * @return ファイルID
	 */
	public int getIconFilesId() {
		return iconFilesId;
	}

	/**
	 * アプリ説明を取得する
	 * @return アプリ説明
	 */
	public String getAppDetail() {
		return appDetail;
	}

	/**
	 * ダウンロード情報を取得する
	 * @return ダウンロード情報
	 */
	public String getIntroductionUrl() {
		return introductionUrl;
	}

	/**
	 * 店舗コードを取得する
	 * @return 店舗コード
	 */
	public String getShopCode() {
		return shopCode;
	}
	
	/**
	 * 距離を取得する
	 * @return 距離
	 */
	public String getDistance() {
		return distance;
	}

	/**
	 * 現在のページ番号を取得する
	 * @return 現在のページ番号
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * 次のページ番号を取得する
	 * @return 次のページ番号
	 */
	public int getNextPage() {
		// Stays 0 when the response carried no next element under paginator.
		return nextPage;
	}

	/**
	 * 在籍店舗一覧を取得する
	 * @return 在籍店舗一覧
	 */
	public ArrayList<ShopAppList> getList() {
		return list;
	}
}
