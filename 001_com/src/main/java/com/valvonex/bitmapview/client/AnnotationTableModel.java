/*
 * Presents a Vector of Annotation objects as a read-only, three-column Swing table in which each
 * annotation takes two consecutive rows. The even row holds a sequence label, an annotation icon
 * and a summary. The odd row holds a warning icon, a master thumbnail, and either a sample
 * thumbnail or HTML rendered at the stored height. The constructor scans the vector once to record
 * whether any annotation has a master thumbnail, and that flag decides whether column 1 counts as
 * fixed. Column index -1 is an extra index that returns the annotation itself for either row.
 */
package com.valvonex.bitmapview.client;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public final class AnnotationTableModel extends AbstractTableModel {
   private Vector items;
   private boolean expanded;
   private boolean showDetails;
   private int rowHeight = 80;
   /**
    * Set by the constructor scan when at least one annotation carries a master thumbnail; it is
    * not recomputed if the vector changes later.
    */
   private boolean hasIcons = false;

   /**
    * The vector is stored by reference, so later changes to it show up in the row count and cell
    * values. Every element must be a non-null Annotation, or the scan throws.
    */
   public AnnotationTableModel(Vector items) {
      this.items = items;
      Iterator it = items.iterator();

      while(it.hasNext()) {
         Annotation annotation;
         if((annotation = (Annotation)it.next()).masterThumb != null) {
            this.hasIcons = true;
         }
      }

   }

   /**
    * Column 0 is always fixed and column 2 never is. Column 1 is fixed only when no annotation has
    * a master thumbnail.
    */
   public final boolean isColumnFixed(int column) {
      if(column == 0) {
         return true;
      } else if(column == 1) {
         return !this.hasIcons;
      } else {
         return false;
      }
   }

   public final int getColumnCount() {
      return 3;
   }

   public final int getRowCount() {
      // Two rows per annotation: three annotations give six rows, and a null vector gives none.
      return this.items == null?0:this.items.size() * 2;
   }

   public final String getLabel(Annotation annotation) {
      return Annotation.computeSequenceLabel(annotation, this.items);
   }

   public final Object getValueAt(int rowIndex, int columnIndex) {
      Object value = null;
      Annotation annotation;
      // Row 5 maps to annotation 5 / 2 = 2 and, being odd, to its thumbnail and detail row. A null
      // element yields null for every column.
      if((annotation = (Annotation)this.items.get(rowIndex / 2)) == null) {
         return null;
      } else {
         if(rowIndex % 2 == 0) {
            switch(columnIndex) {
            case -1:
               value = annotation;
               break;
            case 0:
               // Replies, meaning annotations with a non-null inReplyTo, get no sequence label.
               value = annotation.inReplyTo == null?this.getLabel(annotation):null;
               break;
            case 1:
               value = AnnotationFrame2.annotationIcon(annotation);
               break;
            case 2:
               value = annotation.getSummary(true);
            }
         } else if(columnIndex == 0) {
            value = AnnotationFrame2.warningIcon(annotation);
         } else if(columnIndex == 1) {
            if(annotation.masterThumb != null) {
               value = annotation.masterThumb;
            }
         } else if(columnIndex == 2) {
            if(annotation.sampleThumb != null) {
               value = annotation.sampleThumb;
            } else {
               // If HTML rendering throws, the stack trace is printed and the cell value stays
               // null.
               try {
                  value = annotation.toHtml(this.rowHeight);
               } catch (Exception e) {
                  Exception error;
                  (error = e).printStackTrace();
               }
            }
         } else if(columnIndex == -1) {
            value = annotation;
         }

         return value;
      }
   }

   @Override
   public final Class getColumnClass(int columnIndex) {
      switch(columnIndex) {
      case 0:
         return String.class;
      case 1:
         return ImageIcon.class;
      case 2:
         return Object.class;
      default:
         return null;
      }
   }

   @Override
   public final boolean isCellEditable(int row, int column) {
      return false;
   }

   /**
    * Returns the same field that setColumnWidth stores and that toHtml receives as its height.
    */
   public final int getTotalWidth() {
      return this.rowHeight;
   }

   public final void setColumnWidth(int rowHeight) {
      this.rowHeight = rowHeight;
   }
}
