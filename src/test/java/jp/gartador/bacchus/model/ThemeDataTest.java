/*
 * Robolectric test of ThemeData: one BASE_REQUEST answer with a themes list and a buttons list,
 * both looked up by id strings.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeDataTest {

    /** BASE_REQUEST's two named lists are kept apart and looked up by numeric id. */
    @Test
    public void themesAndButtonsAreFoundById() throws Exception {
        ThemeData data = new ThemeData();
        data.parse("<root><themes><resource><id>1</id><name>simple</name></resource>"
                + "<resource><id>2</id><name>pop</name></resource></themes>"
                + "<buttons><resource><id>2</id><name>Payment</name></resource></buttons></root>");

        assertEquals("pop", data.getThemeName("2"));
        assertEquals("Payment", data.getButtonName("2"));
        // Id 1 exists only among the themes, so an empty button name shows the two lists are not
        // merged; an empty id also gives an empty string.
        assertEquals("", data.getButtonName("1"));
        assertEquals("", data.getThemeName(""));
    }
}
