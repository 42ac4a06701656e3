package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class ViewMouseForwarder2 extends MouseHandler2 {

    private BitmapViewPanel owner;

    ViewMouseForwarder2(BitmapViewPanel owner) {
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
