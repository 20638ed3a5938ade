package jp.gartador.bacchus.fragment.shopdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.appsearch.MultiShop;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Containers 3 and 6: omise / ofuro search in the shop DB downloaded as CSV. */
@RunWith(RobolectricTestRunner.class)
public class OmiseSearchTest {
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
     * The app fetches the shop CSV before its settings; the user searches "coffee", opens the shop,
     * registers it, is taken to the shop's app and, once registered there, has the shop in "my shops".
     */
    @Test
    public void searchOpenAndRegisterAShop() throws Exception {
        MultiShop.container(app, 3);
        app.launch();
        EditText word = searchField();
        assertTrue(app.api.paths().indexOf("/csv/shop.csv") < app.api.paths().indexOf("/config_base/12/app_setting_12.dat"));
        openShop(word);
        String details = "fragment_omise_search_shop_details_registered";
        View explain = MultiShop.find(app.fragment(details).getView(), TextView.class, app.context.getString(R.string.app_shop_details_expain));
        MultiShop.next((View) explain.getParent()).performClick(); // the favourite (register) button
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/34"));
        MultiShop.register(app, "34");
        assertTrue(SessionPrefs.getInstance(app.context).getArrayShop().contains("\"SHOP_CODE\":\"C001\""));
    }

    /** Ofuro search lists every shop, the nearest to the user first. */
    @Test
    public void ofuroListsShopsNearestFirst() throws Exception {
        MultiShop.container(app, 6);
        MultiShop.location(app, 34.7, 135.5); // Osaka
        app.launch();
        EditText word = searchField();
        // the list button beside the map button, under the search field
        ((ViewGroup) MultiShop.next((View) word.getParent())).getChildAt(1).performClick();

        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Cafe Naniwa", ((TextView) list.getChildAt(0).findViewById(R.id.text_detail)).getText().toString());
        assertEquals("Cafe Mori", ((TextView) list.getChildAt(1).findViewById(R.id.text_detail)).getText().toString());
    }

    /** The refine search, restored with saved state (rotation, process death), is built again. */
    @Test
    public void restoredRefineSearchIsBuilt() throws Exception {
        openRefineSearch();
        String title = "\u7d5e\u308a\u8fbc\u307f\u691c\u7d22";
        app.waitFor("refine search", () -> MultiShop.find(app.fragment("fragment_omise_search_advanced_search").getView(), TextView.class, title) != null);

        AdvancedSearchFragment restored = app.restore("fragment_omise_search_advanced_search", new AdvancedSearchFragment());
        app.waitFor("refine search again", () -> restored.getView() != null
                && MultiShop.find(restored.getView(), TextView.class, title) != null);
    }

    /** The refine search is left (the app closed) before its delayed build runs: the build is skipped. */
    @Test
    public void refineSearchGoneWhileBuilding() throws Exception {
        openRefineSearch();
        app.closeWhileBuilding();
    }

    /** The registered shop's details, restored with saved state (rotation, process death), are built again. */
    @Test
    public void restoredShopDetailsAreBuilt() throws Exception {
        MultiShop.container(app, 3);
        app.launch();
        openShop(searchField());

        ShopDetailsRegisteredFragment restored = app.restore("fragment_omise_search_shop_details_registered", new ShopDetailsRegisteredFragment());
        app.waitFor("shop details again", () -> restored.getView() != null
                && MultiShop.find(restored.getView(), TextView.class, "Mori Co") != null);
    }

    /** After a drag on the shop's sliding images, a plain tap keeps one slide a turn. */
    @Test
    public void tapAfterDragKeepsTheSlidePace() throws Exception {
        MultiShop.container(app, 3);
        MultiShop.slidingImages(app);
        app.launch();
        openShop(searchField());
        assertEquals(1, MultiShop.pagesTurnedAfterDragAndTap(MultiShop.find(app.fragment("fragment_omise_search_shop_details_registered").getView(), ViewPager.class, null)));
    }

    /**
     * The map search centres the map on the user and pins the shops of the DB in view, each with
     * its app's icon, and shows their cards.
     */
    @Test
    public void mapSearchPinsTheShopsInView() throws Exception {
        MultiShop.container(app, 3);
        app.seed.getJSONArray("shop_apps").put(new JSONObject(app.seed.getJSONArray("shop_apps").getJSONObject(0).toString())
                .put("id", 3).put("app_id", 36).put("shop_name", "Cafe Shiba").put("latitude", 35.59)); // near Cafe Mori
        MultiShop.location(app, 35.6, 139.7); // Tokyo
        app.launch();
        EditText word = searchField();
        ((ViewGroup) MultiShop.next((View) word.getParent())).getChildAt(0).performClick();
        app.waitFor("map", () -> app.fragment("fragment_omise_search_map") instanceof OmiseSearchMapFragment
                && app.fragment("fragment_omise_search_map").getView() != null);
        GoogleMap[] map = new GoogleMap[1];
        MultiShop.find(app.fragment("fragment_omise_search_map").getView(), MapView.class, null).getMapAsync(m -> map[0] = m);
        app.waitFor("pins", () -> map[0] != null && !map[0].getMarkers().isEmpty());

        assertEquals(new LatLng(35.6, 139.7), map[0].getCameraPosition().target);
        Map<String, Double> pins = new HashMap<>(); // Cafe Naniwa, in Osaka, is off the map
        for (Marker pin : map[0].getMarkers()) pins.put(pin.getTitle(), pin.getPosition().latitude);
        assertEquals(Set.of("Cafe Mori", "Cafe Shiba"), pins.keySet());
        assertEquals(35.59, pins.get("Cafe Shiba"), 1e-5);
        assertTrue(app.api.paths().containsAll(List.of("/app_icon/34.png", "/app_icon/36.png")));
        app.waitFor("shop cards", () -> MultiShop.find(app.fragment("fragment_omise_search_map").getView(), TextView.class, "Cafe Shiba") != null);
    }

    /** With the one shop in view shown on its card, the map stays up until the user picks the shop. */
    @Test
    public void oneShopInViewStaysOnTheMap() throws Exception {
        MultiShop.container(app, 3);
        MultiShop.location(app, 35.6, 139.7); // Tokyo, by Cafe Mori alone
        app.launch();
        ((ViewGroup) MultiShop.next((View) searchField().getParent())).getChildAt(0).performClick();
        app.waitFor("map", () -> app.fragment("fragment_omise_search_map") != null && app.fragment("fragment_omise_search_map").getView() != null);
        View map = app.fragment("fragment_omise_search_map").getView();
        app.waitFor("shop card", () -> MultiShop.find(map, TextView.class, "Cafe Mori") != null);
        assertNull(app.fragment("fragment_omise_search_shop_details_registered"));
    }

    /** Searches "coffee" and opens the one shop found, Cafe Mori. */
    private void openShop(EditText word) {
        word.setText("coffee");
        ((View) word.getParent()).performClick();
        RecyclerView list = list();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cafe Mori", ((TextView) list.getChildAt(0).findViewById(R.id.text_detail)).getText().toString());
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        String details = "fragment_omise_search_shop_details_registered";
        app.waitFor("shop details", () -> app.fragment(details) != null
                && MultiShop.find(app.fragment(details).getView(), TextView.class, "Mori Co") != null);
    }

    /** Opens the shop list and, through its search button, the refine search. */
    private void openRefineSearch() throws Exception {
        MultiShop.container(app, 3);
        app.launch();
        EditText word = searchField();
        ((ViewGroup) MultiShop.next((View) word.getParent())).getChildAt(1).performClick();
        list();
        app.fragment("fragment_omise_search_list_shop").getView().findViewById(R.id.img_search).performClick();
        app.waitFor("refine search", () -> app.fragment("fragment_omise_search_advanced_search") != null);
    }

    private EditText searchField() {
        app.waitFor("search screen", () -> app.fragment("fragment_omise_search_top") instanceof OmiseSearchTopFragment
                && MultiShop.find(app.fragment("fragment_omise_search_top").getView(), EditText.class, null) != null);
        return MultiShop.find(app.fragment("fragment_omise_search_top").getView(), EditText.class, null);
    }

    private RecyclerView list() {
        app.waitFor("shop list", () -> app.fragment("fragment_omise_search_list_shop") != null
                && app.fragment("fragment_omise_search_list_shop").getView() != null);
        Fragment shops = app.fragment("fragment_omise_search_list_shop");
        return MultiShop.rows(shops.getView().findViewById(R.id.recycler_view));
    }
}
