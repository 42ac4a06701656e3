/*
 * Relays the event to onModeChanged, which maps a click on radioModeZero to mode 0 and rebuilds
 * both lists.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ModeZeroListener implements ActionListener {

    private ChannelMatchDialog dialog;

    ModeZeroListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed (ActionEvent e) {
        dialog.onModeChanged(e);
    }
}
