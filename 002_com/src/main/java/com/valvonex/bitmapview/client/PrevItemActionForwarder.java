/*
 * Steps back one page through the header bar, which is looked up from the panel's viewer window
 * each time an action event arrives.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PrevItemActionForwarder implements ActionListener {

    PrevItemActionForwarder(ApprovalPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.viewer.getViewerWindow().headerBar.previousPage();
    }
    
    private ApprovalPanel owner;
}
