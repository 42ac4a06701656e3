package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionForwarder22 implements ActionListener {

    private CadViewOptionsPanel panel;

    ActionForwarder22(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        this.panel.selectCadView(event);
    }
}
