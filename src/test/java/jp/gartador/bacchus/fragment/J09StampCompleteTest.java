package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;
import okhttp3.mockwebserver.MockResponse;

/** J09: complete a stamp card and receive the reward coupon (rank-up). */
@RunWith(RobolectricTestRunner.class)
public class J09StampCompleteTest {
    private AppHarness app;
    private StampServer server;
    private String rank = "";
    private String nextRank = "";

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("stamp_complete", "1");
        server = new StampServer(app);
        for (int i = 0; i < 3; i++) server.stamps.add("install");
        // the server uses up a sheet of stamps and issues the stamp coupon
        app.api.on("stamp_coupon_request", r -> {
            int quantity = Integer.parseInt(r.getBody().clone().readUtf8().replace("quantity=", ""));
            for (int i = 0; i < quantity; i++) server.stamps.remove(0);
            rank = nextRank;
            return new MockResponse().setBody(server.card().replace("<root>", "<root><rankup>"
                    + (rank.isEmpty() ? "0" : "1") + "</rankup><stamp_rank>" + rank + "</stamp_rank>"));
        });
        app.api.on("user_request", r -> new MockResponse().setBody("<root><users_id>7</users_id><app_token>token7</app_token>"
                + "<stamp_rank>" + rank + "</stamp_rank><resource><name>TRANSFER_CODE</name><value>ABC123</value></resource></root>"));
        app.api.on("coupon_request", "<root><resource><id>31</id><coupons_id>3</coupons_id><used_flag>0</used_flag></resource></root>");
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
        assertEquals("quantity=3", app.api.last("stamp_coupon_request").getBody().readUtf8());

        completeStamp(app).performClick();
        app.waitFor("empty card", () -> StampServer.shown(card) == 0);
        app.waitFor("unread stamps", () -> app.api.requests.stream()
                .anyMatch(r -> r.getBody().clone().readUtf8().equals("UNREAD_STAMP_ADDNUM=0")));
    }

    /** With rank-up stamps on, completing the card moves the user up to the silver 3×2 sheet. */
    @Test
    public void fullCardRanksUp() {
        StampServer.apps(app, "<rankup_stamp_on>1</rankup_stamp_on>");
        server.extra = "<stamp_silver_seet>3\u00d72</stamp_silver_seet><stamp_silver_explain>Silver card</stamp_silver_explain>";
        nextRank = "silver";
        StampFragment card = StampServer.openCard(app);
        app.waitFor("coupon", () -> app.api.last("coupon_request") != null);

        completeStamp(app).performClick();
        app.waitFor("silver card", () -> "Silver card".equals(String.valueOf(card.explainText.getText())));
        assertEquals(6, card.stampCapacity);
        assertEquals("silver", RootActivityImpl.userInfo.getStampType());
    }

    /** The "complete" stamp laid over the screen, once its animation has ended. */
    private static ImageView completeStamp(AppHarness app) {
        ViewGroup root = app.controller.get().findViewById(R.id.root_layout);
        ImageView complete = (ImageView) root.getChildAt(root.getChildCount() - 1);
        app.waitFor("complete stamp", complete::isEnabled);
        return complete;
    }
}
