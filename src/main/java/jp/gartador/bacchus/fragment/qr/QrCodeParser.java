package jp.gartador.bacchus.fragment.qr;

import android.content.Context;
import android.net.Uri;

/**
 * Turns the text of a stamp QR code or NFC tag into the qr_codes_id that QRCODE_STAMP_REQUEST
 * sends. The text is the id itself, or a URL that carries it as its qr_codes_id parameter or as
 * its last path segment.
 */
public class QrCodeParser {

    public static String parse(Context context, String qrcode) {
        if (qrcode == null) {
            return "";
        }
        String text = qrcode.trim();
        // Only text with "://" is read as a URL, and the query parameter wins, e.g.
        // ".../stamp/42?qr_codes_id=7" gives "7". A URL with neither gives "".
        if (text.contains("://")) {
            Uri uri = Uri.parse(text);
            String id = uri.getQueryParameter("qr_codes_id");
            if (id == null) {
                id = uri.getLastPathSegment();
            }
            return id != null ? id : "";
        }
        return text;
    }
}
