package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.valvonex.core.Messages;

/**
 * LicenseServerDialog is a custom dialog box to display a simple form
 * requesting the user to enter the name of a license server.
 */
public final class LicenseServerDialog extends JDialog {

    
    private JPanel fieldPanel  = new JPanel();
    private JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton();
    private JButton cancelButton = new JButton();

    String  licenseServer       = "";
    public  boolean confirmed   = true;

    private JLabel serverLabel  = new JLabel();
    JTextField serverField = new JTextField();
    
  
    
    
    /**
     * Builds the dialog with the given title and modality and centres
     * it on the screen.
     */
    private LicenseServerDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);

        // Build the dialog box UI
        layoutComponents();
    
        setSize(getPreferredSize());

        // Centre the dialog box in the screen.
        Dimension dlgSize = this.getSize(); 
        Dimension scnSize = Toolkit.getDefaultToolkit().getScreenSize(); 
        this.setLocation((scnSize.width - dlgSize.width) / 2, (scnSize.height - dlgSize.height) / 2); 
    }

    
    /**
     * Constructor that passes in the initial license server text.
     * The dialog is always modal.
     */
    public LicenseServerDialog(Frame frame, boolean modal, String initialServer) {
        this(frame, Messages.getMessage("LicenseServerTitle"), true);

        if (initialServer != null)
            licenseServer = initialServer;

        serverField.setText(licenseServer);
        serverField.selectAll();
    }
    
    
    /**
     * Return the license server name.
     */
    public final String getLicenseServer() {
        return licenseServer;
    }
    
    
    /**
     * Initialise the dialog box components with the contents.
     */
    private void layoutComponents() {
        // Define the text items and button bar.
        okButton.setText(Messages.getMessage("OkButton"));
        okButton.addActionListener(new LicenseServerOkListener(this));
        cancelButton.setText(Messages.getMessage("CancelButton"));
        cancelButton.addActionListener(new LicenseServerCancelListener(this));

        // The field panel holds the license server field components.
        serverLabel.setText(Messages.getMessage("LicenseServerLabel"));
        serverField.addKeyListener(new LicenseServerEnterKeyListener(this));
        serverField.setPreferredSize(new Dimension(150, 22));
        fieldPanel.setMinimumSize(new Dimension(350, 70));
        fieldPanel.setPreferredSize(new Dimension(350, 70));

        // Arrange the dialog box components
        fieldPanel.add(serverLabel, null);
        fieldPanel.add(serverField, null);
        okButton.setDefaultCapable(true);
        okButton.enableInputMethods(true);
        this.getContentPane().add(fieldPanel);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        this.getRootPane().setDefaultButton(okButton);
    }
    
    
    /**
     * Accept the entered server name, if any, and close the dialog.
     */      
    final void confirm() {
        if (serverField.getText().length() > 0) {
            licenseServer = serverField.getText();
            confirmed = true;
            this.dispose();
        }
    }

    
    /**
     * Mark the dialog as cancelled and close it.
     */      
    final void cancel() {
        confirmed = false;
        this.dispose();
    }


    
}
