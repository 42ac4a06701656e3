package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selects option 0 on the controller.
 */
final class ModeZeroListener2 implements ActionListener {
    private ToolbarPanel controller;

    ModeZeroListener2(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        controller.onPageSelected(0);
    }
}
