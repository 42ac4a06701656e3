/*
 * Passes each action event unchanged to the approval panel's onApproveWithComments, so that panel
 * method can be attached as a Swing ActionListener.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApproveWithCommentsActionForwarder implements ActionListener {

    ApproveWithCommentsActionForwarder(ApprovalPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onApproveWithComments(e);
    }
    
    private ApprovalPanel owner;
}
