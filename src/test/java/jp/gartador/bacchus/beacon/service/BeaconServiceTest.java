/*
 * Provides the beacon fixtures that BeaconTest also uses, plus one ad test. radio() enables
 * Bluetooth and makes the activity's bind reach a real iBeaconService. hear() builds an advert
 * record and hands it to the LE scan callback registered on the adapter. notice() finds the
 * broadcast the app sent. The order matters: radio before launch so the bind finds the service,
 * then the beacon list request before hear.
 */
package jp.gartador.bacchus.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.gartador.bacchus.network.service.PushNotificationTest;
import jp.gartador.bacchus.network.service.NotificationWakeReceiver;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * Beacon service (and BeaconTest's ad): the bound iBeaconService parses a BLE advert and the activity
 * shows the beacon's ad. The seed's beacon 5 is B9407F30-F5F8-466E-AFF9-25556B57FE6D 1/2.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    public static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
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

    /** Beacon 5 set to function 3 (an ad): near it the ad pops up with the ad's notice; no stamp. */
    @Test
    public void advertShowsBeaconAd() throws Exception {
        app.apps.put("ibeacon_flag", "1");
        // Before launch, this rewrites the first seeded beacon setting's function to 3, so the
        // fetched settings make it an ad beacon for this test only.
        app.seedApp.getJSONArray("beacon_settings").getJSONObject(0).put("function", 3);
        BluetoothAdapter radio = radio(app);
        app.launchToTop();
        // The advert is sent only after the app has requested its beacon list.
        app.waitFor("beacon list", () -> app.api.last("beacon_request") != null);

        hear(app, radio, UUID, 1, 2);
        app.waitFor("ad", () -> app.fragment("open_ad") != null && ((DialogFragment) app.fragment("open_ad")).getDialog() != null);
        // The ad's text is searched in the dialog window's decor view, because a dialog's views
        // are not in the activity's view tree.
        assertNotNull(PushNotificationTest.text(((DialogFragment) app.fragment("open_ad")).getDialog()
                .getWindow().getDecorView(), "Spring sale"));
        app.waitFor("notice request", () -> app.api.last("beacon_notice_request") != null);
        // The notice request names id 5, and with function 3 no stamp request is sent at all.
        assertEquals("ibeacons_id=5", app.api.last("beacon_notice_request").getBody().readUtf8());
        assertEquals("Welcome!", notice(app).getStringExtra("message"));
        assertNull(app.api.last("stamp_add_request"));
    }

    /**
     * The phone's radio, for a test to call before launching: Bluetooth on, the iBeaconService the
     * activity binds to created (its scan runs), and the app's sounds playable (the ad alert).
     */
    public static BluetoothAdapter radio(AppHarness app) {
        BluetoothAdapter adapter = ((BluetoothManager) app.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        iBeaconService service = Robolectric.setupService(iBeaconService.class);
        // Binding to iBeaconService's component now returns the binder of the service created
        // above. The activity therefore talks to the same instance whose scan hear() later
        // reaches.
        shadowOf(app.context).setComponentNameAndServiceForBindService(new ComponentName(app.context, iBeaconService.class),
                service.onBind(new Intent(BeaconServiceInterface.class.getName())));
        // Every media source reports a 1000 ms duration and no preparation delay, so the alert
        // sound can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return adapter;
    }

    /** The advert of this iBeacon as the radio picks it up, handed to the service's running LE scan. */
    public static void hear(AppHarness app, BluetoothAdapter radio, String uuid, int major, int minor) {
        // The record is 62 bytes: the fixed header, then the 16 UUID bytes at 9..24, major at
        // 25..26 and minor at 27..28, each big-endian. Bytes after 29 stay zero.
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        // Each pair of hex digits becomes one byte, e.g. the UUID's leading "B9" becomes 0xB9 at
        // index 9.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The byte cast keeps only the low 8 bits: major 1 gives 0x00, 0x01, and 258 gives 0x01,
        // 0x02.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xc5; // tx power -59
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>();
        // addAll returns true only once a callback is registered, so this waits until a scan has
        // started. The first registered callback gets the advert.
        app.waitFor("scan", () -> scans.addAll(shadowOf(radio).getLeScanCallbacks()));
        scans.get(0).onLeScan(null, -60, record);
        app.waitFor("idle", () -> true);
    }

    /** The beacon notice the app broadcast (NotificationWakeReceiver). */
    public static Intent notice(AppHarness app) {
        for (Intent i : shadowOf(app.context).getBroadcastIntents()) {
            if (NotificationWakeReceiver.class.getName().equals(i.getAction())) return i;
        }
        // Throwing makes a missing broadcast fail the calling test instead of returning null.
        throw new AssertionError("no beacon notice");
    }
}
