/*
 * Relays a broadcast whose "reciever" extra equals "reciever" to SleepAlertDialogActivity, copying
 * the message, app name, app id and the news, coupon, ticket and history ids unchanged into a new
 * activity intent. Broadcasts without that marker are ignored.
 */
package jp.gartador.bacchus.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlertBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent i) {

        String reciever = i.getStringExtra("reciever");
        // The null check comes first, so a broadcast that lacks the extra is dropped.
        if( reciever != null && reciever.equals("reciever") ) {

            String message = i.getStringExtra("message");
            String appName = i.getStringExtra("app_name");
            String appId = i.getStringExtra("app_id");
            String newsId = i.getStringExtra("news_id");
            String couponsId = i.getStringExtra("coupons_id");
            String ticketsId = i.getStringExtra("tickets_id");
            String historiesId = i.getStringExtra("histories_id");

            Intent intent = new Intent( context, SleepAlertDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required because the activity is started from a receiver's Context,
            // which has no activity task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // SleepAlertDialogActivity.onNewIntent checks for the type "notification" before it
            // shows a dialog.
            intent.setType("notification");
            intent.putExtra("message", message);
            intent.putExtra("app_name", appName);
            intent.putExtra("app_id", appId);
            intent.putExtra("news_id", newsId);
            intent.putExtra("coupons_id", couponsId);
            intent.putExtra("tickets_id", ticketsId);
            intent.putExtra("histories_id", historiesId);
            context.startActivity(intent);
        }
    }
}
