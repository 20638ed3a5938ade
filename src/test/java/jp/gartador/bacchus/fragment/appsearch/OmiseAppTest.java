package jp.gartador.bacchus.fragment.appsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Container 1: find shop apps near me or by keyword, add them to my shops, switch to their app. */
@RunWith(RobolectricTestRunner.class)
public class OmiseAppTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        MultiShop.container(app, 1);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * A new user searches "cafe" near where they are: eleven cafes, the nearest first, ten a page; the
     * list pages on as it is scrolled, the user adds the farthest, the app switches to that shop's
     * app, and after registering there the shop is in "my shops".
     */
    @Test
    public void searchAddShopAndSwitchToItsApp() throws Exception {
        JSONArray shops = app.seed.getJSONArray("shop_apps");
        for (int i = 0; i < 9; i++) { // cafes in between Cafe Mori (1.11 km away) and Cafe Naniwa (Osaka)
            shops.put(new JSONObject(shops.getJSONObject(0).toString()).put("id", 50 + i).put("app_id", 50 + i)
                    .put("shop_name", "Cafe " + i).put("app_detail", "Cafe " + i).put("latitude", 35.7 + i / 10.0));
        }
        MultiShop.location(app, 35.6, 139.7);
        RootActivityImpl activity = app.launch();
        app.waitFor("search screen", () -> search() != null && search().searchInput != null);
        search().searchInput.setText("cafe");
        ((View) search().searchInput.getParent()).performClick();

        app.waitFor("shop list", () -> app.fragment("fragment_list_shop") != null);
        RecyclerView list = MultiShop.rows(app.fragment("fragment_list_shop").getView().findViewById(R.id.recycler_view));
        assertEquals("Cafe Mori", text(list.getChildAt(0), R.id.text_detail));
        assertEquals("1.11km", text(list.getChildAt(0), R.id.text_distance));
        list.scrollToPosition(9);
        app.waitFor("page 2", () -> list.getAdapter().getItemCount() == 11);
        assertEquals("latitude=35.6&longitude=139.7&search_word=cafe&page=1",
                app.api.requests.stream().filter(r -> r.getPath().startsWith("/search_app_omise"))
                        .findFirst().get().getBody().readUtf8());
        assertEquals("latitude=35.6&longitude=139.7&search_word=cafe&page=2", app.api.last("search_app_omise").getBody().readUtf8());
        list.scrollToPosition(10);
        MultiShop.rows(list);
        View last = list.findViewHolderForAdapterPosition(10).itemView;
        assertEquals("Cafe Naniwa", text(last, R.id.text_detail));

        last.findViewById(R.id.img_button).performClick();
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/35"));
        assertTrue(app.api.paths().contains("/config_base/35/app_setting_35.dat"));
        MultiShop.register(app, "35");
        assertEquals("35", activity.appId);
        assertTrue(SessionPrefs.getInstance(app.context).getArrayShop().contains("\"shopCode\":\"C002\""));
    }

    /** A user with two shops starts on "my shops" and opens the second shop's app. */
    @Test
    public void myShopsOpenAnotherShopsApp() {
        app.registeredUser();
        SessionPrefs.getInstance(app.context).setArrayShop("[{\"id\":34,\"shopCode\":\"C001\",\"appName\":\"App 34\"},"
                + "{\"id\":35,\"shopCode\":\"C002\",\"appName\":\"App 35\"}]");
        app.launch();
        app.waitFor("my shops", () -> app.fragment("fragment_my_list_shop") != null
                && MultiShop.find(app.fragment("fragment_my_list_shop").getView(), RecyclerView.class, null) != null);
        RecyclerView list = MultiShop.rows(MultiShop.find(app.fragment("fragment_my_list_shop").getView(), RecyclerView.class, null));
        assertEquals(2, list.getChildCount());
        assertEquals("App 35", text(list.getChildAt(1), R.id.text_app_name));

        list.getChildAt(1).findViewById(R.id.list_shop_frame).performClick();
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/35"));
    }

    /** A keyword no shop has: the user is told the shop code is wrong and stays on the search screen. */
    @Test
    public void unknownKeywordIsRefused() {
        app.launch();
        app.waitFor("search screen", () -> search() != null && search().searchInput != null);
        search().searchInput.setText("zzz");
        ((View) search().searchInput.getParent()).performClick();
        String error = app.context.getString(R.string.app_search_shopcode_error);
        app.waitFor("error", () -> MultiShop.shownMessages().contains(error));
        assertNull(app.fragment("fragment_list_shop"));
    }

    private AppSearchFragment search() {
        return (AppSearchFragment) app.fragment("fragment_app_search_omise");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
