/*
 * Starts the seam color choice through chooseSeamColor on the toolbar's document state, whatever
 * the event holds, and shows any thrown error in a dialog owned by the toolbar panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Opens the seam-color chooser; shows any error to the user.
 */
final class SeamColorListener implements ActionListener {
    private ToolbarPanel controller;

    SeamColorListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        try {
            controller.documentState.chooseSeamColor();
        } catch(Throwable e1)
        {
            UiUtils.showError(controller, Messages.getMessage("SeamColorError"), e1);
        }
    }
}
