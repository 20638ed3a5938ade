/*
 * Handles a beacon message delivered as an intent, with IntentService running onHandleIntent on a
 * worker thread one intent at a time. It posts a status-bar notification whose tap opens
 * RootActivityImpl with the message. It then broadcasts the message and UUID under the action
 * formed from the package name plus ".ibeacon.recieve". Last, it calls
 * NotificationWakeReceiver.completeWakefulIntent on the incoming intent.
 */
package jp.gartador.bacchus.beacon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.network.service.NotificationWakeReceiver;

/** 通知受信後の通知領域に通知本文を表示 */
public class iBeaconIntentService extends IntentService {

    private Notification notification;
    private NotificationManager notificationManager;

    public iBeaconIntentService() {
        super("GcmSleepIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        String uuid = extras.getString("UUID");

        final Resources resources = getResources();
        final String activityTitle = resources.getString(R.string.dialog_notification_title);
        final String activityButton = resources.getString(R.string.dialog_button_close);

        // 通知受信時の遷移先
        Intent activityIntent = new Intent(getApplicationContext(),
                RootActivityImpl.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "notification" type marks the intent for RootActivityImpl, which receives the title,
        // the button text and the message but not the UUID.
        activityIntent.setType("notification");
        activityIntent.putExtra("title", activityTitle);
        activityIntent.putExtra("button", activityButton);
        activityIntent.putExtra("message", message);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification replaces the extras behind the tap action of the previous one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = resources.getString(R.string.app_name) + getString(R.string.from);
        String tickerText = title + getString(R.string.dialog_notification_title);

        // Notificationに設定するアラーム音の定義
        Uri uri = Uri.parse("android.resource://"
                + getApplicationContext().getPackageName() + "/2131689472");

        // Notification（通知領域に表示されるメッセージ）の設定
        notification = new Notification.Builder(getApplicationContext())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.info_icon)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setSound(uri)
                .setOngoing(false).build();

        // バイブレーションとLED
        notification.vibrate = new long[]{0, 100, 300, 1000};
        // The vibrate array gives alternating off and on durations in milliseconds: wait 0,
        // vibrate 100, pause 300, vibrate 1000.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // R.string.app_name serves as the notification id, so each message replaces the previous
        // notification instead of adding another.
        notificationManager.notify(R.string.app_name, notification);


        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("message", message);
        broadcastIntent.putExtra("UUID", uuid);
        String action = getPackageName() + ".ibeacon.recieve";
        broadcastIntent.setAction(action);


        sendBroadcast(broadcastIntent);
        // Called only after the notification and the broadcast have been sent.
        NotificationWakeReceiver.completeWakefulIntent(intent);
    }
}
