/*
 * Drives the member-card login end to end under Robolectric, against the harness's recording API
 * server. setUp sets the app to a shop type where the top screen's button1 opens the login
 * fragment registered as "MOVE_LOGIN_CART_PLUS". Each test calls logIn, which fills the mail and
 * password and submits, then checks what reached the server and what the screen shows. The views
 * helper flattens a view tree so texts and logIn can search it without knowing the layout.
 */
package jp.gartador.bacchus.fragment.cartplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Cart Plus point card: log in with mail and password, see the member card. */
@RunWith(RobolectricTestRunner.class)
public class CartPlusTest {
    /**
     * A fresh harness for each test; tearDown closes it so no server or state carries into the
     * next test.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.common("ja/point/point_login_card", "ja/point/point_login_btn");
        // a Cart Plus shop: the member button leads to the Cart Plus card
        app.apps.put("biz_palette_store_on", 3).put("app_type", 3);
        // logIn later finds this button by its "button1" tag and clicks it to reach the login
        // form.
        app.appCustomize.getJSONObject("button1").put("type", "MEMBER,,member");
        app.registeredUser();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The Cart Plus member a@b.jp logs in; the app keeps the token and shows the card with the card number. */
    @Test
    public void memberLogsInAndSeesCard() throws Exception {
        logIn("pw");
        // The card is detected by text alone: "12345" in any text view of the card fragment shows
        // the info call succeeded and was rendered.
        app.waitFor("card", () -> texts(app.fragment("fragment_details_cart_plus")).contains("12345"));
        // findFirst().get() throws when no login request was sent, so the test fails here instead
        // of on a null body.
        String login = app.api.requests.stream().filter(r -> r.getPath().equals("/cartplus/login")).findFirst().get()
                .getBody().readUtf8();
        // The '@' of the mail arrives form-encoded as %40. The client id is read from the app's
        // own string resource, so this expectation follows that resource's value.
        assertEquals("mail_address=a%40b.jp&password=pw&client_id=" + app.context.getString(R.string.cliend_id)
                + "&mobile_number=0000007", login);
        // The info call uses the member id from the login answer, M9, and is the last cartplus
        // request sent.
        assertEquals("/cartplus/info?client_id=" + app.context.getString(R.string.cliend_id) + "&member_id=M9",
                app.api.last("cartplus").getPath());
        // The saved token must equal the first token the seeded member holds on the server, which
        // shows the app kept what the login returned.
        assertEquals(app.seed.getJSONObject("tenants").getJSONObject("cartplus").getJSONArray("members").getJSONObject(0)
                .getJSONArray("tokens").getString(0), SessionPrefs.getInstance(app.context).getTokenCartPlus(AppHarness.APP_ID));
    }

    /** A wrong password: the Cart Plus server finds no card for the login (201); the user is told so and no card is fetched. */
    @Test
    public void unknownMemberIsTold() throws Exception {
        logIn("bad");
        String message = app.context.getString(R.string.error_201_cart_plus);
        app.waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Exactly one request path starts with /cartplus, the refused login; a second one would
        // mean the info call went out anyway.
        assertEquals(1, app.api.paths().stream().filter(p -> p.startsWith("/cartplus")).count());
        assertNull(app.fragment("fragment_details_cart_plus"));
    }

    private void logIn(String password) {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        // Waits until the login fragment exists and has bound its password input; setting text
        // before that would hit a null field.
        app.waitFor("login", () -> login() != null && login().passwordInput != null);
        login().mailInput.setText("a@b.jp");
        login().passwordInput.setText(password);
        // Clicks every view that has a click listener rather than one named button, so the test
        // does not rely on the submit button's id. Any other clickable view added to the form is
        // clicked too.
        for (View v : views(login().getView())) if (v.hasOnClickListeners()) v.performClick();
    }

    private CartPlusLoginFragment login() {
        return (CartPlusLoginFragment) app.fragment("MOVE_LOGIN_CART_PLUS");
    }

    /**
     * Returns an empty list, never null, when the fragment is absent or has no view yet, so
     * polling it from waitFor before the card exists just yields false.
     */
    private static List<String> texts(androidx.fragment.app.Fragment fragment) {
        List<String> texts = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            for (View v : views(fragment.getView())) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /**
     * Preorder: the root comes first, then each child's subtree in child order; a view that is not
     * a group yields a one-element list.
     */
    private static List<View> views(View root) {
        List<View> found = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }
}
