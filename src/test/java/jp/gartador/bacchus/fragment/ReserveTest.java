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

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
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

/** Make a reservation from the history calendar and get the reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {
    private AppHarness app;
    /** The day of the reservation the member has already made. */
    private final LocalDate booked = LocalDate.now().plusDays(2);

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("menu_navigation", "HISTORY,,history");
        app.common(ScreenSteps.HISTORY);
        app.common("ja/history/add_event_pic", "ja/history/reserve_event_add",
                "ja/history/reserve_event_add_cell", "ja/history/reserve_event_remove");
        app.seedApp.getJSONArray("members").getJSONObject(0).put("reserves", new JSONArray().put(new JSONObject().put("id", 1)
                .put("author", "user").put("content", "Cut").put("reserve_date", booked.toString())
                .put("reserve_time_start", "10:00:00").put("modified", "2020-01-01 00:00:00")));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The user picks a day of next month in the calendar, taps "reserve", enters 18:00-20:00 and a
     * note, and saves: the server gets the reservation, and a reminder is set for 20:00 the day
     * before it, beside the reminder of the reservation the member already had.
     */
    @Test
    public void userReservesAndGetsReminder() {
        save(openForm(1));

        // saved: the list is reloaded and the form closes, back to the calendar
        app.waitFor("form closed", () -> app.fragment("fragment_reserve") == null);
        ScreenSteps.screen(app, "fragment_history");
        String sent = ScreenSteps.sent(app, "reserve_add_request");
        Matcher m = Pattern.compile("^&year=(\\d+)&month=(\\d+)&date=(\\d+)&start=18:00&end=20:00&content=Table for two$").matcher(sent);
        assertTrue(sent, m.find());
        assertEquals("/reserve_add_request/apps_id/" + AppHarness.APP_ID, app.api.last("reserve_add_request").getPath());

        LocalDate made = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        assertEquals(List.of(reminder(booked), reminder(made)), reminders());
    }

    /** A day already past can't be reserved: the server refuses, the user is told, and no reminder is added. */
    @Test
    public void pastDayIsRefused() {
        save(openForm(0));
        ScreenSteps.dialog(app, app.context.getString(R.string.dialog_regist_error));
        assertEquals(List.of(reminder(booked)), reminders());
    }

    /** The booked day tapped twice is unselected again: "reserve" opens a new reservation, not the booked one. */
    @Test
    public void unselectedDayOpensNewReservation() {
        RootActivityImpl activity = app.launchToTop();
        ScreenSteps.tapFooter(app, R.id.menu_frame);
        HistoryFragment history = (HistoryFragment) ScreenSteps.screen(app, "fragment_history");
        app.waitFor("calendar", () -> history.backgroundView != null);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        int index = first.getDayOfWeek().getValue() % 7 + (int) ChronoUnit.DAYS.between(first, booked);
        tapDay(activity, history, index);
        tapDay(activity, history, index);
        ScreenSteps.views(history.getView(), ImageButton.class).get(2).performClick(); // reserve
        ReserveAddFragment form = (ReserveAddFragment) ScreenSteps.screen(app, "fragment_reserve");
        assertEquals("", form.contentEdit.getText().toString());
    }

    /** Touches the calendar's day cell of this index (row by row from the top left, 7 a row). */
    private static void tapDay(RootActivityImpl activity, HistoryFragment history, int index) {
        float cell = activity.getTouchX() / 7;
        long t = SystemClock.uptimeMillis();
        history.backgroundView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (index % 7 + 0.5f) * cell,
                125 * activity.getAccelY() * activity.getAccelX() + (index / 7 + 0.5f) * cell, 0));
    }

    /** The end time is optional: a reservation with a start time only is saved, with no end sent. */
    @Test
    public void reservationWithoutEndIsSaved() {
        ReserveAddFragment form = openForm(1);
        form.contentEdit.setText("Table for two");
        pickTime(ScreenSteps.views(form.getView(), Button.class).get(0), 18);
        ScreenSteps.views(form.getView(), ImageButton.class).get(0).performClick();

        app.waitFor("form closed", () -> app.fragment("fragment_reserve") == null);
        String sent = ScreenSteps.sent(app, "reserve_add_request");
        assertTrue(sent, sent.endsWith("&start=18:00&content=Table for two"));
    }

    /** 20:00 the day before, in seconds. */
    private static long reminder(LocalDate day) {
        return day.minusDays(1).atTime(20, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The times of the reminder alarms set, in seconds, in order; each wakes the device at its time. */
    private List<Long> reminders() {
        List<Long> times = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertEquals(ReceiveActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertTrue("wakeup alarm at the exact time", alarm.type == AlarmManager.RTC_WAKEUP && alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
            times.add(alarm.triggerAtTime / 1000);
        }
        Collections.sort(times);
        return times;
    }

    /** History tab, the month before (button 0) or after (1), the 3rd row's Wednesday, "reserve". */
    private ReserveAddFragment openForm(int month) {
        RootActivityImpl activity = app.launchToTop();
        ScreenSteps.tapFooter(app, R.id.menu_frame);
        HistoryFragment history = (HistoryFragment) ScreenSteps.screen(app, "fragment_history");
        app.waitFor("calendar", () -> history.backgroundView != null);
        List<ImageButton> buttons = ScreenSteps.views(history.getView(), ImageButton.class); // back, next, reserve, timeline
        buttons.get(month).performClick();
        float cell = activity.getTouchX() / 7;
        long t = SystemClock.uptimeMillis();
        history.backgroundView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 3.5f * cell,
                125 * activity.getAccelY() * activity.getAccelX() + 2.5f * cell, 0));
        buttons.get(2).performClick();
        return (ReserveAddFragment) ScreenSteps.screen(app, "fragment_reserve");
    }

    private void save(ReserveAddFragment form) {
        form.contentEdit.setText("Table for two");
        List<Button> times = ScreenSteps.views(form.getView(), Button.class); // start, end
        pickTime(times.get(0), 18);
        pickTime(times.get(1), 20);
        ScreenSteps.views(form.getView(), ImageButton.class).get(0).performClick();
    }

    private static void pickTime(Button row, int hour) {
        row.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
