/*
 * Posts one low-importance notification that carries a count, so launchers that read notification
 * counts can show it as an icon badge.
 */
package jp.gartador.bacchus.fragment.navbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows the unread count on the app icon. Launchers draw icon badges from notifications, so this
 * posts one silent notification that carries the count.
 */
public class BadgeApi {

    public static void showBadge(Context context, String message, String count) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getPackageName() + ".Badge";
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating it again with the same id on
        // later calls is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Badge", NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        // count must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException before anything is posted.
        Notification notification = builder
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setNumber(Integer.parseInt(count))
                .setAutoCancel(true)
                .build();
        // The id is fixed per package, so each call replaces the previous badge notification
        // instead of adding another.
        notificationManager.notify(channelId.hashCode(), notification);
    }
}
