/*
 * A transparent component that draws a black horizontal line across its full width at y = 4 and
 * prefers a size of 5 by 7.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public final class SeparatorComponent extends JComponent {
  public SeparatorComponent() {
    this.setOpaque(false);
  }

  public final Dimension getPreferredSize() {
    return this.preferredSize;
  }

  public final void paintComponent(Graphics graphics) {
    graphics.setColor(Color.black);
    // The width comes from the layout, so the line stretches to whatever width is assigned.
    graphics.drawLine(0, 4, this.getWidth(), 4);
  }

  private int spacing;
  private final Dimension preferredSize = new Dimension(5, 7);
}
