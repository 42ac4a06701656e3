package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Writes the checkbox state to the static default at once, so it outlasts Cancel.
 */
final class AutoDefaultListener implements ActionListener {

    private ChannelMatchDialog dialog;

    AutoDefaultListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }

    /*
     * Invoked when the auto default checkbox has been clicked.
     */
    @Override
    public final void actionPerformed (ActionEvent e) {
        dialog.saveAutoDefault();
    }//actionPerformed

}
