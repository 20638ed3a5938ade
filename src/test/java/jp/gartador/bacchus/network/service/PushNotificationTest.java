/*
 * Follows one push from the Firebase service to the news or coupon detail. pushAndTap gives
 * MyFirebaseMessagingService a data message, checks that it scheduled job 100000 and runs
 * AlertJobService with that job's extras. It then takes the single notification, sends its tap
 * intent to the running activity and confirms the dialog, so the data passes through job extras, a
 * notification intent and an activity intent. A last test shows that a push for a shop outside the
 * stored shop list schedules no job.
 */
package jp.gartador.bacchus.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.fragment.ScreenSteps;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Push notification (and its tap): FCM data → AlertJobService notification → tap → news detail. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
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
    public void pushOpensNewsDetail() throws Exception {
        app.launchToTop();
        Notification n = pushAndTap("news_id", "1");
        assertEquals("Sale today", n.extras.getString(Notification.EXTRA_TEXT));
        // and the lock-screen alert
        Intent alert = shadowOf(app.context).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("1", alert.getStringExtra("news_id"));
        // Confirming the dialog opens the news detail once the news request has answered.
        app.waitFor("news detail", () -> app.fragment("fragment_news_detail") != null
                && app.fragment("fragment_news_detail").getView() != null);
        assertNotNull(text(app.fragment("fragment_news_detail").getView(), "Summer sale"));
        assertNotNull(text(app.fragment("fragment_news_detail").getView(), "All drinks half price"));
        assertEquals("apps_id=12", app.api.last("news_request").getBody().readUtf8());
    }

    /** A push names coupon 3; the member's usage of it is 21, and its detail opens. */
    @Test
    public void couponPushOpensCouponDetail() throws Exception {
        app.launchToTop();
        pushAndTap("coupons_id", "3");
        ScreenSteps.waitText(app, "fragment_coupon_detail", "One cup");
        // The push named coupon 3, but the detail opens with 21, the member's usage of that
        // coupon.
        assertEquals(21, app.fragment("fragment_coupon_detail").getArguments().getInt("COUPON_ID"));
    }

    /** FCM data for the app → AlertJobService's notification → the user taps it and opens it in the dialog. */
    private Notification pushAndTap(String key, String id) throws Exception {
        RemoteMessage message = new RemoteMessage.Builder("stand-in").addData("apps_id", AppHarness.APP_ID)
                .addData("apps_name", "Shop").addData("message", "Sale today").addData(key, id).build();
        // The service does not notify at once; it schedules a job, checked just below.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);

        JobScheduler scheduler = (JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 100000 is the id under which the service schedules its job.
        JobInfo job = scheduler.getPendingJob(100000);
        assertNotNull(job);
        AlertJobService service = Robolectric.setupService(AlertJobService.class);
        // Nothing runs the scheduled job on its own in the test, so it is started by hand with the
        // job's own extras.
        service.onStartJob(params(job.getExtras()));
        NotificationManager nm = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification has to be posted; if there were more, get(0) could pick the
        // wrong one.
        app.waitFor("notification", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);

        // The tap intent is marked with the type "notification", which the activity looks at.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("notification", tap.getType());
        app.controller.newIntent(tap);
        app.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message is the bracketed shop name, two spaces, then the push text.
        assertEquals("[Shop]  Sale today", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return n;
    }

    /** A push for a shop that is not in the user's shop list is dropped. */
    @Test
    public void pushForOtherShopIsDropped() {
        // The stored shop list holds only app 13, so the harness app's push is not one of the
        // user's shops.
        SessionPrefs.getInstance(app.context).setArrayShop("[{\"APP_ID\":13}]");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x")
                .addData("apps_id", AppHarness.APP_ID).addData("message", "Sale today").build());
        assertNull(((JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(100000));
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; returns null if none
     * does.
     */
    public static View text(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * JobParameters has no public constructor, so it is made by reflection; the 13 parameter types
     * must match the platform the tests run on. Only the job id 100000 and the extras carry
     * values; the rest are null, 0 or false.
     */
    private static JobParameters params(PersistableBundle extras) throws Exception {
        return JobParameters.class.getConstructor(android.os.IBinder.class, String.class, int.class,
                PersistableBundle.class, Bundle.class, android.content.ClipData.class, int.class, boolean.class,
                boolean.class, boolean.class, android.net.Uri[].class, String[].class, android.net.Network.class)
                .newInstance(null, null, 100000, extras, null, null, 0, false, false, false, null, null, null);
    }
}
