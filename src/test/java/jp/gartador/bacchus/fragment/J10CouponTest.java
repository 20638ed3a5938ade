package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableRow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** J10: see the coupons and use one. */
@RunWith(RobolectricTestRunner.class)
public class J10CouponTest {
    private AppHarness app;
    /** Server state: usage ids used and scratched. */
    private final Set<String> used = ConcurrentHashMap.newKeySet();
    private final Set<String> scratched = ConcurrentHashMap.newKeySet();
    /** The user's coupon (usage 21 of master coupon 3); extra fields per test. */
    private String usageExtra = "";

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("barcode_valid_time", "0:30").put("coupon_valid_time", "0:30");
        G3.common(app, new String[0], "common/news/news_footer_bg", "common/menu/menu_controll_back",
                "common/menu/menu_controll_back_disabled", "common/menu/menu_controll_next",
                "common/menu/menu_controll_next_disabled", "common/coupon/coupon_listIcon_nomal",
                "common/coupon/coupon_listIcon_scratch_new", "common/coupon/coupon_listIcon_scratch_get",
                "common/coupon/coupon_listIcon_arrow", "common/news/news_list_bg_white",
                "common/news/news_list_bg_gray", "common/common/bg_wood", "common/coupon/coupon_icon_nomal",
                "common/coupon/coupon_icon_scratch_get", "common/coupon/dot_line",
                "common/coupon/coupon_box_pat_upper_red", "common/coupon/coupon_box_pat_upper_gold",
                "common/coupon/coupon_box_pat_under", "common/coupon/coupon_scratch_seal",
                "ja/coupon/coupon_scratch_hit", "ja/coupon/coupon_btn_use", "ja/coupon/coupon_expired_stamp");
        app.api.on("coupon_request", r -> new MockResponse().setBody("<root><resource><id>21</id>"
                + "<coupons_id>3</coupons_id><created>2020-02-01 00:00:00</created>" + usageExtra
                + "<scratched_flag>" + (scratched.contains("21") ? 1 : 0) + "</scratched_flag><used_flag>"
                + (used.contains("21") ? 1 : 0) + "</used_flag></resource></root>"));
        app.api.on("coupon_use_request", r -> {
            used.add(param(r.getBody().clone().readUtf8()));
            return new MockResponse().setBody("<root><result>ok</result></root>");
        });
        app.api.on("coupon_scratch_request", r -> {
            scratched.add(param(r.getBody().clone().readUtf8()));
            return new MockResponse().setBody("<root/>");
        });
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The coupon tab lists the user's coupon; its detail's "use" button marks it used on the server. */
    @Test
    public void userUsesCoupon() {
        master("normal");
        openDetail();
        CouponDetailFragment detail = (CouponDetailFragment) app.fragment("fragment_coupon_detail");
        G3.waitText(app, "fragment_coupon_detail", "One cup");
        tapUse(detail);
        G3.dialog(app, "クーポンを使用しますか").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the used stamp, then the coupon list again, now without the used coupon
        G3.dialog(app, "クーポンがありません");
        G3.assertSent(app, "coupon_use_request", "id=21");
        assertEquals(Set.of("21"), used);
        assertNull(G3.text(app.fragment("fragment_coupon").getView(), "Free coffee"));
    }

    /** The server refuses the use (used on another phone): after the retries the user is told. */
    @Test
    public void couponUsedElsewhereIsRefused() {
        master("normal");
        app.api.on("coupon_use_request", "<root/>"); // no result: refused
        openDetail();
        tapUse((CouponDetailFragment) app.fragment("fragment_coupon_detail"));
        G3.dialog(app, "クーポンを使用しますか").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        G3.dialog(app, app.context.getString(R.string.dialog_coupon_use_error));
        assertEquals(6, app.api.requests.stream().filter(r -> r.getPath().startsWith("/coupon_use_request")).count());
    }

    /** A scratch (sales) coupon shows the seal; scratching it off tells the server and shows the coupon. */
    @Test
    public void userScratchesCoupon() {
        master("sales");
        openDetail();
        CouponDetailFragment.ScratchView seal = waitView(CouponDetailFragment.ScratchView.class);
        long t = SystemClock.uptimeMillis();
        seal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));

        G3.waitText(app, "fragment_coupon_detail", "One cup");
        G3.assertSent(app, "coupon_scratch_request", "id=21&scratched_flag=1");
        assertEquals(Set.of("21"), scratched);
    }

    /** A coupon for the till shows its barcode (JAN) with the valid time counting down. */
    @Test
    public void couponForTillShowsBarcode() {
        master("normal");
        usageExtra = "<use_target>1</use_target><coupon_barcode1>4901234567894</coupon_barcode1>"
                + "<coupon_barcode1_color_flag>0</coupon_barcode1_color_flag>";
        openDetail();
        // the detail's countdown has ticked (it stores the time left, which the dialog counts on)
        app.waitFor("countdown", () -> !SessionPrefs.getInstance(app.context).getEndTimeCoupon(AppHarness.APP_ID).isEmpty());
        tapUse((CouponDetailFragment) app.fragment("fragment_coupon_detail"));
        G3.dialog(app, "30分").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor("barcode dialog", () -> app.controller.get().getSupportFragmentManager()
                .findFragmentByTag("Tag") instanceof CouponBarcodeDialogFragment);
        View dialog = ((CouponBarcodeDialogFragment) app.controller.get().getSupportFragmentManager()
                .findFragmentByTag("Tag")).getDialog().getWindow().getDecorView();
        app.waitFor("barcode", () -> G3.text(dialog, "4901234567894") != null);
        assertNotNull(G3.text(dialog, "Free coffee"));
        assertNotNull(G3.text(dialog, "00:"));
        assertEquals(0, used.size());
    }

    private void master(String category) {
        app.api.on("apps_request", G3.APPS + "<coupons><resource><id>3</id><category>" + category
                + "</category><title>Free coffee</title><content>One cup</content>"
                + "<expiration_date_start>2020-01-01 00:00:00</expiration_date_start>"
                + "<expiration_date_end>2099-12-31 00:00:00</expiration_date_end>"
                + "<created>2020-01-01 00:00:00</created></resource></coupons></root>");
    }

    /** Launches, taps the coupon tab and the user's coupon in the list. */
    private void openDetail() {
        app.launchToTop();
        G3.tapFooter(app, R.id.coupon_frame);
        G3.screen(app, "fragment_coupon");
        View row = G3.waitText(app, "fragment_coupon", "Free coffee");
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        row.performClick();
        G3.screen(app, "fragment_coupon_detail");
    }

    private void tapUse(CouponDetailFragment detail) {
        app.waitFor("use button", () -> detail.useButton != null && detail.useButton.isClickable());
        detail.useButton.performClick();
    }

    private <T extends View> T waitView(Class<T> type) {
        app.waitFor(type.getSimpleName(), () -> !G3.views(app.fragment("fragment_coupon_detail").getView(), type).isEmpty());
        return G3.views(app.fragment("fragment_coupon_detail").getView(), type).get(0);
    }

    private static String param(String body) {
        return body.replaceAll("^id=(\\d+).*", "$1");
    }
}
