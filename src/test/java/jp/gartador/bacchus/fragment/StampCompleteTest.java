/*
 * Robolectric tests of completing a full stamp card. setUp fills the seed member's card with three
 * stamps before the card is opened; the app then asks for the card's coupon, and tapping the
 * complete stamp laid over the screen empties the card. The tests check the recorded requests, the
 * card fragment's fields, and the app's coupon store and user info.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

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

/** Complete a stamp card and receive the reward coupon (rank-up to the next sheet the shop has). */
@RunWith(RobolectricTestRunner.class)
public class StampCompleteTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("stamp_complete", "1");
        // Made for its effect on the harness; the object is not kept.
        new StampServer(app);
        // the member's 3×1 card is full
        JSONArray stamps = app.seedApp.getJSONArray("members").getJSONObject(0).getJSONArray("stamps");
        for (int i = 0; i < 3; i++) stamps.put(new JSONObject().put("author", "install").put("created", "2024-05-01 10:00:00"));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The 3×1 card is full: the app turns it in, shows "complete", fetches the new coupon and empties the card. */
    @Test
    public void fullCardGivesCoupon() {
        StampFragment card = StampServer.openCard(app);
        app.waitFor("coupon", () -> app.api.last("coupon_request") != null);
        assertEquals("/stamp_coupon_request/apps_id/" + AppHarness.APP_ID, app.api.last("stamp_coupon_request").getPath());
        // quantity=3 is the number of stamps turned in, the whole 3×1 card.
        assertEquals("quantity=3", app.api.last("stamp_coupon_request").getBody().readUtf8());

        completeStamp(app).performClick();
        app.waitFor("empty card", () -> StampServer.shown(card) == 0);
        // Searches every recorded request, not only the last, for a body equal to
        // UNREAD_STAMP_ADDNUM=0.
        app.waitFor("unread stamps", () -> app.api.requests.stream()
                .anyMatch(r -> r.getBody().clone().readUtf8().equals("UNREAD_STAMP_ADDNUM=0")));
        // the card's coupon (the seed's "Full card", for the regular card) is among the user's coupons
        assertTrue(RootActivityImpl.couponStore.getUsages().stream().anyMatch(u -> u.getCoupon().getTitle().equals("Full card")));
    }

    /** With rank-up stamps on, completing the card moves the user up to the silver 3×2 sheet. */
    @Test
    public void fullCardRanksUp() throws Exception {
        app.apps.put("rankup_stamp_on", "1").put("stamp_silver_seet", "3\u00d72").put("stamp_silver_explain", "Silver card");
        StampFragment card = StampServer.openCard(app);
        app.waitFor("coupon", () -> app.api.last("coupon_request") != null);

        completeStamp(app).performClick();
        app.waitFor("silver card", () -> "Silver card".equals(String.valueOf(card.explainText.getText())));
        // The silver sheet is 3×2, so the capacity is 3 × 2 = 6.
        assertEquals(6, card.stampCapacity);
        assertEquals("silver", RootActivityImpl.userInfo.getStampType());
    }

    /** The "complete" stamp laid over the screen, once its animation has ended. */
    private static ImageView completeStamp(AppHarness app) {
        ViewGroup root = app.controller.get().findViewById(R.id.root_layout);
        // The complete stamp is the last child of root_layout, the view drawn on top.
        ImageView complete = (ImageView) root.getChildAt(root.getChildCount() - 1);
        // Being enabled is taken as the sign that its animation has ended.
        app.waitFor("complete stamp", complete::isEnabled);
        return complete;
    }
}
