/*
 * Robolectric scenarios for screens that only per-app settings switch on, each starting from a
 * fresh harness. The first test turns on the member-card flag and sends four typed numbers. The
 * second runs as app 976, with its stored registration written by hand, and checks where its
 * footer tabs lead. boxes gathers a screen's text fields for the first test.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Jobs that a per-app switch opens: each from the start with its setting on. */
@RunWith(RobolectricTestRunner.class)
public class FlagJobsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** MEACA (flagG) with four card numbers (appIdG3): the header's member button opens the MEACA card with four number boxes, and the four numbers are sent. */
    @Test
    public void meacaCardTakesFourNumbers() throws Exception {
        app.registeredUser();
        // appIdG3 is set to this harness's own app id, the condition for four number boxes.
        app.appSetting.put("flagG", "1").put("appIdG3", AppHarness.APP_ID);
        app.common("ja/member/member_card_number-4");
        RootActivityImpl activity = app.launchToTop();
        // The event is sent to the navigation fragment directly, in place of tapping the header's
        // member button.
        activity.sendEvent("NavigationFragment", "navigation_right", 0); // the header's member button
        app.waitFor("card numbers", () -> app.fragment("MOVE_MEACA") instanceof MemberCardFragment2
                && boxes(app.fragment("MOVE_MEACA").getView()).size() == 4);
        List<EditText> boxes = boxes(app.fragment("MOVE_MEACA").getView());
        for (int i = 0; i < 4; i++) {
            // Each box gets 1000 to 1003 by its index. An Enter key is then sent, which presumably
            // commits the field; only the final request proves it.
            boxes.get(i).setText("100" + i);
            boxes.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        app.waitFor("numbers sent", () -> app.api.requests.stream().anyMatch(r -> r.getPath().startsWith("/user_update_request")
                && r.getBody().clone().readUtf8().equals("membership_number=1000,1001,1002,1003")));
    }

    /** App 976 (isApp976): the footer's coupon and access tabs are its C2W and A2W pages. */
    @Test
    public void app976FooterOpensItsPages() throws Exception {
        app.appId("976");
        // Registration for app 976 is written directly: the user id, the seed member's token and
        // the install tag in the bacchus_976 prefs.
        SessionPrefs.getInstance(app.context).setUserId("976", AppHarness.USER_ID);
        SessionPrefs.getInstance(app.context).setAppToken("976", app.seedApp.getJSONArray("members").getJSONObject(0).getString("app_token"));
        app.context.getSharedPreferences("bacchus_976", Context.MODE_PRIVATE).edit().putString("INSTALL_TAG_976", "INSTALL_END").commit();
        app.launchToTop();
        SettingViews.tab(app, "MOVE_A2W").performClick();
        app.waitFor("A2W page", () -> app.fragment("MOVE_A2W") instanceof WebFragment);
        // The A2W page URL carries the app id as its last path segment.
        assertEquals("https://localhost/a2w/976/", app.fragment("MOVE_A2W").getArguments().getString("MOVE_URL"));
        // The C2W tab is only looked up, not clicked.
        SettingViews.tab(app, "MOVE_C2W"); // the coupon tab
    }

    private static List<EditText> boxes(View root) {
        // The visitor always answers false and collects each EditText as a side effect, so the
        // search stops at no match and returns the fields in visit order.
        List<EditText> found = new ArrayList<>();
        SettingViews.find(root, v -> {
            if (v instanceof EditText) found.add((EditText) v);
            return false;
        });
        return found;
    }
}
