package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.valvonex.core.Messages;

/**
 * ServerSelectDialog asks the user for the host of the view server,
 * offering the hosts used before.
 */
public final class ServerSelectDialog extends JDialog {

    private JPanel fieldPanel  = new JPanel();
    private JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton();
    private JButton cancelButton = new JButton();

    String  selectedServer      = "";
    public  boolean confirmed   = true;

    private JLabel userLabel    = new JLabel();
    private JLabel serverLabel  = new JLabel();
    private JComboBox serverCombo = new JComboBox();
    private HostList hostList = new HostList();

    /**
     * Builds the dialog for the given user; the server is preset to the given
     * host, else to the host used last.
     */
    public ServerSelectDialog(Frame frame, boolean modal, String host, String user) {
        super(frame, Messages.getMessage("ServerSelectTitle"), modal);

        Vector hosts = hostList.getHosts();
        for (int i = 0; i < hosts.size(); i++) {
            serverCombo.addItem(hosts.elementAt(i));
        }
        if (host != null && host.length() > 0) {
            selectedServer = host;
        } else if (hosts.size() > 0) {
            selectedServer = (String) hosts.elementAt(0);
        }
        serverCombo.setEditable(true);
        serverCombo.setSelectedItem(selectedServer);

        userLabel.setText(Messages.getMessage("ServerSelectUser") + " " + (user != null ? user : ""));

        layoutComponents();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmed = false;
            }
        });

        setSize(getPreferredSize());

        // Centre the dialog box in the screen.
        Dimension dlgSize = this.getSize();
        Dimension scnSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation((scnSize.width - dlgSize.width) / 2, (scnSize.height - dlgSize.height) / 2);
    }

    private void layoutComponents() {
        okButton.setText(Messages.getMessage("OkButton"));
        okButton.addActionListener(new OkListener(this));
        cancelButton.setText(Messages.getMessage("CancelButton"));
        cancelButton.addActionListener(new CancelDialogListener(this));

        serverLabel.setText(Messages.getMessage("ServerSelectLabel"));
        serverCombo.getEditor().getEditorComponent().addKeyListener(new EnterKeyListener(this));
        serverCombo.setPreferredSize(new Dimension(200, 22));

        JPanel serverPanel = new JPanel();
        serverPanel.add(serverLabel, null);
        serverPanel.add(serverCombo, null);
        JPanel userPanel = new JPanel();
        userPanel.add(userLabel, null);
        fieldPanel.setLayout(new GridLayout(2, 1));
        fieldPanel.add(userPanel);
        fieldPanel.add(serverPanel);

        okButton.setDefaultCapable(true);
        this.getContentPane().add(fieldPanel);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        this.getRootPane().setDefaultButton(okButton);
    }

    /**
     * Accepts the entered host, if any, remembers it and closes the dialog.
     */
    final void confirm() {
        Object item = serverCombo.getEditor().getItem();
        String server = item != null ? item.toString().trim() : "";
        if (server.length() > 0) {
            selectedServer = server;
            hostList.saveHost(server);
            confirmed = true;
            this.dispose();
        }
    }

    private static final class OkListener implements ActionListener {
        private ServerSelectDialog dialog;

        OkListener(ServerSelectDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void actionPerformed(ActionEvent event) {
            dialog.confirm();
        }
    }
}
