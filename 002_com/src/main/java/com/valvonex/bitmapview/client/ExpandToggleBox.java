/*
 * Check box that shows an expand or collapse arrow for a ColorChannel tree node; selected means
 * collapsed, and it has no margin and takes no focus.
 */
package com.valvonex.bitmapview.client;

import java.awt.Insets;

import javax.swing.JCheckBox;

import com.valvonex.core.UiUtils;

final class ExpandToggleBox extends JCheckBox {
   ColorChannel node = null;
   private BitmapViewPanel tree = null;

   public ExpandToggleBox(BitmapViewPanel panel, ColorChannel channel, boolean collapsed) {
      this.node = channel;
      this.setSelected(collapsed);
      this.setIcon(UiUtils.loadIcon("expanded.gif", this));
      this.setSelectedIcon(UiUtils.loadIcon("collapsed.gif", this));
      this.setMargin(new Insets(0, 0, 0, 0));
      this.setFocusable(false);
   }
}
