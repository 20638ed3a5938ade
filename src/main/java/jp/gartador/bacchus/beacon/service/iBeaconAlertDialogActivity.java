/*
 * Shows a beacon alert as a dialog that can appear over the lock screen, started by
 * BeaconAlertReceiver with "message" and "uuid" extras. onCreate sets the show-when-locked and
 * dismiss-keyguard window flags and disables the keyguard through a KeyguardLock that onDestroy
 * re-enables. It then builds a dialog whose Open button starts RootActivityImpl with the UUID and
 * whose Close button finishes the activity. onNewIntent builds the same dialog again when a
 * running instance receives an intent typed "notification".
 */
package jp.gartador.bacchus.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {

    String TAG = "iBeaconAlertDialogActivity";

    /**
     * Becomes true when either button of the onCreate dialog is pressed; the onNewIntent dialog
     * leaves it unchanged.
     */
    boolean actionTaken = false;

    /**
     * Kept from onCreate to onDestroy so the keyguard disabled in onCreate can be re-enabled on
     * the same lock.
     */
    KeyguardManager.KeyguardLock lock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        KeyguardManager keyguard = (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // The string only names this lock; disableKeyguard hides a non-secure lock screen until
        // reenableKeyguard is called on the same lock.
        lock = keyguard.newKeyguardLock("PalletBiz");
        lock.disableKeyguard();

        final Intent intent = getIntent();
        final String message = intent.getStringExtra("message");
        // The key is lowercase "uuid", as BeaconAlertReceiver writes it, while RootActivityImpl
        // receives the value under "UUID".
        final String uuid = intent.getStringExtra("uuid");

        AlertDialog.Builder adb = new AlertDialog.Builder( this );
        // setCancelable is applied to the dialog that show returns, so Back or a touch outside
        // cannot dismiss it and the user must press a button.
        adb.setTitle( getString(R.string.dialog_notification_title) )
                .setMessage(message)
                .setIcon(R.drawable.info_icon)
                .setPositiveButton(
                        getString(R.string.dialog_button_open),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                actionTaken = true;
                                Intent mainActivityIntent=new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class) ;
                                mainActivityIntent.putExtra( "UUID",  uuid);
                                // The Open button does not call finish, unlike the Close button,
                                // so this activity remains after RootActivityImpl starts.
                                mainActivityIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                iBeaconAlertDialogActivity.this.startActivity(mainActivityIntent) ;
                            }
                        })
                .setNegativeButton(
                        getString(R.string.dialog_button_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                actionTaken = true;
                                finish();
                            }
                        })
                .show()
                .setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // Re-enabling here restores the lock screen however the activity ends, whether by the
        // Close button or by the system.
        if (lock != null) {
            lock.reenableKeyguard();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        String type = intent.getType();
        Window window = this.getWindow();
        // Only the show-when-locked flag is set again; the keyguard stays disabled through the
        // lock taken in onCreate until onDestroy.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if(type != null) {

            // An intent with any other type, or with none, only refreshes the window flag and
            // shows no dialog.
            if(type.equals("notification")) {
                String message = intent.getStringExtra("message");
                final String uuid = intent.getStringExtra("uuid");

                AlertDialog.Builder adb = new AlertDialog.Builder (this);
                adb.setTitle(getString(R.string.dialog_notification_title) )
                        .setMessage(message)
                        .setIcon(R.drawable.info_icon)
                        .setPositiveButton(
                                getString(R.string.dialog_button_open),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The dialog uses the uuid captured from the new intent,
                                        // not the one read in onCreate.
                                        Intent mainActivityIntent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                                        mainActivityIntent.putExtra("UUID",  uuid);
                                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        iBeaconAlertDialogActivity.this.startActivity(mainActivityIntent);
                                    }
                                })
                        .setNegativeButton(
                                getString(R.string.dialog_button_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();

                                    }
                                })
                        .show()
                        .setCancelable(false);

            }

        }

    }
}
