package com.sellevo.license;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Accepts a license when its decrypted bytes equal the chained hashes of the additional data
 * followed by one of this machine's MAC addresses.
 */
public class DefaultLicenseVerifier implements LicenseVerifier {
	@Override
	public boolean verifyLicense(License license, Key decryptionKey) {
		license.decrypt(decryptionKey);
		// Stays empty when there is no additional data, so all decrypted bytes are then compared
		// as a MAC address.
		byte[] hashedProvidedData = new byte[0];
		try {
			if(license.getAdditionalData() != null) {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				for(byte[] addDataValue : license.getAdditionalData()) {
					md.update(addDataValue);
					// digest() resets the digest, so each entry is hashed alone; three entries
					// give 3 × 32 = 96 bytes.
					hashedProvidedData = combineByteArrays(hashedProvidedData, md.digest());
				}
			}
		} catch (NoSuchAlgorithmException e) {
			return false;
		}

		// Decryption failed, e.g. a corrupt license or the wrong key
		if(license.getDecryptedData() == null) {
			return false;
		}

		// Taking the hash length from the decrypted data lets the rest be the MAC; if the data is
		// shorter, copyOfRange pads with zeros, the MAC is left empty and the comparison fails.
		byte[] foundData = Arrays.copyOfRange(license.getDecryptedData(), 0, hashedProvidedData.length);
		byte[] macAddress = Arrays.copyOfRange(license.getDecryptedData(), Math.min(foundData.length, license.getDecryptedData().length), license.getDecryptedData().length);
		boolean macAddressMatches = false;
		// Any network interface may match; the loop does not stop at the first match.
		for(byte[] theMACAddress : HardwareInfo.getAllMACAddresses()) {
			if(Arrays.equals(macAddress, theMACAddress)) {
				macAddressMatches = true;
			}
		}

		boolean additionalDataMatches = false;
		if(Arrays.equals(hashedProvidedData, foundData)) {
			additionalDataMatches = true;
		}

		if(macAddressMatches && additionalDataMatches) {
			return true;
		} else {
			return false;
		}
	}

	private static byte[] combineByteArrays(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
