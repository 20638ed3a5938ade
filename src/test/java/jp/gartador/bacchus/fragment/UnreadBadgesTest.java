package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;

/** Unread badges: user_unread after start-up → unread counts on the footer tabs and drawer rows. */
@RunWith(RobolectricTestRunner.class)
public class UnreadBadgesTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The member has read news 2 of the seed's news 1 and 2, and not the shop's two timeline
     * replies: the footer's history tab counts 2, the drawer's news row shows NEW (one).
     */
    @Test
    public void badgesShowUnreadCounts() throws Exception {
        app.appSetting.put("menu_navigation", "HISTORY,,history");
        JSONObject member = app.seedApp.getJSONArray("members").getJSONObject(0);
        member.put("read", new JSONObject().put("news", new JSONArray().put(2)));
        member.getJSONArray("timeline").put(new JSONObject().put("id", 2).put("author", "shop")
                .put("content", "See you soon").put("reserve_date", "2020-05-02"));
        RootActivityImpl activity = app.launchToTop();
        TextView badge = app.fragment("fragment_footer").getView().findViewById(R.id.navi_badge4);
        app.waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // the drawer's NEWS row: one unread item
        ListView drawer = (ListView) ((ViewGroup) activity.findViewById(R.id.left_drawer_linear)).getChildAt(0);
        app.waitFor("drawer badge", () -> "NEW".equals(((TextView) drawer.getAdapter().getView(2, null, drawer)
                .findViewById(R.id.textView1)).getText().toString()));
        assertEquals("{\"7\":\"\"}", app.api.last("user_unread").getBody().readUtf8());
    }
}
