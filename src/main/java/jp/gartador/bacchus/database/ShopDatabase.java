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
    private String id = "id";
    private String shopName = "shop_name";
    private String address = "address";
    private String latitude = "latitude";
    private String longitude = "longitude";
    private String companyName = "company_name";
    private String idCategory = "id_category";
    private String textExplain = "text_explain";
    private String url = "url";
    private String phoneNumber = "phone_number";
    private String workTime = "work_time";
    private String dayOff = "day_off";
    private String image1 = "image1";
    private String image2 = "image2";
    private String image3 = "image3";
    private String image4 = "image4";
    private String appIcon = "app_icon";
    private String appid = "app_id";
    private String shopCode = "shop_code";
    private String keyword = "keyword";
    private Context context = null;
    RootActivityImpl activity;
    private ArrayList<ShopRecord> shopList = new ArrayList<>();

    public ShopDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        activity = (RootActivityImpl) context;
    }

    private void loadShops(double latitude, double longitude, String searchWord, String categoryIds, int limit, int loadingCount) {

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql= new StringBuilder("select " + this.id + "," + this.shopName + "," + this.address + "," +
                this.latitude + "," + this.longitude + "," + this.companyName + "," + this.idCategory + "," +
                this.textExplain + "," + this.url + "," + this.phoneNumber + "," + this.workTime + "," + this.dayOff + "," +
                this.image1 + "," + this.image2 + "," + this.image3 + "," + this.image4 + "," + this.appIcon +
                "," + this.appid + "," + this.shopCode + "," + this.keyword+
                " from shops ");
        String[] selectionArgs = null;

        if (searchWord != null) {
            sql.append(" where ");
        }
        if (searchWord != null) {
            //wildcardでのSQLインジェクション対策
            if (searchWord.startsWith("%") || searchWord.endsWith("%") || searchWord.contains("%")) {
                shopList = new ArrayList<>();
                return;
            }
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

        if (loadingCount > 0 && limit>0) {
            sql.append(" ").append("limit").append(" ").append(loadingCount * limit);
        }

        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);

        if (shopList.size() > 0) {
            shopList.clear();
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                shopList.add(new ShopRecord());
                shopList.get(shopList.size() - 1).setId(cursor.getInt(cursor.getColumnIndex(this.id)));
                shopList.get(shopList.size() - 1).setShopName(cursor.getString(cursor.getColumnIndex(this.shopName)));
                shopList.get(shopList.size() - 1).setAddress(cursor.getString(cursor.getColumnIndex(this.address)));
                shopList.get(shopList.size() - 1).setLatitude(cursor.getFloat(cursor.getColumnIndex(this.latitude)));
                shopList.get(shopList.size() - 1).setLongitude(cursor.getFloat(cursor.getColumnIndex(this.longitude)));
                shopList.get(shopList.size() - 1).setCompanyName(cursor.getString(cursor.getColumnIndex(this.companyName)));
                shopList.get(shopList.size() - 1).setIdCategory(cursor.getString(cursor.getColumnIndex(this.idCategory)));
                shopList.get(shopList.size() - 1).setTextExplain(cursor.getString(cursor.getColumnIndex(this.textExplain)));
                shopList.get(shopList.size() - 1).setUrl(cursor.getString(cursor.getColumnIndex(this.url)));
                shopList.get(shopList.size() - 1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.phoneNumber)));
                shopList.get(shopList.size() - 1).setWorkTime(cursor.getString(cursor.getColumnIndex(this.workTime)));
                shopList.get(shopList.size() - 1).setDayOff(cursor.getString(cursor.getColumnIndex(this.dayOff)));
                shopList.get(shopList.size() - 1).setImage1(cursor.getString(cursor.getColumnIndex(this.image1)));
                shopList.get(shopList.size() - 1).setImage2(cursor.getString(cursor.getColumnIndex(this.image2)));
                shopList.get(shopList.size() - 1).setImage3(cursor.getString(cursor.getColumnIndex(this.image3)));
                shopList.get(shopList.size() - 1).setImage4(cursor.getString(cursor.getColumnIndex(this.image4)));
                shopList.get(shopList.size() - 1).setAppIcon(cursor.getString(cursor.getColumnIndex(this.appIcon)));
                shopList.get(shopList.size() - 1).setAppId(cursor.getInt(cursor.getColumnIndex(this.appid)));
                shopList.get(shopList.size() - 1).setShopCode(cursor.getString(cursor.getColumnIndex(this.shopCode)));
                shopList.get(shopList.size() - 1).setKeyword(cursor.getString(cursor.getColumnIndex(this.keyword)));

            } while (cursor.moveToNext());
        }
        if (cursor!=null){
            cursor.close();
        }

        db.close();

            //カテゴリのidsは"-"区切りで渡される
            if (categoryIds != null) {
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

                shopList.clear();
                shopList.addAll(shopListCheck);
            }

        //実際の距離の近い順に並べ替え
        Collections.sort(shopList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareDistance((ShopRecord) lhs, (ShopRecord) rhs);
            }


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

    public ArrayList<ShopRecord> getShops() {
        return shopList;
    }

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

    public void searchShops(double latitude, double longitude, String searchWord, String categoryIds) {
        loadShops(latitude, longitude, searchWord, categoryIds,0,0);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shops (" +
                this.id + " integer primary key, " +
                this.shopName + " TEXT, " +
                this.address + " TEXT, " +
                this.latitude + " FLOAT, " +
                this.longitude + " FLOAT, " +
                this.companyName + " TEXT, " +
                this.idCategory + " TEXT, " +
                this.textExplain + " TEXT, " +
                this.url + " TEXT, " +
                this.phoneNumber + " TEXT, " +
                this.workTime + " TEXT, " +
                this.dayOff + " TEXT, " +
                this.image1 + " TEXT, " +
                this.image2 + " TEXT," +
                this.image3 + " TEXT, " +
                this.image4 + " TEXT, " +
                this.appIcon + " TEXT, " +
                this.appid + " integer, " +
                this.shopCode + " TEXT, " +
                this.keyword + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS shops");
        onCreate(db);
    }
}
