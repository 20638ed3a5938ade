/*
 * Drives a first launch with no registered user through AppHarness. The test waits for the
 * registration fragment to show its register row, taps it, then waits for the home screen. It
 * reads back the header title, footer tabs, drawer rows and top buttons as move-target names,
 * prints them and checks them against the seed.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * The start: RootActivityImpl against the server stand-in (stubs/server) and its seed
 * (stubs/server/seed.json, or -Dstandin.seed=&lt;file&gt;). A first install: the user agrees to the
 * permission explanation, taps "register" and gets the home screen built from the seed; the test
 * prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RootActivityImplStartTest {

    @Test
    public void startRegistersAndShowsHomeScreenFromSeed() throws Exception {
        AppHarness app = new AppHarness();
        try {
            RootActivityImpl activity = app.launch();
            String register = activity.getString(R.string.registration_register_btn_main);
            // The fragment can exist before its view holds the register row, so the wait covers
            // both before the tap.
            app.waitFor("registration", () -> app.fragment("fragment_registration") != null
                    && OtherAppSteps.text(app.fragment("fragment_registration").getView(), register) != null);
            OtherAppSteps.tapRow(app.fragment("fragment_registration").getView(), register);
            // Requiring fragment_top resumed and fragment_footer visible, not just added, means
            // the views read below are in place.
            app.waitFor("home screen", () -> app.fragment("fragment_top") != null && app.fragment("fragment_top").isResumed()
                    && app.fragment("fragment_footer") != null && app.fragment("fragment_footer").isVisible());

            String title = ((TextView) app.fragment("fragment_navigation").getView().findViewById(R.id.textView1)).getText().toString();
            List<String> tabs = targets(app.fragment("fragment_footer").getView());
            // The drawer's list is the first child of left_drawer_linear. Each row is built
            // through the adapter with no recycled view, so rows off screen are counted too.
            ListView drawer = (ListView) ((ViewGroup) activity.findViewById(R.id.left_drawer_linear)).getChildAt(0);
            List<String> menu = new ArrayList<>();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) menu.addAll(targets(drawer.getAdapter().getView(i, null, drawer)));
            List<String> buttons = new ArrayList<>();
            // Top buttons are tagged button1, button2 and so on with no gap. The loop stops at the
            // first missing tag, so a top screen without button1 gives an empty list.
            for (int i = 1; app.fragment("fragment_top").getView().findViewWithTag("button" + i) != null; i++) {
                buttons.addAll(targets(app.fragment("fragment_top").getView().findViewWithTag("button" + i)));
            }
            System.out.println("Home screen of app " + activity.appId + ", member " + RootActivityImpl.userInfo.getUserId()
                    + "\n  header title: " + title + "\n  footer tabs:  " + tabs + "\n  drawer:       " + menu
                    + "\n  top buttons:  " + buttons);

            // The title must equal the first seeded shop's name. The footer must have five tabs,
            // and the drawer rows together hold one navigation button per DRAWER_PAGES entry.
            String shop = app.apps.getJSONArray("shops").getJSONObject(0).getString("shop_name");
            assertEquals(shop, title);
            assertEquals(5, tabs.size());
            assertEquals(AppHarness.DRAWER_PAGES.length, menu.size());
            // The list itself is the failure message, so a missing stamp button shows what was
            // there instead.
            assertTrue(buttons.toString(), buttons.contains("MOVE_STAMP"));
        } finally {
            app.close();
        }
    }

    /** The move targets of the navigation buttons under v, in tree order. */
    private static List<String> targets(View v) {
        List<String> found = new ArrayList<>();
        for (NavigationButton b : OtherAppSteps.views(v, NavigationButton.class)) found.add(b.moveTarget.name());
        return found;
    }
}
