/*
 * Jumps to the last page through the header bar, which is looked up again from the panel's viewer
 * window on every action event.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LastItemActionForwarder implements ActionListener {

    LastItemActionForwarder(ApprovalPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.viewer.getViewerWindow().headerBar.lastPage();
    }
    
    private ApprovalPanel owner;
}
