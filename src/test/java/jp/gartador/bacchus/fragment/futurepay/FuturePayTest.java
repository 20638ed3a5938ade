/*
 * Drives the prepaid-card screens through the footer tab and checks what they show and which JSON
 * bodies reach the card server. Each test starts from a harness where the feature is on and member
 * 0000007 has an account but no card, launches to the top screen, taps the tab, and waits on
 * screens with shown(). Requests are read back from app.api, and payCalls lists the card-server
 * calls in send order so tests can pick them by index. Several tests edit the seeded card between
 * calls; the next reply then reflects the change.
 */
package jp.gartador.bacchus.fragment.futurepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.testing.AppHarness;

/** FuturePay (ORIX prepaid card): register the card, activate it, see balance and history. */
@RunWith(RobolectricTestRunner.class)
public class FuturePayTest {
    /**
     * The harness holding the context, the setting and seed JSON and the recorded requests; setUp
     * builds a new one for each test and tearDown closes it.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // Puts the FuturePay entry on the coupon tab; tapFuturePayTab then checks that the button
        // found there targets MOVE_FUTUREPAY.
        app.appSetting.put("coupon_navigation", "FUTUREPAY,,futurepay");
        app.apps.put("orix_future_pay_on", 1);
        // member 0000007 holds a FuturePay account, no card yet
        app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties")
                .put("orix_future_pay_account_id", "FP7").put("orix_future_pay_account_key", "KEY7");
        // Each name is passed to app.common with the ja/orix/ prefix, one call per image.
        for (String png : new String[] {"entry_title", "entry-choose_user", "entry-choose_new", "entry-skip",
                "entry-btn_register", "login-btn_history", "login_money-bg", "login_money-btn", "login_point-bg",
                "login_rank"}) {
            app.common("ja/orix/" + png);
        }
    }

    /**
     * Runs after every test, failed ones too, so each test's harness is closed before the next one
     * builds its own.
     */
    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * A card holder opens FuturePay, enters the card number and PIN, the card is checked and stored
     * on the server; opening FuturePay again shows the balance, points and rank, and the history.
     */
    @Test
    public void cardUserRegistersCardAndSeesBalanceAndHistory() throws Exception {
        app.launchToTop();
        tapFuturePayTab();
        FuturePayTopFragment top = shown(FuturePayTopFragment.class);
        // skipButton becomes non-null once the top screen's choice buttons are bound, and only
        // then can userButton be found and tapped.
        app.waitFor("choices", () -> top.skipButton != null);
        top.getView().findViewById(R.id.userButton).performClick();

        FuturePayRegistFragment regist = shown(FuturePayRegistFragment.class);
        app.waitFor("card form", () -> regist.pinCodeField != null);
        // The number and PIN go into the inner edit box that getEditBox returns.
        regist.cardNumberField.getEditBox().setText("1234567890");
        regist.pinCodeField.getEditBox().setText("4321");
        regist.registerButton.performClick();

        // Both checks are needed because last only gives the newest user_update_request; a body
        // containing orix is what shows the card was stored.
        app.waitFor("card stored", () -> app.api.last("user_update_request") != null
                && body(app.api.last("user_update_request")).contains("orix"));
        // The first card-server call is the balance inquiry with the typed number and PIN.
        // Comparing the whole string also fixes the key order of the body as sent.
        assertEquals("{\"Path\":\"inquiry_balance\",\"card_no\":\"1234567890\",\"pin_code\":\"4321\"}",
                payCalls().get(0).toString());
        // The leading & places the card number after another field of the form-encoded body.
        assertTrue(body(app.api.last("user_update_request")).contains("&orix_future_pay_card_number=1234567890"));
        // Registration ends on the top screen, and the tab is tapped again from there.
        app.waitFor("home", () -> app.fragment("fragment_top").isVisible());

        tapFuturePayTab();
        // With a card number now stored on the member, the same tab opens the detail screen
        // instead of the top choices.
        FuturePayDetailFragment detail = shown(FuturePayDetailFragment.class);
        app.waitFor("balance", () -> detail.moneyText != null && detail.moneyText.getText().length() > 0);
        assertEquals("1,234", detail.moneyText.getText().toString());
        assertEquals("56", detail.pointText.getText().toString());
        assertEquals("Gold", detail.rankText.getText().toString());
        assertEquals(View.VISIBLE, detail.rankLayout.getVisibility());
        assertEquals("ポイント有効期限：2021年03月31日", detail.pointExpiryText.getText().toString());
        // Index 1 is the balance inquiry made by the detail screen, sent with the card number
        // stored at registration.
        assertEquals("1234567890", payCalls().get(1).getString("card_no"));

        detail.historyButton.performClick();
        FuturePayHistoryFragment history = shown(FuturePayHistoryFragment.class);
        // The history reply holds one entry, so exactly one row is expected.
        app.waitFor("history", () -> history.historyLayout.getChildCount() == 1);
        ViewGroup row = (ViewGroup) history.historyLayout.getChildAt(0);
        // The first TextView joins date and shop name with a newline. The second holds the amount
        // with a thousands separator and the 円 suffix.
        assertEquals("2020-04-01\nMain shop", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("1,500円", ((TextView) row.getChildAt(1)).getText().toString());
        // Index 2, the third card-server call, is the history inquiry.
        assertEquals("inquiry_history", payCalls().get(2).getString("Path"));
    }

    /** The first balance reply is an error (card not active yet); pulling to refresh then shows the balance. */
    @Test
    public void refreshAfterErrorReplyShowsBalance() throws Exception {
        // This is the first seeded card, taken by reference. Setting active on it between calls
        // changes the card server's next reply, as the later refresh shows.
        JSONObject card = app.seed.getJSONObject("tenants").getJSONObject("futurepay").getJSONArray("cards").getJSONObject(0);
        card.put("active", false);
        // A card number already on the member makes the tab go straight to the detail screen.
        app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties")
                .put("orix_future_pay_card_number", "1234567890");
        app.launchToTop();
        tapFuturePayTab();
        FuturePayDetailFragment detail = shown(FuturePayDetailFragment.class);
        app.waitFor("error", () -> alertShown("サーバーエラーのため登録できませんでした。"));

        card.put("active", true);
        // Calls onRefresh directly, as a pull-to-refresh would, to ask for the balance again.
        detail.onRefresh();
        // pointText is null until the view is bound, hence the null check before reading its
        // length.
        app.waitFor("balance", () -> detail.pointText != null && detail.pointText.getText().length() > 0);
        assertEquals("1,234", detail.moneyText.getText().toString());
        assertEquals("56", detail.pointText.getText().toString());
    }

    /** On refresh the points are used up and have no expiration: the old expiry date is no longer shown. */
    @Test
    public void refreshWithoutPointExpirationClearsExpiry() throws Exception {
        JSONObject card = app.seed.getJSONObject("tenants").getJSONObject("futurepay").getJSONArray("cards").getJSONObject(0);
        app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties")
                .put("orix_future_pay_card_number", "1234567890");
        app.launchToTop();
        tapFuturePayTab();
        FuturePayDetailFragment detail = shown(FuturePayDetailFragment.class);
        // Waits for an expiry text first, so that clearing it on refresh can be observed.
        app.waitFor("expiry", () -> detail.pointExpiryText != null && detail.pointExpiryText.getText().length() > 0);

        // Zero points and an empty expiration; the refresh has to replace the earlier expiry text,
        // not keep it.
        card.put("point", 0).put("point_expiration", "");
        detail.onRefresh();
        // Waits for the exact value "0", because a non-empty check would already pass on the old
        // points.
        app.waitFor("points", () -> detail.pointText.getText().toString().equals("0"));
        assertEquals("", detail.pointExpiryText.getText().toString());
    }

    /** A wrong PIN is refused by the card server: the user is told so and no card is stored. */
    @Test
    public void wrongPinIsRefused() throws Exception {
        app.launchToTop();
        tapFuturePayTab();
        FuturePayTopFragment top = shown(FuturePayTopFragment.class);
        app.waitFor("choices", () -> top.skipButton != null);
        top.getView().findViewById(R.id.userButton).performClick();
        FuturePayRegistFragment regist = shown(FuturePayRegistFragment.class);
        app.waitFor("card form", () -> regist.pinCodeField != null);
        regist.cardNumberField.getEditBox().setText("1234567890");
        // 1111 differs from the 4321 that the first test registers successfully, so the card
        // server refuses it.
        regist.pinCodeField.getEditBox().setText("1111");
        regist.registerButton.performClick();

        app.waitFor("error", () -> alertShown("カード番号または暗証番号が正しくありません。"));
        RecordedRequest update = app.api.last("user_update_request");
        // Passes when no update was sent at all (update is null) or when the one sent carries no
        // card data.
        assertFalse(update != null && body(update).contains("orix"));
        // After the refusal the user stays on the registration form.
        assertTrue(regist.isVisible());
    }

    /**
     * A new user asks for a FuturePay card: the app server issues the next card (FUTUREPAY_REGIST)
     * and the card server activates it; the user is taken home.
     */
    @Test
    public void newUserActivatesIssuedCard() throws Exception {
        app.launchToTop();
        tapFuturePayTab();
        FuturePayTopFragment top = shown(FuturePayTopFragment.class);
        app.waitFor("choices", () -> top.skipButton != null);
        // registButton asks for a new card, where the first test tapped userButton for an existing
        // one.
        top.getView().findViewById(R.id.registButton).performClick();
        FuturePayRegistFragment regist = shown(FuturePayRegistFragment.class);
        app.waitFor("card page", () -> regist.registerButton != null);
        // The new-card page has nothing to fill in; the register button alone starts issue and
        // activation.
        regist.registerButton.performClick();

        // Exactly one card-server call, the activation, is expected on this path.
        app.waitFor("activated", () -> payCalls().size() == 1);
        // The issue request goes to the app server, whose path does not start with /futurepay_api/
        // and so stays out of payCalls.
        assertEquals("/futurepay_api_regist/apps_id/12", app.api.last("futurepay_api_regist").getPath());
        // Activation uses the issued number 2000000001, with account type and amount both "0".
        assertEquals("{\"Path\":\"activation\",\"card_no\":\"2000000001\",\"account_type\":\"0\",\"amount\":\"0\"}",
                payCalls().get(0).toString());
        app.waitFor("home", () -> app.fragment("fragment_top").isVisible());
        // Index 1 is the second seeded card, the one issued here, and activation has set it
        // active.
        assertTrue(app.seed.getJSONObject("tenants").getJSONObject("futurepay").getJSONArray("cards").getJSONObject(1).getBoolean("active"));
    }

    /**
     * Takes the first NavigationButton among the coupon frame's direct children. It asserts the
     * target before clicking, so a wrong tab fails at once, and throws if there is none.
     */
    private void tapFuturePayTab() {
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.coupon_frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) {
                assertEquals(NavigationButton.MoveTarget.MOVE_FUTUREPAY, ((NavigationButton) tab.getChildAt(i)).moveTarget);
                tab.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no FuturePay tab");
    }

    /**
     * Checks every dialog shown so far, not only the latest, for a showing AlertDialog with
     * exactly this message. String.valueOf turns a null message into "null", which never equals a
     * real message.
     */
    static boolean alertShown(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        }
        return false;
    }

    /** The bodies the app sent to the card server, in order. */
    private List<JSONObject> payCalls() {
        List<JSONObject> calls = new ArrayList<>();
        for (RecordedRequest r : app.api.requests) {
            // The prefix separates card-server calls from app-server ones. For example,
            // /futurepay_api_regist/apps_id/12 lacks the slash right after futurepay_api, so it
            // does not match.
            if (r.getPath().startsWith("/futurepay_api/")) {
                try {
                    calls.add(new JSONObject(body(r)));
                } catch (org.json.JSONException e) {
                    // Rethrows unchecked so that the lambdas passed to waitFor, which cannot throw
                    // checked exceptions, can call payCalls.
                    throw new IllegalStateException(e);
                }
            }
        }
        return calls;
    }

    private static String body(RecordedRequest r) {
        // Reads a clone of the body buffer. Reading the buffer itself with Okio would consume it,
        // and the next payCalls or body call would get an empty string.
        return r.getBody().clone().readUtf8();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        // Polls until a visible instance exists, then looks it up again to return it. The
        // unchecked cast holds because visible only returns instances of type.
        app.waitFor(type.getSimpleName(), () -> visible(type) != null);
        return (T) visible(type);
    }

    private Fragment visible(Class<?> type) {
        // Looks only at the activity's top-level fragments, not child fragments, and returns the
        // first visible match.
        for (Fragment f : app.controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return f;
        }
        return null;
    }
}
