/*
 * Robolectric tests of ShopListData: parse fills a list from the shop element, and each shop in it
 * is itself a ShopListData, reached by getShop(id) or getShops. One test checks fields, image
 * links and the extension lookup; the other sets distances by hand and checks sortByDistance.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopListDataTest {

    /**
     * Builds one shop resource with the given id, the name S followed by that id, and any extra
     * field elements appended.
     */
    private static String shop(int id, String fields) {
        return "<resource><id>" + id + "</id><shop_name>S" + id + "</shop_name>" + fields + "</resource>";
    }

    /** Shops of the "shop" list are found by id; a bare image host gets https, the extension JSON is read. */
    @Test
    public void shopsAreParsedAndFoundById() throws Exception {
        ShopListData data = new ShopListData();
        data.parse("<root><app_name>A</app_name><shop>"
                + shop(3, "<top_image_link>localhost/img.png</top_image_link><first_shop_flag>1</first_shop_flag>"
                        + "<shop_extension>{\"extension1\":\"parking\"}</shop_extension>")
                + shop(4, "<top_image_link>https://localhost/b.png</top_image_link><shop_extension>broken</shop_extension>")
                + "</shop></root>");

        ShopListData first = data.getShop(3);
        assertEquals("S3", first.getName());
        // Shop 3's link has no scheme and comes back with https prepended; shop 4's link already
        // starts with https and is kept as it is.
        assertEquals("https://localhost/img.png", first.getTopImageLink());
        assertTrue(first.getFirstShopFlag());
        assertEquals("https://localhost/b.png", data.getShop(4).getTopImageLink());
        assertEquals("parking", data.getShopExtension(3, "extension1"));
        // Shop 4's extension text is not JSON, so the lookup gives null, while the parse itself
        // still returned normally.
        assertNull(data.getShopExtension(4, "extension1"));
        assertNull(data.getShop(9));
    }

    /** Nearest shop first; at equal distance the higher id comes first. */
    @Test
    public void sortByDistanceNearestFirst() throws Exception {
        ShopListData data = new ShopListData();
        data.parse("<root><shop>" + shop(3, "") + shop(7, "") + shop(5, "") + "</shop></root>");
        // Distances go to the shops in document order: shops 3 and 7 get 1.5 and shop 5 gets 0.2,
        // so 5 sorts first and the tie puts 7 before 3.
        double[] distances = {1.5, 1.5, 0.2};
        for (int i = 0; i < 3; i++) data.getShops().get(i).setDistance(distances[i]);

        data.sortByDistance();

        List<Integer> ids = new ArrayList<>();
        for (ShopListData s : data.getShops()) ids.add(s.getId());
        assertEquals(Arrays.asList(5, 7, 3), ids);
    }
}
