/*
 * Turns a beacon broadcast into a foreground dialog. It copies the "message" and "UUID" extras
 * into an intent for iBeaconAlertDialogActivity, under the lowercase key "uuid" that the activity
 * reads, and starts it.
 */
package jp.gartador.bacchus.beacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Bluetoothアラート */
public class BeaconAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String uuid = intent.getStringExtra("UUID");

        Intent receivedMessageIntent = new Intent(context, iBeaconAlertDialogActivity.class);
        receivedMessageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is needed because a receiver's context is not an activity; the "notification"
        // type is what onNewIntent checks when the activity is reused.
        receivedMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        receivedMessageIntent.setType("notification");
        receivedMessageIntent.putExtra("message", message);
        receivedMessageIntent.putExtra("uuid", uuid);

        context.startActivity(receivedMessageIntent);

    }
}
