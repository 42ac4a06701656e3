/*
 * Commits the panel's controls whenever the filter combo fires; commitEdits ignores the events
 * caused by refreshControls.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DiffPanelFilterComboListener implements ActionListener {
    private DiffPanel panel;

    DiffPanelFilterComboListener(final DiffPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(final ActionEvent evt) {
        panel.commitEdits();
    }
}
