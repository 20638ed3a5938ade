/*
 * Stand-in for the app's own server, part 2: the members of each app (registration, the profile,
 * takeover codes and tokens).
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Members {
    /** What the server answers when the inviter has invited as many members as the app's invite_limit. */
    static final String INVITE_OVER = "紹介数が上限を超過しています";
    /** The registration form's fields and the property names MemberInfo2 reads them under. */
    private static final String[][] FORM = {{"name", "USER_NAME"}, {"birthday", "USER_BIRTHDAY"}, {"gender", "gender"},
            {"age", "age"}, {"jobs", "jobs"}, {"property_param1", "property_param1"}, {"property_param2", "property_param2"},
            {"membership_number", "membership_number"}, {"card_number", "card_number"},
            {"push_device_id_fcm", "push_device_id_fcm"}, {"users_id", "INVITED_BY"}};
    private static final Pattern CARD = Pattern.compile("membership_numbers(\\d+)_(\\w+)");
    private static final Random RANDOM = new Random();

    private Members() {
    }

    static void register(StandInServer s) {
        // USER_REGIST (apps_id in the URL): a new member with a new number, token and takeover code
        s.serve("user_regist_url", call -> {
            JSONObject app = call.app();
            String invite = call.param("users_id");
            if (!invite.isEmpty()) {
                JSONObject inviter = call.member(invite);
                if (inviter == null || !inviter.getString("apps_id").equals(call.appId())) {
                    return StandInServer.error("invite code not found");
                }
                if (app.has("invite_limit") && invited(app, inviter.getInt("users_id")) >= app.getInt("invite_limit")) {
                    return StandInServer.error(INVITE_OVER);
                }
            }
            JSONObject properties = new JSONObject().put("TRANSFER_CODE", newTransferCode(app));
            for (String[] field : FORM) {
                if (!call.param(field[0]).isEmpty()) properties.put(field[1], call.param(field[0]));
            }
            JSONArray favorites = new JSONArray();
            for (String pair : call.body.split("&")) {
                if (pair.startsWith("shops_id[]=")) favorites.put(Integer.parseInt(pair.substring(11)));
            }
            int usersId = s.seed.getInt("next_users_id");
            s.seed.put("next_users_id", usersId + 1);
            JSONObject member = new JSONObject().put("users_id", usersId).put("app_token", newToken())
                    .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("properties", properties).put("favorites", favorites);
            if (!app.has("members")) app.put("members", new JSONArray());
            app.getJSONArray("members").put(member);
            return StandInServer.xml(profile(member));
        });
        // USER_REQUEST: the member of the x-omise-app-users-id header, or of the body's id= when the app holds no token
        s.serve("user_request", call -> {
            JSONObject member = call.member();
            if (member == null) member = call.member(call.param("id"));
            return member == null ? StandInServer.xml(new JSONObject()) : StandInServer.xml(profile(member));
        });
        // USER_CHECK_REQUEST name=<property>&value=<v>: a row for each member of the app whose property has that value
        s.serve("user_check_request", call -> {
            JSONArray rows = new JSONArray();
            JSONArray members = call.app().optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                JSONObject properties = m.getJSONObject("properties");
                if (properties.has(call.param("name")) && properties.getString(call.param("name")).equals(call.param("value"))) {
                    rows.put(new JSONObject().put("id", m.getInt("users_id")).put("users_id", m.getInt("users_id"))
                            .put("name", call.param("name")).put("value", call.param("value"))
                            .put("created", m.getString("created")).put("modified", m.getString("created")));
                }
            }
            return StandInServer.xml(new JSONObject().put("resource", rows));
        });
        // TokenNew apps_id=&users_id=&<sha256(app:user:code)>=<sha256(code:user:app)>: a new token for the code's holder
        s.serve("token_new", call -> {
            JSONObject member = call.member(call.param("users_id"));
            if (member == null) return StandInServer.error("token error");
            String users = call.param("users_id");
            String code = member.getJSONObject("properties").optString("TRANSFER_CODE");
            String app = call.param("apps_id");
            boolean ofApp = false; // the member is one of that app's (an app may be served under several ids)
            JSONArray members = call.server.app(app) == null ? new JSONArray() : call.server.app(app).getJSONArray("members");
            for (int i = 0; i < members.length(); i++) ofApp |= members.get(i) == member;
            if (!ofApp || !call.param(sha256(app + ":" + users + ":" + code)).equals(sha256(code + ":" + users + ":" + app))) {
                return StandInServer.error("token error");
            }
            member.put("app_token", newToken());
            return StandInServer.xml(profile(member));
        });
        // USER_UPDATE_REQUEST KEY=value&...: each a property; name=X&value=Y sets X; membership_numbersK_* edit the cards
        s.serve("user_update_request", call -> {
            JSONObject member = call.member();
            if (member == null) return StandInServer.error("no such member");
            JSONObject properties = member.getJSONObject("properties");
            Map<String, String> params = call.params();
            Map<String, Map<String, String>> cards = new LinkedHashMap<>();
            for (Map.Entry<String, String> param : params.entrySet()) {
                Matcher card = CARD.matcher(param.getKey());
                if (card.matches()) {
                    cards.computeIfAbsent(card.group(1), k -> new LinkedHashMap<>()).put(card.group(2), param.getValue());
                } else if (param.getKey().equals("membership_number") || param.getKey().equals("card_number")) {
                    for (String number : param.getValue().split(",")) {
                        if (taken(call.app(), number, member)) return StandInServer.error("duplicate membership number");
                    }
                }
            }
            for (Map<String, String> card : cards.values()) {
                String slot = card.containsKey("id") ? slotOf(properties, card.get("id")) : null;
                if (card.containsKey("membership_number") && taken(call.app(), card.get("membership_number"), slot == null ? null : member)) {
                    return StandInServer.error("duplicate membership number");
                }
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!CARD.matcher(param.getKey()).matches() && !param.getKey().matches("apps_id|name|value")) {
                    properties.put(param.getKey(), param.getValue());
                }
            }
            if (params.containsKey("name") && params.containsKey("value")) properties.put(params.get("name"), params.get("value"));
            for (Map<String, String> card : cards.values()) {
                String slot = card.containsKey("id") ? slotOf(properties, card.get("id")) : null;
                if (card.containsKey("id") && card.size() == 1) { // only the id: the card is deleted
                    for (String field : new String[] {"id", "shops_id", "membership_number", "membership_name"}) {
                        properties.remove("membership_numbers" + slot + "_" + field);
                    }
                    continue;
                }
                if (slot == null) { // no id: a new card in the next slot
                    int next = 1;
                    while (properties.has("membership_numbers" + next + "_id")) next++;
                    slot = String.valueOf(next);
                    card.put("id", String.valueOf(member.getInt("users_id") * 100 + next));
                }
                for (Map.Entry<String, String> field : card.entrySet()) {
                    properties.put("membership_numbers" + slot + "_" + field.getKey(), field.getValue());
                }
            }
            return StandInServer.ok();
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

    /** How many members of the app registered with this member's number as their invite code. */
    private static int invited(JSONObject app, int usersId) throws JSONException {
        int count = 0;
        JSONArray members = app.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            String code = members.getJSONObject(i).getJSONObject("properties").optString("INVITED_BY");
            if (code.matches("\\d+") && Integer.parseInt(code) == usersId) count++;
        }
        return count;
    }

    /** Whether a member of the app other than {@code except} holds this membership number, as its number or on a card. */
    private static boolean taken(JSONObject app, String number, JSONObject except) throws JSONException {
        if (number.isEmpty()) return false;
        JSONArray members = app.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m == except) continue;
            if (numbers(m).contains(number)) return true;
        }
        return false;
    }

    private static Set<String> numbers(JSONObject member) throws JSONException {
        Set<String> numbers = new HashSet<>();
        JSONObject properties = member.getJSONObject("properties");
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String name = it.next();
            if (name.equals("membership_number") || name.equals("card_number")) {
                for (String n : properties.getString(name).split(",")) numbers.add(n);
            } else if (name.matches("membership_numbers\\d+_membership_number")) {
                numbers.add(properties.getString(name));
            }
        }
        return numbers;
    }

    /** The slot K of the card whose membership_numbersK_id is this id, or null. */
    private static String slotOf(JSONObject properties, String id) throws JSONException {
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            Matcher m = CARD.matcher(it.next());
            if (m.matches() && m.group(2).equals("id") && properties.getString(m.group()).equals(id)) return m.group(1);
        }
        return null;
    }

    /** Six characters of the alphabet MemberInfo2.clearTransferCode uses, held by no member of the app. */
    private static String newTransferCode(JSONObject app) throws JSONException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(chars.charAt(RANDOM.nextInt(chars.length())));
            boolean used = false;
            JSONArray members = app.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                used |= code.toString().equals(members.getJSONObject(i).getJSONObject("properties").optString("TRANSFER_CODE"));
            }
            if (!used) return code.toString();
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }
}
