/*
 * Stores shop records in a single SQLite table named shops and loads query results into one
 * in-memory list that callers read afterwards. queryShops (through searchShops and
 * loadNearbyShops) and loadShopsByCodes (through refreshShopsByCodes) each replace that list's
 * contents. getShops and getLimitedShops only read the list, so a load must run before them.
 * getShop, insertShop, hasShop and updateShop work on single rows and leave the list untouched.
 * onCreate and onUpgrade both rebuild the table from scratch, so an upgrade discards every stored
 * row.
 */
package jp.gartador.bacchus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.DemoShopRecord;

public class ShopDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Passed to the superclass as the schema version; raising it makes SQLiteOpenHelper call
	 * onUpgrade on existing installs, which drops and recreates the table and loses all stored
	 * shops.
	 */
	private static int DB_VERSION = 3; //データベースバージョン
	/**
	 * These names drive the CREATE TABLE statement, every SELECT column list, every ContentValues
	 * key and every cursor lookup, so renaming a field value renames the column everywhere it is
	 * referenced through the field. The WHERE clauses in queryShops and loadShopsByCodes spell
	 * shop_code, shop_name, address, keyword and demo_app literally, so those must be edited by
	 * hand as well.
	 */
	private String idColumn = "id";
	private String shopNameColumn = "shop_name"; //店名
	private String addressColumn = "address"; //住所
	private String latitudeColumn = "latitude"; //緯度
	private String longitudeColumn = "longitude"; //経度
	private String companyNameColumn = "company_name"; //企業名
	private String categoryIdColumn = "id_category"; //カテゴリーID
	private String textExplainColumn = "text_explain"; //テキスト説明
	private String urlColumn = "url"; //URL
	private String phoneNumberColumn = "phone_number"; //電話番号
	private String workTimeColumn = "work_time"; //営業時間
	private String dayOffColumn = "day_off"; //休日
	private String image1Column = "image1"; //画像1
	private String image2Column = "image2"; //画像2
	private String image3Column = "image3"; //画像3
	private String image4Column = "image4"; //画像4
	private String appIconColumn = "app_icon"; //アプリアイコン
	private String appIdColumn = "app_id"; //アプリID
	private String shopCodeColumn = "shop_code"; //店コード
	private String keywordColumn = "keyword"; //キーワード
	private String demoAppColumn = "demo_app"; //デモアプリ

	/**
	 * Shared result list filled by queryShops and loadShopsByCodes; getShops hands out this same
	 * instance, so a holder sees later loads except after the early return in queryShops, which
	 * assigns a new list.
	 */
	private ArrayList<DemoShopRecord> shops;
	private Context context;
	RootActivityImpl activity;

	public ShopDatabaseHelper(Context context) {
		super(context, "shop_db", null, DB_VERSION);
		this.shops = new ArrayList<>();
		this.context = context;

		// The cast requires the context to be a RootActivityImpl; any other context throws
		// ClassCastException when the helper is constructed.
		this.activity = (RootActivityImpl) context;
	}


	/**
	 * Reads matching rows into shops, nearest first. ido is compared with the latitude column and
	 * keido with the longitude column. The SQL orders rows roughly by distance. The optional
	 * category filter then runs in memory, and a final sort by true distance decides the order
	 * callers see. Both callers pass nowPage and limit as 0, so they get no row limit.
	 */
	private void queryShops(double ido, double keido, String word, String categoryString, int nowPage, int limit) {
		SQLiteDatabase db = this.getReadableDatabase();
		StringBuilder queryText = new StringBuilder();
		String[] selectionArgs = null;
		queryText.append("select" + " ");
		queryText.append(this.idColumn + ",");
		queryText.append(this.shopNameColumn + ",");
		queryText.append(this.addressColumn + ",");
		queryText.append(this.latitudeColumn + ",");
		queryText.append(this.longitudeColumn + ",");
		queryText.append(this.companyNameColumn + ",");
		queryText.append(this.categoryIdColumn + ",");
		queryText.append(this.textExplainColumn + ",");
		queryText.append(this.urlColumn + ",");
		queryText.append(this.phoneNumberColumn + ",");
		queryText.append(this.workTimeColumn + ",");
		queryText.append(this.dayOffColumn + ",");
		queryText.append(this.image1Column + ",");
		queryText.append(this.image2Column + ",");
		queryText.append(this.image3Column + ",");
		queryText.append(this.image4Column + ",");
		queryText.append(this.appIconColumn + ",");
		queryText.append(this.appIdColumn + ",");
		queryText.append(this.shopCodeColumn + ",");
		queryText.append(this.keywordColumn + ",");
		queryText.append(this.demoAppColumn);
		queryText.append(" ");
		queryText.append("from" + " ");
		queryText.append("shops" + " ");
		// Only a non-null word adds a WHERE clause; an empty word still adds it, and '%' || '' ||
		// '%' then matches every non-demo row whose searched columns are not null.
		if (word != null) {
			queryText.append(" " + "where" + " ");
		}

		if (word != null) {
			//店舗コード,店名,住所,キーワード検索

			//"%"を含む検索ワードは結果なしで返す
			if( (word.startsWith("%") == true) ||
			(word.endsWith("%") == true) ||
			(word.contains("%") == true)
			){
				// Any word containing % anywhere returns an empty list before the query runs, so
				// the category filter and the sort are skipped too.
				shops = new ArrayList<DemoShopRecord>();
				return;
			}
			//店舗コード検索
			queryText.append("((shop_code like " + "'%' || ? || '%' and (demo_app like '0' or demo_app like ''))" + " ");
			//完全一致も取得
			queryText.append("or shop_code like ?) ");
			//店名
			queryText.append("or (shop_name like '%' || ? || '%' and (demo_app like '0' or demo_app like ''))" + " ");
			//住所
			queryText.append("or (address like '%' || ? || '%' and (demo_app like '0' or demo_app like ''))" + " ");
			//キーワード
			queryText.append("or (keyword like '%' || ? || '%' and (demo_app like '0' or demo_app like ''))" + " ");
			// Five placeholders, each bound to word: partial shop_code, exact shop_code,
			// shop_name, address and keyword. Only the exact shop_code branch is not limited to
			// demo_app '0' or empty, so a demo shop can match here; searchShops removes it
			// afterwards, loadNearbyShops keeps it.
			selectionArgs = new String[] { word, word, word, word, word };
		}

		// The ordering key is the squared difference in degrees, with no metre conversion. For
		// example, ido 35.0 and keido 139.0 against a row at 35.1, 139.2 gives 0.01 + 0.04 = 0.05.
		// The coordinates are written into the SQL text as Java double strings.
		queryText.append("order by" + " ");

		//距離が近い順
		queryText.append("(((" + this.latitudeColumn + "-" + "(" + ido + ")" + ")*(" + this.latitudeColumn + "-" + "(" + ido + ")" + "))+(("
				+ this.longitudeColumn + "-" + "(" + keido + ")" + ")*(" + this.longitudeColumn + "-" + "(" + keido + ")" + ")))" + " ");

		queryText.append("asc ");

		//ページ数分だけ取得する
		if (limit > 0 && nowPage > 0) {
			// The limit is cumulative, not one page: limit 20 with nowPage 3 yields up to 60 rows,
			// pages 1 to 3 together.
			queryText.append("limit" + " ");
			queryText.append(limit * nowPage);
		}

		Cursor cursor = db.rawQuery(queryText.toString(), selectionArgs);

		// Clears the previous load so the list holds only this query's rows.
		if (shops.size() > 0) {
			shops.clear();
		}

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Each row appends an empty record and then fills the last element, so the setters
				// below always target the row just read.
				shops.add(new DemoShopRecord());
				//店舗情報を格納
				shops.get(shops.size() - 1).setId(cursor.getInt(cursor.getColumnIndex(this.idColumn)));
				shops.get(shops.size() - 1).setShopName(cursor.getString(cursor.getColumnIndex(this.shopNameColumn)));
				shops.get(shops.size() - 1).setAddress(cursor.getString(cursor.getColumnIndex(this.addressColumn)));
				// The coordinates are read as float, so they carry float precision into the record
				// and into the distance sort below.
				shops.get(shops.size() - 1).setLatitude(cursor.getFloat(cursor.getColumnIndex(this.latitudeColumn)));
				shops.get(shops.size() - 1).setLongitude(cursor.getFloat(cursor.getColumnIndex(this.longitudeColumn)));
				shops.get(shops.size() - 1).setCompanyName(cursor.getString(cursor.getColumnIndex(this.companyNameColumn)));
				shops.get(shops.size() - 1).setIdCategory(cursor.getString(cursor.getColumnIndex(this.categoryIdColumn)));
				shops.get(shops.size() - 1).setTextExplain(cursor.getString(cursor.getColumnIndex(this.textExplainColumn)));
				shops.get(shops.size() - 1).setUrl(cursor.getString(cursor.getColumnIndex(this.urlColumn)));
				shops.get(shops.size() - 1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.phoneNumberColumn)));
				shops.get(shops.size() - 1).setWorkTime(cursor.getString(cursor.getColumnIndex(this.workTimeColumn)));
				shops.get(shops.size() - 1).setDayOff(cursor.getString(cursor.getColumnIndex(this.dayOffColumn)));
				shops.get(shops.size() - 1).setImage1(cursor.getString(cursor.getColumnIndex(this.image1Column)));
				shops.get(shops.size() - 1).setImage2(cursor.getString(cursor.getColumnIndex(this.image2Column)));
				shops.get(shops.size() - 1).setImage3(cursor.getString(cursor.getColumnIndex(this.image3Column)));
				shops.get(shops.size() - 1).setImage4(cursor.getString(cursor.getColumnIndex(this.image4Column)));
				shops.get(shops.size() - 1).setAppIcon(cursor.getString(cursor.getColumnIndex(this.appIconColumn)));
				shops.get(shops.size() - 1).setAppId(cursor.getInt(cursor.getColumnIndex(this.appIdColumn)));
				shops.get(shops.size() - 1).setShopCode(cursor.getString(cursor.getColumnIndex(this.shopCodeColumn)));
				shops.get(shops.size() - 1).setKeyword(cursor.getString(cursor.getColumnIndex(this.keywordColumn)));
				shops.get(shops.size() - 1).setDemoApp(cursor.getString(cursor.getColumnIndex(this.demoAppColumn)));
			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		// The database is closed here; the category filter and the sort that follow work only on
		// the in-memory list.
		db.close();

		//カテゴリー指定あっ場合カテゴリーで絞る
		if(categoryString != null) {
			ArrayList<DemoShopRecord> searchTemp = new ArrayList<>();
			// categoryString holds ids joined by -, and each shop's id_category holds ids joined
			// by + (escaped because split takes a regex). A shop is kept when any id is shared.
			// For example, with "3-7", a shop with "1+7" is kept and one with "2+5" is dropped.
			// The break stops a shop from being added twice when it shares several ids.
			List<String> items = Arrays.asList(categoryString.split( "-" ) );
			for(DemoShopRecord record : shops) {
				String shopCategoryString = record.getIdCategory();
				String[] shopCategoryArray = shopCategoryString.split("\\+");
				for(String category : shopCategoryArray) {
					if( items.contains(category) ) {
						searchTemp.add(record);
						break;
					}
				}
			}
			shops.clear();
			shops.addAll(searchTemp);
		}

		//近い順にソート
		Comparator<DemoShopRecord> comparator = new Comparator<DemoShopRecord>(){
			// Measures the distance in metres from the reference point to each shop with
			// Location.distanceBetween, recomputing it on every comparison, and orders the shops
			// ascending. Equal distances return 0.
			public int compare(DemoShopRecord lhs, DemoShopRecord rhs) {
				float[] result1 = new float[1];
				float[] result2 = new float[1];
				Location.distanceBetween(ido, keido, lhs.getLatitude(), lhs.getLongitude(), result1);
				Location.distanceBetween(ido, keido, rhs.getLatitude(), rhs.getLongitude(), result2);

				if(result1[0] > result2[0])
					return 1;
				else if(result2[0] > result1[0])
					return -1;
				else
					return 0;
			}
		};

		// Collections.sort is stable, so shops at equal distance keep the order the SQL query
		// produced.
		Collections.sort(shops, comparator);
	}

	/**
	 * Returns the live list itself; its contents change on the next load.
	 */
	public ArrayList<DemoShopRecord> getShops() {
		return shops;
	}

	/**
	 * Copies the first limit * page entries, not only page number page. For example, limit 10 and
	 * page 2 on a 15-shop list returns all 15, and a page or limit of 0 returns an empty list.
	 */
	public ArrayList<DemoShopRecord> getLimitedShops(int limit, int page) {
		ArrayList<DemoShopRecord> _shops = new ArrayList<DemoShopRecord>();
		for (int i = 0; i < limit * page && i < shops.size(); i++) {
			_shops.add(shops.get(i));
		}

		return _shops;
	}

	/**
	 * Matches app_id as a quoted literal and binds shop_code as a parameter. Only the first
	 * matching row is read. When nothing matches, it returns a new record with default field
	 * values rather than null.
	 */
	public DemoShopRecord getShop(int appId, String shopCode) {
		SQLiteDatabase db = this.getReadableDatabase();
		String queryText = "select " + this.idColumn + "," + this.shopNameColumn + "," + this.addressColumn + "," + this.latitudeColumn + "," + this.longitudeColumn + "," + this.companyNameColumn + "," + this.categoryIdColumn + ","
				+ this.textExplainColumn + "," + this.urlColumn + "," + this.phoneNumberColumn + "," + this.workTimeColumn + "," + this.dayOffColumn + "," + this.image1Column + "," + this.image2Column + "," + this.image3Column + "," + this.image4Column + "," + this.appIconColumn + "," + this.appIdColumn + "," + this.shopCodeColumn + "," + this.keywordColumn + "," + this.demoAppColumn + " from " + "shops" + " "
				+ " where " + this.appIdColumn + " = " + "'" + appId + "'" + " and " + this.shopCodeColumn + " = ?";

		Cursor cursor = db.rawQuery(queryText, new String[] { String.valueOf(shopCode) });

		DemoShopRecord shop = new DemoShopRecord();

		if (cursor.moveToFirst()) {
			shop.setId(cursor.getInt(cursor.getColumnIndex(this.idColumn)));
			shop.setShopName(cursor.getString(cursor.getColumnIndex(this.shopNameColumn)));
			shop.setAddress(cursor.getString(cursor.getColumnIndex(this.addressColumn)));
			shop.setLatitude(cursor.getFloat(cursor.getColumnIndex(this.latitudeColumn)));
			shop.setLongitude(cursor.getFloat(cursor.getColumnIndex(this.longitudeColumn)));
			shop.setCompanyName(cursor.getString(cursor.getColumnIndex(this.companyNameColumn)));
			shop.setIdCategory(cursor.getString(cursor.getColumnIndex(this.categoryIdColumn)));
			shop.setTextExplain(cursor.getString(cursor.getColumnIndex(this.textExplainColumn)));
			shop.setUrl(cursor.getString(cursor.getColumnIndex(this.urlColumn)));
			shop.setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.phoneNumberColumn)));
			shop.setWorkTime(cursor.getString(cursor.getColumnIndex(this.workTimeColumn)));
			shop.setDayOff(cursor.getString(cursor.getColumnIndex(this.dayOffColumn)));
			shop.setImage1(cursor.getString(cursor.getColumnIndex(this.image1Column)));
			shop.setImage2(cursor.getString(cursor.getColumnIndex(this.image2Column)));
			shop.setImage3(cursor.getString(cursor.getColumnIndex(this.image3Column)));
			shop.setImage4(cursor.getString(cursor.getColumnIndex(this.image4Column)));
			shop.setAppIcon(cursor.getString(cursor.getColumnIndex(this.appIconColumn)));
			shop.setAppId(cursor.getInt(cursor.getColumnIndex(this.appIdColumn)));
			shop.setShopCode(cursor.getString(cursor.getColumnIndex(this.shopCodeColumn)));
			shop.setKeyword(cursor.getString(cursor.getColumnIndex(this.keywordColumn)));
			shop.setDemoApp(cursor.getString(cursor.getColumnIndex(this.demoAppColumn)));
		}

		cursor.close();
		db.close();

		return shop;
	}

	/**
	 * Runs the unlimited distance query and then keeps only records whose demo_app is "0" or
	 * empty. This removes demo shops that the exact shop_code branch or a query without a word let
	 * through.
	 */
	public void searchShops(double ido, double keido, String word, String category) {
		queryShops(ido, keido, word, category, 0, 0);
		ArrayList<DemoShopRecord> searchTemps = new ArrayList<>();
		//demo_appが"0"か空のものだけ残す
		for(DemoShopRecord record : shops) {
			if( ((record.getDemoApp().equals("0") == true) || (record.getDemoApp().equals("") == true)) ) {
				searchTemps.add(record);
			}
		}
		shops.clear();
		shops.addAll(searchTemps);
	}

	/**
	 * Loads shops whose shop_code is in the given list, with one placeholder per code. For
	 * example, ["A1","B2"] builds shop_code in (?,?) bound to A1 and B2. A null or empty list adds
	 * no WHERE clause and loads every row. Unlike queryShops, there is no distance order and no
	 * demo_app filter.
	 */
	public void loadShopsByCodes(ArrayList<String> shopCodes) {
		SQLiteDatabase db = this.getReadableDatabase();
		StringBuilder queryText = new StringBuilder();

		queryText.append("select" + " ");
		queryText.append(this.idColumn + ",");
		queryText.append(this.shopNameColumn + ",");
		queryText.append(this.addressColumn + ",");
		queryText.append(this.latitudeColumn + ",");
		queryText.append(this.longitudeColumn + ",");
		queryText.append(this.companyNameColumn + ",");
		queryText.append(this.categoryIdColumn + ",");
		queryText.append(this.textExplainColumn + ",");
		queryText.append(this.urlColumn + ",");
		queryText.append(this.phoneNumberColumn + ",");
		queryText.append(this.workTimeColumn + ",");
		queryText.append(this.dayOffColumn + ",");
		queryText.append(this.image1Column + ",");
		queryText.append(this.image2Column + ",");
		queryText.append(this.image3Column + ",");
		queryText.append(this.image4Column + ",");
		queryText.append(this.appIconColumn + ",");
		queryText.append(this.appIdColumn + ",");
		queryText.append(this.shopCodeColumn + ",");
		queryText.append(this.keywordColumn + ",");
		queryText.append(this.demoAppColumn);
		queryText.append(" ");
		queryText.append("from" + " ");

		queryText.append("shops" + " ");

		String[] selectionArgs = null;
		if(shopCodes != null && shopCodes.size() > 0) {
			selectionArgs = new String[shopCodes.size()];
			queryText.append(" " + "where" + " ");
			queryText.append("shop_code in (");
			for (int i = 0; i < shopCodes.size(); i++) {
				String str = shopCodes.get(i);
				int lastIndex = shopCodes.size() - 1;
				queryText.append("?");
				selectionArgs[i] = String.valueOf(str);
				// The comma is written between placeholders only, never after the last, so the IN
				// list stays valid.
				if (i != lastIndex)
					queryText.append(",");
			}
			queryText.append(")");
		}

		Cursor cursor = db.rawQuery(queryText.toString(), selectionArgs);

		// Clears the previous load so the list holds only rows for these codes.
		if (shops.size() > 0) {
			shops.clear();
		}

		if (cursor != null && cursor.moveToFirst()) {
			do {
				DemoShopRecord shop = new DemoShopRecord();
				shop.setId(cursor.getInt(cursor.getColumnIndex(this.idColumn)));
				shop.setShopName(cursor.getString(cursor.getColumnIndex(this.shopNameColumn)));
				shop.setAddress(cursor.getString(cursor.getColumnIndex(this.addressColumn)));
				shop.setLatitude(cursor.getFloat(cursor.getColumnIndex(this.latitudeColumn)));
				shop.setLongitude(cursor.getFloat(cursor.getColumnIndex(this.longitudeColumn)));
				shop.setCompanyName(cursor.getString(cursor.getColumnIndex(this.companyNameColumn)));
				shop.setIdCategory(cursor.getString(cursor.getColumnIndex(this.categoryIdColumn)));
				shop.setTextExplain(cursor.getString(cursor.getColumnIndex(this.textExplainColumn)));
				shop.setUrl(cursor.getString(cursor.getColumnIndex(this.urlColumn)));
				shop.setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.phoneNumberColumn)));
				shop.setWorkTime(cursor.getString(cursor.getColumnIndex(this.workTimeColumn)));
				shop.setDayOff(cursor.getString(cursor.getColumnIndex(this.dayOffColumn)));
				shop.setImage1(cursor.getString(cursor.getColumnIndex(this.image1Column)));
				shop.setImage2(cursor.getString(cursor.getColumnIndex(this.image2Column)));
				shop.setImage3(cursor.getString(cursor.getColumnIndex(this.image3Column)));
				shop.setImage4(cursor.getString(cursor.getColumnIndex(this.image4Column)));
				shop.setAppIcon(cursor.getString(cursor.getColumnIndex(this.appIconColumn)));
				shop.setAppId(cursor.getInt(cursor.getColumnIndex(this.appIdColumn)));
				shop.setShopCode(cursor.getString(cursor.getColumnIndex(this.shopCodeColumn)));
				shop.setKeyword(cursor.getString(cursor.getColumnIndex(this.keywordColumn)));
				shop.setDemoApp(cursor.getString(cursor.getColumnIndex(this.demoAppColumn)));

				shops.add(shop);

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	/**
	 * Writes every column, including the caller's id. SQLiteDatabase.insert returns -1 instead of
	 * throwing when a row with that id already exists, and that result is not returned here.
	 * Existing ids therefore go through updateShop, which hasShop can decide.
	 */
	public void insertShop(DemoShopRecord shop) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(this.idColumn, shop.getId());
		values.put(this.shopNameColumn, shop.getShopName());
		values.put(this.addressColumn, shop.getAddress());
		values.put(this.latitudeColumn, shop.getLatitude());
		values.put(this.longitudeColumn, shop.getLongitude());
		values.put(this.companyNameColumn, shop.getCompanyName());
		values.put(this.categoryIdColumn, shop.getIdCategory());
		values.put(this.textExplainColumn, shop.getTextExplain());
		values.put(this.urlColumn, shop.getUrl());
		values.put(this.phoneNumberColumn, shop.getPhoneNumber());
		values.put(this.workTimeColumn, shop.getWorkTime());
		values.put(this.dayOffColumn, shop.getDayOff());
		values.put(this.image1Column, shop.getImage1());
		values.put(this.image2Column, shop.getImage2());
		values.put(this.image3Column, shop.getImage3());
		values.put(this.image4Column, shop.getImage4());
		values.put(this.appIconColumn, shop.getAppIcon());
		values.put(this.appIdColumn, shop.getAppId());
		values.put(this.shopCodeColumn, shop.getShopCode());
		values.put(this.keywordColumn, shop.getKeyword());
		values.put(this.demoAppColumn, shop.getDemoApp());

		db.insert("shops", null, values);
		db.close();
	}

	public boolean hasShop(int shopId) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The id is compared with a quoted literal; SQLite applies the column's integer affinity
		// to it, so '5' matches the row with id 5.
		String queryText = "SELECT * FROM " + "shops" + " WHERE " + this.idColumn + "=" + "'" + shopId + "'";
		Cursor cursor = db.rawQuery(queryText, null);
		// True when at least one row with that id exists.
		boolean result = cursor.moveToFirst();

		db.close();
		cursor.close();

		return result;
	}

	/**
	 * Overwrites every column except id on the row whose id equals the record's id. It returns the
	 * number of rows changed, so 0 means no stored shop has that id and nothing was inserted.
	 */
	public int updateShop(DemoShopRecord shop) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(this.shopNameColumn, shop.getShopName());
		values.put(this.addressColumn, shop.getAddress());
		values.put(this.latitudeColumn, shop.getLatitude());
		values.put(this.longitudeColumn, shop.getLongitude());
		values.put(this.companyNameColumn, shop.getCompanyName());
		values.put(this.categoryIdColumn, shop.getIdCategory());
		values.put(this.textExplainColumn, shop.getTextExplain());
		values.put(this.urlColumn, shop.getUrl());
		values.put(this.phoneNumberColumn, shop.getPhoneNumber());
		values.put(this.workTimeColumn, shop.getWorkTime());
		values.put(this.dayOffColumn, shop.getDayOff());
		values.put(this.image1Column, shop.getImage1());
		values.put(this.image2Column, shop.getImage2());
		values.put(this.image3Column, shop.getImage3());
		values.put(this.image4Column, shop.getImage4());
		values.put(this.appIconColumn, shop.getAppIcon());
		values.put(this.appIdColumn, shop.getAppId());
		values.put(this.shopCodeColumn, shop.getShopCode());
		values.put(this.keywordColumn, shop.getKeyword());
		values.put(this.demoAppColumn, shop.getDemoApp());
		int updatedRows = db.update("shops", values, this.idColumn + "=?", new String[] { String.valueOf(shop.getId()) });
		db.close();

		return updatedRows;
	}

	/**
	 * The same as queryShops with no row limit; unlike searchShops, it keeps demo shops that match
	 * the exact shop_code.
	 */
	public void loadNearbyShops(double ido, double keido, String word, String category) {
		queryShops(ido, keido, word, category, 0, 0);
	}

	/**
	 * Reloads the shared list for the given codes, the same as loadShopsByCodes.
	 */
	public void refreshShopsByCodes(ArrayList<String> shopCodes) {
		loadShopsByCodes(shopCodes);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is dropped first so that onUpgrade can reuse this method and always start from
		// an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + "shops");
		// id is the integer primary key, so it is unique; insertShop supplies it explicitly.
		// Coordinates are FLOAT columns, and category ids are stored as TEXT for the + split in
		// queryShops.
		String query = "CREATE TABLE " + "shops" + " (" + this.idColumn + " integer primary key, " + this.shopNameColumn + " TEXT, " +
				this.addressColumn + " TEXT, " + this.latitudeColumn + " FLOAT, " + this.longitudeColumn + " FLOAT, " +
				this.companyNameColumn + " TEXT, " + this.categoryIdColumn + " TEXT, " + this.textExplainColumn + " TEXT, " +
				this.urlColumn + " TEXT, " + this.phoneNumberColumn + " TEXT, " + this.workTimeColumn + " TEXT, " + this.dayOffColumn + " TEXT, " +
				this.image1Column + " TEXT, " + this.image2Column + " TEXT," + this.image3Column + " TEXT, " + this.image4Column + " TEXT, " + this.appIconColumn + " TEXT, " +
				this.appIdColumn + " integer, " + this.shopCodeColumn + " TEXT, " + this.keywordColumn + " TEXT, " + this.demoAppColumn + " TEXT" + ")";
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored shop; the rows must be inserted again after an
		// upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + "shops");
		onCreate(db);
	}

}
