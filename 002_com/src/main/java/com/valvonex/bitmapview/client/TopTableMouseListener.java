/*
 * On each press of the top table's eye check box, tells the top model whether Ctrl was held,
 * through its single-select setting.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TopTableMouseListener extends MouseAdapter
  {
  private ClientHost panel;

  TopTableMouseListener(ClientHost panel)
    { super(); this.panel = panel; }

  @Override
  public final void mousePressed(MouseEvent e)
    { panel.topModel.setSingleSelect(e.isControlDown()); }
  }
