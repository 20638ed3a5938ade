package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;

/** B5 unread badges: user_unread after start-up → unread counts on the footer tabs and drawer rows. */
@RunWith(RobolectricTestRunner.class)
public class B5UnreadBadgesTest {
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

    @Test
    public void badgesShowUnreadCounts() {
        app.api.on("user_unread", "<root><resource><users_id>7</users_id><stamp></stamp><news><resource>12</resource></news>"
                + "<coupon><resource>21</resource><resource>22</resource></coupon><timeline></timeline><ticket></ticket></resource></root>");
        RootActivityImpl activity = app.launchToTop();
        TextView badge = app.fragment("fragment_footer").getView().findViewById(R.id.navi_badge2);
        app.waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // the drawer's NEWS row: one unread item
        ListView drawer = (ListView) ((ViewGroup) activity.findViewById(R.id.left_drawer_linear)).getChildAt(0);
        app.waitFor("drawer badge", () -> "NEW".equals(((TextView) drawer.getAdapter().getView(2, null, drawer)
                .findViewById(R.id.textView1)).getText().toString()));
        assertEquals("{\"7\":\"\"}", app.api.last("user_unread").getBody().readUtf8());
    }
}
