/*
 * Lets a press on a screen-set name label toggle that row's visibility checkbox by flipping the
 * Boolean in column 0 of the row the editor last prepared.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CellToggleAdapter extends MouseAdapter {
   private ScreenSetsPanel panel;
   private ScreenSetColorCellEditor editor;

   CellToggleAdapter(ScreenSetColorCellEditor editor, ScreenSetsPanel panel) {
      this.editor = editor;
   }

   @Override
   public final void mousePressed(MouseEvent e) {
      Object value;
      // editingRow is set only by getTableCellEditorComponent; when column 0 holds no Boolean, the
      // press does nothing.
      if((value = this.editor.table.getModel().getValueAt(this.editor.editingRow, 0)) instanceof Boolean) {
         this.editor.table.getModel().setValueAt(((Boolean)value).booleanValue()?Boolean.FALSE:Boolean.TRUE, this.editor.editingRow, 0);
      }

   }
}
