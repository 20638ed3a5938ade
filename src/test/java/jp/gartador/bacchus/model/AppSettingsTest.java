/*
 * Checks how AppSettings.parse reads the setting fields under a root element. It covers flags that
 * are on only for the value "1", https added to URLs that have no scheme, comma-separated
 * attribute choices, and named lists. Top images are ordered by sort_order, but only after an
 * explicit sortTopImages call.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Each call creates a fresh AppSettings, calls resetImages, and then parses the given fields
     * wrapped in a root element. Every test therefore sees only the fields it passes.
     */
    private static AppSettings parsed(String rootFields) throws Exception {
        AppSettings settings = new AppSettings();
        settings.resetImages();
        settings.parse("<root>" + rootFields + "</root>");
        return settings;
    }

    /** APPS_REQUEST flags are on for "1" only; a bad number leaves its value and parsing goes on. */
    @Test
    public void flagsAreOnForOne() throws Exception {
        // ibeacon_stamps holds "x", which is not a number, yet the ibeacon_flag after it is still
        // read as on. menu_phone_flag "true" is not "1", so it stays off.
        AppSettings settings = parsed("<payment_on>1</payment_on><ticket_flag>0</ticket_flag>"
                + "<ibeacon_stamps>x</ibeacon_stamps><ibeacon_flag>1</ibeacon_flag><menu_phone_flag>true</menu_phone_flag>");

        assertTrue(settings.isPaymentEnabled());
        assertFalse(settings.isTicketEnabled());
        assertTrue(settings.isIbeaconEnabled());
        assertFalse(settings.isMenuPhoneEnabled());
    }

    /** Reservation and payment URLs without a scheme get https. */
    @Test
    public void schemelessUrlsGetHttps() throws Exception {
        AppSettings settings = parsed("<reserve_url>localhost/r</reserve_url><payment_url>http://localhost/p</payment_url>");

        assertEquals("https://localhost/r", settings.getReserveUrl());
        assertEquals("http://localhost/p", settings.getPaymentUrl());
    }

    /** Member attribute choices come comma separated; a single second-attribute value is one choice. */
    @Test
    public void attributeChoicesAreSplit() throws Exception {
        // "10s,20s,30s" splits into three choices. "Tokyo" has no comma and yields a one-element
        // list.
        AppSettings settings = parsed("<users_property_param1_values>10s,20s,30s</users_property_param1_values>"
                + "<users_property_param2_values>Tokyo</users_property_param2_values>");

        assertEquals(Arrays.asList("10s", "20s", "30s"), settings.getUsersPropertyParam1Values());
        assertEquals(Arrays.asList("Tokyo"), settings.getUsersPropertyParam2Values());
    }

    /** Top images and QR stamps are named lists; top images sort by their sort_order. */
    @Test
    public void topImagesAndQrStampsAreListsAndImagesSortByOrder() throws Exception {
        // Image 5 has sort_order 2 and image 6 has -1. In document order image 5 comes first.
        AppSettings settings = parsed("<top_images>"
                + "<resource><image_id>5</image_id><target>web</target><target_url>https://localhost/5</target_url><sort_order>2</sort_order></resource>"
                + "<resource><image_id>6</image_id><sort_order>-1</sort_order></resource></top_images>"
                + "<qr_stamps><resource><id>9</id><title>Q</title><image_id>4</image_id></resource></qr_stamps>");

        // After sorting, -1 comes before 2, so image 6 is first and image 5, with its target URL,
        // is second.
        settings.sortTopImages();

        assertEquals(6, settings.getTopImages().get(0).getImageId());
        assertEquals("https://localhost/5", settings.getTopImages().get(1).getTargetUrl());
        assertEquals(1, settings.getQrStamps().size());
        assertEquals(4, settings.getQrStamps().get(0).getImageId());
    }
}
