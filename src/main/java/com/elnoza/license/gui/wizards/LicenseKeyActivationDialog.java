/*
 * Modal dialog where the user enters an email address and activation key for one product. Stored
 * values are read from ParameterService under the product name plus ".email" and ".license_key"
 * and prefilled; when no key is stored, text on the clipboard is offered as the key. A document
 * listener on both fields rebuilds a License on every edit and reports expiry, product and email
 * match, and maintenance state in the label below. Pressing OK stores both fields, saves the
 * parameters and asks LicenseManager to update the product.
 */
package com.elnoza.license.gui.wizards;

import com.elnoza.license.License;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.rapidminer.gui.tools.ResourceAction;
import com.rapidminer.gui.tools.dialogs.ButtonDialog;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.tools.ParameterService;

import java.awt.AWTPermission;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessControlException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog which allows the user to enter his email address and license key in order to activate his
 * features.
 *
 */
public class LicenseKeyActivationDialog extends ButtonDialog {

	/**
	 * Placeholder texts: update() treats them like empty input, and the focus listeners put them
	 * in or take them out.
	 */
	private static final String TEXT_YOUR_EMAIL_ADDRESS = "Enter your email address here";
	private static final String TEXT_YOUR_ACTIVATION_KEY = "Paste your activation key here";
	private static final long serialVersionUID = 1L;

	/**
	 * One instance is attached to each field, so any edit in either field rechecks the whole
	 * license.
	 */
	private class LicenseCheckingDocumentListener implements DocumentListener {

		@Override
		public void insertUpdate(final DocumentEvent e) {
			update();
		}

		@Override
		public void removeUpdate(final DocumentEvent e) {
			update();
		}

		@Override
		public void changedUpdate(final DocumentEvent e) {
			update();
		}

		private void update() {

			try {
				// The check runs only when both fields hold real input; otherwise the label keeps
				// whatever text it last had.
				if (!keyField.getText().isEmpty() && !keyField.getText().equals(TEXT_YOUR_ACTIVATION_KEY) && !emailField.getText().isEmpty()
						&& !emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS)) {
					// The key is read with the product's public key; a key that cannot be read
					// raises IOException and lands in the catch below.
					License license = new License(productInformation.getProductPublicKey(), keyField.getText());
					// The checks run in a fixed order (expiry, then product and email match, then
					// maintenance against the current version and the version history), and the
					// first failing one picks the red message.
					if (!license.isExpired()) {
						if (license.isValid(productInformation.getProductName(), emailField.getText())) {
							if (license
									.isMaintained(LicenseManager.getCurrentVersion(productInformation.getProductName()), LicenseManager.getVersionHistory(productInformation.getProductName()))) {
								validityLabel.setText("License is valid until " + license.getLicenseDateEnd() + " and maintained until " + license.getMaintenanceDateEnd() + ". Press OK to activate. You need to reload the current process to apply changes.");
								validityLabel.setForeground(Color.green);
							} else {
								validityLabel.setText("License is valid but maintenance expired, please renew your subscription or maintenance. Alternatively you can install an older version of the product.");
								validityLabel.setForeground(Color.red);
							}
						} else {
							validityLabel.setText("License is not valid for this product and email address.");
							validityLabel.setForeground(Color.red);
						}
					} else {
						validityLabel.setText("License expired.");
						validityLabel.setForeground(Color.red);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// An unreadable key gets black text, unlike the red used for keys that were read
				// but rejected.
				validityLabel.setText("License invalid.");
				validityLabel.setForeground(Color.black);
			}
		}
	}

	private JPanel centerComponent = new JPanel();
	private JTextField emailField = new JTextField(TEXT_YOUR_EMAIL_ADDRESS);
	private JTextField keyField = new JTextField(TEXT_YOUR_ACTIVATION_KEY);
	private JLabel validityLabel = new JLabel("Please enter your email and activation key above.");
	private boolean isClipboardAccessible = true;
	private ProductInformation productInformation;

	public LicenseKeyActivationDialog(final ParameterType type, final String key, final ProductInformation productInformation) {
		// No owner window; "activate_license" is the resource key and the product name is passed
		// as its argument. productInformation must not be null, because its name is read here.
		super(null, "activate_license", Dialog.ModalityType.APPLICATION_MODAL, new Object[] { productInformation.getProductName() });
		JButton okButton = makeOkButton();
		// Only runs under a security manager: if clipboard access is denied, both fields and OK
		// are disabled and the label explains why.
		if (System.getSecurityManager() != null) {
			try {
				System.getSecurityManager().checkPermission(new AWTPermission("accessClipboard"));
			} catch (SecurityException e) {
				// cannot check clipboard, so disabling input
				validityLabel.setText(
						"Access to clipboard forbidden for extensions by RapidMiner Security mechanism. Please go to RapidMiner preferences, Licenses tab and enter license data there.");
				validityLabel.setForeground(Color.red);
				okButton.setEnabled(false);
				keyField.setEnabled(false);
				emailField.setEnabled(false);
			}
		}
		this.productInformation = productInformation;
		// For a product named "X", the stored values live under "X.license_key" and "X.email".
		String licenseKey = ParameterService.getParameterValue(productInformation.getProductName() + ".license_key");
		String emailAddress = ParameterService.getParameterValue(productInformation.getProductName() + ".email");
		if (emailAddress != null && !emailAddress.isEmpty()) {
			emailField.setText(emailAddress);
		} else {
			emailField.setForeground(Color.gray);
		}
		// The clipboard is read only when no key is stored. Non-text content, a headless
		// environment or a denied access all end in an ignored exception, leaving the placeholder
		// in place.
		if (licenseKey == null || licenseKey.isEmpty()) {
			try {
				String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				if (data != null && !data.isEmpty()) {
					keyField.setText(data);
				}
			} catch (HeadlessException | UnsupportedFlavorException | IOException | AccessControlException ex) {
				// ignore
			}
		}

		emailField.setMaximumSize(new Dimension(200, 100));
		emailField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// An empty field or the untouched placeholder gets the gray placeholder back when
				// focus leaves.
				if (emailField.getText().isEmpty() || emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS)) {
					emailField.setText(TEXT_YOUR_EMAIL_ADDRESS);
					emailField.setForeground(Color.gray);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				if (emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS) || emailField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)) {
					emailField.setText("");
					emailField.setForeground(Color.black);
				}
			}
		});

		// A stored key replaces any clipboard text; gray text marks the placeholder.
		if (licenseKey != null && !licenseKey.isEmpty()) {
			keyField.setText(licenseKey);
		} else {
			keyField.setForeground(Color.gray);
		}
		keyField.setColumns(80);
		keyField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// Only an empty key field gets the placeholder back.
				if (keyField.getText().isEmpty()) {
					keyField.setText(TEXT_YOUR_ACTIVATION_KEY);
					keyField.setForeground(Color.gray);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				if (keyField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)) {
					keyField.setText("");
					keyField.setForeground(Color.black);
				}
			}
		});

		// The listeners are attached after the fields are prefilled, so the starting texts are not
		// checked until the first edit.
		emailField.getDocument().addDocumentListener(new LicenseCheckingDocumentListener());
		keyField.getDocument().addDocumentListener(new LicenseCheckingDocumentListener());

		// Three rows: email, key, then the status label.
		GridLayout layout = new GridLayout(3, 1);
		layout.setHgap(10);
		layout.setVgap(10);

		centerComponent.setLayout(layout);

		centerComponent.add(emailField);
		centerComponent.add(keyField);
		centerComponent.add(validityLabel);

		// The order button is added only where the desktop can open a browser; a failed browse is
		// ignored.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Action orderAction = new ResourceAction("owc.order_license") {

				private static final long serialVersionUID = 1232L;

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						Desktop.getDesktop().browse(new URI("https://shop.example/en/shop/"));
					} catch (IOException | URISyntaxException ex) {
						// ignore
					}
				}
			};
			layoutDefault(centerComponent, new AbstractButton[] { okButton, makeCancelButton(), new JButton(orderAction) });
		} else {
			layoutDefault(centerComponent, new AbstractButton[] { okButton, makeCancelButton() });
		}
	}

	@Override
	protected void ok() {
		// Whatever the fields hold is stored, even when the label reported a problem. Saving comes
		// before LicenseManager.update, and super.ok() is called last.
		ParameterService.setParameterValue(productInformation.getProductName() + ".email", emailField.getText());
		ParameterService.setParameterValue(productInformation.getProductName() + ".license_key", keyField.getText());
		ParameterService.saveParameters();
		LicenseManager.update(productInformation.getProductName());
		super.ok();
	}
}
