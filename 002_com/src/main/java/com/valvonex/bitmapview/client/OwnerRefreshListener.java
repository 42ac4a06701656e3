package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that triggers the owner's action.
 */
final class OwnerRefreshListener implements ActionListener
{
    /** Instance variable referring to FilePanel */
    private FilePanel owner;

    OwnerRefreshListener(FilePanel o) {
        owner = o;
    }

    public final void actionPerformed(ActionEvent e) {
        // Every action, whatever its source, refreshes the owner's tools panel.
        owner.updateToolsPanel();
    }
}
