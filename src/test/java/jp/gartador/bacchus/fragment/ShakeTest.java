/*
 * Robolectric test of shaking to open a campaign page. An accelerometer is added to the shadow
 * sensor manager before launch so the activity can register for it, then accelerometer readings
 * are sent straight to the listeners. It checks that the web screen loads shake_motion_url while
 * the alert sound plays, and that a second shake while that page is up adds no back-stack entry.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;

/** Shake the phone to open the campaign page (the accelerometer's events are handed in). */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** A shake opens the campaign page with the shake sound; shaking on that page opens no second one. */
    @Test
    public void shakeOpensCampaignPage() throws Exception {
        app.registeredUser();
        app.appSetting.put("member_url_part", "/member/").put("shop_url_part", "/shop/").put("store_url_part", "/store/");
        app.apps.put("is_shake_motion", "1").put("shake_motion_url", "https://localhost/campaign/");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before launchToTop, because the assertion below checks that the activity
        // registered a listener for this sensor.
        shadowOf((SensorManager) app.context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // Every data source gets a 500 ms track that prepares without delay, so the alert player
        // can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the sound's decoder
        RootActivityImpl activity = app.launchToTop();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));

        shake(sensors, accelerometer);
        app.waitFor("campaign page", () -> app.fragment("fragment_web") != null
                && ((WebFragment) app.fragment("fragment_web")).webView != null
                && shadowOf(((WebFragment) app.fragment("fragment_web")).webView).getLastLoadedUrl() != null);
        assertEquals("https://localhost/campaign/", shadowOf(((WebFragment) app.fragment("fragment_web")).webView).getLastLoadedUrl());
        assertTrue(activity.alertPlayer.isPlaying());

        // Back-stack depth before the second shake; the same depth after it means no new screen
        // was pushed.
        int screens = activity.getSupportFragmentManager().getBackStackEntryCount();
        shake(sensors, accelerometer);
        // A condition that is true at once: one waitFor pass before the count is compared.
        app.waitFor("idle", () -> true);
        assertEquals(screens, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** The phone at rest, then jerked sideways 150 ms later. */
    private void shake(SensorManager sensors, Sensor accelerometer) throws InterruptedException {
        // Two readings: at rest, with gravity 9.8 on z and nothing on x or y, then 30 on both x
        // and y. Each is sent after a real 150 ms sleep, so the jerk follows rest by 150 ms of
        // wall time.
        for (float x : new float[] {0f, 30f}) {
            Thread.sleep(150);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {x, x, 9.8f}).build());
        }
    }
}
