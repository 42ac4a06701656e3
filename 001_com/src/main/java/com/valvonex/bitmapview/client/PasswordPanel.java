/*
 * Builds a form that shows a file name and a password field, with the prompt and labels taken from
 * localized messages. Focusing the field selects any text already typed, so new typing replaces
 * it, and getPassword returns the typed characters as a String.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 *
 * Panel asking for a user password.
 *
 */
public final class PasswordPanel extends JPanel
{
	public PasswordPanel(String fileName)
	{
		// Must run first, since the label and field members stay null until initComponents creates
		// them.
		initComponents();
		infoLabel.setText(fileName);
		userLabel.setText(Messages.getString("AppAuthenticateUser"));
		passwordLabel.setText(Messages.getString("AppAuthenticatePassword"));
		promptLabel.setText(Messages.getString("AppAuthenticatePrompt"));
	}

	public final String getPassword()
	{
		return new String(passwordField.getPassword());
	}

	private void attachKeyListener(KeyListener listener)
	{
		passwordField.addKeyListener(listener);
	}

	private void initComponents() {
		promptLabel = new JLabel();
		userLabel = new JLabel();
		infoLabel = new JLabel();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();

		setLayout(new GridBagLayout());

        // A fresh constraints object is made for each component so no setting carries over.
        // REMAINDER ends a row, so the prompt gets its own row, the file name follows the user
        // label, and the password field follows its label.
        GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.ipady = 5;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		add(promptLabel, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.ipadx = 5;
		gridBagConstraints1.ipady = 5;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		add(userLabel, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.ipady = 5;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		add(infoLabel, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.ipadx = 5;
		gridBagConstraints1.ipady = 5;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		add(passwordLabel, gridBagConstraints1);

		// The minimum width of 100 keeps the field usable when GridBagLayout cannot give it the
		// preferred width of 120.
		passwordField.setMinimumSize(new Dimension(100, 20));
		passwordField.setPreferredSize(new Dimension(120, 20));
		passwordField.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent event)
			{
				selectPassword();
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		// These weights give all spare space to the field's cell, so with the NORTHWEST anchor the
		// form stays at the top left when the panel grows.
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		add(passwordField, gridBagConstraints1);

	}

	private void selectPassword()
	{
		// Selecting from 0 to the length covers the whole text; an empty field leaves the
		// selection as it is.
		int len = passwordField.getPassword().length;
		if (len > 0)
		{
			passwordField.setSelectionStart(0);
			passwordField.setSelectionEnd(len);
		}
	}

	/**
	 * Calls selectPassword on the given panel; the event argument is not used.
	 */
	static void access$000(PasswordPanel panel, FocusEvent event)
	{
		panel.selectPassword();
	}

	private JLabel promptLabel;
	private JLabel userLabel;
	private JLabel infoLabel;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
}
