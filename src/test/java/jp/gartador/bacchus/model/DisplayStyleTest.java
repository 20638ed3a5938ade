/*
 * Unit tests for DisplayStyle.load on JSON objects, with no Android runner: one input with values
 * of the right types and nested image and webview blocks, and one with a value of the wrong type.
 * Each test builds a fresh DisplayStyle, loads it once, then reads its public fields and
 * getUrlReserve.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class DisplayStyleTest {

    /** app_customize values are read, nested image/webview blocks too; missing keys keep the defaults. */
    @Test
    public void customizeValuesOverDefaults() throws Exception {
        DisplayStyle style = new DisplayStyle();
        style.load(new JSONObject("{\"style\":\"free\",\"webview_visible\":true,"
                + "\"image\":{\"width\":0.5,\"y_position\":0.25},\"webview\":{\"url_reserve\":\"https://localhost/r\"},"
                + "\"member_index\":3,\"button1\":{\"type\":\"HOME,\",\"drawer_index\":0}}"));

        assertTrue(style.loaded);
        assertEquals("free", style.style);
        assertTrue(style.webviewVisible);
        assertTrue(style.imageVisible);
        assertEquals(0.5, style.imageWidth, 0);
        // The image block has no height, so the expected 1 is the default, which a nested block
        // leaves in place.
        assertEquals(1, style.imageHeight, 0);
        assertEquals(0.25, style.imageYPosition, 0);
        assertEquals("https://localhost/r", style.getUrlReserve());
        assertEquals(3, style.memberIndex);
        assertTrue(style.customMenuEnabled);
    }

    /** A value of the wrong type stops the load: loaded is set but no json is kept. */
    @Test
    public void wrongTypeStopsTheLoad() throws Exception {
        DisplayStyle style = new DisplayStyle();
        style.load(new JSONObject("{\"image_visible\":\"sometimes\",\"member_index\":3}"));

        assertTrue(style.loaded);
        assertNull(style.json);
        // The JSON gives member_index 3, yet the default 1 is expected, so no key of this object
        // is applied once one value has the wrong type.
        assertEquals(1, style.memberIndex);
        assertFalse(style.customMenuEnabled);
    }
}
