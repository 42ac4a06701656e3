/*
 * Handles one action by calling goLast on the PageNavigatorPanel it was built with, ignoring the
 * event's contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards actions to the panel's onSecondaryLayoutAction handler.
 */
final class SecondaryLayoutActionListener implements ActionListener {
    private PageNavigatorPanel layout;

    SecondaryLayoutActionListener(PageNavigatorPanel layout) {
        this.layout = layout;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        layout.goLast();
    }
}
