/*
 * Non-interactive check box that draws a tree connector glyph: blank when no connector is shown,
 * otherwise the last-child or middle-child icon, using the same icon when selected.
 */
package com.valvonex.bitmapview.client;

import java.awt.Insets;

import javax.swing.JCheckBox;

import com.valvonex.core.UiUtils;

final class TreeConnectorBox extends JCheckBox {
   private ColorChannel node = null;
   private BitmapViewPanel tree = null;

   public TreeConnectorBox(BitmapViewPanel panel, ColorChannel channel, boolean showConnector, boolean isLast) {
      this.setIcon(UiUtils.loadIcon(!showConnector ? "blank.gif" : (isLast ? "childlast.gif" : "child.gif"), this));
      this.setSelectedIcon(this.getIcon());
      this.setMargin(new Insets(0, 0, 0, 0));
      this.setFocusable(false);
   }
}
