/*
 * Robolectric tests of member registration on first install, driven through the app harness. Each
 * test sets app flags in app.apps or app.appSetting before launch. It then works the registration
 * top fragment, through the register button or the invite dialog, and the registration form
 * fragment. The checks cover the recorded request bodies, SessionPrefs values, the raw shared
 * preferences file and the harness's seeded member list. The dialog helper matches the shown
 * message against a string resource, so a stale dialog is never clicked.
 */
package jp.gartador.bacchus.fragment.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Register as a member on first install (RegistrationTopFragment, RegistrationFragment, USER_REGIST). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    /** First install, with the invite button on when the shop enables introduction. */
    private void launch(boolean introduction) throws Exception {
        // Stores the flag as 1 or 0, and it must be set before launch.
        app.apps.put("introduction", introduction ? 1 : 0);
        app.launch();
        // Waits for registerButton as well, because the fragment can exist before its view fields
        // are bound.
        app.waitFor("registration top", () -> top() != null && top().registerButton != null);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** "Register" issues a member number; the app keeps number, token and code and opens home. */
    @Test
    public void registerIssuesMemberNumberAndOpensHome() throws Exception {
        launch(false);
        top().registerButton.performClick();
        // Home counts as reached only when fragment_top is resumed and an update_language request
        // has been recorded.
        app.waitFor("home", () -> app.fragment("fragment_top").isResumed() && app.api.last("update_language") != null);

        String sent = body("user_regist_url");
        // The body is passed as the assertion message, so a failure shows what was actually sent.
        assertTrue(sent, sent.startsWith("&device_id=") && sent.contains("&device_type=android&app_version=1.0.0&combined_app=0"));
        // The follow-up update request carries the issued member number 8.
        assertEquals("USER_NUMBER=8", body("user_update_request"));
        assertTrue(top() == null || !top().isAdded());
        // The member this registration added is the last one in the seeded list.
        JSONObject member = newMember();
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        assertEquals("8", prefs.getUserId(AppHarness.APP_ID));
        assertEquals(member.getString("app_token"), prefs.getAppToken(AppHarness.APP_ID));
        assertEquals(member.getJSONObject("properties").getString("TRANSFER_CODE"), prefs.getTransperCode(AppHarness.APP_ID));
        // The install tag sits in the raw preferences file, not behind a SessionPrefs getter.
        assertEquals("INSTALL_END", prefs().getString("INSTALL_TAG_" + AppHarness.APP_ID, ""));
        assertEquals("8", app.api.last("update_language").getHeader("x-omise-app-users-id"));
    }

    /**
     * An invite code leads to the registration form; the shop requires the user's data, so the name
     * left empty is asked for, and the name typed then is sent with the invite code as users_id.
     */
    @Test
    public void requiredNameIsAskedForThenSentWithInviteCode() throws Exception {
        app.apps.put("users_property_require", 1);
        launch(true);
        enterInvite("0000007");
        app.waitFor("form", () -> form() != null && form().startButton != null);
        form().startButton.performClick();
        // Leaving the required name empty brings up the not-entered dialog; after it is closed, no
        // registration request has been sent and the start button can be pressed again.
        dialog(R.string.dialog_attribute_notenter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(app.api.last("user_regist_url"));
        assertTrue(form().startButton.isClickable());

        form().nameBox.getEditBox().setText("Hanako");
        form().startButton.performClick();
        // with introduction on, the first guide follows registration
        app.waitFor("first guide", () -> app.fragment("fragment_first_guide") != null && app.fragment("fragment_first_guide")
                .getView() != null && ((ViewGroup) app.fragment("fragment_first_guide").getView().findViewById(R.id.guide_frame)).getChildCount() > 0);

        // The name must come before device_type, and the invite code must come last as users_id.
        assertTrue(body("user_regist_url"), body("user_regist_url").contains("&name=Hanako&device_type=android")
                && body("user_regist_url").endsWith("&users_id=0000007"));
        assertEquals("8", SessionPrefs.getInstance(app.context).getUserId(AppHarness.APP_ID));
        assertEquals("Hanako", newMember().getJSONObject("properties").getString("USER_NAME"));
        // The static RootActivityImpl.userInfo must hold the new name after registration.
        assertEquals("Hanako", RootActivityImpl.userInfo.getName());
    }

    /** With member attributes on, the card number typed into the form is kept in the first card number slot. */
    @Test
    public void typedCardNumberIsKeptInFirstSlot() throws Exception {
        app.apps.put("users_property_on", 1);
        // Turns on member attributes and the card number field, so the form shows card1Box.
        app.appSetting.put("member_attribute", 1).put("card_number", 1);
        launch(true);
        enterInvite("0000007");
        app.waitFor("card box", () -> form() != null && form().card1Box != null);
        // Only text is typed and no button is pressed, so the value must be stored as it is
        // entered.
        form().card1Box.getEditBox().setText("1234");
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        assertEquals("1234", prefs.getCardNumber(AppHarness.APP_ID));
        // The typed number must not reach the third card number slot.
        assertEquals("", prefs.getCardNumber3(AppHarness.APP_ID));
    }

    /** A code that is no member's number is refused and counted; at five refusals the invite entry is blocked. */
    @Test
    public void unknownInviteCodeIsRefusedAndEntryBlockedAtFive() throws Exception {
        // Four earlier failures are stored, so the refusal in this test is the fifth.
        prefs().edit().putInt("INVITE_FAILE", 4).commit();
        launch(true);
        enterInvite("7654321");
        app.waitFor("form", () -> form() != null && form().startButton != null);
        form().startButton.performClick();
        dialog(R.string.dialog_invite_notfound).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count reaches 5, and the seeded member list still has one member, so nothing was
        // registered.
        assertEquals(5, prefs().getInt("INVITE_FAILE", 0));
        assertEquals(1, app.seedApp.getJSONArray("members").length());

        app.waitFor("registration top again", () -> top().isResumed() && top().introduceButton.isClickable());
        enterInvite("0000007");
        // Once entry is blocked, the next invite code gets the dialog_invite_enabled message
        // instead of a request, so only one /user_regist_url request is ever recorded.
        dialog(R.string.dialog_invite_enabled).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("buttons enabled again", () -> top().registerButton.isClickable());
        assertEquals(1, app.api.requests.stream().filter(r -> r.getPath().startsWith("/user_regist_url")).count());
        assertNull(prefs().getString("INVITE_TAG", null));
    }

    /** The member the stand-in made for this registration. */
    private JSONObject newMember() throws Exception {
        // Reads the member list afresh on each call and returns its last entry.
        JSONArray members = app.seedApp.getJSONArray("members");
        return members.getJSONObject(members.length() - 1);
    }

    /**
     * Opens the invite dialog, types the code into the top fragment's inviteInput and presses the
     * dialog's positive button. The dialog is captured right after it opens, so that button
     * belongs to this dialog.
     */
    private void enterInvite(String code) {
        top().introduceButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        top().inviteInput.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private AlertDialog dialog(int message) {
        String text = app.context.getString(message);
        // Matches the message text too, so an earlier dialog that is still the latest is not
        // returned.
        app.waitFor("dialog " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String body(String key) {
        // The body is cloned before it is read, because reading a request body buffer consumes its
        // bytes and one test calls body for the same key more than once.
        return app.api.last(key).getBody().clone().readUtf8();
    }

    private SharedPreferences prefs() {
        // Opens the preferences file named "bacchus_" plus the app id in mode 0, which is
        // MODE_PRIVATE.
        return app.context.getSharedPreferences("bacchus_" + AppHarness.APP_ID, 0);
    }

    private RegistrationTopFragment top() {
        return (RegistrationTopFragment) app.fragment("fragment_registration");
    }

    private RegistrationFragment form() {
        return (RegistrationFragment) app.fragment("fragment_regist_user");
    }
}
