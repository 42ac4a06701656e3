/*
 * Flips the Boolean held in column 0 of the editor's current row whenever the mouse is pressed on
 * that cell.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CheckCellClickListener extends MouseAdapter {
   final IconCellEditor cell;
   CadViewPanel table;

   CheckCellClickListener(IconCellEditor cell, CadViewPanel table) {
      super();
      this.cell = cell;
   }

   @Override
   public final void mousePressed(MouseEvent e) {
      Object value;
      // The table and row are read from the editor at press time. A non-Boolean value is left
      // untouched.
      if((value = this.cell.table.getModel().getValueAt(this.cell.row, 0)) instanceof Boolean) {
         this.cell.table.getModel().setValueAt(((Boolean)value).booleanValue()?Boolean.FALSE:Boolean.TRUE, this.cell.row, 0);
      }

   }
}
