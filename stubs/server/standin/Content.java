/*
 * Stand-in for the app's own server, part 4: news and their read marks, the menu, the member's
 * timeline (posts and the shop's replies) and uploaded images, the member's reservations, beacons
 * with their settings and ads, beacon notices, and the unread marks (user_unread).
 *
 * The seeded app holds news, menu {categories, menus}, beacons, beacon_settings, beacon_ads; a
 * member holds timeline, reserves and read {news, timeline, stamp, coupon, ticket: [ids]}.
 * What the app sends is kept there too (uploads, beacon_notices on the app).
 */
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Iterator;

import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Call;

final class Content {
    /** The unread kinds of user_unread, in the order of the answer. */
    private static final String[] UNREAD = {"stamp", "news", "coupon", "timeline", "ticket"};

    private Content() {
    }

    static void register(StandInServer s) {
        s.serve("news_request", call -> StandInServer.xml(new JSONObject().put("resource", list(call.app(), "news"))));
        // news_id=N: the member has read news N
        s.serve("news_read_request", call -> {
            if (call.member() == null || index(list(call.app(), "news"), call.param("news_id")) < 0) {
                return StandInServer.error("invalid parameter");
            }
            markRead(call.member(), "news", call.param("news_id"));
            return StandInServer.ok();
        });
        s.serve("menu_request", call -> StandInServer.xml(call.app().optJSONObject("menu") == null
                ? new JSONObject() : call.app().getJSONObject("menu")));
        s.serve("timeline_request", call -> StandInServer.xml(new JSONObject().put("resource",
                call.member() == null ? new JSONArray() : list(call.member(), "timeline"))));
        s.serve("timeline_add_request", Content::addPost);
        s.serve("image_regist", call -> {
            JSONObject uploads = object(call.app(), "uploads");
            String id = String.valueOf(1000 + uploads.length());
            uploads.put(id, Base64.getEncoder().encodeToString(call.request.getBody().clone().readByteArray()));
            return StandInServer.xml(new JSONObject().put("id", id));
        });
        // id=N: an uploaded image, else a PNG for an image id that the seeded app names
        s.serve("image_request", call -> {
            String id = call.param("id");
            String upload = object(call.app(), "uploads").optString(id, null);
            if (upload != null) return new MockResponse().setBody(new okio.Buffer().write(Base64.getDecoder().decode(upload)));
            if (!id.isEmpty() && seeded(call.app(), id)) {
                return new MockResponse().setBody(new okio.Buffer().write(StandInServer.png("image" + id)));
            }
            return new MockResponse().setResponseCode(404);
        });
        s.serve("reserve_request", call -> StandInServer.xml(new JSONObject().put("resource",
                call.member() == null ? new JSONArray() : list(call.member(), "reserves"))));
        s.serve("reserve_add_request", Content::reserve);
        s.serve("beacon_ad_request", call -> StandInServer.xml(new JSONObject().put("resource", list(call.app(), "beacon_ads"))));
        s.serve("beacon_request", call -> StandInServer.xml(new JSONObject().put("resource", beacons(call.app()))));
        // ibeacons_id=N: the member was notified near beacon N
        s.serve("beacon_notice_request", call -> {
            if (call.member() == null || index(list(call.app(), "beacons"), call.param("ibeacons_id")) < 0) {
                return StandInServer.error("invalid parameter");
            }
            list(call.app(), "beacon_notices").put(new JSONObject().put("users_id", call.member().getInt("users_id"))
                    .put("ibeacons_id", call.param("ibeacons_id")).put("created", now()));
            return StandInServer.ok();
        });
        s.serve("user_unread", Content::unread);
    }

    /**
     * TIMELINE_ADD_REQUEST "[id=N]&amp;year=&amp;month=&amp;date=&amp;content=[&amp;imageK_id=]": a new post of the
     * member, or the member's post N changed to what is sent (the app removes a post by sending
     * content " " and image1_id=-1, which it then leaves out of the list).
     */
    private static MockResponse addPost(Call call) throws JSONException {
        JSONObject member = call.member();
        LocalDate date = date(call);
        if (member == null || date == null) return StandInServer.error("invalid parameter");
        JSONArray timeline = list(member, "timeline");
        int found = index(timeline, call.param("id"));
        if (!call.param("id").isEmpty() && (found < 0 || !"user".equals(timeline.getJSONObject(found).optString("author")))) {
            return StandInServer.error("invalid parameter");
        }
        JSONObject post = found < 0 ? new JSONObject().put("id", nextId(timeline)).put("author", "user") : timeline.getJSONObject(found);
        post.put("content", call.param("content")).put("reserve_date", date.toString());
        for (int i = 1; i <= 4; i++) {
            post.remove("image" + i + "_id");
            if (!call.param("image" + i + "_id").isEmpty()) post.put("image" + i + "_id", call.param("image" + i + "_id"));
        }
        if (found < 0) timeline.put(post);
        return StandInServer.ok();
    }

    /**
     * RESERVE_ADD_REQUEST "[&amp;id=N]&amp;year=&amp;month=&amp;date=&amp;start=HH:mm[&amp;end=HH:mm]&amp;content=": a new
     * reservation of the member, or the member's reservation N changed; with no start time it is
     * the remove button, which takes reservation N off. Refused: no valid date, a day already
     * past, no start time for a new one, an end not after the start, or an id not the member's.
     */
    private static MockResponse reserve(Call call) throws JSONException {
        JSONObject member = call.member();
        LocalDate date = date(call);
        if (member == null || date == null) return StandInServer.error("invalid parameter");
        JSONArray reserves = list(member, "reserves");
        int found = index(reserves, call.param("id"));
        if (!call.param("id").isEmpty() && found < 0) return StandInServer.error("invalid parameter");
        if (call.param("start").isEmpty()) {
            if (found < 0) return StandInServer.error("no start time");
            reserves.remove(found);
            return StandInServer.ok();
        }
        if (date.isBefore(LocalDate.now())) return StandInServer.error("the day is past");
        LocalTime start;
        LocalTime end;
        try {
            start = LocalTime.parse(call.param("start"));
            end = call.param("end").isEmpty() ? null : LocalTime.parse(call.param("end"));
        } catch (RuntimeException e) {
            return StandInServer.error("invalid parameter");
        }
        if (end != null && !end.isAfter(start)) return StandInServer.error("the end is not after the start");
        JSONObject reservation = found < 0 ? new JSONObject().put("id", nextId(reserves)).put("author", "user")
                : reserves.getJSONObject(found);
        reservation.put("content", call.param("content")).put("reserve_date", date.toString())
                .put("reserve_time_start", start + ":00").put("modified", now()).remove("reserve_time_end");
        if (end != null) reservation.put("reserve_time_end", end + ":00");
        if (found < 0) reserves.put(reservation);
        return StandInServer.ok();
    }

    /** The year, month and date fields as a day, or null. */
    private static LocalDate date(Call call) {
        try {
            return LocalDate.of(Integer.parseInt(call.param("year")), Integer.parseInt(call.param("month")),
                    Integer.parseInt(call.param("date")));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The beacons, each with its setting (and the setting's time ranges) and its ad, as BeaconDataManager reads them. */
    private static JSONArray beacons(JSONObject app) throws JSONException {
        JSONArray beacons = new JSONArray();
        JSONArray all = list(app, "beacons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject beacon = new JSONObject(all.getJSONObject(i).toString());
            JSONArray settings = list(app, "beacon_settings");
            int setting = index(settings, beacon.optString("ibeacons_settings_id"));
            if (setting >= 0) beacon.put("setting", settings.getJSONObject(setting));
            JSONArray ads = list(app, "beacon_ads");
            int ad = index(ads, beacon.optString("ibeacons_ads_id"));
            beacon.put("ad", ad < 0 ? new JSONArray() : new JSONArray().put(ads.getJSONObject(ad)));
            beacons.put(beacon);
        }
        return beacons;
    }

    /**
     * user_unread, JSON {"&lt;users_id&gt;": "" | {kind: true | [ids]}}: true marks every item of that
     * kind read, a list those items; the answer is, per member, the ids of each kind not read.
     */
    private static MockResponse unread(Call call) throws JSONException {
        JSONObject sent = new JSONObject(call.body);
        JSONArray resources = new JSONArray();
        for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
            String usersId = it.next();
            JSONObject member = call.member(usersId);
            if (member == null) continue;
            JSONObject app = call.server.app(member.getString("apps_id"));
            JSONObject marks = sent.optJSONObject(usersId);
            for (Iterator<String> kinds = marks == null ? null : marks.keys(); kinds != null && kinds.hasNext(); ) {
                String kind = kinds.next();
                JSONArray read = marks.optJSONArray(kind);
                if (read == null && marks.optBoolean(kind)) read = ids(app, member, kind);
                for (int i = 0; read != null && i < read.length(); i++) markRead(member, kind, read.getString(i));
            }
            JSONObject resource = new JSONObject().put("users_id", member.getInt("users_id"));
            for (String kind : UNREAD) {
                JSONArray ids = ids(app, member, kind);
                JSONArray unread = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    if (index(list(object(member, "read"), kind), ids.getString(i)) < 0) unread.put(ids.get(i));
                }
                resource.put(kind, unread);
            }
            resources.put(resource);
        }
        return StandInServer.xml(new JSONObject().put("resource", resources));
    }

    /**
     * The ids of one unread kind: the app's news, the shop's timeline replies, the member's stamps,
     * coupons or tickets (an item without an id counts by its place, 1 the first).
     */
    private static JSONArray ids(JSONObject app, JSONObject member, String kind) throws JSONException {
        JSONArray items = kind.equals("news") ? list(app, "news") : list(member, kind.equals("timeline") ? "timeline" : kind + "s");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!kind.equals("timeline") || "shop".equals(item.optString("author"))) {
                ids.put(item.optString("id", String.valueOf(i + 1)));
            }
        }
        return ids;
    }

    private static void markRead(JSONObject member, String kind, String id) throws JSONException {
        JSONArray read = list(object(member, "read"), kind);
        if (index(read, id) < 0) read.put(id);
    }

    /** Whether an image field (image_id, image1_id, image_files_id, ...) anywhere in this JSON holds the id. */
    private static boolean seeded(Object json, String id) throws JSONException {
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                if (seeded(((JSONArray) json).get(i), id)) return true;
            }
        } else if (json instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = ((JSONObject) json).get(key);
                if (key.contains("image") && key.endsWith("id") && String.valueOf(value).equals(id)) return true;
                if (!key.equals("uploads") && seeded(value, id)) return true;
            }
        }
        return false;
    }

    /** The list {@code name} of the object, made empty when it has none. */
    static JSONArray list(JSONObject object, String name) throws JSONException {
        if (object.optJSONArray(name) == null) object.put(name, new JSONArray());
        return object.getJSONArray(name);
    }

    private static JSONObject object(JSONObject object, String name) throws JSONException {
        if (object.optJSONObject(name) == null) object.put(name, new JSONObject());
        return object.getJSONObject(name);
    }

    /** The place of the item (an object with this "id", or the id itself) in the list, or -1. */
    static int index(JSONArray list, String id) throws JSONException {
        for (int i = 0; !id.isEmpty() && i < list.length(); i++) {
            Object item = list.get(i);
            if (String.valueOf(item instanceof JSONObject ? ((JSONObject) item).opt("id") : item).equals(id)) return i;
        }
        return -1;
    }

    private static int nextId(JSONArray list) throws JSONException {
        int max = 0;
        for (int i = 0; i < list.length(); i++) max = Math.max(max, list.getJSONObject(i).getInt("id"));
        return max + 1;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
