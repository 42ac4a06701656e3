/*
 * Handles one menu action by calling onInvertAction on the shared ToolbarPanel, passing nothing
 * from the event.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards menu actions to the controller's onInvertAction.
 */
final class RefreshMenuListener implements ActionListener {
    private ToolbarPanel controller;

    RefreshMenuListener(ToolbarPanel controller) {this.controller = controller;}

    @Override
    public final void actionPerformed(ActionEvent a) {
        controller.onInvertAction();
    }
}
