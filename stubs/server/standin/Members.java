/*
 * Stand-in for the app's own server, part 2: the members of each app (registration, the profile,
 * takeover codes and tokens).
 */
package standin;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Members {
    private Members() {
    }

    static void register(StandInServer s) {
        s.serve("user_request", call -> {
            JSONObject member = call.member();
            return member == null ? StandInServer.xml(new JSONObject()) : StandInServer.xml(profile(member));
        });
    }

    /** A member as MemberInfo2 reads it: users_id, app_token and created under root, each property a name/value row. */
    static JSONObject profile(JSONObject member) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONObject properties = member.getJSONObject("properties");
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String name = it.next();
            rows.put(new JSONObject().put("name", name).put("value", properties.get(name)));
        }
        return new JSONObject().put("users_id", member.getInt("users_id")).put("app_token", member.getString("app_token"))
                .put("created", member.getString("created")).put("resource", rows);
    }
}
