/*
 * Builds a compact check box that shows hint icons in place of the check mark and opens a message
 * through a HintActionListener when clicked.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JCheckBox;

import com.valvonex.core.UiUtils;

final class HintCheckBox extends JCheckBox {

   private static Cursor cursor;

   HintCheckBox(final String text, final boolean b, final Component component,
         final Object o, final String s) {
      super(text);
      this.setMargin(new Insets(0, -2, 0, 0));
      // 4 and 2 are SwingConstants.RIGHT and LEFT, so true puts the text right of the icon.
      this.setHorizontalTextPosition(b ? 4 : 2);
      this.setFont(Theme.getLabelFont());
      this.setIconTextGap(1);
      this.setIcon(UiUtils.loadIcon("hint.png", this));
      this.setRolloverIcon(UiUtils.loadIcon("hint-rollover.png", this));
      this.setRolloverEnabled(true);
      this.addActionListener(new HintActionListener(this, component, o, s));
   }

}
