/*
 * Parses a JSON reply holding a point total, a kind and an id, which are read only when the result
 * code is 100. The code may come as "result_cd" or "result_code"; when both are present,
 * "result_code" wins because it is read second. Fields keep older values unless reset is called
 * first.
 */
package jp.gartador.bacchus.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HakujuPointResponse
{
    private int resultCode = 0;
    private String hakujuId;
    private String kind;
    private String totalPoint;

    public void reset()
    {
        resultCode = 0;
        kind = null;
        totalPoint = null;
        hakujuId = null;
    }

    public void parseResponse(String jsonRaw)
    {
        try
        {
            JSONObject root = new JSONObject(jsonRaw);
            if (root.has("result_cd")) {
                resultCode = root.getInt("result_cd");
            }
            if (root.has("result_code")) {
                resultCode = root.getInt("result_code");
            }

            if(resultCode != 100)
                return;

            // A missing key throws and is caught below; fields set before it keep their new
            // values.
            kind = root.getString("kind");
            totalPoint = root.getString("total_point");
            hakujuId = root.getString("hakuju_id");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public String getKind() { return kind; }

    public String getTotalPoint() { return totalPoint; }
}
