/*
 * Handles one action by calling goNext on the PageNavigatorPanel it was built with, ignoring the
 * event's contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards actions to the panel's onLayoutAction handler.
 */
final class LayoutActionListener implements ActionListener {
    private PageNavigatorPanel layout;

    LayoutActionListener(PageNavigatorPanel layout) {
        this.layout = layout;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        layout.goNext();
    }
}
