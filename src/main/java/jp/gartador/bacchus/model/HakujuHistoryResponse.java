/*
 * Parses a JSON point-history reply into a list of entries, each with a date, a kind and a point
 * value. Entries are read only when result_code is 100. parseResponse appends to the existing
 * list, so clear must be called between replies.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HakujuHistoryResponse
{
    private int resultCode = 0;
    private ArrayList<PointHistoryEntry> histories = new ArrayList<>();

    public void clear()
    {
        histories.clear();
    }

    public void parseResponse(String jsonRaw)
    {
        try
        {
            JSONObject root = new JSONObject(jsonRaw);
            // A missing result_code throws here and is caught below, leaving resultCode as it was.
            resultCode = root.getInt("result_code");

            if (resultCode != 100)
                return;

            JSONArray historyArray = root.getJSONArray("history");
            int size = historyArray.length();

            // If an entry lacks a field, the exception ends the loop and entries added before it
            // remain.
            for(int i = 0; i < size; i++)
            {
                JSONObject entry = historyArray.getJSONObject(i);
                PointHistoryEntry e = new PointHistoryEntry();

                e.date = entry.getString("history_date");
                e.kind = entry.getInt("history_kind");
                e.point = entry.getInt("history_point");

                histories.add(e);
            }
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

    /**
     * Returns the live list, so a later clear or parse changes what callers hold.
     */
    public ArrayList<PointHistoryEntry> getHistories()
    {
        return histories;
    }

    /**
     * Inner class, so each entry is tied to the response that made it; its fields are set only by
     * parseResponse.
     */
    public class PointHistoryEntry
    {
        private String date = "";
        private int kind = 0;
        private int point = 0;

        public String getDate()
        {
            return date;
        }

        public int getKind()
        {
            return kind;
        }

        public int getPoint()
        {
            return point;
        }

    }
}
