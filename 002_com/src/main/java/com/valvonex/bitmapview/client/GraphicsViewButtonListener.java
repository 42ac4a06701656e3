package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GraphicsViewButtonListener implements ActionListener {

    private CadViewOptionsPanel panel;

    GraphicsViewButtonListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        this.panel.selectGraphicsView(event);
    }
}
