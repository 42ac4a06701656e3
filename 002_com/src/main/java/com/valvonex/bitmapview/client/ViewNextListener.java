/*
 * Moves the toolbar's view controller forward one step, or all the way with shift held, and
 * reports any thrown error in a dialog owned by the toolbar.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Steps to the next view; with shift held, jumps to the end.
 */
final class ViewNextListener implements ActionListener {
    private ToolbarPanel controller;

    ViewNextListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        try {
            // Shift is read from the event's modifier bits, so other modifiers held with shift
            // still choose the jump.
            if ((a.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
                controller.viewController.goForwardAll();
            } else {
                controller.viewController.goForward();
            }
        } catch(Throwable e1)
        {
            UiUtils.showError(controller, Messages.getMessage("ViewNextError"), e1);
        }
    }
}
