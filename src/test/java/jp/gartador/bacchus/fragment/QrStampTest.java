/*
 * Collects a stamp by QR code with the StampServer fake. setUp enables qr_reader and qr_stamp_on
 * and grants the camera. scan taps the card's QR button and hands the decoded text to the
 * fragment_qrcode scanner. message reads the latest showing alert so that the waits can compare it
 * with an expected text. The tests cover a granted code, a repeated scan, a code already used and
 * a code that does not exist.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/** Collect a stamp by QR code (the seed's QR stamp 77: one stamp, once per member). */
@RunWith(RobolectricTestRunner.class)
public class QrStampTest {
    /**
     * A new harness for each test, built in setUp and closed in tearDown.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // qr_reader is an app setting and qr_stamp_on an apps field; both are set.
        app.appSetting.put("qr_reader", "1");
        app.apps.put("qr_stamp_on", "1");
        new StampServer(app);
        // Camera permission is granted so that the scanner can open.
        shadowOf(app.context).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The user scans the shop's QR poster from the card; the server grants it and the stamp appears. */
    @Test
    public void scannedPosterAddsStamp() throws Exception {
        StampFragment card = StampServer.openCard(app);
        assertEquals(0, StampServer.shown(card));

        // A full URL whose qr_codes_id parameter is 77; the later scan gives the bare id 77
        // instead.
        scan(card, "https://localhost/qr?qr_codes_id=77");
        app.waitFor("stamp", () -> StampServer.shown(card) == 1);
        assertEquals("apps_id=" + AppHarness.APP_ID + "&qr_codes_id=77", app.api.last("qrcode_check").getBody().readUtf8());
        // The card is still visible after the stamp is added.
        assertTrue(card.isVisible());

        // one stamp per visit: a second scan is refused without asking the server
        scan(card, "77");
        // The repeated scan shows the network-error string resource.
        app.waitFor("refusal", () -> message().equals(app.context.getString(R.string.dialog_stamp_network_error)));
        // Only the first scan's qrcode_check request was ever made.
        assertEquals(1, app.api.requests.stream().filter(r -> r.getPath().startsWith("/qrcode_check")).count());
    }

    /** A one-time code the user already used is refused by the server: the app says so and adds no stamp. */
    @Test
    public void usedCodeIsRefused() throws Exception {
        // The seed marks code 77 as already used by the first member.
        app.seedApp.getJSONArray("members").getJSONObject(0).put("qr_stamps_used", new JSONArray().put(77));
        StampFragment card = StampServer.openCard(app);

        scan(card, "77");
        app.waitFor("error", () -> message().equals(app.context.getString(R.string.dialog_qrcode_used_error)));
        assertEquals(0, StampServer.shown(card));
    }

    /** A code the shop never issued: the app says that it does not exist. */
    @Test
    public void unknownCodeIsRefused() throws Exception {
        StampFragment card = StampServer.openCard(app);

        scan(card, "99");
        app.waitFor("error", () -> message().equals("このQRコードは存在しません。"));
        assertEquals(0, StampServer.shown(card));
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog exists or it is hidden, so that the wait
        // predicates can call equals without a null check.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** Opens the scanner from the card and hands it the decoded text. */
    private void scan(StampFragment card, String text) {
        // Each scan opens the scanner again from the card's qrButton.
        card.qrButton.performClick();
        ScreenSteps.decoded(app, "fragment_qrcode", text);
    }
}
