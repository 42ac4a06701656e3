/*
 * Resizes the bottom table's scroll pane while its resize corner is dragged, by the vertical
 * distance moved since the press, without snapping to whole rows.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class BottomResizeMotionListener extends MouseMotionAdapter
  {
  private ClientHost panel;

  BottomResizeMotionListener(ClientHost panel)
    { super(); this.panel = panel; }

  @Override
  public final void mouseDragged(MouseEvent e)
    {
    // The new height is the pane's current height plus the drag offset, floored at 21 (one
    // 18-pixel row plus 3). For example, height 93 with the press at y 5 and the pointer now at y
    // 23 gives 111.
    int x = Math.max(21, e.getPoint().y - panel.dragOrigin.y + panel.bottomScrollPane.getSize().height);
    panel.setBottomHeight(x, false);
    }
  }
