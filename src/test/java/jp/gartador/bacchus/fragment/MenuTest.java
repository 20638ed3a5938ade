/*
 * Walks the menu from the category list to an item's detail on Robolectric. setUp seeds a
 * registered member and the menu and news artwork. The test turns on the contact list and gives
 * the first menu two contacts. It taps the footer tab, checks menu_request, taps the Drinks row
 * and then the Coffee row, and on the detail taps the call icon beside the Counter contact. tapRow
 * climbs from a matched text to its TableRow because the click is performed on the row.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** Browse the shop's menu (product categories, items, an item's detail). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * A new harness for each test, with the member and artwork seeded in setUp and closed in
     * tearDown.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.common("common/news/news_footer_bg", "common/menu/menu_controll_back",
                "common/menu/menu_controll_back_disabled", "common/menu/menu_controll_next",
                "common/menu/menu_controll_next_disabled", "common/news/news_list_no_img",
                "common/news/news_list_bg_white", "common/news/news_list_bg_gray", "common/common/bg_wood",
                "common/common/common_line", "common/common/common_dot_line", "common/menu/menu-list_tel",
                "common/menu/menu-detail_call");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The menu tab lists the categories; a category lists its items; an item shows its detail,
     * and the call button beside one of its contacts asks to call that contact's number.
     */
    @Test
    public void userBrowsesMenu() throws Exception {
        app.appSetting.put("contact_list", "1");
        // contact_titles and contact_details are parallel comma lists, so Counter pairs with the
        // second number, 0333334444, which the dialog must show.
        app.seedApp.getJSONObject("menu").getJSONArray("menus").getJSONObject(0)
                .put("contact_titles", "Reservations,Counter").put("contact_details", "0311112222,0333334444");
        Activity activity = app.launchToTop();
        // CALL_PHONE is granted before any call is asked for.
        shadowOf(app.context).grantPermissions(Manifest.permission.CALL_PHONE);
        // The menu is requested at launch with apps_id as its only field.
        ScreenSteps.assertSent(app, "menu_request", "apps_id=" + AppHarness.APP_ID);
        ScreenSteps.tapFooter(app, R.id.menu_frame);

        ScreenSteps.screen(app, "MOVE_MENU");
        ScreenSteps.waitText(app, "MOVE_MENU", "Food");
        tapRow(ScreenSteps.waitText(app, "MOVE_MENU", "Drinks"));

        ScreenSteps.screen(app, "fragment_menu");
        View coffee = ScreenSteps.waitText(app, "fragment_menu", "Coffee");
        // Curry belongs to another category, so its absence shows that the list holds Drinks only.
        assertNull(ScreenSteps.text(app.fragment("fragment_menu").getView(), "Curry"));
        tapRow(coffee);

        ScreenSteps.screen(app, "fragment_menu_detail");
        ScreenSteps.waitText(app, "fragment_menu_detail", "Freshly roasted");
        assertNotNull(ScreenSteps.text(app.fragment("fragment_menu_detail").getView(), "Coffee"));

        View counter = ScreenSteps.text(app.fragment("fragment_menu_detail").getView(), "Counter");
        // Of the ImageViews in Counter's row, the first one that has a click listener is the call
        // button.
        ScreenSteps.views((View) counter.getParent(), ImageView.class).stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The confirm message is the string resource with the number appended directly, with no
        // separator.
        assertEquals(activity.getString(R.string.dialog_call_confirm) + "0333334444", shadowOf(confirm).getMessage().toString());
    }

    /**
     * Precondition: the text must sit inside a TableRow, or the climb leaves the view tree.
     */
    private static void tapRow(View text) {
        while (!(text instanceof TableRow)) text = (View) text.getParent();
        text.performClick();
    }
}
