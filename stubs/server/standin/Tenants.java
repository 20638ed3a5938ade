/*
 * Stand-in for the app's own server, part 5: the tenant servers (FuturePay, CTC, Hakuju, SanAiOil,
 * Zuttoride and Umedia, Zuttoride Market, my car, Cart Plus, Univa) and the Google Geocoding API
 * that the Hakuju registration asks. Their members, cards and points are the seed's top-level
 * "tenants"; each server checks its own credentials (Basic, Digest, API key, tokens it issued) and
 * refuses a wrong login by the codes the app reads. The geocoding answers come from the seed's
 * top-level "geocode" table.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Call;

final class Tenants {
    private static final Random RANDOM = new Random();

    private Tenants() {
    }

    static void register(StandInServer s) {
        futurePay(s);
        ctc(s);
        hakuju(s);
        sanAiOil(s);
        zuttoride(s, "zuttoride");
        zuttoride(s, "umedia");
        market(s);
        myCar(s);
        cartPlus(s);
        univa(s);
    }

    /** The tenant's part of the seed. */
    static JSONObject tenant(StandInServer s, String name) throws JSONException {
        return s.seed.getJSONObject("tenants").getJSONObject(name);
    }

    /** The first item of the list whose field {@code name} (as text) is {@code value}, or null. */
    static JSONObject find(JSONArray list, String name, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString(name).equals(value)) return list.getJSONObject(i);
        }
        return null;
    }

    /** The first item of the list whose array field {@code name} holds {@code value} (as text), or null. */
    static JSONObject holding(JSONArray list, String name, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray values = list.getJSONObject(i).optJSONArray(name);
            for (int j = 0; values != null && j < values.length(); j++) {
                if (values.getString(j).equals(value)) return list.getJSONObject(i);
            }
        }
        return null;
    }

    static String token(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** A new token for a member, kept in the member's list {@code list} ("tokens", "one_time_tokens"). */
    static String issue(JSONObject member, String list, String prefix) throws JSONException {
        String token = token(prefix);
        if (!member.has(list)) member.put(list, new JSONArray());
        member.getJSONArray(list).put(token);
        return token;
    }

    /** Whether the settings' Basic credentials (APP_BASE) are on the request. */
    static boolean appBasic(StandInServer s, Call call) throws JSONException {
        JSONObject base = s.seed.getJSONObject("settings").getJSONObject("APP_BASE");
        return call.basic(base.getString("user_id"), base.getString("user_pass"));
    }

    /** The member of the x-omise headers whose token is the one the app server gave, or null. */
    static JSONObject appMember(Call call) throws JSONException {
        JSONObject member = call.member();
        return member != null && member.optString("app_token").equals(call.header("x-omise-app-access-token")) ? member : null;
    }

    // ---- FuturePay: the card server at futurepay_api and the card issue at FUTUREPAY_REGIST ----

    static void futurePay(StandInServer s) {
        // {"Path":"inquiry_balance","card_no"[,"pin_code"]} | {"Path":"inquiry_history","card_no"}
        // | {"Path":"activation","card_no","account_type","amount"}: the card's JSON as a quoted string literal
        s.serve("futurepay_api", call -> {
            JSONObject in = new JSONObject(call.body);
            JSONObject card = find(tenant(s, "futurepay").getJSONArray("cards"), "card_no", in.optString("card_no"));
            String path = in.optString("Path");
            JSONObject out;
            if (card == null || in.has("pin_code") && !in.getString("pin_code").equals(card.getString("pin_code"))) {
                out = new JSONObject().put("error", "card number or PIN code is wrong");
            } else if (path.equals("activation") == card.getBoolean("active")) {
                out = new JSONObject().put("error", card.getBoolean("active") ? "card is already active" : "card is not active");
            } else if (path.equals("inquiry_history")) {
                out = new JSONObject().put("history", card.getJSONArray("history"));
            } else {
                if (path.equals("activation")) {
                    card.put("active", true);
                    card.put("basic", card.getInt("basic") + Integer.parseInt(in.optString("amount", "0")));
                }
                out = new JSONObject().put("basic", new JSONObject().put("balance", String.valueOf(card.getInt("basic"))))
                        .put("bonus", new JSONObject().put("balance", String.valueOf(card.getInt("bonus"))))
                        .put("coupon", new JSONObject().put("balance", String.valueOf(card.getInt("coupon"))))
                        .put("point", new JSONObject().put("balance", String.valueOf(card.getInt("point")))
                                .put("expiration", card.getString("point_expiration")))
                        .put("card_rank_name", card.getString("card_rank_name"));
            }
            return new MockResponse().setBody("\"" + out.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        });
        // FUTUREPAY_REGIST: the member gets a FuturePay account and the next card not yet given out
        s.serve("futurepay_api_regist", call -> {
            JSONObject member = call.member();
            if (member == null) return StandInServer.error("no such member");
            JSONObject properties = member.getJSONObject("properties");
            if (properties.optString("orix_future_pay_card_number").isEmpty()) {
                JSONObject card = null;
                JSONArray cards = tenant(s, "futurepay").getJSONArray("cards");
                for (int i = 0; card == null && i < cards.length(); i++) {
                    JSONObject c = cards.getJSONObject(i);
                    if (!c.getBoolean("active") && !c.has("users_id")) card = c;
                }
                if (card == null) return StandInServer.error("empty");
                card.put("users_id", member.getInt("users_id"));
                if (properties.optString("orix_future_pay_account_id").isEmpty()) {
                    properties.put("orix_future_pay_account_id", "FP" + member.getInt("users_id"))
                            .put("orix_future_pay_account_key", token("K"));
                }
                properties.put("orix_future_pay_card_number", card.getString("card_no"));
            }
            return StandInServer.xml(Members.profile(member));
        });
    }

    // ---- Digest (CTC co-op, Zuttoride Market) ----

    /** The challenge, written as CtcController reads it (each value quoted, realm first). */
    static MockResponse challenge(String realm, String nonce) {
        return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate",
                "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=\"MD5\"");
    }

    /** The fields of the request's Authorization: Digest header, or an empty map. */
    static Map<String, String> digestFields(Call call) {
        Map<String, String> fields = new HashMap<>();
        String auth = call.header("Authorization");
        if (auth.startsWith("Digest ")) {
            Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring(7));
            while (m.find()) fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    /** Whether the Digest answer (qop=auth, MD5) is right for this password, realm and nonce, and names this request. */
    static boolean digestValid(Call call, Map<String, String> f, String realm, String nonce, String password) throws Exception {
        String uri = f.getOrDefault("uri", "");
        String path = call.request.getPath();
        if (!realm.equals(f.get("realm")) || !nonce.equals(f.get("nonce"))
                || !(path.equals(uri) || path.equals("/" + uri) || path.split("\\?")[0].equals("/" + uri))) {
            return false;
        }
        String ha1 = md5(f.get("username") + ":" + realm + ":" + password);
        String ha2 = md5(call.request.getMethod() + ":" + uri);
        return md5(ha1 + ":" + nonce + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2)
                .equals(f.get("response"));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    // ---- CTC co-op: every call signed by Digest with an account of the seed's ctc.members (the app's
    // own account, data/ctc.dat, is hidden data and not in the seed, so a call signed with it is refused) ----

    static void ctc(StandInServer s) {
        String nonce = token("n");
        for (String key : new String[] {"ctc_members_auth", "ctc_device_auth", "ctc_amount", "ctc_links_news",
                "ctc_request_code", "ctc_links_card"}) {
            s.serveTenant(key, call -> {
                JSONObject ctc = tenant(s, "ctc");
                Map<String, String> f = digestFields(call);
                JSONObject account = find(ctc.getJSONArray("members"), "user", f.getOrDefault("username", ""));
                if (account == null || !digestValid(call, f, ctc.getString("realm"), nonce, account.getString("api"))) {
                    return challenge(ctc.getString("realm"), nonce);
                }
                return ctcAnswer(ctc, call, account);
            });
        }
    }

    private static MockResponse ctcAnswer(JSONObject ctc, Call call, JSONObject account) throws Exception {
        JSONArray members = ctc.getJSONArray("members");
        switch (call.key) {
            case "ctc_members_auth": { // loginId/password of a co-op member: new Digest credentials for the member
                JSONObject in = new JSONObject(call.body);
                JSONObject member = find(members, "login_id", in.optString("loginId"));
                if (member == null || !member.getString("password").equals(in.optString("password"))) {
                    return new MockResponse().setResponseCode(400);
                }
                return ctcCredentials(member, in);
            }
            case "ctc_device_auth": { // a device of an app user: Digest credentials of its own
                JSONObject in = new JSONObject(call.body);
                JSONObject device = find(members, "deviceId", in.optString("deviceId"));
                if (device == null) {
                    device = new JSONObject().put("user", ctc.getInt("next_user"));
                    ctc.put("next_user", ctc.getInt("next_user") + 1);
                    members.put(device);
                }
                return ctcCredentials(device, in);
            }
            case "ctc_amount": // the signed-in member's use history
                return StandInServer.json(new JSONObject().put("store", account.optJSONArray("store") == null
                        ? new JSONArray() : account.getJSONArray("store"))
                        .put("delivery", account.optJSONArray("delivery") == null ? new JSONArray() : account.getJSONArray("delivery")));
            case "ctc_links_news": { // userId=<user>: the member's profile with its co-op code
                JSONObject member = find(members, "user", call.query("userId"));
                if (member == null || !member.has("coopCode")) return new MockResponse().setResponseCode(400);
                return StandInServer.json(new JSONObject().put("userId", member.getInt("user"))
                        .put("coopCode", member.getString("coopCode")));
            }
            case "ctc_links_card": { // userId=&cardNo=: the card number is linked to the member
                JSONObject member = find(members, "user", call.query("userId"));
                if (member == null || call.query("cardNo").isEmpty()) return new MockResponse().setResponseCode(400);
                member.put("cardNo", call.query("cardNo"));
                return StandInServer.json(new JSONObject().put("cardNo", call.query("cardNo")));
            }
            default: // ctc_request_code: nothing of the answer is read
                return StandInServer.json(new JSONObject());
        }
    }

    /** {"user":N,"lastMemberLogin":"…","api":"…"}: the user number unquoted, as CtcController.saveCredentials mends it. */
    private static MockResponse ctcCredentials(JSONObject account, JSONObject in) throws JSONException {
        String last = account.optString("lastMemberLogin", "");
        account.put("api", token("k")).put("appUserId", in.optString("appUserId")).put("deviceId", in.optString("deviceId"))
                .put("lastMemberLogin", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return StandInServer.json("{\"user\":" + account.getInt("user") + ",\"lastMemberLogin\":" + JSONObject.quote(last)
                + ",\"api\":" + JSONObject.quote(account.getString("api")) + "}");
    }

    // ---- Hakuju: Basic and API key of its own, a token from the login; the geocoding table ----

    static void hakuju(StandInServer s) {
        s.serveTenant("hakuju", call -> {
            JSONObject hakuju = tenant(s, "hakuju");
            JSONArray members = hakuju.getJSONArray("members");
            if (!call.basic(hakuju.getString("user"), hakuju.getString("pass"))
                    || !call.header(hakuju.getString("api_key_title")).equals(hakuju.getString("api_key"))) {
                return StandInServer.json(new JSONObject().put("result_code", "111"));
            }
            String what = call.segments[1];
            if (what.equals("login")) { // hakuju_id, password (the phone number), mobile_number
                if (call.decoded("hakuju_id").isEmpty() || call.decoded("password").isEmpty()) {
                    return StandInServer.json(new JSONObject().put("result_code", "123"));
                }
                JSONObject member = find(members, "hakuju_id", call.decoded("hakuju_id"));
                if (member == null || !member.getString("password").equals(call.decoded("password"))) {
                    return StandInServer.json(new JSONObject().put("result_code", "124"));
                }
                member.put("mobile_number", call.decoded("mobile_number"));
                member.put("token_expires", LocalDate.now().plusDays(1).toString());
                return StandInServer.json(new JSONObject().put("result_code", "100").put("token", issue(member, "tokens", "HT")));
            }
            if (what.equals("register")) { // the form; a phone already registered is answered retry=1 unless sent with retry=1
                String phone = call.decoded("password");
                if (find(members, "password", phone) != null && !call.decoded("retry").equals("1")) {
                    return StandInServer.json(new JSONObject().put("result_code", "100").put("retry", "1"));
                }
                String id = String.valueOf(hakuju.getInt("next_id"));
                hakuju.put("next_id", hakuju.getInt("next_id") + 1);
                JSONObject member = new JSONObject().put("hakuju_id", id).put("kind", "1").put("total_point", 0)
                        .put("history", new JSONArray());
                for (Map.Entry<String, String> field : call.params().entrySet()) {
                    if (!field.getKey().equals("retry")) member.put(field.getKey(), call.decoded(field.getKey()));
                }
                members.put(member);
                return StandInServer.json(new JSONObject().put("result_code", "100").put("hakuju_id", id));
            }
            // point | history ?mobile_number=, with the token of the login in the header "token"
            JSONObject member = holding(members, "tokens", call.header("token"));
            if (member == null || LocalDate.parse(member.getString("token_expires")).isBefore(LocalDate.now())) {
                return StandInServer.json(new JSONObject().put("result_code", 200));
            }
            if (what.equals("point")) {
                return StandInServer.json(new JSONObject().put("result_code", 100).put("kind", member.getString("kind"))
                        .put("total_point", String.valueOf(member.getInt("total_point"))).put("hakuju_id", member.getString("hakuju_id")));
            }
            return StandInServer.json(new JSONObject().put("result_code", 100).put("history", member.getJSONArray("history")));
        });
        // maps/api/geocode/json?address=<zip>|latlng=<lat,lng>&language=&sensor=&key=: the seed's place
        s.serveTenant("maps", call -> {
            // Google's Geocoding API answers REQUEST_DENIED when the key parameter is missing or
            // invalid. This stub never reads key, language or sensor, and it answers only from the
            // seed's top-level geocode table.
            JSONArray places = s.seed.getJSONArray("geocode");
            JSONObject found = null;
            if (!call.query("address").isEmpty()) {
                // Google geocodes any free-text address. Here the address must equal a seeded
                // place's zip exactly, text for text, or the answer is ZERO_RESULTS.
                found = find(places, "zip", call.query("address"));
            } else if (call.query("latlng").contains(",")) {
                String[] latlng = call.query("latlng").split(",");
                // Reverse geocoding in Google's API can return several results of different types
                // for one point. This stub returns at most one place: the seeded place nearest the
                // point, measured as a straight distance in degrees, and only if it lies within
                // 0.01 of it.
                double best = 0.01; // about 1 km
                for (int i = 0; i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    double d = Math.hypot(place.getDouble("lat") - Double.parseDouble(latlng[0]),
                            place.getDouble("lng") - Double.parseDouble(latlng[1]));
                    if (d < best) {
                        best = d;
                        found = place;
                    }
                }
            }
            JSONArray results = new JSONArray();
            if (found != null) {
                // The result carries only address_components and geometry.location. Google's
                // results also carry fields such as formatted_address, place_id, types and
                // geometry.location_type, so any reader of those finds them absent here.
                results.put(new JSONObject().put("address_components", found.getJSONArray("address_components"))
                        .put("geometry", new JSONObject().put("location", new JSONObject()
                                .put("lat", found.getDouble("lat")).put("lng", found.getDouble("lng")))));
            }
            return StandInServer.json(new JSONObject().put("results", results).put("status", found == null ? "ZERO_RESULTS" : "OK"));
        });
    }

    // ---- SanAiOil: SMS check of the phone, the user's status and SMS stamps ----

    static void sanAiOil(StandInServer s) {
        s.serveTenant("sanaioil", call -> {
            JSONObject sanaioil = tenant(s, "sanaioil");
            if (!call.basic(sanaioil.getString("user"), sanaioil.getString("pass"))) return new MockResponse().setResponseCode(401);
            JSONArray users = sanaioil.getJSONArray("users");
            String mobile = call.decoded("mobile_number");
            JSONObject user = find(users, "mobile_number", mobile);
            String path = String.join("/", java.util.Arrays.copyOfRange(call.segments, 2, call.segments.length));
            JSONObject out = new JSONObject().put("result", "NG");
            if (path.startsWith("sms/tel")) { // telephone: the server sends a 4-digit code to the phone
                if (call.decoded("telephone").matches("0\\d{9,10}") && !mobile.isEmpty()) {
                    if (user == null) {
                        user = new JSONObject().put("mobile_number", mobile).put("store", 0);
                        users.put(user);
                    }
                    user.put("telephone", call.decoded("telephone")).put("sms", 0)
                            .put("code", String.format("%04d", RANDOM.nextInt(10000)));
                    out.put("result", "OK");
                }
            } else if (path.equals("sms/code")) { // code: the one sent to the user's phone
                if (user != null && user.has("code") && user.getString("code").equals(call.decoded("code"))) {
                    user.put("sms", 1).remove("code");
                    out.put("result", "OK");
                }
            } else if (path.equals("user/status")) {
                out.put("result", "OK").put("sms", user == null ? 0 : user.getInt("sms")).put("store", user == null ? 0 : user.getInt("store"));
            } else if (path.equals("user/stamp") && user != null && user.getInt("sms") == 1) { // a stamp by SMS, for a checked phone
                user.put("stamps", user.optInt("stamps") + 1);
                out.put("result", "OK");
            }
            return StandInServer.json(out);
        });
    }

    // ---- Zuttoride and Umedia: member login by member code and name (XML, APP_BASE Basic) ----

    static void zuttoride(StandInServer s, String name) {
        s.serveTenant(name, call -> {
            JSONObject tenant = tenant(s, name);
            JSONArray members = tenant.getJSONArray("members");
            if (call.segments[1].equals("onetimetoken")) { // ?token=&mobile_number=: a one-time token for the web page
                JSONObject member = holding(members, "tokens", call.query("token"));
                if (member == null) return StandInServer.error("token error");
                String ott = issue(member, "one_time_tokens", "ott");
                return StandInServer.xml(new JSONObject().put("result", 1).put("onetimetoken", ott));
            }
            if (!appBasic(s, call)) return new MockResponse().setResponseCode(401);
            if (call.segments[1].equals("mail")) { // SEND_MAIL_ZUTTORIDE &mail_body=: the mail to the shop is kept
                tenant.getJSONArray("mails").put(new JSONObject().put("apps_id", call.after("apps_id"))
                        .put("mail_body", java.net.URLDecoder.decode(call.param("mail_body"), StandardCharsets.UTF_8)));
                return StandInServer.ok();
            }
            if (call.segments[2].equals("login")) { // &member_cd=&member_name=&mobile_number=[&member_class=]
                JSONObject member = find(members, "member_cd", call.param("member_cd"));
                if (member == null || !member.getString("member_name").equals(call.param("member_name"))
                        || !member.optString("member_class").equals(call.param("member_class"))) {
                    return StandInServer.xml(new JSONObject().put("result_code", 0));
                }
                if (LocalDate.parse(member.getString("expiration_date")).isBefore(LocalDate.now())) {
                    return StandInServer.xml(new JSONObject().put("result_code", 4));
                }
                member.put("mobile_number", call.param("mobile_number"));
                return StandInServer.xml(new JSONObject().put("result_code", 1).put("token", issue(member, "tokens", "zt")));
            }
            // member/info &token=&mobile_number=: the cards of every member logged in with that mobile number,
            // each with the member's last token
            JSONArray cards = new JSONArray();
            boolean known = holding(members, "tokens", call.param("token")) != null;
            for (int i = 0; known && i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                if (member.optString("mobile_number").equals(call.param("mobile_number"))) {
                    JSONArray tokens = member.getJSONArray("tokens");
                    cards.put(new JSONObject(member, new String[] {"member_cd", "mobile_number", "plan_name", "member_name",
                            "expiration_date", "car_model", "car_number"}).put("token", tokens.getString(tokens.length() - 1)));
                }
            }
            return StandInServer.xml(new JSONObject().put("resource", cards));
        });
    }

    // ---- Zuttoride Market: Digest and API key of its own, a token from the login ----

    static void market(StandInServer s) {
        String nonce = token("n");
        s.serveTenant("zrmarket", call -> {
            JSONObject market = tenant(s, "zrmarket");
            if (!digestValid(call, digestFields(call), market.getString("realm"), nonce, market.getString("pass"))
                    || !market.getString("user").equals(digestFields(call).get("username"))) {
                return challenge(market.getString("realm"), nonce);
            }
            if (!call.header(market.getString("api_key_title")).equals(market.getString("api_key"))) {
                return StandInServer.json(new JSONObject().put("result_code", "111"));
            }
            JSONArray members = market.getJSONArray("members");
            if (call.segments[1].equals("login")) { // login_id, password, mobile_number
                JSONObject member = find(members, "login_id", call.decoded("login_id"));
                if (member == null || !member.getString("password").equals(call.decoded("password"))) {
                    return StandInServer.json(new JSONObject().put("result_code", "122"));
                }
                return StandInServer.json(new JSONObject().put("result_code", "100").put("token", issue(member, "tokens", "mk")));
            }
            JSONObject member = holding(members, "tokens", call.header("token"));
            if (member == null) return StandInServer.json(new JSONObject().put("result_code", "121"));
            JSONArray bikes = member.getJSONArray("bikes");
            switch (call.segments[1]) {
                case "logout": { // the token is given up
                    JSONArray tokens = member.getJSONArray("tokens");
                    for (int i = tokens.length() - 1; i >= 0; i--) {
                        if (tokens.getString(i).equals(call.header("token"))) tokens.remove(i);
                    }
                    return StandInServer.json(new JSONObject().put("result_code", "100"));
                }
                case "list": { // the member's bikes
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < bikes.length(); i++) {
                        JSONObject bike = new JSONObject(bikes.getJSONObject(i).toString());
                        bike.remove("maintenance");
                        list.put(bike);
                    }
                    return StandInServer.json(new JSONObject().put("result_code", 100).put("list", list));
                }
                default: { // maintenance/<bike id>: the bike's maintenance record
                    JSONObject bike = find(bikes, "id", call.segments.length > 2 ? call.segments[2] : "");
                    if (bike == null) return StandInServer.json(new JSONObject().put("result_code", 123));
                    return StandInServer.json(new JSONObject(bike.getJSONObject("maintenance").toString()).put("result_code", 100));
                }
            }
        });
    }

    // ---- my car (Gnote): the shop's customers by plate and phone, linked to the app member ----

    static void myCar(StandInServer s) {
        s.serveTenant("mycar", call -> {
            JSONObject mycar = tenant(s, "mycar");
            JSONArray customers = mycar.getJSONArray("customers");
            JSONObject member = appMember(call);
            if (call.segments[1].equals("registration")) { // GET ?: a one-time token for the member's customer form
                if (member == null) return StandInServer.xml(new JSONObject().put("result_code", 111));
                String ott = token("ott");
                mycar.append("one_time_tokens", new JSONObject().put("ott", ott).put("users_id", member.getInt("users_id")));
                return StandInServer.xml(new JSONObject().put("result_code", 100).put("ott", ott));
            }
            if (!appBasic(s, call) || member == null) return StandInServer.xml(new JSONObject().put("result_code", 111));
            String usersId = String.valueOf(member.getInt("users_id"));
            if (call.segments[1].equals("login")) { // &car_no=&phone_no=: the customer is linked to the member
                JSONObject customer = find(customers, "car_no", call.decoded("car_no"));
                if (customer == null || !customer.getString("phone_no").equals(call.decoded("phone_no"))) {
                    return StandInServer.xml(new JSONObject().put("result_code", 111));
                }
                if (holding(customers, "members", usersId) != customer) {
                    if (!customer.has("members")) customer.put("members", new JSONArray());
                    customer.getJSONArray("members").put(usersId);
                }
                return StandInServer.xml(new JSONObject().put("result_code", 100));
            }
            JSONObject customer = holding(customers, "members", usersId);
            JSONArray cars = customer == null ? new JSONArray() : customer.getJSONArray("cars");
            if (call.segments[1].equals("update")) { // users_car_id=: the car is taken off the member's list
                JSONObject car = find(cars, "users_car_id", call.decoded("users_car_id"));
                if (car == null) return StandInServer.xml(new JSONObject().put("result_code", 203));
                cars.remove(indexOf(cars, car));
                return StandInServer.xml(new JSONObject().put("result_code", 100));
            }
            // info: the cars, in the shape CarData reads (car_number is the count, then car_0, car_1, ...)
            StringBuilder xml = new StringBuilder("<root><result_code>100</result_code><cars><car_number>" + cars.length() + "</car_number>");
            for (int i = 0; i < cars.length(); i++) {
                JSONObject car = cars.getJSONObject(i);
                xml.append("<car_").append(i).append(">\n");
                for (String field : new String[] {"users_car_id", "car_maker", "car_name", "car_number", "car_regist_first_date",
                        "inspection_expiration_date", "user_rank"}) {
                    if (car.has(field)) xml.append('<').append(field).append('>').append(car.get(field)).append("</").append(field).append('>');
                }
                xml.append("</car_").append(i).append('>');
            }
            return new MockResponse().setBody(xml.append("</cars></root>").toString());
        });
    }

    static int indexOf(JSONArray list, Object item) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.get(i) == item) return i;
        return -1;
    }

    // ---- Cart Plus and Univa: point cards by mail and password (JSON, the client id checked) ----

    static void cartPlus(StandInServer s) {
        s.serveTenant("cartplus", call -> {
            JSONObject cartplus = tenant(s, "cartplus");
            JSONArray members = cartplus.getJSONArray("members");
            if (call.segments[1].equals("login")) { // mail_address, password, client_id, mobile_number
                JSONObject member = find(members, "mail_address", call.decoded("mail_address"));
                if (!cartplus.getString("client_id").equals(call.decoded("client_id")) || member == null
                        || !member.getString("password").equals(call.decoded("password"))) {
                    return StandInServer.json(new JSONObject().put("code", "201"));
                }
                return StandInServer.json(new JSONObject().put("code", "200").put("result", new JSONObject()
                        .put("token", issue(member, "tokens", "cp")).put("member_id", member.getString("member_id"))));
            }
            // info?client_id=&member_id=
            JSONObject member = find(members, "member_id", call.query("member_id"));
            if (!cartplus.getString("client_id").equals(call.query("client_id")) || member == null) {
                return StandInServer.json(new JSONObject().put("code", "201"));
            }
            return StandInServer.json(new JSONObject().put("code", "200").put("result", new JSONObject(member,
                    new String[] {"current_point", "limit_date", "expire_point", "class_id", "first_mobile_number", "member_id"})));
        });
    }

    static void univa(StandInServer s) {
        s.serveTenant("univa", call -> {
            JSONObject univa = tenant(s, "univa");
            JSONArray members = univa.getJSONArray("members");
            boolean client = univa.getString("client_id").equals(call.decoded("client_id"));
            if (call.segments[1].equals("login")) { // mail_address, password, client_id, mobile_number
                JSONObject member = find(members, "mail_address", call.decoded("mail_address"));
                if (!client || member == null || !member.getString("password").equals(call.decoded("password"))) {
                    return StandInServer.json(new JSONObject().put("code", "201"));
                }
                return StandInServer.json(new JSONObject().put("code", "200").put("result", new JSONObject()
                        .put("univa_token", issue(member, "tokens", "un")).put("user_info", new JSONObject().put("id", member.getString("id")))));
            }
            // point: client_id, member_id
            JSONObject member = find(members, "id", call.decoded("member_id"));
            if (!client || member == null) return StandInServer.json(new JSONObject().put("code", "202"));
            return StandInServer.json(new JSONObject().put("code", "200").put("result", new JSONObject(member,
                    new String[] {"current_point", "limit_date", "expire_point", "card_id", "card_number"})));
        });
    }
}
