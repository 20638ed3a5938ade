/*
 * Turns a scheduled push alert into a visible notification and a dialog, on Android 8.0 and later.
 * The job's extras are filled in by the message services in this package, and the keys written
 * there must match the ones read here, including "tickets_id" and the optional "push_messages_id".
 * onStartJob starts a worker thread and returns at once. That thread builds a tap intent for
 * RootActivityImpl, creates the notification channel, posts the notification, starts
 * SleepAlertDialogActivity and then calls jobFinished without asking for a reschedule.
 */
package jp.gartador.bacchus.network.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class AlertJobService extends JobService {

    /**
     * The small icon depends on platform level: Lollipop and later get the "transfer" drawable,
     * older versions get the plain one.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        // onStartJob runs on the main thread, so the work moves to its own thread. Returning true
        // below keeps the job active until this thread calls jobFinished.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                String message, app_name, app_id, news_id, coupons_id, ticket_id,
                        histories_id, push_messages_id;
                // 受け取ったデータをExtrasから取得する
                PersistableBundle bundle = params.getExtras();
                message =  bundle.getString("message");
                app_name = bundle.getString("app_name");
                app_id = bundle.getString("app_id");
                news_id = bundle.getString("news_id");
                coupons_id = bundle.getString("coupons_id");
                ticket_id = bundle.getString("tickets_id");
                histories_id = bundle.getString("histories_id");
                // Schedulers put push_messages_id in the extras only when it is non-empty. A
                // missing key becomes "" here, and the length check further down then keeps it out
                // of the tap intent.
                if(bundle.containsKey("push_messages_id")) {
                    push_messages_id = bundle.getString("push_messages_id");
                } else {
                    push_messages_id = "";
                }

                SessionPrefs sessionPrefs = SessionPrefs.getInstance(getApplicationContext());
                sessionPrefs.setStartActivitySuccess(true);
                Resources resource = getResources();
                String title = resource.getString(R.string.dialog_notification_title);
                String btnClose = resource.getString(R.string.dialog_button_close);

                // 通知タップ時のアクションを設定する
                Intent notifyIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings
                // an existing RootActivityImpl instance to the top instead of stacking another one
                // above it.
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifyIntent.setType("notification");
                notifyIntent.putExtra("title", title);
                notifyIntent.putExtra("app_name", app_name);
                notifyIntent.putExtra("app_id", app_id);
                notifyIntent.putExtra("button", btnClose);
                notifyIntent.putExtra("message", message);
                if(push_messages_id != null && push_messages_id.length() > 0) {
                    notifyIntent.putExtra("push_messages_id", push_messages_id);
                }

                notifyIntent.putExtra("news_id", news_id);
                notifyIntent.putExtra("coupons_id", coupons_id);
                notifyIntent.putExtra("tickets_id", ticket_id);
                notifyIntent.putExtra("histories_id", histories_id);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alert
                // and overwrites its extras. A tap therefore always opens with the latest alert's
                // data.
                PendingIntent notifyPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Resources res = getResources();
                String lang = SessionPrefs.getInstance(getApplicationContext()).getLanguage(app_id);
                String notification_msg = "";
                // contains is a substring test and the checks run in order. "vi" gives the app
                // name alone. A value such as "en-US" gives the "from" string, a space and the app
                // name. Anything else puts the "from" string directly after the name, with no
                // space.
                if(lang.contains("vi")) {
                    notification_msg = res.getString(R.string.app_name);
                } else if(lang.contains("en")) {
                    notification_msg = res.getString(R.string.from) + " " + res.getString(R.string.app_name);
                } else {
                    notification_msg = res.getString(R.string.app_name) + res.getString(R.string.from);
                }
                String tickerStr = notification_msg + res.getString(R.string.dialog_notification_title);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131689472");

                String channelId = getPackageName() + ".Notification";
                // The channel id is the same on every run. Once the channel exists, the system
                // keeps the user-visible settings it was first created with, such as sound and
                // importance, so editing them here does not change an installed channel.
                NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(getPackageName());
                channel.enableLights(true);
                channel.setSound(soundUri, null);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);

                Notification notification = new Notification.Builder(getApplicationContext())
                        .setContentIntent(notifyPendingIntent)
                        // 通知アイコン（スモール）
                        .setSmallIcon(getNotificationIcon())
                        .setTicker(tickerStr)
                        .setContentTitle(notification_msg)
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false)
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        .build();

                // The pattern alternates off and on times in milliseconds: wait 0, vibrate 100,
                // pause 300, then vibrate 1000.
                long[] vibrate = {0, 100, 300, 1000};
                notification.vibrate = vibrate;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                // The notification id is fixed, so each new alert replaces the one already shown
                // rather than adding a second.
                notificationManager.notify(R.string.app_name, notification);

                // The dialog gets the same content ids as the tap intent, but not the title, the
                // button text or push_messages_id.
                Intent alertDialogIntent = new Intent(getApplicationContext(), SleepAlertDialogActivity.class);
                alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alertDialogIntent.setType("notification");
                alertDialogIntent.putExtra("message", message);
                alertDialogIntent.putExtra("app_name", app_name);
                alertDialogIntent.putExtra("app_id", app_id);
                alertDialogIntent.putExtra("news_id", news_id);
                alertDialogIntent.putExtra("coupons_id", coupons_id);
                alertDialogIntent.putExtra("tickets_id", ticket_id);
                alertDialogIntent.putExtra("histories_id", histories_id);

                startActivity(alertDialogIntent);

                // false means the job is not rescheduled, so each scheduled alert is shown once.
                jobFinished(params, false);
                return;
            }
        });

        t.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        //処理キャンセル時に呼ばれる、処理完了を通知する
        jobFinished(params, /* wantsReshedule = */false);
        // Returning false tells the scheduler not to retry a stopped job.
        return false;
    }
}
