/*
 * Connects reader notifications to ScreenSetsPanel. apply(boolean) restores the saved height and
 * rebuilds rows unless allPages is true. setIndex always rebuilds rows. apply(ViewTransform)
 * matches row visibility to scrmsk and passes setSpreadMode's checked exceptions on to the caller.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.MessageException;

final class ScreenSetsViewStateListener extends ViewAdjuster {
   private ScreenSetsPanel panel;

   ScreenSetsViewStateListener(ScreenSetsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void apply(boolean allPages) {
      this.panel.refreshLayout(allPages);
   }

   @Override
   public final void setIndex(int animFlags) {
      this.panel.rebuildRows();
   }

   @Override
   public final void apply(ViewTransform transform) throws MessageException, IOException, InterruptedException, URISyntaxException {
      this.panel.applyState(transform);
   }
}
