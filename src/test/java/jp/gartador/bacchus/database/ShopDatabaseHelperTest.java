/*
 * Seeds a ShopDatabaseHelper, built on a Robolectric activity, with five shops placed due north of
 * one point at different distances. The tests then check word and category search, demo-shop
 * exclusion, paging, update and lookup by code. Each search fills the helper's result list, which
 * getShops and getLimitedShops read afterwards, so every check reads the most recent search.
 */
package jp.gartador.bacchus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.DemoShopRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopDatabaseHelperTest {

    private static final double LAT = 35.0, LNG = 139.0;
    private ShopDatabaseHelper db;

    /**
     * Only latitude varies, so distance follows north: shop 5 (0.01), 4 (0.05), 2 (0.1), 3 (0.2),
     * 1 (0.3). The app id is 100 plus id, so shop 1 has 101.
     */
    private static DemoShopRecord shop(int id, String name, String address, String code, String keyword,
                                       String category, float north, String demo) {
        DemoShopRecord r = new DemoShopRecord();
        r.setId(id);
        r.setShopName(name);
        r.setAddress(address);
        r.setShopCode(code);
        r.setKeyword(keyword);
        r.setIdCategory(category);
        r.setLatitude((float) LAT + north);
        r.setLongitude((float) LNG);
        r.setAppId(100 + id);
        r.setDemoApp(demo);
        return r;
    }

    @Before
    public void setUp() {
        db = new ShopDatabaseHelper(Robolectric.buildActivity(RootActivityImpl.class).get());
        db.insertShop(shop(1, "Ramen Taro", "Chiyoda", "A100", "", "1+2", 0.3f, "0"));
        db.insertShop(shop(2, "Cafe", "Ramen street", "B200", "", "3", 0.1f, ""));
        db.insertShop(shop(3, "Bar", "Minato", "C300", "ramen", "5", 0.2f, "0"));
        db.insertShop(shop(4, "Ramen demo", "Chiyoda", "D400", "", "2", 0.05f, "1"));
        db.insertShop(shop(5, "Books", "Shinjuku", "E500", "", "4", 0.01f, "0"));
    }

    private static List<Integer> ids(List<DemoShopRecord> shops) {
        List<Integer> ids = new ArrayList<>();
        for (DemoShopRecord s : shops) ids.add(s.getId());
        return ids;
    }

    /** A word matches shop code, name, address or keyword; demo shops stay out; nearest comes first. */
    @Test
    public void wordSearchSkipsDemoShopsNearestFirst() {
        // The word matches shop 1's name, 2's address and 3's keyword regardless of case. Demo
        // shop 4 is left out, and the rest come back nearest first as 2, 3, 1.
        db.searchShops(LAT, LNG, "ramen", null);
        assertEquals(Arrays.asList(2, 3, 1), ids(db.getShops()));

        // A part of a code is enough: "c30" matches only C300.
        db.searchShops(LAT, LNG, "c30", null);
        assertEquals(Arrays.asList(3), ids(db.getShops()));
    }

    /** A demo shop is still found by its exact code when loading nearby shops. */
    @Test
    public void exactCodeFindsDemoShopNearby() {
        // An exact code returns demo shop 4, which searchShops would leave out.
        db.loadNearbyShops(LAT, LNG, "D400", null);
        assertEquals(Arrays.asList(4), ids(db.getShops()));
    }

    @Test
    public void wildcardWordFindsNothing() {
        // "%" is not treated as a match-all pattern.
        db.searchShops(LAT, LNG, "%", null);
        assertTrue(db.getShops().isEmpty());
    }

    /** Categories are asked for as "a-b"; a shop's "x+y" matches when any of its categories is asked for. */
    @Test
    public void categoryFilterAndPaging() {
        // "2-5" asks for categories 2 and 5, not the range between them. Shop 1 ("1+2") and shop 3
        // ("5") match. Shops 2 (3) and 5 (4) do not, and shop 4 (2) is a demo shop.
        db.searchShops(LAT, LNG, null, "2-5");
        assertEquals(Arrays.asList(3, 1), ids(db.getShops()));

        db.searchShops(LAT, LNG, null, null);
        // With no word and no category, the four non-demo shops come back nearest first as 5, 2,
        // 3, 1, and the two limited calls read slices of that list.
        assertEquals(Arrays.asList(5, 2), ids(db.getLimitedShops(2, 1)));
        assertEquals(4, db.getLimitedShops(2, 3).size());
    }

    /** The CSV import updates a known id and inserts a new one. */
    @Test
    public void importUpdatesKnownShops() {
        assertTrue(db.hasShop(1));
        assertFalse(db.hasShop(6));
        // Changes one row for the known id 1; getShop then finds the new name by app id 101 and
        // code A100.
        assertEquals(1, db.updateShop(shop(1, "Ramen Jiro", "Chiyoda", "A100", "", "1", 0.3f, "0")));

        assertEquals("Ramen Jiro", db.getShop(101, "A100").getShopName());
    }

    @Test
    public void shopsByCodes() {
        db.loadShopsByCodes(new ArrayList<>(Arrays.asList("E500", "A100")));
        // The result is 1, 5: neither the request order E500, A100 nor nearest first.
        assertEquals(Arrays.asList(1, 5), ids(db.getShops()));
    }
}
