/*
 * Tests the point tab in the standard layout, where the STAMP footer tab leads to MOVE_POINT.
 * login opens that form, fills in a mail address and the fixed kana name, and taps the login
 * button. With a known address, get_point returns the balance and expiry, and the detail screen
 * shows them. Going back to the top and tapping the tab again sends get_point a second time with
 * an empty body and shows the balance straight away. An unknown address ends at the error dialog,
 * with no detail screen.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** See the point balance (the seed's point member hanako@example.jp, ハナコ: 120 points until 2030-03-31). */
@RunWith(RobolectricTestRunner.class)
public class PointTest {
    /**
     * A new harness for each test, with the point shop set up in setUp and closed in tearDown.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // a shop with the point system and the standard layout: its STAMP tab is the point tab
        app.appSetting.put("menu_navigation", "STAMP,,stamp");
        // Removes customization so that the standard layout is used.
        ScreenSteps.noCustomize(app);
        // point_flag turns the point system on for the shop.
        app.apps.put("point_flag", "1");
        app.common("ja/point/point_btn_about", "ja/point/point_btn_history",
                "ja/point/point_btn_new-user", "ja/point/point_card_bg", "ja/point/point_card_rankup",
                "ja/point/point_login_btn", "ja/point/point_login_card");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The point tab asks for the mail address and kana name once; the balance shows; the next
     * visit shows the balance straight away.
     */
    @Test
    public void userSeesPointBalance() {
        login("hanako@example.jp");
        ScreenSteps.screen(app, "fragment_point_detail");
        ScreenSteps.waitText(app, "fragment_point_detail", "120");
        ScreenSteps.waitText(app, "fragment_point_detail", "2030");
        // The mail address and kana name are sent form-encoded in the body, and apps_id goes in
        // the path.
        ScreenSteps.assertSent(app, "get_point", "mail_address=hanako@example.jp&name_kana=ハナコ");
        assertEquals("/get_point/apps_id/" + AppHarness.APP_ID, app.api.last("get_point").getPath());

        // Pops back to the fragment_top entry and keeps it, since flags 0 does not pop the named
        // entry itself.
        app.controller.get().getSupportFragmentManager().popBackStack("fragment_top", 0);
        ScreenSteps.screen(app, "fragment_top");
        ScreenSteps.tapFooter(app, R.id.menu_frame);
        // Counts every get_point request so far, waiting for the second one.
        app.waitFor("second GET_POINT", () -> app.api.requests.stream()
                .filter(r -> r.getPath().startsWith("/get_point")).count() == 2);
        // The repeat request has an empty body, because no form was filled on the second visit.
        assertEquals("", ScreenSteps.sent(app, "get_point"));
        ScreenSteps.waitText(app, "fragment_point_detail", "120");
    }

    /** A mail address the point system does not know: the user is told the member is not registered. */
    @Test
    public void unknownMemberIsTold() {
        login("taro@example.jp");
        ScreenSteps.dialog(app, "会員未登録エラー");
        // No detail screen was opened after the refusal.
        assertNull(app.fragment("fragment_point_detail"));
    }

    private void login(String mail) {
        app.launchToTop();
        ScreenSteps.tapFooter(app, R.id.menu_frame);
        PointFragment form = (PointFragment) ScreenSteps.screen(app, "MOVE_POINT");
        // mailInput stays null until the form's view is built.
        app.waitFor("form", () -> form.mailInput != null);
        form.mailInput.setText(mail);
        // The kana name is the same in both tests; only the mail address varies.
        form.nameKanaInput.setText("ハナコ");
        form.loginButton.performClick();
    }
}
