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
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.gartador.bacchus.G4;
import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** J19: find a shop by category and open the shop detail with call, map and mail. */
@RunWith(RobolectricTestRunner.class)
public class J19FindShopTest {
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
     * The shop search tab: the categories with their shop counts, a category's shops, and a shop's detail, whose buttons call, map and mail the shop.
     */
    @Test
    public void userFindsShopAndCallsMapsAndMailsIt() throws Exception {
        app.registeredUser();
        app.appSetting.put("access_navigation", "SEARCH,,search");
        app.api.on("apps_request", G4.apps("<shop_zip>100-0001</shop_zip><shop_address>1-2 Chuo</shop_address><shop_tel>03-1234-5678</shop_tel>"
                + "<shop_email>shop@localhost</shop_email><latitude>35.5</latitude><longitude>139.5</longitude>",
                "<shop_categories><resource><id>3</id><name>Cafe</name></resource>"
                + "<resource><id>4</id><name>Bar</name></resource></shop_categories>"
                + "<shop><resource><id>21</id><shop_name>Cafe East</shop_name><category_id>3</category_id>"
                + "<shop_tel>03-1111-2222</shop_tel></resource><resource><id>22</id><shop_name>Bar West</shop_name>"
                + "<category_id>4</category_id></resource></shop>"));
        G4.common(app, "ja/multi/multi_search_title", "common/multi/multi_search_star", "common/multi/multi_search_arrow",
                "common/common/common_line", "common/multi/no_img", "ja/multi/multi_list_star_off",
                "ja/multi/multi_list_star_on", "ja/multi/multi_list_address", "ja/multi/multi_list_tel",
                "ja/multi/multi_list_holiday", "common/common/bg_wood", "ja/shop/info_btn_call", "ja/shop/info_btn_map",
                "common/common/common_dot_line", "common/shop/infoIcon_mail", "common/shop/infoIcon_homepage");
        app.launchToTop();
        shadowOf(app.context).grantPermissions(Manifest.permission.CALL_PHONE);

        G4.tab(app, R.id.access_frame);
        Fragment categories = G4.screen(app, "MOVE_SEARCH", "Cafe (1)");
        assertNotNull(G4.text(categories.getView(), "Bar (1)"));

        G4.tapRow(categories.getView(), "Cafe (1)");
        Fragment shops = G4.screen(app, "fragment_shop", "Cafe East");
        assertNotNull(G4.text(shops.getView(), "03-1111-2222"));
        assertNull(G4.text(shops.getView(), "Bar West"));

        G4.tapRow(shops.getView(), "Cafe East");
        Fragment access = G4.screen(app, "fragment_access", "1-2 Chuo");
        View view = access.getView();
        List<ImageButton> buttons = G4.views(view, ImageButton.class);

        buttons.get(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("03-1234-5678"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = G4.started(app);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03-1234-5678", call.getDataString());

        buttons.get(1).performClick();
        Intent map = G4.started(app);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:35.5,139.5?q="));

        G4.tapRow(view, app.context.getString(R.string.access_mail));
        Intent mail = G4.started(app);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"shop@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
