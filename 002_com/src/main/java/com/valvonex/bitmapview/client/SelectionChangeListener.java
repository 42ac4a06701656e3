/*
 * Passes every list selection event, including those where the value is still adjusting, unchanged
 * to the caliper dialog's onSelectionChanged.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class SelectionChangeListener implements ListSelectionListener {
    private CaliperDialog sourceWindow;

    SelectionChangeListener(CaliperDialog sourceWindow) {
        this.sourceWindow = sourceWindow;
    }

    @Override
    public final void valueChanged(ListSelectionEvent e) {
        sourceWindow.onSelectionChanged(e);
    }
}
