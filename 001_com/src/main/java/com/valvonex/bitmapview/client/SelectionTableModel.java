/*
 * Two-column table model listing Styled items, each with a visibility check box and a name,
 * beneath a header row. The header's check box shows, and can set, whether all items are visible.
 * allSelected caches that all-visible state: it is recomputed whenever rows are set and adjusted
 * step by step in setValueAt. A full data-changed event fires only when an item's visibility
 * actually changed. The owning panel's shiftDown flag turns a check-box click on an item row into
 * an exclusive selection.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.valvonex.bitmapview.client.xml.Styled;

final class SelectionTableModel extends AbstractTableModel {
   private Vector rows;
   private String header;
   private boolean allSelected = false;
   final CadViewPanel panel;

   public SelectionTableModel(CadViewPanel panel, Vector rows, String header) {
      super();
      this.panel = panel;
      this.rows = rows;
      this.header = header;
      this.updateAllSelected();
   }

   public final void setRows(Vector rows) {
      this.rows = rows;
      this.updateAllSelected();
   }

   /**
    * Elements that are not Styled are skipped. A null or empty list counts as all visible, so the
    * header starts checked.
    */
   private boolean updateAllSelected() {
      boolean all = true;
      if(this.rows != null) {
         Enumeration elements = this.rows.elements();

         while(elements.hasMoreElements()) {
            Object element = null;
            if((element = elements.nextElement()) instanceof Styled) {
               Styled styled = null;
               if(!(styled = (Styled)element).isVisible()) {
                  all = false;
                  break;
               }
            }
         }
      }

      this.allSelected = all;
      return this.allSelected;
   }

   public final int getColumnCount() {
      return 2;
   }

   public final int getRowCount() {
      // One extra row for the header; a null list gives zero rows, not one.
      return this.rows == null?0:this.rows.size() + 1;
   }

   public final Object getValueAt(int row, int column) {
      if(row == 0) {
         switch(column) {
         case 0:
            return this.allSelected;
         case 1:
            return this.header;
         default:
            return null;
         }
      } else {
         try {
            Styled styled = null;
            // Table rows are shifted by one for the header, so row 1 is element 0. A bad index or
            // cast prints a trace, and that case, like an unknown column, returns Integer 0.
            styled = (Styled)this.rows.get(row - 1);
            switch(column) {
            // Column -1 lies outside the visible columns and returns the item's colour.
            case -1:
               Color color = styled.getColor();
               return color;
            case 0:
               return styled.isVisible();
            case 1:
               return styled.getName();
            }
         } catch (Throwable e) {
            Throwable error = e;
            e.printStackTrace();
         }

         return new Integer(0);
      }
   }

   @Override
   public final Class getColumnClass(int columnIndex) {
      switch(columnIndex) {
      case 0:
         return Boolean.class;
      case 1:
         return String.class;
      default:
         return null;
      }
   }

   @Override
   public final boolean isCellEditable(int rowIndex, int columnIndex) {
      // Both columns report editable, but setValueAt acts only on column 0, so name edits are
      // dropped.
      switch(columnIndex) {
      case 0:
      case 1:
         return true;
      default:
         return false;
      }
   }

   @Override
   public final void setValueAt(Object value, int rowIndex, int columnIndex) {
      boolean changed = false;
      if(rowIndex == 0) {
         if(columnIndex == 0) {
            // Toggling the header sets every item to the new state, and only items that differed
            // count as a change. This path needs a non-null list made only of Styled elements.
            boolean newValue = ((Boolean)value).booleanValue();
            if(this.allSelected != newValue) {
               this.allSelected = newValue;
               Enumeration elements = this.rows.elements();

               while(elements.hasMoreElements()) {
                  Styled styled;
                  if((styled = (Styled)elements.nextElement()).isVisible() != this.allSelected) {
                     styled.setVisible(this.allSelected);
                     changed = true;
                  }
               }
            }
         }
      } else {
         Styled styled = (Styled)this.rows.get(rowIndex - 1);
         if(columnIndex == 0) {
            boolean visible = ((Boolean)value).booleanValue();
            if(styled.isVisible() != visible) {
               styled.setVisible(visible);
               changed = true;
               // With shift held, the clicked item ends up as the only visible one, even after an
               // uncheck. With three rows this leaves the header unchecked, because it is checked
               // only when one row exists.
               if(this.panel.shiftDown) {
                  Enumeration elements = this.rows.elements();

                  while(elements.hasMoreElements()) {
                     Styled other;
                     (other = (Styled)elements.nextElement()).setVisible(other == styled);
                  }

                  this.allSelected = this.rows.size() == 1;
               } else if(this.allSelected != visible) {
                  // Checking an item turns the header on only if every item is now visible;
                  // unchecking any item turns it off.
                  if(visible) {
                     boolean all = true;
                     Enumeration elements = this.rows.elements();

                     while(elements.hasMoreElements()) {
                        Styled other;
                        if(!(other = (Styled)elements.nextElement()).isVisible()) {
                           all = false;
                           break;
                        }
                     }

                     if(all) {
                        this.allSelected = true;
                     }
                  } else {
                     this.allSelected = false;
                  }
               }
            }
         }
      }

      if(changed) {
         this.fireTableDataChanged();
      }

   }
}
