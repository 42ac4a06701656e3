package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selects option 2 on the controller.
 */
final class ModeTwoListener2 implements ActionListener {
    private ToolbarPanel controller;

    ModeTwoListener2(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        controller.onPageSelected(2);
    }
}
