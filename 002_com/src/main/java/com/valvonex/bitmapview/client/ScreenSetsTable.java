/*
 * Table for the screen-set rows that prints, rather than throws, any failure while it handles
 * selection changes.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

final class ScreenSetsTable extends JTable {
   private boolean busy = false;
   private ScreenSetsPanel panel;

   private ScreenSetsTable(ScreenSetsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void valueChanged(ListSelectionEvent e) {
      try {
         super.valueChanged(e);
         // Only a finished, non-adjusting event with panel and reader present reaches the busy
         // check, which returns while an earlier call is still flagged.
         if(this.panel != null && this.panel.reader != null && !e.getValueIsAdjusting()) {
            if(this.busy) {
               return;
            }

            this.busy = true;
            this.busy = false;
         }

      } catch (Throwable ex) {
         ex.printStackTrace();
      }
   }

   /**
    * The byte argument is ignored; it only selects this package-visible overload over the private
    * constructor.
    */
   ScreenSetsTable(ScreenSetsPanel panel, byte b) {
      this(panel);
   }
}
