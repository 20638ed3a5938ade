/*
 * Runs the SanAiOil flows with the app id set to 95; the partner server's users are read from the
 * seed under tenants.sanaioil. verifyPhone takes a fresh install through registration, the
 * tutorial, phone entry and the SMS code to the completion screen, and most tests start from it
 * before driving the back key or a link. calls lists the forms the app sent to the partner API, in
 * request order. sorted moves mobile_number last in each form, so expectations do not depend on
 * the order of a HashMap. shown, visible and views find fragments and views by class, waiting
 * where the app works asynchronously.
 */
package jp.gartador.bacchus.fragment.sanaioil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.fragment.WebFragment;
import jp.gartador.bacchus.fragment.registration.RegistrationTopFragment;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** SanAiOil (app id 95): verify the phone by SMS, link "my store", SMS stamp, account recovery links. */
@RunWith(RobolectricTestRunner.class)
public class SanAiOilTest {
    private static final String SANAIOIL = "95";
    private AppHarness app;
    /** The SanAiOil server's data: its users by app member number (0000007 checked, with 1 store). */
    private JSONArray users;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.appId(SANAIOIL);
        for (String png : new String[] {"startup_agree_btn", "startup_agree_btn_gray", "startup_check",
                "startup_complete", "startup_illust"}) {
            app.common("ja/sanai_oil/" + png);
        }
        // This is the same array the server answers from, so tests read issued SMS codes from it
        // and edit it to change what the server replies.
        users = app.seed.getJSONObject("tenants").getJSONObject("sanaioil").getJSONArray("users");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * A new user installs the app, agrees to the terms, gets an SMS code for the phone number and
     * enters it; the phone is verified and the user is offered "my store" registration.
     */
    @Test
    public void newUserVerifiesPhoneBySmsAndOpensMyStore() throws Exception {
        String code = verifyPhone();
        // The new install becomes member 0000008 and sends three forms: phone number, code, then
        // status. sorted puts mobile_number last in each, matching these strings.
        assertEquals(List.of("sms/tel?telephone=09012345678&mobile_number=0000008",
                "sms/code?code=" + code + "&mobile_number=0000008", "user/status?mobile_number=0000008"), sorted(calls()));
        // After notMembersButton, the web page opened is the my store page for this member number.
        assertEquals("https://localhost/sanaioil/myshop?members=0000008", webUrl());
    }

    /**
     * On a SanAiOil page the back key asks the server for the user's status; a phone that is no
     * longer verified (sms 0) is sent back to the tutorial.
     */
    @Test
    public void backKeyChecksStatus() throws Exception {
        verifyPhone();
        webUrl();
        user("0000008").put("sms", 0); // the server withdrew the phone's check
        back();
        shown(SanAiOilTutorialFragment.class);
        // The last partner request is the status check made by the back key, carrying only the
        // member number.
        assertEquals("mobile_number=0000008", app.api.last("sanaioil").getBody().readUtf8());
        assertEquals("/sanaioil/api/user/status", app.api.last("sanaioil").getPath());
    }

    /**
     * A password-reset link from the SanAiOil mail reaches the running app; at the next back key
     * the page shows the reset form for its token.
     */
    @Test
    public void passwordResetLinkOpensResetPage() throws Exception {
        verifyPhone();
        webUrl();
        // The request count taken here lets the test show that handling the link sent no API
        // request.
        int sent = app.api.requests.size();
        // The link is delivered to the running activity through newIntent, as a link opened from
        // mail would be.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://partner.example/account/password?token=T1")));
        back();
        // The page changes only after the back key, so the wait covers the reload that follows it.
        app.waitFor("reset page", () -> webUrl().contains("token=T1"));
        assertEquals("https://localhost/sanaioil/password/reset?token=T1&members=0000008", webUrl());
        // The count is unchanged, so showing the reset page needed no partner API call.
        assertEquals(sent, app.api.requests.size());
    }

    /**
     * A member fills the stamp card: the SanAiOil server records the stamp (SMS stamp) and, on its
     * OK, the app asks for the completion coupon.
     */
    @Test
    public void fullCardIsReportedAsSmsStamp() throws Exception {
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        // The member is stored as already registered under app 95, so launchToTop can start past
        // the registration screens.
        prefs.setUserId(SANAIOIL, AppHarness.USER_ID);
        prefs.setAppToken(SANAIOIL, "token7");
        prefs.setTransperCode(SANAIOIL, "ABC123");
        app.context.getSharedPreferences("bacchus_" + SANAIOIL, Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_" + SANAIOIL, "INSTALL_END").commit();
        app.common("common/stamp/stamp_nomal");
        // Sets the stamp card's size so that the three stamps seeded below fill it when the card
        // is shown.
        app.apps.put("stamp", "3\u00d71");
        JSONArray stamps = new JSONArray();
        for (int i = 0; i < 3; i++) stamps.put(new JSONObject().put("author", "shop").put("created", "2024-05-01 10:00:00"));
        app.seedApp.getJSONArray("members").getJSONObject(0).put("stamps", stamps);
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();

        app.waitFor("completion coupon", () -> app.api.last("stamp_coupon_request") != null);
        // (each showing of the full card reports it again)
        assertEquals(Set.of("user/stamp?mobile_number=0000007"), Set.copyOf(calls()));
        // The completion coupon is asked for with the card's three stamps as its quantity.
        assertEquals("quantity=3", app.api.last("stamp_coupon_request").getBody().readUtf8());
        // The check is at least one rather than exactly one, since the report can be counted more
        // than once.
        assertTrue(user("0000007").getInt("stamps") >= 1);
    }

    /** From install to the "my store" page: registration, tutorial, SMS to the phone, the code it got (returned). */
    private String verifyPhone() throws Exception {
        app.launch();
        app.waitFor("registration", () -> app.fragment("fragment_registration") != null
                && app.fragment("fragment_registration").isResumed());
        // The first RegistrationButton in tree order is tapped to start registration.
        views(app.fragment("fragment_registration").getView(), RegistrationTopFragment.RegistrationButton.class)
                .get(0).performClick();

        SanAiOilTutorialFragment tutorial = shown(SanAiOilTutorialFragment.class);
        app.waitFor("tutorial", () -> tutorial.agreeButton != null);
        // Both the terms box and the policy box are ticked by tapping their unchecked views before
        // agree is pressed.
        tutorial.termsCheckBox.uncheckedView.performClick();
        tutorial.policyCheckBox.uncheckedView.performClick();
        tutorial.agreeButton.performClick();

        SanAiOilSmsTelFragment tel = shown(SanAiOilSmsTelFragment.class);
        app.waitFor("tel form", () -> tel.send_button != null);
        tel.phone_first_edit.setText("090");
        tel.phone_middle_edit.setText("1234");
        tel.phone_last_edit.setText("5678");
        tel.send_button.performClick();
        // The send result comes as a dialog that must show this message before its button is
        // tapped to move on.
        closeResultDialog("SMSを送信しました。");

        String sent = user("0000008").getString("code"); // the code the server sent to 09012345678
        SmsCodeFragment code = shown(SmsCodeFragment.class);
        app.waitFor("code form", () -> code.codeDigit4 != null);
        // One character goes into each box; the fourth box takes the rest of the string, so a
        // longer code would all land there.
        code.codeDigit1.setText(sent.substring(0, 1));
        code.codeDigit2.setText(sent.substring(1, 2));
        code.codeDigit3.setText(sent.substring(2, 3));
        // No button is pressed after the last digit; filling the boxes alone leads on to the
        // complete screen awaited next.
        code.codeDigit4.setText(sent.substring(3));

        SmsCompleteFragment complete = shown(SmsCompleteFragment.class);
        app.waitFor("buttons", () -> complete.notMembersButton != null);
        // This button leads to the my store page that callers then read through webUrl.
        complete.notMembersButton.performClick();
        return sent;
    }

    /** The SanAiOil server's user of this app member number. */
    private JSONObject user(String mobile) throws Exception {
        // A linear search by mobile_number; it returns null when no user has that number.
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("mobile_number").equals(mobile)) return users.getJSONObject(i);
        }
        return null;
    }

    /** The SanAiOil server's forms, in order ("path?form"). */
    private List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (RecordedRequest r : app.api.requests) {
            // Only partner API requests are kept. The prefix is dropped, so an entry reads like
            // sms/tel?telephone=…, and the body is cloned so assertions can still read it later.
            if (r.getPath().startsWith("/sanaioil/api/")) {
                calls.add(r.getPath().substring("/sanaioil/api/".length()) + "?" + r.getBody().clone().readUtf8());
            }
        }
        return calls;
    }

    private void back() {
        // Down and up are both sent, as in a real key press; idling the main looper then runs
        // whatever the back handling posted before the test goes on.
        app.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog SendResultFragment shows: wait for its message, then tap its button. */
    private void closeResultDialog(String message) {
        // An ActionButton in the latest dialog is what marks it as SendResultFragment's dialog,
        // rather than some other dialog shown earlier.
        app.waitFor(message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SendResultFragment.ActionButton.class).isEmpty());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The message must appear in exactly one TextView of the dialog.
        assertEquals(1, views(dialog, android.widget.TextView.class).stream()
                .filter(v -> message.equals(((android.widget.TextView) v).getText().toString())).count());
        views(dialog, SendResultFragment.ActionButton.class).get(0).performClick();
    }

    private String webUrl() {
        WebFragment web = shown(WebFragment.class);
        // A page counts as loaded once the fragment's first WebView has recorded a URL; since this
        // is the last loaded URL, a later call sees the newer page.
        app.waitFor("page", () -> !views(web.getView(), WebView.class).isEmpty()
                && shadowOf((WebView) views(web.getView(), WebView.class).get(0)).getLastLoadedUrl() != null);
        return shadowOf((WebView) views(web.getView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    /** Each form with its fields in a fixed order (the app sends them from a HashMap). */
    private static List<String> sorted(List<String> calls) {
        List<String> out = new ArrayList<>();
        for (String call : calls) {
            // Splits at the first ? only, so parts[1] is the whole form; a call with no ? would
            // leave parts with one element.
            String[] parts = call.split("\\?", 2);
            List<String> fields = new ArrayList<>(List.of(parts[1].split("&")));
            // Any field starting with mobile_number sorts after the rest, and all other pairs
            // compare equal; List.sort is stable, so they keep their order. For example,
            // mobile_number=0000008&code=1234 becomes code=1234&mobile_number=0000008.
            fields.sort((a, b) -> a.startsWith("mobile_number") ? 1 : b.startsWith("mobile_number") ? -1 : 0);
            out.add(parts[0] + "?" + String.join("&", fields));
        }
        return out;
    }

    static List<View> views(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        // Pre-order walk that includes the root itself when it matches; package-visible, so other
        // tests in this package can use it.
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        app.waitFor(type.getSimpleName(), () -> visible(type) != null);
        // The cast is sound because visible only ever returns an instance of type.
        return (T) visible(type);
    }

    private Fragment visible(Class<?> type) {
        for (Fragment f : app.controller.get().getSupportFragmentManager().getFragments()) {
            // Only a visible fragment counts, so a screen that is still added but hidden behind
            // another is skipped; the first match in the manager's list wins.
            if (type.isInstance(f) && f.isVisible()) return f;
        }
        return null;
    }
}
