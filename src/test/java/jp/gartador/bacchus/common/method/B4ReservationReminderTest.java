package jp.gartador.bacchus.common.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.gartador.bacchus.network.service.SleepAlertDialogActivity;
import jp.gartador.bacchus.testing.AppHarness;
import jp.gartador.bacchus.testing.StandInApi;

/** B4 reservation reminder: a reservation in 3 days → alarm at 20:00 the day before → notice. */
@RunWith(RobolectricTestRunner.class)
public class B4ReservationReminderTest {
    private AppHarness app;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // a time zone in which it is now 20:xx, the hour the reminder is shown in
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (20 - hour + 36) % 24 - 12)));
        app = new AppHarness();
        app.registeredUser();
        // an English-language shop (its locale formats dates month first)
        app.api.on("get_language", "<root><languages><languages>en</languages></languages></root>");
        List<String> template = new ArrayList<>(List.of("template/en/top_btn_stamp.png",
                "template/common/tab_bar_bg.png", "template/common/nav_bar_bg.png"));
        for (String page : AppHarness.DRAWER_PAGES) {
            template.add("template/en/drawer_menu_" + page + ".png");
            template.add("template/en/drawer_menu_" + page + "_selected.png");
        }
        app.api.on("download_laguage", r -> StandInApi.zip(template.toArray(new String[0])));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        TimeZone.setDefault(zone);
    }

    @Test
    public void reminderAt20TheDayBefore() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        app.api.on("reserve_request", "<root><resource><id>1</id><content>Cut</content><author>user</author>"
                + "<reserve_date>" + date + "</reserve_date><reserve_time_start>10:00:00</reserve_time_start>"
                + "<modified>2024-01-01 00:00:00</modified></resource></root>");
        app.launchToTop();

        AlarmManager alarms = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 20);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        assertEquals(day.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);

        // the user has left the app when the alarm goes off
        app.controller.pause().stop();
        shadowOf(app.context).clearNextStartedActivities();
        shadowOf(alarms).fireAlarm(alarm);
        NotificationManager nm = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitFor("notice", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.context.getString(jp.gartador.bacchus.R.string.notice_mes), n.extras.getString(Notification.EXTRA_TEXT));
        Intent alert = shadowOf(app.context).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        app.controller.start().resume();
    }
}
