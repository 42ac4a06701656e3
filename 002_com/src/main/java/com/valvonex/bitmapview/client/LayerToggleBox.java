/*
 * Check box for a ColorChannel node that tracks which of its mask bits are selected. It is checked
 * when any bit is set, and its selected icon tells a full selection from a partial one.
 */
package com.valvonex.bitmapview.client;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;

import com.valvonex.core.UiUtils;

final class LayerToggleBox extends JCheckBox {
   ColorChannel node = null;
   long mask = 0L;
   long selectedBits = 0L;
   private BitmapViewPanel tree = null;

   public LayerToggleBox(BitmapViewPanel panel, ColorChannel channel, long mask, long bits) {
      this.node = channel;
      this.mask = mask;
      this.setIcon(UiUtils.loadIcon("empty.gif", this));
      this.setMargin(new Insets(0, 0, 0, 0));
      this.setFocusable(false);
      this.setBits(bits);
   }

   private boolean isPartial() {
      return this.selectedBits != 0L && this.selectedBits != this.mask;
   }

   public final boolean isAllSelected() {
      return this.selectedBits == this.mask;
   }

   /**
    * Bits outside the mask are dropped; for example, mask 0b110 and bits 0b011 keep 0b010, a
    * partial state. The icon is rebuilt only when the kept bits change.
    */
   public final void setBits(long bits) {
      if (this.selectedBits != (this.mask & bits)) {
         this.selectedBits = this.mask & bits;
         this.setSelectedIcon(this.getSelectedIcon());
      }

      this.setSelected(this.selectedBits != 0L);
   }

   // Partially selected masks show the lighter eye icon.
   @Override
   public final Icon getSelectedIcon() {
      return UiUtils.loadIcon(this.selectedBits != 0L && this.selectedBits != this.mask ? "eye-light.png" : "eye.gif", this);
   }
}
