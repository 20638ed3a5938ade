/*
 * Follows the older-Android push path. GcmIntentService handles the push while the app is stopped,
 * and the alert activity it starts is built from the intent that was started. Confirming its
 * dialog starts RootActivityImpl, and that intent is handed back to the app's controller, which
 * ends on the coupon detail. SDK_INT is lowered only while the intent is handled and is restored
 * in the finally block.
 */
package jp.gartador.bacchus.network.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.fragment.ScreenSteps;
import jp.gartador.bacchus.testing.AppHarness;

/** The sleep.recieve broadcast → AlertBroadcastReceiver → lock-screen dialog → "open" → coupon detail. */
@RunWith(RobolectricTestRunner.class)
public class SleepAlertTest {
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
    public void lockScreenAlertOpensCouponDetail() {
        app.launchToTop();
        // The app is moved to the background, the case where a push shows as a lock-screen alert.
        app.controller.pause().stop();

        // a coupon push, which GcmIntentService broadcasts on Android 7.1 and older
        Intent push = new Intent().putExtra("message", "Sale today").putExtra("apps_name", "Shop")
                .putExtra("apps_id", AppHarness.APP_ID).putExtra("coupons_id", "3");
        int sdk = Build.VERSION.SDK_INT;
        // The service takes its older path only at Android 7.1 or lower, so SDK_INT is set to
        // N_MR1 for this one call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // The intent is handed to onHandleIntent directly instead of being started as a
            // service.
            Robolectric.buildIntentService(GcmIntentService.class).create().get().onHandleIntent(push);
        } finally {
            // Put back in finally, because the static field outlives this test and an exception
            // would otherwise leave the next tests on 7.1.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        app.waitFor("alert", () -> shadowOf(app.context).peekNextStartedActivity() != null);
        Intent alert = shadowOf(app.context).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("3", alert.getStringExtra("coupons_id"));

        // setup() runs the activity through to resume, which shows its dialog.
        SleepAlertDialogActivity lockScreen = Robolectric.buildActivity(SleepAlertDialogActivity.class, alert).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Shop]  Sale today", shadowOf(dialog).getMessage().toString());
        // Any started activities still queued are dropped, so what is read after the click is the
        // one the button started.
        shadowOf(app.context).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("open", () -> shadowOf(lockScreen).peekNextStartedActivity() != null);
        Intent open = shadowOf(lockScreen).getNextStartedActivity();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());

        // The open intent comes back to the stopped app, which restarts and resumes to show the
        // coupon detail.
        app.controller.newIntent(open).restart().resume();
        ScreenSteps.waitText(app, "fragment_coupon_detail", "One cup");
    }
}
