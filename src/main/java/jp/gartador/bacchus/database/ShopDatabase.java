/*
 * Reads shop rows from the local SQLite "shops" table and keeps the latest result in one shared
 * list. A search optionally filters with LIKE on shop code, name, address and keyword, then orders
 * rows in SQL by squared degree distance from a point. It then keeps only shops sharing a category
 * id, and re-sorts them by real ground distance. Callers run searchShops first, then read the
 * result through getShops or in pages through getShopsLimit. onCreate defines the table, and
 * onUpgrade rebuilds it empty.
 */
package jp.gartador.bacchus.database;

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
import jp.gartador.bacchus.model.ShopRecord;

public class ShopDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "shop_db";
    // The same shop_db file as ShopDatabaseHelper, which writes the shops this class reads.
    private static int DATABASE_VERSION = 3;
    /**
     * These names build both the CREATE TABLE and the SELECT list, but the WHERE and ORDER BY
     * clauses in loadShops spell their column names literally, so renaming a field here does not
     * change those clauses.
     */
    private String idColumn = "id";
    private String shopNameColumn = "shop_name";
    private String addressColumn = "address";
    private String latitudeColumn = "latitude";
    private String longitudeColumn = "longitude";
    private String companyNameColumn = "company_name";
    private String categoryIdColumn = "id_category";
    private String textExplainColumn = "text_explain";
    private String urlColumn = "url";
    private String phoneNumberColumn = "phone_number";
    private String workTimeColumn = "work_time";
    private String dayOffColumn = "day_off";
    private String image1Column = "image1";
    private String image2Column = "image2";
    private String image3Column = "image3";
    private String image4Column = "image4";
    private String appIconColumn = "app_icon";
    private String appIdColumn = "app_id";
    private String shopCodeColumn = "shop_code";
    private String keywordColumn = "keyword";
    private Context context = null;
    RootActivityImpl activity;
    /**
     * Shared result of the last load: loadShops clears and refills this same instance, except when
     * the search word contains '%', where it is replaced by a new empty list.
     */
    private ArrayList<ShopRecord> shopList = new ArrayList<>();

    /**
     * The context must be a RootActivityImpl, otherwise the cast throws ClassCastException.
     */
    public ShopDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        activity = (RootActivityImpl) context;
    }

    /**
     * Builds one SELECT with an optional WHERE and an ORDER BY on squared degree differences. Each
     * coordinate is wrapped in parentheses, so latitude -33.8 gives "latitude-(-33.8)" rather than
     * "latitude--33.8", which SQLite would read as a comment start. It fills shopList, filters it
     * by category in memory and sorts it by metres.
     */
    private void loadShops(double latitude, double longitude, String searchWord, String categoryIds, int limit, int loadingCount) {

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql= new StringBuilder("select " + this.idColumn + "," + this.shopNameColumn + "," + this.addressColumn + "," +
                this.latitudeColumn + "," + this.longitudeColumn + "," + this.companyNameColumn + "," + this.categoryIdColumn + "," +
                this.textExplainColumn + "," + this.urlColumn + "," + this.phoneNumberColumn + "," + this.workTimeColumn + "," + this.dayOffColumn + "," +
                this.image1Column + "," + this.image2Column + "," + this.image3Column + "," + this.image4Column + "," + this.appIconColumn +
                "," + this.appIdColumn + "," + this.shopCodeColumn + "," + this.keywordColumn+
                " from shops ");
        String[] selectionArgs = null;

        // WHERE is added only for a non-null search word; an empty word becomes "%%", which
        // matches any non-null value.
        if (searchWord != null) {
            sql.append(" where ");
        }
        if (searchWord != null) {
            //wildcardでのSQLインジェクション対策
            if (searchWord.startsWith("%") || searchWord.endsWith("%") || searchWord.contains("%")) {
                shopList = new ArrayList<>();
                return;
            }
            // One pattern is bound to each of the four placeholders in order; for example "cafe"
            // becomes "%cafe%" in all four.
            String pattern = "%" + searchWord + "%";
            selectionArgs = new String[]{pattern, pattern, pattern, pattern};
            sql.append("shop_code like ?").append(" ");
            sql.append("or shop_name like ?").append(" ");
            sql.append("or address like ?").append(" ");
            sql.append("or keyword like ?").append(" ");
        }

        //緯度経度の差の二乗和の昇順で取得
        sql.append("order by (((latitude-").append("(").append(latitude).append(")").append(")*(latitude-")
                .append("(").append(latitude).append(")").append("))+((longitude-").append("(").append(longitude)
                .append(")").append(")*(longitude-").append("(").append(longitude).append(")").append(")))").append(" ").append("asc");

        // The SQL limit applies only when both values are positive: limit 20 with loadingCount 3
        // appends "limit 60". It counts rows before category filtering, so fewer may remain
        // afterwards.
        if (loadingCount > 0 && limit>0) {
            sql.append(" ").append("limit").append(" ").append(loadingCount * limit);
        }

        // selectionArgs stays null when there is no search word, which matches a query with no
        // placeholders.
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);

        if (shopList.size() > 0) {
            shopList.clear();
        }

        // On an empty result moveToFirst is false, so shopList stays empty. Each row appends a new
        // record and fills it through the last index. Coordinates are read as float.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                shopList.add(new ShopRecord());
                shopList.get(shopList.size() - 1).setId(cursor.getInt(cursor.getColumnIndex(this.idColumn)));
                shopList.get(shopList.size() - 1).setShopName(cursor.getString(cursor.getColumnIndex(this.shopNameColumn)));
                shopList.get(shopList.size() - 1).setAddress(cursor.getString(cursor.getColumnIndex(this.addressColumn)));
                shopList.get(shopList.size() - 1).setLatitude(cursor.getFloat(cursor.getColumnIndex(this.latitudeColumn)));
                shopList.get(shopList.size() - 1).setLongitude(cursor.getFloat(cursor.getColumnIndex(this.longitudeColumn)));
                shopList.get(shopList.size() - 1).setCompanyName(cursor.getString(cursor.getColumnIndex(this.companyNameColumn)));
                shopList.get(shopList.size() - 1).setIdCategory(cursor.getString(cursor.getColumnIndex(this.categoryIdColumn)));
                shopList.get(shopList.size() - 1).setTextExplain(cursor.getString(cursor.getColumnIndex(this.textExplainColumn)));
                shopList.get(shopList.size() - 1).setUrl(cursor.getString(cursor.getColumnIndex(this.urlColumn)));
                shopList.get(shopList.size() - 1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.phoneNumberColumn)));
                shopList.get(shopList.size() - 1).setWorkTime(cursor.getString(cursor.getColumnIndex(this.workTimeColumn)));
                shopList.get(shopList.size() - 1).setDayOff(cursor.getString(cursor.getColumnIndex(this.dayOffColumn)));
                shopList.get(shopList.size() - 1).setImage1(cursor.getString(cursor.getColumnIndex(this.image1Column)));
                shopList.get(shopList.size() - 1).setImage2(cursor.getString(cursor.getColumnIndex(this.image2Column)));
                shopList.get(shopList.size() - 1).setImage3(cursor.getString(cursor.getColumnIndex(this.image3Column)));
                shopList.get(shopList.size() - 1).setImage4(cursor.getString(cursor.getColumnIndex(this.image4Column)));
                shopList.get(shopList.size() - 1).setAppIcon(cursor.getString(cursor.getColumnIndex(this.appIconColumn)));
                shopList.get(shopList.size() - 1).setAppId(cursor.getInt(cursor.getColumnIndex(this.appIdColumn)));
                shopList.get(shopList.size() - 1).setShopCode(cursor.getString(cursor.getColumnIndex(this.shopCodeColumn)));
                shopList.get(shopList.size() - 1).setKeyword(cursor.getString(cursor.getColumnIndex(this.keywordColumn)));

            } while (cursor.moveToNext());
        }
        if (cursor!=null){
            cursor.close();
        }

        // The database is closed before category filtering, which works only on the loaded list.
        db.close();

            //カテゴリのidsは"-"区切りで渡される
            if (categoryIds != null) {
                // categoryIds is split on "-" and each shop's id_category on "+". For example,
                // "2-5" against "1+5" shares "5", so the shop is kept. The break adds each shop at
                // most once, even if several ids match.
                ArrayList<ShopRecord> shopListCheck = new ArrayList<>();
                List<String> categoryIdList = Arrays.asList(categoryIds.split("-"));
                for (ShopRecord shop: shopList) {
                    String[] splitList = shop.getIdCategory().split("\\+");
                    for (String id: splitList) {
                        if (categoryIdList.contains(id)) {
                            shopListCheck.add(shop);
                            //カテゴリが1つでも含まれていた場合
                            break;
                        }
                    }
                }

                // Clearing and refilling keeps the same list instance that getShops hands out.
                shopList.clear();
                shopList.addAll(shopListCheck);
            }

        //実際の距離の近い順に並べ替え
        Collections.sort(shopList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareDistance((ShopRecord) lhs, (ShopRecord) rhs);
            }


            // Computes the metres from the search point to each shop with
            // Location.distanceBetween, which writes into index 0, and orders nearer first. The
            // SQL order only compares raw degree differences, and a degree of longitude covers
            // less ground away from the equator. Distances are recomputed on every comparison.
            int compareDistance(ShopRecord lhs, ShopRecord rhs) {
                float[] resultsLHS = new float[1];
                float[] resultsRHS = new float[1];
                Location.distanceBetween(latitude, longitude, lhs.getLatitude(), lhs.getLongitude(), resultsLHS);
                Location.distanceBetween(latitude, longitude, rhs.getLatitude(), rhs.getLongitude(), resultsRHS);
                if (resultsLHS[0] > resultsRHS[0]) return 1;
                if (resultsLHS[0] < resultsRHS[0]) return -1;
                return 0;

            }
        });

    }

    /**
     * Returns the live list, so a later search changes what an earlier caller holds.
     */
    public ArrayList<ShopRecord> getShops() {
        return shopList;
    }

    /**
     * Copies at most the first limit*loadingCount shops, sharing the same record objects. For
     * example, limit 10 with loadingCount 2 gives up to 20, and a product of zero or less gives an
     * empty list.
     */
    public ArrayList<ShopRecord> getShopsLimit(int limit, int loadingCount) {
        ArrayList<ShopRecord> res = new ArrayList<>();
        for (int i = 0; i < limit * loadingCount; i++) {
            if (i < shopList.size()) {
                res.add(shopList.get(i));
            } else {
                break;
            }
        }
        return res;
    }

    /**
     * Passes 0 for both limit and loadingCount, so no SQL limit is applied and shopList holds
     * every match; paging is left to getShopsLimit.
     */
    public void searchShops(double latitude, double longitude, String searchWord, String categoryIds) {
        loadShops(latitude, longitude, searchWord, categoryIds,0,0);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shops (" +
                this.idColumn + " integer primary key, " +
                this.shopNameColumn + " TEXT, " +
                this.addressColumn + " TEXT, " +
                this.latitudeColumn + " FLOAT, " +
                this.longitudeColumn + " FLOAT, " +
                this.companyNameColumn + " TEXT, " +
                this.categoryIdColumn + " TEXT, " +
                this.textExplainColumn + " TEXT, " +
                this.urlColumn + " TEXT, " +
                this.phoneNumberColumn + " TEXT, " +
                this.workTimeColumn + " TEXT, " +
                this.dayOffColumn + " TEXT, " +
                this.image1Column + " TEXT, " +
                this.image2Column + " TEXT," +
                this.image3Column + " TEXT, " +
                this.image4Column + " TEXT, " +
                this.appIconColumn + " TEXT, " +
                this.appIdColumn + " integer, " +
                this.shopCodeColumn + " TEXT, " +
                this.keywordColumn + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS shops");
        onCreate(db);
    }
}
