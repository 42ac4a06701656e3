/*
 * Draws a horizontal strip of colour swatches and lets the mouse pick one. The swatches come from
 * every step-th NamedColor in a vector, starting at startIndex. The constructor samples the
 * colours once and pre-renders them into an image. paint copies slices of that image and widens
 * the selected swatch to cellWidth, which shifts later swatches right. indexAt turns mouse
 * positions into swatch positions, which are reported to the dialog as item indexes; the panel
 * changes its own selection only when setSelectedIndex is called.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;

public final class InkBookPanel extends JComponent {
   private int selectedIndex = -1, startIndex, step, height, cellWidth, cellPitch,
               marginLeft, marginTop, marginRight, labelBaseline;
   private Vector items;
   private Color[] colors;
   private Image stripImage;
   private int dragStartX, dragStartIndex;
   private InkBookDialog listener;

   /**
    * step must be positive, since it divides the item count here and in paint and indexAt; every
    * sampled item must be a NamedColor.
    */
   public InkBookPanel(Vector items, int startIndex, int step, int width, int height, InkBookDialog listener) {
      cellWidth = 50;
      cellPitch = cellWidth;
      marginLeft = 5;
      marginTop = 5;
      marginRight = 5;
      labelBaseline = 20;
      dragStartX = -1;
      dragStartIndex = -1;
      this.height = 30;
      this.items = items;
      this.startIndex = startIndex;
      this.step = step;
      // The pitch is 50 pixels unless the caller's width is smaller, and never below 1, so the
      // divisions by cellPitch cannot divide by zero; height is likewise capped at 30.
      cellPitch = Math.max(1, Math.min(cellPitch, width));
      this.height = Math.max(1, Math.min(this.height, height));
      this.listener = listener;
      // Ceiling division gives one swatch per sampled item: 10 items with step 3 give (10 + 2) / 3
      // = 4 swatches.
      colors = new Color[(items.size() + step - 1) / step];

      for (int k = 0; k < colors.length; ++k)
      {
         int j = startIndex + k * step;
         // With startIndex 1 in that example the last position is 1 + 3 * 3 = 10, past the end, so
         // that swatch is painted white.
         if (j < items.size())
         {
            NamedColor namedColor = (NamedColor)items.get(j);
            colors[k] = namedColor.color;
         }
         else
         {
            colors[k] = Color.white;
         }
      }

      stripImage = createStripImage(colors, this.height, cellPitch);
      MouseAdapter mouseAdapter = new MouseAdapter() {
         public final void mouseClicked(MouseEvent me) {
            selectAt(me.getX(), false);
            // A double click first reports the clicked item, then asks to clear the index selected
            // at that moment, which is whatever setSelectedIndex last set.
            if (me.getClickCount() >= 2)
               listener.onItemCleared(selectedIndex);
         }

         public final void mousePressed(MouseEvent me) {
            selectAt(me.getX(), false);
         }

         public final void mouseReleased(MouseEvent me) {
            selectAt(me.getX(), false);
         }
      };
      addMouseListener(mouseAdapter);
      MouseMotionListener mouseMotionListener = new MouseMotionListener() {
         public final void mouseDragged(MouseEvent me) {
            selectAt(me.getX(), true);
         }

         public final void mouseMoved(MouseEvent me) {
         }
      };
      addMouseMotionListener(mouseMotionListener);
   }

   public final void setSelectedIndex(int selectedIndex) {
      if (this.selectedIndex != selectedIndex) {
         this.selectedIndex = selectedIndex;
         repaint();
      }
   }

   private void selectAt(int x, boolean b) {
      int n = indexAt(x, b);
      // n is a swatch position; it maps back to an item index as startIndex + n * step, and the
      // dialog is told only when that differs from the current selection.
      if (startIndex + (n * step) != selectedIndex)
         listener.onItemSelected(startIndex + (n * step));
   }

   public final void paint(Graphics g) {
      super.paint(g);
      if (selectedIndex == -1) {
         g.drawImage(stripImage, marginLeft, marginTop, this);
         // With no selection the strip is narrower than getPreferredSize by cellWidth - cellPitch,
         // so that gap is filled with white.
         if (cellWidth > cellPitch) {
            g.setColor(Color.WHITE);
            g.fillRect(colors.length * cellPitch + marginLeft, marginTop, cellWidth - cellPitch, height);
         }
      } else {
         // Worked layout with pitch 20, width 50 and n = 2: swatches 0 and 1 are copied to x 0 to
         // 40 past the margin, the selected swatch is filled from 40 to 90, and the rest of the
         // strip starts at 90.
         int n = selectedIndex / step;
         if (n > 0)
            g.drawImage(stripImage, marginLeft, marginTop, marginLeft + n * cellPitch,
                  marginTop + height, 0, 0, n * cellPitch, height, this);
         g.setColor(colors[n]);
         g.fillRect(n * cellPitch + marginLeft, marginTop, cellWidth, height);
         if (n < colors.length - 1)
            g.drawImage(stripImage, marginLeft + n * cellPitch + cellWidth, marginTop,
                  marginLeft + (colors.length - 1) * cellPitch + cellWidth,
                  marginTop + height, (n + 1) * cellPitch, 0,
                  colors.length * cellPitch, height, this);
         g.setColor(Color.BLACK);
         int i = n * step + startIndex;
         // The double outline and bold label appear only when the selected index falls exactly on
         // a sampled position.
         boolean isSelected = selectedIndex == i;
         if (isSelected) {
            g.drawRect(marginLeft + n * cellPitch - 1, marginTop - 1, cellWidth + 2, height + 2);
            g.drawRect(marginLeft + n * cellPitch, marginTop, cellWidth, height);
         }
         if (i >= 0 && i < items.size())
         {
            NamedColor ndyColor = (NamedColor)items.get(i);
            if (ndyColor.name != null && ndyColor.name.length() != 0) {
               Font font = new Font("SansSerif", isSelected ? 1 : 0, 11);
               FontMetrics fontMetrics = g.getFontMetrics(font);
               Rectangle2D stringBounds = fontMetrics.getStringBounds(ndyColor.name, g);
               g.setFont(font);
               int x = marginLeft + n * cellPitch + cellWidth / 2 - (int) (stringBounds.getWidth() / 2.0D);
               // The label is centred under the widened swatch and then pushed back inside the
               // component if it would run off either edge.
               if (x < 0)
                  x = 0;
               else if (x + (int) stringBounds.getWidth() >= getSize().getWidth())
                  x = getSize().width - (int) stringBounds.getWidth();
               g.drawString(ndyColor.name, x, height + labelBaseline);
            }
         }
      }
   }

   public final Dimension getPreferredSize() {
      // Width of the selected layout, one swatch at cellWidth and the rest at cellPitch: 4
      // swatches at pitch 50 give 5 + 150 + 50 + 5 = 210, by a height of 5 + 30 + 20 = 55.
      return new Dimension(marginLeft + (colors.length - 1) * cellPitch + cellWidth + marginRight, marginTop + height + labelBaseline);
   }

   public final Dimension getMinimumSize() {
      return getPreferredSize();
   }

   private static Image createStripImage(Color[] colors, int height, int step) {
      int length = colors.length;
      // Type 5 is BufferedImage.TYPE_3BYTE_BGR, an opaque image whose every pixel is covered by
      // some swatch.
      Image stripImage = new BufferedImage(length * step, height, 5);
      Graphics graphics = stripImage.getGraphics();

      for (int k = 0; k < length; ++k) {
         graphics.setColor(colors[k]);
         graphics.fillRect(k * step, 0, step, height);
      }

      graphics.dispose();
      return stripImage;
   }

   private int indexAt(int x, boolean isDragging) {
      x -= marginLeft;
      // Without a selection every swatch is cellPitch wide, so plain division finds the position.
      int k = x / cellPitch;
      // The selected cell is drawn cellWidth wide, all others cellPitch wide
      if (selectedIndex >= 0) {
         int l = selectedIndex / step;
         if (isDragging)
            k = dragStartIndex + (x - dragStartX) / cellPitch;
         else if (k >= l)
            if (x < l * cellPitch + cellWidth) {
               dragStartX = x;
               dragStartIndex = l;
               return l;
            } else
               k = (x - cellWidth + cellPitch) / cellPitch;
      }
      // Any press or click outside the selected swatch clears the drag anchor.
      if (!isDragging) {
         dragStartIndex = -1;
         dragStartX = -1;
      }
      // Results are clamped, so positions left or right of the strip pick its first or last
      // swatch.
      if (k < 0)
         k = 0;
      else if (k >= colors.length)
         k = colors.length - 1;
      return k;
   }
}
