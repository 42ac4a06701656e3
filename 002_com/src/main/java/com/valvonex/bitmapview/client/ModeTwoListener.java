/*
 * Hands the event on to onModeChanged; when the source is radioModeTwoPlus, the dialog sets mode
 * 3, not 2.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ModeTwoListener implements ActionListener {

    private ChannelMatchDialog dialog;

    ModeTwoListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.onModeChanged(e);
    }
}
