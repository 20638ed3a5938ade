package jp.gartador.bacchus.beacon.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.gartador.bacchus.network.service.B1PushNotificationTest;
import jp.gartador.bacchus.testing.AppHarness;

/** B3 beacon service: the bound iBeaconService parses a BLE advert and the activity shows the beacon's ad. */
@RunWith(RobolectricTestRunner.class)
public class B3BeaconServiceTest {
    private static final String UUID = "0A1B2C3D-4E5F-7081-92A3-B4C5D6E7F809";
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
    public void advertShowsBeaconAd() {
        app.api.on("apps_request", "<root><app_name>Shop</app_name><app_version>1.0</app_version>"
                + "<theme_version>1.0</theme_version><language>ja</language><theme_id>1</theme_id>"
                + "<button_id1>1</button_id1><button_id2>1</button_id2><ibeacon_flag>1</ibeacon_flag>"
                + "<shops><resource><id>1</id><shop_name>Main shop</shop_name></resource></shops></root>");
        app.api.on("beacon_request", "<root><resource><id>4</id><uuid>" + UUID + "</uuid><major>258</major>"
                + "<minor>7</minor><setting><id>1</id><function>3</function><image_files_id>0</image_files_id>"
                + "<time_limit>5</time_limit><weekday_sun>1</weekday_sun><weekday_mon>1</weekday_mon>"
                + "<weekday_tue>1</weekday_tue><weekday_wed>1</weekday_wed><weekday_thu>1</weekday_thu>"
                + "<weekday_fri>1</weekday_fri><weekday_sat>1</weekday_sat><list><resource><id>1</id>"
                + "<start_time>00:00:00</start_time><end_time>23:59:59</end_time></resource></list></setting>"
                + "<ad><resource><id>1</id><title>Welcome</title><content>10% off today</content>"
                + "<message_flag>0</message_flag></resource></ad></resource></root>");
        // Bluetooth on; the service the activity binds to
        BluetoothAdapter adapter = ((BluetoothManager) app.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        iBeaconService service = Robolectric.setupService(iBeaconService.class);
        Intent bind = new Intent(BeaconServiceInterface.class.getName());
        shadowOf(app.context).setComponentNameAndServiceForBindService(
                new ComponentName(app.context, iBeaconService.class), service.onBind(bind));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the ad's sound
        app.launchToTop();
        app.waitFor("beacon list", () -> app.api.last("beacon_request") != null);
        app.waitFor("scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // the advert the phone's radio picks up
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(null, -60, frame());
        app.waitFor("ad", () -> app.fragment("open_ad") != null && ((DialogFragment) app.fragment("open_ad")).getDialog() != null);
        assertNotNull(B1PushNotificationTest.text(((DialogFragment) app.fragment("open_ad")).getDialog()
                .getWindow().getDecorView(), "Welcome"));
    }

    private static byte[] frame() {
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) (i * 0x11 + 0x0a);
        record[25] = 0x01; record[26] = 0x02;
        record[28] = 0x07;
        record[29] = (byte) 0xc5;
        return record;
    }
}
