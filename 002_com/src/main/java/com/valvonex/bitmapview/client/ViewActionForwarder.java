/*
 * Calls the view panel's toggleSingle on every action, giving the same toggle as a plain click in
 * single-mode forwarding.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewActionForwarder implements ActionListener {

    private BitmapViewPanel owner;

    ViewActionForwarder(BitmapViewPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        this.owner.toggleSingle();
    }
}
