/*
 * Stand-in for the app's own server, part 6: the shops. The member's favourite shops of an app,
 * the multi-shop search (the shop apps of the seed's top-level shop_apps, by distance from the
 * sent position, keyword and industry, paged), the shop CSV of the offline shop search and the
 * app icons it names, and the road-service mail to the shop.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Call;

final class Shops {
    /** Shop apps a LIST_SHOP_CODE / LOAD_MORE_APP page holds. */
    static final int PAGE_SIZE = 10;
    /** The CSV's columns, in the order of the app's importCsvFile (the 21st is unused). */
    static final String[] CSV_COLUMNS = {"id", "shop_name", "address", "latitude", "longitude", "company",
            "category_id", "explain", "url", "tel", "hours", "day_off", "image1", "image2", "image3", "image4",
            "app_icon", "app_id", "shop_code", "keyword", ""};

    private Shops() {
    }

    static void register(StandInServer s) {
        // the member's favourite shops: a top-level list of (id, shops_id, shop_name)
        s.serve("favorite_request", call -> {
            JSONArray rows = new JSONArray();
            JSONArray favorites = call.member() == null ? null : call.member().optJSONArray("favorites");
            for (int i = 0; favorites != null && i < favorites.length(); i++) {
                JSONObject shop = shop(call.app(), favorites.getInt(i));
                rows.put(new JSONObject().put("id", i + 1).put("shops_id", favorites.getInt(i))
                        .put("shop_name", shop == null ? "" : shop.optString("shop_name")));
            }
            return StandInServer.xml(new JSONObject().put("resource", rows));
        });
        // shops_id=N: a shop of the app becomes (or stops being) one of the member's favourites
        s.serve("favorite_regist_request", call -> favorite(call, true));
        s.serve("favorite_delete_request", call -> favorite(call, false));
        // latitude=&longitude=[&search_word=|&industry_type=]&page=N
        s.serve("search_app_omise", call -> {
            double latitude = number(call.param("latitude"));
            double longitude = number(call.param("longitude"));
            String word = call.param("search_word").toLowerCase();
            String industry = call.param("industry_type");
            List<JSONObject> found = new ArrayList<>();
            JSONArray shops = s.seed.optJSONArray("shop_apps");
            for (int i = 0; shops != null && i < shops.length(); i++) {
                JSONObject shop = shops.getJSONObject(i);
                String text = String.join(" ", shop.optString("app_name"), shop.optString("shop_name"),
                        shop.optString("app_detail"), shop.optString("shop_code"), shop.optString("keyword")).toLowerCase();
                if (!text.contains(word) || (!industry.isEmpty() && !industry.equals(shop.optString("industry_type")))) {
                    continue;
                }
                found.add(new JSONObject().put("id", shop.getInt("app_id")).put("app_name", shop.optString("app_name"))
                        .put("industry_type", shop.optString("industry_type")).put("icon_files_id", 0)
                        .put("app_detail", shop.optString("app_detail")).put("introduction_url", shop.optString("url"))
                        .put("shops_id", shop.getInt("id")).put("shop_name", shop.optString("shop_name"))
                        .put("shop_code", shop.optString("shop_code")).put("latitude", shop.getDouble("latitude"))
                        .put("longitude", shop.getDouble("longitude")).put("distance", Math.round(
                                meters(latitude, longitude, shop.getDouble("latitude"), shop.getDouble("longitude")))));
            }
            found.sort(Comparator.comparingLong(shop -> shop.optLong("distance")));
            int page = Math.max(1, (int) number(call.param("page")));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) list.put(found.get(i));
            return StandInServer.xml(new JSONObject().put("list", list).put("paginator", new JSONObject()
                    .put("current", page).put("next", found.size() > page * PAGE_SIZE ? page + 1 : 0)));
        });
        // GET csv/shop.csv: "<name>,<version>", a header, then one 21-column row a shop
        s.serve("csv", call -> {
            StringBuilder csv = new StringBuilder("shop_db," + s.seed.optString("shop_csv_version", "1") + "\n");
            csv.append(String.join(",", CSV_COLUMNS)).append('\n');
            JSONArray shops = s.seed.optJSONArray("shop_apps");
            for (int i = 0; shops != null && i < shops.length(); i++) {
                JSONObject shop = shops.getJSONObject(i);
                List<String> row = new ArrayList<>();
                for (String column : CSV_COLUMNS) {
                    String value = column.equals("app_icon") ? s.baseUrl() + "app_icon/" + shop.getInt("app_id") + ".png"
                            : shop.optString(column);
                    row.add(value.matches(".*[,\"\n].*") ? '"' + value.replace("\"", "\"\"") + '"' : value);
                }
                csv.append(String.join(",", row)).append('\n');
            }
            return new MockResponse().setHeader("Content-Type", "text/csv; charset=UTF-8").setBody(csv.toString());
        });
        // GET app_icon/<app id>.png: the icon of a shop app of the CSV. The app reads it with
        // URLConnection.getContent(), which gives Android's stream for any type but turns image/*
        // into an image source on the JVM: served as bytes.
        s.serve("app_icon", call -> {
            String appId = call.segments[call.segments.length - 1].replace(".png", "");
            JSONArray shops = s.seed.optJSONArray("shop_apps");
            for (int i = 0; shops != null && i < shops.length(); i++) {
                if (String.valueOf(shops.getJSONObject(i).getInt("app_id")).equals(appId)) {
                    return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                            .setBody(new okio.Buffer().write(StandInServer.png("app_icon_" + appId)));
                }
            }
            return new MockResponse().setResponseCode(404);
        });
        // the road-service request (path: app_setting applecar_advanced_url): the mail goes to the shop
        s.serve("road_service_mail", call -> {
            JSONObject app = call.app();
            if (!app.has("mails")) app.put("mails", new JSONArray());
            app.getJSONArray("mails").put(new JSONObject().put("users_id", call.member() == null ? 0 : call.member().getInt("users_id"))
                    .put("mail_body", call.decoded("mail_body")));
            return StandInServer.ok();
        });
    }

    private static MockResponse favorite(Call call, boolean add) throws JSONException {
        JSONObject member = call.member();
        String id = call.param("shops_id");
        if (member == null || !id.matches("\\d+") || shop(call.app(), Integer.parseInt(id)) == null) {
            return StandInServer.error("invalid shop");
        }
        if (!member.has("favorites")) member.put("favorites", new JSONArray());
        JSONArray favorites = member.getJSONArray("favorites");
        for (int i = favorites.length() - 1; i >= 0; i--) {
            if (favorites.getInt(i) == Integer.parseInt(id)) favorites.remove(i);
        }
        if (add) favorites.put(Integer.parseInt(id));
        return StandInServer.ok();
    }

    /** The shop with this id among the app's shops (APPS_REQUEST shops and shop), or null. */
    private static JSONObject shop(JSONObject app, int id) throws JSONException {
        for (String list : new String[] {"shops", "shop"}) {
            JSONArray shops = app.getJSONObject("app").optJSONArray(list);
            for (int i = 0; shops != null && i < shops.length(); i++) {
                if (shops.getJSONObject(i).optInt("id") == id) return shops.getJSONObject(i);
            }
        }
        return null;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The great-circle distance in metres (haversine, mean earth radius). */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
