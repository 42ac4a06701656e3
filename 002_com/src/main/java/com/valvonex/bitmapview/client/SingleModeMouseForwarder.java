/*
 * A click toggles the view panel's single mode, and a popup trigger opens its single-mode menu
 * with the mouse event passed along.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class SingleModeMouseForwarder extends MouseHandler2 {

    private BitmapViewPanel owner;

    SingleModeMouseForwarder(BitmapViewPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(MouseEvent event) {
        this.owner.toggleSingle();
    }

    @Override
    public final void onPopup(MouseEvent event) {
        this.owner.showSingleMenu(event);
    }
}
