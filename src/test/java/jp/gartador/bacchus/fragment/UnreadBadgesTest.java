package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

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

    /** The header's badge update, still waiting when the app is closed, is not posted again and again. */
    @Test
    public void badgeUpdateEndsWithTheHeader() throws Exception {
        app.launchToTop();
        app.controller.pause().resume(); // the header's onResume posts its badge update for 0.5 s later
        app.controller.pause().stop().destroy();
        app.controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, pendingRunnables(NavigationFragment.class));
    }

    /**
     * The shop's HOME item asks for a left button the header has no icon for (DONE): the top
     * screen still comes up (the button is left blank).
     */
    @Test
    public void leftButtonWithoutIconStillStarts() throws Exception {
        app.appSetting.put("textDF", "HOME,,,,DONE");
        app.launchToTop();
        assertEquals(7, app.fragment("fragment_top").getArguments().getInt("LEFT_NAVIGATION"));
        assertTrue(app.fragment("fragment_top").isResumed());
    }

    /** How many runnables of this class's (anonymous) inner classes wait in the main queue. */
    private static int pendingRunnables(Class<?> outer) throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(outer.getName() + "$")) n++;
        }
        return n;
    }
}
