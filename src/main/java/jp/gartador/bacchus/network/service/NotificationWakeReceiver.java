/*
 * Wakes the screen and hands each incoming intent to one of three services through
 * startWakefulService, which keeps the device awake while the service launches. On Android O and
 * later it first registers a default-importance notification channel. The static flag
 * RootActivityImpl.beaconActive chooses the target. When the flag is true the intent goes to
 * GcmIntentService. When it is false and the action equals this class's name, the intent goes to
 * iBeaconIntentService. Otherwise it goes to GcmSleepIntentService. For ordered broadcasts the
 * beacon route reports RESULT_CANCELED and the other two routes report RESULT_OK.
 */
package jp.gartador.bacchus.network.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.beacon.service.iBeaconIntentService;

public class NotificationWakeReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{

            //oreo対応+++
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ){
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id is the package name plus ".Notification", so package "a.b" gives
                // "a.b.Notification". Running this on every broadcast does not add duplicate
                // channels, because creating a channel with an existing id does not make a second
                // one.
                String channelID = context.getPackageName() + "." + "Notification";
                NotificationChannel channel;
                channel = new NotificationChannel(channelID, "Notice", NotificationManager.IMPORTANCE_DEFAULT );
                notificationManager.createNotificationChannel( channel );
            }
            //oreo対応---

            //　スクリーンをON
            PowerManager pm = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. ON_AFTER_RELEASE
            // keeps it lit briefly after the 1500 ms timeout releases the lock.
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"PalletBiz");
            // 1.5秒間画面点灯
            wl.acquire(1500);

            if (RootActivityImpl.beaconActive) {
                // Explicitly specify that GcmIntentService will handle the intent.
                ComponentName comp = new ComponentName(context.getPackageName(),
                        GcmIntentService.class.getName());
                // Start the service, keeping the device awake while it is launching.
                startWakefulService(context, (intent.setComponent(comp)));
                // The result code is set only for ordered broadcasts, the only kind where a result
                // reaches the sender or later receivers.
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }
            }
            else if( NotificationWakeReceiver.class.getName().equals(intent.getAction()) && !RootActivityImpl.beaconActive ) {
                ComponentName comp = new ComponentName(context.getPackageName(),
                        iBeaconIntentService.class.getName());
                startWakefulService(context, (intent.setComponent(comp)));

                if (isOrderedBroadcast()) {
                    // The beacon route reports RESULT_CANCELED, while both Gcm routes report
                    // RESULT_OK.
                    setResultCode(Activity.RESULT_CANCELED);
                }
            } else {
                // Explicitly specify that GcmSleepIntentService will handle the intent.
                ComponentName comp = new ComponentName(context.getPackageName(),
                        GcmSleepIntentService.class.getName());
                // Start the service, keeping the device awake while it is launching.
                startWakefulService(context, (intent.setComponent(comp)));
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }
            }
        }catch(Exception e)
        {

        }
    }
}
