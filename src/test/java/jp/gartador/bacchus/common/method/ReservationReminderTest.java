/*
 * Seeds two reservations for the registered member, launches, and checks the alarms the app
 * schedules. Each alarm is then fired with the activity stopped, and the test expects one
 * notification and a SleepAlertDialogActivity start per alarm. setUp shifts the default time zone
 * and tearDown restores it.
 */
package jp.gartador.bacchus.common.method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.gartador.bacchus.network.service.SleepAlertDialogActivity;
import jp.gartador.bacchus.testing.AppHarness;

/** Reservation reminder: reservations in 2 and 6 days → an alarm at 20:00 the day before each → notice. */
@RunWith(RobolectricTestRunner.class)
public class ReservationReminderTest {
    private AppHarness app;
    /**
     * Captured at construction, before setUp changes the default, so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // a time zone in which it is now 20:xx, the hour the reminder is shown in
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is (20 − UTC hour + 36) mod 24 − 12, always between −12 and +11. At 05 UTC it
        // is 51 mod 24 − 12 = −9, GMT-09:00, where it is 20 o'clock the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (20 - hour + 36) % 24 - 12)));
        app = new AppHarness();
        app.registeredUser();
        // an English-language shop (its locale formats dates month first)
        app.seedApp.put("languages", new JSONArray().put("en"));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        TimeZone.setDefault(zone);
    }

    /** Reservations in 2 and in 6 days: each gets its alarm at 20:00 the day before, and each alarm gives the notice. */
    @Test
    public void reminderAt20TheDayBeforeEach() throws Exception {
        JSONArray reserves = new JSONArray();
        for (int days : new int[] {2, 6}) {
            reserves.put(new JSONObject().put("id", days).put("author", "user").put("content", "Cut")
                    .put("reserve_date", LocalDate.now().plusDays(days).toString()).put("reserve_time_start", "10:00:00")
                    .put("modified", "2024-01-01 00:00:00"));
        }
        app.seedApp.getJSONArray("members").getJSONObject(0).put("reserves", reserves);
        app.launchToTop();

        AlarmManager alarms = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> set = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        // Sorted by trigger time, so index 0 is the reservation in 2 days and index 1 the one in
        // 6.
        set.sort(Comparator.comparingLong(alarm -> alarm.triggerAtTime));
        assertEquals(2, set.size());
        // the user has left the app when the alarms go off
        app.controller.pause().stop();
        NotificationManager nm = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 2; i++) {
            // The evening before each reservation is 1 and 5 days from today at 20:00 local.
            // triggerAtTime is in milliseconds, hence the /1000.
            long evening = LocalDate.now().plusDays(i == 0 ? 1 : 5).atTime(20, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
            assertEquals(evening, set.get(i).triggerAtTime / 1000);
            // Notifications and started activities are cleared before each fire, so the checks see
            // only this alarm's effects.
            nm.cancelAll();
            shadowOf(app.context).clearNextStartedActivities();
            shadowOf(alarms).fireAlarm(set.get(i));
            app.waitFor("notice", () -> shadowOf(nm).size() == 1);
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(app.context.getString(jp.gartador.bacchus.R.string.notice_mes), n.extras.getString(Notification.EXTRA_TEXT));
            Intent alert = shadowOf(app.context).getNextStartedActivity();
            assertEquals(SleepAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        }
        // Brings the activity back to resumed before tearDown closes the harness.
        app.controller.start().resume();
    }
}
