/*
 * Decodes an NDEF text record payload made of a status byte, an ASCII language code and the text.
 * fromRecord yields empty strings instead of null when the payload is empty, too short or in an
 * unsupported encoding, so getText never returns null.
 */
package jp.gartador.bacchus.fragment.nfc;

import android.nfc.NdefRecord;

import java.io.UnsupportedEncodingException;

public class NdefTextRecord implements NdefText {

    private final String languageCode;
    private final String text;

    private NdefTextRecord(String languageCode, String text) {
        this.languageCode = languageCode == null ? "" : languageCode;
        this.text = text == null ? "" : text;
    }

    /**
     * For the payload [0x02, 'e', 'n', 'h', 'i'], bit 7 is 0 so UTF-8 is used, the language code
     * is "en" and the text is "hi".
     */
    public static NdefTextRecord fromRecord(NdefRecord record) {
        try {
            byte[] payload = record.getPayload();
            if (payload == null || payload.length == 0) {
                return new NdefTextRecord(null, null);
            }

            // Assume UTF8 encoding if bit 7 is 0.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

            // Length of the language identifier.
            int languageCodeLength = payload[0] & 0x3F; // 0x3F = 0011 1111
            // The whole language code must fit after the status byte, e.g. a length of 2 needs at
            // least 3 bytes.
            if (languageCodeLength > payload.length - 1) {
                return new NdefTextRecord(null, null);
            }

            // Get the language identifier.
            String languageCode = new String(
                    payload, 1, languageCodeLength, "US-ASCII");

            // Get the text.
            String text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);

            return new NdefTextRecord(languageCode, text);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name gives empty strings rather than an exception.
            return new NdefTextRecord(null, null);
        }
    }

    @Override
    public String getText() {
        return text;
    }
}
