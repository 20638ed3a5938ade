package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.ReceiveActivity;
import jp.gartador.bacchus.testing.AppHarness;

/** J14: make a reservation from the history calendar and get the reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class J14ReserveTest {
    private AppHarness app;
    /** The user's reservations as the server holds them. */
    private final List<String> reserves = new CopyOnWriteArrayList<>();
    private String addAnswer = "<root><result>ok</result></root>";

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("menu_navigation", "HISTORY,,history");
        G3.common(app, G3.HISTORY, "ja/history/add_event_pic", "ja/history/reserve_event_add",
                "ja/history/reserve_event_add_cell", "ja/history/reserve_event_remove");
        app.api.on("reserve_request", r -> new MockResponse().setBody("<root>" + String.join("", reserves) + "</root>"));
        app.api.on("reserve_add_request", r -> {
            Matcher m = Pattern.compile("year=(\\d+)&month=(\\d+)&date=(\\d+)&start=([\\d:]+)&end=([\\d:]+)&content=(.*)")
                    .matcher(r.getBody().clone().readUtf8());
            if (m.find() && addAnswer.contains("ok")) {
                reserves.add(String.format("<resource><id>%d</id><content>%s</content><author>user</author>"
                        + "<reserve_date>%s-%02d-%02d</reserve_date><reserve_time_start>%s:00</reserve_time_start>"
                        + "<reserve_time_end>%s:00</reserve_time_end></resource>", reserves.size() + 1, m.group(6),
                        m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4), m.group(5)));
            }
            return new MockResponse().setBody(addAnswer);
        });
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The user picks a day of next month in the calendar, taps "reserve", enters 18:00-20:00 and a
     * note, and saves: the server gets the reservation and a reminder is set for 20:00 the day before.
     */
    @Test
    public void userReservesAndGetsReminder() {
        ReserveAddFragment form = openForm();
        save(form);

        // saved: the list is reloaded and the form closes, back to the calendar
        app.waitFor("form closed", () -> app.fragment("fragment_reserve") == null);
        G3.screen(app, "fragment_history");
        assertEquals(1, reserves.size());
        String sent = G3.sent(app, "reserve_add_request");
        Matcher m = Pattern.compile("^&year=(\\d+)&month=(\\d+)&date=(\\d+)&start=18:00&end=20:00&content=Table for two$").matcher(sent);
        assertTrue(sent, m.find());
        assertEquals("/reserve_add_request/apps_id/" + AppHarness.APP_ID, app.api.last("reserve_add_request").getPath());

        Calendar remind = Calendar.getInstance();
        remind.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)) - 1, 20, 0, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.controller.get().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(remind.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        assertEquals(ReceiveActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** The server refuses the reservation: the user is told and no reminder is set. */
    @Test
    public void refusedReservationShowsError() {
        addAnswer = "<root/>";
        save(openForm());
        G3.dialog(app, app.context.getString(R.string.dialog_regist_error));
        assertEquals(0, shadowOf((AlarmManager) app.controller.get().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    /** History tab, next month, the 3rd row's Wednesday, "reserve". */
    private ReserveAddFragment openForm() {
        RootActivityImpl activity = app.launchToTop();
        G3.tapFooter(app, R.id.menu_frame);
        HistoryFragment history = (HistoryFragment) G3.screen(app, "fragment_history");
        app.waitFor("calendar", () -> history.backgroundView != null);
        List<ImageButton> buttons = G3.views(history.getView(), ImageButton.class); // back, next, reserve, timeline
        buttons.get(1).performClick();
        float cell = activity.getTouchX() / 7;
        long t = SystemClock.uptimeMillis();
        history.backgroundView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 3.5f * cell,
                125 * activity.getAccelY() * activity.getAccelX() + 2.5f * cell, 0));
        buttons.get(2).performClick();
        return (ReserveAddFragment) G3.screen(app, "fragment_reserve");
    }

    private void save(ReserveAddFragment form) {
        form.contentEdit.setText("Table for two");
        List<Button> times = G3.views(form.getView(), Button.class); // start, end
        pickTime(times.get(0), 18);
        pickTime(times.get(1), 20);
        G3.views(form.getView(), ImageButton.class).get(0).performClick();
    }

    private static void pickTime(Button row, int hour) {
        row.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
