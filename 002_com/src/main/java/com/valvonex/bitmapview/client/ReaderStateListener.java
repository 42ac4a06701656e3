/*
 * Refreshes NavigationPanel's buttons when the reader reports a change: always on apply() and
 * setIndex, and on apply(boolean) only when allPages is false.
 */
package com.valvonex.bitmapview.client;

final class ReaderStateListener extends ViewAdjuster {
   private NavigationPanel panel;

   ReaderStateListener(NavigationPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void apply(boolean allPages) {
      if(!allPages) {
         this.panel.refreshState();
      }

   }

   @Override
   public final void setIndex(int animFlags) {
      this.panel.refreshState();
   }

   @Override
   public final void apply() {
      this.panel.refreshState();
   }
}
