/*
 * Forwards a button action to the caliper dialog's addPoint, ignoring the event itself. The dialog
 * is fixed when the listener is built.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CaliperAddPointListener implements ActionListener {
    private CaliperDialog sourceWindow;

    CaliperAddPointListener(CaliperDialog sourceWindow) {
        this.sourceWindow = sourceWindow;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        sourceWindow.addPoint();
    }
}
