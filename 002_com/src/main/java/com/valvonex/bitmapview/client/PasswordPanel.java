/*
 * Shows a localized prompt, a user caption with the given name, and a password field, all in a
 * GridBagLayout. The field gets a PasswordFocusListener, which reaches into this panel's
 * package-private passwordField, so that field must be set before the listener is attached.
 * getPassword returns the field's current content as a String. initComponents builds the same
 * layout as the constructor, selectPasswordText selects the field's text as the listener does, and
 * bindKeyListener attaches a key listener to the field.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import com.valvonex.core.Messages;

public final class PasswordPanel extends JPanel {

	/**
	 * All components are created first and laid out with empty text; their texts are filled in at
	 * the end from userName and Messages keys.
	 */
	public PasswordPanel(String userName)
	{
		// Initialize component fields
		promptLabel = new JLabel();
		userLabel = new JLabel();
		userNameLabel = new JLabel();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();

		GridBagConstraints gridBagConstraints;

		this.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
		// gridx 1 puts the prompt and both captions in column 1, leaving column 0 empty.
		gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(promptLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(userLabel, gridBagConstraints);

        // No gridx here, so the user name follows its caption on the same row and REMAINDER closes
        // that row.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        this.add(userNameLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        this.add(passwordLabel, gridBagConstraints);

        // Minimum 100x20 and preferred 120x20 pixels fix the field's size, since its cell does not
        // fill.
        passwordField.setMinimumSize(new Dimension(100, 20));
        passwordField.setPreferredSize(new Dimension(120, 20));
        // The listener gets this panel, so it must run after passwordField is assigned above.
        passwordField.addFocusListener(new PasswordFocusListener(this));
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Weights of 1.0 give this cell all the spare space, while the NORTHWEST anchor keeps the
        // field at its preferred size in the top-left corner.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        this.add(passwordField, gridBagConstraints);
        
        
        // Set localized text
        userNameLabel.setText(userName);
        userLabel.setText(Messages.getMessage("AppAuthenticateUser"));
        passwordLabel.setText(Messages.getMessage("AppAuthenticatePassword"));
        promptLabel.setText(Messages.getMessage("AppAuthenticatePrompt"));
	}
	
	public final String getPassword()
	{
		// Each call builds a new String from the field's characters; an empty field gives "".
		return new String(passwordField.getPassword());
	}

    private void bindKeyListener(KeyListener l)
    {
        // Replicate key listener for the password field
        passwordField.addKeyListener(l);
    }
    
    private void initComponents()
    {                                               
    	promptLabel = new javax.swing.JLabel();
    	userLabel = new javax.swing.JLabel();
    	userNameLabel = new javax.swing.JLabel();
    	passwordLabel = new javax.swing.JLabel();
    	passwordField = new javax.swing.JPasswordField();
    	
    	GridBagConstraints gridBagConstraints;
    	
    	setLayout(new java.awt.GridBagLayout());
    	
    	gridBagConstraints = new java.awt.GridBagConstraints();
    	gridBagConstraints.gridx = 1;
    	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    	gridBagConstraints.ipady = 5;
    	gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    	add(promptLabel, gridBagConstraints);
    	
    	gridBagConstraints = new java.awt.GridBagConstraints();
    	gridBagConstraints.gridx = 1;
    	gridBagConstraints.ipadx = 5;
    	gridBagConstraints.ipady = 5;
    	gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    	add(userLabel, gridBagConstraints);
    	
    	gridBagConstraints = new java.awt.GridBagConstraints();
    	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    	gridBagConstraints.ipady = 5;
    	gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    	add(userNameLabel, gridBagConstraints);
    	
    	gridBagConstraints = new java.awt.GridBagConstraints();
    	gridBagConstraints.gridx = 1;
    	gridBagConstraints.ipadx = 5;
    	gridBagConstraints.ipady = 5;
    	gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    	add(passwordLabel, gridBagConstraints);
    	
    	passwordField.setMinimumSize(new java.awt.Dimension(100, 20));
    	passwordField.setPreferredSize(new java.awt.Dimension(120, 20));
    	passwordField.addFocusListener(new PasswordFocusListener(this));

    	gridBagConstraints = new java.awt.GridBagConstraints();
    	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    	gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    	gridBagConstraints.weightx = 1.0D;
    	gridBagConstraints.weighty = 1.0D;
    	add(passwordField, gridBagConstraints);
    }
    
	private void selectPasswordText()
	{
		// Select all text in the password field
    	int passwordLength = passwordField.getPassword().length;
    	
    	if (passwordLength > 0)
    	{
    		passwordField.setSelectionStart(0);
    		passwordField.setSelectionEnd(passwordLength);
    	}
	}
	
	private javax.swing.JLabel promptLabel;
	private javax.swing.JLabel userLabel;
	private javax.swing.JLabel userNameLabel;
	private javax.swing.JLabel passwordLabel;
	/**
	 * Package-private so that PasswordFocusListener, in the same package, can read it.
	 */
	javax.swing.JPasswordField passwordField;
    
}
