/*
 * BroadcastReceiver that reminds the user of reservations with an alarm at 20:00 on the day before
 * each one. setNotification cancels the alarms set earlier, rebuilds the shared static alarmTimes
 * list from RootActivityImpl.reserveInfo through computeNextAlarm and addAlarmTime, and registers
 * an exact wake-up alarm for each future time. When an alarm fires, onReceive posts a
 * notification, wakes the screen briefly and, unless RootActivityImpl.beaconActive is set, opens
 * SleepAlertDialogActivity; a boot-completed broadcast only takes a partial wake lock.
 */
package jp.gartador.bacchus.common.method;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.ReserveInfo;
import jp.gartador.bacchus.network.service.SleepAlertDialogActivity;

public class ReceiveActivity extends BroadcastReceiver {

    static String TAG = "ReceiveActivity";
    /**
     * Filled by addAlarmTime; each entry's index is the request code of its PendingIntent.
     */
    static ArrayList<Long> alarmTimes = new ArrayList<>();

    // 通知のメソッド
    private void showNotification(Context context) {
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY) ;
        // Posts only when the local hour is 20, the hour addAlarmTime schedules, so an alarm
        // delivered after 20:59 shows nothing.
        if(hour != 20){
            return;
        }

        String notificationTitle = context.getString(R.string.app_name) + context.getString(R.string.from);

        String notificationText = context.getString(R.string.notice_mes);
        // 通知をクリックした時に起動するアクティビティ
        Intent notificationIntent = new Intent(context, RootActivityImpl.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // アイコン
        Bitmap notificationIcon = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon);
        // 通知ビルダー クラス
        androidx.core.app.NotificationCompat.Builder notificationBuilder = new
                androidx.core.app.NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setTicker(notificationTitle);
        notificationBuilder.setSmallIcon(R.drawable.info_icon);
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(notificationText);
        // アイコン
        notificationBuilder.setLargeIcon(notificationIcon);
        // 時刻
        notificationBuilder.setWhen(System.currentTimeMillis());
        int defaults = 5;
        notificationBuilder.setDefaults(defaults);
        notificationBuilder.setAutoCancel(true);
        // 通知ビルダーからの通知で、通知マネージャーから登録する場合の処理
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 means each new notification replaces the previous one.
        notificationManager.notify(0,
                notificationBuilder.build());
    }

    /**
     * Sets 20:00:00 on the day before the given date; MILLISECOND is not reset, so the time keeps
     * the current millisecond. For month 5 day 10 this is day 9 of month index 4.
     */
    private static void addAlarmTime(String year, String month, String day) {
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.YEAR, Integer.valueOf(year));
        calendar.set(Calendar.MONTH, Integer.valueOf(month) - 1);
        // Day 1 becomes DAY_OF_MONTH 0, which the lenient Calendar rolls to the last day of the
        // previous month.
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day) - 1);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        alarmTimes.add(calendar.getTimeInMillis());
    }

    public static void setNotification(RootActivityImpl activity) {
        System.out.println("setNotification");
        Intent intent = new Intent(activity, ReceiveActivity.class);
        intent.setAction("ALARM ACTION");

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // Each alarm time has its own PendingIntent, its request code its place in alarmTimes.
        // Removes earlier alarms before new ones are set; their number is kept in the prefs, as
        // alarmTimes is empty again after the process was restarted.
        SharedPreferences prefs = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The larger count covers both this process's list and the count saved by an earlier
        // process.
        int setCount = Math.max(alarmTimes.size(), prefs.getInt("alarmCount", 0));
        for (int i = 0; i < setCount; i++) {
            // cancel matches an alarm by request code and by an Intent with the same action and
            // component, so this rebuilt Intent finds the earlier ones.
            alarmManager.cancel(PendingIntent.getBroadcast(activity, i, intent, 0));
        }

        if(alarmTimes != null && alarmTimes.size() > 0){
            alarmTimes.clear();
            alarmTimes = new ArrayList<>();
        }
        // Called for its side effect of filling alarmTimes.
        computeNextAlarm(activity);

        for (int i = 0; i < alarmTimes.size(); i++) {
            // Past times are skipped but keep their index, so request codes stay equal to list
            // positions.
            if(alarmTimes.get(i) < System.currentTimeMillis())
                continue;
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimes.get(i), PendingIntent.getBroadcast(activity, i, intent, 0));
        }
        // Saves the full size, skipped times included, so the next call cancels every index up to
        // it.
        prefs.edit().putInt("alarmCount", alarmTimes.size()).apply();
    }
    /**
     * Adds an alarm time for each reservation that is not flagged, not authored "manage" and dated
     * after today; reservations today or earlier are skipped.
     */
    private static long computeNextAlarm(RootActivityImpl activity) {
        Calendar calendarN = Calendar.getInstance();
        calendarN.setTimeInMillis(System.currentTimeMillis());
        int nYear = calendarN.get(Calendar.YEAR) ;
        int nMonth = calendarN.get(Calendar.MONTH) + 1;
        int nDay = calendarN.get(Calendar.DAY_OF_MONTH);

        long alarmTime = -1;

        if(RootActivityImpl.reserveInfo.getItems() == null
                || RootActivityImpl.reserveInfo.getItems().isEmpty()
                || RootActivityImpl.reserveInfo.getItems().size() == 0){
            // With no items nothing is added and alarmTimes stays empty.
            return alarmTime;
        }

        // yyyy/MM/dd lets split("/") give year, month and day; Integer.valueOf reads zero-padded
        // parts such as "05" as 5.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateReserve = "";
        for (ReserveInfo.ReserveItem item: RootActivityImpl.reserveInfo.getItems()) {
            if(item.isFlag() || item.getAuthor().equals("manage"))
                continue;
            dateReserve = sdf.format(item.getReserveDate());
            String[] arrReserve = dateReserve.split("/");
            // Compares year, then month, then day: with today the 10th and a reservation on the
            // 12th of the same month, nDay < 12 holds and an alarm is added for the 11th at 20:00;
            // the same day matches no branch and adds nothing.
            if(nYear < Integer.valueOf(arrReserve[0])){
                addAlarmTime(arrReserve[0], arrReserve[1], arrReserve[2]);
            }else if(nYear > Integer.valueOf(arrReserve[0])){
                continue;
            }else{
                if(nMonth < Integer.valueOf(arrReserve[1])){
                    addAlarmTime(arrReserve[0], arrReserve[1], arrReserve[2]);
                }else if(nMonth > Integer.valueOf(arrReserve[1])){
                    continue;
                }else{
                    if(nDay < Integer.valueOf(arrReserve[2])){
                        addAlarmTime(arrReserve[0], arrReserve[1], arrReserve[2]);
                    }else if(nDay > Integer.valueOf(arrReserve[2])){
                        continue;
                    }
                }
            }
        }
        if (calendarN.getTimeInMillis() < System.currentTimeMillis()){
            return -1;
        }
        return calendarN.getTimeInMillis();
    }

    // アラーム時刻を過ぎるとこのメソッドが呼び出される
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz");
            wl.acquire();
        } else {

            showNotification(context);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE, "PalletBiz");
            // Released after 1500 ms; ACQUIRE_CAUSES_WAKEUP turns the screen on and
            // ON_AFTER_RELEASE keeps it lit a little longer after release.
            wl.acquire(1500);
            if(!RootActivityImpl.beaconActive) {
                String notificationText = context.getString(R.string.notice_mes);
                Intent alertDialogIntent = new Intent(context, SleepAlertDialogActivity.class);
                alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK is needed to start an activity from a receiver's context, which is not
                // an activity.
                alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alertDialogIntent.setType("notification");
                // The dialog activity receives the same text as the notification in the "message"
                // extra.
                alertDialogIntent.putExtra("message", notificationText);
                context.startActivity(alertDialogIntent);
            }
        }
    }
}
