/*
 * Checks LicenseManager against licenses built by TestLicenses. One is right for the fields and
 * this machine; others differ in registration ID, key pair, MAC address or length, or their file
 * is missing. Every mismatch must make verifyLicense return false rather than throw. The prefs
 * round trip is checked too: a saved license is accepted by a later manager that has no file.
 * Cleared prefs, and prefs holding a non-license object, are refused. The prefs test shares the
 * user node for this package, so it clears that node at its end.
 */
package com.sellevo.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Random;
import java.util.prefs.Preferences;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestLicenses made;
	/**
	 * This file is never created, so a manager pointed at it can get a license only from prefs.
	 */
	private static File missingFile;

	@BeforeClass
	public static void makeKeyAndLicense() throws Exception {
		made = new TestLicenses(tmp);
		missingFile = new File(tmp.getRoot(), "missing.inf");
	}

	private static LicenseManager manager(File license, String... fields) throws Exception {
		LicenseManager lm = new LicenseManager(license, made.keyFile, new DefaultLicenseVerifier());
		// The additional data is the UTF-8 bytes of the fields; with no fields it is an empty
		// array.
		lm.setAdditionalData(TestLicenses.utf8(fields));
		return lm;
	}

	/*
	 * A program's next start: no license file, only what the prefs hold.
	 */
	private static LicenseManager restarted() throws Exception {
		LicenseManager lm = manager(missingFile);
		lm.initializePrefs(LicenseManagerTest.class);
		lm.loadLicenseFromPref();
		return lm;
	}

	@Test
	public void acceptsLicenseForTheFieldsAndThisMachine() throws Exception {
		LicenseManager lm = manager(made.licenseFile, TestLicenses.FIELDS);
		assertTrue(lm.verifyLicense());
		assertNotNull(lm.getAcceptedLicense());

		// Same check, but the public key is loaded through a URL instead of a File.
		LicenseManager byURL = new LicenseManager(made.licenseFile, made.keyFile.toURI().toURL(), new DefaultLicenseVerifier());
		byURL.setAdditionalData(TestLicenses.utf8(TestLicenses.FIELDS));
		assertTrue(byURL.verifyLicense());
	}

	@Test
	public void refusesOtherLicensesWithoutThrowing() throws Exception {
		// REG-9999 changes the SHA-256 of the third field, so the decrypted content no longer
		// matches.
		assertFalse(manager(made.licenseFile, "Ada", "Lovelace", "REG-9999").verifyLicense());

		// Signed with a fresh key pair, so the public key in keyFile cannot decrypt it properly.
		File otherKeys = TestLicenses.writeLicense(TestLicenses.keyPair(), tmp.newFile(), TestLicenses.FIELDS);
		assertFalse(manager(otherKeys, TestLicenses.FIELDS).verifyLicense());

		byte[] otherMAC = HardwareInfo.getAllMACAddresses().get(0).clone();
		// Flips the lowest bit of the last byte, so the address differs from the first MAC by one
		// bit.
		otherMAC[otherMAC.length - 1] ^= 1;
		File otherMachine = TestLicenses.writeLicense(made.keys, TestLicenses.plainLicense(otherMAC, TestLicenses.FIELDS), tmp.newFile());
		assertFalse(manager(otherMachine, TestLicenses.FIELDS).verifyLicense());

		assertFalse(manager(missingFile, TestLicenses.FIELDS).verifyLicense());

		// Ten zero bytes, encrypted correctly, are shorter than the three 32-byte hashes a plain
		// license starts with.
		File shortLicense = TestLicenses.writeLicense(made.keys, new byte[10], tmp.newFile());
		assertFalse(manager(shortLicense, TestLicenses.FIELDS).verifyLicense());
	}

	@Test
	public void remembersAcceptedLicenseInPrefs() throws Exception {
		LicenseManager lm = manager(made.licenseFile, TestLicenses.FIELDS);
		lm.initializePrefs(LicenseManagerTest.class);
		assertTrue(lm.verifyLicense());
		lm.savePrefs();

		LicenseManager next = restarted();
		assertTrue(next.verifyLicense());
		// After clearing, a third start finds nothing to verify.
		next.clearPrefs();
		assertFalse(restarted().verifyLicense());

		ByteArrayOutputStream date = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(date)) {
			out.writeObject(new Date());
		}
		// Puts a serialized Date, not a License, under license_data.
		Preferences.userNodeForPackage(LicenseManagerTest.class).putByteArray("license_data", date.toByteArray());
		LicenseManager foreign = restarted();
		assertFalse(foreign.verifyLicense());
		// Removes the foreign data so that it does not leak into later runs.
		foreign.clearPrefs();
	}

	@Test
	public void licenseFileKeepsItsBytes() throws Exception {
		// Random bytes with seed 1 make the run repeatable; 3000 bytes is far longer than a short
		// license.
		byte[] data = new byte[3000];
		new Random(1).nextBytes(data);
		File f = tmp.newFile();
		new License(data).writeToFile(f);
		assertArrayEquals(data, License.readFromFile(f).getData());
	}
}
