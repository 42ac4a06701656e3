package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JToggleButton;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Toggles the background on a short click; a popup trigger, meta key
 * or a hold longer than 500 ms opens the background menu instead.
 */
final class TimedToggleMouseListener extends MouseAdapter {
    private Date pressedAt = null;
    private boolean metaPressed = false;
    private ToolbarPanel controller;

    TimedToggleMouseListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        pressedAt = new Date();
        metaPressed = evt.isMetaDown();
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
        // Disabled buttons ignore the release entirely. The source must be a JToggleButton, or the
        // cast throws.
        if (!((JToggleButton) evt.getSource()).isEnabled()) return;
        Date now = new Date();
        //meta down seen on press or release also opens the menu
        metaPressed |= evt.isMetaDown();
        // Needs mousePressed to run first, because pressedAt is null until then. The test is
        // strictly over 500 ms: a 500 ms hold toggles, 501 ms opens the menu. True means open the
        // menu.
        boolean shortHold = evt.isPopupTrigger() || metaPressed || (now.getTime() - pressedAt.getTime()) > 500;
        if (shortHold) {
            JToggleButton btn = (JToggleButton) evt.getSource();
            //reset pressed state:
            btn.setSelected(controller.documentState.backgroundShown);
            // The menu opens at the button's right edge, level with its top.
            controller.viewController.showPopupMenu(btn, new Point(btn.getWidth(), 0));
        } else {
            try {
                controller.documentState.setBackground(!controller.documentState.backgroundShown, controller.documentState.hasImages(), controller.documentState.showMargins());
            } catch(Throwable e1)
            {
                UiUtils.showError(controller, Messages.getMessage("BackgroundError") + " ", e1);
            }
        }
    }

}
