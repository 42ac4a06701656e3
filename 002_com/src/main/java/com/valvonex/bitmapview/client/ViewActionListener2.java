package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards toggle-more-tools click events to the enclosing viewer panel.
 */
final class ViewActionListener2 implements ActionListener {
    private ToolsPanel viewer;

    ViewActionListener2(ToolsPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void actionPerformed(ActionEvent b) {
        // Every action toggles; the event's source and command are not read.
        viewer.toggleMoreTools();
    }
}
