/*
 * Holds one demo shop's details as mutable fields, each read and written through a matching getter
 * and setter, plus an optional nested list of further DemoShopRecord entries and a current page
 * number. The record is Serializable, so the nested list is serialized along with it. The nested
 * list stays null until resetShopList first creates it. getShopDataOmise2List returns that same
 * list object, so callers fill it in place.
 */
package jp.gartador.bacchus.model;

import java.io.Serializable;
import java.util.ArrayList;

//  デモ用の店舗情報データ

public class DemoShopRecord implements Serializable  {
	private int ID = 0;
	private String SHOP_NAME = "";
	private String ADDRESS = "";
	/**
	 * Stored as float: near a longitude of 139 neighbouring float values are about 0.000015
	 * degrees apart, so any finer precision in the input is lost.
	 */
	private float LATITUDE = 0;
	private float LONGITUDE = 0;
	private String COMPANY_NAME = "";
	private String ID_CATEGORY = "";
	private String TEXT_EXPLAIN = "";
	private String URL = "";
	private String PHONE_NUMBER = "";
	private String WORK_TIME = "";
	private String DAY_OFF = "";
	private String IMAGE1 = "";
	private String IMAGE2 = "";
	private String IMAGE3 = "";
	private String IMAGE4 = "";
	private String APP_ICON = "";
	private int APP_ID = 0;
	private String SHOP_CODE = "";
	private String KEYWORD = "";
	private String DEMO_APP = "";
	/**
	 * Null until resetShopList runs, so callers of getShopDataOmise2List must handle null before
	 * the first reset.
	 */
	private ArrayList<DemoShopRecord> SHOP_DATA_OMISE_2_LIST = null;
	/**
	 * Only read and written through getCurrentPage and setCurrentPage; nothing in this class
	 * advances it.
	 */
	private int currentPage = 0;
	private int nextPage = 0;

	public int getId() { return this.ID; }
	public void setId(int id) { this.ID = id; }

	public String getShopName() { return this.SHOP_NAME; }

	public void setShopName(String name) { this.SHOP_NAME = name; }

	public String getAddress() { return this.ADDRESS; }

	public void setAddress(String address) { this.ADDRESS = address; }

	public float getLatitude() { return this.LATITUDE; }

	public void setLatitude(float latitude) { this.LATITUDE = latitude; }

	public float getLongitude() { return this.LONGITUDE; }

	public void setLongitude(float longitude) { this.LONGITUDE = longitude; }

	public String getCompanyName() { return this.COMPANY_NAME; }

	public void setCompanyName(String companyName) { this.COMPANY_NAME = companyName; }

	public String getIdCategory() { return this.ID_CATEGORY; }

	public void setIdCategory(String idCategory) { this.ID_CATEGORY = idCategory; }

	public String getTextExplain() { return this.TEXT_EXPLAIN; }

	public void setTextExplain(String textExplain) { this.TEXT_EXPLAIN = textExplain; }

	public String getUrl() { return this.URL; }

	public void setUrl(String URL) { this.URL = URL; }

	public String getPhoneNumber() { return this.PHONE_NUMBER; }

	public void setPhoneNumber(String phoneNumber) { this.PHONE_NUMBER = phoneNumber; }

	public String getWorkTime() { return this.WORK_TIME; }

	public void setWorkTime(String workTime) { this.WORK_TIME = workTime; }

	public String getDayOff() { return this.DAY_OFF; }

	public void setDayOff(String dayOff) { this.DAY_OFF = dayOff; }

	public String getImage1() { return this.IMAGE1; }

	public void setImage1(String image1) { this.IMAGE1 = image1; }

	public String getImage2() { return this.IMAGE2; }

	public void setImage2(String image2) { this.IMAGE2 = image2; }

	public String getImage3() { return this.IMAGE3; }

	public void setImage3(String image3) { this.IMAGE3 = image3; }

	public String getImage4() { return this.IMAGE4; }

	public void setImage4(String image4) { this.IMAGE4 = image4; }

	public String getAppIcon() { return this.APP_ICON; }

	public void setAppIcon(String appIcon) { this.APP_ICON = appIcon; }

	public int getAppId() { return this.APP_ID; }

	public void setAppId(int appId) { this.APP_ID = appId; }

	public String getShopCode() { return this.SHOP_CODE; }

	public void setShopCode(String shopCode) { this.SHOP_CODE = shopCode; }

	public String getKeyword() { return this.KEYWORD; }

	public void setKeyword(String keyword) { this.KEYWORD = keyword; }

	public String getDemoApp() { return this.DEMO_APP; }
	public void setDemoApp(String demo_app) { this.DEMO_APP = demo_app; }

	public ArrayList<DemoShopRecord> getShopDataOmise2List() { return this.SHOP_DATA_OMISE_2_LIST; }

	public int getCurrentPage() { return this.currentPage; }

	public void setCurrentPage(int currentPage) { this.currentPage = currentPage; }

	/**
	 * The field always ends up non-null and empty. A non-empty list is cleared in place, so anyone
	 * still holding it from getShopDataOmise2List sees it empty. A null or already empty list is
	 * replaced by a new ArrayList, so an earlier holder of the empty list keeps a separate object.
	 */
	public void resetShopList() {
		if (this.SHOP_DATA_OMISE_2_LIST != null && this.SHOP_DATA_OMISE_2_LIST.size() > 0) {
			this.SHOP_DATA_OMISE_2_LIST.clear();
		} else {
			this.SHOP_DATA_OMISE_2_LIST = new ArrayList<DemoShopRecord>();
		}
	}
}
