/*
 * Passes each view change from the editor canvas to ScreenSetsPanel.onPageChanged as the state's
 * colorMask.
 */
package com.valvonex.bitmapview.client;

final class PageChangeListener extends ViewListener {
   private ScreenSetsPanel panel;

   PageChangeListener(ScreenSetsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void onViewChanged(PageState state) {
      this.panel.onPageChanged(state.colorMask);
   }
}
