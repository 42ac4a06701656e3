/*
 * Handles mouse events for the annotation table and its scroll pane. A double click on a table row
 * selects the current row through the owner. On release, the row under the pointer is selected
 * first. Then either the viewer's context menu is shown, or, for a release on the scroll pane, the
 * navigator is repainted when the viewer reports a selection.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/** Handles typical mouse events for the annotation list. In particular, opens
  * annotations **/
final class TableMouseListener extends MouseAdapter {
  
  private boolean rightButtonDown = false;

  private AnnotationListPanel owner;

     TableMouseListener(AnnotationListPanel owner) {
      this.owner = owner;
    }

     @Override
     public final void mouseClicked(MouseEvent e) {
      if (e.getClickCount() > 1) {
        if (e.getSource() instanceof JTable) {
          final JTable table = (JTable) e.getSource();
          final int rowIndex =
            table.rowAtPoint(e.getPoint());
          if (rowIndex >= 0) {
            owner.selectCurrentRow();
          }
        }
      }
    }

    @Override
    public final void mousePressed(MouseEvent e) {
      // Recording the meta state at press time lets the release count as a popup gesture even on
      // platforms that report the popup trigger only on press.
      rightButtonDown = e.isMetaDown();
    }

     @Override
     public final void mouseReleased(MouseEvent e) {
      // The value is OR-ed so meta on either press or release counts.
      rightButtonDown|= e.isMetaDown();
      boolean popupTrigger = e.isPopupTrigger() || rightButtonDown;
      if (e.getSource() instanceof JTable) {
        final JTable table = (JTable) e.getSource();
        final int rowIndex =
          table.rowAtPoint(e.getPoint());
        if (rowIndex >= 0) {
          owner.selectRow(rowIndex);
        }
      }
      if (popupTrigger) {
        owner.viewer.showContextMenu(e, -1);
      }
      else {
        // click on the scroll pane outside the table
        if (e.getSource() instanceof JScrollPane) {
          if (owner.viewer.hasSelection
                (null)) {
            owner.viewer.getEditor().navigator.repaint();
          }
        }
      }
    }
  }
