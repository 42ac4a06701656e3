/*
 * Forwards an action event to the dialog's cancel(), which hides and disposes it.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChannelMatchCancelListener implements ActionListener {

    private ChannelMatchDialog dialog;

    ChannelMatchCancelListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }


    /*
     * Invoked when the "OK" button has been clicked.
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        // The event itself is ignored, and accepted keeps whatever value it already had.
        dialog.cancel();
    }//actionPerformed


}
