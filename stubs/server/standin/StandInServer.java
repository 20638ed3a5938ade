/*
 * Stand-in for the app's own server, which can't be had: base_url with the API path keys of the
 * settings, and the tenant URLs of strings.xml that point at localhost. Built for the tests and the
 * start only (not into the app). It serves HTTPS on localhost, checks the Basic credentials of the
 * settings, and computes each answer from the seed (seed.json beside it, or the file that the
 * system property standin.seed names) and from what the app sent before, in the format that the
 * app's own parser for that request reads. The request types are answered by StartChain, Members,
 * Cards, Content and Tenants.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer extends Dispatcher {
    /** Answers one request type. */
    public interface Handler {
        MockResponse answer(Call call) throws Exception;
    }

    /** The data the answers come from, changed by what the app sends (see seed.json). */
    public final JSONObject seed;
    public final HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("stamp.pluszone.jp").build(); // and the NEC stamp server (Cards)
    public final MockWebServer server = new MockWebServer();
    /** Every request, in order. */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Boolean> ownApi = new ConcurrentHashMap<>();

    public StandInServer(JSONObject seed) throws IOException {
        this.seed = seed;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.setDispatcher(this);
        StartChain.register(this);
        Members.register(this);
        Cards.register(this);
        Content.register(this);
        Tenants.register(this);
        Shops.register(this);
        server.start();
    }

    /** The seed file: the system property standin.seed, else stubs/server/seed.json. */
    public static JSONObject seed() throws IOException, JSONException {
        String path = System.getProperty("standin.seed", "stubs/server/seed.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public String baseUrl() {
        return "https://localhost:" + server.getPort() + "/";
    }

    /** The seeded app with this id (its settings, content and members). */
    public JSONObject app(String appId) throws JSONException {
        return seed.getJSONObject("apps").optJSONObject(appId);
    }

    /** Answers the own-API path key {@code key}; the settings' Basic credentials are checked first. */
    public void serve(String key, Handler handler) {
        handlers.put(key, handler);
        ownApi.put(key, true);
    }

    /** Answers the path key {@code key} of a tenant server, which checks its own credentials. */
    public void serveTenant(String key, Handler handler) {
        handlers.put(key, handler);
        ownApi.put(key, false);
    }

    /** Request paths seen so far, in order. */
    public List<String> paths() {
        return requests.stream().map(RecordedRequest::getPath).collect(Collectors.toList());
    }

    /** The last request to path key {@code key}, or null. */
    public RecordedRequest last(String key) {
        RecordedRequest found = null;
        for (RecordedRequest r : requests) {
            if (key(r.getPath()).equals(key)) found = r;
        }
        return found;
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) { // every https://localhost URL is tunnelled here
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        requests.add(request);
        String key = key(request.getPath());
        Handler handler = handlers.get(key);
        if (handler == null) return new MockResponse().setResponseCode(404);
        synchronized (seed) {
            try {
                Call call = new Call(this, request, key);
                if (ownApi.get(key)) {
                    JSONObject base = seed.getJSONObject("settings").getJSONObject("APP_BASE");
                    if (!call.basic(base.getString("user_id"), base.getString("user_pass"))) {
                        return new MockResponse().setResponseCode(401);
                    }
                    JSONObject member = call.member();
                    String token = request.getHeader("x-omise-app-access-token");
                    if (member != null && token != null && !key.equals("token_new")
                            && !token.equals(member.optString("app_token"))) {
                        return xml(new JSONObject().put("error", "token error"));
                    }
                }
                return handler.answer(call);
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        }
    }

    private static String key(String path) {
        int end = path.indexOf('/', 1);
        int query = path.indexOf('?');
        if (end < 0 || (query > 0 && query < end)) end = query;
        return path.substring(1, end < 0 ? path.length() : end);
    }

    /** One request, with what the answers need to read from it. */
    public static final class Call {
        public final StandInServer server;
        public final RecordedRequest request;
        public final String key;
        /** The path without the query, split at '/' (segment 0 is the key). */
        public final String[] segments;
        /** The body as sent. */
        public final String body;

        Call(StandInServer server, RecordedRequest request, String key) {
            this.server = server;
            this.request = request;
            this.key = key;
            String path = request.getPath();
            this.segments = (path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'))).substring(1).split("/");
            this.body = request.getBody().clone().readUtf8();
        }

        /** A field of the body, as the app wrote it ("a=1&b=2" or "&a=1"; not URL-decoded), or "". */
        public String param(String name) {
            return field(body, name, false);
        }

        /** A field of a URL-encoded body, decoded, or "". */
        public String decoded(String name) {
            return field(body, name, true);
        }

        /** A field of the URL's query, decoded, or "". */
        public String query(String name) {
            String path = request.getPath();
            return path.indexOf('?') < 0 ? "" : field(path.substring(path.indexOf('?') + 1), name, true);
        }

        private static String field(String text, String name, boolean decode) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return decode ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : pair.substring(eq + 1);
                }
            }
            return "";
        }

        /** The body's fields in order, as sent. */
        public Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) all.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            return all;
        }

        public String header(String name) {
            String value = request.getHeader(name);
            return value == null ? "" : value;
        }

        /** Whether the request carries HTTP Basic with these credentials. */
        public boolean basic(String user, String pass) {
            return header("Authorization").equals("Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        }

        /** The segment after {@code name} in the path, or "". */
        public String after(String name) {
            for (int i = 0; i + 1 < segments.length; i++) {
                if (segments[i].equals(name)) return segments[i + 1];
            }
            return "";
        }

        /**
         * The app the request is for: apps_id/N or id/N in the path, a number right after the key,
         * the body's apps_id, the app of the member who sends it, else the seed's default app.
         */
        public String appId() throws JSONException {
            String id = after("apps_id");
            if (id.isEmpty() && key.equals("apps_request")) id = after("id");
            if (id.isEmpty() && segments.length > 1 && segments[1].matches("\\d+")) id = segments[1];
            if (id.isEmpty()) id = param("apps_id");
            JSONObject member = member();
            if (id.isEmpty() && member != null) id = member.getString("apps_id");
            return id.isEmpty() ? server.seed.getString("default_app") : id;
        }

        /** The seeded app of this request. */
        public JSONObject app() throws JSONException {
            return server.app(appId());
        }

        /** The member whose number the request carries in x-omise-app-users-id, or null. */
        public JSONObject member() throws JSONException {
            return member(header("x-omise-app-users-id"));
        }

        /** The member with this users_id (any number of leading zeros), or null. */
        public JSONObject member(String usersId) throws JSONException {
            if (!usersId.matches("\\d+")) return null;
            JSONObject apps = server.seed.getJSONObject("apps");
            for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
                String appId = it.next();
                JSONArray members = apps.getJSONObject(appId).optJSONArray("members");
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject m = members.getJSONObject(i);
                    if (m.getInt("users_id") == Integer.parseInt(usersId)) {
                        m.put("apps_id", appId);
                        return m;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The answer in the XML the app's parsers read: each field an element of root; an array is a
     * list of &lt;resource&gt; elements under its name, or right under root for the name "resource";
     * an object is an element holding its fields.
     */
    public static MockResponse xml(JSONObject root) throws JSONException {
        StringBuilder xml = new StringBuilder("<root>");
        fields(xml, root);
        return new MockResponse().setBody(xml.append("</root>").toString());
    }

    private static void fields(StringBuilder xml, JSONObject object) throws JSONException {
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String name = it.next();
            Object value = object.get(name);
            if (value instanceof JSONArray && name.equals("resource")) {
                items(xml, (JSONArray) value);
            } else {
                xml.append('<').append(name).append('>');
                if (value instanceof JSONArray) {
                    items(xml, (JSONArray) value);
                } else if (value instanceof JSONObject) {
                    fields(xml, (JSONObject) value);
                } else if (value != JSONObject.NULL) {
                    xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                }
                xml.append("</").append(name).append('>');
            }
        }
    }

    private static void items(StringBuilder xml, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            xml.append("<resource>");
            if (item instanceof JSONObject) {
                fields(xml, (JSONObject) item);
            } else {
                xml.append(String.valueOf(item).replace("&", "&amp;").replace("<", "&lt;"));
            }
            xml.append("</resource>");
        }
    }

    /** &lt;root&gt;&lt;result&gt;ok&lt;/result&gt;&lt;/root&gt;. */
    public static MockResponse ok() throws JSONException {
        return xml(new JSONObject().put("result", "ok"));
    }

    /** &lt;root&gt;&lt;error&gt;message&lt;/error&gt;&lt;/root&gt;. */
    public static MockResponse error(String message) throws JSONException {
        return xml(new JSONObject().put("error", message));
    }

    public static MockResponse json(Object json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(String.valueOf(json));
    }

    /** A settings file as the app downloads it: the JSON, AES/CBC/PKCS5 with the settings' config key and iv. */
    public MockResponse dat(JSONObject json) throws Exception {
        JSONObject container = seed.getJSONObject("settings").getJSONObject("CONTAINER_SETTING");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(container.getString("config_key")), "AES"),
                new IvParameterSpec(hex(container.getString("config_iv"))));
        return new MockResponse().setBody(new okio.Buffer().write(c.doFinal(json.toString().getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * A zip download of these PNGs with the headers the download tasks check: Content-Length and
     * Content-Disposition filename="&lt;version&gt;_&lt;md5 of the body&gt;.zip".
     */
    public static MockResponse zip(String version, List<String> pngPaths) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String path : pngPaths) {
                zip.putNextEntry(new ZipEntry(path));
                zip.write(png(path));
            }
        }
        byte[] body = bytes.toByteArray();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        return new MockResponse().setBody(new okio.Buffer().write(body))
                .setHeader("Content-Disposition", "attachment; filename=\"" + version + "_" + md5 + ".zip\"");
    }

    /** An 8x8 PNG in one colour, taken from the name, so that different images look different. */
    public static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) image.setRGB(x, y, 0xff000000 | (name.hashCode() & 0xffffff));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The strings of a JSON array. */
    public static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getString(i));
        return list;
    }
}
