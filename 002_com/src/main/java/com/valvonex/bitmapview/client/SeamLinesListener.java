/*
 * Calls restoreSeamLines on the toolbar's document state for each action, catching anything thrown
 * and showing it under the SeamLinesError message with the toolbar as owner.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Restores the seam lines.
 */
final class SeamLinesListener implements ActionListener {
    private ToolbarPanel controller;

    SeamLinesListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        try {
            controller.documentState.restoreSeamLines();
        } catch(Throwable e1)
        {
            UiUtils.showError(controller, Messages.getMessage("SeamLinesError"), e1);
        }
    }
}
