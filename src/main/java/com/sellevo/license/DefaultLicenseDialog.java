/*
 * Collects a first name, last name, registration ID and license file path in a window, then checks
 * them through a LicenseManager and tells registered listeners when the license is accepted.
 * Pressing Go or Enter runs actionPerformed, which checks that the file exists and then starts a
 * SwingWorker. The worker passes the file and the UTF-8 bytes of the three fields to the manager
 * and calls verifyLicense. Every status message goes through setStatusText, which queues the label
 * change on the event thread. On success the window is disposed first, and then each listener
 * receives the manager's accepted license.
 */
package com.sellevo.license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class DefaultLicenseDialog extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Listeners are notified in the order they were added, and a listener added twice is notified
	 * twice; remove drops only its first occurrence.
	 */
	private ArrayList<LicenseAcceptanceListener> listeners = new ArrayList<LicenseAcceptanceListener>();
	/**
	 * Shared with the background worker, which sets the license file and additional data on it
	 * before verifying; the path first shown in the field also comes from it.
	 */
	private LicenseManager lm;

	private JPanel content;

	private JPanel infoPanel;

	private JPanel firstNamePanel;
	private JTextField firstNameField;

	private JPanel lastNamePanel;
	private JTextField lastNameField;

	private JPanel regIDPanel;
	private JTextField regIDField;

	private JPanel dirPanel;
	private JPanel fieldPanel;
	private JTextField dirField;
	private JPanel browsePanel;
	private JButton browse;

	private JPanel statusPanel;
	private JLabel statusLabel;

	private JPanel buttons;
	private JButton go;
	private JButton cancel;

	/**
	 * A new chooser is built on each Browse click and kept in this field so the approveSelection
	 * override can parent its error dialog on it.
	 */
	private JFileChooser jfc;

	public DefaultLicenseDialog(LicenseManager lm, List<Image> icons) {
		this.lm = lm;

		setTitle("Software Activation");
		setResizable(false);
		getRootPane().setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		// Closing the window with its frame button ends the JVM, while Cancel only disposes the
		// frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		setIconImages(icons);

		setLayout(new BorderLayout());

		// -- Content
		content = new JPanel();
		content.setLayout(new BorderLayout());
		// Enter is bound at window level, so it fires from whichever field has focus.
		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		Action enterAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent evt) {
				// doClick sends Enter through the Go button's listener, which is this class's
				// actionPerformed.
				go.doClick();
			}
		};
		content.getActionMap().put("ENTER", enterAction);

		// -- -- Info Panel
		infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

		// -- -- -- First Name Panel
		firstNamePanel = new JPanel();
		firstNamePanel.setLayout(new BorderLayout());
		firstNamePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("First Name"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		firstNameField = new JTextField("");
		firstNameField.requestFocusInWindow();
		firstNamePanel.add(firstNameField, BorderLayout.CENTER);
		infoPanel.add(firstNamePanel);

		// -- -- -- Last Name Panel
		lastNamePanel = new JPanel();
		lastNamePanel.setLayout(new BorderLayout());
		lastNamePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Last Name"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		lastNameField = new JTextField("");
		lastNamePanel.add(lastNameField, BorderLayout.CENTER);
		infoPanel.add(lastNamePanel);

		// -- -- -- Registration ID Panel
		regIDPanel = new JPanel();
		regIDPanel.setLayout(new BorderLayout());
		regIDPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Registration ID"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		regIDField = new JTextField("");
		regIDPanel.add(regIDField, BorderLayout.CENTER);
		infoPanel.add(regIDPanel);

		// -- -- -- Directory Panel
		dirPanel = new JPanel();
		dirPanel.setOpaque(false);
		dirPanel.setLayout(new BorderLayout());
		dirPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("License Key"), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		// -- -- -- -- Field Panel
		fieldPanel = new JPanel();
		fieldPanel.setLayout(new BorderLayout());
		fieldPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		dirField = new JTextField(25);
		// The manager must already hold a non-null license file, because getAbsolutePath is called
		// on it directly.
		dirField.setText(lm.getLicenseFile().getAbsolutePath());
		fieldPanel.add(dirField, BorderLayout.CENTER);

		// -- -- -- -- Browse Panel
		browsePanel = new JPanel();
		browsePanel.setLayout(new BorderLayout());
		browse = new JButton("Browse");
		browse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jfc = new JFileChooser() {
					private static final long serialVersionUID = 1L;

					@Override
					public void approveSelection() {
						File f = getSelectedFile();
						// Only open dialogs reject a missing file; returning without calling super
						// keeps the chooser open so the user can pick again.
						if(!f.exists() && getDialogType() == JFileChooser.OPEN_DIALOG) {
							String message = "The file \"" + f.getName() + "\" does not exist. Please select another file";
							JOptionPane.showMessageDialog(jfc, message, "File does not exist", JOptionPane.ERROR_MESSAGE);
							return;
						}
						super.approveSelection();
					}
				};
				jfc.setMultiSelectionEnabled(false);
				// Cancelling the chooser leaves the path field unchanged.
				if(jfc.showOpenDialog(DefaultLicenseDialog.this) == JFileChooser.APPROVE_OPTION) {
					dirField.setText(jfc.getSelectedFile().getAbsolutePath());
				}
			}
		});
		browsePanel.add(browse, BorderLayout.PAGE_START);

		dirPanel.add(fieldPanel, BorderLayout.CENTER);
		dirPanel.add(browsePanel, BorderLayout.LINE_START);
		infoPanel.add(dirPanel);

		add(infoPanel, BorderLayout.PAGE_START);

		// -- -- Status Panel
		statusPanel = new JPanel();
		statusPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		statusPanel.setLayout(new BorderLayout());
		statusLabel = new JLabel("");
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusPanel.add(statusLabel, BorderLayout.CENTER);

		content.add(statusPanel, BorderLayout.CENTER);

		// -- Buttons
		Font buttonFont = new Font("Tahoma", Font.PLAIN, 13);

		buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		go = new JButton("Go");
		go.setFont(buttonFont);
		go.addActionListener(this);
		cancel = new JButton("Cancel");
		cancel.setFont(buttonFont);
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Cancel disposes the frame without notifying any listener.
				dispose();
			}
		});

		buttons.add(go);
		buttons.add(cancel);

		// -- Add to frame & render
		add(content, BorderLayout.CENTER);
		add(buttons, BorderLayout.PAGE_END);
		pack();
		setLocationRelativeTo(null);
	}

	@Override
	public void setVisible(boolean b) {
		// Recenters on every visibility change, so a size change from setStatusText's pack does
		// not leave the window off centre.
		setLocationRelativeTo(null);
		super.setVisible(b);
	}

	private void notifyLicenseAcceptanceListeners() {
		for(LicenseAcceptanceListener lal : listeners) {
			// The accepted license is read again for each listener; it is the license the manager
			// stored during the verifyLicense call just before.
			lal.licenseAccepted(lm, lm.getAcceptedLicense());
		}
	}

	public void addLicenseAcceptanceListener(LicenseAcceptanceListener lal) {
		listeners.add(lal);
	}

	public void removeLicenseAcceptanceListener(LicenseAcceptanceListener lal) {
		listeners.remove(lal);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Clears any earlier message; because updates are queued, the clear and the next message
		// appear in call order.
		setStatusText("");

		// The path is taken from the text field as it stands, so a path typed by hand is used just
		// like one chosen with Browse.
		final File f = new File(dirField.getText());
		if(f.exists()) {
			setStatusText("Processing...");
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() {
					try {
						lm.setLicenseFile(f);

						// The field text is read when the worker runs, not when Go was pressed;
						// the order first name, last name, registration ID is the order the
						// manager receives.
						byte[][] info = new byte[][] {
								firstNameField.getText().getBytes("UTF-8"),
								lastNameField.getText().getBytes("UTF-8"),
								regIDField.getText().getBytes("UTF-8")
						};

						lm.setAdditionalData(info);
						if(lm.verifyLicense()) {
							setStatusText("License Accepted");
							// Disposal comes before notification, so listeners run with the window
							// gone and on the worker thread, not the event thread.
							dispose();
							notifyLicenseAcceptanceListeners();
						} else {
							setStatusText("Invalid License");
						}
					} catch(Exception e) {
						// Any exception only prints a stack trace, so the label keeps showing
						// "Processing...".
						e.printStackTrace();
					}
					return null;
				}
			};

			// execute returns at once; the outcome appears later through setStatusText.
			worker.execute();
		} else {
			setStatusText("File does not exist");
		}
	}

	private void setStatusText(final String text) {
		// The update is queued on the event thread so the worker can call this too; pack then
		// resizes the frame to fit the new text.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(text);
				DefaultLicenseDialog.this.pack();
				DefaultLicenseDialog.this.revalidate();
				DefaultLicenseDialog.this.repaint();
			}
		});
	}
}
