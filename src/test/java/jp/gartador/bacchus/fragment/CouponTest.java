package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableRow;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** See the coupons and use one. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("barcode_valid_time", "0:30").put("coupon_valid_time", "0:30");
        app.common("common/news/news_footer_bg", "common/menu/menu_controll_back",
                "common/menu/menu_controll_back_disabled", "common/menu/menu_controll_next",
                "common/menu/menu_controll_next_disabled", "common/coupon/coupon_listIcon_nomal",
                "common/coupon/coupon_listIcon_scratch_new", "common/coupon/coupon_listIcon_scratch_get",
                "common/coupon/coupon_listIcon_arrow", "common/news/news_list_bg_white",
                "common/news/news_list_bg_gray", "common/common/bg_wood", "common/coupon/coupon_icon_nomal",
                "common/coupon/coupon_icon_scratch_get", "common/coupon/dot_line",
                "common/coupon/coupon_box_pat_upper_red", "common/coupon/coupon_box_pat_upper_gold",
                "common/coupon/coupon_box_pat_under", "ja/coupon/coupon_scratch_hit", "ja/coupon/coupon_btn_use",
                "ja/coupon/coupon_expired_stamp");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The coupon tab lists the user's coupon; its detail's "use" button marks it used on the server. */
    @Test
    public void userUsesCoupon() throws Exception {
        master("normal");
        openDetail();
        CouponDetailFragment detail = (CouponDetailFragment) app.fragment("fragment_coupon_detail");
        ScreenSteps.waitText(app, "fragment_coupon_detail", "One cup");
        tapUse(detail);
        ScreenSteps.dialog(app, "クーポンを使用しますか").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the used stamp, then the coupon list again, now without the used coupon
        ScreenSteps.dialog(app, "クーポンがありません");
        ScreenSteps.assertSent(app, "coupon_use_request", "id=21");
        assertNull(ScreenSteps.text(app.fragment("fragment_coupon").getView(), "Free coffee"));
    }

    /** The server refuses the use (used on another phone): after the retries the user is told. */
    @Test
    public void couponUsedElsewhereIsRefused() throws Exception {
        master("normal");
        openDetail();
        usage().put("used_flag", 1);
        tapUse((CouponDetailFragment) app.fragment("fragment_coupon_detail"));
        ScreenSteps.dialog(app, "クーポンを使用しますか").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenSteps.dialog(app, app.context.getString(R.string.dialog_coupon_use_error));
        assertEquals(6, app.api.requests.stream().filter(r -> r.getPath().startsWith("/coupon_use_request")).count());
    }

    /** A scratch (sales) coupon shows the seal; scratching it off tells the server and shows the coupon. */
    @Test
    public void userScratchesCoupon() throws Exception {
        master("sales");
        openDetail();
        CouponDetailFragment.ScratchView seal = waitView(CouponDetailFragment.ScratchView.class);
        // A touch on a clear (scratched-off) spot of the seal finishes the scratch. Robolectric's
        // canvas does not draw, so no stroke can clear it here: the zip carries no seal image, and
        // Robolectric's bitmap for a missing image reads clear.
        long t = SystemClock.uptimeMillis();
        seal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));

        ScreenSteps.waitText(app, "fragment_coupon_detail", "One cup");
        ScreenSteps.assertSent(app, "coupon_scratch_request", "id=21&scratched_flag=1");
    }

    /** A coupon for the till shows its barcode (JAN) with the valid time counting down. */
    @Test
    public void couponForTillShowsBarcode() throws Exception {
        master("normal");
        usage().put("use_target", 1).put("coupon_barcode1", "4901234567894").put("coupon_barcode1_color_flag", 0);
        openDetail();
        // the detail's countdown has ticked (it stores the time left, which the dialog counts on)
        app.waitFor("countdown", () -> !SessionPrefs.getInstance(app.context).getEndTimeCoupon(AppHarness.APP_ID).isEmpty());
        tapUse((CouponDetailFragment) app.fragment("fragment_coupon_detail"));
        ScreenSteps.dialog(app, "30分").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor("barcode dialog", () -> app.controller.get().getSupportFragmentManager()
                .findFragmentByTag("Tag") instanceof CouponBarcodeDialogFragment);
        View dialog = ((CouponBarcodeDialogFragment) app.controller.get().getSupportFragmentManager()
                .findFragmentByTag("Tag")).getDialog().getWindow().getDecorView();
        app.waitFor("barcode", () -> ScreenSteps.text(dialog, "4901234567894") != null);
        assertNotNull(ScreenSteps.text(dialog, "Free coffee"));
        assertNotNull(ScreenSteps.text(dialog, "00:"));
        assertNull(app.api.last("coupon_use_request"));
    }

    /** The coupon detail re-created from its saved state (as after a rotation) shows the coupon again. */
    @Test
    public void restoredDetailIsBuilt() throws Exception {
        master("normal");
        openDetail();
        ScreenSteps.waitText(app, "fragment_coupon_detail", "One cup");
        app.restore("fragment_coupon_detail", new CouponDetailFragment());
        ScreenSteps.waitText(app, "fragment_coupon_detail", "One cup");
        app.waitFor("progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The detail opened with no coupon (id -1) stays empty, and its progress closes. */
    @Test
    public void detailWithoutCouponClosesItsProgress() {
        RootActivityImpl activity = app.launchToTop();
        Bundle args = new Bundle();
        args.putInt("COUPON_ID", -1);
        activity.logEvent("CouponListFragment", "move_coupon_detail", args);
        ScreenSteps.screen(app, "fragment_coupon_detail");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        app.waitFor("progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The seed's coupon 3 ("Free coffee"), of this category. */
    private void master(String category) throws JSONException {
        app.apps.getJSONArray("coupons").getJSONObject(0).put("category", category);
    }

    /** The user's usage 21 of coupon 3 in the seed. */
    private JSONObject usage() throws JSONException {
        return app.seedApp.getJSONArray("members").getJSONObject(0).getJSONArray("coupons").getJSONObject(0);
    }

    /** Launches, taps the coupon tab and the user's coupon in the list. */
    private void openDetail() {
        app.launchToTop();
        ScreenSteps.tapFooter(app, R.id.coupon_frame);
        ScreenSteps.screen(app, "fragment_coupon");
        View row = ScreenSteps.waitText(app, "fragment_coupon", "Free coffee");
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        row.performClick();
        ScreenSteps.screen(app, "fragment_coupon_detail");
    }

    private void tapUse(CouponDetailFragment detail) {
        app.waitFor("use button", () -> detail.useButton != null && detail.useButton.isClickable());
        detail.useButton.performClick();
    }

    private <T extends View> T waitView(Class<T> type) {
        app.waitFor(type.getSimpleName(), () -> !ScreenSteps.views(app.fragment("fragment_coupon_detail").getView(), type).isEmpty());
        return ScreenSteps.views(app.fragment("fragment_coupon_detail").getView(), type).get(0);
    }
}
