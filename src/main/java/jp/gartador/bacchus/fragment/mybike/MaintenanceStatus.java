/*
 * Parses a maintenance JSON response into top-level date and mileage strings plus a list of
 * per-item maintenance records. parseResponse reads result_code and, only for 100, fills the
 * fields and appends items, turning any value that reads as "null" into an empty string. Items
 * accumulate across calls, so the list is cleared before reparsing.
 */
package jp.gartador.bacchus.fragment.mybike;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メンテナンス情報
 */
public class MaintenanceStatus {
    /**
     * 0 until a response parses; an unparsable response leaves the previous value.
     */
    private int resultCode = 0;                                         // 結果コード

    /**
     * Each top-level field keeps its last value when a later response omits its key, and clear()
     * does not reset any of them.
     */
    private String execDate = "";                           // 最終整備日時
    private String mileage = "";                            // 現在のマイレージ情報
    private String reservedOilRemaining = "";               // 残りのオイル交換予定
    private String oilDate = "";                            // オイル交換日
    private String tireDate = "";                           // タイヤメンテナンス日
    private String batteryDate = "";                        // バッテリーメンテナンス日
    private String oilElementDate = "";                     // オイルエレメント交換日

    private ArrayList<MaintenanceItem> maintenances = new ArrayList<>();

    // クリア
    public void clear(){
        // Empties only the item list; because parseResponse appends, this call is needed before
        // each reparse.
        maintenances.clear();
    }

    /**
     * レスポンス解析
     * @param text レスポンス
     */
    public void parseResponse(String text) {
        try {
            JSONObject root = new JSONObject(text);
            resultCode = root.getInt("result_code");
            if(resultCode == 100) {
                if (root.has("exec_date")) {
                    // A JSON null read with getString comes back as the text "null", which is
                    // stored as empty. For example, "exec_date": null gives "", while a missing
                    // key leaves execDate unchanged.
                    execDate = (!root.getString("exec_date").equals("null")) ? root.getString("exec_date") : "";
                }
                if (root.has("mileage")) {
                    mileage = (!root.getString("mileage").equals("null")) ? root.getString("mileage") : "";
                }
                if (root.has("reserved_oil_remaining")) {
                    reservedOilRemaining = (!root.getString("reserved_oil_remaining").equals("null")) ? root.getString("reserved_oil_remaining") : "";
                }
                if (root.has("oil_date")) {
                    oilDate = (!root.getString("oil_date").equals("null")) ? root.getString("oil_date") : "";
                }
                if (root.has("tire_date")) {
                    tireDate = (!root.getString("tire_date").equals("null")) ? root.getString("tire_date") : "";
                }
                if (root.has("battery_date")) {
                    batteryDate = (!root.getString("battery_date").equals("null")) ? root.getString("battery_date") : "";
                }
                if (root.has("oilelement_date")) {
                    oilElementDate = (!root.getString("oilelement_date").equals("null")) ? root.getString("oilelement_date") : "";
                }

                // メンテナンスリスト解析
                JSONArray maintenance = root.getJSONArray("maintenance");
                // Unlike the top-level keys, maintenance is required: without it getJSONArray
                // throws and no items are added, but the fields set above remain.
                int maintenanceLength = maintenance.length();
                for (int i = 0; i < maintenanceLength; i++) {
                    JSONObject maintenanceObj = maintenance.getJSONObject(i);
                    MaintenanceItem maintenanceItem = new MaintenanceItem();
                    // id is required and kept as given. name, schedule_date and exec_date are also
                    // required, and each has "null" mapped to empty.
                    maintenanceItem.id = maintenanceObj.getString("id");
                    maintenanceItem.name = (!maintenanceObj.getString("name").equals("null")) ? maintenanceObj.getString("name") : "";
                    maintenanceItem.scheduleDate = (!maintenanceObj.getString("schedule_date").equals("null")) ? maintenanceObj.getString("schedule_date") : "";
                    maintenanceItem.execDate = (!maintenanceObj.getString("exec_date").equals("null")) ? maintenanceObj.getString("exec_date") : "";
                    // A missing key in a later entry throws and stops the loop, leaving the
                    // earlier entries of this response in the list.
                    maintenances.add(maintenanceItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getResultCode(){
        return resultCode;
    }


    public String getExecDate(){
        return execDate;
    }
    public String getMileage(){
        return mileage;
    }
    public String getReservedOilRemaining(){
        return reservedOilRemaining;
    }
    public String getOilDate(){
        return oilDate;
    }
    public String getTireDate(){
        return tireDate;
    }

    public String getBatteryDate(){
        return batteryDate;
    }
    public String getOilElementDate(){
        return oilElementDate;
    }

    public ArrayList<MaintenanceItem> getMaintenances() {
        // Returns the internal list, not a copy.
        return maintenances;
    }

    /**
     * Inner (non-static) class, so each item is tied to the MaintenanceStatus that created it in
     * parseResponse.
     */
    public class MaintenanceItem {
        private String id = "";                             // ID
        private String name = "";                           // メンテナンス名
        private String scheduleDate = "";                   // 予定日
        private String execDate = "";                       // 実施日

        public String getName(){
            return name;
        }

        public String getScheduleDate(){
            return scheduleDate;
        }

        public String getExecDate(){
            return execDate;
        }
    }
}
