package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JToggleButton;

/**
 * On mouse release over an enabled toggle, tells the controller's second
 * toggle handler whether the menu should open (popup trigger, meta key
 * or a hold longer than 500 ms).
 */
final class TimedToggleReleaseAltListener extends MouseAdapter {
    private Date pressedAt = null;
    private boolean metaPressed = false;
    private ToolbarPanel controller;

    TimedToggleReleaseAltListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void mousePressed(MouseEvent evt) {
        pressedAt = new Date();
        metaPressed = evt.isMetaDown();
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
        // Disabled toggles pass nothing to the controller.
        if (!((JToggleButton) evt.getSource()).isEnabled()) return;
        Date now = new Date();
        //meta down seen on press or release also opens the menu
        metaPressed |= evt.isMetaDown();
        // Needs a prior mousePressed, because pressedAt starts null. Only over 500 ms counts: 500
        // ms gives false, 501 ms gives true.
        boolean shortHold = evt.isPopupTrigger() || metaPressed || (now.getTime() - pressedAt.getTime()) > 500;
        // A plain short click still calls onSeamAction, with false.
        controller.onSeamAction(shortHold);
    }
}
