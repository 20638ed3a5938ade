/*
 * Decrypts an AES file in CBC mode with PKCS5 padding into a byte array, taking the key and IV as
 * hex strings. hexToBytes turns each pair of hex digits into one byte, and decryptFile uses it for
 * both values before streaming the file through a CipherInputStream into memory.
 */
package jp.gartador.bacchus.common.method;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    /**
     * 16進数文字列からbyte配列に変換
     */
    public static byte[] hexToBytes(String hexString) {
        // Expects an even length: for an odd one the last charAt(i+1) is out of range and throws.
        int len = hexString.length();
        byte[] ba = new byte[len / 2];
        for(int i = 0; i < len; i += 2){
            // High digit shifted left four bits plus low digit: "a0" gives 10*16 = 160, which the
            // cast stores as -96.
            ba[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16)
                    << 4) + Character.digit(hexString.charAt(i+1), 16));
        }
        return ba;
    }

    /**
     *
     * @param key 16進数文字列の復号に使う鍵
     * @param iv 初期ベクトル 16進数文字列。 バイト長さはアルゴリズムにより異なる
     * @param fileUrl 暗号化されたファイルのフルパス
     * @return 復号したバイト配列を返す
     * @throws IOException 暗号ファイルが存在しない場合
     * @throws InvalidKeyException 暗号鍵が不正な場合にスロー
     * @throws NoSuchAlgorithmException 暗号アルゴリズムがシステムに不可能やった場合
     * @throws NoSuchPaddingException　おそらくPADDING指定がおかしい場合
     */
    public static byte[] decryptFile(String key, String iv, String fileUrl)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The file stream is opened first and is closed on every path.
        try (FileInputStream encFileIS = new FileInputStream(fileUrl)) {
        final byte[] keyBytes = hexToBytes(key);
        final byte[] ivBytes = hexToBytes(iv);
        // For AES-CBC the IV must be 16 bytes, that is 32 hex characters.
        final IvParameterSpec ips = new IvParameterSpec(ivBytes);
        // The key length picks the AES variant: 32, 48 or 64 hex characters give 16, 24 or 32
        // bytes.
        final SecretKeySpec sks = new SecretKeySpec(keyBytes, "AES");
        final Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            // 復号モードで初期化する
            cp.init(Cipher.DECRYPT_MODE, sks, ips);
        } catch (InvalidAlgorithmParameterException iape) {
        }
        // 暗号データストリーム
        final CipherInputStream inStream = new CipherInputStream(encFileIS, cp);
        // 内部で使用するストリーム
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 読み込んだ平文を一時保存する
        final byte[] tempArray = new byte[4096];
        // 一気に読み込むサイズ
        int readSize = 0;
        while ((readSize = inStream.read(tempArray, 0, tempArray.length)) != -1) {
            baos.write(tempArray, 0, readSize); // 内部のストリームに平文書き込み
        }
        baos.flush();
        baos.flush();
        // The whole plaintext is held in memory, so memory use grows with the file size.
        return baos.toByteArray(); // バイト配列にする
        }
    }
}
