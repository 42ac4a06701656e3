package com.valvonex.bitmapview.client;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.KeyEventHandler;
import com.valvonex.core.PointRect;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;

public class BitmapCanvas extends JComponent {

    public static boolean        enabled = true;

  /**
   * True to draw overlays in XOR mode with white; off only when running as an
   * application on a Mac.
   */
  final boolean xorDrawing =
    MainApplet.runningAsApplication == false || MainApplet.isMac() == false;

  String label;                          

  /**
   * Containing frame.
   */
  private Frame parentFrame;
  
  JDesktopPane desktop = null;
  private JDesktopPane modalDesktop = null;

  int originX, originY;
  
  /**
   * Current user settings.
   */
  public UserSettings settings;

   /**
   * Mouse mode.
   */
  int mode;
  int dragState = 0;
  int actionState = 0;
  int stampIndex = 0;

  boolean dragging;

  boolean busy2;

  boolean axisVisible;

  boolean busy3;

  boolean readOnly;

  boolean dirty2;

  ImageRegion selection = null;

  // True if annotations are hit-tested for the hover cursor.
  boolean backgroundEnabled;

  private boolean canSelect;
  private boolean canEdit;

  int defaultLevel;

  // Key bindings
  private HashMap keyBindings = new HashMap();
  private KeyBinding dispatcher = null;
  private MouseListener mouseHandler = null;
  private MouseMotionListener motionHandler = null;
  private ComponentListener resizeHandler = null;
  private KeyEventHandler keyDispatcher = null;

  SelectionOutline startHandle = new SelectionOutline(this);

  SelectionOutline endHandle = new SelectionOutline(this);

  ViewState2 viewState = new ViewState2(this);

  Stack history = new Stack();

  private ViewAdjuster documentListener = new ViewStateHandler(this);

  Stroke2 cropPoint = new Stroke2(0);

  Stroke2 marqueeTool = new Stroke2(1);

  Stroke2 closeTask = new Stroke2(4);

  Stroke2 activeSelection = new Stroke2(2);

  private static Cursor handCursor = null, cursorResizeN = null,
      cursorResizeS = null, cursorResizeE = null, crosshairCursor = null;
  private static Cursor handCursor2 = null, cursorResizeNW = null,
      crosshairCursor2 = null, cursorResizeSW = null, cursorRotate = null,
      cursorCrosshair = null;

  PageViewer document = null;

  /**
   * Requested size, or null.
   */
  Dimension size;
  
  boolean cursorOverride = false;

  boolean repaintPending = false;

  CollaborationThread collabWorker = null;

  
  /**
   * Draws or erases the dashed outline of a tool stroke over the bitmap, and
   * records whether it is shown.
   * 
   * @param selected
   *          True to show the outline, false to hide it.
   */
  final void paintOverlay(Graphics graphics, boolean selected, Stroke2 overlay)
  {
    if (!overlay.isCommitted())
    {
      return;
    }
    if (!viewState.dirty)
    {
      return;
    }
    synchronized (startHandle)
    {
      // Only draw when the shown state changes.
      if (selected != overlay.finished)
      {
        // Without XOR, hiding is done by repainting.
        if (!xorDrawing && !selected)
        {
          repaint();
          return;
        }
        graphics.setColor(Color.black);
        if (xorDrawing)
        {
          graphics.setXORMode(Color.white);
        }
        Graphics2D g2;
        Object aa, aa2;
        aa = (g2 = (Graphics2D) graphics)
            .getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        aa2 = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        Stroke stroke2 = g2.getStroke();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, xorDrawing
            ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            xorDrawing ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
                : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        float dashPattern[] =
        { 5, 5 };

        PointRect screenPos = viewState.toScreenRect(overlay.bounds);
        DoubleRect regionPos = overlay.bounds;

        if (overlay.isCircle())
        {
          if (overlay.relative)
          {
            drawCrosshair(graphics, screenPos.topLeft); // Draw crosshair at initial point.
            drawInfo(graphics, screenPos.topLeft, regionPos.min, null, false, false);
          }

          if (screenPos.width() != 0 || screenPos.height() != 0)
          {
            if (overlay.relative)
            {
              if (!overlay.isCopy())
              {
                drawCrosshair(graphics, screenPos.bottomRight); // Draw crosshair at current point.
              }
              drawInfo(graphics, screenPos.bottomRight, regionPos.max, regionPos, false, overlay.isCopy());
            }

            if (xorDrawing)
            {
              g2.fill(getVisibleArea(new Line2D.Double(screenPos.topLeft.x,
                  screenPos.topLeft.y, screenPos.bottomRight.x,
                  screenPos.bottomRight.y), true));
            }
            else
            {
              graphics.setColor(Color.white);
              g2.drawLine(screenPos.topLeft.x, screenPos.topLeft.y,
                  screenPos.bottomRight.x, screenPos.bottomRight.y);
              graphics.setColor(Color.black);
              g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                  BasicStroke.JOIN_MITER, (float) 10, dashPattern, 0));
              g2.drawLine(screenPos.topLeft.x, screenPos.topLeft.y,
                  screenPos.bottomRight.x, screenPos.bottomRight.y);
            }
          }
        }
        else if (overlay.isPolygon())
        {
          if (screenPos.width() != 0 || screenPos.height() != 0)
          {
            if (xorDrawing)
            {
              Line2D border1, border2;
              if (overlay.isWide() != viewState.isRotated())
              {
                border1 = new Line2D.Double(screenPos.topLeft.x, 0,
                    screenPos.topLeft.x, 100000);
                border2 = new Line2D.Double(
                    screenPos.bottomRight.x, 0, screenPos.bottomRight.x, 100000);
              }
              else
              {
                border1 =
                    new Line2D.Double(0, screenPos.topLeft.y, 100000,
                        screenPos.topLeft.y);
                border2 =
                    new Line2D.Double(0, screenPos.bottomRight.y, 100000,
                        screenPos.bottomRight.y);
              }
              g2.fill(getVisibleArea(border1, true));
              g2.fill(getVisibleArea(border2, true));
            }
            else
            {
              graphics.setColor(Color.white);
              if (overlay.isWide() != viewState.isRotated())
              {
                g2.drawLine(screenPos.topLeft.x, 0, screenPos.topLeft.x, 10000);
                g2.drawLine(screenPos.bottomRight.x, 0, screenPos.bottomRight.x, 10000);
              }
              else
              {
                g2.drawLine(0, screenPos.topLeft.y, 10000, screenPos.topLeft.y);
                g2.drawLine(0, screenPos.bottomRight.y, 10000, screenPos.bottomRight.y);
              }

              graphics.setColor(Color.black);
              g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                  BasicStroke.JOIN_MITER, (float) 10, dashPattern, 0));

              if (overlay.isWide() != viewState.isRotated())
              {
                g2.drawLine(screenPos.topLeft.x, 0, screenPos.topLeft.x, 10000);
                g2.drawLine(screenPos.bottomRight.x, 0, screenPos.bottomRight.x, 10000);
              }
              else
              {
                g2.drawLine(0, screenPos.topLeft.y, 10000, screenPos.topLeft.y);
                g2.drawLine(0, screenPos.bottomRight.y, 10000, screenPos.bottomRight.y);
              }
            }

            drawInfoBox(graphics, screenPos.bottomRight, regionPos.max, regionPos, false, false, overlay.isWide() ? 4 : 5, true);
          }
        }
        else if (overlay.isPolyline())
        {
          if (xorDrawing)
          {
            drawPathShapes(g2, viewState);
          }
          else
          {
            // Draw a white underlay first for legibility of dashes.
            graphics.setColor(Color.white);
            drawPath(g2, viewState, false);
            
            graphics.setColor(Color.black);
            g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
              BasicStroke.JOIN_MITER, (float) 10, dashPattern, 0));

            drawPath(g2, viewState, false);              
          }
        }
        else if (overlay.isText())
        {
          if (xorDrawing)
          {
            drawCropPoint(g2, viewState);
          }
          else
          {
            // Draw a white underlay first for legibility of dashes.
            graphics.setColor(Color.white);
            drawCropPoint(g2, viewState);
            
            graphics.setColor(Color.black);
            g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
              BasicStroke.JOIN_MITER, (float) 10, dashPattern, 0));

            drawCropPoint(g2, viewState);
          }
        }
        else
        {
          screenPos.normalize();       
          if (screenPos.width() != 0 && screenPos.height() != 0)
          {
            if (xorDrawing)
            {            
              g2.fill(getVisibleArea(new Rectangle(screenPos.topLeft.x, screenPos.topLeft.y, screenPos.width(), screenPos.height()), true));
            }
            else
            {
              graphics.setColor(Color.white);
              g2.drawRect(screenPos.topLeft.x, screenPos.topLeft.y, screenPos.width(), screenPos.height());
              graphics.setColor(Color.black);
              g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, (float) 10, dashPattern, 0));
              g2.drawRect(screenPos.topLeft.x, screenPos.topLeft.y, screenPos.width(), screenPos.height());
            }

            // In this action state, also draw the centre line along the longer side.
            if (actionState == 22)
            {
              if (xorDrawing)
              {
                Line2D line;
                if (screenPos.width() < screenPos.height())
                {
                  line = new Line2D.Double((screenPos.topLeft.x + screenPos.bottomRight.x) / 2, screenPos.topLeft.y, (screenPos.topLeft.x + screenPos.bottomRight.x) / 2, screenPos.bottomRight.y);
                }
                else
                {
                  line = new Line2D.Double(screenPos.topLeft.x, (screenPos.topLeft.y + screenPos.bottomRight.y) / 2, screenPos.bottomRight.x, (screenPos.topLeft.y + screenPos.bottomRight.y) / 2);
                }
                g2.fill(getVisibleArea(line, true));
              }
              else
              {
                  graphics.setColor(Color.white);
                  if (screenPos.width() < screenPos.height())
                  {
                    g2.drawLine((screenPos.topLeft.x + screenPos.bottomRight.x) / 2, screenPos.topLeft.y, (screenPos.topLeft.x + screenPos.bottomRight.x) / 2, screenPos.bottomRight.y);
                  }
                  else
                  {
                    g2.drawLine(screenPos.topLeft.x, (screenPos.topLeft.y + screenPos.bottomRight.y) / 2, screenPos.bottomRight.x, (screenPos.topLeft.y + screenPos.bottomRight.y) / 2);
                  }
                  graphics.setColor(Color.black);
                  g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER, (float) 10, dashPattern, 0));
                  if (screenPos.width() < screenPos.height())
                  {
                    g2.drawLine((screenPos.topLeft.x + screenPos.bottomRight.x) / 2, screenPos.topLeft.y, (screenPos.topLeft.x + screenPos.bottomRight.x) / 2, screenPos.bottomRight.y);
                  }
                  else
                  {
                    g2.drawLine(screenPos.topLeft.x, (screenPos.topLeft.y + screenPos.bottomRight.y) / 2, screenPos.bottomRight.x, (screenPos.topLeft.y + screenPos.bottomRight.y) / 2);
                  }
              }
            }
          }
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa2);
        g2.setStroke(stroke2);
        graphics.setPaintMode();
        overlay.finished = selected;
      }
    }
    if (MainApplet.isMac() && !selected)
    {
      repaint();
    }
  }
  
  /**
   * Installs the key event dispatcher when the platform supports it.
   */
  private void addKeyDispatcher()
  {
    if (com.valvonex.core.SystemInfo.isJava14)
    {
      if (com.valvonex.core.Log.enabled)
      {
        com.valvonex.core.Log.log("Adding key event dispatcher");
      }
      keyDispatcher = new ModifierKeyListener(this);
    }
  }
  
  /**
   * Removes the key event dispatcher, if any.
   */
  private void removeKeyDispatcher()
  {
    if (keyDispatcher != null)
    {
      if (com.valvonex.core.Log.enabled)
      {
        com.valvonex.core.Log.log("Removing key event dispatcher");
      }
      keyDispatcher.uninstall();
      keyDispatcher = null;
    }
  }

  /**
   * Finds the topmost annotation at the specified position.
   * 
   * @param p
   *          A screen position.
   * @return The first annotation hit at the position, or null if none.
   */
  private Annotation findShapeAt(Point p)
  {
    Annotation selectedTranscript = document.getSelectedAnnotation();
    if (canSelect && selectedTranscript == null)
    {
      return null;
    }
    Vector bounds =
      document.getAnnotations(true, true, true);

    for (Enumeration e = bounds.elements(); e.hasMoreElements();)
    {
      Annotation candidate = (Annotation) e.nextElement();
      if (canSelect && !candidate.isRelatedTo(selectedTranscript))
      {
        continue;
      }
      int hit = hitTestItem(candidate, p);
      if (hit != 0)
      {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Syncs the background flag with the document, and repaints if it changed.
   */
  private void toggleShowPages()
  {
    if (backgroundEnabled != document.showsBackground())
    {
      backgroundEnabled = !backgroundEnabled;
      repaint();
    }
  }

  /**
   * Updates cached boolean flags.
   */
  final void updateFlags()
  {
    boolean pages = document.isPageMode();
    boolean oldCanSelect = canSelect;
    canSelect = pages && settings.getBoolSetting(43, true);
    boolean oldCanEdit = canEdit;
    canEdit = canSelect || pages && settings.getBoolSetting(51, true);
    if (oldCanSelect != canSelect || oldCanEdit != canEdit)
    {
      repaint();
    }
  }

  /**
   * Tests whether the position is over the cropping stroke's handles.
   * 
   * @param p
   *          Screen position.
   * @return Handle flags, or zero if none.
   */
  private int hitTestDrag(Point p)
  {
    return hitTestHandles(cropPoint.bounds, p);
  }

  private int hitTestArrow(Point p)
  {
    return hitTestPolyline(activeSelection.bounds, activeSelection.getPoints(), p);
  }

  /**
   * Tests whether the position is over an end of the marquee.
   * 
   * @param p
   *          Screen position.
   * @return 32 for the start point, 64 for the end point, or zero.
   */
  private int hitTestMarquee(Point p)
  {
    if (isNear(marqueeTool.bounds.min, p))
    {
      return 32;
    }
    else if (isNear(marqueeTool.bounds.max, p))
    {
      return 64;
    }
    return 0;
  }

  /**
   * Gets adjustment flags if point is within a few pixels of an edge of the
   * line tool.
   * 
   * @param p
   *          Test point.
   * @return 8 or 16 for the left or right edge, 2 or 4 for the top or bottom
   *         edge, or zero.
   */
  final int hitTestLine(Point p)
  {
    int flags = 0;
    if (viewState.viewCopy == null)
    {
      return 0;
    }
    Point2D.Double pagePos = viewState.toPage(p);
    final double HIT_THRESHOLD_VERT = 3.0 / viewState.viewCopy.resX;
    final double HIT_THRESHOLD_HORIZ = 3.0 / viewState.viewCopy.resY;
    DoubleRect rect = closeTask.bounds;
    if (closeTask.isWide())
    {
      if (Math.abs(rect.min.x - pagePos.x) <= HIT_THRESHOLD_VERT)
      {
        flags = 8;
      }
      else if (Math.abs(rect.max.x - pagePos.x) <= HIT_THRESHOLD_VERT)
      {
        flags = 16;
      }
    }
    else
    {
      if (Math.abs(rect.min.y - pagePos.y) <= HIT_THRESHOLD_HORIZ)
      {
        flags = 2;
      }
      else if (Math.abs(rect.max.y - pagePos.y) <= HIT_THRESHOLD_HORIZ)
      {
        flags = 4;
      }
    }
    return flags;
  }

  /**
   * Asks the document to hide its annotations.
   */
  private void refreshDocument()
  {
    document.hideAnnotations();
  }

  /**
   * Gets cursor type for the specified position.
   * 
   * @param p
   *          The position relative to this component.
   * @return The cursor type for the current mode, or a handle cursor type if
   *         hovering over a handle.
   */
  final int getCursorType(Point p)
  {
    int cursorType = dragState != 0 ? dragState : mode;
    switch (cursorType)
    {
    case 0:
      return cursorType;
    case 3:
      if (selection != null)
      {
        return 3;
      }
      return 0;
    default:
      if (busy2)
      {
        cursorType = 5;
      }
      else if (dragging)
      {
        if (axisVisible)
        {
          cursorType = 5;
        }
        else if (!dirty2)
        {
          cursorType = 15;
        }
        else
        {
          cursorType = 1;
        }
      }
    }
    // Check for hovering over handles.
    if (cropPoint.isCommitted()
        && hitTestDrag(p) != 0)
    {
      return 13;
    }
    if (cursorType == 8 && !marqueeTool.relative)
    {
      if (hitTestMarquee(p) != 0)
      {
        return 12;
      }
    }
    if (cursorType == 25 && !closeTask.relative)
    {
      if (hitTestLine(p) != 0)
      {
        return 26;
      }
    }
    if (activeSelection.isCommitted() && hitTestArrow(p) != 0)
    {
      return 17;
    }
    if (backgroundEnabled && findShapeAt(p) != null)
    {
      return 11;
    }
    switch (cursorType)
    {
    case 1:
      if (busy3 | axisVisible | readOnly)
      {
        cursorType = 14;
      }
    }
    return cursorType;
  }

  public BitmapCanvas(UserSettings settings, PageViewer document, Frame frame,
      JDesktopPane desktop, JDesktopPane modalDesktop)
  {
    this(true, null, settings, document, frame, desktop, modalDesktop);
  }

  public BitmapCanvas(boolean interactive, Dimension size, UserSettings settings,
      PageViewer document, Frame frame, JDesktopPane desktop,
      JDesktopPane modalDesktop)
  {
    this.desktop = desktop;
    this.modalDesktop = modalDesktop;
    this.parentFrame = frame;
    this.document = document;
    this.settings = settings;
    this.size = size;
    
    if ((!interactive || this instanceof EditablePane) && document != null)
    {
      viewState.viewCopy = viewState.getView().copy(null);
      viewState.viewCopy.resX = viewState.viewCopy.sizeX == 0.0 ? 0.0 : 120.0 / viewState.viewCopy.sizeX;
      viewState.viewCopy.resY = viewState.viewCopy.resX;
      viewState.viewCopy.virtualFrameBuffer = document.frameBuffer;
    }
    if (interactive && com.valvonex.core.SystemInfo.isJava14)
    {
      if (com.valvonex.core.Log.enabled)
      {
        com.valvonex.core.Log.log("Adding key event dispatcher");
      }
      keyDispatcher = new ModifierKeyListener(this);
    }

    if (document != null)
    {
      viewState.loadFrom(document);
    }
    
    backgroundEnabled = document.showsBackground();

    updateFlags();
    
    if (handCursor == null) {
      handCursor = com.valvonex.core.UiUtils.createCursor(
          com.valvonex.core.UiUtils.cursorHeight == 48 ? "cursorzoomin24.gif"
              : com.valvonex.core.UiUtils.cursorHeight == 32 ? "cursorzoomin.gif"
                  : "cursorzoomin16.gif",
          new Point(6, 6), com.valvonex.core.Messages.getMessage("ZoomInCursor"), this);
    }
    if (cursorResizeN == null)
    {
      cursorResizeN = com.valvonex.core.UiUtils.createCursor(
          com.valvonex.core.UiUtils.cursorHeight == 48 ? "cursorzoomout24.gif"
              : com.valvonex.core.UiUtils.cursorHeight == 32 ? "cursorzoomout.gif"
                  : "cursorzoomout16.gif",
          new Point(6, 6), com.valvonex.core.Messages.getMessage("ZoomOutCursor"), this);
    }
    if (cursorResizeS == null)
    {
      cursorResizeS = com.valvonex.core.UiUtils.createCursor("cursornone.gif",
          new Point(6, 6), com.valvonex.core.Messages.getMessage("LineCursor"), this);
    }
    if (handCursor2 == null)
    {
      handCursor2 = com.valvonex.core.UiUtils.createCursor(
          com.valvonex.core.UiUtils.cursorHeight == 48 ? "cursorhand24.gif"
              : com.valvonex.core.UiUtils.cursorHeight == 32 ? "cursorhand.gif"
                  : "cursorhand16.gif",
          new Point(6, 6), com.valvonex.core.Messages.getMessage("DragCursor"), this);
    }
    
    if (cursorResizeE == null)
    {
      cursorResizeE = new Cursor(Cursor.CROSSHAIR_CURSOR);
    }
    if (crosshairCursor == null)
    {
      crosshairCursor = new Cursor(Cursor.WAIT_CURSOR);
    }

    cursorResizeNW = cursorResizeE;
    crosshairCursor2 = cursorResizeE;
    cursorRotate = cursorResizeE;
    cursorResizeSW = cursorResizeE;
    cursorCrosshair = cursorResizeE;
    
    if (interactive)
    {
      defaultLevel = settings.getOrPutInt(16, 1);
  
      setMode(settings.getDisplayMode());
  
      ScaleChangeCallback bothListener = new ScaleChangeCallback(this);
      keyBindings.put(105, settings.addListener(
          105, bothListener));
  
      HighlightCallback redrawListener = new HighlightCallback(this);
      keyBindings.put(16, settings.addListener(
          16, redrawListener));
      
      keyBindings.put(17, settings.addListener(
          17, new RepaintOnModeCallback(this)));
      keyBindings.put(25, settings.addListener(
          25, new RepaintOnModeAltCallback(this)));
      keyBindings.put(111, settings.addListener(
          111, new RepaintCallback2(this)));
  
      keyBindings.put(65, settings.addListener(
          65, new ImageRepaintListener(this)));
      
      dispatcher = settings.sync.addListener(new ViewRepaintListener(this));
    }
    else
    {
      setMode(0);
    }
    
    // Set up mouse handling.
    mouseHandler = new EditorMouseAdapter(this, document);
    if (com.valvonex.core.Log.enabled)
    {
      com.valvonex.core.Log.log("Adding mouse listener");
    }
    addMouseListener(mouseHandler);

    // Set up mouse motion handling.
    motionHandler = new BitmapMouseHandler(this);
    if (com.valvonex.core.Log.enabled)
    {
      com.valvonex.core.Log.log("Adding mouse motion listener");
    }
    addMouseMotionListener(motionHandler);

    resizeHandler = new ComponentVisibilityHandler(this);
    if (com.valvonex.core.Log.enabled)
    {
      com.valvonex.core.Log.log("Adding component listener");
    }
    addComponentListener(resizeHandler);

    if (document != null)
    {
      document.addViewAdjuster(documentListener);

      updateCursor(null);
    }
    
    RepaintCallback listener = new RepaintCallback(this);
    keyBindings.put(107, settings.addListener(
        107, listener));
    if (settings.smoothScroll)
    {
      keyBindings.put(49, settings.addListener(
          49, listener));
      keyBindings.put(48, settings.addListener(
          48, listener));
      keyBindings.put(45, settings.addListener(
          45, listener));
    }
    LayoutCallback layoutListener = new LayoutCallback(this);
    keyBindings.put(43, settings.addListener(
        43, layoutListener));
    keyBindings.put(51, settings.addListener(
        51, layoutListener));
    keyBindings.put(40, settings.addListener(
        40, layoutListener));
  }
  
  /**
   * Applies the position, resolution and size of a region to a copy of the
   * view state, and sets that copy as the new view state.
   * 
   * @param imageRegion
   *          The new region.
   */
  void applyPageState(ImageRegion imageRegion)
  throws com.valvonex.core.MessageException, IOException, InterruptedException, URISyntaxException
  {
    ViewState2 state = viewState;
    ViewState2 oldState = state.copy(null);
    ImageRegion p = imageRegion.copy(null);
    oldState.viewCopy.posX = p.posX;
    oldState.viewCopy.posY = p.posY;
    oldState.viewCopy.resX = p.resX;
    oldState.viewCopy.resY = p.resY;
    oldState.viewCopy.sizeX = p.sizeX;
    oldState.viewCopy.sizeY = p.sizeY;
    
    setViewState(oldState, true, true, false);
  }
  
  /**
   * Gets the selection rectangle.
   * 
   * @param visibleOnly
   *          If true, the cropping stroke is used even when not committed.
   * @return The selection rectangle, or null if none exists.
   */
  public final DoubleRect findSelection(boolean visibleOnly)
  {
    return findSelectionAt(visibleOnly, 0);
  }

  /**
   * Gets the cropping stroke's bounds if it is committed or forced; else the
   * current layer's rectangle clipped to the view.
   * 
   * @param keepOnscreen
   *          If true, the cropping stroke is used even when not committed.
   * @param stopCondition
   *          Passed on to the cropping stroke.
   * @return The rectangle, or null if there is no current layer.
   */
  public final DoubleRect findSelectionAt(boolean keepOnscreen, int stopCondition)
  {
    if (cropPoint.isCommitted() || keepOnscreen)
    {
      return cropPoint.fitBounds(stopCondition, viewState.getView());
    }
    else
    {
      ImageRegion region;
      if ((region = getCurrentLayer()) == null)
      {
        return null;
      }
      DoubleRect result = region.getRect();
      return
        (DoubleRect) result.createIntersection(viewState.getView().getRect());
    }
  }

  /**
   * Gets the extent of the line tool along its axis.
   * 
   * @return The line length, or null if the line tool is not committed.
   */
  public final Point2D.Double getLineLength()
  {
    Stroke2 tool = closeTask;
    if (tool.isCommitted())
    {
      if (tool.isWide())
      {
        return new Point2D.Double(Math.abs(tool.bounds.getWidth()), 0);
      }
      return new Point2D.Double(0, Math.abs(tool.bounds.getHeight()));
    }
    return null;
  }

  /**
   * Clears the line tool.
   */
  public final void clearSelection()
  {
    placeTool(null, false);
  }

  /**
   * Replaces the line tool with one of the given extent, or clears it.
   * 
   * @param deltaValue
   *          The vector from min point to max point, in page units, or null
   *          to clear the tool.
   */
  public final void placeTool(Point2D deltaValue, boolean authoritative)
  {
    if (deltaValue == null)
    {
      closeTask = new Stroke2(4);
    }
    else if (mode == 25 && closeTask.isCommitted())
    {
      Stroke2 rotateHandle = new Stroke2(closeTask.bounds.min, 4); 
      rotateHandle.bounds.min.setLocation(Math.min(closeTask.bounds.min.x, closeTask.bounds.max.x), Math.min(closeTask.bounds.min.y, closeTask.bounds.max.y));
      rotateHandle.bounds.max.setLocation(rotateHandle.bounds.min.x + deltaValue.getX(), rotateHandle.bounds.min.y + deltaValue.getY());
      rotateHandle.markCommitted();
      rotateHandle.relative = false;
      rotateHandle.setLocked(authoritative);
      applyTertiaryOverlay(rotateHandle, false);
    }
    repaint();
  }

  /**
   * Gets the horizontal resolution of the current layer.
   * 
   * @return The resolution, or zero if there is no current layer.
   */
  public final double getZoomScale()
  {
    if (getCurrentLayer() == null)
    {
      return 0.0;
    }
    return getCurrentLayer().resX;
  }

  /**
   * Checks whether a page point lies within three pixels of a screen point.
   * 
   * @return True if it is within the hotspot.
   */
  private boolean isNear(Point2D test, Point origin)
  {
    Point point;
    if (Math.abs((point = viewState.toScreenPoint(test)).x - origin.x) <= 3
        && Math.abs(point.y - origin.y) <= 3)
    {
      return true;
    }
    return false;
  }
}
