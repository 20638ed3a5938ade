/*
 * Reuses BeaconServiceTest's radio, hear and notice fixtures with beacon stamps switched on. Each
 * test opens the stamp card from the home screen, feeds adverts, and inspects the API requests the
 * app sent.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.beacon.service.BeaconServiceTest;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * Get a stamp by iBeacon near the shop (the ad is BeaconServiceTest's). The radio's adverts go to the bound
 * iBeaconService's LE scan; the seed's beacon 5 (major 1, minor 2) gives function 2, a stamp.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String UUID = BeaconServiceTest.UUID;
    private AppHarness app;
    private BluetoothAdapter radio;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // Both flags go into the apps data in setUp, before any launch, so every test here starts
        // with beacons and beacon stamps on.
        app.apps.put("ibeacon_flag", "1").put("ibeacon_stamps", "1");
        // radio() runs before launch, so the activity's bind reaches the prepared service.
        radio = BeaconServiceTest.radio(app);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** Near beacon 5 with the card open the user gets the beacon's notice and a stamp. */
    @Test
    public void stampBeaconAddsStamp() {
        openCard();
        BeaconServiceTest.hear(app, radio, UUID, 1, 2);

        app.waitFor("stamp", () -> app.api.last("stamp_add_request") != null);
        assertEquals("author=beacon.5&quantity=1", app.api.last("stamp_add_request").getBody().readUtf8());
        // The card counts as reloaded once the latest stamp_request comes after the latest
        // stamp_add_request in the request log.
        app.waitFor("card reloaded", () -> app.api.requests.indexOf(app.api.last("stamp_request"))
                > app.api.requests.indexOf(app.api.last("stamp_add_request")));
        assertEquals("ibeacons_id=5", app.api.last("beacon_notice_request").getBody().readUtf8());
        assertEquals("Welcome!", BeaconServiceTest.notice(app).getStringExtra("message"));
    }

    /** Another shop's beacon (same uuid and major, minor 3) first: it uses up nothing, and beacon 5 then gives the stamp. */
    @Test
    public void otherShopsBeaconLeavesTheVisit() {
        openCard();
        BeaconServiceTest.hear(app, radio, UUID, 1, 3);
        assertNull(app.api.last("stamp_add_request"));

        BeaconServiceTest.hear(app, radio, UUID, 1, 2);
        app.waitFor("stamp", () -> app.api.last("stamp_add_request") != null);
        assertEquals("author=beacon.5&quantity=1", app.api.last("stamp_add_request").getBody().readUtf8());
    }

    /** The home screen's STAMP button (app_customize button1) opens the card. */
    private void openCard() {
        app.launchToTop();
        app.fragment("fragment_top").getView().findViewWithTag("button1").performClick();
        // The wait ends only once StampFragment has set countText, not merely when the fragment
        // exists.
        app.waitFor("stamp card", () -> app.fragment("fragment_stamp") != null
                && ((StampFragment) app.fragment("fragment_stamp")).countText != null);
    }
}
