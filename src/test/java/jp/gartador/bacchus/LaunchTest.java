/*
 * Launches a registered user to the top screen and checks what the downloaded settings built. It
 * covers the header title, the footer tabs and their targets, the top button, the number of drawer
 * rows, that no dialog is left open, and the headers sent on two API calls.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.common.custom_layout.NavigationButton.MoveTarget;
import jp.gartador.bacchus.testing.AppHarness;

/** Launch the app and get the shop's design and config. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * A registered user agrees to the permission explanation; the app loads its settings, theme
     * zips and master data from the server and shows the header, the footer and the home screen.
     */
    @Test
    public void registeredUserSeesHomeScreen() {
        app.registeredUser();
        // launchToTop returns the activity once the top screen is up; it is used below for views
        // that live outside the fragments.
        RootActivityImpl activity = app.launchToTop();

        Fragment header = app.fragment("fragment_navigation");
        // The id of the parent view shows which container in the activity holds the fragment.
        assertEquals(R.id.header, ((View) header.getView().getParent()).getId());
        // the shop name from APPS_REQUEST is the title
        assertEquals("Main shop", ((TextView) header.getView().findViewById(R.id.textView1)).getText().toString());

        Fragment footer = app.fragment("fragment_footer");
        assertTrue(footer.isVisible());
        // the tabs app_setting.dat names, drawn on the downloaded template's tab_bar_bg.png
        assertEquals(MoveTarget.MOVE_COUPON, tab(footer, R.id.coupon_frame).moveTarget);
        assertEquals(MoveTarget.MOVE_SETTING, tab(footer, R.id.setting_frame).moveTarget);

        Fragment top = app.fragment("fragment_top");
        assertTrue(top.isVisible());
        assertEquals(R.id.container, ((View) top.getView().getParent()).getId());
        // the top button from app_customize.dat
        assertNotNull(top.getView().findViewWithTag("button1"));

        // the drawer menu from app_setting.dat
        ListView drawer = (ListView) ((ViewGroup) activity.findViewById(R.id.left_drawer_linear)).getChildAt(0);
        // There must be one drawer row for each page the harness puts in the settings.
        assertEquals(AppHarness.DRAWER_PAGES.length, drawer.getAdapter().getCount());

        // Every dialog shown during launch, including the permission explanation, must have been
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cution_frame).getVisibility());
        // The config request must carry the fixed Basic Authorization value.
        assertEquals("Basic YXBwOnNlY3JldA==", app.api.last("config_base").getHeader("Authorization"));
        // The user request carries the registered user id in a custom header.
        assertEquals(AppHarness.USER_ID, app.api.last("user_request").getHeader("x-omise-app-users-id"));
    }

    /**
     * Returns the first NavigationButton among the frame's direct children. Deeper children are
     * not searched, and a frame without one fails the test.
     */
    private static NavigationButton tab(Fragment footer, int frame) {
        ViewGroup tab = footer.getView().findViewById(frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) return (NavigationButton) tab.getChildAt(i);
        }
        throw new AssertionError("no tab button");
    }
}
