/*
 * Forwards each action event from its button, unchanged, to the options panel's selectCadView
 * handler.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CadViewButtonListener implements ActionListener {

    private CadViewOptionsPanel panel;

    CadViewButtonListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        this.panel.selectCadView(event);
    }
}
