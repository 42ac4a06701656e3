/*
 * Clears the seam rectangle by handing null to the document state, showing any thrown error in a
 * dialog tied to the toolbar panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Clears the seam rectangle.
 */
final class SeamClearListener implements ActionListener {
    private ToolbarPanel controller;

    SeamClearListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        try {
            // The cast ties the null to the DoubleRect parameter type, so the call resolves
            // against the setSeamRect that takes a DoubleRect.
            controller.documentState.setSeamRect((DoubleRect)null);
        } catch(Throwable e1)
        {
            UiUtils.showError(controller, Messages.getMessage("SeamError"), e1);
        }
    }
}
