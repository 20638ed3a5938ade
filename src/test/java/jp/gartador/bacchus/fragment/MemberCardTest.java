/*
 * Exercises the member card and its barcode registration. scanOnMemberCard launches a registered
 * member to the MEMBER tab and waits for the card showing number 0000007. It presses the card's
 * first button to open the scanner and feeds the scanner a decoded EAN-13 through the scanner
 * view's private callback. One test expects the number to be sent as user_update_request, stored
 * in the seeded member and shown on the card. The other seeds a second member who already holds
 * that number and expects the duplicate dialog, with nothing stored.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.testing.AppHarness;

/** Show the member card (MemberCardNewFragment) and register a card number by camera. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {
    /**
     * A new harness for each test, built in setUp and closed in tearDown.
     */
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
        // The same fragment instance is kept so that the scanned number can be looked for on it
        // after the round trip.
        MemberCardNewFragment card = scanOnMemberCard("4900000000017");

        // The card must be resumed again after the scanner closes, and it must show the new number
        // before the checks run.
        app.waitFor("card again", () -> app.fragment("MOVE_MEMBER").isResumed()
                && SettingViews.byText(app.fragment("MOVE_MEMBER").getView(), "4900000000017") != null);
        // The update body carries only the membership number, form-encoded.
        assertEquals("membership_number=4900000000017", app.api.last("user_update_request").getBody().readUtf8());
        // The member number stays on the card beside the newly registered card number.
        assertNotNull(SettingViews.byText(card.getView(), "0000007"));
        // The fake server wrote the number into the first seeded member's properties.
        assertEquals("4900000000017", app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties")
                .getString("membership_number"));
    }

    /** A card number that another member registered is refused as a duplicate and not kept. */
    @Test
    public void cardNumberOfAnotherMemberIsRefused() throws Exception {
        // A second member, users_id 9, already owns the number; its properties hold only
        // membership_number.
        app.seedApp.getJSONArray("members").put(new JSONObject().put("users_id", 9).put("app_token", "token9")
                .put("created", "2020-04-01 10:00:00").put("properties", new JSONObject().put("membership_number", "4900000000017")));
        scanOnMemberCard("4900000000017");

        String duplicate = app.context.getString(R.string.dialog_members_duplicate_error);
        // Polls until a showing dialog carries the duplicate message, because the refusal comes
        // back through the fake server and not at once.
        app.waitFor("duplicate message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && duplicate.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // The first member never got the number, and the app's in-memory user info keeps an empty
        // card number.
        assertFalse(app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties").has("membership_number"));
        assertEquals("", RootActivityImpl.userInfo.getCardNumber());
    }

    /** Member 0000007 opens the member card from the MEMBER tab, taps its scan button and reads this barcode. */
    private MemberCardNewFragment scanOnMemberCard(String number) throws Exception {
        app.registeredUser();
        // The MEMBER entry in access_navigation gives SettingViews.tab a MOVE_MEMBER tab to click.
        app.appSetting.put("access_navigation", "MEMBER,,member").put("barcode_type", "1");
        app.launchToTop();
        SettingViews.tab(app, "MOVE_MEMBER").performClick();
        // Waits for the card with its member number before buttonContainer is used.
        app.waitFor("member card", () -> app.fragment("MOVE_MEMBER") != null && app.fragment("MOVE_MEMBER").isResumed()
                && SettingViews.byText(app.fragment("MOVE_MEMBER").getView(), "0000007") != null);
        MemberCardNewFragment card = (MemberCardNewFragment) app.fragment("MOVE_MEMBER");
        card.buttonContainer.getChildAt(0).performClick(); // the scan button
        // The scanner is a separate fragment, fragment_barcode, whose view holds the zxing
        // scanner.
        app.waitFor("scanner", () -> app.fragment("fragment_barcode") != null && app.fragment("fragment_barcode").isResumed());
        scan(app.fragment("fragment_barcode").getView().findViewById(R.id.zxing_barcode_scanner), number);
        return card;
    }

    /** What the camera hands the scanner view's decoder callback when it reads a barcode. */
    private static void scan(DecoratedBarcodeView scanner, String text) throws Exception {
        // BarcodeView keeps its decode callback in a private field named callback, so reflection
        // is needed to reach it.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        // Calling that callback directly stands in for the camera: a Result with the text, no raw
        // bytes, no result points and format EAN_13, and no source image.
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null));
    }
}
