package dorrarix.android.cs.util;

import dorrarix.android.cs.global.CSConstants;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key taken from the SHA-256 of CSConstants.ENCRYPTION_KEY. The output is hex, so it
 * can go into a query string as it is.
 */
public class SimpleCrypto {

	public static String encrypt(String cleartext) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(CSConstants.ENCRYPTION_KEY.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(cleartext.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
