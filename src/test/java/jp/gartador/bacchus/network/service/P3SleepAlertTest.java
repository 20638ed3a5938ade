package jp.gartador.bacchus.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;

/** P-3: the sleep.recieve broadcast → AlertBroadcastReceiver → lock-screen dialog → "open" → news detail. */
@RunWith(RobolectricTestRunner.class)
public class P3SleepAlertTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void lockScreenAlertOpensNewsDetail() {
        app.launchToTop();
        app.controller.pause().stop();

        // what GcmIntentService broadcasts for a push while the screen is off
        Intent push = new Intent(app.context.getPackageName() + ".sleep.recieve").setPackage(app.context.getPackageName())
                .putExtra("reciever", "reciever").putExtra("message", "Sale today").putExtra("app_name", "Shop")
                .putExtra("app_id", AppHarness.APP_ID).putExtra("news_id", "1");
        app.context.sendBroadcast(push);
        app.waitFor("alert", () -> shadowOf(app.context).peekNextStartedActivity() != null);
        Intent alert = shadowOf(app.context).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), alert.getComponent().getClassName());

        SleepAlertDialogActivity lockScreen = Robolectric.buildActivity(SleepAlertDialogActivity.class, alert).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Shop]  Sale today", shadowOf(dialog).getMessage().toString());
        shadowOf(app.context).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("open", () -> shadowOf(lockScreen).peekNextStartedActivity() != null);
        Intent open = shadowOf(lockScreen).getNextStartedActivity();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());

        app.controller.newIntent(open).restart().resume();
        app.waitFor("news detail", () -> app.fragment("fragment_news_detail") != null
                && app.fragment("fragment_news_detail").getView() != null);
        assertNotNull(B1PushNotificationTest.text(app.fragment("fragment_news_detail").getView(), "All drinks half price"));
    }
}
