/*
 * Fills the public fields from a point API JSON object. code comes from the top level and the
 * other fields come from the nested result object; limit_date is also split into year, month and
 * day. A JSONException is printed and swallowed, so fields assigned before the failing key hold
 * new values while the rest keep earlier ones.
 */
package jp.gartador.bacchus.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.bacchus.common.method.CommonUtils;

/**
 * ポイント指定API実行の結果を保持するクラス。
 * JSONを解析して内容をプロパティに保持する
 *
 */
public class PointInfo {

    public String code = "";
    public String currentPoint = "";
    public String limitDate= "";
    public String expirePoint= "";
    public String year= "";
    public String month= "";
    public String day= "";
    public String cardId= "";
    public String cardNumber= "";

    public String getCurrentPoint() {
        return this.currentPoint;
    }

    public void parse(JSONObject json){
        JSONObject result;
        try {
            code = json.getString("code");
            result = json.getJSONObject("result");
            this.currentPoint = result.getString("current_point");
            // An absent or JSON-null limit_date sets limitDate to "" but leaves year, month and
            // day as they were.
            if(!result.isNull("limit_date")) {
                this.limitDate = result.getString("limit_date");

                Date d = CommonUtils.parseDate(this.limitDate, "yyyy-MM-dd");
                // Formatting as year/month/day/hour and splitting on "/" gives four parts, and
                // only the first three are kept.
                String str = new SimpleDateFormat("yyyy/MM/dd/HH").format(d);
                String spl[] = str.split("/");

                this.year = spl[0];
                this.month = spl[1];
                this.day = spl[2];
            }else{
                this.limitDate = "";
            }
            this.expirePoint = result.getString("expire_point");
            // optString returns "" instead of throwing when card_id or card_number is missing.
            this.cardId = result.optString("card_id");
            this.cardNumber = result.optString("card_number");
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLimitDate(){
        return  limitDate;
    }

    public String getExpirePoint(){
        return  expirePoint;
    }

    public String getYear(){
        return  year;
    }

    public String getMonth(){
        return  month;
    }

    public String getDay(){
        return  day;
    }

    public String getCardId(){
        return  cardId;
    }

    public String getCardNumber(){
        return  cardNumber;
    }
}
