/*
 * Converts an NDEF message into NdefTextRecord entries, one per record in order, decoding each
 * payload as a text record whatever its type.
 */
package jp.gartador.bacchus.fragment.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * NDEF parser
 */
public class NdefParser {

    public static List<NdefText> parseMessage(NdefMessage msg) {
        return parseRecords(msg.getRecords());
    }

    /**
     * The list size always equals the record count, because payloads that fail to decode still add
     * an entry with empty text.
     */
    private static List<NdefText> parseRecords(NdefRecord[] records) {
        List<NdefText> elements = new ArrayList<>();
        int size = records.length;
        for (int i = 0; i < size; i++) {
            NdefTextRecord text = NdefTextRecord.fromRecord(records[i]);
            elements.add(text);
        }
        return elements;
    }
}
