package jp.gartador.bacchus.fragment.shopdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.appsearch.MultiShop;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** J29 (containers 3 and 6): omise / ofuro search in the shop DB downloaded as CSV. */
@RunWith(RobolectricTestRunner.class)
public class J29OmiseSearchTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // line 1 names the version, line 2 the columns; 21 columns a shop
        app.api.on("csv", "x,7\nid,name\n"
                + "1,Yu Spa,Tokyo 1,35.68,139.76,Yu Co,2,Hot bath,https://localhost/u,03-1,10-22,Mon,,,,,,34,S001,onsen,\n"
                + "2,Naniwa Spa,Osaka 2,34.69,135.50,Naniwa Co,3,Sauna,https://localhost/n,06-1,9-21,Tue,,,,,,35,S002,sauna,\n");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The app fetches the shop CSV before its settings; the user searches "onsen", opens the shop,
     * registers it, is taken to the shop's app and, once registered there, has the shop in "my shops".
     */
    @Test
    public void searchOpenAndRegisterAShop() throws Exception {
        MultiShop.container(app, 3);
        app.launch();
        EditText word = searchField();
        assertTrue(app.api.paths().indexOf("/csv/shop.csv") < app.api.paths().indexOf("/config_base/12/app_setting_12.dat"));
        word.setText("onsen");
        ((View) word.getParent()).performClick();

        RecyclerView list = list();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Yu Spa", ((TextView) list.getChildAt(0).findViewById(R.id.text_detail)).getText().toString());
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();

        String details = "fragment_omise_search_shop_details_registered";
        app.waitFor("shop details", () -> app.fragment(details) != null
                && MultiShop.find(app.fragment(details).getView(), TextView.class, "Yu Co") != null);
        View explain = MultiShop.find(app.fragment(details).getView(), TextView.class, app.context.getString(R.string.app_shop_details_expain));
        MultiShop.next((View) explain.getParent()).performClick(); // the favourite (register) button
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/34"));
        MultiShop.register(app, "34", "9");
        assertTrue(SessionPrefs.getInstance(app.context).getArrayShop().contains("\"SHOP_CODE\":\"S001\""));
    }

    /** Ofuro search lists every shop, the nearest to the user first. */
    @Test
    public void ofuroListsShopsNearestFirst() throws Exception {
        MultiShop.container(app, 6);
        MultiShop.location(app, 35.7, 139.7); // Tokyo
        app.launch();
        EditText word = searchField();
        // the list button beside the map button, under the search field
        ((ViewGroup) MultiShop.next((View) word.getParent())).getChildAt(1).performClick();

        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Yu Spa", ((TextView) list.getChildAt(0).findViewById(R.id.text_detail)).getText().toString());
        assertEquals("Naniwa Spa", ((TextView) list.getChildAt(1).findViewById(R.id.text_detail)).getText().toString());
    }

    /** The map search puts every DB shop up for the map's pins (the Google map itself needs Play services). */
    @Test
    public void mapSearchHandsTheShopsToTheMap() throws Exception {
        MultiShop.container(app, 3);
        app.launch();
        EditText word = searchField();
        ((ViewGroup) MultiShop.next((View) word.getParent())).getChildAt(0).performClick();
        app.waitFor("map", () -> app.fragment("fragment_omise_search_map") instanceof OmiseSearchMapFragment);
        jp.gartador.bacchus.RootActivityImpl activity = app.controller.get();
        assertEquals(2, activity.shopDbHelper.getShops().size());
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
