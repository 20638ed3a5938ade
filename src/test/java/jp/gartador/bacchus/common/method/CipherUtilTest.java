package jp.gartador.bacchus.common.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {

    /** Stored secrets (CTC id and password, OAuth token) come back as they went in; each ciphertext differs. */
    @Test
    public void encryptedTextDecryptsAgain() {
        Context context = RuntimeEnvironment.getApplication();
        String first = CipherUtil.encrypt(context, "会員ID-0042");
        String second = CipherUtil.encrypt(context, "会員ID-0042");

        // Encrypting the same text twice gives different ciphertexts, so stored values cannot be
        // compared in their encrypted form.
        assertNotEquals(first, second);
        // Non-ASCII text comes back unchanged.
        assertEquals("会員ID-0042", CipherUtil.decrypt(context, first));
        assertEquals("会員ID-0042", CipherUtil.decrypt(context, second));
    }

    /** A value stored in plain text by an older version is not mistaken for a secret. */
    @Test
    public void plainTextDoesNotDecrypt() {
        // decrypt gives null for text that encrypt did not produce, so a value stored in plain
        // text can be told apart.
        assertNull(CipherUtil.decrypt(RuntimeEnvironment.getApplication(), "plain-user-id"));
    }

    /** HTTP Digest's HA1 of RFC 2617's example. */
    @Test
    public void hashIsLowercaseMd5Hex() throws Exception {
        // The input is user:realm:password. The result is 32 lowercase hex digits.
        assertEquals("939e7578ed9e3c518a452acee763bce9", CipherUtil.hash("Mufasa:testrealm@host.com:Circle Of Life"));
    }
}
