package jp.gartador.bacchus.fragment.applecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.appsearch.MultiShop;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Container 4: Apple car, the car-shop search in the downloaded shop DB. */
@RunWith(RobolectricTestRunner.class)
public class AppleCarTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        MultiShop.container(app, 4);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The shops of the CSV are searched by keyword; the user opens one, registers it, is taken to
     * the shop's app and, once registered there, has the shop in "my shops".
     */
    @Test
    public void searchOpenAndRegisterACarShop() {
        RecyclerView list = searchCoffee();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cafe Mori", ((TextView) list.getChildAt(0).findViewById(R.id.text_detail)).getText().toString());
        // the CSV and the settings are fetched once, not again after each other
        assertEquals(1, Collections.frequency(app.api.paths(), "/csv/shop.csv"));
        assertEquals(1, Collections.frequency(app.api.paths(), "/config_base/12/app_setting_12.dat"));
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();

        String details = "fragment_apple_car_shop_details_registered";
        app.waitFor("shop details", () -> app.fragment(details) != null
                && MultiShop.find(app.fragment(details).getView(), TextView.class, "Mori Co") != null);
        View explain = MultiShop.find(app.fragment(details).getView(), TextView.class, app.context.getString(R.string.app_shop_details_expain));
        MultiShop.next((View) explain.getParent()).performClick(); // the favourite (register) button
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/34"));
        MultiShop.register(app, "34");
        assertTrue(SessionPrefs.getInstance(app.context).getArrayShop().contains("\"SHOP_CODE\":\"C001\""));
    }

    /** A car shop of no category opens its details all the same. */
    @Test
    public void shopOfNoCategoryOpens() throws Exception {
        app.seed.getJSONArray("shop_apps").getJSONObject(0).put("category_id", "");
        RecyclerView list = searchCoffee();
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();

        String details = "fragment_apple_car_shop_details_registered";
        app.waitFor("shop details", () -> app.fragment(details) != null
                && MultiShop.find(app.fragment(details).getView(), TextView.class, "Mori Co") != null);
    }

    /** The refine search is left (the app closed) before its delayed build runs: the build is skipped. */
    @Test
    public void refineSearchGoneWhileBuilding() throws Exception {
        searchCoffee();
        app.fragment("fragment_apple_car_list_shop").getView().findViewById(R.id.img_search).performClick();
        app.waitFor("refine search", () -> app.fragment("fragment_apple_car_advanced_search") != null);
        app.closeWhileBuilding();
    }

    /** After a drag on the car shop's sliding images, a plain tap keeps one slide a turn. */
    @Test
    public void tapAfterDragKeepsTheSlidePace() throws Exception {
        MultiShop.slidingImages(app);
        searchCoffee().getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        String details = "fragment_apple_car_shop_details_registered";
        app.waitFor("shop details", () -> app.fragment(details) != null
                && MultiShop.find(app.fragment(details).getView(), ViewPager.class, null) != null);
        assertEquals(1, MultiShop.pagesTurnedAfterDragAndTap(MultiShop.find(app.fragment(details).getView(), ViewPager.class, null)));
    }

    /** Searches the car shops for "coffee" and returns the list of what is found. */
    private RecyclerView searchCoffee() {
        app.launch();
        EditText word = searchField();
        word.setText("coffee");
        ((View) word.getParent()).performClick();
        app.waitFor("shop list", () -> app.fragment("fragment_apple_car_list_shop") != null
                && app.fragment("fragment_apple_car_list_shop").getView() != null);
        return MultiShop.rows(app.fragment("fragment_apple_car_list_shop").getView().findViewById(R.id.recycler_view));
    }

    /** The map search centres the map on the user and pins the car shops in view, with their cards. */
    @Test
    public void mapSearchPinsTheShopsInView() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        MultiShop.find(openMap(), MapView.class, null).getMapAsync(m -> map[0] = m);
        app.waitFor("pins", () -> map[0] != null && !map[0].getMarkers().isEmpty());

        assertEquals(new LatLng(34.7, 135.5), map[0].getCameraPosition().target);
        assertEquals(1, map[0].getMarkers().size()); // Cafe Mori, in Tokyo, is off the map
        assertEquals("Cafe Naniwa", map[0].getMarkers().get(0).getTitle());
        assertEquals(34.69, map[0].getMarkers().get(0).getPosition().latitude, 1e-5);
    }

    /** With the one car shop in view shown on its card, the map stays up until the user picks the shop. */
    @Test
    public void oneShopInViewStaysOnTheMap() throws Exception {
        View map = openMap();
        app.waitFor("shop card", () -> MultiShop.find(map, TextView.class, "Cafe Naniwa") != null);
        assertNull(app.fragment("fragment_apple_car_shop_details_registered"));
    }

    /** Opens the map search with the phone in Osaka and returns the map screen's view. */
    private View openMap() {
        MultiShop.location(app, 34.7, 135.5); // Osaka
        app.launch();
        ((ViewGroup) MultiShop.next((View) searchField().getParent())).getChildAt(0).performClick();
        app.waitFor("map", () -> app.fragment("fragment_apple_car_map") instanceof AppleCarMapFragment
                && app.fragment("fragment_apple_car_map").getView() != null);
        return app.fragment("fragment_apple_car_map").getView();
    }

    private EditText searchField() {
        app.waitFor("apple car top", () -> app.fragment("fragment_apple_car_top") instanceof AppleCarTopFragment
                && MultiShop.find(app.fragment("fragment_apple_car_top").getView(), EditText.class, null) != null);
        return MultiShop.find(app.fragment("fragment_apple_car_top").getView(), EditText.class, null);
    }
}
