package com.sellevo.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.security.Key;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class LicenseManager {
	private static final String PREF_LICENSE_DATA = "license_data";
	
	public static final File DEFAULT_LICENSE_FILE = new File(System.getProperty("user.home"), "license.inf");

	private License acceptedLicense = null;

	private File licenseFile;
	private License loadedLicense = null;
	private Key decryptionKey = null;
	private byte[][] additionalData = null;
	private LicenseVerifier verifier = null;

    private Preferences prefs = null;
	
	/*
	 * See the other constructor...
	 */
	public LicenseManager(File licenseFile, URL decryptionKeyLocation, LicenseVerifier verifier) throws ClassNotFoundException, IOException {
		if(decryptionKeyLocation != null) {
			initLicenseManager(licenseFile, License.loadKey(decryptionKeyLocation), verifier);
		} else {
			initLicenseManager(licenseFile, null, verifier);
		}
	}

	/*
	 * Constructs a LicenseManager given the a license file, the location of the decryption key, and the class used to verify the loaded data.
	 * The decryption key is usually considered publicly known information and it's location is asked for instead of asking for the key itself.
	 */
	public LicenseManager(File licenseFile, File decryptionKeyFile, LicenseVerifier verifier) throws ClassNotFoundException, IOException {
		if(decryptionKeyFile != null) {
			initLicenseManager(licenseFile, License.loadKey(new FileInputStream(decryptionKeyFile)), verifier);
		} else {
			initLicenseManager(licenseFile, null, verifier);
		}
	}

	/*
	 * Constructs a LicenseManager given a license file, the decryption key itself, and the class used to verify the loaded data.
	 */
	public LicenseManager(File licenseFile, Key decryptionKey, LicenseVerifier verifier) {
		initLicenseManager(licenseFile, decryptionKey, verifier);
	}

	/**
	 * A null key or verifier is kept as is; verifyLicense then fails rather than throwing.
	 */
	private void initLicenseManager(File licenseFile, Key decryptionKey, LicenseVerifier verifier) {
		this.licenseFile = licenseFile;
		this.decryptionKey = decryptionKey;
		this.verifier = verifier;
	}
	
	/*
	 * Initializes the preferences node for this manager.
	 */
	public void initializePrefs(Class<?> preferenceNode) {
		prefs = Preferences.userNodeForPackage(preferenceNode);
	}
	
	/*
	 * Loads the license (if one exists) from the preferences node
	 */
	public void loadLicenseFromPref() {
		if(prefs != null) {
			byte[] licenseData = prefs.getByteArray(PREF_LICENSE_DATA, new byte[0]);
			if(licenseData.length > 0) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(licenseData);
					ObjectInputStream obj = new ObjectInputStream(bais) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							String name = desc.getName();
							// Only License, byte[] and byte[][] may be deserialized, which blocks
							// unexpected classes in stored preference data.
							if(!name.equals(License.class.getName()) && !name.equals("[B") && !name.equals("[[B")) {
								throw new InvalidClassException(name, "Unexpected class in license data");
							}
							return super.resolveClass(desc);
						}
					};
					// Any read failure leaves loadedLicense unchanged and is ignored.
					loadedLicense = (License) obj.readObject();
				} catch (IOException | ClassNotFoundException e) {}
			}
		}
	}

	public File getLicenseFile() {
		return licenseFile;
	}

	public void setLicenseFile(File newLicenseFile) {
		this.licenseFile = newLicenseFile;
	}

	public Key getDecryptionKey() {
		return decryptionKey;
	}

	public void setDecryptionKey(Key newKey) {
		this.decryptionKey = newKey;
	}

	public void setLicenseVerifier(LicenseVerifier newVerifier) {
		this.verifier = newVerifier;
	}
	
	public void setLoadedLicense(License newLicense) {
		this.loadedLicense = newLicense;
	}

	public void setAdditionalData(byte[][] newData) {
		additionalData = newData;
	}

	public boolean licenseFileExists() {
		if(licenseFile == null) {
			return false;
		}
		return licenseFile.exists();
	}

	/**
	 * A license loaded earlier is reused, and additional data is only attached when the file is
	 * read here.
	 */
	public boolean verifyLicense() {
		if(licenseFileExists() || loadedLicense != null) {
			try {
				if(loadedLicense == null) {
					loadedLicense = License.readFromFile(licenseFile);
					loadedLicense.setAdditionalData(additionalData);
				}
				if(verifier != null && verifier.verifyLicense(loadedLicense, decryptionKey)) {
					acceptedLicense = loadedLicense;
					return true;
				}
			} catch (IOException e) {
				loadedLicense = null;
				return false;
			}
		} 
		// Any failed check clears the loaded license, so the next call reads the file again.
		loadedLicense = null;
		return false;
	}

	public License getAcceptedLicense() {
		return acceptedLicense;
	}

	/*
	 * Saves an accepted license to the preferences node
	 */
	public void savePrefs() {
		// Needs initializePrefs to have been called first, or prefs is null.
		if(acceptedLicense != null) {
			byte[] licenseData = License.serializeToByteArray(acceptedLicense);
			prefs.putByteArray(PREF_LICENSE_DATA, licenseData);
		}
	}
	
	/*
	 * Removes all the preferences created by this manager
	 */
	public void clearPrefs() throws BackingStoreException {
		// Also needs initializePrefs first; clear removes every key in the package node, not only
		// the license entry.
		prefs.remove(PREF_LICENSE_DATA);
		prefs.clear();
	}
}
