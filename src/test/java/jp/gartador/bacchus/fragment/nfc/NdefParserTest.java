/*
 * Checks that NdefParser.parseMessage turns each record of an NdefMessage into one NdefText, in
 * record order. The tests build NFC text records by hand, and an unreadable or empty record still
 * gives an entry, with empty text.
 */
package jp.gartador.bacchus.fragment.nfc;

import static org.junit.Assert.assertEquals;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdefParserTest {

    /**
     * Builds a well-known Text record payload: a status byte holding the language code's length,
     * then the ASCII language code, then the UTF-8 text. For "ja" and "会員番号" the payload is 2,
     * 'j', 'a', followed by the twelve UTF-8 bytes of the text.
     */
    private static NdefRecord textRecord(String language, String text) {
        byte[] lang = language.getBytes(StandardCharsets.US_ASCII);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + lang.length + body.length];
        payload[0] = (byte) lang.length;
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(body, 0, payload, 1 + lang.length, body.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /** A tag's text records are read in order; the language code of any length is skipped. */
    @Test
    public void parseMessageReadsEveryTextRecord() {
        // "zh-Hant-TW" is ten bytes, so the parser must use the length byte rather than assume a
        // two-letter code.
        NdefMessage message = new NdefMessage(textRecord("ja", "会員番号"), textRecord("zh-Hant-TW", "0042"));

        List<NdefText> texts = NdefParser.parseMessage(message);

        assertEquals(2, texts.size());
        assertEquals("会員番号", texts.get(0).getText());
        assertEquals("0042", texts.get(1).getText());
    }

    @Test
    public void emptyOrBrokenPayloadGivesEmptyText() {
        // The status byte claims nine language bytes, but only two follow, so the text cannot be
        // located.
        byte[] tooLong = {(byte) 9, 'e', 'n'};
        NdefRecord broken = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], tooLong);
        NdefRecord empty = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);

        List<NdefText> texts = NdefParser.parseMessage(new NdefMessage(broken, empty));

        assertEquals("", texts.get(0).getText());
        assertEquals("", texts.get(1).getText());
    }
}
