/*
 * Decrypts license bytes with RSA through the platform Cipher, using that provider's default mode
 * and padding. Any algorithm, padding, block-size or key failure is caught and shows up only as a
 * null return.
 */
package com.sellevo.license;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseDecrypter {
	public static final String ALGORITHM = "RSA";

	public static byte[] decrypt(byte[] cipherBytes, Key key) {
		byte[] decryptedText = null;
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			decryptedText = cipher.doFinal(cipherBytes);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {}

		return decryptedText;
	}
}
