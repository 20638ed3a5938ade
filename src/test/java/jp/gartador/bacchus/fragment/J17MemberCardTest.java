package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** J17: show the member card (MemberCardNewFragment) and register a card number by camera. */
@RunWith(RobolectricTestRunner.class)
public class J17MemberCardTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The MEMBER tab shows the member number; a scanned EAN-13 card is saved and shown on the card. */
    @Test
    public void memberCardShowsNumberAndRegistersScannedCard() throws Exception {
        app.registeredUser();
        app.appSetting.put("access_navigation", "MEMBER,,member").put("barcode_type", "1");
        app.launchToTop();
        SettingViews.tab(app, "MOVE_MEMBER").performClick();
        app.waitFor("member card", () -> app.fragment("MOVE_MEMBER") != null && app.fragment("MOVE_MEMBER").isResumed()
                && SettingViews.byText(app.fragment("MOVE_MEMBER").getView(), "0000007") != null);
        MemberCardNewFragment card = (MemberCardNewFragment) app.fragment("MOVE_MEMBER");

        card.buttonContainer.getChildAt(0).performClick(); // the scan button
        app.waitFor("scanner", () -> app.fragment("fragment_barcode") != null && app.fragment("fragment_barcode").isResumed());
        scan(app.fragment("fragment_barcode").getView().findViewById(R.id.zxing_barcode_scanner), "4900000000017");

        app.waitFor("card again", () -> app.fragment("MOVE_MEMBER").isResumed()
                && SettingViews.byText(app.fragment("MOVE_MEMBER").getView(), "4900000000017") != null);
        assertEquals("membership_number=4900000000017", app.api.last("user_update_request").getBody().readUtf8());
        assertNotNull(SettingViews.byText(card.getView(), "0000007"));
    }

    /** What the camera hands the scanner view's decoder callback when it reads a barcode. */
    private static void scan(DecoratedBarcodeView scanner, String text) throws Exception {
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null));
    }
}
