/*
 * Drives the shop search tab end to end under Robolectric: each test seeds settings and shop data
 * through the AppHarness and launches to the top screen. The first two tests then go from the
 * search screen to the category, shop list and shop detail fragments, checking shown text, map
 * markers, started intents and the seeded member record. setUp builds a fresh harness before every
 * test and tearDown closes it, so seeded data and the recorded intents and dialogs of one test
 * never reach the next. The third test opens the member shop list through an activity event and
 * closes the screen while that list is still building.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.OtherAppSteps;
import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.fragment.appsearch.MultiShop;
import jp.gartador.bacchus.testing.AppHarness;

/** Find a shop by category or by distance and open the shop's own detail with its map, call, mail and favourite. */
@RunWith(RobolectricTestRunner.class)
public class FindShopTest {
    /**
     * The harness shared by setUp, the test and tearDown; a new one is made for every test.
     */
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
     * The shop search tab (shop search and shop access on): the search screen's list button shows
     * the categories with their shop counts, a category's shops, and a shop's own detail, whose
     * map pins that shop and whose buttons call, map, mail it and make it a favourite.
     */
    @Test
    public void userFindsShopAndCallsMapsMailsAndKeepsIt() throws Exception {
        app.registeredUser();
        // The SEARCH entry in access_navigation is what puts the search screen behind the access
        // tab tapped below; shop_access is on so a shop row can open the detail screen.
        app.appSetting.put("access_navigation", "SEARCH,,search").put("shop_search", "1").put("shop_access", "1");
        // Two categories with one shop each give the rows "Cafe (1)" and "Bar (1)". Cafe East (id
        // 21, category 3) carries the address, phone, mail and position that the detail screen and
        // its buttons are checked against, and Bar West in category 4 must stay out of the Cafe
        // list.
        app.apps.put("multi_shop", "1").put("favorite_shop_category_flag", "1")
                .put("shop_categories", new JSONArray().put(new JSONObject().put("id", 3).put("name", "Cafe"))
                        .put(new JSONObject().put("id", 4).put("name", "Bar")))
                .put("shop", new JSONArray().put(new JSONObject().put("id", 21).put("shop_name", "Cafe East").put("category_id", 3).put("shop_image_id", 0)
                        .put("shop_address", "3-4 East").put("shop_tel", "03-1111-2222").put("shop_email", "east@localhost")
                        .put("latitude", 35.6).put("longitude", 139.8))
                        .put(new JSONObject().put("id", 22).put("shop_name", "Bar West").put("category_id", 4)));
        // The harness's first "shops" entry gets its own address, phone, mail and position, all
        // different from Cafe East's, so a detail screen that showed this shop instead would fail
        // the asserts below.
        app.apps.getJSONArray("shops").getJSONObject(0).put("shop_address", "1-2 Chuo").put("shop_tel", "03-1234-5678")
                .put("shop_email", "shop@localhost").put("latitude", 35.5).put("longitude", 139.5);
        app.common(IMAGES);
        app.launchToTop();
        // The permission is granted before any tap, so the call step runs with CALL_PHONE already
        // held.
        shadowOf(app.context).grantPermissions(Manifest.permission.CALL_PHONE);

        OtherAppSteps.tab(app, R.id.access_frame);
        // The screen counts as ready only when it shows exactly three ImageViews; both tests pick
        // the list (index 1) and map (index 2) buttons by position among them, so a change in
        // their count or order breaks both.
        app.waitFor("shop search", () -> app.fragment("MOVE_SEARCH") instanceof MainSearchShopFragment
                && OtherAppSteps.views(app.fragment("MOVE_SEARCH").getView(), ImageView.class).size() == 3);
        OtherAppSteps.views(app.fragment("MOVE_SEARCH").getView(), ImageView.class).get(1).performClick(); // list
        // Each category row shows the category name followed by its shop count in parentheses.
        Fragment categories = OtherAppSteps.screen(app, "fragment_category", "Cafe (1)");
        assertNotNull(OtherAppSteps.text(categories.getView(), "Bar (1)"));

        OtherAppSteps.tapRow(categories.getView(), "Cafe (1)");
        Fragment shops = OtherAppSteps.screen(app, "fragment_shop", "Cafe East");
        assertNotNull(OtherAppSteps.text(shops.getView(), "03-1111-2222"));
        // Only category 3's shops are listed, so Bar West, in category 4, must be absent.
        assertNull(OtherAppSteps.text(shops.getView(), "Bar West"));

        OtherAppSteps.tapRow(shops.getView(), "Cafe East");
        Fragment access = OtherAppSteps.screen(app, "fragment_access", "3-4 East");
        View view = access.getView();
        // A one-element array lets the async map callback store the GoogleMap, since a lambda can
        // only capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        OtherAppSteps.views(view, MapView.class).get(0).getMapAsync(m -> map[0] = m);
        // Polls until the map has been handed over and holds exactly one marker, the chosen shop's
        // pin.
        app.waitFor("pin", () -> map[0] != null && map[0].getMarkers().size() == 1);
        // The expected LatLng is built from the floats 35.6f and 139.8f, whose widened double
        // values differ slightly from 35.6 and 139.8, so the pin is expected at float precision of
        // the seeded position.
        assertEquals(new LatLng(35.6f, 139.8f), map[0].getMarkers().get(0).getPosition());
        assertEquals(new LatLng(35.6f, 139.8f), map[0].getCameraPosition().target);
        // Buttons by position: 0 call, 1 map, 2 add to favourites, 3 the one shown once the shop
        // is a favourite.
        List<ImageButton> buttons = OtherAppSteps.views(view, ImageButton.class);

        buttons.get(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message ends with the seeded number; only its positive button goes on
        // to start the call.
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("03-1111-2222"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI carries the number exactly as seeded, dashes kept.
        assertEquals("tel:03-1111-2222", call.getDataString());

        buttons.get(1).performClick();
        Intent geo = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI begins with the shop's own coordinates, then a q= query; the whole URI is
        // the failure message.
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:35.6,139.8?q="));

        // The mail row is found by its string resource text, and the sent intent's EXTRA_EMAIL
        // holds only the shop's address.
        OtherAppSteps.tapRow(view, app.context.getString(R.string.access_mail));
        Intent mail = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"east@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        buttons.get(2).performClick(); // add to my favourite shops
        // The favourite is confirmed on the seeded member record, polled because it changes only
        // after the request goes through.
        app.waitFor("favourite", () -> app.seedApp.optJSONArray("members").optJSONObject(0).has("favorites"));
        // "[21]" holds Cafe East's id alone.
        assertEquals("[21]", app.seedApp.getJSONArray("members").getJSONObject(0).getJSONArray("favorites").toString());
        // After saving, the add button hides and button 3 takes its place.
        app.waitFor("favourite shown", () -> buttons.get(3).isShown() && !buttons.get(2).isShown());
    }

    /** The search screen's map button lists every shop by its distance from the user, nearest first. */
    @Test
    public void shopListByDistance() throws Exception {
        app.appSetting.put("access_navigation", "SEARCH,,search").put("shop_search", "1");
        // The user stands at 35.6, 139.5, so Near Shop is 0.01 degrees of latitude away and Far
        // Shop 0.1. With one degree of latitude about 111.2 km, that is about 1.11 and 11.12, the
        // two texts checked at the end.
        app.apps.put("shop", new JSONArray().put(new JSONObject().put("id", 21).put("shop_name", "Far Shop").put("latitude", 35.7).put("longitude", 139.5))
                .put(new JSONObject().put("id", 22).put("shop_name", "Near Shop").put("latitude", 35.61).put("longitude", 139.5)));
        app.common(IMAGES);
        // Sets the user's position before launch; distances are measured from this point.
        MultiShop.location(app, 35.6, 139.5);
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.access_frame);
        app.waitFor("shop search", () -> app.fragment("MOVE_SEARCH") instanceof MainSearchShopFragment
                && OtherAppSteps.views(app.fragment("MOVE_SEARCH").getView(), ImageView.class).size() == 3);
        OtherAppSteps.views(app.fragment("MOVE_SEARCH").getView(), ImageView.class).get(2).performClick(); // map
        Fragment shops = OtherAppSteps.screen(app, "fragment_shop", "Near Shop");
        List<String> texts = new ArrayList<>();
        // Texts are gathered in layout order, so the indexOf positions below reflect the rows'
        // order on screen.
        for (TextView t : OtherAppSteps.views(shops.getView(), TextView.class)) texts.add(t.getText().toString());
        // Near Shop is seeded second, so coming first proves a sort by distance and not by input
        // order.
        assertTrue(texts.toString(), texts.indexOf("Near Shop") < texts.indexOf("Far Shop"));
        assertNotNull(texts.toString(), OtherAppSteps.text(shops.getView(), "1.11"));
        assertNotNull(texts.toString(), OtherAppSteps.text(shops.getView(), "11.12"));
    }

    /**
     * The app's screen goes away (turned, or ended by the system in the background) while a
     * member's shop list of a category is still being built (400 ms): its build, when it comes,
     * does not crash the app.
     */
    @Test
    public void memberShopListGoneWhileBuilding() throws Exception {
        app.registeredUser();
        RootActivityImpl activity = app.launchToTop();
        Bundle args = new Bundle();
        args.putInt("CATEGORY_ID", 3);
        args.putString("CATEGORY_SHOP", "Cafe");
        // The args carry category id 3 and the name Cafe, with which the event opens the member
        // shop list.
        activity.logEvent("CategoryFragment", "move_shop_member", args); // a category row of the member card's shop choice
        app.waitFor("member shop list", () -> app.fragment("fragment_shop") instanceof ShopMemberFragment);
        // There are no asserts: the test fails only if closing the screen before the list build
        // finishes throws.
        app.closeWhileBuilding();
    }

    /** The PNGs of the search, category, shop list and shop detail screens. */
    private static final String[] IMAGES = {"ja/multi/multi_search_text", "ja/multi/multi_searchbtn_list",
            "ja/multi/multi_searchbtn_map", "ja/multi/multi_search_title", "common/multi/multi_search_star",
            "common/multi/multi_search_arrow", "common/common/common_line", "common/multi/no_img", "ja/multi/multi_list_star_off",
            "ja/multi/multi_list_star_on", "ja/multi/multi_list_address", "ja/multi/multi_list_tel",
            "ja/multi/multi_list_holiday", "common/common/bg_wood", "ja/shop/info_btn_call", "ja/shop/info_btn_map",
            "ja/multi/multi_info_add", "ja/multi/multi_info_added", "common/common/common_dot_line",
            "common/shop/infoIcon_mail", "common/shop/infoIcon_homepage", "common/shop/infoIcon_arrow"};
}
