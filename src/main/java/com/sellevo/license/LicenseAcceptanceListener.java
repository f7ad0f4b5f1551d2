/*
 * Callback given the manager and its accepted license when a license verifies.
 */
package com.sellevo.license;

public interface LicenseAcceptanceListener {
	public void licenseAccepted(LicenseManager lm, License verifiedLicense);
}
