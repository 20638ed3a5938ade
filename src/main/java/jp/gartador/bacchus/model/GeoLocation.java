/*
 * Parses geocoding JSON responses and keeps what they yield. parseResults appends one list of
 * address components per result to results, getAddressName folds those lists into one address
 * string, and parseLocation sets latitude and longitude from the first result. Because
 * parseResults only appends, clearResults should run before each new lookup so that earlier
 * results do not mix in. JSON errors are printed and swallowed, so anything parsed before the
 * failing key stays stored.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocation {
	
	private int count = 0;
	public String latitude = "";
	public String longitude = "";
	private ArrayList<AddressComponent> components = new ArrayList<AddressComponent>();
	private ArrayList<ArrayList<AddressComponent>> results = new ArrayList<ArrayList<AddressComponent>>();
	
	public class AddressComponent {
		private String longName = "";
		private String shortName = "";
		private String types = "";
	}
	
	/**
	 * 逆ジオコーディングAPI検索前に、保持している逆ジオコーディングAPIの結果をクリアする
	 */
	public void clearResults() {
		this.latitude = "";
		this.longitude = "";
		this.components.clear();
		this.results.clear();
	}

	/**
	 * 逆ジオコーディングAPIを実行して得られた結果を解析し、プロパティresultsに格納する
	 * @param json JSON文字列の結果
	 */
	public void parseResults(String json){
		JSONObject jsonData;
		
		try {
			jsonData = new JSONObject(json);

			JSONArray jResults = jsonData.getJSONArray("results");
			int count = jResults.length();
			for(int n=0;n<count;n++){
				JSONArray jComponent = jResults.getJSONObject(n).getJSONArray("address_components");
				int componentCount = jComponent.length();

				ArrayList<AddressComponent> addressComponents = new ArrayList<AddressComponent>();
				for(int m=0;m<componentCount;m++){
					JSONObject jInfo = jComponent.getJSONObject(m);

					AddressComponent item = new AddressComponent();
					item.longName = jInfo.getString("long_name");
					item.shortName = jInfo.getString("short_name");
					// types is a JSON array, so getString returns its JSON text, for example
					// ["locality","political"], and getAddressName matches type names as
					// substrings of that text.
					item.types = jInfo.getString("types");

					addressComponents.add(item);
				}
				// A result's list is appended only after all of its components parsed, so a
				// malformed component drops that result while results parsed before it remain.
				this.results.add(addressComponents);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 逆ジオコーディングAPIの結果から住所を取得する
	 * @return 住所文字列
	 */
	public String getAddressName() {
		// Returns null when nothing was parsed, but an empty string when results exist and no
		// component matches any of the five types.
		if (this.results.size() <= 0) {
			return null;
		}
		
		String prefecture = "";
		String county = "";
		String locality = "";
		String sublocality1 = "";
		String sublocality2 = "";
		// Every component of every result is checked, so when several share a type the last one
		// seen wins; the five parts are then joined without separators.
		for (int i = 0;i < this.results.size();i++) {
			ArrayList<AddressComponent> components = this.results.get(i);

			for (int j = 0;j < components.size();j++) {
				if (components.get(j).types.contains("administrative_area_level_1")) {
					prefecture = components.get(j).longName;
				}
				if (components.get(j).types.contains("administrative_area_level_2")) {
					county = components.get(j).longName;
				}
				if (components.get(j).types.contains("locality")) {
					locality = components.get(j).longName;
				}
				if (components.get(j).types.contains("sublocality_level_1")) {
					sublocality1 = components.get(j).longName;
				}
				if (components.get(j).types.contains("sublocality_level_2")) {
					sublocality2 = components.get(j).longName;
				}
			}
		}
		return prefecture + county + locality + sublocality1 + sublocality2;
	}
	
	/**
	 * ジオコーディングAPIを実行して得られた結果を解析し、緯度・経度を設定する
	 * @param json JSON文字列の結果
	 */
	public void parseLocation(String json){
		JSONObject jsonData;
		
		try {
			jsonData = new JSONObject(json);

			JSONArray jResults = jsonData.getJSONArray("results");
			
			// Only the first result is used; an empty results array throws here and latitude and
			// longitude keep their previous values.
			JSONObject jResult = jResults.getJSONObject(0);
			
			JSONObject jLocation = jResult.getJSONObject("geometry");
			
			JSONObject jLatlng = jLocation.getJSONObject("location");
			
			this.latitude = jLatlng.getString("lat");
			this.longitude = jLatlng.getString("lng");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ジオコーディングAPIから得られた緯度経度を文字列の形で返す
	 * @return 緯度経度の文字列
	 */
	public String getLatLng(){
		// Before a successful parseLocation, or after clearResults, this returns just ",".
		return this.latitude + "," + this.longitude;
	}
	
}
