/*
 * Confirms the caliper dialog. A selected Point2D.Double becomes the result; otherwise the gap
 * field is parsed, and a failed parse keeps the dialog open.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

final class OkButtonListener implements ActionListener
{
  private CaliperDialog dialog;

  OkButtonListener(CaliperDialog s)
  {
    dialog = s;
  }
  
  @Override
  public final void actionPerformed(ActionEvent evt)
  {
    if(dialog.pointList.getSelectedValue() instanceof Point2D.Double)
      dialog.result = (Point2D.Double)dialog.pointList.getSelectedValue();
    else if(!dialog.parseGap())
      return;
    dialog.setVisible(false);
    dialog.dispose();
  }
}
