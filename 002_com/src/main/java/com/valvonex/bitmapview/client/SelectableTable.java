/*
 * Extends JTable so selection changes get the usual handling and then pass three checks. Nothing
 * further happens without a panel and document, while the selection is still adjusting, or while
 * the selecting flag is already set.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

final class SelectableTable extends JTable {

    private boolean selecting = false;
    private CadViewOptionsPanel panel;

    SelectableTable(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void valueChanged(ListSelectionEvent event) {
        try {
            // JTable's standard selection handling always runs first, even when a check below
            // returns early.
            super.valueChanged(event);
            if (this.panel == null || this.panel.document == null) {
                return;
            }

            if (event.getValueIsAdjusting()) {
                return;
            }

            if (this.selecting) {
                return;
            }

            this.selecting = true;
            this.selecting = false;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
