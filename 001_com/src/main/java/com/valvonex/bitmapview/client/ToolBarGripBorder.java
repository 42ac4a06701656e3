/*
 * Border for a JToolBar that reserves a 16-pixel strip on the leading edge, left when horizontal
 * and top when vertical, and paints a dotted grip in it. Both insets methods and paintBorder cast
 * the component to JToolBar, so this border only fits toolbars.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JToolBar;

/**
 * ToolBar grip border
 */

public final class ToolBarGripBorder extends javax.swing.border.AbstractBorder
    implements javax.swing.plaf.UIResource, javax.swing.SwingConstants
{
  public ToolBarGripBorder()
  {
  }

  @Override
  public final java.awt.Insets getBorderInsets(java.awt.Component c)
  {
    // Passing null makes the two-argument version allocate a fresh Insets on each call.
    return getBorderInsets(c, null);
  }

  @Override
  public final java.awt.Insets getBorderInsets(java.awt.Component c, java.awt.Insets ins)
  {
    javax.swing.JToolBar tb = (javax.swing.JToolBar)c;

    if (tb.getOrientation() == HORIZONTAL)
    {
      if (ins != null)
      {
        ins.top = 2;
        ins.left = 16;
        ins.bottom = 2;
        ins.right = 2;
      }
      else
      {
        ins = new java.awt.Insets(2, 16, 2, 2);
      }
    }
    else
    {
      if (ins != null)
      {
        ins.top = 16;
        ins.left = 2;
        ins.bottom = 2;
        ins.right = 2;
      }
      else
      {
        ins = new java.awt.Insets(16, 2, 2, 2);
      }
    }
    return ins;
  }

  private static void paintGrip(java.awt.Graphics g, int x, int y, int w, int h,
                                java.awt.Color high, java.awt.Color shadow)
  {
    int st = 0;
    // Each row alternates the highlight and shadow colours and places a dot every 4 pixels. The
    // starting offset cycles 0, 1, 2, 3, so the dots form diagonals: row 0 starts at x, row 1 at
    // x+1, and row 4 at x again.
    for (int i = y; i < y + h; i++)
    {
      g.setColor(((i - y) % 2 == 0) ? high : shadow);

      for (int j = x + st; j < x + w; j += 4)
      {
        g.drawLine(j, i, j, i);
      }

      st = (st + 1 > 3) ? 0 : st + 1;
    }
  }

  @Override
  public final void paintBorder(java.awt.Component c, java.awt.Graphics g, int x, int y, int w, int h)
  {
    javax.swing.JToolBar tb = (javax.swing.JToolBar)c;

    if (tb.getOrientation() == HORIZONTAL)
    {
      // With x and y at 0, the grip covers columns 2 to 12 and rows 2 to h-4, inside the 16-pixel
      // left inset.
      paintGrip(g, x + 2, y + 2, x + 11, y + h - 5,
                EskoLookAndFeel.getControlHighlight(), EskoLookAndFeel.getControlDarkShadow());
    }
    else
    {
      paintGrip(g, x + 2, y + 2, x + w - 5, y + 11,
                EskoLookAndFeel.getControlHighlight(), EskoLookAndFeel.getControlDarkShadow());
    }
  }
}
