/*
 * Handles a push delivered as an intent; IntentService runs onHandleIntent on its worker thread.
 * The payload arrives under "apps_name" and "apps_id" and is passed on as "app_name" and "app_id".
 * The message is dropped unless the shop list in SessionPrefs is empty or names its app id. On
 * Android 8.0 and later the data is handed to AlertJobService as a job. Below that, the
 * notification is posted here and a broadcast is sent inside the app. Exceptions are swallowed,
 * and the finally block passes the intent to NotificationWakeReceiver.completeWakefulIntent on
 * every path.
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class GcmIntentService  extends IntentService {

    /**
     * Both fields are set and read only inside the pre-8.0 branch of a single onHandleIntent call.
     */
    private NotificationManager notificationManager;
    private Notification notification;
    private MediaPlayer mediaPlayer = null;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            Bundle bundle = intent.getExtras();

            // If the intent has no extras, bundle is null. The resulting exception is caught below
            // and nothing is shown.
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

            boolean shouldNotify = true;
//マイショップがから登録で無い場合
            String arrayShop = SessionPrefs.getInstance(this).getArrayShop();
            // An empty shop list lets every app through. Otherwise the stored string must contain
            // "APP_ID": followed directly by the id. For example, app_id "42" passes when the
            // string holds "APP_ID":42, but a quoted value "APP_ID":"42" does not match. A null
            // app_id is searched as "APP_ID":null.
            if((arrayShop.isEmpty() || arrayShop.contains("\"APP_ID\":" + app_id))) {
                shouldNotify = true;
            } else {
                shouldNotify = false;
            }

            if(shouldNotify) {

                Resources resource = getResources();
                String title = resource.getString(R.string.dialog_notification_title);
                String btnClose = resource.getString(R.string.dialog_button_close);

                // On Android 8.0 and later, nothing is shown here; display is left to the
                // scheduled AlertJobService.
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
                    // Every scheduler in this package uses job id 100000, so a new alert scheduled
                    // before the previous job runs replaces that job. The job starts no sooner
                    // than 5000 ms after scheduling. It waits for an unmetered network and an idle
                    // device, but after 60000 ms the override deadline lets it run anyway.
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
                    // Android7.1.1以下の場合は通知を直接表示する
                    // 通知タップ時のアクションを設定する
                    Intent notifyIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notifyIntent.setType("notification");
                    notifyIntent.putExtra("app_name", app_name);
                    notifyIntent.putExtra("app_id", app_id);
                    notifyIntent.putExtra("title", title);
                    notifyIntent.putExtra("button", btnClose);
                    notifyIntent.putExtra("message", message);
                    // Unlike the job path, push_messages_id is added here even when it is null or
                    // empty.
                    notifyIntent.putExtra("push_messages_id", push_messages_id);
                    notifyIntent.putExtra("news_id", news_id);
                    notifyIntent.putExtra("coupons_id", coupons_id);
                    notifyIntent.putExtra("tickets_id", ticket_id);
                    notifyIntent.putExtra("histories_id", histories_id);
                    // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras
                    // are overwritten by each new message.
                    PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Resources res = getResources();
                    String lang = SessionPrefs.getInstance(this).getLanguage(app_id);
                    String notification_msg = "";
                    // This uses the same ordered substring checks on the app's language as
                    // AlertJobService: "vi" first, then "en", then every other value.
                    if (lang.contains("vi")) {
                        notification_msg = res.getString(R.string.app_name);
                    } else if (lang.contains("en")) {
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

                    // The pattern is in milliseconds, off and on alternately: 0 wait, 100 on, 300
                    // off, 1000 on.
                    long[] vibrate = {0, 100, 300, 1000};
                    notification = builder.build();
                    notification.vibrate = vibrate;
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The notification id is fixed, so a newer push replaces the one already on
                    // screen.
                    notificationManager.notify(R.string.app_name, notification);

                    // Receivers registered for the package name plus ".sleep.recieve" get this
                    // broadcast. setPackage keeps delivery inside this app.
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
                    sendBroadcast(sleepIntent);
                }
            }
        } catch (Exception e) {
        } finally {
            // This runs in finally, so it happens after success, after a caught exception, and
            // after an early skip by the shop filter.
            NotificationWakeReceiver.completeWakefulIntent(intent);
        }
    }
}
