/*
 * Mouse handler for the combined-view button: a click selects view mode 2 plus the panel's
 * remembered index (index 1 gives mode 3), and a popup gesture opens the mode menu.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class GraphicsModeMouseListener extends MouseHandler2 {
   private CadViewOptionsPanel owner;

   GraphicsModeMouseListener(CadViewOptionsPanel panel) {
      this.owner = panel;
   }

   @Override
   public final void onClick(MouseEvent event) {
      this.owner.selectView(event, 2 + this.owner.selectedModeIndex);
   }

   @Override
   public final void onPopup(MouseEvent event) {
      this.owner.showModePopup();
   }
}
