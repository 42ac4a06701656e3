/*
 * Draws a screen-set row as a label with the set's name, the same text as its tooltip, and a color
 * swatch. It records the table and row it last prepared so that CellToggleAdapter can toggle that
 * row.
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

final class ScreenSetColorCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
   private JLabel label;
   JTable table = null;
   int editingRow = -1;
   private ScreenSetsPanel panel;

   public ScreenSetColorCellEditor(ScreenSetsPanel panel) {
      this.label = new JLabel();
      this.label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
      this.label.addMouseListener(new CellToggleAdapter(this, panel));
   }

   @Override
   public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      this.table = table;
      if(value instanceof String) {
         this.label.setText((String)value);
         this.label.setToolTipText((String)value);
         Color clut;
         // Column -1 of the model supplies the row's Color; a null color clears the icon so a
         // reused label does not keep the previous row's swatch.
         if((clut = (Color)table.getModel().getValueAt(row, -1)) != null) {
            this.label.setIcon(DiffModeBar.createSwatch(clut, clut));
         } else {
            this.label.setIcon(null);
         }
      }

      // Set on render calls too, since rendering goes through this method; text and icon stay as
      // they were for non-String values.
      this.editingRow = row;
      return this.label;
   }

   @Override
   public final Object getCellEditorValue() {
      // Returns the label itself, not an edited value.
      return this.label;
   }

   @Override
   public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      return this.getTableCellEditorComponent(table, value, isSelected, row, column);
   }
}
