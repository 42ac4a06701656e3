/*
 * Once a table row selection settles, an even row is moved to the next odd row. A selected status
 * annotation is moved two rows up. Any other settled selection tells the annotation source to move
 * focus.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Keeps the row selection of the annotation table on the item rows and
  * moves the focus when the selection changes **/
final class RowSelectionListener implements ListSelectionListener {

	private AnnotationSource state;
	
	private AnnotationListPanel owner;

  RowSelectionListener
    (AnnotationListPanel owner,
     AnnotationSource state) {
  	this.owner = owner;
    this.state = state;
  }

  @Override
  public final void valueChanged(ListSelectionEvent e) {
    JTable table = owner.table.getTable();
      //Ignore extra messages.
    if (e.getValueIsAdjusting()) {
        return;
    }

    if (e.getSource() == table.getSelectionModel()
    && table.getRowSelectionAllowed()) {
      int firstIndex = table.getSelectedRow();
      // Even rows are never kept: selecting row 4 reselects row 5, which fires this listener again
      // for the odd row.
      if (firstIndex % 2 == 0) {
        table.setRowSelectionInterval
          (firstIndex + 1, firstIndex + 1);
        return;
      }
      Annotation a2 =
        owner.table.getItem(firstIndex, false);
      if (a2 != null) {
        if (a2.isStatusAnnotation()) {
          // A status annotation on row 3 is redirected to row 1. On row 1 there is no row two
          // above, so focus moves as usual.
          if (firstIndex >= 2) {
            table.setRowSelectionInterval
              (firstIndex - 2, firstIndex - 2);
            return;
          }
        }
      }

      state.moveFocus();
    }
    else if (e.getSource() ==
      table.getColumnModel().getSelectionModel()){
      table.getColumnSelectionAllowed();
    }

  } // valueChanged

}
