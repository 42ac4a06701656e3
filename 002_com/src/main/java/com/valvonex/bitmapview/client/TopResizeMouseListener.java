/*
 * Handles presses and releases on the top resize corner: it records the drag start for the motion
 * listener, fits the pane to its rows on a double-click, and snaps to whole rows on release.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TopResizeMouseListener extends MouseAdapter
  {
  private ClientHost panel;

  TopResizeMouseListener(ClientHost panel)
    { super(); this.panel = panel; }

  @Override
  public final void mousePressed(MouseEvent e)
    {
    panel.dragOrigin = e.getPoint();
    // A height of 0 tells setTopHeight to fit one row per entry plus one.
    if (e.getClickCount()>1)
      panel.setTopHeight(0, true);
    }

  @Override
  public final void mouseReleased(MouseEvent e)
    {
    Dimension size = panel.topScrollPane.getSize();
    // Release snaps the dragged height to the nearest whole row.
    panel.setTopHeight(size.height, true);
    }
  }
