/*
 * Shows a non-cancelable alert over the lock screen for a notification. Its open button launches
 * RootActivityImpl with the app id and passes the news, coupon, ticket and history ids to
 * SessionPrefs. onCreate reads the extras from the launching intent. onNewIntent reads them again
 * for a later intent whose type is "notification" and overwrites the four id fields. The click
 * handler reads those fields at click time rather than capturing them, so a dialog still open when
 * a newer intent arrives uses the newer ids.
 */
package jp.gartador.bacchus.network.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.storage.SessionPrefs;

public class SleepAlertDialogActivity extends FragmentActivity {

    String historiesId;
    String newsId;
    String couponsId;
    String ticketsId;
    String TAG = "SleepAlertDialogActivity";
    boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window wndw = getWindow();

        // These flags let the window appear over the keyguard and dismiss a non-secure keyguard,
        // so the dialog can be used right after the screen wakes.
        wndw.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wndw.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        Intent intent = getIntent();

        final String appName = intent.getStringExtra("app_name");
        final String appId = intent.getStringExtra("app_id");
        final String message = intent.getStringExtra("message");
        newsId = intent.getStringExtra("news_id");
        couponsId = intent.getStringExtra("coupons_id");
        ticketsId = intent.getStringExtra("tickets_id");
        historiesId = intent.getStringExtra("histories_id");

        showDialog(appName, appId, message, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents typed "notification", as set by AlertBroadcastReceiver, show a dialog. Any
        // other intent only gets the window flag below.
        String command = intent.getType();
        Window wndw = getWindow();
        // Passing the same value as flag and mask turns FLAG_SHOW_WHEN_LOCKED on and leaves the
        // other window flags unchanged.
        wndw.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if( command != null && command.equals("notification")) {

            final String appName = intent.getStringExtra("app_name");
            final String appId = intent.getStringExtra("app_id");
            final String message = intent.getStringExtra("message");
            newsId = intent.getStringExtra("news_id");
            couponsId = intent.getStringExtra("coupons_id");
            ticketsId = intent.getStringExtra("tickets_id");
            historiesId = intent.getStringExtra("histories_id");

            showDialog(appName, appId, message, false);
        }
    }

    public void onAttachedToWindow() {
    }

    /**
     * markHandled is true only for the dialog from onCreate, so only that dialog sets handled. The
     * text is appName in brackets, two spaces, then the message. For example, "Shop" and "Sale"
     * give "[Shop]  Sale", and a missing extra prints as "null".
     */
    protected void showDialog(String appName, final String appId, String message, final boolean markHandled) {
        // setCancelable(false) on the shown dialog means back presses and outside taps cannot
        // dismiss it, so one of the two buttons must be pressed.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_notification_title))
                    .setMessage("[" + appName + "]  " + message)
                    .setIcon(R.drawable.info_icon)
                .setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int rad) {
                        if (markHandled) {
                            handled = true;
                        }
                        Intent intent = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("app_id", appId);
                        intent.putExtras(bundle);
                        // This path does not call finish, unlike the close button, so this
                        // activity stays behind the launched RootActivityImpl.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        SleepAlertDialogActivity.this.startActivity(intent);
                        SessionPrefs.getInstance(getApplicationContext()).setOpenAppIdOmise(true);
                        SessionPrefs.getInstance(getApplicationContext()).setStartActivitySuccess(true);

                        // Each id is passed with appId and only when its extra was present. A
                        // missing extra causes no SessionPrefs call for that id.
                        if (newsId != null) {
                            SessionPrefs.getInstance(getApplicationContext()).setNewsId(appId, newsId );
                        }

                        if (couponsId != null) {
                            SessionPrefs.getInstance(getApplicationContext()).setCouponId(appId, couponsId );
                        }

                        if (ticketsId != null) {
                            SessionPrefs.getInstance(getApplicationContext()).setTicketId(appId, ticketsId );
                        }

                        if (historiesId != null) {
                            SessionPrefs.getInstance(getApplicationContext()).setTimelineId(appId, historiesId );
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int rad) {
                        if (markHandled) {
                            handled = true;
                        }
                        // Closing finishes the activity so it leaves the back stack. Opening does
                        // not finish it.
                        finish();
                    }
                }).show().setCancelable(false);
    }
}
