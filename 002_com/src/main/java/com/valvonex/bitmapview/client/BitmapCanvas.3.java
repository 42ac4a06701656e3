package com.valvonex.bitmapview.client;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.PointRect;
import com.valvonex.core.UiUtils;

/**
 * Component that displays the page bitmap together with its overlays.
 */
public class BitmapCanvas extends JComponent
{
  public static boolean showBoundaries = true;
  final boolean xorDrawing = !MainApplet.runningAsApplication || !MainApplet.isMac();

  String label;

  private static final int ANNOTATING = 3;
  private static final int WAITING_DATA_ACTION = 9;
  JDesktopPane desktop = null;
  /**
   * The posX offset of the bitmap (where to start drawing it)
   */
  int originX;
  /**
   * The posY offset of the bitmap (where to start drawing it)
   */
  int originY;
  private static int handleSize2 = 15;
  public UserSettings settings;
  int mode;
  ImageRegion selection = null;
  boolean showRulers = false;
  long highlightUntil = 0;
  boolean clickPending = false;
  long flashUntil = 0;

  SelectionOutline startHandle = new SelectionOutline(this);
  SelectionOutline endHandle = new SelectionOutline(this);
  ViewState2 viewState = new ViewState2(this);
  Stroke2 cropPoint = new Stroke2(0);
  Stroke2 marqueeTool = new Stroke2(1);
  Stroke2 closeTask = new Stroke2(4);
  Stroke2 activeSelection = new Stroke2(2);

  Thread worker = null;

  boolean blinkOn = false;

  PageViewer document = null;

  boolean repaintPending = false;

  Integer collaborationId = 0;

  private int hitTestSegment(DoubleRect segment, Point point)
  {
    if(viewState.currentRegion == null) return 0;
    if(isNear(segment.min, point)) return 32;
    if(isNear(segment.max, point)) return 64;
    // Check whether click is on object.
    Point2D.Double pagePixel = viewState.toPage(point);
    double distX = 3.0 / viewState.currentRegion.resX;
    double distY = 3.0 / viewState.currentRegion.resY;
    DoubleRect bb = DoubleRect.copyOf(segment);
    bb.normalize();
    bb.setRect(bb.min.x - distX, bb.min.y - distY, bb.getWidth() + 2 * distX, bb.getHeight() + 2 * distY);
    if(bb.contains(pagePixel))
    {
      double dist = Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, segment.min.x, segment.min.y, segment.max.x, segment.max.y, true);
      if(dist < Math.min(distX, distY)) return 256;
    }
    return 0;
  }

  /**
   * Returns 512 if a click at the given screen point lies on one of the segments
   * of the polyline, otherwise 0.
   */
  private int hitTestPolyline(DoubleRect segment, Vector polyline, Point point)
  {
    if(viewState.currentRegion == null || polyline == null) return 0;
    int hitCode = 0;
    // Check whether click is on object.
    Point2D.Double pagePixel = viewState.toPage(point);
    double distX = 3.0 / viewState.currentRegion.resX;
    double distY = 3.0 / viewState.currentRegion.resY;
    DoubleRect bb = DoubleRect.copyOf(segment);
    bb.normalize();
    bb.setRect(bb.min.x - distX, bb.min.y - distY, bb.getWidth() + 2 * distX, bb.getHeight() + 2 * distY);
    if(bb.contains(pagePixel))
    {
      PolylineIterator itr = new PolylineIterator(polyline);
      while(itr.hasNext())
      {
        segment = itr.next();
        if(segment == null) continue;
        Point2D.Double start = segment.min;
        Point2D.Double end = segment.max;
        double dist = Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, start.x, start.y, end.x, end.y, true);
        if(dist < Math.min(distX, distY)) return 512;
      }
    }
    return hitCode;
  }

  /**
   * Returns a code for the edges of the given rectangle that lie near the
   * given screen point.
   */
  private int hitTestHandles(DoubleRect segment, Point point)
  {
    if(viewState.currentRegion == null) return 0;
    Point2D.Double pagePixel = viewState.toPage(point);
    double diffX = 3.0 / viewState.currentRegion.resX;
    double diffY = 3.0 / viewState.currentRegion.resY;
    int hitCode = 0;
    // Handle clicks above or below rect on edge
    if(segment.min.x - diffX <= pagePixel.x && segment.max.x + diffX > pagePixel.x)
    {
      if(Math.abs(segment.min.y - pagePixel.y) <= diffY)
        hitCode += 2;
      else if(Math.abs(segment.max.y - pagePixel.y) <= diffY)
        hitCode += 4;
    }
    if(segment.min.y - diffY <= pagePixel.y && segment.max.y + diffY > pagePixel.y)
    {// Handle clicks left or right of rect
      if(Math.abs(segment.min.x - pagePixel.x) <= diffX)
        hitCode += 8;
      else if(Math.abs(segment.max.x - pagePixel.x) <= diffX)
        hitCode += 16;
    }
    return hitCode;
  }

  /**
   * Returns the distance from the given point to the given location.
   */
  private static double distance(Point2D.Double ptt, double posX, double posY) {
    return Math.sqrt((ptt.x - posX) * (ptt.x - posX) + (ptt.y - posY) * (ptt.y - posY));
  }

  /**
   * Returns the sum of the distances from the given two points to the given location.
   */
  private double focalDistanceSum(Point2D.Double pt1, Point2D.Double pt2, double posX, double posY) {
    return distance(pt1, posX, posY) + distance(pt2, posX, posY);
  }

  /**
   * Returns a hit code for a click at the given screen point on the outline of the
   * ellipse inscribed in the given rectangle, or 0 if there is no hit.
   */
  private int hitTestEllipse(DoubleRect segment, Point point)
  {
    if(viewState.currentRegion == null) return 0;
    Point2D.Double pagePixel = viewState.toPage(point);
    double distX = 3.0 / viewState.currentRegion.resX;
    double distY = 3.0 / viewState.currentRegion.resY;
    int hitCode = 0;
    {
      DoubleRect bb = DoubleRect.copyOf(segment);
      bb.normalize();
      bb.setRect(bb.min.x - distX, bb.min.y - distY, bb.getWidth() + 2 * distX, bb.getHeight() + 2 * distY);
      if(bb.contains(pagePixel))
      {
        double a = segment.getWidth() / 2;
        double b = segment.getHeight() / 2;
        Point2D.Double fs1 = new Point2D.Double();
        Point2D.Double fs2 = new Point2D.Double();
        Point2D.Double center = new Point2D.Double((segment.max.x + segment.min.x) / 2, (segment.max.y + segment.min.y) / 2);
        if(a == b)
        {
          fs1.setLocation(center);
          fs2.setLocation(center);
        }
        else
        {
          boolean hor = a > b;
          if(!hor)
          {
            double c = a;
            a = b;
            b = c;
          }
          double disttoFS;
          double edist;
          double f = Math.sqrt((a * a) - (b * b));  // Calculate focal distance
          if(hor)      // Foci lie on the major axis
          {
            fs1.setLocation(center.x + f, center.y);
            fs2.setLocation(center.x - f, center.y);
            disttoFS = focalDistanceSum(fs1, fs2, center.x + a, center.y);
          }
          else
          {
            fs1.setLocation(center.x, center.y + f);
            fs2.setLocation(center.x, center.y - f);
            disttoFS = focalDistanceSum(fs1, fs2, center.x, center.y + a);
          }
          edist = focalDistanceSum(fs1, fs2, pagePixel.x, pagePixel.y);
          if((Math.abs(disttoFS - edist) < (2 * Math.min(distX, distY))))
          {    // click is close to the outline
            double xr = hor ? a : b;
            double yr = hor ? b : a;
            double cri = 4 * Math.min(distX, distY);
            if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x - xr, center.y - yr, true) < cri)
              hitCode = 10;
            else if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x + xr, center.y - yr, true) < cri)
              hitCode = 18;
            else if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x - xr, center.y + yr, true) < cri)
              hitCode = 12;
            else if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x + xr, center.y + yr, true) < cri)
              hitCode = 20;
            else if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x, center.y - yr, true) < cri)
              hitCode = 2;
            else if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x + xr, center.y, true) < cri)
              hitCode = 16;
            else if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x, center.y + yr, true) < cri)
              hitCode = 4;
            else if(Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, center.x, center.y, center.x - xr, center.y, true) < cri)
              hitCode = 8;
            else
              hitCode = 512;
          }
        }
      }
    }
    return hitCode;
  }

    /**
     * Returns the hit code of the given annotation at the given screen point;
     * 128 if the annotation is hit but cannot be edited.
     */
  private int hitTestItem(Annotation item, Point point)
  {
    if(item == null) return 0;
    if(item.kind == 2)
    {
      PointRect rect = viewState.toScreenRect(item.getBounds());
      rect.bottomRight.x += 24;
      rect.bottomRight.y += 19;
      if(rect.contains(point))
      {
        if(item.isEditable())
          return 1;
        else
          return 128;
      }
      return 0;
    }
    else if(item.kind == 4)
    {
      int hitCode = hitTestEllipse(item.getBounds(), point);
      if(hitCode != 0 && !item.isEditable())
        return 128;
      return hitCode;
    }
    else if(item.kind == 0 || item.kind == 6)
    {
      int hitCode = hitTestHandles(item.getBounds(), point);
      if(hitCode != 0 && !item.isEditable())
        return 128;
      return hitCode;
    }
    else if(item.kind == 3)
    {
      int hitCode = hitTestPolyline(item.getBounds(), item.getPoints(), point);
      if(hitCode != 0 && !item.isEditable())
        return 128;
      return hitCode;
    }
    else if(item.kind == 1 || item.kind == 5)
    {
      int hitCode = hitTestSegment(item.getBounds(), point);
      if(hitCode != 0 && !item.isEditable())
        return 128;
      return hitCode;
    }
    return 0;
  }

  /**
   * Centers the view on the middle of the current region.
   */
  public final void centerOnSelection(boolean useRange)  throws MessageException, IOException, InterruptedException, URISyntaxException
  {
    if(document == null || viewState.currentRegion == null) return;
    ImageRegion tile = viewState.currentRegion;
    Point2D.Double c = new Point2D.Double(tile.posX + (tile.sizeX / 2.0),
                                          tile.posY + (tile.sizeY / 2.0));
    setZoomAt(viewState.toScreenPoint(c), 0, false, false);
  }

  private void startBlink()
  {
    if(!isVisible()) return;
    blinkOn = false;
    if(worker == null)
    {
      if(Log.enabled) Log.log("Blinkthread start");
      worker = new BlinkThread(this);
      synchronized(worker) { worker.start();}
    }
  }

  @Override
  public String getName()
  {
    if(mode == ANNOTATING)
      return "Navigator";
    else
      return "MainPane";
  }

  private void drawCropRect(Graphics2D g2, ViewState2 viewState)
  {
    Stroke2 cropRect = cropPoint;
    if(viewState.dirty && (cropRect.isCommitted() || mode == ANNOTATING))
    {
      g2.setPaintMode();
      g2.setColor(Color.white);
      PointRect rect;
      if(mode == ANNOTATING)
        rect = computeViewRect();
      else
        rect = this.viewState.toScreenRect(cropRect.bounds);
      rect.normalize();
      DoubleRect r = new DoubleRect(rect.topLeft.x, rect.topLeft.y, rect.bottomRight.x, rect.bottomRight.y);
      if(Log.enabled)
      {
        String mode = getName();
        Log.log("drawCropRect " + mode + ": Rect=" + r);
      }
      if(r.getWidth() >= 1 && r.getHeight() >= 1)
      {
        synchronized(startHandle)
        {
          startHandle.setOutline(r, viewState);
        }
        if(mode != ANNOTATING && mode != 21 && mode != 19 && mode != WAITING_DATA_ACTION)
        {
          startBlink();
        }
      }
    }
  }

  private void drawCropPoint(Graphics2D g2, ViewState2 viewState)
  {
    drawEllipse(g2, cropPoint.bounds);
  }

  private void drawEllipse(Graphics2D g2, DoubleRect rect)
  {
      DoubleRect bb = DoubleRect.copyOf(rect);
      bb.normalize();
      Point2D start = viewState.toScreenPoint(bb.min);
      Point2D end = viewState.toScreenPoint(bb.max);
      g2.drawOval((int)Math.round(start.getX()), (int)Math.round(start.getY()), (int)Math.round(end.getX() - start.getX()), (int)Math.round(end.getY() - start.getY()));
  }

  private void drawPathShapes(Graphics2D g2, ViewState2 viewState)
  {
    drawPolyline(g2, activeSelection.getPoints(), true);
  }

  private void drawPath(Graphics2D g2, ViewState2 viewState, boolean finish)
  {
    drawPolyline(g2, activeSelection.getPoints(), false);
  }

  private void drawPolyline(Graphics2D g2, Vector polyline, boolean fillPolygon)
  {
    if(polyline == null || polyline.size() < 2) return;
    PolylineIterator itr = new PolylineIterator(polyline);
    while(itr.hasNext())
    {
      DoubleRect r = itr.next();
      if(r == null) continue;
      Point2D start = viewState.toScreenPoint(r.min);
      Point2D end = viewState.toScreenPoint(r.max);
      if(fillPolygon)
        g2.fill(getVisibleArea(new Line2D.Double(start.getX(), start.getY(), end.getX(), end.getY()), true));
      else
        g2.drawLine((int)Math.round(start.getX()), (int)Math.round(start.getY()), (int)Math.round(end.getX()), (int)Math.round(end.getY()));
    }
  }

  private void drawRuler(Graphics2D g2, ViewState2 viewState)
  {
    Stroke2 ruler = marqueeTool;
    if(ruler.isCommitted() && !ruler.relative)
    {
      PointRect r = this.viewState.toScreenRect(ruler.bounds);
      if(Log.enabled) Log.log("Drawing dashed ruler line:" + r);
      g2.setColor(Color.black);
      if(xorDrawing) g2.setXORMode(Color.white);
      drawCrosshair(g2, r.topLeft);
      drawInfo(g2, r.topLeft, ruler.bounds.min, null, true, false);
      drawCrosshair(g2, r.bottomRight);
      drawInfo(g2, r.bottomRight, ruler.bounds.max, ruler.bounds, true, false);

      if(Math.abs(r.width()) > 1 || Math.abs(r.height()) > 1)
      {
        Line2D.Double line = new Line2D.Double(r.topLeft, r.bottomRight);
        synchronized(startHandle)
        {
          endHandle.setOutline(line, viewState);
        }
        startBlink();
      }
    }
  }

  /**
   * Shades the current region outside the band marked by the stroke
   * with a transparent grey.
   */
  private void drawGridShade(Graphics2D g2, ViewState2 viewState)
  {
    Stroke2 stroke = closeTask;
    if(stroke.isCommitted() && !stroke.relative)
    {
      PointRect r = this.viewState.toScreenRect(stroke.bounds);
      if(r.width() == 0 && r.height() == 0)
        return;
      g2.setPaintMode();

      PointRect canvas = viewState.toScreenRect(viewState.currentRegion.getRect());
      canvas.normalize();

      g2.setColor(new Color(0.9f, 0.9f, 0.9f, 0.7f));
      if(stroke.isWide() == viewState.isRotated())
      {
        int top = Math.min(r.topLeft.y, r.bottomRight.y);
        int bottom = Math.max(r.topLeft.y, r.bottomRight.y);
        g2.fillRect(canvas.topLeft.x, canvas.topLeft.y, canvas.width(), top - canvas.topLeft.y);
        g2.fillRect(canvas.topLeft.x, bottom, canvas.width(), canvas.bottomRight.y - bottom);
      }
      else
      {
        int left = Math.min(r.topLeft.x, r.bottomRight.x);
        int right = Math.max(r.topLeft.x, r.bottomRight.x);
        g2.fillRect(canvas.topLeft.x, canvas.topLeft.y, left - canvas.topLeft.x, canvas.height());
        g2.fillRect(right, canvas.topLeft.y, canvas.bottomRight.x - right, canvas.height());
      }
    }
  }

  public final void setHighlighted(boolean visible, boolean fillHighlight, boolean immediate)
  {
    if(visible)
    { // Hide again after 2 seconds
      highlightUntil = System.currentTimeMillis() + 2000;
      ViewportRepaintThread repaintThread = new ViewportRepaintThread(this);
      repaintThread.start();
    }
    if(showRulers == visible) return;
    showRulers = visible;
    if(immediate) repaint();
  }

  public final void flash(boolean fillHighlight, boolean visible, boolean immediate)
  {
    flashUntil = System.currentTimeMillis() + 2000;
    OverlayRepaintThread flashThread = new OverlayRepaintThread(this);
    flashThread.start();
    if(clickPending) return;
    clickPending = true;
    repaint();
  }

  private void drawScanArrow(Graphics2D g2, ViewState2 viewState)
  {
    Image image = UiUtils.loadIcon("fastscanarrow.png", this).getImage();
    int width = viewState.isRotated() ? image.getHeight(this) : image.getWidth(this);
    int height = viewState.isRotated() ? image.getWidth(this) : image.getHeight(this);
    int scale = 1;
    while(width > scale * getVisibleRect().width || height > scale * getVisibleRect().height) scale *= 2;
    width /= scale;
    height /= scale;
    if(width == 0 || height == 0) return;
    int x = (getVisibleRect().width - width) / 2;
    int y = (getVisibleRect().height - height) / 2;
    AffineTransform xf = new AffineTransform();
    double rx = 1.0 / scale;
    double ry = 1.0 / scale;
    double smallWidth = image.getWidth(this)*rx;
    double smallHeight = image.getHeight(this)*ry;
    xf.translate(x, y);
    AffineTransform orientation = null;
    switch(viewState.rotation)
    {
    case 0:
      if(viewState.isFlipped())
      { // Flip horizontally
        orientation = new AffineTransform(-1, 0, 0, 1, smallWidth, 0);
      }
      break;
    case 1:
      if(viewState.isFlipped())
      {
        orientation = new AffineTransform(0, 1, 1, 0, 0, 0);
      }
      else
      {
        orientation = new AffineTransform(0, 1, -1, 0, smallHeight, 0);
      }
      break;
    case 2:
      if(viewState.isFlipped())
      {
        orientation = new AffineTransform(1, 0, 0, -1, 0, smallHeight);
      }
      else
      {
        orientation = new AffineTransform(-1, 0, 0, -1, smallWidth, smallHeight);
      }
      break;
    case 3:
      if(viewState.isFlipped())
      {
        orientation = new AffineTransform(0, -1, -1, 0, smallHeight, smallWidth);
      }
      else
      {
        orientation = new AffineTransform(0, -1, 1, 0, 0, smallWidth);
      }
      break;
    }
    if(orientation != null) xf.concatenate(orientation);
    xf.scale(rx, ry);
    g2.drawImage(image, xf, this);
  }

  /**
   * Draws the resolution and zoom of the current view in the middle of the view.
   */
  private void drawResolutionLabel(Graphics2D g2, ViewState2 viewState)
  {
    if(viewState == null || viewState.currentRegion == null)
      return;
    int x = getVisibleRect().width / 2;
    int y = getVisibleRect().height / 2;
    MeasureUnits units = settings.sync;
    String text = "View res: " + units.formatResolutionValue(viewState.currentRegion.resX) + " " + units.getResolutionUnitLabel();
    if(viewState.cachedView.resX != 0)
    {
      if(viewState.cachedView.resX > viewState.currentRegion.resX)
        text += "; Zoom " + MeasureUnits.formatDecimal(viewState.cachedView.resX / viewState.currentRegion.resX, 3) + ":1";
      else
        text += "; Zoom 1:" + MeasureUnits.formatDecimal(viewState.currentRegion.resX / viewState.cachedView.resX, 3);
    }

    Font font = new Font("SansSerif", Font.BOLD, 16);
    g2.setFont(font);
    FontMetrics fm = g2.getFontMetrics(g2.getFont());
    int h = fm.stringWidth(text);
    x -= h / 2;
    y -= 8;
    g2.setColor(new Color(1f, 1f, 1f, 0.7f));
    g2.fillRect(x - 5, y - 5, h + 10, 10 + 16);
    g2.setColor(document.getPageColor());
    g2.drawString(text, x, y + 16);
  }

  private void drawSelection(Graphics g, ViewState2 viewState)
  {
    if(selection == null)
      return;
    ImageRegion tile = viewState.currentRegion;
    int width = viewState.isRotated() ? tile.getPixelHeight() : tile.getPixelWidth();
    int height = viewState.isRotated() ? tile.getPixelWidth() : tile.getPixelHeight();
    PointRect rect = viewState.toScreenRect(selection.getRect());
    rect.normalize();
    if(rect.bottomRight.x - rect.topLeft.x <= 3)
      rect.bottomRight.x = rect.topLeft.x + 3;
    if(rect.bottomRight.y - rect.topLeft.y <= 3)
      rect.bottomRight.y = rect.topLeft.y + 3;
    if(rect.topLeft.x < originX)
      rect.topLeft.x = originX;
    if(rect.topLeft.y < originY)
      rect.topLeft.y = originY;
    if(rect.bottomRight.x >= originX + width)
      rect.bottomRight.x = originX + width - 1;
    if(rect.bottomRight.y >= originY + height)
      rect.bottomRight.y = originY + height - 1;
    Color oldColor = g.getColor();
    g.setColor(Color.darkGray);
    g.drawRect(rect.topLeft.x + 1, rect.topLeft.y + 1, rect.width(), rect.height());
    g.setColor(Color.red);
    g.drawRect(rect.topLeft.x, rect.topLeft.y, rect.width(), rect.height());

    if(document.hasPreview())
    {
      Graphics2D g2 = (Graphics2D)g;
      Object previousAntiAliasingMode = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      // Draw lines from the selection corners to the bitmap corners
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.drawLine(rect.topLeft.x, rect.topLeft.y, originX, originY);
      g.drawLine(rect.bottomRight.x, rect.bottomRight.y, originX + width, originY + height - 1);
      g.drawLine(rect.topLeft.x, rect.bottomRight.y, originX, originY + height - 1);
      g.drawLine(rect.bottomRight.x, rect.topLeft.y, originX + width, originY);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntiAliasingMode);
    }
    g.setColor(oldColor);
  }

  public final void requestRepaint()
  {
    repaintPending = true;
  }
}
