/*
 * Handles presses and releases on the bottom resize corner: it records the drag start, fits the
 * pane to its rows on a double-click, and snaps the height to whole rows on release.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class BottomResizeMouseListener extends MouseAdapter
  {
  private ClientHost panel;

  BottomResizeMouseListener(ClientHost panel)
    { super(); this.panel = panel; }

  @Override
  public final void mousePressed(MouseEvent e)
    {
    panel.dragOrigin = e.getPoint();
    // A height of 0 tells setBottomHeight to fit one row per entry plus one.
    if (e.getClickCount()>1)
      panel.setBottomHeight(0, true);
    }

  @Override
  public final void mouseReleased(MouseEvent e)
    {
    Dimension size = panel.bottomScrollPane.getSize();
    // On release the pane snaps to the nearest whole row, so a height left by dragging ends
    // row-aligned.
    panel.setBottomHeight(size.height, true);
    }
  }
