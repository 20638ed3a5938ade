/*
 * Covers the news opened from the drawer: setUp seeds a registered member made male and the images
 * the news screens load, and each test gets its own harness, closed by tearDown. The first test
 * lists the news, opens one, and checks the requests the app sends to mark it read and clear its
 * unread badge. The second re-creates the detail fragment from its saved state and checks that it
 * still builds its view. Rows are reached by waiting for a title text and climbing to its
 * TableRow.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.testing.AppHarness;

/** Read the shop's news. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // News 2 is filtered by gender, so the member must exist before the gender is set below.
        app.registeredUser();
        app.common("common/news/news_footer_bg", "common/menu/menu_controll_back",
                "common/menu/menu_controll_back_disabled", "common/menu/menu_controll_next",
                "common/menu/menu_controll_next_disabled", "common/news/news_btn_read",
                "common/news/news_list_no_img", "common/news/news_list_bg_pink", "common/news/news_list_bg_white",
                "common/news/news_list_bg_gray", "common/news/news_list_arrow", "common/common/bg_wood",
                "common/common/common_dot_line", "ja/news/message_tab_new", "ja/news/message_tab_new_selected",
                "ja/news/message_tab_favo", "ja/news/message_tab_favo_selectes");
        // the user is a man; the seed's news 2 is for women only. News 1 is unread.
        app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties").put("gender", "男性");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** NEWS in the drawer lists the news meant for the user; opening one shows it and marks it read. */
    @Test
    public void userReadsNews() {
        app.launchToTop();
        ScreenSteps.tapDrawer(app, 2);

        ScreenSteps.screen(app, "fragment_news");
        // waitText returns the view showing the title; the loop below climbs its parents to the
        // TableRow, which is the view that gets clicked.
        View row = ScreenSteps.waitText(app, "fragment_news", "Summer sale");
        // Ladies day (news 2, women only) must not be listed for a man.
        assertNull(ScreenSteps.text(app.fragment("fragment_news").getView(), "Ladies day"));
        // The list request carries the app id.
        ScreenSteps.assertSent(app, "news_request", "apps_id=" + AppHarness.APP_ID);
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        row.performClick();

        ScreenSteps.screen(app, "fragment_news_detail");
        ScreenSteps.waitText(app, "fragment_news_detail", "All drinks half price");
        assertNotNull(ScreenSteps.text(app.fragment("fragment_news_detail").getView(), "Summer sale"));
        // Polled because marking the news read is a separate request that follows the detail
        // screen.
        app.waitFor("news read", () -> app.api.last("news_read_request") != null);
        ScreenSteps.assertSent(app, "news_read_request", "news_id=1");
        // The app id goes in the path, while the news id goes in the body.
        assertEquals("/news_read_request/apps_id/" + AppHarness.APP_ID, app.api.last("news_read_request").getPath());
        // and the unread badge is cleared for news 1
        app.waitFor("news 1 read mark", () -> app.api.requests.stream().anyMatch(r -> r.getPath().startsWith("/user_unread")
                && r.getBody().clone().readUtf8().contains("\"news\":[1]")));
    }

    /** The news detail re-created from its saved state (as after a rotation) shows the news again. */
    @Test
    public void restoredNewsDetailIsBuilt() {
        app.launchToTop();
        ScreenSteps.tapDrawer(app, 2);
        View row = ScreenSteps.waitText(app, "fragment_news", "Summer sale");
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        row.performClick();
        ScreenSteps.waitText(app, "fragment_news_detail", "All drinks half price");

        // restore builds the new fragment from the shown detail's saved state, as the system would
        // after a rotation.
        NewsDetailFragment2 restored = app.restore("fragment_news_detail", new NewsDetailFragment2());
        assertNotNull(restored.getView());
        assertNotNull(ScreenSteps.text(restored.getView(), "All drinks half price"));
    }
}
