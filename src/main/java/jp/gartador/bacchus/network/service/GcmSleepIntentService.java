/*
 * Handles the same push payload as GcmIntentService but applies no shop-list filter, so every
 * message is acted on. On Android 8.0 and later the data is scheduled as an AlertJobService job.
 * Below that, an AlertBroadcastReceiver instance is registered on the application context. The
 * service then posts the notification and sends the sleep broadcast explicitly to
 * AlertBroadcastReceiver. Exceptions are not caught, but the finally block still passes the intent
 * to NotificationWakeReceiver.completeWakefulIntent before they propagate.
 */
package jp.gartador.bacchus.network.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class GcmSleepIntentService extends IntentService {

    private NotificationManager notificationManager;
    private Notification notification;
    private MediaPlayer mediaPlayer = null;
    /**
     * The receiver is registered with the application context. For that reason onDestroy
     * unregisters it through the same context.
     */
    private AlertBroadcastReceiver receiver = null;

    public GcmSleepIntentService() {
        super("GcmSleepIntentService");
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws for a receiver that is not currently registered. Such a
        // failure is only logged at debug level and does not interrupt teardown.
        try {
            if(receiver != null) {
                getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Log.d(GcmSleepIntentService.class.getSimpleName(), "Unregister broadcast error");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
        // With no extras, bundle is null. The exception that follows is not caught in this method;
        // it leaves after the finally block runs.
        Bundle bundle = intent.getExtras();

        String app_name = bundle.getString("apps_name");
        String app_id = bundle.getString("apps_id");
        String message = bundle.getString("message");
        String push_messages_id = bundle.getString("push_messages_id");
        String news_id = bundle.getString("news_id");
        String coupons_id = bundle.getString("coupons_id");
        String ticket_id = bundle.getString("tickets_id");
        String histories_id = bundle.getString("histories_id");

        SessionPrefs sessionPrefs = SessionPrefs.getInstance(getApplicationContext());
        sessionPrefs.setStartActivitySuccess(true);

        Resources resource = getResources();
        String title = resource.getString(R.string.dialog_notification_title);
        String btnClose = resource.getString(R.string.dialog_button_close);

        // On Android 8.0 and later, nothing is registered or shown here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android8.0以上はJobServiceを使ってスリープカーテンを表示
            PersistableBundle extras = new PersistableBundle();
            extras.putString("message", message);
            extras.putString("app_name", app_name);
            extras.putString("app_id", app_id);
            extras.putString("news_id", news_id);
            extras.putString("coupons_id", coupons_id);
            extras.putString("tickets_id", ticket_id);
            extras.putString("histories_id", histories_id);
            if (push_messages_id != null && push_messages_id.length() > 0) {
                extras.putString("push_messages_id", push_messages_id);
            }
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            // Job id 100000 is shared with the other schedulers, so a pending job is replaced by
            // the newest alert. The job runs no sooner than 5000 ms after scheduling and no later
            // than 60000 ms, even if the unmetered-network and idle constraints are still unmet.
            JobInfo.Builder builder = new JobInfo.Builder(100000,
                    new ComponentName(this, AlertJobService.class))
                    .setMinimumLatency(5000)
                    .setOverrideDeadline(60000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresDeviceIdle(true)
                    .setExtras(extras)
                    .setRequiresCharging(false);
            jobScheduler.schedule(builder.build());
        } else {
            // This is the same action string the broadcast below is given. Both come from this
            // app's package name.
            String actionStr = getApplicationContext().getPackageName() + ".sleep.recieve";
            IntentFilter filter = new IntentFilter(actionStr);
            // The instance is created at most once per service object, but registration repeats
            // for each pre-8.0 intent.
            if (receiver == null) {
                receiver = new AlertBroadcastReceiver();
            }
            // The broadcast below names AlertBroadcastReceiver, so the receiver the manifest
            // declares gets it, not this registered one: onDestroy unregisters this one as soon as
            // this method returns, which can be before a broadcast reaches it.
            getApplicationContext().registerReceiver(receiver, filter);

            // 通知タップ時のアクションを設定する
            Intent notifyIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyIntent.setType("notification");
            notifyIntent.putExtra("title", title);
            notifyIntent.putExtra("app_name", app_name);
            notifyIntent.putExtra("app_id", app_id);
            notifyIntent.putExtra("button", btnClose);
            notifyIntent.putExtra("message", message);
            // push_messages_id is added even when null, unlike the job extras.
            notifyIntent.putExtra("push_messages_id", push_messages_id);
            notifyIntent.putExtra("news_id", news_id);
            notifyIntent.putExtra("coupons_id", coupons_id);
            notifyIntent.putExtra("tickets_id", ticket_id);
            notifyIntent.putExtra("histories_id", histories_id);

            // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent among all messages
            // and overwrites its extras with the newest.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Resources res = getResources();
            String lang = SessionPrefs.getInstance(this).getLanguage(app_id);
            String notification_msg = "";
            // These are ordered substring checks: "vi" gives the name alone, "en" gives the "from"
            // string, a space and the name, and any other value gives the name followed directly
            // by "from".
            if(lang.contains("vi")) {
                notification_msg = res.getString(R.string.app_name);
            } else if(lang.contains("en")) {
                notification_msg = res.getString(R.string.from) + " " + res.getString(R.string.app_name);
            } else {
                notification_msg = res.getString(R.string.app_name) + res.getString(R.string.from);
            }
            String tickerStr = notification_msg + res.getString(R.string.dialog_notification_title);

            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131689472");

            final Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                    .setContentIntent(notifyPendingIntent)
                    // 通知アイコン（スモール）
                    .setSmallIcon(getNotificationIcon())
                    .setTicker(tickerStr)
                    .setContentTitle(notification_msg)
                    .setContentText("[" + app_name + "]" + message)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setSound(soundUri, AudioManager.STREAM_NOTIFICATION);

            // The durations are in milliseconds, alternating off and on: 0, 100, 300, 1000.
            long[] vibrate = {0, 100, 300, 1000};
            notification = builder.build();
            notification.vibrate = vibrate;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id replaces any earlier notification from these services.
            notificationManager.notify(R.string.app_name, notification);

            Intent sleepIntent = new Intent();
            sleepIntent.putExtra("reciever", "reciever");
            sleepIntent.putExtra("message", message);
            sleepIntent.putExtra("app_name", app_name);
            sleepIntent.putExtra("app_id", app_id);
            sleepIntent.putExtra("news_id", news_id);
            sleepIntent.putExtra("coupons_id", coupons_id);
            sleepIntent.putExtra("tickets_id", ticket_id);
            sleepIntent.putExtra("histories_id", histories_id);
            sleepIntent.setAction(getPackageName() + ".sleep.recieve");
            sleepIntent.setPackage(getPackageName());
            // setClass makes the broadcast explicit, so it goes to the AlertBroadcastReceiver
            // component whatever the action filter says.
            sleepIntent.setClass(getApplicationContext(), AlertBroadcastReceiver.class);
            sendBroadcast(sleepIntent);
        }
        } finally {
            // This runs whether handling succeeds or throws.
            NotificationWakeReceiver.completeWakefulIntent(intent);
        }
    }
}
