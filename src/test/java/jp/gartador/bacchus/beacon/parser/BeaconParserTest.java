/*
 * Builds a fake advertising record with a beacon header and checks the fields BeaconParser reads
 * from it, and that a 30-byte record gives null.
 */
package jp.gartador.bacchus.beacon.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.gartador.bacchus.beacon.model.BeaconData;

import org.junit.Test;

public class BeaconParserTest {

    /**
     * Bytes 0-8 form the header, 9-24 the UUID, 25-28 big-endian major and minor, and 29 the tx
     * power; the rest stays zero. UUID byte i is i*0x11+0x0a, so bytes 0, 1 and 15 are 0x0a, 0x1b
     * and 0x09 (0x109 truncated).
     */
    private static byte[] frame(int length) {
        byte[] record = new byte[length];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) (i * 0x11 + 0x0a);
        record[25] = 0x01; record[26] = 0x02;        // major 258
        record[27] = 0x00; record[28] = 0x07;        // minor 7
        record[29] = (byte) 0xc5;                    // tx power -59
        return record;
    }

    /** An iBeacon frame gives the UUID as grouped hex, major and minor as 16-bit numbers, signed tx power. */
    @Test
    public void readsUuidMajorMinorAndTxPower() {
        BeaconData data = new BeaconParser().parse(frame(62));

        assertEquals("0A1B2C3D-4E5F-7081-92A3-B4C5D6E7F809", data.getUuid());
        assertEquals("258", data.getMajor());
        assertEquals("7", data.getMinor());
        assertEquals(-59, data.getTxPower());
    }

    @Test
    public void recordOfThirtyBytesOrLessGivesNull() {
        // Thirty bytes still hold every field up to byte 29, so the null comes from the length
        // alone.
        assertNull(new BeaconParser().parse(frame(30)));
    }
}
