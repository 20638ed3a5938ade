/*
 * Stand-in for the app's own server, part 3: the member's stamp card (stamps, QR stamps, the full
 * card traded for the next rank and its coupon), coupons and their use, points and tickets. Also
 * the stand-in for the NEC/Echoss stamp server (https://stamp.pluszone.jp/app/EG1200.action, its
 * EC1010, EC1020 and EC2040 calls), which the harness sends to this server too.
 *
 * Data: apps.{id}.app holds the card settings (stamp, stamp_<rank>_seet, ...), qr_stamps and the
 * coupons master, as APPS_REQUEST gives them; apps.{id}.tickets the tickets master (with the
 * qr_code that grants each); apps.{id}.points the members of the point system (users_id set once
 * an app member logs in as one); each member its stamps ({author, qr_stamps_id, created}), the
 * one-time QR stamps it used (qr_stamps_used), coupons (usages) and tickets. nec_stamp holds the
 * stamp server's services (the stamps registered to each service code) and the customers it has
 * issued.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Call;

final class Cards {
    /** The ranks a full card moves the member through, in order; "" is the regular card. */
    private static final String[] RANKS = {"", "bronze", "silver", "gold", "platinum", "add1", "add2", "add3"};

    private Cards() {
    }

    static void register(StandInServer s) {
        // the card settings (StampCardData) and the member's stamps, one resource row each
        s.serve("stamp_request", call -> StandInServer.xml(card(call, new JSONObject())));
        s.serve("stamp_quantity", call -> StandInServer.xml(new JSONObject().put("result", "ok")
                .put("quantity", list(member(call), "stamps").length())));
        // author=StampPlus|beacon.<id>&quantity=<n>
        s.serve("stamp_add_request", call -> {
            int quantity = number(call.param("quantity"));
            if (quantity <= 0 || call.param("author").isEmpty()) return StandInServer.error("invalid stamp");
            addStamps(member(call), new JSONObject().put("author", call.param("author")), quantity);
            return StandInServer.ok();
        });
        // apps_id=&qr_codes_id=<id>: a QR stamp of the app's qr_stamps (QrStampFragment reads the result)
        s.serve("qrcode_check", call -> {
            JSONObject qr = find(call.app().getJSONObject("app").optJSONArray("qr_stamps"), "id", call.param("qr_codes_id"));
            String today = now().substring(0, 10);
            String result;
            if (qr == null || qr.optInt("enabled", 1) != 1) {
                result = "not_exist";
            } else if (today.compareTo(qr.optString("expiration_date_from", today)) < 0
                    || today.compareTo(qr.optString("expiration_date_to", today)) > 0) {
                result = "expired";
            } else if (qr.optInt("onetime_flag") == 1 && used(list(member(call), "qr_stamps_used"), qr.getInt("id"))) {
                result = "already_used";
            } else {
                result = "ok";
                list(member(call), "qr_stamps_used").put(qr.getInt("id"));
                addStamps(member(call), new JSONObject().put("author", "QR").put("qr_stamps_id", qr.getInt("id")), qr.getInt("quantity"));
            }
            JSONObject answer = new JSONObject().put("result", result);
            if (qr != null) {
                answer.put("qr_stamp", new JSONObject().put("id", qr.get("id")).put("title", qr.optString("title"))
                        .put("quantity", qr.get("quantity")));
            }
            return StandInServer.xml(answer);
        });
        // quantity=<stamps of a sheet>: the full card is used up, the member moves to the next rank
        // that the app has a sheet for (rank-up stamps on), and gets the completed sheet's coupon
        s.serve("stamp_coupon_request", call -> {
            JSONObject member = member(call);
            JSONObject app = call.app().getJSONObject("app");
            JSONArray stamps = list(member, "stamps");
            int quantity = number(call.param("quantity"));
            if (quantity <= 0 || stamps.length() < quantity) return StandInServer.error("card not full");
            for (int i = 0; i < quantity; i++) stamps.remove(0);
            JSONObject properties = member.getJSONObject("properties");
            String rank = properties.optString("stamp_rank");
            JSONArray coupons = app.optJSONArray("coupons");
            for (int i = 0; coupons != null && i < coupons.length(); i++) {
                JSONObject coupon = coupons.getJSONObject(i);
                String couponRank = coupon.optString("stamp_rank").replace("regular", "");
                if (coupon.optString("category").equals("expiry") && couponRank.equals(rank.replace("regular", ""))) {
                    JSONArray usages = list(member, "coupons");
                    usages.put(new JSONObject().put("id", nextId(usages)).put("coupons_id", coupon.getInt("id"))
                            .put("created", now()).put("scratched_flag", 0).put("used_flag", 0));
                    break;
                }
            }
            String next = "";
            for (int i = Arrays.asList(RANKS).indexOf(rank.replace("regular", "")) + 1;
                    app.optString("rankup_stamp_on").equals("1") && next.isEmpty() && i > 0 && i < RANKS.length; i++) {
                if (!app.optString("stamp_" + RANKS[i] + "_seet").isEmpty()) next = RANKS[i];
            }
            if (!next.isEmpty()) {
                properties.put("stamp_rank", next).put("stamp_label", app.optString("stamp_" + next));
            }
            return StandInServer.xml(card(call, new JSONObject().put("rankup", next.isEmpty() ? 0 : 1)
                    .put("stamp_rank", properties.optString("stamp_rank")).put("stamp_label", properties.optString("stamp_label"))));
        });

        // the member's coupon usages whose coupon is in the app's coupons master (APPS_REQUEST)
        s.serve("coupon_request", call -> {
            JSONArray usages = list(member(call), "coupons");
            JSONArray listed = new JSONArray();
            for (int i = 0; i < usages.length(); i++) {
                JSONObject usage = usages.getJSONObject(i);
                if (find(call.app().getJSONObject("app").optJSONArray("coupons"), "id", usage.getString("coupons_id")) != null) {
                    listed.put(usage);
                }
            }
            return StandInServer.xml(new JSONObject().put("resource", listed));
        });
        // id=<usage id>: a used or unknown usage is refused
        s.serve("coupon_use_request", call -> {
            JSONObject usage = find(list(member(call), "coupons"), "id", call.param("id"));
            if (usage == null) return StandInServer.error("unknown coupon");
            if (usage.optInt("used_flag") == 1) return StandInServer.error("used");
            usage.put("used_flag", 1);
            return StandInServer.ok();
        });
        // id=<usage id>&scratched_flag=1
        s.serve("coupon_scratch_request", call -> {
            JSONObject usage = find(list(member(call), "coupons"), "id", call.param("id"));
            if (usage == null) return StandInServer.error("unknown coupon");
            usage.put("scratched_flag", number(call.param("scratched_flag")));
            return StandInServer.ok();
        });

        // mail_address=&name_kana= (the login), or nothing: the point member this app member logged in as
        s.serve("get_point", call -> {
            JSONArray points = call.app().optJSONArray("points");
            String mail = call.param("mail_address");
            String kana = call.param("name_kana");
            JSONObject answer = new JSONObject();
            JSONObject found;
            if (mail.isEmpty() && kana.isEmpty()) {
                found = find(points, "users_id", String.valueOf(member(call).getInt("users_id")));
                answer.put("result_code", found == null ? "111" : "100");
            } else if (mail.isEmpty() || kana.isEmpty()) {
                found = null;
                answer.put("result_code", "112");
            } else {
                found = find(points, "mail_address", mail);
                answer.put("result_code", found == null ? "131" : !found.optString("name_kana").equals(kana) ? "111" : "100");
                if (answer.getString("result_code").equals("100")) found.put("users_id", member(call).getInt("users_id"));
            }
            if (answer.getString("result_code").equals("100")) {
                answer.put("points", found.get("points")).put("limit_date", found.optString("limit_date"))
                        .put("rankup_stage", found.optString("rankup_stage")).put("auth_token", "pt-" + found.get("users_id"));
            }
            return StandInServer.xml(answer);
        });

        // the member's tickets, each with its master's fields (TicketList)
        s.serve("ticket_request", call -> {
            JSONArray tickets = list(member(call), "tickets");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject held = tickets.getJSONObject(i);
                JSONObject master = find(call.app().optJSONArray("tickets"), "id", held.getString("tickets_id"));
                if (master == null) continue;
                JSONObject row = new JSONObject();
                for (Iterator<String> it = master.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("id") && !key.equals("qr_code")) row.put(key, master.get(key));
                }
                row.put("id", held.getInt("id")).put("tickets_id", master.getInt("id"))
                        .put("inventory_quantity", master.getInt("quantity") - held.optInt("used_quantity"))
                        .put("used_quantity", held.optInt("used_quantity")).put("is_new", held.optInt("is_new"))
                        .put("created", held.optString("created"));
                if (held.has("histories")) row.put("histories", held.getJSONArray("histories"));
                rows.put(row);
            }
            return StandInServer.xml(new JSONObject().put("resource", rows));
        });
        // id=<users ticket id>: read
        s.serve("ticket_read_request", call -> {
            JSONObject held = find(list(member(call), "tickets"), "id", call.param("id"));
            if (held == null) return StandInServer.error("unknown ticket");
            held.put("is_new", 0);
            return StandInServer.ok();
        });
        // R.string.ticket_use (ticket/use/) and R.string.ticket_qrcode (ticket/qrcode/)
        s.serve("ticket", call -> {
            JSONArray tickets = list(member(call), "tickets");
            if (call.segments[1].equals("use")) { // users_tickets_id=&use_quantity=
                JSONObject held = find(tickets, "id", call.param("users_tickets_id"));
                int use = number(call.param("use_quantity"));
                JSONObject master = held == null ? null : find(call.app().optJSONArray("tickets"), "id", held.getString("tickets_id"));
                if (master == null) return StandInServer.error("unknown ticket");
                if (use <= 0 || held.optInt("used_quantity") + use > master.getInt("quantity")) return StandInServer.error("not enough tickets");
                held.put("used_quantity", held.optInt("used_quantity") + use);
                list(held, "histories").put(new JSONObject().put("change_to", -use).put("created", now()));
                return StandInServer.ok();
            }
            // qr_code=<text>: the ticket whose qr_code it is
            JSONObject master = find(call.app().optJSONArray("tickets"), "qr_code", call.param("qr_code"));
            if (master == null) return StandInServer.error("unknown code");
            tickets.put(new JSONObject().put("id", nextId(tickets)).put("tickets_id", master.getInt("id"))
                    .put("used_quantity", 0).put("is_new", 1).put("created", now()));
            return StandInServer.ok();
        });

        // the NEC stamp server: POST /app/EG1200.action, function=EC1010|EC1020|EC2040, JSON answers
        s.serveTenant("app", call -> {
            JSONObject nec = s.seed.getJSONObject("nec_stamp");
            JSONArray stamps = nec.getJSONObject("services").optJSONArray(call.param("svcCd"));
            JSONArray customers = nec.getJSONArray("customers");
            String function = call.param("function");
            JSONObject answer = new JSONObject().put("resCd", "E001").put("function", function);
            if (stamps == null || call.param("equipNo").isEmpty()) return StandInServer.json(answer); // unknown service
            if (function.equals("EC1010")) { // a customer id for this device
                String custId = "C" + (customers.length() + 1);
                customers.put(new JSONObject().put("custId", custId).put("svcCd", call.param("svcCd")).put("equipNo", call.param("equipNo")));
                answer.put("resCd", "0000").put("result", new JSONObject().put("custId", custId));
            } else if (function.equals("EC1020")) { // its customer number
                JSONObject customer = find(customers, "custId", call.param("custId"));
                if (customer != null) {
                    customer.put("custNo", "N" + customer.getString("custId").substring(1));
                    answer.put("resCd", "0000").put("result", new JSONObject().put("custNo", customer.getString("custNo")));
                }
            } else if (function.equals("EC2040")) { // a stamp: A002 unknown customer, A001 a stamp not of this service
                answer.put("resCd", find(customers, "custNo", call.param("custNo")) == null ? "A002" : "A001");
                for (int i = 0; i < stamps.length() && answer.getString("resCd").equals("A001"); i++) {
                    boolean same = true;
                    for (Iterator<String> it = stamps.getJSONObject(i).keys(); it.hasNext(); ) {
                        String name = it.next();
                        same &= call.param(name).equals(stamps.getJSONObject(i).getString(name));
                    }
                    if (same) answer.put("resCd", "0000");
                }
            }
            return StandInServer.json(answer);
        });
    }

    /** The member who sends the request; a request without one is refused. */
    private static JSONObject member(Call call) throws JSONException {
        JSONObject member = call.member();
        if (member == null) throw new IllegalArgumentException("no member");
        return member;
    }

    /** {@code card} with the card settings of the app and the member's stamps. */
    private static JSONObject card(Call call, JSONObject card) throws JSONException {
        JSONObject app = call.app().getJSONObject("app");
        for (Iterator<String> it = app.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith("stamp") || key.equals("multiple_coupon_current_step")) card.put(key, app.get(key));
        }
        return card.put("resource", list(member(call), "stamps"));
    }

    private static void addStamps(JSONObject member, JSONObject stamp, int quantity) throws JSONException {
        for (int i = 0; i < quantity; i++) list(member, "stamps").put(new JSONObject(stamp.toString()).put("created", now()));
    }

    /** The list {@code name} of the object, made empty when missing. */
    private static JSONArray list(JSONObject object, String name) throws JSONException {
        if (!object.has(name)) object.put(name, new JSONArray());
        return object.getJSONArray(name);
    }

    /** The first object of the list whose field {@code name} reads {@code value}, or null. */
    private static JSONObject find(JSONArray list, String name, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).has(name) && list.getJSONObject(i).getString(name).equals(value)) return list.getJSONObject(i);
        }
        return null;
    }

    /** Whether the list of QR stamp ids holds this one. */
    private static boolean used(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) return true;
        }
        return false;
    }

    private static int nextId(JSONArray list) throws JSONException {
        int id = 0;
        for (int i = 0; i < list.length(); i++) id = Math.max(id, list.getJSONObject(i).getInt("id"));
        return id + 1;
    }

    private static int number(String text) {
        return text.matches("-?\\d{1,9}") ? Integer.parseInt(text) : 0;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
