/*
 * Opens the details view through the status panel's controller on any mouse click, whatever the
 * button or click count.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DetailsLinkClickListener extends MouseAdapter {
    DetailsLinkClickListener(StatusPanel panel) {
        super();
        owner = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.controller.setDetailsVisible(true);
    }
    private StatusPanel owner;
}
