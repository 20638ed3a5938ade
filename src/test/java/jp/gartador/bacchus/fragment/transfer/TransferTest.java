/*
 * Covers account takeover and the takeover code against the harness's fake server, whose seeded
 * members are JSONObjects the server itself reads and rewrites. setUp turns on the transfer and
 * transcode flags and adds the old account, member 9 with code XYZ789. The tests then compare that
 * same object, SessionPrefs and the recorded requests. transfer() goes through the registration
 * screen into TransferFragment, and the private helpers find dialogs, buttons and text by walking
 * view trees depth first.
 */
package jp.gartador.bacchus.fragment.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.fragment.setting.TransferSettingFragment;
import jp.gartador.bacchus.fragment.settings.SettingTransferFragment;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Take over an account on a new phone (TransferFragment), or change the takeover code. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private AppHarness app;
    /** The old account on the server: member 9 with takeover code XYZ789. */
    private JSONObject old;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Both app flags are needed: transfer for the takeover screen, transcode for the code
        // settings.
        app.apps.put("transfer", 1).put("transcode", 1);
        old = new JSONObject().put("users_id", 9).put("app_token", "token9").put("created", "2020-04-01 10:00:00")
                .put("properties", new JSONObject().put("TRANSFER_CODE", "XYZ789"));
        // The server shares this object, so a token it issues to member 9 can be read back from
        // old later.
        app.seedApp.getJSONArray("members").put(old);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** Member number and code of the old phone bring its account back, signed in with a new token. */
    @Test
    public void takeoverRestoresOldAccount() throws Exception {
        // The zero-padded number 0000009 stands for users_id 9, as the asserts on prefs and
        // userInfo below show.
        transfer("0000009");
        // The home screen shows once a signed-in request is sent: an unread request that carries
        // the users-id header.
        app.waitFor("home", () -> app.fragment("fragment_top").isResumed() && app.api.last("user_unread") != null
                && app.api.last("user_unread").getHeader("x-omise-app-users-id") != null);

        // Before signing in, the app checks the code against the member's TRANSFER_CODE property.
        assertEquals("name=TRANSFER_CODE&value=XYZ789", app.api.last("user_check_request").getBody().readUtf8());
        // Read after the takeover: the server has replaced token9 in the shared member object, and
        // the new token must match the one the app stores and sends.
        String token = old.getString("app_token");
        assertNotEquals("token9", token);
        assertEquals(token, app.api.last("user_request").getHeader("x-omise-app-access-token"));
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        assertEquals("0000009", prefs.getUserId(AppHarness.APP_ID));
        assertEquals(token, prefs.getAppToken(AppHarness.APP_ID));
        assertEquals("XYZ789", prefs.getTransperCode(AppHarness.APP_ID));
        assertEquals(9, RootActivityImpl.userInfo.getUserNumber());
    }

    /** A token the server no longer holds is answered "token error"; the app gets a new one signed with its takeover code. */
    @Test
    public void staleTokenIsRenewedWithTakeoverCode() throws Exception {
        app.registeredUser();
        JSONObject member = app.seedApp.getJSONArray("members").getJSONObject(0);
        // The server now holds a different token, so the one stored in the app gets the token
        // error.
        member.put("app_token", "issued-on-another-phone");
        app.launchToTop();

        assertNotNull(app.api.last("token_new"));
        String token = member.getString("app_token");
        assertNotEquals("issued-on-another-phone", token);
        assertEquals(token, SessionPrefs.getInstance(app.context).getAppToken(AppHarness.APP_ID));
        // The user request is sent again with the renewed token, not given up.
        assertEquals(token, app.api.last("user_request").getHeader("x-omise-app-access-token")); // the request sent again
    }

    /** A code that belongs to another member number shows the transfer error and signs nobody in. */
    @Test
    public void codeOfAnotherMemberIsRefused() {
        // Member 8 does not exist with code XYZ789; the code typed by transfer() belongs to member
        // 9.
        transfer("0000008");
        app.waitFor("error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message().equals(
                app.context.getString(R.string.dialog_transfer_error)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The transfer button is locked while the request is in flight, and it must be clickable
        // again after the error.
        app.waitFor("button enabled again", () -> tf().transferButton.isClickable());
        assertNull(app.api.last("token_new"));
        // No member id was stored, so the preference stays empty.
        assertEquals("", SessionPrefs.getInstance(app.context).getUserId(AppHarness.APP_ID));
    }

    /** In the settings a registered member replaces the takeover code with a new six-character one. */
    @Test
    public void memberChangesTakeoverCode() throws Exception {
        app.registeredUser();
        app.launchToTop();
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.setting_frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            // The settings tab's NavigationButton takes the click, not the tab frame.
            if (tab.getChildAt(i) instanceof NavigationButton) tab.getChildAt(i).performClick();
        }
        String label = app.context.getString(R.string.setting_transcode_change_tag);
        app.waitFor("settings", () -> app.fragment("MOVE_SETTING") != null && byText(app.fragment("MOVE_SETTING").getView(), label) != null);
        ((View) byText(app.fragment("MOVE_SETTING").getView(), label).getParent()).performClick();
        // ABC123 is the takeover code the registered member already has.
        app.waitFor("current code", () -> app.fragment("fragment_changetrans") instanceof SettingTransferFragment
                && byText(app.fragment("fragment_changetrans").getView(), "ABC123") != null);
        click(app.fragment("fragment_changetrans").getView());
        // The change form replaces the code screen under the same tag fragment_changetrans, so the
        // test waits for the class to change.
        app.waitFor("change form", () -> app.fragment("fragment_changetrans") instanceof TransferSettingFragment
                && app.fragment("fragment_changetrans").getView() != null);
        TransferSettingFragment change = (TransferSettingFragment) app.fragment("fragment_changetrans");
        app.waitFor("form built", () -> change.getEditBox() != null);

        // Five characters are too few, so the form refuses them with the change-code error and
        // sends nothing.
        change.getEditBox().getEditBox().setText("NEW12");
        click(change.getView());
        app.waitFor("length error", () -> ShadowDialog.getLatestDialog() != null && message().equals(
                app.context.getString(R.string.dialog_change_code_error)));
        ShadowDialog.getLatestDialog().dismiss();

        change.getEditBox().getEditBox().setText("NEW123");
        click(change.getView());
        // back on the code screen, which shows the new code
        app.waitFor("saved", () -> app.fragment("fragment_changetrans") instanceof SettingTransferFragment
                && app.fragment("fragment_changetrans").isResumed()
                && byText(app.fragment("fragment_changetrans").getView(), "NEW123") != null);
        // Each body is cloned before it is read, because readUtf8 drains the okio buffer and
        // last() reads the same recorded bodies.
        assertTrue(app.api.requests.stream().anyMatch(r -> r.getPath().equals("/user_update_request/")
                && r.getBody().clone().readUtf8().equals("TRANSFER_CODE=NEW123&device_type=android")));
        assertEquals("NEW123", SessionPrefs.getInstance(app.context).getTransperCode(AppHarness.APP_ID));
        // The server's seeded member now holds the new code too.
        assertEquals("NEW123", app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties").getString("TRANSFER_CODE"));
    }

    /** First install: the registration top's transfer button, then member number and code. */
    private void transfer(String number) {
        String label = app.context.getString(R.string.registration_transfer_btn_main);
        app.launch();
        app.waitFor("registration", () -> app.fragment("fragment_registration") != null
                && byText(app.fragment("fragment_registration").getView(), label) != null);
        ((View) byText(app.fragment("fragment_registration").getView(), label).getParent().getParent()).performClick();
        app.waitFor("transfer screen", () -> tf() != null && tf().transferButton != null);
        // The member-number box and the code box of TransferFragment; the code is always XYZ789,
        // and only the number changes.
        tf().getAppHolderBox().getEditBox().setText(number);
        tf().getTransHolderBox().getEditBox().setText("XYZ789");
        tf().transferButton.performClick();
    }

    private TransferFragment tf() {
        return (TransferFragment) app.fragment("fragment_transfer");
    }

    /**
     * Returns "" when the dialog has no standard message view, so callers can call equals without
     * a null check.
     */
    private static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** Clicks the first clickable android.widget.Button under the view. */
    private static boolean click(View v) {
        if (v instanceof android.widget.Button && v.hasOnClickListeners()) return v.performClick() || true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null when there is none.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
