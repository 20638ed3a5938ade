package jp.gartador.bacchus.model;

import static org.junit.Assert.assertEquals;

import jp.gartador.bacchus.RootActivityImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampCardDataTest {

    private StampCardData card;

    @Before
    public void setUp() {
        // Language and settings are static and shared across tests, so each test resets them. The
        // 5x20 test switches the language to en.
        RootActivityImpl.languageCode = "ja";
        RootActivityImpl.appSettings = new AppSettings();
        card = new StampCardData();
    }

    /** The sheet size text decides how many stamps fill a card; ranks have their own sheets. */
    @Test
    public void sheetSizeGivesTheStampCount() throws Exception {
        // The sheet text uses a multiplication sign and a full-width plus: 4×3+1 gives 13 stamps,
        // and the gold sheet 3×3 gives 9.
        card.parse("<root><stamp>4\u00d73\uff0b1</stamp><stamp_gold_seet>3\u00d73</stamp_gold_seet></root>");
        assertEquals("13", card.getStampCount());

        // Passing a rank switches to that rank's sheet. The base image is named after the sheet
        // size and rank: 3_3 with gold.
        card.computeStampCount("gold");
        assertEquals("9", card.getStampCount());
        assertEquals("stamp/stampcard_base3_3_gold.png", card.getBaseImage("gold"));
    }

    @Test
    public void missingSheetSizeMeansTwentyFive() {
        // With no sheet parsed, the silver rank falls back to 25, a 5x5 sheet.
        card.computeStampCount("silver");
        assertEquals("25", card.getStampCount());
    }

    /** The 5x20 sheet exists in Japanese only; other languages get 5x5. */
    @Test
    public void hundredStampSheetOnlyInJapanese() throws Exception {
        RootActivityImpl.languageCode = "en";
        // In en, the 5×20 sheet (100 stamps) falls back to 25 stamps and the 5x5 base image.
        card.parse("<root><stamp>5\u00d720</stamp></root>");
        assertEquals("25", card.getStampCount());
        assertEquals("stamp/stampcard_base5_5.png", card.getBaseImage(""));
    }

    /** Each stamp record keeps its author, QR stamp id and a short month/day date. */
    @Test
    public void stampRecordsFromTheStampList() throws Exception {
        card.parse("<root><resource><author>StampPlus</author><qr_stamps_id>3</qr_stamps_id>"
                + "<created>2020-03-07 14:05:00</created></resource>"
                + "<resource><author>beacon.5</author><created>2020-03-08 09:00:00</created></resource></root>");

        assertEquals(2, card.getAuthorCount());
        assertEquals("beacon.5", card.getAuthor(1));
        // The first record keeps qr_stamps_id 3. The beacon record has none.
        assertEquals(3, card.getRecord(0).getStampId());
        // The created time is cut to month/day: 2020-03-07 14:05:00 gives 03/07.
        assertEquals("03/07", card.getRecord(0).getDate());
    }

    /** With several rank-up steps the explanation is the current step's entry of a JSON array. */
    @Test
    public void explanationOfTheCurrentRankUpStep() throws Exception {
        // rankup_multiple makes stamp_explain a JSON array indexed by the current step. Step 1 is
        // zero-based and picks "second".
        RootActivityImpl.appSettings.parse("<root><rankup_multiple>1</rankup_multiple></root>");
        card.parse("<root><stamp_explain>[\"first\",\"second\"]</stamp_explain>"
                + "<multiple_coupon_current_step>1</multiple_coupon_current_step></root>");

        assertEquals("second", card.getExplain("regular"));
    }
}
