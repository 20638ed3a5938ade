/*
 * Robolectric test of ShopInfoData: one parse of a two-shop list, then copyFromLast fills the
 * instance's own id, URL and latitude from the last entry, then reverseShops turns that same list
 * around.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopInfoDataTest {

    /** The favourite store takes the last shop of the "shops" list; reversing turns the list around. */
    @Test
    public void lastShopBecomesTheStoreAndReverseTurnsTheList() throws Exception {
        ShopInfoData store = new ShopInfoData();
        store.parse("<root><shops>"
                + "<resource><id>1</id><shop_name>A</shop_name><shop_url>https://localhost/a</shop_url></resource>"
                + "<resource><id>2</id><shop_name>B</shop_name><shop_url>https://localhost/b</shop_url><latitude>35.5</latitude></resource>"
                + "</shops></root>");

        store.copyFromLast();
        assertEquals(2, store.getId());
        assertEquals("https://localhost/b", store.getUrl());
        // Only shop 2 has a latitude, so getting 35.5 as a float shows the values come from the
        // last entry, not the first.
        assertEquals(35.5f, store.getLatitude(), 0f);

        store.reverseShops();
        assertEquals("B", store.getShops().get(0).getName());
    }
}
