/*
 * Handles one button action by calling onPageSelected on the shared ToolbarPanel with the fixed
 * option 2, ignoring the event's contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selects option 2 on the controller.
 */
final class BackgroundBothButtonListener implements ActionListener {
    private ToolbarPanel controller;

    BackgroundBothButtonListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        controller.onPageSelected(2);
    }
}
