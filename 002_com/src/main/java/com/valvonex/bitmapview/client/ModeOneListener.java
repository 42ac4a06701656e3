/*
 * Passes the event to onModeChanged, which picks the mode from the event source rather than from
 * this listener.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ModeOneListener implements ActionListener {

    private ChannelMatchDialog dialog;

    ModeOneListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed (ActionEvent e) {
        dialog.onModeChanged(e);
    }
}
