import java.awt.Image;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.sellevo.license.DefaultLicenseDialog;
import com.sellevo.license.DefaultLicenseVerifier;
import com.sellevo.license.License;
import com.sellevo.license.LicenseManager;

/*
 * What a program using the library does at its start: a license stored by an earlier start is
 * checked first, and the activation window opens only when there is none.
 * From the project's root, after the build:
 * java -cp target/classes example/ActivationExample.java PUBLIC_KEY_FILE
 */
public class ActivationExample {
	public static void main(String[] args) throws Exception {
		LicenseManager lm = new LicenseManager(LicenseManager.DEFAULT_LICENSE_FILE, new File(args[0]), new DefaultLicenseVerifier());
		// This must come before loadLicenseFromPref, which reads from the prefs set up here.
		lm.initializePrefs(ActivationExample.class);
		lm.loadLicenseFromPref();
		// This is true only when a license saved by an earlier start still checks out on this
		// machine.
		if(lm.verifyLicense()) {
			printLicensee(lm.getAcceptedLicense());
			return;
		}

		// The program ends when the window is closed or disposed.
		DefaultLicenseDialog dialog = new DefaultLicenseDialog(lm, new ArrayList<Image>());
		dialog.addLicenseAcceptanceListener((manager, license) -> {
			// The license is saved only once it is accepted, so the next start skips the window.
			manager.savePrefs();
			printLicensee(license);
		});
		dialog.setVisible(true);
	}

	private static void printLicensee(License license) {
		byte[][] data = license.getAdditionalData();
		// This needs at least two additional-data entries, both read as UTF-8 text.
		System.out.println("Licensed to " + new String(data[0], StandardCharsets.UTF_8) + " " + new String(data[1], StandardCharsets.UTF_8));
	}
}
