/*
 * Whenever the table model changes, reapplies the panel's layer mask by recomputing it with
 * getLayerMask and passing the result to setLayerMask; failures are only printed.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class TableModelSyncListener implements TableModelListener {

    private CadViewOptionsPanel panel;

    TableModelSyncListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void tableChanged(TableModelEvent tableModelEvent) {
        try {
            this.panel.setLayerMask(this.panel.getLayerMask());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
