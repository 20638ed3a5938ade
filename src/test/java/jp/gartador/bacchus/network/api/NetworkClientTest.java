/*
 * Robolectric test of NetworkClient.buildAuthQuery after a TokenNew request: it sets an app id, a
 * stored user and a transfer code, then compares the query with one built here by hashing.
 */
package jp.gartador.bacchus.network.api;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.model.AppConfig;
import jp.gartador.bacchus.storage.SessionPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private static String sha256(String text) throws Exception {
        // Hashes the UTF-8 bytes; BigInteger with sign 1 keeps the digest positive, and %064x pads
        // it to 64 lowercase hex digits so leading zeros are kept.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }

    /** TokenNew proves the user with sha256(app:user:code) = sha256(code:user:app), the user id without zeros. */
    @Test
    public void tokenRequestCarriesTheHashedPair() throws Exception {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.appId = "12";
        AppConfig.init(activity);
        SessionPrefs prefs = SessionPrefs.getInstance(activity.getApplicationContext());
        // The user id is stored as 0000042 but appears in the query as 42.
        prefs.setUserId("12", "0000042");
        prefs.setTransperCode("12", "AB12CD");
        NetworkClient client = new NetworkClient(activity);
        client.startRequest("TokenNew", activity, "", "APP_INFO_REQUEST");

        // The key and the value hash the same three parts, app 12, user 42 and code AB12CD, in
        // opposite orders.
        assertEquals("apps_id=12&users_id=42&" + sha256("12:42:AB12CD") + "=" + sha256("AB12CD:42:12"),
                client.buildAuthQuery());
    }
}
