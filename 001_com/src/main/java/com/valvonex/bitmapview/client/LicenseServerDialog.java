/*
 * A modal-capable dialog that asks for a licence string. The private constructor builds the
 * layout, sizes the dialog to its preferred size and centres it on the screen. The public one
 * fills the field with the default value and selects it. OK, or Enter in the field, keeps a
 * non-empty entry and closes the dialog. Cancel closes it with confirmed false, and the caller
 * reads confirmed and getLicense afterwards.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class LicenseServerDialog extends JDialog {

	JPanel inputPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	String license = ""; //$NON-NLS-1$

	/**
	 * Starts true, and only cancel sets it to false.
	 */
	public boolean confirmed = true;
	
	JLabel label = new JLabel();
	JTextField licenseField = new JTextField();
	
	
	private LicenseServerDialog(Frame owner, String title, boolean modal) throws Exception {
		super(owner, title, modal);
		
		buildLayout();
		
		setSize(getPreferredSize());
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();
	    // Centring: a 1920x1080 screen and a 400x150 dialog give a location of (760,465).
	    setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}
	
	public LicenseServerDialog(Frame owner, boolean modal, String defaultLicense) throws Exception {
		this(owner, Messages.getString("LicenseServerTitle"), modal); //$NON-NLS-1$
		// With a null default the licence stays the empty string.
		if (defaultLicense != null) {
			license = defaultLicense;
		}
		licenseField.setText(license);
		// Selecting the text lets the first keystroke replace the default.
		licenseField.selectAll();
	}
	
	
	public final String getLicense() {
		return license;
	}

	
	private void buildLayout() throws Exception {
		okButton.setText(Messages.getString("OkButton")); //$NON-NLS-1$
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				confirm();
			}});
		cancelButton.setText(Messages.getString("CancelButton")); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				cancel();
			}});
		
		label.setText(Messages.getString("LicenseServerLabel")); //$NON-NLS-1$
		licenseField.addKeyListener(new KeyListener() {
			public final void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter goes through the OK button, so it takes the same confirm path as a
					// click.
					okButton.doClick();
				}
			}
			public final void keyReleased(KeyEvent event) {
			}
			public final void keyTyped(KeyEvent event) {
			}});
		licenseField.setPreferredSize(new Dimension(150, 22));
		
		inputPanel.setMinimumSize(new Dimension(350, 70));
		inputPanel.setPreferredSize(new Dimension(350, 70));
		inputPanel.add(label, null);
		inputPanel.add(licenseField, null);
		
		okButton.setDefaultCapable(true);
		okButton.enableInputMethods(true);
		
		getContentPane().add(inputPanel);
		
		// Buttons
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		rootPane.setDefaultButton(okButton);	
	}
	
	final void confirm() {
		// With an empty field nothing happens: the dialog stays open and the stored licence keeps
		// its last value.
		if (licenseField.getText().length() > 0) {
			this.license = licenseField.getText();
		    confirmed = true;
			dispose();
		}
	}

	final void cancel() {
		confirmed = false;
		dispose();
	}

}
