package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** J12: browse the shop's menu (product categories, items, an item's detail). */
@RunWith(RobolectricTestRunner.class)
public class J12MenuTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        G3.common(app, new String[0], "common/news/news_footer_bg", "common/menu/menu_controll_back",
                "common/menu/menu_controll_back_disabled", "common/menu/menu_controll_next",
                "common/menu/menu_controll_next_disabled", "common/news/news_list_no_img",
                "common/news/news_list_bg_white", "common/news/news_list_bg_gray", "common/common/bg_wood",
                "common/common/common_line", "common/common/common_dot_line", "common/menu/menu-list_tel",
                "common/menu/menu-detail_call");
        app.api.on("menu_request", "<root>"
                + "<categories><resource><id>1</id><name>Drinks</name></resource>"
                + "<resource><id>2</id><name>Food</name></resource></categories>"
                + "<menus><resource><id>11</id><menu_categories_id>1</menu_categories_id><title>Coffee</title>"
                + "<description>Freshly roasted</description><highlight_text>300 yen</highlight_text>"
                + "<detail_flag>1</detail_flag></resource>"
                + "<resource><id>12</id><menu_categories_id>2</menu_categories_id><title>Curry</title>"
                + "</resource></menus></root>");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The menu tab lists the categories; a category lists its items; an item shows its detail. */
    @Test
    public void userBrowsesMenu() {
        app.launchToTop();
        G3.assertSent(app, "menu_request", "apps_id=" + AppHarness.APP_ID);
        G3.tapFooter(app, R.id.menu_frame);

        G3.screen(app, "MOVE_MENU");
        G3.waitText(app, "MOVE_MENU", "Food");
        tapRow(G3.waitText(app, "MOVE_MENU", "Drinks"));

        G3.screen(app, "fragment_menu");
        View coffee = G3.waitText(app, "fragment_menu", "Coffee");
        assertNull(G3.text(app.fragment("fragment_menu").getView(), "Curry"));
        tapRow(coffee);

        G3.screen(app, "fragment_menu_detail");
        G3.waitText(app, "fragment_menu_detail", "Freshly roasted");
        assertNotNull(G3.text(app.fragment("fragment_menu_detail").getView(), "Coffee"));
    }

    private static void tapRow(View text) {
        while (!(text instanceof TableRow)) text = (View) text.getParent();
        text.performClick();
    }
}
