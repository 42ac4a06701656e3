package com.valvonex.bitmapview.client;

import com.valvonex.core.JavaVersion;
import com.valvonex.core.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Modal or modeless dialog holding an ApprovalPanel above a two-button row. Each close path calls
 * panel.save with a flag, and it hides and disposes the dialog only when save returns true, so a
 * failed save leaves the dialog open. On a Mac, when JavaVersion.isJava17 is set, opening the
 * window briefly shows a modal "Please wait..." dialog that a 250 ms timer removes.
 */
public final class CommitDialog extends JDialog {

    private JPanel buttonPanel;
    private JButton commitButton;
    private JButton cancelButton;
    ApprovalPanel panel;
    AnnotationSource owner;
    /**
     * Public flag set to true before saving; a save that returns false leaves it true while the
     * dialog stays open.
     */
    public boolean confirmed = false;

    /**
     * Creates the dialog
     */
    public CommitDialog(AnnotationSource owner, Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // button labels from the message bundle
        commitButton.setText(Messages.getMessage("AppDialogCommit"));
        cancelButton.setText(Messages.getMessage("AppDialogCancel"));

        // Created after initComponents, which has already placed the button row in the SOUTH slot.
        panel = new ApprovalPanel(owner, true, false, this);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        getContentPane().add(panel, BorderLayout.CENTER);
        // Fixes the width at 300 while keeping the panel's own preferred height; pack then sizes
        // the dialog around it.
        panel.setPreferredSize(new Dimension(300, panel.getPreferredSize().height));
        pack();

        if (MainApplet.isMac() && JavaVersion.isJava17) {
            // if we're on OS X and the Java version flag is set
            addWindowListener(new WindowAdapter() {
                public final void windowOpened(WindowEvent e) {
                    // make sure we show a modal JDialog over this
                    JOptionPane pane = new JOptionPane("Please wait...");
                    // A null parent gives the wait dialog no owner window.
                    final JDialog dialog = pane.createDialog(null, "Initializing");
                    // set a timer to kill it after 0.25sec
                    Timer t = new Timer(250, new ActionListener() {
                        // The anonymous listener keeps the final dialog reference so it can
                        // dispose of it later.
                        final JDialog target = dialog;

                        public final void actionPerformed(ActionEvent e) {
                            target.dispose();
                        }
                    });
                    // One-shot timer: it fires once after 250 ms.
                    t.setRepeats(false);
                    t.start();
                    // this modal dialog blocks here until the timer disposes it
                    dialog.setVisible(true);
                }
            });
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        buttonPanel = new JPanel();
        commitButton = new JButton();
        cancelButton = new JButton();

        // Closing the window saves with true, the same flag commit passes.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public final void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });

        commitButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                cancel();
            }
        });

        buttonPanel.add(commitButton);

        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                commit();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    }

    private void commit() {

        confirmed = true;
        // Only a successful save closes the dialog; otherwise it stays visible so the user can act
        // again.
        if (panel.save(true)) {
            setVisible(false);
            dispose();
        }
    }

    private void cancel() {
        confirmed = true;
        if (panel.save(false)) {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Closes the dialog
     */
    private void closeDialog() {
        System.out.println("Called closeDialog");

        if (panel.save(true)) {
            setVisible(false);
            dispose();
        }
    }
}
