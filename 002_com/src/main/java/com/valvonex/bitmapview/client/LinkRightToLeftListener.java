/*
 * Forwards the back-link button's action to linkRightToLeft, which copies the right selection onto
 * the left one, then refreshes.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LinkRightToLeftListener implements ActionListener {

    private ChannelMatchDialog dialog;

    LinkRightToLeftListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed (ActionEvent e) {
        dialog.linkRightToLeft();
    }
}
