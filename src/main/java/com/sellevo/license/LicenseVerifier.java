/*
 * Decides whether a license is valid under a given decryption key.
 */
package com.sellevo.license;

import java.security.Key;

public interface LicenseVerifier {
	public boolean verifyLicense(License license, Key decryptionKey);
}
