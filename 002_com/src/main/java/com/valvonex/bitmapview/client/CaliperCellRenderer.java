/*
 * Shows each recent caliper point in the list as its formatted length, unit and width or height
 * label. It uses the document's measure units and the per-axis scales captured at construction, so
 * a point must be a Point2D.Double to get that text.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.geom.Point2D;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class CaliperCellRenderer extends DefaultListCellRenderer
{
  private PreferenceStore document;
  private double scaleX, scaleY;

  /** Initializes with the document and axis scaling factors for reference. */
  CaliperCellRenderer(CaliperDialog s, PreferenceStore document, double scaleX, double scaleY)
  {
    super();
    this.document = document;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  @Override
  public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    // The superclass call sets colors and border for selection and focus, plus a default text that
    // is replaced only for points.
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if (value instanceof Point2D.Double)
    {
      setText(CaliperDialog.formatCaliper((Point2D.Double) value, document.sync, scaleX, scaleY));
    }
    return this;
  }
}
