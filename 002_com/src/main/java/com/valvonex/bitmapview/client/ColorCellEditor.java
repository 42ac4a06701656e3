/*
 * Serves one shared JLabel as both renderer and editor for a layer table's label column. Each call
 * fills the label with the cell text and a color swatch and records the table and row. The click
 * listener then reads that table and row to toggle the row's check box.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

final class ColorCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

    /**
     * Set on every editor or render call, together with row, and read by the click listener.
     */
    JTable table = null;
    int row = -1;
    private JLabel label;
    private CadViewOptionsPanel panel;

    public ColorCellEditor(CadViewOptionsPanel panel) {
        this.label = new JLabel();
        this.label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
        label.addMouseListener(new ColorCellClickListener(this, panel));
    }

    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.table = table;
        if (value instanceof String) {
            this.label.setText((String) value);
            this.label.setToolTipText((String) value);
            // Column -1 of the model holds the row's color
            Color color;
            // A null color clears any icon left on the shared label from the previous row.
            if ((color = (Color) table.getModel().getValueAt(row, -1)) != null) {
                this.label.setIcon(DiffModeBar.createSwatch(color, color));
            } else {
                this.label.setIcon(null);
            }
        }

        // The row is recorded even when the value is not a String; in that case the label keeps
        // its previous text.
        this.row = row;
        return this.label;
    }

    public final Object getCellEditorValue() {
        return this.label;
    }

    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Rendering reuses the editor path, so painting a cell also updates the recorded table and
        // row.
        return this.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
