package com.valvonex.bitmapview.client;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.PointRect;

public class EditorCanvas extends JComponent
{
    public static boolean enabled = true;
		
    String label;
    ViewState2 viewState = new ViewState2(this);

    private static boolean dirty = true;
    int mode;
    boolean busy2;
    PageViewer document = null;

  private void paintLayers(Graphics2D g, com.valvonex.bitmapview.client.esvg.SvgDocument svg, ViewState2 viewState, ImageRegion region, Color primaryColor, Color secondaryColor) {
    viewState.dirty = true;

    Color c = g.getColor();
    g.setColor(primaryColor != null ? primaryColor : Color.black);

    Object oldAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    Object oldTextAntiAliasing = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    AffineTransform t = viewState.buildTransform(svg.scaleTransform);

    DoubleRect rect = region.getRect();
    AffineTransform it = svg.inverseTransform;
    it.transform(rect.min, rect.min);
    it.transform(rect.max, rect.max);
    rect.normalize();

    // draw crosshair on the 0, 0
    if (mode != 3 && mode != 0) {
        drawCrosshair(g, t, primaryColor);
    }

    Enumeration layerIterator = svg.children.elements(); 
    while (layerIterator.hasMoreElements()) {
        com.valvonex.bitmapview.client.esvg.Layer l = (com.valvonex.bitmapview.client.esvg.Layer)layerIterator.nextElement();

        if (!l.visible) {
            continue;
        }

      // Display lines
      Enumeration pathIterator = l.children.elements();
      while (pathIterator.hasMoreElements()) {
        Object object = pathIterator.nextElement();

        if (object instanceof com.valvonex.bitmapview.client.esvg.PathElement) {
          com.valvonex.bitmapview.client.esvg.PathElement pathElement = (com.valvonex.bitmapview.client.esvg.PathElement) object;

          paintAnnotationShape(g, svg, t, rect, pathElement, primaryColor, secondaryColor);
        } else if (object instanceof com.valvonex.bitmapview.client.esvg.FontStyle) {
          drawText(g, svg, t, rect, (com.valvonex.bitmapview.client.esvg.FontStyle)object, secondaryColor);
        } else if (object instanceof com.valvonex.bitmapview.client.esvg.OneupGroup) {
          com.valvonex.bitmapview.client.esvg.OneupGroup group = (com.valvonex.bitmapview.client.esvg.OneupGroup)object;
          Enumeration oneupIterator = group.children.elements();
          while (oneupIterator.hasMoreElements()) {
            com.valvonex.bitmapview.client.esvg.OneupLayer oneupLayer = (com.valvonex.bitmapview.client.esvg.OneupLayer) oneupIterator.nextElement();

            if (!oneupLayer.classGroup.visible) {
              continue;
            }

            Enumeration oneupElementIterator = oneupLayer.children.elements();
            while (oneupElementIterator.hasMoreElements()) {
              Object child = oneupElementIterator.nextElement();
              if (child instanceof com.valvonex.bitmapview.client.esvg.PathElement) {
                com.valvonex.bitmapview.client.esvg.PathElement element = (com.valvonex.bitmapview.client.esvg.PathElement)child;

                paintAnnotationShape(g, svg, t, rect, element, primaryColor, secondaryColor);
              } else if (child instanceof com.valvonex.bitmapview.client.esvg.FontStyle) {
                drawText(g, svg, t, rect, (com.valvonex.bitmapview.client.esvg.FontStyle)child, secondaryColor);
              }
            }
          }
        } // else if - oneup
      }
    } // while - layerIterator.hasMoreElements()

    if (document.selectionState.showOneupLabels) {
      // Scan for one-ups
      layerIterator = svg.children.elements();
      while (layerIterator.hasMoreElements()) {
        com.valvonex.bitmapview.client.esvg.Layer l = (com.valvonex.bitmapview.client.esvg.Layer)layerIterator.nextElement();

        if (!l.visible) {
          continue;
        }

        Enumeration pathIterator = l.children.elements();
        while (pathIterator.hasMoreElements()) {
          Object object = pathIterator.nextElement();
          
          if (object instanceof com.valvonex.bitmapview.client.esvg.OneupGroup) {
            com.valvonex.bitmapview.client.esvg.OneupGroup group = (com.valvonex.bitmapview.client.esvg.OneupGroup)object;
			double maxFontSize = 36;
            // Paint caption text
            // To center it we should determine its size first
            String text = group.getName();

            // Convert
            Rectangle2D oneupRect = group.getBounds();
            Point2D center = new Point2D.Double(oneupRect.getCenterX(), oneupRect.getCenterY());
            Point2D topLeft = new Point2D.Double(oneupRect.getMinX(), oneupRect.getMinY());
            Point2D bottomRight = new Point2D.Double(oneupRect.getMaxX(), oneupRect.getMaxY());

            topLeft = t.transform(topLeft, null);
            bottomRight = t.transform(bottomRight, null);

            oneupRect = new Rectangle2D.Double(Math.min(topLeft.getX(), bottomRight.getX()), Math.min(topLeft.getY(), bottomRight.getY()),
                                           Math.abs(bottomRight.getX() - topLeft.getX()), Math.abs(bottomRight.getY() - topLeft.getY()));

            center = t.transform(center, center); 

            g.setColor(primaryColor != null ? primaryColor : Color.blue);

            // Calculate a font size that fits the one-up area
            for (int i = 0; i != 10; ++i) {
              int fontSize = (int) Math.round(maxFontSize * region.resX);
              
              Font font = new Font("SansSerif", Font.ITALIC, fontSize);
              FontMetrics fontMetrics = g.getFontMetrics(font);
              Rectangle2D bounds = fontMetrics.getStringBounds(text, g);

              if (bounds.getHeight() < 8) {   // text is too small
                if ((bounds.getWidth() * 1.5 < oneupRect.getWidth()) && (bounds.getHeight() * 1.5 < oneupRect.getHeight())) {
                  // Expand font
                  maxFontSize *= 1.5;
                  continue;
                }

                break;
              }

              if (bounds.getWidth() > oneupRect.getWidth() || bounds.getHeight() > oneupRect.getHeight()) { // too big
                // Shrink font
                maxFontSize /= 1.5;
                continue;
              }

              g.setFont(font);
              g.drawString(text, (float)center.getX() - (float)bounds.getWidth() / 2, (float)center.getY() - (float)bounds.getHeight() / 2);
              break;
            }
          }
        }
      }
    }

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextAntiAliasing);
    g.setColor(c);
  }

  private void drawSelectionBox(Graphics2D g, AffineTransform t, Color c, DoubleRect box) {
    if (box == null) {
        return;
    }

    Point2D topLeft = t.transform(box.min, null);
    Point2D bottomRight = t.transform(box.max, null);

    Point p1 = new Point((int) Math.round(topLeft.getX()), (int) Math.round(topLeft.getY()));
    Point p2 = new Point((int) Math.round(bottomRight.getX()), (int) Math.round(bottomRight.getY()));

    // Clip
    PointRect vis = new PointRect(this.getVisibleRect());
    p1.x = Math.max(vis.topLeft.x - 1, Math.min(p1.x, vis.bottomRight.x + 1));
    p1.y = Math.max(vis.topLeft.y - 1, Math.min(p1.y, vis.bottomRight.y + 1));

    p2.x = Math.max(vis.topLeft.x - 1, Math.min(p2.x, vis.bottomRight.x + 1));
    p2.y = Math.max(vis.topLeft.y - 1, Math.min(p2.y, vis.bottomRight.y + 1));

    Color oldColor = g.getColor();
    Object oldAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Stroke oldStroke = g.getStroke();

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setColor(c);

    float dashpattern[] = {10.0f, 3.0f, 3.0f, 3.0f};
    g.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, dashpattern, 0));

    // box border
    g.drawLine(p1.x, p1.y, p1.x, p2.y);
    g.drawLine(p1.x, p2.y, p2.x, p2.y);
    g.drawLine(p2.x, p2.y, p2.x, p1.y);
    g.drawLine(p2.x, p1.y, p1.x, p1.y);

    g.setColor(oldColor);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
    g.setStroke(oldStroke);
  }

    private void paintHandles(Graphics2D g) {
        if (viewState == null || viewState.region == null)
            return;

        ViewState2 vs = viewState;
        ImageRegion currentRegion = vs.region;

        AffineTransform t = vs.buildTransform((AffineTransform)null);
        
        switch (currentRegion.displayMode) {
        case 0:
        case 5:
        case 9:
        case 10:
            drawSelectionBox(g, t, vs.primaryColor, document.selection.getSelectionBox());

            if (currentRegion.displayMode == 9 && viewState.displayMode != 0) {
                drawSelectionBox(g, t, vs.secondaryColor != null ? vs.secondaryColor : vs.primaryColor, document.selection.getCropRect());
                return;
            }
            break;

        case 1:
        case 11:
            // crop box only
            drawSelectionBox(g, t, vs.secondaryColor != null ? vs.secondaryColor : vs.primaryColor, document.selection.getCropRect());
            return;

        default:
            drawSelectionBox(g, t, vs.primaryColor, document.selection.getSelectionBox());
            drawSelectionBox(g, t, vs.secondaryColor != null ? vs.secondaryColor : vs.primaryColor, document.selection.getCropRect());
            break;
        }
    }

  private static void drawCrosshair(Graphics2D g, AffineTransform t, Color c) {
    Rectangle2D vis = g.getClip().getBounds2D();
    Point2D centerLoc = t.transform(new Point2D.Double(0, 0), null);

    Color oldColor = g.getColor();
    Object oldAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Stroke oldStroke = g.getStroke();

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    Color defaultColor = new Color(0.0f, 0.5f, 1.0f);
    g.setColor(c != null ? c : defaultColor);

    float dashpattern[] = {10.0f, 3.0f, 3.0f, 3.0f};
    g.setStroke(new java.awt.BasicStroke(1, java.awt.BasicStroke.CAP_SQUARE, java.awt.BasicStroke.JOIN_MITER, 10, dashpattern, 0));

    g.drawLine((int) Math.round(centerLoc.getX()), (int) Math.round(vis.getMinY()), (int) Math.round(centerLoc.getX()), (int) Math.round(vis.getMaxY()));
    g.drawLine((int) Math.round(vis.getMinX()), (int) Math.round(centerLoc.getY()), (int) Math.round(vis.getMaxX()), (int) Math.round(centerLoc.getY()));

    g.setColor(oldColor);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
    g.setStroke(oldStroke);
  }

  private static void drawRectOutline(Graphics2D g, AffineTransform t, Color c, Rectangle2D area) {
    Color oldColor = g.getColor();
    Object oldAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Stroke oldStroke = g.getStroke();

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

    Color defaultColor = new Color(0.0f, 0.5f, 1.0f);
    g.setColor(c != null ? c : defaultColor);

    float dashpattern[] = {10.0f, 3.0f, 3.0f, 3.0f};
    g.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, dashpattern, 0));

    Point2D topLeft = new Point2D.Double(area.getMinX(), area.getMinY());
    Point2D bottomRight = new Point2D.Double(area.getMaxX(), area.getMaxY());

    topLeft = t.transform(topLeft, topLeft);
    bottomRight = t.transform(bottomRight, bottomRight);

    g.drawLine((int) Math.round(topLeft.getX()), (int) Math.round(topLeft.getY()), (int) Math.round(topLeft.getX()), (int) Math.round(bottomRight.getY()));
    g.drawLine((int) Math.round(topLeft.getX()), (int) Math.round(bottomRight.getY()), (int) Math.round(bottomRight.getX()), (int) Math.round(bottomRight.getY()));
    g.drawLine((int) Math.round(bottomRight.getX()), (int) Math.round(bottomRight.getY()), (int) Math.round(bottomRight.getX()), (int) Math.round(topLeft.getY()));
    g.drawLine((int) Math.round(bottomRight.getX()), (int) Math.round(topLeft.getY()), (int) Math.round(topLeft.getX()), (int) Math.round(topLeft.getY()));

    g.setColor(oldColor);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
    g.setStroke(oldStroke);
  }

  private void drawText(Graphics2D g, com.valvonex.bitmapview.client.esvg.SvgDocument svg, AffineTransform t, Rectangle2D visible, com.valvonex.bitmapview.client.esvg.FontStyle fontStyle, Color textColor) {
    if (viewState == null || viewState.region == null)
      return;

    ViewState2 vs = viewState;
    ImageRegion currentRegion = vs.region;

    switch (fontStyle.style) {
    case -1:
        if (document.selectionState.hasSelection()) {
          return;
        }
        break;
    case 1:
        if (!document.selectionState.hasSelection()) {
          return;
        }
        break;
    case 2:
        if (!document.selectionState.isDraggable()) {
          return;
        }
        break;
    default:
        break;
    }

    Color oldColor = null;
    if (fontStyle.fillType != null) {
      if (svg.applyStyle(fontStyle.fillType, g, textColor) == -1) {
        return;
      }
    } else if (fontStyle.fillColor != null) {
      oldColor = g.getColor();
      g.setColor(textColor != null ? textColor : fontStyle.fillColor);
    }

    int fontSize = (int) Math.round(fontStyle.fontSize * currentRegion.resX);
    if (fontSize < 2) {
      return;
    }
    
    Font font = new Font(fontStyle.fontFamily, fontStyle.fontStyle, fontSize);
    // verify font name
    String fontFamily = font.getFamily();

    if (!fontFamily.equalsIgnoreCase(fontStyle.fontFamily)) {
        // fall back to a logical font
        fontStyle.fontFamily = fontStyle.serifType.equals("monospace") ? "Monospaced" : (fontStyle.serifType.equals("serif") ? "Serif" : "SansSerif");
        font = new Font(fontStyle.fontFamily, fontStyle.fontStyle, fontSize);
        font.getFamily();
    }

    AffineTransform d = (AffineTransform)t.clone();
    d.rotate(-fontStyle.rotation, 0.0, 0.0);   // Should not move the point when rotating

    boolean xFlip = vs.isFlipped() != document.selection.getViewFlip();

    int reverseRotation = vs.rotationSteps - document.selection.getViewRotation();

    if (vs.isFlipped()) {
        // transposing xy
        if ((vs.rotationSteps & 1) > 0) {
            reverseRotation += 2;
        }

        if ((document.selection.getViewRotation() & 1) > 0) {
            reverseRotation += 2;
        }
    } 

    AffineTransform rotateInstance = AffineTransform.getRotateInstance((reverseRotation % 4 * Math.PI / 2) + (xFlip ? -fontStyle.rotation : fontStyle.rotation));

    FontMetrics fontMetrics = g.getFontMetrics(font);

    // draw each text segments
    for (java.util.Enumeration iterator = fontStyle.children.elements(); iterator.hasMoreElements(); ) {
      com.valvonex.bitmapview.client.esvg.TextPosition position = (com.valvonex.bitmapview.client.esvg.TextPosition)iterator.nextElement();

      if (!visible.intersects(position.bounds.getMinX(), position.bounds.getMinY(), position.bounds.getWidth(), position.bounds.getHeight())) {
          continue;
      }

      // calculate actual length
      double b = position.textLength * currentRegion.resX;
      if (b < 10000 && b > 1) {
        String text = position.fragments.elementAt(0).toString();
        if (dirty && font.canDisplayUpTo(text) >= 0) {
          // report the missing glyphs once
          dirty = false;
          SwingUtilities.invokeLater(new FontErrorDialog(this));
        }

        g.setFont(font);
        
        double realTextLength = fontMetrics.stringWidth(text);
        double stretch = b / realTextLength;
        if (Log.enabled) {
          Log.log("Font strectch is " + stretch);
        }						
		
        AffineTransform rt = rotateInstance;
        if (stretch != 1.0) {
          rt = (AffineTransform) rt.clone();
          rt.scale(stretch, 1.0);
        }

      	AffineTransform oldTransform = g.getTransform();
        g.transform(rt);
        Point2D startCoord = position.position;
        // we need to convert back, because real transform is already set up 
        startCoord = d.transform(startCoord, null);
        
        if (xFlip) {
          Point2D.Double dd = new Point2D.Double(position.baseLength * currentRegion.resX, 0);
          rotateInstance.transform(dd, dd);

          startCoord = new Point2D.Double(startCoord.getX() - dd.getX(), startCoord.getY() - dd.getY());
        }

        try {
            startCoord = rt.createInverse().transform(startCoord, null);
        } catch(Throwable t2) {
            t2.printStackTrace();
        }

        if (Log.enabled) {
            Log.log("Start text: " + position.fragments.elementAt(0).toString() + " at " + startCoord.getX() + ";" + startCoord.getY());
        }

        g.drawString(position.fragments.elementAt(0).toString(), (float)startCoord.getX(), (float)startCoord.getY());
        if (Log.enabled) {
            Log.log("End text");
        }
        g.setTransform(oldTransform);
      }
    }

    if (oldColor != null) {
      g.setColor(oldColor);
    }
  }
}
