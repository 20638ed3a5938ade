package jp.gartador.bacchus.fragment.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** J02: register as a member on first install (RegistrationTopFragment, RegistrationFragment, USER_REGIST). */
@RunWith(RobolectricTestRunner.class)
public class J02RegisterTest {
    private static final String NEW_USER = "<root><users_id>8</users_id><app_token>tok8</app_token>"
            + "<resource><name>TRANSFER_CODE</name><value>XYZ789</value></resource></root>";
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    /** First install, with the invite button on when the shop enables introduction. */
    private void launch(boolean introduction) {
        app.api.on("apps_request", "<root><app_name>Shop</app_name><app_version>1.0</app_version>"
                + "<theme_version>1.0</theme_version><language>ja</language><theme_id>1</theme_id>"
                + "<button_id1>1</button_id1><button_id2>1</button_id2><introduction>"
                + (introduction ? 1 : 0) + "</introduction><shops><resource><id>1</id><shop_name>Main shop</shop_name>"
                + "</resource></shops></root>");
        app.launch();
        app.waitFor("registration top", () -> top() != null && top().registerButton != null);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** "Register" issues a member number; the app keeps number, token and code and opens home. */
    @Test
    public void registerIssuesMemberNumberAndOpensHome() {
        app.api.on("user_regist_url", NEW_USER);
        launch(false);
        top().registerButton.performClick();
        app.waitFor("home", () -> app.fragment("fragment_top").isResumed() && app.api.last("update_language") != null);

        String sent = body("user_regist_url");
        assertTrue(sent, sent.startsWith("&device_id=") && sent.contains("&device_type=android&app_version=1.0.0&combined_app=0"));
        assertEquals("USER_NUMBER=8", body("user_update_request"));
        assertTrue(top() == null || !top().isAdded());
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        assertEquals("8", prefs.getUserId(AppHarness.APP_ID));
        assertEquals("tok8", prefs.getAppToken(AppHarness.APP_ID));
        assertEquals("XYZ789", prefs.getTransperCode(AppHarness.APP_ID));
        assertEquals("INSTALL_END", prefs().getString("INSTALL_TAG_" + AppHarness.APP_ID, ""));
        assertEquals("8", app.api.last("update_language").getHeader("x-omise-app-users-id"));
    }

    /** An invite code leads to the registration form, whose start button sends it as users_id. */
    @Test
    public void inviteCodeIsSentWithRegistrationForm() {
        app.api.on("user_regist_url", NEW_USER);
        launch(true);
        enterInvite("1234567");
        app.waitFor("form", () -> form() != null && form().startButton != null);
        form().startButton.performClick();
        // with introduction on, the first guide follows registration
        app.waitFor("first guide", () -> app.fragment("fragment_first_guide") != null && app.fragment("fragment_first_guide")
                .getView() != null && ((ViewGroup) app.fragment("fragment_first_guide").getView().findViewById(R.id.guide_frame)).getChildCount() > 0);

        assertTrue(body("user_regist_url"), body("user_regist_url").endsWith("&combined_app=0&users_id=1234567"));
        assertEquals("8", SessionPrefs.getInstance(app.context).getUserId(AppHarness.APP_ID));
    }

    /** After five refused invite codes the invite entry is blocked and nothing is sent. */
    @Test
    public void inviteEntryIsBlockedAfterFiveFailures() {
        prefs().edit().putInt("INVITE_FAILE", 5).commit();
        launch(true);
        enterInvite("7654321");
        dialog(R.string.dialog_invite_enabled).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor("buttons enabled again", () -> top().registerButton.isClickable());
        assertNull(app.api.last("user_regist_url"));
        assertNull(prefs().getString("INVITE_TAG", null));
    }

    private void enterInvite(String code) {
        top().introduceButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        top().inviteInput.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private AlertDialog dialog(int message) {
        String text = app.context.getString(message);
        app.waitFor("dialog " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String body(String key) {
        return app.api.last(key).getBody().clone().readUtf8();
    }

    private SharedPreferences prefs() {
        return app.context.getSharedPreferences("bacchus_" + AppHarness.APP_ID, 0);
    }

    private RegistrationTopFragment top() {
        return (RegistrationTopFragment) app.fragment("fragment_registration");
    }

    private RegistrationFragment form() {
        return (RegistrationFragment) app.fragment("fragment_regist_user");
    }
}
