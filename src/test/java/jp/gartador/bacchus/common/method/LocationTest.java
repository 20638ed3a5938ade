/*
 * Launches with GPS disabled and the network provider enabled with a known position. The test then
 * checks that the activity's latitude and longitude equal that position and that no location
 * requests remain with either provider.
 */
package jp.gartador.bacchus.common.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;

/** Location: at start-up the app takes the phone's position (network when GPS is off), then stops the updates. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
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
    public void networkPositionWhenGpsIsOff() {
        LocationManager manager = (LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.76);
        // The position is stored as the network provider's last known location, so it is available
        // at launch without any update being delivered.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        RootActivityImpl activity = app.launchToTop();
        // A delta of 1e-9 allows only for double rounding, so the coordinates must come through
        // unchanged.
        assertEquals(35.68, activity.latitude, 1e-9);
        assertEquals(139.76, activity.longitude, 1e-9);
        // once the position is known no updates are left running, from either provider
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
