/*
 * A label, created empty or with the given text, that always uses the theme's label font.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JLabel;

final class FontLabel extends JLabel {
  private InfoPanel panel;

  FontLabel(InfoPanel infoPanel) {
    super();
    setFont(Theme.getLabelFont());
  }

  FontLabel(InfoPanel infoPanel, String valueLabelText) {
    super(valueLabelText);
    setFont(Theme.getLabelFont());
  }
}
