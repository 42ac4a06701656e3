/*
 * On each press of the bottom table's eye check box, tells the bottom model whether Ctrl was held,
 * through its single-select setting.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class BottomTableMouseListener extends MouseAdapter
  {
  private ClientHost panel;

  BottomTableMouseListener(ClientHost panel)
    { super(); this.panel = panel; }

  @Override
  public final void mousePressed(MouseEvent e)
    { panel.bottomModel.setSingleSelect(e.isControlDown()); }
  }
