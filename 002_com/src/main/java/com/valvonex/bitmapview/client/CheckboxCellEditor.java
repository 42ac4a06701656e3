/*
 * Supplies one shared EyeCheckBox that both renders and edits the visibility column, and shows the
 * Boolean stored in column 0 of the row.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

final class CheckboxCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
   private final EyeCheckBox checkbox = new EyeCheckBox();
   private ScreenSetsPanel panel;

   public CheckboxCellEditor(ScreenSetsPanel panel) {
   }

   @Override
   public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      if(value instanceof Boolean) {
         // The checked state comes from the model at column 0, not from value, and the box keeps
         // its previous state when value is not a Boolean.
         Boolean checked = (Boolean)table.getModel().getValueAt(row, 0);
         this.checkbox.setSelected(checked.booleanValue());
      }

      return this.checkbox;
   }

   @Override
   public final Object getCellEditorValue() {
      // Maps the checkbox state to the shared Boolean constants.
      return this.checkbox.isSelected()?Boolean.TRUE:Boolean.FALSE;
   }

   @Override
   public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      return this.getTableCellEditorComponent(table, value, isSelected, row, column);
   }
}
