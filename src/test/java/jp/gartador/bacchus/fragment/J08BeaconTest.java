package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.beacon.model.BeaconData;
import jp.gartador.bacchus.network.service.NotificationWakeReceiver;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * J08: get a stamp or an ad by iBeacon near the shop. The BLE scan is the device's part: the test
 * hands the detected beacon to the activity's beacon listener as BeaconCallbacks does.
 */
@RunWith(RobolectricTestRunner.class)
public class J08BeaconTest {
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private AppHarness app;
    private StampServer server;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        StampServer.apps(app, "<ibeacon_flag>1</ibeacon_flag><ibeacon_stamps>1</ibeacon_stamps>");
        server = new StampServer(app);
        // the device can play the app's sounds (the ad alert), as a phone can
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** Beacon 5 gives function 2 (a stamp); near it with the card open the user gets a notice and a stamp. */
    @Test
    public void stampBeaconAddsStamp() {
        beacons("2");
        StampFragment card = StampServer.openCard(app);
        detect(app.controller.get());

        app.waitFor("stamp", () -> StampServer.shown(card) == 1);
        assertEquals("author=beacon.5&quantity=1", app.api.last("stamp_add_request").getBody().readUtf8());
        assertEquals("ibeacons_id=5", app.api.last("beacon_notice_request").getBody().readUtf8());
        assertEquals("Welcome!", notice().getStringExtra("message"));
    }

    /** Beacon 5 gives function 3 (an ad): the ad pops up with its title and the notice; no stamp. */
    @Test
    public void adBeaconShowsAd() {
        beacons("3");
        app.launchToTop();
        detect(app.controller.get());

        app.waitFor("ad", () -> app.fragment("open_ad") != null);
        BeaconDialogFragment ad = (BeaconDialogFragment) app.fragment("open_ad");
        assertTrue(StampServer.texts(ad.getDialog().getWindow().getDecorView()).contains("Spring sale"));
        app.waitFor("notice request", () -> app.api.last("beacon_notice_request") != null);
        assertEquals("ibeacons_id=5", app.api.last("beacon_notice_request").getBody().readUtf8());
        assertEquals("Welcome!", notice().getStringExtra("message"));
        assertNull(app.api.last("stamp_add_request"));
    }

    private void beacons(String function) {
        StringBuilder days = new StringBuilder();
        for (String d : "sun mon tue wed thu fri sat".split(" ")) days.append("<weekday_").append(d).append(">1</weekday_").append(d).append('>');
        app.api.on("beacon_request", "<root><resource><id>5</id><uuid>" + UUID + "</uuid><major>1</major><minor>2</minor>"
                + "<setting><id>9</id><function>" + function + "</function><image_files_id>0</image_files_id>"
                + "<time_limit>3</time_limit>" + days + "<list><resource><id>1</id><start_time>00:00:00</start_time>"
                + "<end_time>23:59:59</end_time></resource></list></setting><ad><resource><id>4</id><title>Spring sale</title>"
                + "<content>10% off</content><link_url></link_url><message_flag>1</message_flag><message>Welcome!</message>"
                + "</resource></ad></resource></root>");
    }

    private static void detect(RootActivityImpl activity) {
        activity.handleBeaconEvent(new BeaconData(UUID, "1", "2", -59), 1);
    }

    private Intent notice() {
        for (Intent i : shadowOf(app.context).getBroadcastIntents()) {
            if (NotificationWakeReceiver.class.getName().equals(i.getAction())) return i;
        }
        throw new AssertionError("no beacon notice");
    }
}
