/*
 * Collects a stamp from an NFC tag. setUp turns NFC on as a feature and in the adapter, sets
 * nfc_stamp, and makes the StampServer fake. In the first test the NFC button opens NFCDialog; a
 * tag carrying the text 77 is dispatched, and NFCReadService is run by hand from the intent the
 * reader started. The card then shows one stamp, and qrcode_check was sent with that id. The
 * second test switches NFC off, expects the open-settings dialog, and checks that its positive
 * button starts the NFC settings.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.nfc.NFCReadService;
import jp.gartador.bacchus.testing.AppHarness;

/** Collect a stamp by NFC tag (the tag holds the seed's QR stamp id 77). */
@RunWith(RobolectricTestRunner.class)
public class NfcStampTest {
    /**
     * A new harness for each test, built in setUp and closed in tearDown.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("nfc_stamp", "1");
        new StampServer(app);
        // Both the system feature and the enabled adapter are needed before the card's NFC button
        // offers the reader.
        shadowOf(app.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app.context)).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The user taps NFC on the card and holds the phone to the shop's tag; the stamp appears. */
    @Test
    public void tagAddsStamp() throws Exception {
        StampFragment card = StampServer.openCard(app);
        card.nfcButton.performClick();
        // The reader dialog is a fragment tagged NFCDialog in the card's parent fragment manager.
        app.waitFor("NFC dialog", () -> card.getParentFragmentManager().findFragmentByTag("NFCDialog") != null);

        // The tag's text record carries 77, the same id that the QR stamp uses.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "77"));
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // A mock tag with id byte 1 and the NDEF technology, whose extras hold the message.
        shadowOf(NfcAdapter.getDefaultAdapter(app.context)).dispatchTagDiscovered(
                Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0L));
        // the reader hands the tag's message to NFCReadService, which the system would start
        Intent started;
        // Skips other started services until NFCReadService; if it was never started,
        // getNextStartedService returns null and the loop fails on it.
        do started = shadowOf(app.context).getNextStartedService();
        while (!started.getComponent().getClassName().equals(NFCReadService.class.getName()));
        // The IntentService is built from that intent, then created and given one command with
        // flags 0 and start id 1.
        Robolectric.buildIntentService(NFCReadService.class, started).create().startCommand(0, 1);

        app.waitFor("stamp", () -> StampServer.shown(card) == 1);
        // NFC stamps use the same qrcode_check request as QR scans.
        assertEquals("apps_id=" + AppHarness.APP_ID + "&qr_codes_id=77", app.api.last("qrcode_check").getBody().readUtf8());
        // The reader dialog is gone once the stamp is added.
        assertNull(card.getParentFragmentManager().findFragmentByTag("NFCDialog"));
    }

    /** With NFC switched off the app asks the user to turn it on, and its button opens the NFC settings. */
    @Test
    public void nfcOffAsksToTurnItOn() throws Exception {
        // NFC is turned off before the card opens, so its button takes the settings path.
        shadowOf(NfcAdapter.getDefaultAdapter(app.context)).setEnabled(false);
        StampFragment card = StampServer.openCard(app);
        card.nfcButton.performClick();
        app.waitFor("settings dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.context
                .getString(R.string.dialog_open_setting_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click before the started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // Drains every activity started from the current activity, keeping their actions.
        for (Intent i; (i = shadowOf(app.controller.get()).getNextStartedActivity()) != null; ) started.add(i.getAction());
        assertTrue(started.contains(Settings.ACTION_NFC_SETTINGS));
        // No stamp check was made.
        assertNull(app.api.last("qrcode_check"));
    }
}
