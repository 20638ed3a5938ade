package jp.gartador.bacchus.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
import standin.StandInServer;
import okhttp3.tls.HandshakeCertificates;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the launcher against {@link StandInServer}, the stand-in of the app's server (stubs/server),
 * with its seed, and with the settings the missing {@code data} asset would hold injected into
 * AppConfig. Tests change the seed's data before launching, never the answers.
 *
 * <pre>
 * AppHarness app = new AppHarness();      // in @Before: server up with stubs/server/seed.json, settings injected
 * app.registeredUser();                   // optional: start as the seed's member 0000007
 * app.apps.put("point_flag", "1");        // change the seed (here the APPS_REQUEST data) before launching
 * RootActivityImpl a = app.launchToTop(); // permission dialog, start-up chain, home screen
 * RecordedRequest sent = app.api.last("news_request");    // what the app posted
 * app.close();                            // in @After
 * </pre>
 *
 * Every API path of the config is "&lt;key&gt;/" (keys as in AppConfig, see {@link #API_KEYS}), so a
 * request's first path segment is its key. {@link #config} (API, APP_BASE, CONTAINER_SETTING) and
 * the seed are read live, so change them before launching.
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
    public final StandInServer api;
    /** The whole seed of the stand-in. */
    public final JSONObject seed;
    /** The seed's app {@link #APP_ID}: its settings, images, content and members. */
    public final JSONObject seedApp;
    /** The app definition that APPS_REQUEST answers (seedApp.app). */
    public final JSONObject apps;
    public final JSONObject config;
    public final JSONObject appSetting;
    public final JSONObject appCustomize;
    public ActivityController<RootActivityImpl> controller;

    public AppHarness() throws Exception {
        seed = StandInServer.seed();
        api = new StandInServer(seed);
        trust(api);
        if (FirebaseApp.getApps(context).isEmpty()) { // what FirebaseInitProvider does on a device
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setProjectId("stand-in")
                    .setApplicationId("1:1:android:1").setApiKey("A" + "0".repeat(38)).build());
        }
        JSONObject paths = new JSONObject().put("base_url", api.baseUrl());
        for (String key : API_KEYS) paths.put(key, key + "/");
        config = new JSONObject(seed.getJSONObject("settings").toString()).put("API", paths);
        seed.put("settings", config); // the server checks what the app is given
        resetSingletons();
        AppConfig.init(context);
        Field field = AppConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(AppConfig.getInstance(), config);

        seedApp = seed.getJSONObject("apps").getJSONObject(APP_ID);
        apps = seedApp.getJSONObject("app");
        appSetting = seedApp.getJSONObject("app_setting");
        appCustomize = seedApp.getJSONObject("app_customize");
    }

    /** The seeded app {@link #APP_ID} is served as app {@code appId} too, and the app starts as that container app. */
    public void appId(String appId) throws JSONException {
        seed.getJSONObject("apps").put(appId, seedApp);
        config.getJSONObject("CONTAINER_SETTING").put("container_app_id", appId);
    }

    /** Adds these PNGs to the common zip: "ja/point/x" is common/&lt;each language&gt;/point/x.png, "common/news/x" common/common/news/x.png. */
    public void common(String... pngs) throws JSONException {
        images("common", pngs);
    }

    /** Adds these PNGs to the template zip: "nav_icon_add" is template/&lt;language&gt;/nav_icon_add.png, "common/x" template/common/x.png. */
    public void template(String... pngs) throws JSONException {
        images("template", pngs);
    }

    private void images(String zip, String... pngs) throws JSONException {
        JSONObject lists = seedApp.getJSONObject("images").getJSONObject(zip);
        for (String png : pngs) {
            boolean common = png.startsWith("common/");
            String name = common ? png.substring(7) : zip.equals("common") ? png.substring(png.indexOf('/') + 1) : png;
            lists.getJSONArray(common ? "common" : "lang").put(name);
        }
    }

    /** Makes the app start as the seed's member 0000007, who finished install before (token and transfer code stored). */
    public void registeredUser() {
        JSONObject member = seedApp.optJSONArray("members").optJSONObject(0);
        SessionPrefs prefs = SessionPrefs.getInstance(context);
        prefs.setUserId(APP_ID, USER_ID);
        prefs.setAppToken(APP_ID, member.optString("app_token"));
        prefs.setTransperCode(APP_ID, member.optJSONObject("properties").optString("TRANSFER_CODE"));
        context.getSharedPreferences("bacchus_" + APP_ID, Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_" + APP_ID, "INSTALL_END").commit();
    }

    /** Starts the launcher with the permissions granted and agrees to its permission explanation. */
    public RootActivityImpl launch() {
        return launch(null);
    }

    /** {@link #launch()} by this intent (a link, a notification), as the system starts the app with it. */
    public RootActivityImpl launch(Intent intent) {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(RootActivityImpl.class, intent).setup();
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

    /**
     * Puts up the screen {@code tag} as the system restores it after a rotation or process death:
     * a new instance with the shown one's arguments and saved state.
     */
    public <T extends Fragment> T restore(String tag, T restored) {
        Fragment shown = fragment(tag);
        FragmentManager manager = shown.getParentFragmentManager();
        restored.setArguments(shown.getArguments());
        restored.setInitialSavedState(manager.saveFragmentInstanceState(shown));
        manager.beginTransaction().replace(shown.getId(), restored, tag).commitNow();
        return restored;
    }

    /**
     * The app's screen goes away (turned, or ended by the system in the background) while a screen
     * still waits to build: what it posted runs within the next second, after the activity is gone.
     */
    public void closeWhileBuilding() throws InterruptedException {
        controller.pause().stop().destroy();
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idle();
        controller = null; // already destroyed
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
    private static void trust(StandInServer api) throws Exception {
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(api.cert.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("localhost") || host.equals("stamp.pluszone.jp"));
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
        // localhost, on any port, and the NEC stamp server's fixed host are tunnelled to the
        // stand-in; any other host (Firebase, ...) goes to a closed local port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost",
                        List.of("localhost", "stamp.pluszone.jp").contains(uri.getHost()) ? api.server.getPort() : 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
