/*
 * Encrypts a known plaintext with the JDK's AES/CBC/PKCS5Padding cipher, using a key and iv from
 * CryptoUtils.hexToBytes, and writes it to a temporary file. It then checks that
 * CryptoUtils.decryptFile returns the original bytes. A second test checks that hexToBytes accepts
 * mixed-case digits.
 */
package jp.gartador.bacchus.common.method;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The per-app settings zip arrives AES/CBC encrypted; the hex key and iv open it again. */
    @Test
    public void decryptFileOpensWhatAesCbcEncrypted() throws Exception {
        String key = "000102030405060708090a0b0c0d0e0f";
        String iv = "f0e0d0c0b0a090807060504030201000";
        // Repeating the text 300 times makes the plaintext span many 16-byte cipher blocks, so the
        // check needs more than a single block decrypted.
        byte[] plain = "<config><app_id>42</app_id></config>".repeat(300).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoUtils.hexToBytes(key), "AES"),
                new IvParameterSpec(CryptoUtils.hexToBytes(iv)));
        File file = tmp.newFile("settings.enc");
        Files.write(file.toPath(), cipher.doFinal(plain));

        assertArrayEquals(plain, CryptoUtils.decryptFile(key, iv, file.getPath()));
    }

    @Test
    public void hexToBytesReadsBothCases() {
        // Each pair of digits gives one byte regardless of case: "Ab" is 0xab and "fF" is 0xff.
        assertArrayEquals(new byte[]{0x00, (byte) 0xab, (byte) 0xFF, 0x10}, CryptoUtils.hexToBytes("00AbfF10"));
    }
}
