package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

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
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;
import okhttp3.mockwebserver.MockResponse;

/** J05: collect a stamp by QR code. */
@RunWith(RobolectricTestRunner.class)
public class J05QrStampTest {
    private AppHarness app;
    private StampServer server;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("qr_reader", "1");
        StampServer.apps(app, "<qr_stamp_on>1</qr_stamp_on>");
        server = new StampServer(app);
        // QR stamp 77 is a valid one-time code worth one stamp
        app.api.on("qrcode_check", r -> {
            String result = !r.getBody().clone().readUtf8().endsWith("qr_codes_id=77") ? "not_exist"
                    : server.stamps.contains("qr,77") ? "already_used" : "ok";
            if (result.equals("ok")) server.stamps.add("qr,77");
            return new MockResponse().setBody("<root><result>" + result + "</result></root>");
        });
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

        scan(card, "https://localhost/qr?qr_codes_id=77");
        app.waitFor("stamp", () -> StampServer.shown(card) == 1);
        assertEquals("apps_id=" + AppHarness.APP_ID + "&qr_codes_id=77", app.api.last("qrcode_check").getBody().readUtf8());
        assertTrue(card.isVisible());

        // one stamp per visit: a second scan is refused without asking the server
        scan(card, "77");
        app.waitFor("refusal", () -> message().equals(app.context.getString(R.string.dialog_stamp_network_error)));
        assertEquals(1, app.api.requests.stream().filter(r -> r.getPath().startsWith("/qrcode_check")).count());
    }

    /** A code the user already used is refused by the server: the app says so and adds no stamp. */
    @Test
    public void usedCodeIsRefused() throws Exception {
        server.stamps.add("qr,77");
        StampFragment card = StampServer.openCard(app);

        scan(card, "77");
        app.waitFor("error", () -> message().equals(app.context.getString(R.string.dialog_qrcode_used_error)));
        assertEquals(1, StampServer.shown(card));
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** Opens the scanner from the card and hands the decoded text to its BarcodeCallback, as the camera decoder does. */
    private void scan(StampFragment card, String text) throws Exception {
        card.qrButton.performClick();
        app.waitFor("scanner", () -> app.fragment("fragment_qrcode") != null
                && app.fragment("fragment_qrcode").getView().findViewById(R.id.zxing_barcode_scanner) != null);
        BarcodeView camera = ((DecoratedBarcodeView) app.fragment("fragment_qrcode").getView()
                .findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        app.waitFor("decoding", () -> callback(camera) != null);
        callback(camera).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    private static BarcodeCallback callback(BarcodeView camera) {
        try {
            Field f = BarcodeView.class.getDeclaredField("callback");
            f.setAccessible(true);
            return (BarcodeCallback) f.get(camera);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
