/*
 * Parses a JSON response into a list of bike records and can drop bikes whose IDs are stored as
 * hidden in session preferences. parseResponse records result_code and, only for 100, appends one
 * BikeInfo per entry of "list". removeExcluded then filters that same list in place, and getBikes
 * hands out the list itself. Because parsing appends, callers clear the list before reparsing to
 * avoid duplicates.
 */
package jp.gartador.bacchus.fragment.mybike;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * バイクリスト
 */
public class BikeList {
    /**
     * Last result_code read by parseResponse; stays 0 until a response parses, and keeps its old
     * value if the text is not a JSON object with an integer result_code.
     */
    private int resultCode = 0;                                         // 結果コード

    /**
     * One bike entry; parseResponse fills the private fields directly, and every field defaults to
     * empty rather than null.
     */
    public static class BikeInfo {
        private String id = "";                                         // ID
        private String name = "";                                       // 名称
        private String firstYearMonth = "";                             // 初度登録年月
        private String modelCode = "";                                  // 型式
        private String maker = "";                                      // メーカー
        private String displacement = "";                               // 排気量
        private String modelYear = "";                                  // 年式
        private String inspectionLimit = "";                            // 車検期限
        private String caliDate = "";                                   // CALI日付

        public String getId(){
            return id;
        }
        public void setId(String id) { this.id = id; }
        public String getName(){
            return name;
        }
        public String getFirstYearMonth() { return firstYearMonth; }
        public String getInspectionLimit() { return inspectionLimit; }
        public String getCaliDate(){
            return caliDate;
        }
    }

    private ArrayList<BikeInfo> bikes = new ArrayList<>();

    // クリア
    public void clear(){
        // Only empties the list; resultCode keeps the value from the last parse.
        bikes.clear();
    }

    // 非表示設定のバイクを除外する
    public void removeExcluded(Context context){
        ArrayList<BikeInfo> tmpBikes = new ArrayList<BikeInfo>();
        SessionPrefs sessionPrefs = SessionPrefs.getInstance(context);
        String hideBikes = sessionPrefs.getZuttorideMarketHideBike();
        if(!hideBikes.equals("")) {
            // The stored value is a comma-separated ID list matched exactly, without trimming:
            // with "12, 34" the second ID is " 34", so a bike with ID "34" stays. When the stored
            // value is empty the list is left untouched.
            List<String> hideBikeIds = Arrays.asList(hideBikes.split(","));
            for (BikeList.BikeInfo bike : bikes) {
                if(hideBikeIds.indexOf(bike.getId()) != -1){
                    continue;
                }
                tmpBikes.add(bike);
            }
            // The kept bikes are copied back into the same list object, so a reference obtained
            // earlier from getBikes sees the filtered result.
            bikes.clear();
            bikes.addAll(tmpBikes);
        }
    }

    /**
     * レスポンス解析
     * @param text レスポンス
     */
    public void parseResponse(String text) {
        try {
            JSONObject root = new JSONObject(text);
            resultCode = root.getInt("result_code");
            // Only result code 100 is parsed further; for other codes the list is left as it was.
            if(resultCode == 100) {
                // バイクリスト解析
                JSONArray bikeList = root.getJSONArray("list");
                int bikeListLength = bikeList.length();
                for (int i = 0; i < bikeListLength; i++) {
                    JSONObject bikeObj = bikeList.getJSONObject(i);
                    BikeInfo bikeInfo = new BikeInfo();
                    bikeInfo.id = bikeObj.getString("id");
                    bikeInfo.name = bikeObj.getString("name");
                    bikeInfo.firstYearMonth = bikeObj.getString("first_yearmonth");
                    bikeInfo.modelCode = bikeObj.getString("model_code");
                    bikeInfo.maker = bikeObj.getString("maker");
                    bikeInfo.displacement = bikeObj.getString("displacement");
                    bikeInfo.modelYear = bikeObj.getString("model_year");
                    bikeInfo.inspectionLimit = bikeObj.getString("inspection_limit");
                    bikeInfo.caliDate = bikeObj.getString("CALI_date");
                    // Entries are appended, not replaced. Every key read above is required, and a
                    // missing one throws, leaving the earlier entries of this response in the
                    // list.
                    bikes.add(bikeInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getResultCode(){
        return resultCode;
    }

    public ArrayList<BikeInfo> getBikes(){
        // Returns the internal list itself, not a copy.
        return bikes;
    }
}
