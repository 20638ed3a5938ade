/*
 * Runs the Umedia member login and update-page flow as app 86, reusing ZuttorideTest's image
 * setup, login steps and text collector. setUp writes the user id, app token and transper code for
 * "86" into SessionPrefs and marks the install as ended in the bacchus_86 preferences before any
 * screen opens. The test then checks the login body, the card fetch made with the issued token,
 * and the web page opened with a one-time token.
 */
package jp.gartador.bacchus.fragment.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Umedia (app 86), the Zuttoride variant: its own login and member endpoints, one-time token page. */
@RunWith(RobolectricTestRunner.class)
public class UmediaTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        ZuttorideTest.images(app);
        app.appId("86");
        app.appCustomize.getJSONObject("button1").put("type", "UMEDIA_LOGIN,,member");
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        prefs.setUserId("86", AppHarness.USER_ID);
        prefs.setAppToken("86", "token7");
        prefs.setTransperCode("86", "ABC123");
        // commit() writes synchronously, so the install tag is stored before the test launches the
        // app.
        app.context.getSharedPreferences("bacchus_86", Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_86", "INSTALL_END").commit();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * An Umedia member (U200, member class 220) logs in and sees the card; "update" gets a
     * one-time token for the member's login token and opens the update page with it.
     */
    @Test
    public void memberLogsInAndOpensUpdatePage() throws Exception {
        JSONObject member = app.seed.getJSONObject("tenants").getJSONObject("umedia").getJSONArray("members").getJSONObject(0);
        ZuttorideTest.logIn(app, "U200", "Hanako");
        app.waitFor("card list", () -> ZuttorideTest.texts(app.fragment("fragment_list_member_car")).contains("Gold"));
        // findFirst takes the first login request only; its body must end with mobile number 7 and
        // member class 220.
        assertTrue(app.api.requests.stream().filter(r -> r.getPath().equals("/umedia/member/login")).findFirst().get()
                .getBody().readUtf8().endsWith("&mobile_number=7&member_class=220"));
        String token = member.getJSONArray("tokens").getString(0);
        // The last umedia call after login is the card fetch, sent with the server's first token
        // for this member.
        assertEquals("&token=" + token + "&mobile_number=7", app.api.last("umedia").getBody().readUtf8());

        app.fragment("fragment_list_member_car").getView().findViewById(R.id.member_car_update).performClick();
        // The fragment, its web view and a loaded URL appear one after another, so all three are
        // polled.
        app.waitFor("update page", () -> app.fragment("fragment_web_mycar") != null && web() != null
                && shadowOf(web()).getLastLoadedUrl() != null);
        assertEquals("/umedia/onetimetoken?token=" + token + "&mobile_number=7", app.api.last("umedia").getPath());
        // The page URL carries the server's first one-time token for the member and members=7.
        assertEquals("https://localhost/umedia/umedia/updateflow?onetimetoken=" + member.getJSONArray("one_time_tokens").getString(0)
                + "&members=7", shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * Returns null while the fragment has no view yet, which lets the wait above poll safely.
     */
    private WebView web() {
        View page = app.fragment("fragment_web_mycar").getView();
        return page == null ? null : page.findViewById(R.id.webView1);
    }
}
