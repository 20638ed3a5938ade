/*
 * Parses the stamp check reply as the parser reports values: the root's result element sets
 * stampResult, and the qr_stamp elements fill one QrStamp. Callers read both through the getters
 * afterwards.
 */
package jp.gartador.bacchus.fragment.qr;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.loader.XmlResultParser;
import jp.gartador.bacchus.model.AppSettings;

/**
 * Reads the QRCODE_STAMP_REQUEST answer:
 * {@code <root><result>ok|not_exist|already_used|expired</result>
 * <qr_stamp><id/><title/><quantity/><image_id/></qr_stamp></root>}.
 * The qr_stamp record is the stamp that was checked; its values refresh the app settings' copy.
 */
public class QrStampFragment extends XmlResultParser {

	public enum StampResult {
		SUCCESS, NOT_EXIST, ALREADY_USED, EXPIRED
	}

	// 結果 (null when the answer has no known result)
	private StampResult stampResult = null;
	// 読み取ったQRスタンプ
	private AppSettings.QrStamp qrStamp;

	public QrStampFragment(RootActivityImpl activity) {
		super();
		// QrStamp is an inner class of AppSettings, so an AppSettings instance is built to own it.
		qrStamp = new AppSettings(activity).new QrStamp();
	}

	@Override
	protected void onValue(String tagName, String attributeName, String value) {
		try {
			if (tagName.equals("root") && attributeName.equals("result")) {
				// Trimmed and lower-cased, so " OK " counts as ok; any other text leaves
				// stampResult unchanged, null if nothing matched before.
				String result = value.trim().toLowerCase();
				if (result.equals("ok")) {
					stampResult = StampResult.SUCCESS;
				} else if (result.equals("not_exist")) {
					stampResult = StampResult.NOT_EXIST;
				} else if (result.equals("already_used")) {
					stampResult = StampResult.ALREADY_USED;
				} else if (result.equals("expired")) {
					stampResult = StampResult.EXPIRED;
				}
			} else if (tagName.equals("qr_stamp")) {
				if (attributeName.equals("id")) {
					// A non-numeric id or image_id throws inside the try and is skipped, leaving
					// that field as it was.
					qrStamp.setId(Integer.valueOf(value.trim()));
				} else if (attributeName.equals("title")) {
					qrStamp.setTitle(value);
				} else if (attributeName.equals("quantity")) {
					qrStamp.setQuantity(value);
				} else if (attributeName.equals("image_id")) {
					qrStamp.setImageId(Integer.valueOf(value.trim()));
				}
			}
		} catch (Exception e) {}
	}

	public StampResult getStampResult() {
		return stampResult;
	}

	public AppSettings.QrStamp getQrStamp() {
		return qrStamp;
	}
}
