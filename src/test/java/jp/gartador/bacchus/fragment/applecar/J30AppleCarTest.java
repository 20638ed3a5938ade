package jp.gartador.bacchus.fragment.applecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.appsearch.MultiShop;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** J30 (container 4): Apple car, the car-shop search in the downloaded shop DB. */
@RunWith(RobolectricTestRunner.class)
public class J30AppleCarTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        MultiShop.container(app, 4);
        app.api.on("csv", "x,3\nid,name\n"
                + "1,Car One,Tokyo 1,35.0,139.0,One Co,2,Tyres,https://localhost/u,03-1,10-22,Mon,,,,,,34,A001,tyre,\n"
                + "2,Car Two,Osaka 2,34.0,135.0,Two Co,3,Oil,https://localhost/f,06-1,9-21,Tue,,,,,,35,A002,oil,\n");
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
        app.launch();
        app.waitFor("apple car top", () -> app.fragment("fragment_apple_car_top") instanceof AppleCarTopFragment
                && MultiShop.find(app.fragment("fragment_apple_car_top").getView(), EditText.class, null) != null);
        EditText word = MultiShop.find(app.fragment("fragment_apple_car_top").getView(), EditText.class, null);
        word.setText("tyre");
        ((View) word.getParent()).performClick();

        app.waitFor("shop list", () -> app.fragment("fragment_apple_car_list_shop") != null
                && app.fragment("fragment_apple_car_list_shop").getView() != null);
        RecyclerView list = MultiShop.rows(app.fragment("fragment_apple_car_list_shop").getView().findViewById(R.id.recycler_view));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Car One", ((TextView) list.getChildAt(0).findViewById(R.id.text_detail)).getText().toString());
        // the CSV and the settings are fetched once, not again after each other
        assertEquals(1, Collections.frequency(app.api.paths(), "/csv/shop.csv"));
        assertEquals(1, Collections.frequency(app.api.paths(), "/config_base/12/app_setting_12.dat"));
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();

        String details = "fragment_apple_car_shop_details_registered";
        app.waitFor("shop details", () -> app.fragment(details) != null
                && MultiShop.find(app.fragment(details).getView(), TextView.class, "One Co") != null);
        View explain = MultiShop.find(app.fragment(details).getView(), TextView.class, app.context.getString(R.string.app_shop_details_expain));
        MultiShop.next((View) explain.getParent()).performClick(); // the favourite (register) button
        app.waitFor("shop app", () -> app.api.last("apps_request").getPath().equals("/apps_request/id/34"));
        MultiShop.register(app, "34", "9");
        assertTrue(SessionPrefs.getInstance(app.context).getArrayShop().contains("\"SHOP_CODE\":\"A001\""));
    }
}
