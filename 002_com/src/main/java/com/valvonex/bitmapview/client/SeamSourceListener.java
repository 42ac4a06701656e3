package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * If a region is selected, makes it the seam rectangle; otherwise shows
 * the current seam rectangle, or a default one, in the view.
 */
final class SeamSourceListener implements ActionListener {
    private ToolbarPanel controller;

    SeamSourceListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        // Read before the try, so a failure here escapes without showing the error dialog.
        boolean regionSelected = controller.viewController.isSelectionActive();
        try {
            if (regionSelected) {
                DoubleRect r = controller.viewController.findSelection(false);
                controller.documentState.setSeamRect(r);
            } else {
                //existing seam rectangle or a default one:
                DoubleRect rect;
                if (controller.documentState.getSeamRect() != null) rect = controller.documentState.getSeamRect();
                else {
                    // Which default box is used depends on the current tool mode.
                    rect = controller.documentState.getSeamBox(controller.documentState.getToolMode());
                }
                // This branch never calls setSeamRect; it only selects the rectangle in the view.
                controller.viewController.selectRegion(rect);
            }
        } catch(Throwable e1)
        {
            UiUtils.showError(controller, Messages.getMessage("SeamError"), e1);
        }
    }
}
