/*
 * Forwards a close button action to the channel match dialog's savePromptUnmatched, ignoring the
 * event. The dialog is fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogCloseActionListener implements ActionListener {
    private ChannelMatchDialog dialog;

    DialogCloseActionListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.dialog.savePromptUnmatched();
    }
}
