/*
 * Handles one button action by calling onPageSelected on the shared ToolbarPanel with the fixed
 * option 0, ignoring the event's contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selects option 0 on the controller.
 */
final class BackgroundImageButtonListener implements ActionListener {
    private ToolbarPanel controller;

    BackgroundImageButtonListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        controller.onPageSelected(0);
    }
}
