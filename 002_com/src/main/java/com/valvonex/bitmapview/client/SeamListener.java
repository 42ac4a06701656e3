/*
 * Calls restoreSeam on the toolbar's document state for each action, catching anything thrown and
 * showing it under the SeamError message with the toolbar as owner.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Restores the seam.
 */
final class SeamListener implements ActionListener {
    private ToolbarPanel controller;

    SeamListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        try {
            //restore
            controller.documentState.restoreSeam();
        } catch(Throwable e1)
        {
            UiUtils.showError(controller, Messages.getMessage("SeamError"), e1);
        }
    }
}
