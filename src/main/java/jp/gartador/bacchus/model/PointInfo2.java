/*
 * Reads a point-balance JSON response into public string fields: the top-level "code" and several
 * values from the nested "result" object. The limit date is reformatted into year, month and day
 * parts plus a combined display string. A JSONException stops parsing at the failing key and is
 * only printed, so fields read before it keep their new values and later ones keep their previous
 * ones.
 */
package jp.gartador.bacchus.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.bacchus.common.method.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PointInfo2 {
	public String resultCode = "";
	public String currentPoint = "";
	public String limitDate = "";
	public String expirePoint = "";
	public String year = "";
	public String month = "";
	public String day = "";
	public String classId = "";
	public String extra = "";
	public String firstMobileNumber = "";
	public String memberId = "";
	public String cardName = "";

	public String getCurrentPoint() {
		return currentPoint;
	}

	public void parse(JSONObject json) {
		try {
			this.resultCode = json.getString("code");
			JSONObject obj = json.getJSONObject("result");
			this.currentPoint = obj.getString("current_point");
			if (!obj.isNull("limit_date")) {
				this.limitDate = obj.getString("limit_date");
				// The date is formatted as "yyyy/MM/dd/HH" and split on "/", giving four
				// zero-padded parts; only the first three are kept and the hour is discarded.
				Date date = CommonUtils.parseDate(limitDate, "yyyy-MM-dd");
				String dStr = new SimpleDateFormat("yyyy/MM/dd/HH")
						.format(date);
				String[] dateStamp = dStr.split("/");
				this.year = dateStamp[0];
				this.month = dateStamp[1];
				this.day = dateStamp[2];
				this.limitDate = this.year+"年"+this.month+"月"+this.day+"日";
			} else {
				this.limitDate = "";
			}
			this.expirePoint = obj.getString("expire_point");
			if (!obj.isNull("class_id")) {
				this.classId = obj.getString("class_id");
			} else {
				// A null class_id falls back to "0" rather than an empty string.
				this.classId = "0";
			}
			this.firstMobileNumber = obj.getString("first_mobile_number");
			// optString yields an empty string for a missing key, so these two fields never abort
			// the parse.
			this.memberId = obj.optString("member_id");
			this.cardName = obj.optString("card_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getLimitDate() {
		return this.limitDate;
	}

	public String getClassId() {
		return this.classId;
	}

	public String getFirstMobileNumber() {
		return this.firstMobileNumber;
	}

	public String getMemberId() {
		return this.memberId;
	}

	public String getCardName() {
		return this.cardName;
	}
}
