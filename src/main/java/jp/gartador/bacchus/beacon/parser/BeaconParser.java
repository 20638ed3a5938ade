/*
 * Decodes a raw BLE scan record into a BeaconData by reading fixed byte offsets. The 16 UUID bytes
 * become uppercase hex grouped 8-4-4-4-12, and major and minor become decimal strings. Records of
 * 30 bytes or fewer give null, which the scan callback in iBeaconService drops.
 */
package jp.gartador.bacchus.beacon.parser;

import jp.gartador.bacchus.beacon.model.BeaconData;

public class BeaconParser {

	public BeaconData parse(byte[] scanRecord) {
		// パース 9〜24バイト目がUUID、25〜26がmajor、27〜28がminor、29がTxPower
		if (scanRecord.length > 30) {

			String uuid = toHex(scanRecord[9] & 0xff) + toHex(scanRecord[10] & 0xff) + toHex(scanRecord[11] & 0xff)
					+ toHex(scanRecord[12] & 0xff) + "-" + toHex(scanRecord[13] & 0xff) + toHex(scanRecord[14] & 0xff) + "-" + toHex(scanRecord[15] & 0xff)
					+ toHex(scanRecord[16] & 0xff) + "-" + toHex(scanRecord[17] & 0xff) + toHex(scanRecord[18] & 0xff) + "-"
					+ toHex(scanRecord[19] & 0xff) + toHex(scanRecord[20] & 0xff) + toHex(scanRecord[21] & 0xff) + toHex(scanRecord[22] & 0xff)
					+ toHex(scanRecord[23] & 0xff) + toHex(scanRecord[24] & 0xff);
			// Each pair is one big-endian number, so bytes 0x01 0x02 give "258".
			String major = toDecimal(((scanRecord[25] & 0xff) << 8) | (scanRecord[26] & 0xff));
			String minor = toDecimal(((scanRecord[27] & 0xff) << 8) | (scanRecord[28] & 0xff));
			// The byte is sign-extended, so 0xC5 becomes -59 rather than 197.
			int txPower = scanRecord[29];

			return new BeaconData(uuid, major, minor, txPower);
		}

		return null;

	}

	public static String toHex(int b) {
		// Expects 0..255 and writes the high nibble first, so 0x0A gives "0A"; Character.forDigit
		// yields lowercase, which is why 0xAB needs toUpperCase to become "AB".
		char[] c = { Character.forDigit((b >> 4) & 0xf, 16), Character.forDigit(b & 0xf, 16) };
		return new String(c).toUpperCase();
	}

	public static String toDecimal(int value) {
		return Integer.toString(value).toUpperCase();
	}

}
