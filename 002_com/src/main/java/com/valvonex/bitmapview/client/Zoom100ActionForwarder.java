/*
 * Passes each action event unchanged to the approval panel's onZoom100, so that method can act as
 * a Swing ActionListener.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class Zoom100ActionForwarder implements ActionListener {

    Zoom100ActionForwarder(ApprovalPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onZoom100(e);
    }
    
    private ApprovalPanel owner;
}
