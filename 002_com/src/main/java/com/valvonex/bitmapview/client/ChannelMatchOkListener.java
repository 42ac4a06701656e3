/*
 * Forwards an action event to the dialog's confirm(), which sets accepted to true and then hides
 * and disposes the dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChannelMatchOkListener implements ActionListener {

    private ChannelMatchDialog dialog;

    ChannelMatchOkListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }


    /*
     * Invoked when the "Cancel" button has been clicked.
     */
    @Override
    public final void actionPerformed (ActionEvent e) {
        // The event's content is not used.
        dialog.confirm();
    }//actionPerformed

}
