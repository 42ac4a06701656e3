/*
 * Advances one page through the header bar, which is fetched from the panel's viewer window on
 * each action event rather than cached.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NextItemActionForwarder implements ActionListener {
    NextItemActionForwarder(ApprovalPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.viewer.getViewerWindow().headerBar.nextPage();
    }
    private ApprovalPanel owner;
}
