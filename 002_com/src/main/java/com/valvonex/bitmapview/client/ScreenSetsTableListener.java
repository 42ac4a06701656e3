/*
 * On any table model change, such as a checkbox toggle, recomputes the visible-row mask and passes
 * it to setSpreadMode, printing failures rather than throwing them into the model's event.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class ScreenSetsTableListener implements TableModelListener {
   private ScreenSetsPanel panel;

   ScreenSetsTableListener(ScreenSetsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void tableChanged(TableModelEvent e) {
      try {
         this.panel.setSpreadMode(this.panel.selectionMask());
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

   }
}
