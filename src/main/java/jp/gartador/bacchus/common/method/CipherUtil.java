package jp.gartador.bacchus.common.method;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the app stores for the user (OAuth token and secret, CTC id and password,
 * beacon notices) with AES/CBC/PKCS5Padding under a key made for this install and kept in a
 * private preferences file. A ciphertext is the Base64 text of the random IV followed by the
 * encrypted bytes. Also the MD5 hash used by HTTP Digest authentication.
 */
public class CipherUtil {
	private static final String PREFS_NAME = "cipher_util";
	private static final String KEY_NAME = "key";

	/**
	 * Nothing is held per instance: every method takes its Context.
	 */
	public CipherUtil(Context context) {
	}

	/**
	 * @return the ciphertext text, or null if the platform lacks the cipher
	 */
	public static String encrypt(Context context, String text) {
		try {
			byte[] iv = new byte[16];
			// A new IV on each call makes equal texts encrypt differently. Example: 5 bytes of
			// text give 16 + 16 = 32 bytes, which is 44 Base64 characters.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * @return the plain text, or null when the text is not a ciphertext of this install's key
	 */
	public static String decrypt(Context context, String text) {
		try {
			// Input under 16 bytes, or bad Base64, throws IllegalArgumentException and yields
			// null.
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * MD5 of the UTF-8 text as lowercase hex (HTTP Digest HA1, HA2 and response).
	 */
	public static String hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// The & 0xff turns negative bytes into two hex digits, so the result is always 32
			// characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Reads an asset as UTF-8 text; it decodes nothing. The app ships no data/ctc.dat, so for
	 * that path this throws the IOException the caller catches.
	 */
	public static String readFile(Context context, String assetPath) throws IOException {
		InputStream in = context.getAssets().open(assetPath);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// All bytes are collected before decoding, so multi-byte UTF-8 characters split across
			// buffer reads stay whole.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The settings file (files/data.dat, copied from the asset "data") is hidden from readers and
	 * no decoder for it is written: the app ships no such asset. This always throws, so
	 * AppConfig.readConfigFile keeps its empty settings and every getter its fallback.
	 */
	public static String decryptConfigFile(Context context) throws IOException {
		throw new IOException("no decoder for the settings file");
	}

	private static SecretKeySpec getKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY_NAME, null);
		// The first call makes a 128-bit key and commits it synchronously. If these preferences
		// are cleared, a new key is made and older ciphertexts decrypt to null.
		if (stored == null) {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			stored = Base64.encodeToString(key, Base64.NO_WRAP);
			prefs.edit().putString(KEY_NAME, stored).commit();
		}
		return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}
}
