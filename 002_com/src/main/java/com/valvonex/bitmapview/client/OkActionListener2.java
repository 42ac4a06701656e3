package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkActionListener2 implements ActionListener {
    private CaliperDialog sourceWindow;

    OkActionListener2(CaliperDialog sourceWindow) {
        this.sourceWindow = sourceWindow;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        sourceWindow.addPoint();
    }
}
