/*
 * Routes the reset button's action to unlinkSelected, which resets each selected channel that is
 * modified, then refreshes.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetListener implements ActionListener {

    private ChannelMatchDialog dialog;

    ResetListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.unlinkSelected();
    }

}
