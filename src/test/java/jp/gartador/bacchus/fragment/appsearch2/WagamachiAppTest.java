package jp.gartador.bacchus.fragment.appsearch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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

/** Container 2: the Wagamachi variant of the shop-app search, its shop list and "my shops". */
@RunWith(RobolectricTestRunner.class)
public class WagamachiAppTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        MultiShop.container(app, 2);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** A new user in Osaka lists the shops near them, nearest first, adds one and is taken to its app to register. */
    @Test
    public void shopsNearMeAddOneAndSwitchToItsApp() {
        listShopsNearOsaka();
        assertEquals("latitude=34.68&longitude=135.5&page=1", app.api.last("search_app_omise").getBody().readUtf8());
        RecyclerView list = MultiShop.rows(app.fragment("fragment_list_shop_wagamachi").getView().findViewById(R.id.recycler_view));
        View row = list.getChildAt(0);
        assertEquals("Cafe Naniwa", ((TextView) row.findViewById(R.id.text_detail)).getText().toString());
        assertEquals("1.11km", ((TextView) row.findViewById(R.id.text_distance)).getText().toString());
        assertEquals("Cafe Mori", ((TextView) list.getChildAt(1).findViewById(R.id.text_detail)).getText().toString());

        row.findViewById(R.id.img_button).performClick();
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/35"));
        MultiShop.register(app, "35");
        assertTrue(SessionPrefs.getInstance(app.context).getArrayShop().contains("\"shopCode\":\"C002\""));
    }

    /** The shop list, restored with saved state (rotation, process death), is built again. */
    @Test
    public void restoredShopListIsBuilt() {
        listShopsNearOsaka();

        View restored = app.restore("fragment_list_shop_wagamachi", new AppSearchOmiseFragment2()).getView();
        RecyclerView list = MultiShop.rows(restored.findViewById(R.id.recycler_view));
        assertEquals("Cafe Naniwa", ((TextView) list.getChildAt(0).findViewById(R.id.text_detail)).getText().toString());
    }

    /** A user with two shops starts on the Wagamachi "my shops" list and opens one shop's app. */
    @Test
    public void myShopsOpenAShopsApp() {
        app.registeredUser();
        SessionPrefs.getInstance(app.context).setArrayShop("[{\"id\":34,\"shopCode\":\"C001\",\"appName\":\"Mori\"},"
                + "{\"id\":35,\"shopCode\":\"C002\",\"appName\":\"Naniwa\"}]");
        app.launch();
        app.waitFor("my shops", () -> app.fragment("fragment_my_list_shop_wagamachi") instanceof MyListShopFragment
                && MultiShop.find(app.fragment("fragment_my_list_shop_wagamachi").getView(), RecyclerView.class, null) != null);
        RecyclerView list = MultiShop.rows(MultiShop.find(app.fragment("fragment_my_list_shop_wagamachi").getView(), RecyclerView.class, null));
        assertEquals("Mori", ((TextView) list.getChildAt(0).findViewById(R.id.text_app_name)).getText().toString());

        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/34"));
    }

    /** A user in Osaka taps the GPS button beside the genre button, under the keyword field: the shops near them. */
    private void listShopsNearOsaka() {
        MultiShop.location(app, 34.68, 135.5);
        app.launch();
        app.waitFor("search screen", () -> app.fragment("fragment_app_search_wagamachi") != null
                && MultiShop.find(app.fragment("fragment_app_search_wagamachi").getView(), EditText.class, null) != null);
        // the GPS button beside the genre button, under the keyword field
        View keyword = MultiShop.find(app.fragment("fragment_app_search_wagamachi").getView(), EditText.class, null);
        ((ViewGroup) MultiShop.next((View) keyword.getParent().getParent())).getChildAt(1).performClick();

        app.waitFor("shop list", () -> app.fragment("fragment_list_shop_wagamachi") instanceof AppSearchOmiseFragment2
                && app.fragment("fragment_list_shop_wagamachi").getView() != null);
    }
}
