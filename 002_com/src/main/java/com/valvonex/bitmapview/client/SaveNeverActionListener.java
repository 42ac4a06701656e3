/*
 * Forwards an action to the caliper dialog's onHeightSelected, ignoring the event itself. The
 * dialog is fixed when the listener is built.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveNeverActionListener implements ActionListener {
    private CaliperDialog sourceWindow;

    SaveNeverActionListener(CaliperDialog sourceWindow) {
        this.sourceWindow = sourceWindow;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        sourceWindow.onHeightSelected();
    }
}
