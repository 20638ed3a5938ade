/*
 * Tests CouponDataList under Robolectric by parsing XML into one list and checking which ids
 * survive, and in what order. setUp parses seven coupons; each test then calls parse again on the
 * same list with usage records, so the coupons from the first call must still be there. Each usage
 * is joined to a coupon by coupons_id. Tests then run one of the list's removal, filtering, dedupe
 * or sort steps.
 */
package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.bacchus.RootActivityImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponDataListTest {

    /**
     * Rebuilt in setUp, so no test sees another test's usages.
     */
    private CouponDataList list;

    @Before
    public void setUp() throws Exception {
        // A fresh AppSettings goes in the static holder before the list is built, so no setting
        // from an earlier test carries over.
        RootActivityImpl.appSettings = new AppSettings();
        list = new CouponDataList();
        list.parse("<root><coupons>"
                + coupon(1, "expiry", "bronze", "", "", "1", "2020-01-01 00:00:00")
                + coupon(2, "normal", "", "2020-01-01 00:00:00", "2020-02-01 00:00:00", "", "2020-01-02 00:00:00")
                + coupon(3, "normal", "", "", "", "", "2020-01-03 00:00:00")
                + coupon(4, "sales", "", "2020-01-01 00:00:00", "", "", "2020-01-04 00:00:00")
                + coupon(5, "campaign", "", "", "2030-01-01 00:00:00", "", "2020-01-05 00:00:00")
                + coupon(6, "expiry", "bronze", "", "", "1", "2020-02-01 00:00:00")
                + coupon(7, "expiry", "gold", "", "", "1", "2020-01-07 00:00:00")
                + "</coupons></root>");
    }

    /**
     * An empty string gives an empty element. Only coupons 1, 6 and 7 have a rank and a term, and
     * distinct created times let the newest of a rank be told apart.
     */
    private static String coupon(int id, String category, String rank, String start, String end, String term, String created) {
        return "<resource><id>" + id + "</id><category>" + category + "</category><stamp_rank>" + rank + "</stamp_rank>"
                + "<title>c" + id + "</title><expiration_date_start>" + start + "</expiration_date_start>"
                + "<expiration_date_end>" + end + "</expiration_date_end><expiration_term>" + term + "</expiration_term>"
                + "<created>" + created + "</created></resource>";
    }

    /**
     * current_time is fixed at 2020-03-01 12:00:00 and serves as the server clock for expiry. For
     * example, coupon 2 ends 2020-02-01, which is before it, while coupon 5 ends in 2030.
     */
    private static String usage(int id, int couponId, String created, int used) {
        return "<resource><id>" + id + "</id><coupons_id>" + couponId + "</coupons_id><created>" + created + "</created>"
                + "<scratched_flag>0</scratched_flag><used_flag>" + used + "</used_flag>"
                + "<current_time>2020-03-01 12:00:00</current_time></resource>";
    }

    private List<Integer> usageIds() {
        List<Integer> ids = new ArrayList<>();
        // Ids are kept in list order, so assertions check both which usages survive and their
        // order.
        for (CouponDataList.CouponUsage u : list.getUsages()) ids.add(u.getId());
        return ids;
    }

    /** A usage is joined to its coupon by coupons_id; a limited coupon runs for its term in months from issue. */
    @Test
    public void limitedCouponExpiresTermMonthsAfterIssue() throws Exception {
        list.parse("<root>" + usage(10, 1, "2020-01-31 10:00:00", 0) + usage(11, 1, "2020-02-15 10:00:00", 0)
                + usage(12, 99, "2020-02-15 10:00:00", 0) + "</root>");

        assertEquals("c1", list.getUsages().get(0).getCoupon().getTitle());
        // Issued 2020-01-31 10:00, plus one month, lands on 2020-02-29 10:00 in the leap year
        // 2020.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-02-29 10:00:00"), list.getUsages().get(0).getExpireDate());

        // Usage 10 expired before the clock and usage 12's coupon 99 is unknown, so both go. Usage
        // 11 runs to 2020-03-15.
        list.removeInvalidUsages();
        assertEquals(Arrays.asList(11), usageIds());
    }

    /** Other coupons end at their end date, by the server's clock; with neither start nor end they count as expired. */
    @Test
    public void otherCouponsExpireAtTheirEndDate() throws Exception {
        list.parse("<root>" + usage(20, 2, "2020-01-10 00:00:00", 0) + usage(21, 3, "2020-01-10 00:00:00", 0)
                + usage(22, 4, "2020-01-10 00:00:00", 0) + usage(23, 5, "2020-01-10 00:00:00", 0)
                + usage(24, 4, "2020-01-10 00:00:00", 1) + "</root>");

        list.removeInvalidUsages();
        // Usage 20's end has passed and 21's coupon has no dates. Usage 24 goes too, though it
        // differs from 22 only by used_flag 1.
        assertEquals(Arrays.asList(22, 23), usageIds());

        list.filterUsages();
        // Usage 23, of the campaign coupon 5, is dropped, leaving usage 22 of the sales coupon.
        assertEquals(Arrays.asList(22), usageIds());
    }

    /**
     * Usages of a limited coupon issued at the same moment are one issue: only the newest is kept
     * (a usage whose coupon is unknown is left for removeInvalidUsages).
     */
    @Test
    public void sameTimeBirthdayUsagesKeepTheNewest() throws Exception {
        list.parse("<root><coupons>" + coupon(8, "birthday", "", "", "", "1", "2020-02-01 00:00:00") + "</coupons></root>");
        list.parse("<root>" + usage(32, 8, "2020-02-20 09:00:00", 0) + usage(31, 8, "2020-02-20 09:00:00", 0)
                + usage(30, 99, "2020-02-20 09:00:00", 0) + usage(29, 8, "2020-02-21 09:00:00", 0) + "</root>");

        list.removeDuplicateUsages();
        // Of 32 and 31 (same coupon and time), only 32 stays. Usage 29 has a different time, and
        // 30 has coupon 99.
        assertEquals(Arrays.asList(32, 30, 29), usageIds());
    }

    @Test
    public void usagesSortNewestIdFirst() throws Exception {
        list.parse("<root>" + usage(3, 4, "2020-01-10 00:00:00", 0) + usage(9, 4, "2020-01-10 00:00:00", 0)
                + usage(5, 4, "2020-01-10 00:00:00", 0) + "</root>");

        list.sortUsages();
        // Input order 3, 9, 5 comes out by id descending.
        assertEquals(Arrays.asList(9, 5, 3), usageIds());
    }

    /** Only the newest stamp coupon of each rank is shown unless the app allows several. */
    @Test
    public void newestStampCouponPerRank() throws Exception {
        list.dedupeStamps();

        List<Integer> ids = new ArrayList<>();
        for (CouponDataList.Coupon c : list.getCoupons()) ids.add(c.getId());
        // Coupons 1 and 6 are both bronze, and 6 is created later, so 1 goes. The rest follow
        // created time descending.
        assertEquals(Arrays.asList(6, 7, 5, 4, 3, 2), ids);
    }
}
