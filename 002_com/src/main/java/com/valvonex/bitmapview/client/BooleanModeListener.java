/*
 * Handles one action by calling onOverprintAction on the shared ToolbarPanel with the fixed
 * argument true, whatever the event carries.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the controller's overprint action with true.
 */
final class BooleanModeListener implements ActionListener {
    private ToolbarPanel controller;

    BooleanModeListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        controller.onOverprintAction(true);
    }
}
