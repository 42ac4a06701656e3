/*
 * Passes each action event unchanged to the approval panel's onApprove, so that panel method can
 * serve as a Swing ActionListener.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApproveActionForwarder implements ActionListener {
    ApproveActionForwarder(ApprovalPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onApprove(e);
    }

    private ApprovalPanel owner;
}
