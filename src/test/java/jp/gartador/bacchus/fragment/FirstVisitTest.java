package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * One launched app against the server stand-in: a new user registers, collects stamps by the shop's
 * QR poster until the card is full, gets the card's coupon and uses it; each step changes what the
 * server answers next.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstVisitTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // The QR reader and stamp completion settings must both be on, or the QR button and the
        // complete stamp never appear.
        app.appSetting.put("qr_reader", "1").put("stamp_complete", "1");
        app.apps.put("qr_stamp_on", "1").getJSONArray("qr_stamps").getJSONObject(0).put("quantity", 3);
        // The instance is not kept; constructing it with the harness is what connects it.
        new StampServer(app);
        // The camera is granted up front so the QR screen opens without a permission dialog.
        shadowOf(app.context).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void newUserRegistersCollectsStampsAndUsesCoupon() throws Exception {
        app.launch();
        String register = app.context.getString(R.string.registration_register_btn_main);
        app.waitFor("registration", () -> app.fragment("fragment_registration") != null
                && ScreenSteps.text(app.fragment("fragment_registration").getView(), register) != null);
        View button = ScreenSteps.text(app.fragment("fragment_registration").getView(), register);
        while (!button.hasOnClickListeners()) button = (View) button.getParent();
        button.performClick();
        app.waitFor("home", () -> app.fragment("fragment_top") != null && app.fragment("fragment_top").isResumed());
        // the new member's number is what the server answers USER_REQUEST with
        assertEquals("8", app.api.last("update_language").getHeader("x-omise-app-users-id"));

        // button1 on the home screen opens the stamp card, the same way HomeTest reaches it.
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        app.waitFor("stamp card", () -> app.fragment("fragment_stamp") != null
                && ((StampFragment) app.fragment("fragment_stamp")).qrButton != null);
        StampFragment card = (StampFragment) app.fragment("fragment_stamp");
        // A new member's card starts empty.
        assertEquals(0, StampServer.shown(card));
        card.qrButton.performClick();
        // The decoded value 77 is fed to the QR screen as if the camera had read it.
        ScreenSteps.decoded(app, "fragment_qrcode", "77");
        // the full card is traded for its coupon, and the card is empty again
        app.waitFor("coupon", () -> app.api.last("stamp_coupon_request") != null && app.api.last("coupon_request") != null);
        ViewGroup root = app.controller.get().findViewById(R.id.root_layout);
        // The complete stamp is the last child added to the activity's root layout, on top of the
        // rest.
        View complete = root.getChildAt(root.getChildCount() - 1);
        // It is clickable only once the exchange requests have been answered, so the test waits
        // for it to be enabled.
        app.waitFor("complete stamp", complete::isEnabled);
        complete.performClick();
        app.waitFor("empty card", () -> StampServer.shown(card) == 0);

        ScreenSteps.tapFooter(app, R.id.coupon_frame);
        View row = ScreenSteps.waitText(app, "fragment_coupon", "Full card");
        while (!(row instanceof TableRow)) row = (View) row.getParent();
        row.performClick();
        CouponDetailFragment detail = (CouponDetailFragment) ScreenSteps.screen(app, "fragment_coupon_detail");
        // The same wait and confirm steps as in CouponTest's use flow apply here, inlined.
        app.waitFor("use button", () -> detail.useButton != null && detail.useButton.isClickable());
        detail.useButton.performClick();
        ScreenSteps.dialog(app, "クーポンを使用しますか").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the used coupon is gone from what the server lists
        ScreenSteps.dialog(app, "クーポンがありません");
        assertNull(ScreenSteps.text(app.fragment("fragment_coupon").getView(), "Full card"));
    }
}
