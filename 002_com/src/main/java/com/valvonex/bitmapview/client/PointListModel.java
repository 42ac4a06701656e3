/*
 * List model that always holds a zero-length string array, so it reports size zero and has no
 * elements.
 */
package com.valvonex.bitmapview.client;

import javax.swing.AbstractListModel;

final class PointListModel extends AbstractListModel
{
  private String[] points;
  private CaliperDialog dialog;

  PointListModel(CaliperDialog s)
  {
    points = new String[0];
  }

  @Override
  public final int getSize()
  {
    return points.length;
  }

  @Override
  public final Object getElementAt(int i)
  {
    return points[i];
  }
}
