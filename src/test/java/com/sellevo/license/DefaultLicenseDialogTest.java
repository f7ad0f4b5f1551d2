/*
 * Builds a fresh manager and activation window on the Swing event thread before each test, then
 * walks the window's component tree to find its text fields, status label and Go button. Each test
 * fills the fields and clicks Go as a user would. Because the outcome can show up later, every
 * check polls on the event thread until the status text, the listener's record or the window's
 * state matches. The listener writes into a thread-safe list that the test thread reads, and the
 * window is disposed after each test.
 */
package com.sellevo.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Drives the activation window as a user would; needs a display, such as xvfb-run's.
 */
public class DefaultLicenseDialogTest {
	/**
	 * The key pair and license are made once for the class inside this folder, and the folder is
	 * deleted after all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestLicenses made;

	private LicenseManager lm;
	private DefaultLicenseDialog dialog;
	/**
	 * pressGo relies on indexes 0 to 3, so the order comes from findComponents walking depth-first
	 * in component order.
	 */
	private List<JTextField> fields = new ArrayList<JTextField>();
	/**
	 * findComponents overwrites this with each label it meets, so it holds the last JLabel in walk
	 * order.
	 */
	private JLabel status;
	private JButton go;
	// The manager and license of each acceptance, in turn.
	private List<Object> heard = new CopyOnWriteArrayList<Object>();

	@BeforeClass
	public static void makeKeyAndLicense() throws Exception {
		made = new TestLicenses(tmp);
	}

	@Before
	public void showDialog() throws Exception {
		lm = new LicenseManager(made.licenseFile, made.keyFile, new DefaultLicenseVerifier());
		// The window is built and shown on the event thread, and invokeAndWait makes setup finish
		// before the test starts.
		SwingUtilities.invokeAndWait(() -> {
			dialog = new DefaultLicenseDialog(lm, new ArrayList<Image>());
			dialog.addLicenseAcceptanceListener((manager, license) -> {
				heard.add(manager);
				heard.add(license);
			});
			findComponents(dialog.getContentPane());
			dialog.setVisible(true);
		});
	}

	@After
	public void closeDialog() throws Exception {
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	/*
	 * The text fields in the window's order: first name, last name, registration ID, license path.
	 */
	private void findComponents(Container parent) {
		for(Component c : parent.getComponents()) {
			if(c instanceof JTextField) {
				fields.add((JTextField) c);
			} else if(c instanceof JLabel) {
				status = (JLabel) c;
			} else if(c instanceof JButton && ((JButton) c).getText().equals("Go")) {
				go = (JButton) c;
			} else if(c instanceof Container) {
				findComponents((Container) c);
			}
		}
	}

	private void pressGo(String firstName, String lastName, String regID, String path) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(firstName);
			fields.get(1).setText(lastName);
			fields.get(2).setText(regID);
			fields.get(3).setText(path);
			// doClick runs the button's action listeners at once, but their effect may appear
			// later, so callers poll with await.
			go.doClick();
		});
	}

	/*
	 * Reads on the event thread until the value is the expected one, for ten seconds at most.
	 */
	private static void await(Object expected, Supplier<Object> read) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// A one-element array, because a lambda cannot assign a local variable.
		Object[] value = new Object[1];
		while(true) {
			SwingUtilities.invokeAndWait(() -> value[0] = read.get());
			// On timeout the loop stops, and the assertion below fails with the last value read.
			if(expected.equals(value[0]) || System.currentTimeMillis() > end) {
				break;
			}
			Thread.sleep(50);
		}
		assertEquals(expected, value[0]);
	}

	@Test
	public void emptyPathIsAMissingFile() throws Exception {
		pressGo("Ada", "Lovelace", "REG-1234", "");
		await("File does not exist", () -> status.getText());
	}

	@Test
	public void wrongRegistrationIDIsRefused() throws Exception {
		pressGo("Ada", "Lovelace", "REG-9999", made.licenseFile.getPath());
		await("Invalid License", () -> status.getText());
		// The listener must not fire on refusal; this is checked only after the status text has
		// appeared.
		assertTrue(heard.isEmpty());
	}

	@Test
	public void rightFieldsAcceptAndClose() throws Exception {
		pressGo(TestLicenses.FIELDS[0], TestLicenses.FIELDS[1], TestLicenses.FIELDS[2], made.licenseFile.getPath());
		// Two entries mean exactly one acceptance, that is, its manager and its license.
		await(2, () -> heard.size());
		assertSame(lm, heard.get(0));
		assertSame(lm.getAcceptedLicense(), heard.get(1));
		// After an acceptance the window disposes itself, and isDisplayable turns false once it
		// has.
		await(false, () -> dialog.isDisplayable());
	}
}
