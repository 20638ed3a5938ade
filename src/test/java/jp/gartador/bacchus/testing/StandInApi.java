package jp.gartador.bacchus.testing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONObject;

/** TRANSITIONAL: the fixed-answer helpers of the tests not yet moved onto stubs/server's StandInServer. */
public final class StandInApi {
    public static final String KEY = "00112233445566778899aabbccddeeff";
    public static final String IV = "0f0e0d0c0b0a09080706050403020100";

    /** A settings file as the app downloads it: the JSON, AES/CBC/PKCS5 with {@link #KEY}/{@link #IV}. */
    public static MockResponse dat(JSONObject json) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"), new IvParameterSpec(hex(IV)));
            return new MockResponse().setBody(new okio.Buffer().write(c.doFinal(json.toString().getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A zip download with the headers the download tasks check: Content-Length and
     * Content-Disposition filename="1_&lt;md5&gt;.zip" (the 1 is the version/size the code reads).
     */
    public static MockResponse zip(String... pngPaths) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String path : pngPaths) {
                    zip.putNextEntry(new ZipEntry(path));
                    zip.write(PNG);
                }
            }
            byte[] body = bytes.toByteArray();
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            return new MockResponse().setBody(new okio.Buffer().write(body))
                    .setHeader("Content-Disposition", "attachment; filename=\"1_" + md5 + ".zip\"");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An 8x8 PNG. */
    public static final byte[] PNG = png();

    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
