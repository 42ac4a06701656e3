/*
 * A click toggles the view panel's split state, and a popup trigger opens its split menu with the
 * mouse event passed along.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class ViewMouseForwarder extends MouseHandler2 {

    private BitmapViewPanel owner;

    ViewMouseForwarder(BitmapViewPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(MouseEvent event) {
        this.owner.toggleSplit();
    }

    @Override
    public final void onPopup(MouseEvent event) {
        this.owner.showSplitMenu(event);
    }
}
