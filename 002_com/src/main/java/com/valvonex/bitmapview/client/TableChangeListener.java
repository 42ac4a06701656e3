/*
 * Whenever the table model changes, reapplies the panel's class mask by recomputing it with
 * getClassMask and passing the result to setClassMask; failures are printed.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class TableChangeListener implements TableModelListener {

    private CadViewOptionsPanel panel;

    TableChangeListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void tableChanged(TableModelEvent event) {
        try {
            this.panel.setClassMask(this.panel.getClassMask());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
