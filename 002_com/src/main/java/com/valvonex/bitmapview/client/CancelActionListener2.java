package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener2 implements ActionListener {
    private CaliperDialog sourceWindow;

    CancelActionListener2(CaliperDialog sourceWindow) {
        this.sourceWindow = sourceWindow;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        sourceWindow.deleteSelected();
    }
}
