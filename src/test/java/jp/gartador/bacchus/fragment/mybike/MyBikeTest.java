/*
 * Robolectric tests that drive the bike screens through the app harness. Each test launches to the
 * top screen and taps "button1", which setUp points at the market flow. From there a test either
 * logs in through the login fragment or starts with the token "mk1" already placed both in
 * SessionPrefs and in the seeded member's token list. Assertions read the fragments' visible texts
 * and the requests the harness records, such as the login body, the token header and the list and
 * maintenance paths. The helpers texts, clickables and views walk the view tree depth-first, so a
 * button can be picked by its position.
 */
package jp.gartador.bacchus.fragment.mybike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Zuttoride Market "My bike": log in, see bikes and maintenance, log out (digest auth, API key). */
@RunWith(RobolectricTestRunner.class)
public class MyBikeTest {
    private AppHarness app;
    /** The market's member "rider" (password "pw") with the bike CB400 (id 5) and its maintenance. */
    private JSONObject rider;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Splits the space-separated names and calls app.common once per name, pairing each
        // ja/bikeshop path with the matching common/bikeshop path.
        for (String name : ("login_header caution input-area login_button account_button mybike_button mycardate_header"
                + " mycardate_noimage mycardate_point mycardate_popup mycardate_button_history mycardate_button_history2"
                + " mycardate_button_mygarage mycardate_button_reservation mycardate_button_yes mycardate_button_no"
                + " icon-battery icon-bike icon-engineoil icon-maintenance icon-oilelement icon-tire status_ng status_ok")
                .split(" ")) {
            app.common("ja/bikeshop/" + name, "common/bikeshop/" + name);
        }
        app.common("common/beacon/pop_close", "common/news/news_btn_read");
        // Tapping the top screen's button1 opens the market flow only because of this type value,
        // and both logIn and openSignedIn rely on that tap.
        app.appCustomize.getJSONObject("button1").put("type", "MOVE_ZRMARKET,,market");
        app.registeredUser();
        // Keeps the first member of the zrmarket tenant as a live object: openSignedIn writes its
        // tokens, and hidingLastBikeLogsOut reads them back after logout.
        rider = app.seed.getJSONObject("tenants").getJSONObject("zrmarket").getJSONArray("members").getJSONObject(0);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The rider logs in, sees the bike the market holds, and opens its maintenance ("my garage"). */
    @Test
    public void riderLogsInAndSeesBikeAndMaintenance() throws Exception {
        logIn("pw");
        app.waitFor("my bike", () -> texts(app.fragment("fragment_zuttoride_mybike")).contains("CB400"));
        // The form body is split on "&" and compared as a set, so the order of the three fields
        // does not matter; findFirst().get() throws if no /zrmarket/login request was recorded.
        assertEquals(Set.of("login_id=rider", "password=pw", "mobile_number=7"), Set.of(app.api.requests.stream()
                .filter(r -> r.getPath().equals("/zrmarket/login")).findFirst().get().getBody().readUtf8().split("&")));
        // The list request must carry the member's first token in its "token" header, which shows
        // that the token returned by login is reused.
        assertEquals(rider.getJSONArray("tokens").getString(0), app.api.last("zrmarket").getHeader("token"));
        assertEquals("/zrmarket/list?mobile_number=7", app.api.last("zrmarket").getPath());

        app.fragment("fragment_zuttoride_mybike").getView().findViewById(R.id.img_button_mygarage).performClick();
        app.waitFor("my garage", () -> texts(app.fragment("fragment_zrmarket_maintenance_history")).contains("2024/07/10"));
        // startsWith leaves room for more query text after mobile_number; 5 is the id of the
        // seeded CB400.
        assertTrue(app.api.last("zrmarket").getPath().startsWith("/zrmarket/maintenance/5?mobile_number=7"));
    }

    /** A wrong id or password (122): the login screen shows the failure and no token is kept. */
    @Test
    public void wrongPasswordIsShown() {
        logIn("bad");
        ZuttorideMarketLoginFragment login = (ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login");
        // Waits until the error view turns visible before its text is compared with the message
        // resource for code 122.
        app.waitFor("error", () -> login.errorText.getVisibility() == View.VISIBLE);
        assertEquals(app.context.getString(R.string.mybike_login_error_message_for_login_failed_with_code_122),
                login.errorText.getText().toString());
        // Reading "token_12" back as an empty string shows that the failed login stored nothing
        // under that key.
        assertEquals("", SessionPrefs.getInstance(app.context).getZuttorideMarketToken("token_12"));
    }

    /** Signed in before: the bikes come at once; hiding the last bike logs out at the market. */
    @Test
    public void hidingLastBikeLogsOut() throws Exception {
        openSignedIn();
        app.waitFor("my bike", () -> texts(app.fragment("fragment_zuttoride_mybike")).contains("CB400"));
        // The close button opens a confirmation dialog fragment tagged "Tag".
        app.fragment("fragment_zuttoride_mybike").getView().findViewById(R.id.img_button_close).performClick();
        // The fragment can be found before it has built its dialog, so getDialog() is also checked
        // before the decor view is read.
        app.waitFor("dialog", () -> app.fragment("Tag") != null && ((DialogFragment) app.fragment("Tag")).getDialog() != null);
        View dialog = ((DialogFragment) app.fragment("Tag")).getDialog().getWindow().getDecorView();
        // Index 1 relies on the depth-first order of clickables in the dialog layout.
        clickables(dialog).get(1).performClick(); // yes
        app.waitFor("login", () -> app.fragment("fragment_zuttoride_market_login") != null
                && ((ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login")).passwordInput != null);
        // After logout the last market request is /zrmarket/logout carrying "mk1", the stored
        // token is cleared and the seeded member has no tokens left.
        assertEquals("/zrmarket/logout", app.api.last("zrmarket").getPath());
        assertEquals("mk1", app.api.last("zrmarket").getHeader("token"));
        assertEquals("", SessionPrefs.getInstance(app.context).getZuttorideMarketToken("token_12"));
        assertEquals(0, rider.getJSONArray("tokens").length());
    }

    /** Signed in before: the bike screen, restored with saved state (rotation, process death), is built again. */
    @Test
    public void restoredBikeScreenIsBuilt() throws Exception {
        openSignedIn();
        app.waitFor("my bike", () -> texts(app.fragment("fragment_zuttoride_mybike")).contains("CB400"));

        // Replaces the shown bike fragment with a fresh instance rebuilt from saved state; the
        // wait then requires the same CB400 text to appear in it.
        MyBikeFragment restored = app.restore("fragment_zuttoride_mybike", new MyBikeFragment());
        app.waitFor("my bike again", () -> texts(restored).contains("CB400"));
    }

    /** Signed in before: the app closed while the bike screen still waits to build (400 ms) does not crash. */
    @Test
    public void bikeScreenGoneWhileBuilding() throws Exception {
        openSignedIn();
        app.waitFor("my bike screen", () -> app.fragment("fragment_zuttoride_mybike") != null);
        // The test passes as long as closing before the delayed build throws nothing.
        app.closeWhileBuilding();
    }

    /** Signed in at the market before (token mk1): the bike button from the top screen. */
    private void openSignedIn() throws Exception {
        // Giving the seeded member token "mk1" and saving the same value in SessionPrefs lets the
        // app skip the login form and load the bikes directly.
        rider.put("tokens", new org.json.JSONArray().put("mk1"));
        SessionPrefs.getInstance(app.context).setZuttorideMarketToken("token_12", "mk1");
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
    }

    /**
     * Opens the login screen from the top button, fills "rider" and the given password, and
     * presses the first clickable view.
     */
    private void logIn(String password) {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        // Waits for passwordInput as well, because the fragment can exist before its view fields
        // are bound.
        app.waitFor("login", () -> app.fragment("fragment_zuttoride_market_login") != null
                && ((ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login")).passwordInput != null);
        ZuttorideMarketLoginFragment login = (ZuttorideMarketLoginFragment) app.fragment("fragment_zuttoride_market_login");
        login.usernameInput.setText("rider");
        login.passwordInput.setText(password);
        // In depth-first order the first view with a click listener on the login screen is taken
        // as the login button.
        clickables(login.getView()).get(0).performClick();
    }

    /**
     * Returns an empty list while the fragment or its view is null, so waitFor conditions can poll
     * before the screen exists.
     */
    private static List<String> texts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            for (View v : views(fragment.getView())) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /**
     * Keeps only views that have click listeners, in the pre-order of views, so callers can pick a
     * button by its index.
     */
    private static List<View> clickables(View root) {
        List<View> found = new ArrayList<>();
        for (View v : views(root)) if (v.hasOnClickListeners()) found.add(v);
        return found;
    }

    /**
     * Builds the list in pre-order: the root first, then each child's subtree in child-index
     * order. The list is copied from List.of because that list cannot be changed and children are
     * added to it.
     */
    private static List<View> views(View root) {
        List<View> found = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }
}
