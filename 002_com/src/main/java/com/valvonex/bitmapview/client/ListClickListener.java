/*
 * Closes the caliper dialog on a double click when the list's selected value is a Point2D, storing
 * it as the result. Single clicks do nothing here.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

final class ListClickListener extends MouseAdapter
{
  private CaliperDialog dialog;

  ListClickListener(CaliperDialog s)
  {
    dialog = s;
  }
  
  @Override
  public final void mouseClicked(MouseEvent evt)
  {
    if(evt.getClickCount() >= 2)
      if(dialog.pointList.getSelectedValue() instanceof Point2D)
      {
        dialog.result = (Point2D) dialog.pointList.getSelectedValue();
        dialog.setVisible(false);
        dialog.dispose();
      }
  }
}
