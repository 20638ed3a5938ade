package jp.gartador.bacchus.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.storage.SessionPrefs;
import okhttp3.tls.HandshakeCertificates;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the launcher against {@link StandInApi}, a localhost HTTPS stand-in of the app's own API,
 * with the settings the missing {@code data} asset would hold injected into AppConfig.
 *
 * <pre>
 * AppHarness app = new AppHarness();      // in @Before: server up, settings injected, J01 answers set
 * app.registeredUser();                   // optional: user 0000007 who finished install
 * app.api.on("news_request", "&lt;root&gt;…&lt;/root&gt;");  // answer a request type by its path key
 * app.appSetting.put("ibeacon_flag", "1");                // change a fixture before launching
 * RootActivityImpl a = app.launchToTop(); // permission dialog, start-up chain, home screen
 * app.waitFor("news", () -&gt; app.fragment("fragment_news") != null);
 * RecordedRequest sent = app.api.last("news_request");    // what the app posted
 * app.close();                            // in @After
 * </pre>
 *
 * Every API path of the config is "&lt;key&gt;/" (keys as in AppConfig, see {@link #API_KEYS}), so a
 * request's first path segment is its key. {@link #config} (API, APP_BASE, CONTAINER_SETTING:
 * container, container_app_id), {@link #appSetting} and {@link #appCustomize} (the JSON in the
 * downloaded .dat files) are read live, so change them before launching. App id {@link #APP_ID}.
 */
public final class AppHarness {
    public static final String APP_ID = "12";
    public static final String USER_ID = "0000007";
    public static final String[] API_KEYS = ("get_language get_retry_download get_theme_id"
            + " get_version_update apps_request user_request user_check_request user_update_request image_regist"
            + " image_request stamp_request stamp_add_request stamp_coupon_request reserve_request"
            + " reserve_add_request timeline_request timeline_add_request news_request news_read_request"
            + " menu_request coupon_request coupon_add_request coupon_use_request coupon_scratch_request"
            + " favorite_request favorite_regist_request favorite_delete_request beacon_request"
            + " beacon_ad_request download_laguage download_template_update download_common user_regist_url"
            + " update_language qrcode_check get_point ticket_request ticket_read_request futurepay_api"
            + " futurepay_api_regist search_app_omise config_base user_unread beacon_notice_request"
            + " basis_request ctc_base ctc_device_auth ctc_members_auth ctc_links_card ctc_links_news ctc_amount"
            + " ctc_forget_password ctc_efiends_regist ctc_request_code stamp_quantity token_new").split(" ");

    /** The drawer: app_setting textDF, (MEMBER, hidden), textDG..DJ, with app_customize button1 at index 1. */
    public static final String[] DRAWER_PAGES = {"home", "stamp", "news", "coupon", "access", "setting"};

    public final Application context = RuntimeEnvironment.getApplication();
    public final StandInApi api;
    public final JSONObject config;
    public final JSONObject appSetting;
    public final JSONObject appCustomize;
    public ActivityController<RootActivityImpl> controller;

    public AppHarness() throws Exception {
        api = new StandInApi();
        trust(api);
        if (FirebaseApp.getApps(context).isEmpty()) { // what FirebaseInitProvider does on a device
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setProjectId("stand-in")
                    .setApplicationId("1:1:android:1").setApiKey("A" + "0".repeat(38)).build());
        }
        JSONObject paths = new JSONObject().put("base_url", api.baseUrl());
        for (String key : API_KEYS) paths.put(key, key + "/");
        config = new JSONObject()
                .put("CONTAINER_SETTING", new JSONObject().put("container_app_id", APP_ID)
                        .put("config_key", StandInApi.KEY).put("config_iv", StandInApi.IV).put("container", 0))
                .put("APP_BASE", new JSONObject().put("user_id", "app").put("user_pass", "secret")
                        .put("pref_key", "bacchus").put("zip_password", "zip"))
                .put("API", paths);
        resetSingletons();
        AppConfig.init(context);
        Field field = AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(AppConfig.getInstance(), config);

        appSetting = new JSONObject().put("latest_version", "1.0.0")
                .put("home_navigation", "HOME,,home").put("coupon_navigation", "COUPON,,coupon")
                .put("access_navigation", "ACCESS,,access").put("menu_navigation", "MENU,,menu")
                .put("setting_navigation", "SETTING,,setting").put("textDF", "HOME,").put("textDG", "NEWS,")
                .put("textDH", "COUPON,").put("textDI", "ACCESS,").put("textDJ", "SETTING,");
        appCustomize = new JSONObject().put("button1", new JSONObject().put("type", "STAMP,,stamp")
                .put("x_position", 0.1).put("y_position", 0.5).put("top_visible", true).put("drawer_index", 1));
        api.on("config_base", r -> StandInApi.dat(r.getPath().contains("app_setting") ? appSetting : appCustomize));
        api.on("get_language", "<root><languages><languages>ja</languages></languages></root>");
        api.on("get_retry_download", "<root><retry_message>retry</retry_message><retry_num>3</retry_num></root>");
        api.on("get_version_update", "<root><version>1.0</version><theme_version>1.0</theme_version></root>");
        api.on("get_theme_id", "<root><theme_id>1</theme_id><color_text>#000000</color_text>"
                + "<bg_color_menu>255,255,255</bg_color_menu><bg_opacity_menu>1</bg_opacity_menu></root>");
        api.on("download_common", r -> StandInApi.zip("common/ja/stamp/stamp_complete.png",
                "common/common/web/homepage_controll_back.png"));
        List<String> template = new ArrayList<>(List.of("template/ja/top_btn_stamp.png",
                "template/common/tab_bar_bg.png", "template/common/nav_bar_bg.png"));
        for (String page : DRAWER_PAGES) {
            template.add("template/ja/drawer_menu_" + page + ".png");
            template.add("template/ja/drawer_menu_" + page + "_selected.png");
        }
        api.on("download_laguage", r -> StandInApi.zip(template.toArray(new String[0])));
        api.on("basis_request", "<root><themes><resource><id>1</id><name>basic</name></resource></themes>"
                + "<buttons><resource><id>1</id><name>stamp</name></resource></buttons></root>");
        api.on("apps_request", "<root><app_name>Shop</app_name><app_version>1.0</app_version>"
                + "<theme_version>1.0</theme_version><language>ja</language><theme_id>1</theme_id>"
                + "<button_id1>1</button_id1><button_id2>1</button_id2>"
                + "<shops><resource><id>1</id><shop_name>Main shop</shop_name></resource></shops></root>");
        api.on("user_request", "<root><users_id>7</users_id><app_token>token7</app_token>"
                + "<resource><name>TRANSFER_CODE</name><value>ABC123</value></resource></root>");
    }

    /** Makes the app start as user 0000007, who finished install before (token and transfer code stored). */
    public void registeredUser() {
        SessionPrefs prefs = SessionPrefs.getInstance(context);
        prefs.setUserId(APP_ID, USER_ID);
        prefs.setAppToken(APP_ID, "token7");
        prefs.setTransperCode(APP_ID, "ABC123");
        context.getSharedPreferences("bacchus_" + APP_ID, Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_" + APP_ID, "INSTALL_END").commit();
    }

    /** Starts the launcher with the permissions granted and agrees to its permission explanation. */
    public RootActivityImpl launch() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        waitFor("permission dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return controller.get();
    }

    /** {@link #launch} and wait until the start-up chain has put the top screen up. */
    public RootActivityImpl launchToTop() {
        RootActivityImpl activity = launch();
        waitFor("top screen", () -> fragment("fragment_top") != null && fragment("fragment_footer") != null);
        return activity;
    }

    public Fragment fragment(String tag) {
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 30 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; requests: " + api.paths());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() throws Exception {
        // Screens that build themselves on a thread post back within a second: let them finish here.
        long end = System.currentTimeMillis() + 1_000;
        while (controller != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        if (controller != null) controller.pause().stop().destroy();
        api.server.shutdown();
        resetSingletons();
    }

    /**
     * SessionPrefs, AppConfig and RootActivityImpl's static holders outlive a test (same class
     * loader): start each test as a new process would, with fresh holders, no strings and flags off.
     */
    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {SessionPrefs.class, AppConfig.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (Field f : RootActivityImpl.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            Object value = f.get(null);
            if (f.getType() == boolean.class) {
                f.set(null, false);
            } else if (f.getType() == String.class) {
                f.set(null, null);
            } else if (value != null && !f.getType().isPrimitive()) {
                try { // holders made at class load are made again; those the activity makes are dropped
                    f.set(null, value.getClass().getDeclaredConstructor().newInstance());
                } catch (NoSuchMethodException madeByTheActivity) {
                    f.set(null, null);
                }
            }
        }
    }

    /** HttpsURLConnection (and OkHttp, via the default trust store) trust the stand-in's certificate. */
    private static void trust(StandInApi api) throws Exception {
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(api.cert.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("localhost"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in", api.cert.certificate());
        File file = File.createTempFile("stand-in", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // localhost, on any port, is tunnelled to the stand-in; any other host (Firebase, ...) goes
        // to a closed local port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost",
                        "localhost".equals(uri.getHost()) ? api.server.getPort() : 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
