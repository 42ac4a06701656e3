package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AutomaticButtonListener implements ActionListener {
    private DiffPanel panel;

    AutomaticButtonListener(final DiffPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(final ActionEvent evt) {
        panel.selectColorSpace(3);
    }
}
