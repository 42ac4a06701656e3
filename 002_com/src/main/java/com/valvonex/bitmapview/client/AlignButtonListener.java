/*
 * Opens the alignment popup of its AlignPanel whenever the align button fires an action, passing
 * the event on.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AlignButtonListener implements ActionListener {

    private AlignPanel panel;

    AlignButtonListener(AlignPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.panel.showAlignMenu(e);
    }
}
