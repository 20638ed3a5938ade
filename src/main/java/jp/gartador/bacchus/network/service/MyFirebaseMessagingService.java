/*
 * Receives Firebase Cloud Messaging data messages and keeps the stored registration token current.
 * A data message is dropped unless the shop list in SessionPrefs is empty or names its app id. On
 * Android 8.0 and later it becomes an AlertJobService job. Below that, a notification is posted
 * and a sleep broadcast is sent inside the app. The tap intent and heading text are built before
 * the version check. A new token is saved through SessionPrefs and then announced with a
 * package-scoped broadcast on RootActivityImpl's action.
 */
package jp.gartador.bacchus.network.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both fields are assigned and read only within a single pre-8.0 onMessageReceived call.
     */
    private Notification notification;
    private NotificationManager notificationManager;

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }

    // メッセージを受け取った時
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Only the data payload is read. Any key the sender omits comes back as null from the map,
        // so the fields below can be null.
        Map<String, String> data = message.getData();

        try {
            String app_name = data.get("apps_name");
            String app_id = data.get("apps_id");
            String messageBody = data.get("message");
            String push_messages_id = data.get("push_messages_id");
            String news_id = data.get("news_id");
            String coupons_id = data.get("coupons_id");
            String ticket_id = data.get("tickets_id");
            String histories_id = data.get("histories_id");

            SessionPrefs sessionPrefs = SessionPrefs.getInstance(getApplicationContext());
            sessionPrefs.setStartActivitySuccess(true);

            boolean shouldNotify = true;
//マイショップがから登録で無い場合
            String arrayShop = SessionPrefs.getInstance(this).getArrayShop();
            // An empty shop list passes every app. Otherwise the stored string must contain
            // "APP_ID": followed directly by the id. For example, "APP_ID":7 matches app_id "7",
            // while a quoted "APP_ID":"7" does not.
            if ((arrayShop.isEmpty() || arrayShop.contains("\"APP_ID\":" + app_id))) {
                shouldNotify = true;
            } else {
                shouldNotify = false;
            }

            if (shouldNotify) {
                Resources resource = getResources();
                String title = resource.getString(R.string.dialog_notification_title);
                String btnClose = resource.getString(R.string.dialog_button_close);

                // 通知タップ時のアクションを設定する
                Intent notifyIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifyIntent.setType("notification");
                notifyIntent.putExtra("app_name", app_name);
                notifyIntent.putExtra("app_id", app_id);
                notifyIntent.putExtra("title", title);
                notifyIntent.putExtra("button", btnClose);
                notifyIntent.putExtra("message", messageBody);
                // push_messages_id goes into the tap intent even when null. The job extras below
                // skip it when it is null or empty.
                notifyIntent.putExtra("push_messages_id", push_messages_id);
                notifyIntent.putExtra("news_id", news_id);
                notifyIntent.putExtra("coupons_id", coupons_id);
                notifyIntent.putExtra("tickets_id", ticket_id);
                notifyIntent.putExtra("histories_id", histories_id);

                // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose
                // extras each message overwrites.
                PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Resources res = getResources();
                String lang = SessionPrefs.getInstance(this).getLanguage(app_id);
                String notification_msg = "";
                // Substring checks run in order: "vi" gives the app name alone, "en" gives "from",
                // a space and the name, and anything else gives the name with "from" after it.
                if (lang.contains("vi")) {
                    notification_msg = res.getString(R.string.app_name);
                } else if (lang.contains("en")) {
                    notification_msg = res.getString(R.string.from) + " " + res.getString(R.string.app_name);
                } else {
                    notification_msg = res.getString(R.string.app_name) + res.getString(R.string.from);
                }
                String tickerStr = notification_msg + res.getString(R.string.dialog_notification_title);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android8.0以上はJobServiceを使ってスリープカーテンを表示
                    PersistableBundle extras = new PersistableBundle();
                    extras.putString("message", messageBody);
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
                    // All schedulers use job id 100000, so scheduling again replaces a job that
                    // has not run yet. It waits at least 5000 ms for an unmetered network and an
                    // idle device, and runs at the 60000 ms deadline regardless.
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
                    
                    Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131689472");
                    final Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                            .setContentIntent(notifyPendingIntent)
                            // 通知アイコン（スモール）
                            .setSmallIcon(getNotificationIcon())
                            .setTicker(tickerStr)
                            .setContentTitle(notification_msg)
                            .setContentText("[" + app_name + "]" + messageBody)
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setSound(soundUri, AudioManager.STREAM_NOTIFICATION);

                    // The pattern is in milliseconds, alternating off and on: 0, 100, 300, 1000.
                    long[] vibrate = {0, 100, 300, 1000};
                    notification = builder.build();
                    notification.vibrate = vibrate;
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The fixed id makes each push replace the previous notification instead of
                    // stacking.
                    notificationManager.notify(R.string.app_name, notification);

                    // This broadcast has no target class, so any receiver in this app filtering on
                    // the ".sleep.recieve" action gets it. setPackage keeps it inside the app.
                    Intent sleepIntent = new Intent();
                    sleepIntent.putExtra("reciever", "reciever");
                    sleepIntent.putExtra("message", messageBody);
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

        }
    }

    /**
     * The broadcast carries no extras, so a receiver has to read the token from SessionPrefs. That
     * is why onNewToken stores the token before calling this method.
     */
    private void sendBroadcastAction(String token) {
        Intent intent = new Intent();
        intent.setAction(RootActivityImpl.broadcastAction);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // トークンが更新された時
    @Override
    public void onNewToken(String s) {

        // トークン情報を保存する
        SessionPrefs sessionPrefs = SessionPrefs.getInstance(getApplicationContext());
        // The token is saved first, so it is already readable by the time the broadcast below
        // reaches RootActivityImpl's receiver.
        sessionPrefs.setDeviceFcm(s);

        sendBroadcastAction(s);
    }
}
