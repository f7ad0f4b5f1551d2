package com.sellevo.license;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.junit.rules.TemporaryFolder;

/*
 * Makes the throwaway key pairs and licenses of the tests, as the program's maker would.
 */
class TestLicenses {
	static final String[] FIELDS = { "Ada", "Lovelace", "REG-1234" };

	final KeyPair keys;
	final File keyFile;
	final File licenseFile;

	/*
	 * A new key pair, its public key file and a license for FIELDS on this machine, in the folder.
	 */
	TestLicenses(TemporaryFolder folder) throws Exception {
		keys = keyPair();
		keyFile = folder.newFile("public.key");
		// The public key is written as a serialized object, the form passed to LicenseManager as
		// the key file.
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(keyFile))) {
			out.writeObject(keys.getPublic());
		}
		licenseFile = writeLicense(keys, folder.newFile("license.inf"), FIELDS);
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// The plain license must fit in one 2048-bit RSA block less padding. For example, three
		// 32-byte digests plus a 6-byte MAC is 102 bytes.
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	static byte[][] utf8(String... fields) {
		byte[][] data = new byte[fields.length][];
		for(int i = 0; i < fields.length; i++) {
			data[i] = fields[i].getBytes(StandardCharsets.UTF_8);
		}
		return data;
	}

	/*
	 * The SHA-256 of each field in order, then the MAC address.
	 */
	static byte[] plainLicense(byte[] macAddress, String... fields) throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for(byte[] field : utf8(fields)) {
			// Each field becomes a 32-byte digest, so the layout has a fixed size per field.
			plain.write(MessageDigest.getInstance("SHA-256").digest(field));
		}
		plain.write(macAddress);
		return plain.toByteArray();
	}

	static File writeLicense(KeyPair keys, byte[] plain, File destination) throws Exception {
		Cipher cipher = Cipher.getInstance(LicenseDecrypter.ALGORITHM);
		// Encrypting with the private key means only the matching public key can read the license.
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
		new License(cipher.doFinal(plain)).writeToFile(destination);
		return destination;
	}

	/*
	 * A license for the given fields and the first MAC address of this machine.
	 */
	static File writeLicense(KeyPair keys, File destination, String... fields) throws Exception {
		// This throws when the machine has no interface with a MAC address.
		return writeLicense(keys, plainLicense(HardwareInfo.getAllMACAddresses().get(0), fields), destination);
	}
}
