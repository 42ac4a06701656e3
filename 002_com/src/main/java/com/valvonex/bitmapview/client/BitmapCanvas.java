/*
 * Abstract Swing canvas that shows a view of a document's bitmap and draws interactive overlays
 * and annotations on top of it. The view geometry lives in the OutlineStyle held in viewState.
 * Zoom, rotate and fit requests run through applyAction into setZoomAt, which edits a copy of that
 * state. setViewState then installs the copy, pushes the previous state onto the history stack and
 * asks the document's renderer for image data. goBack, goForward and their "All" variants move
 * states between the history and redo stacks, and changeState2 copies the restored state's
 * settings back into the document. Four Stroke2 overlays (crop, ruler, band and polyline) are
 * swapped through the apply*Overlay methods. Each swap hides the old overlay and shows the new one
 * with paintOverlay, while the hit tests turn screen points into page units with a three-pixel
 * tolerance and return bit codes for edges, ends and segments.
 */
package com.valvonex.bitmapview.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.KeyEventHandler;
import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.MessageException;
import com.valvonex.core.PointRect;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.Enumeration;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import com.valvonex.core.UiUtils;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import com.valvonex.bitmapview.client.esvg.PathElement;
import com.valvonex.bitmapview.client.esvg.Pen;
import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.bitmapview.client.esvg.TextLabel;

/**
 * Canvas component of the bitmap viewer.
 */
public abstract class BitmapCanvas extends JComponent {

    private static boolean busy = false;

    public static boolean enabled = true;

    /**
     * True unless the code runs as a standalone application on a Mac. When true, overlays are
     * drawn in XOR mode, so drawing the same shape a second time removes it. When false, overlays
     * are drawn as a white line under a dashed black line and are hidden by repainting.
     */
    final boolean xorDrawing = !MainApplet.runningAsApplication || !MainApplet.isMac();

    private FadeFilter fadeLevelOne = new FadeFilter(1);
    private FadeFilter fadeLevelThree = new FadeFilter(3);

    String label = null;

    /**
     * Kept as a raw Vector like the other collections in this class, so elements must be cast when
     * read.
     */
    Vector items = new Vector();

    Frame parentFrame = null;
    JDesktopPane desktop = null;
    private JDesktopPane modalDesktop = null;

    /**
     * Screen offset of the bitmap's top-left corner; drawSelection clamps the selection rectangle
     * to the bitmap area that starts here, and draws its corner lines to it.
     */
    int originX;

    int originY;

    private static int modeNone = -1;
    private static int modeIdle = 0;
    private static int modePan = 1;
    private static int modeZoom = 2;
    private static int modeFit = 3;
    private static int modeDraw = 5;
    private static int modeCenter = 6;
    private static int modeSelect = 7;
    private static int modeMeasure = 8;
    private static int modeDraw2 = 9;
    private static int modeErase = 10;
    private static int modeLine = 11;
    private static int modeRect = 12;
    private static int modeCrop = 13;
    private static int modePolygon = 14;
    private static int handleSize2 = 15;
    private static int modePick = 16;
    private static int modeCrop2 = 17;
    private static int modeFlip = 18;
    private static int modeSkew = 19;
    private static int modeWarp = 20;
    private static int modeMirror = 21;
    private static int modeBrush = 22;
    private static int modeEraser = 23;
    private static int modeStamp = 24;
    private static int modeGrid = 25;
    private static int modeMagnify = 26;

    /**
     * The order of this array matters: toToolIndex returns a mode's position in it, so mode 18
     * maps to index 1. isDrawingMode tests the same seven values as literals, so changing a
     * constant here means changing those literals too.
     */
    public static final int[] annotationTypes = {
            modeDraw2,
            modeFlip,
            modeErase,
            modePick,
            modeSkew,
            modeWarp,
            modeMirror,
    };

    private static int handleNone = 0;
    private static int handleTop = 1;
    private static int handleUnset = -1;
    private static int handleBottomLeft = 2;
    private static int handleBottomRight = 3;
    private static int handleTopLeft = 4;
    private static int handleTopRight = 5;
    private static int handleCenter = 6;
    private static int handleRotate = 16;

    static boolean dirty = true;

    private static final int gridStep = 1;
    private static final int gridSpacing = 1;

    private static final int defaultFontSize = 24;
    private static final int defaultMargin = 19;

    private int lastX, lastY, anchorX, anchorY, startX, pendingRequest, endX, endY, deltaX, deltaY;

    private int lastAction;

    private static int tileSize = 64;

    private static int handleSize = 5;

    private static int labelOffset = 11;

    public PreferenceStore settings;

    /**
     * The current tool mode. getCursorType falls back to it when dragState is zero, getName
     * reports "Navigator" when it equals ANNOTATING (3), and drawCropRect uses it to choose the
     * rectangle it outlines.
     */
    int mode;

    /**
     * When nonzero, getCursorType uses this value instead of mode.
     */
    int dragState = 0;
    /**
     * Secondary state of the current action. In paintOverlay, value 22 adds a centre line to
     * rectangle overlays. In paintMarkup, value 11 skips painting the selected editable
     * annotation.
     */
    int actionState = 0;
    int layerIndex = 0;

    Point2D.Double center = null;

    /**
     * Read only by getCursorType, together with busy2, axisVisible, busy3, readOnly and dirty2, to
     * choose the cursor for modes other than 0 and 3.
     */
    boolean dragging;

    boolean busy2;

    boolean axisVisible;

    boolean busy3;

    boolean readOnly;

    boolean dirty2;

    Point origin = new Point(0, 0);

    /**
     * When set, getViewSize measures this panel instead of the canvas itself.
     */
    CanvasScrollPanel imageSource = null;

    boolean autoFit = true;

    /**
     * Region drawn by drawSelection as a red rectangle. In mode 3, getCursorType returns cursor
     * type 3 only while this is non-null.
     */
    PageState selection = null;

    /**
     * Static icons, loaded the first time paintMarkup paints a comment annotation and then shared
     * by every instance.
     */
    private static ImageIcon backgroundIcon = null;
    private static ImageIcon commentSelectedIcon = null;

    /**
     * Mirrors document.showsBackground(). paintMarkup draws annotations only while it is set, and
     * getCursorType looks for an annotation under the mouse only while it is set. canSelect and
     * canEdit are recomputed by updateFlags.
     */
    boolean backgroundEnabled;
    boolean canSelect;
    boolean canEdit;

    boolean showGrid = false;

    boolean forceNew = true;

    /**
     * Toggled by setHighlighted; that method repaints only when the value actually changes.
     */
    boolean showRulers = false;

    /**
     * Time in milliseconds until which the highlight stays on; setHighlighted sets it to two
     * seconds after the call.
     */
    long highlightUntil = 0;

    /**
     * Set by flash so that repeated calls request only one repaint while the flag stays set.
     */
    boolean clickPending = false;

    long flashUntil = 0;

    /**
     * Detail level used by drawInfo. The interactive constructor reads it from setting 16, with a
     * default of 1, and drawInfoBox explains what each level shows.
     */
    int defaultLevel;

    int cursorState = 0;

    private HashMap valueMap = new HashMap();

    UnitsChangeListener dispatcher = null;

    /**
     * Last index passed to setZoomLevel and returned by getCurrentIndex; setViewState resets it to
     * 0 on each call.
     */
    private int currentLevel = 0;

    /**
     * Re-entry guard for fireRepaintListeners.
     */
    private boolean keyDown = false;

    MouseListener mouseHandler = null;
    MouseMotionListener motionHandler = null;

    ComponentListener resizeHandler = null;

    KeyEventHandler keyDispatcher = null;

    /**
     * setViewState sends a collaboration update only while this is null and showGrid is set.
     */
    OutlineStyle activeFigure = null;

    /**
     * Also used as the lock that paintOverlay, drawCropRect and drawRuler hold while drawing
     * overlays or setting handle outlines, so those steps do not interleave between threads.
     */
    ToolHandle startHandle = new ToolHandle(this);

    /**
     * Receives the ruler's line outline from drawRuler.
     */
    ToolHandle endHandle = new ToolHandle(this);

    long lastPaintTime;

    /**
     * Geometry and display settings of the current view. It is normally replaced with an edited
     * copy rather than changed in place, so states pushed onto history stay as they were.
     */
    OutlineStyle viewState = new OutlineStyle(this);

    /**
     * Earlier view states, pushed by setViewState when it is asked to save history; goBack pops
     * from here.
     */
    Stack history = new Stack();

    /**
     * States left by goBack or goBackAll. Any new state saved to history clears this stack.
     */
    Stack redoStack = new Stack();

    ViewCallback globalListener = new ImageReadyListener(this);

  ViewAdjuster documentListener = new ViewStateHandler(this);

    ViewListener annotationListener = new PointerEventHandler(this);

    CursorOverlay overlay = new CursorOverlay(this);

    /**
     * Primary crop overlay. hitTestDrag tests its edges, and findSelectionAt returns its bounds
     * once it is committed. It is replaced through applyPrimaryOverlay.
     */
    Stroke2 cropPoint = new Stroke2(0);

    /**
     * Ruler overlay with two end points. hitTestMarquee tests its ends and drawRuler labels them;
     * it is replaced through applySecondaryOverlay.
     */
    Stroke2 marqueeTool = new Stroke2(1);

    /**
     * Band overlay bounded by two parallel edges. hitTestLine tests those edges and drawGridShade
     * shades the region outside them. placeTool and clearSelection replace it.
     */
    Stroke2 closeTask = new Stroke2(4);

    /**
     * Polyline overlay whose segments hitTestArrow tests; extendViaPen and updateHoverOverlay
     * replace it.
     */
    Stroke2 activeSelection = new Stroke2(2);

    /**
     * Overlay swapped by extendFocus, which neither notifies listeners nor checks visibility.
     */
    Stroke2 focusOverlay = new Stroke2(0);

    /**
     * The cursors are static and are created only while still null, normally during the first
     * construction. At the end of the constructor, five of them are assigned cursorResizeE and so
     * share that crosshair cursor.
     */
    static Cursor handCursor = null;
    static Cursor cursorResizeN = null;
    static Cursor cursorResizeS = null;
    static Cursor cursorResizeE = null;
    static Cursor crosshairCursor = null;
    static Cursor handCursor2 = null;
    static Cursor cursorResizeNW = null;
    static Cursor crosshairCursor2 = null;
    static Cursor cursorResizeSW = null;
    static Cursor cursorRotate = null;
    static Cursor cursorCrosshair = null;

    Point lastMouse = new Point();

    Cursor currentCursor = null;

    /**
     * Blink thread, started at most once by startBlink while this field stays non-null.
     */
    Thread worker = null;

    boolean blinkOn = false;

    /**
     * Source of annotations and image settings. The constructors accept null, and many methods
     * check for null before using it.
     */
    AnnotationSource document = null;

    /**
     * ViewListener objects that notifyOverlay, setZoomLevel, notifyBoundsChanged and
     * fireRepaintListeners call in index order.
     */
    Vector listeners = new Vector(1, 1);

    /**
     * Pan and drag offsets; setViewState resets pressPoint and panOffset to zero each time it
     * installs a state.
     */
    Point pressPoint = new Point();
    Point dragOffset = new Point();
    Point2D.Double panOffset = new Point2D.Double();

    /**
     * Preferred size of the canvas; null makes getPreferredSize report 1 x 1.
     */
    Dimension size;

    /**
     * setViewState sets this while image data is requested, and clears it when it repaints
     * directly instead.
     */
    boolean cursorOverride = false;

    int clickCount;

    /**
     * Set only by requestRepaint; the subclass's repaintIfPending decides when to act on it.
     */
    boolean repaintPending = false;

    private static int nextId = 0;


    /**
     * Four localized labels, resolved once when the instance is created.
     */
    String[] backgroundLabels = {Messages.getMessage("BackgroundImage"), Messages.getMessage("BackgroundWindow"),
            Messages.getMessage("BackgroundBoth"), Messages.getMessage("BackgroundReset")};

    ActionListener actionHandler = new MenuActionListener(this);

    Integer paintCount = 0;
    Integer updateCount = 0;

    /**
     * Hooks implemented by subclasses. The code here calls updateCursor with null after view
     * changes, notifyHandlers from setViewState, getTransform in drawInfoBox, computeViewRect in
     * drawCropRect, getBackgroundColor in notifyBoundsChanged, and updateCollaboration2 from
     * setViewState.
     */
    abstract boolean updateCursor(Point mouse);

    public abstract void setMode(int state);

    abstract PointRect computeViewRect();

    public abstract Color getBackgroundColor();

    public abstract SvgDocument getCurrentLayer2();

    public abstract AffineTransform getTransform();

    public abstract void repaintIfPending();

    abstract void notifyHandlers() throws MessageException, IOException, InterruptedException, URISyntaxException;

    public abstract void applyTool(int mode) throws MessageException, IOException, InterruptedException, URISyntaxException;

    public abstract void stopThread();

    abstract boolean startCollaboration(boolean createFlag);

    public abstract void zoomToAnnotation(Annotation annotation, boolean sync)
            throws MessageException, IOException, InterruptedException, URISyntaxException;

    public abstract void updatePan(Point mouse, boolean doReset) throws MessageException, IOException, InterruptedException, URISyntaxException;

    abstract void setDragOffset(Point mouse);

    public abstract void addHandler(ViewListener vl);

    public abstract void removeHandler(ViewListener vl);

    public abstract boolean isSelectionActive();

    public abstract void startCollabThread(boolean forceUpdate);

    public abstract void stopCollaboration();

    public abstract void updateCollaboration2(boolean annotationChanged, boolean listJoin, boolean firstCall)
            throws MessageException, IOException, InterruptedException, URISyntaxException;

    /** True if the mode is one of {@link #annotationTypes}. */
    static boolean isDrawingMode(int mode) {
        // The literals here equal the seven constants in annotationTypes (9, 18, 10, 16, 19, 20
        // and 21).
        return
            mode == 16 || mode == 9 || mode == 21 ||
            mode == 19 || mode == 10 || mode == 18 ||
            mode == 20;
    }

    /** Index of the mode in {@link #annotationTypes}, or -1. */
    private static int toToolIndex(int mode) {
        // Returns the mode's position in annotationTypes; for example, 16 maps to 3 and 21 maps to
        // 6.
        switch (mode) {
            case 9:
                return 0;
            case 18:
                return 1;
            case 10:
                return 2;
            case 16:
                return 3;
            case 19:
                return 4;
            case 20:
                return 5;
            case 21:
                return 6;
            default:
                break;
        }
        return -1;
    }

    final PageState getCurrentLayer() {
        if (viewState == null) {
            return null;
        }
        // Null when viewState has no current view yet, which happens before the first
        // snapshotState.
        return viewState.currentView;
    }

    public final void setViewSize(Dimension size) throws MessageException, IOException, InterruptedException, URISyntaxException {
        // Rebuilds the view only when the dimension really changes. snapshotState(false) refits
        // the view without pushing a history entry.
        if (!size.equals(this.size)) {
            this.size = size;
            snapshotState(false);
        }
    }

    @Override
	public Dimension getPreferredSize() {
        // Returns a new Dimension, so callers cannot change the stored size through the result.
        return size != null ? new Dimension(size) : new Dimension(1, 1);
    }

    /** Returns the given shape clipped to this component's bounds, minus the visible
     * popup and modal internal frames. */
    final Area getVisibleArea(Shape s, boolean doStroke) {
    	// Without a desktop there are no internal frames to cut out, so the shape itself is used
    	// as the area.
    	if (desktop == null) {
            if (doStroke) {
                // An Area built from a bare line has no interior and would be empty. Stroking it
                // at width 1 first gives callers an outline they can fill.
                s = new BasicStroke(1).createStrokedShape(s);
            }
            return new Area(s);
        }
    	// The result starts as the component's bounds, and the visible frames of the popup and
    	// modal layers are then removed from it.
    	Rectangle rect = getBounds();
        Area result = new Area(rect);
        JInternalFrame[] frames = desktop.getAllFramesInLayer(JLayeredPane.POPUP_LAYER);
        for (int i = 0; i < frames.length; i++) {
        	Point b = getLocationOnScreen();
        	Point c = desktop.getLocationOnScreen();
        	if (frames[i].isVisible()) {
        		Rectangle adjusted = frames[i].getBounds();
                // Moves the frame from desktop coordinates into this component's coordinates. For
                // example, a frame at x=100 in a desktop at screen x=50, seen from a component at
                // screen x=80, lands at 100-80+50 = 70.
                adjusted.setLocation(adjusted.x - b.x + c.x, adjusted.y - b.y + c.y);
                Area current = new Area(adjusted);
                result.subtract(current);
        	}
        }
        // Modal frames sit on their own desktop, so their offset uses that desktop's screen
        // position.
        if (modalDesktop != null) {
        	frames = modalDesktop.getAllFramesInLayer(JLayeredPane.MODAL_LAYER);
        	if (frames.length > 0) {
        		Point b = getLocationOnScreen();
        		Point c = modalDesktop.getLocationOnScreen();
        		for (int i = 0; i < frames.length; i++) {
        			if (frames[i].isVisible()) {
        				Rectangle adjusted = frames[i].getBounds();
                        adjusted.setLocation(adjusted.x - b.x + c.x, adjusted.y - b.y + c.y);
                        Area current = new Area(adjusted);
                        result.subtract(current);
        			}
        		}
        	}
        }
        if (doStroke) {
            BasicStroke st = new BasicStroke(1);
            s = st.createStrokedShape(s);
        }
        Area clipped = new Area(s);
        // Keeps only the parts of the shape that are not covered by a visible frame.
        clipped.intersect(result);
        return clipped;
    }

    int getStyleCode(boolean forText) {
        // In modes 0 and 3 this returns 0 for text and 1 otherwise. In every other mode it returns
        // 66 for text and 0 otherwise.
        if (mode != 3 && mode != 0) {
            return forText ? 66 : 0;
        }
    	return forText ? 0 : 1;
    }

    /**
     * Draws the info box at the default level.
     */
    private void drawInfo(Graphics g, Point pixelPoint, Point2D docPoint, DoubleRect boundingBox, boolean drawBox, boolean detailed) {
    	// Always allows one retry, and uses the level chosen by setting 16.
    	drawInfoBox(g, pixelPoint, docPoint, boundingBox, drawBox, detailed, defaultLevel, true);
    }

    /**
     * Draws the coordinates and, if a box is given, its measurements next to the point.
     * Level 0 draws nothing; if drawing the text fails, it is retried once.
     */
    private void drawInfoBox(Graphics g, Point pixelPoint, Point2D docPoint, DoubleRect boundingBox, boolean drawBox, boolean detailed, int level, boolean retry) {
        // The loop runs a second time only when drawing the text throws InternalError and retry is
        // still set. Every other path returns. Level 1 shows only distance and angle, and only
        // when a box is given. Level 2 adds X and Y. Level 3 adds width and height too. Level 4
        // shows only X and width, and level 5 shows only Y and height.
        while (pixelPoint != null && docPoint != null) {
            if (level == 0) {
                return;
            }

            // Without XOR, or on a Mac, the translucent backing box is drawn even when the caller
            // did not ask for it.
            if (!xorDrawing || MainApplet.isMac()) {
                drawBox = true;
            }

            Rectangle screenRect = getVisibleRect();
            // Grown by 2 pixels on each side so that points on the border still get a label.
            // Points further out get none.
            screenRect.grow(2, 2);
            if (!screenRect.contains(pixelPoint)) {
                return;
            }

            if (getTransform() != null) {
                // The point is transformed in a clone, so the caller's point is left unchanged.
                docPoint = (Point2D) docPoint.clone();
                getTransform().transform(docPoint, docPoint);
            }

            // collect all the values we want to display
            PageState tile = viewState.getView();

            MeasureUnits sync = settings.sync;
            int unit = sync.getUnitIndex();
            String unitString = " " + sync.getUnitLabel();
            String docX = Messages.getMessage("XLabel") + "  " + sync.formatValueForUnit(docPoint.getX(), tile.resX, true, unit) + unitString;
            String docY = Messages.getMessage("YLabel") + "  " + sync.formatValueForUnit(docPoint.getY(), tile.resY, true, unit) + unitString;

            String dist = null;
            String angle = null;
            String boxWidth = null;
            String boxHeight = null;

            if (boundingBox != null) {
                if (getTransform() != null) {
                    // The box is also copied before it is transformed, for the same reason as the
                    // point.
                    boundingBox = new DoubleRect(boundingBox);
                    getTransform().transform(boundingBox.min, boundingBox.min);
                    getTransform().transform(boundingBox.max, boundingBox.max);
                }

                double dx = boundingBox.getWidth();
                double dy = boundingBox.getHeight();
                // The diagonal length and its angle in degrees. For example, a width of 3 and a
                // height of 4 give a distance of 5 and an angle of about 53.13.
                double dsDoc = Math.sqrt(dx * dx + dy * dy);
                double theta = Math.atan2(boundingBox.getHeight(), boundingBox.getWidth()) / Math.PI * 180;
                // The document setting 25 equal to 1 reverses the sign of the angle.
                int axisFlipped = document.settings.getOrPutInt(25, 0);
                if (axisFlipped == 1) {
                    theta = -theta;
                }
                dist = Messages.getMessage("InfoDist") + "  " + sync.formatValue(dsDoc, tile.resX, false) + unitString;
                angle = Messages.getMessage("InfoAngle") + "  " + MeasureUnits.formatDecimal(theta, 2) + Messages.getMessage("UnitDegreeShort2");
                boxWidth = Messages.getMessage("InfoWidth") + "  " + sync.formatValue(Math.abs(boundingBox.getWidth()), tile.resX, false) + unitString;
                boxHeight = Messages.getMessage("InfoHeight") + "  " + sync.formatValue(Math.abs(boundingBox.getHeight()), tile.resY, false) + unitString;
            }

            Font infoFont = new Font("SansSerif", Font.BOLD, 11);
            g.setFont(infoFont);
            // By default the box starts 7 pixels right of the point and 14 pixels above it.
            int detailX = pixelPoint.x + 7;
            int detailY = pixelPoint.y - 14;

            FontMetrics bounds = g.getFontMetrics(g.getFont());
            int maxLines = 0;
            int width = 0;
            // Counts the lines and finds the widest string for the chosen level, using the same
            // level rules that the drawing steps below follow.
            if (level >= 2) {
                if (level != 5) {
                    maxLines++;
                    width = bounds.stringWidth(docX);
                }
                if (level != 4) {
                    maxLines++;
                    width = Math.max(width, bounds.stringWidth(docY));
                }
            }
            if (boundingBox != null) {
                if (level <= 3) {
                    width = Math.max(width, bounds.stringWidth(dist));
                    width = Math.max(width, bounds.stringWidth(angle));
                    maxLines += 2;
                }
                if (level >= 3) {
                    if (level != 5) {
                        maxLines++;
                        width = Math.max(width, bounds.stringWidth(boxWidth));
                    }
                    if (level != 4) {
                        maxLines++;
                        width = Math.max(width, bounds.stringWidth(boxHeight));
                    }
                }
            }
            final int nudge = 14;
            // Each line takes 14 pixels, so level 3 with a box has six lines and is 84 pixels
            // tall.
            int height = maxLines * nudge;
            // If the box does not fit, these placements are tried in order: above the point, below
            // it, to its left, left and above, then left and below. If none of them fits, the box
            // stays where it was.
            if (!screenRect.contains(detailX, detailY, width, height)) {
                int adjY = pixelPoint.y;
                // For levels up to 4, the tests for the left-hand placements start 13 pixels
                // higher.
                if (level <= 4) {
                    adjY -= 13;
                }
                if (screenRect.contains(detailX, detailY + 13 - maxLines * 14, width, maxLines * 14)) {
                    detailY = detailY + 13 - height;
                } else if (screenRect.contains(detailX, adjY + 13, width, maxLines * 14)) {
                    detailY = detailY + 13;
                } else if (screenRect.contains(detailX - 15 - width, adjY, width, maxLines * 14)) {
                    detailX = detailX - 15 - width;
                } else if (screenRect.contains(detailX - 15 - width, adjY + 13 - height, width, maxLines * 14)) {
                    detailX = detailX - 15 - width;
                    detailY = detailY + 13 - height;
                } else if (screenRect.contains(detailX - 15 - width, adjY + 13, width, maxLines * 14)) {
                    detailX = detailX - 15 - width;
                    detailY = detailY + 13;
                }
            }

            if (level == 5) {
                // Level 5 has no X line, so its first line moves down one step.
                detailY += 14;
            }

            if (drawBox) {
                g.setPaintMode();
                g.setColor(new Color(1, 1, 1, 0.7f));
                // White at 70 percent opacity keeps the text readable over the bitmap.
                g.fillRect(detailX - 2, detailY + 1, width + 5 - 2, maxLines * nudge);
                g.setColor(document.getForegroundColor());
            }

            try {
                // A detailed call leaves out the coordinate lines and draws only the measurement
                // lines.
                if (!detailed && level >= 2) {
                    int lineY = detailY + 13;
                    if (level != 5) {
                        g.drawString(docX, detailX, lineY);
                        lineY += 13;
                        detailY += 14;
                    }
                    if (level != 4) {
                        g.drawString(docY, detailX, lineY);
                        detailY += 13;
                    }
                }
                if (boundingBox != null) {
                    if (level <= 3) {
                        g.drawString(dist, detailX, detailY + 13);
                        g.drawString(angle, detailX, detailY + 13*2);
                        detailY += 28;
                    }
                    if (level >= 3) {
                        int lineY = detailY + 13;
                        if (level != 5) {
                            g.drawString(boxWidth, detailX, lineY);
                            lineY += 13;
                        }
                        if (level != 4) {
                            g.drawString(boxHeight, detailX, lineY);
                        }
                    }
                }
                return;
            } catch (InternalError t) {
                t.printStackTrace();
                Log.log("Caught exception: " + t.getMessage());
                if (retry) {
                    retry = false;
                    continue;
                }
                return;
            }
        }
    }

    private void drawCompactInfo(Graphics g, Point pixelPoint, Point2D docPoint, DoubleRect boundingBox, boolean drawBox, boolean nudge) {
    	// Passes level 4 (X and width) when nudge is set, and level 5 (Y and height) otherwise.
    	// drawBox is passed as false, but drawInfoBox still draws the box without XOR or on a Mac.
    	drawInfoBox(g, pixelPoint, docPoint, boundingBox, false, false, nudge ? 4 : 5, true);
    }

    private static void drawCrosshair(Graphics g, Point p) {
        // Draws a plus sign 11 pixels wide, centred on the point.
        int radius = 5;
        g.drawLine(p.x - radius, p.y, p.x + radius, p.y);
        g.drawLine(p.x, p.y - radius, p.x, p.y + radius);
    }

    private static double square(double d) {
        return d * d;
    }
  int stampIndex = 0;

  // Key bindings
  HashMap keyBindings = new HashMap();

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
    // An uncommitted stroke has nothing to draw.
    if (!overlay.isCommitted())
    {
      return;
    }
    // Nothing is drawn while viewState.dirty is false.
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
        // The current antialiasing hints and stroke are saved here and restored after drawing.
        aa = (g2 = (Graphics2D) graphics)
            .getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        aa2 = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        Stroke stroke2 = g2.getStroke();

        // Antialiasing is turned off under XOR, because blended edge pixels would not cancel out
        // exactly on the second pass.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, xorDrawing
            ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            xorDrawing ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
                : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The dash pattern is 5 pixels on and 5 pixels off.
        float dashPattern[] =
        { 5, 5 };

        // screenPos is used for drawing, while regionPos keeps page units for the labels drawInfo
        // shows.
        PointRect screenPos = viewState.toScreenRect(overlay.bounds);
        DoubleRect regionPos = overlay.bounds;

        if (overlay.isCircle())
        {
          // A relative stroke marks and labels its start point.
          if (overlay.relative)
          {
            drawCrosshair(graphics, screenPos.topLeft); // Draw crosshair at initial point.
            drawInfo(graphics, screenPos.topLeft, regionPos.min, null, false, false);
          }

          if (screenPos.width() != 0 || screenPos.height() != 0)
          {
            if (overlay.relative)
            {
              // A copy stroke has no crosshair at its current point, and is labelled with the
              // coordinate lines left out.
              if (!overlay.isCopy())
              {
                drawCrosshair(graphics, screenPos.bottomRight); // Draw crosshair at current point.
              }
              drawInfo(graphics, screenPos.bottomRight, regionPos.max, regionPos, false, overlay.isCopy());
            }

            if (xorDrawing)
            {
              // Under XOR, the line is filled as a visible area, so popup and modal frames are not
              // painted over.
              g2.fill(getVisibleArea(new Line2D.Double(screenPos.topLeft.x,
                  screenPos.topLeft.y, screenPos.bottomRight.x,
                  screenPos.bottomRight.y), true));
            }
            else
            {
              // The solid white pass under the dashed black pass keeps the line visible on both
              // light and dark pixels.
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
              // The band's edge lines are vertical when isWide differs from isRotated, and
              // horizontal otherwise. They run far past any component size, so they cross the
              // whole canvas.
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

            // Labels the far corner: level 4 for a wide band, level 5 otherwise.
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
            // drawCropPoint always uses cropPoint's bounds, whichever overlay was passed in.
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
          // Normalizing makes the width and height non-negative. A rectangle that is zero wide or
          // zero high is not drawn.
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
                // The centre line runs along the longer side. For example, a rectangle spanning x
                // 10 to 30 and y 0 to 100 gets a vertical line at x=20.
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
        // Records the newly shown state, so the next call with the same flag does nothing.
        overlay.finished = selected;
      }
    }
    // On a Mac, hiding an overlay also repaints, even when XOR drawing was used.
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
    // The dispatcher is installed only when JavaVersion.isJava14 is set. Otherwise keyDispatcher
    // stays null.
    if (com.valvonex.core.JavaVersion.isJava14)
    {
      if (com.valvonex.core.Log.enabled)
      {
        com.valvonex.core.Log.log("Adding key event dispatcher");
      }
      keyDispatcher = new CanvasKeyHandler(this);
    }
  }
  
  /**
   * Installs the key event dispatcher (function keys F7/F8) anew.
   */
  final void configFunctionKeys()
  {
    // Removing first prevents two dispatchers from being installed at the same time.
    removeKeyDispatcher();
    addKeyDispatcher();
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
      // Clearing the field makes further calls do nothing until a new dispatcher is added.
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
  Annotation findShapeAt(Point p)
  {
    Annotation selectedTranscript = document.getSelectedAnnotation();
    // In select mode, only annotations related to the selected one can be hit, and none can be hit
    // when nothing is selected.
    if (canSelect && selectedTranscript == null)
    {
      return null;
    }
    // The first annotation in this vector's order with a nonzero hit code is returned. Code 128
    // (hit but not editable) also counts as a hit.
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
    // canSelect needs page mode and setting 43, which defaults to true. canEdit is true whenever
    // canSelect is true, or in page mode when setting 51 is set. The constructor registers
    // listeners for settings 43 and 51.
    canSelect = pages && settings.getBoolSetting(43, true);
    boolean oldCanEdit = canEdit;
    canEdit = canSelect || pages && settings.getBoolSetting(51, true);
    // Repaints only when one of the two flags actually changed.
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
  int hitTestDrag(Point p)
  {
    // Returns the edge bits from hitTestHandles; they are added together near a corner, so the
    // top-left corner gives 2 + 8 = 10.
    return hitTestHandles(cropPoint.bounds, p);
  }

  int hitTestArrow(Point p)
  {
    // Returns 512 when the point lies on one of the polyline's segments, and 0 otherwise.
    return hitTestPolyline(activeSelection.bounds, activeSelection.getPoints(), p);
  }

  /**
   * Tests whether the position is over an end of the marquee.
   * 
   * @param p
   *          Screen position.
   * @return 32 for the start point, 64 for the end point, or zero.
   */
  int hitTestMarquee(Point p)
  {
    // The start point is checked first, so it wins when both ends lie within three pixels of the
    // point.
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
    if (viewState.currentView == null)
    {
      return 0;
    }
    Point2D.Double pagePos = viewState.toPage(p);
    // Three screen pixels converted to page units. At a resolution of 2 pixels per unit, the
    // tolerance is 1.5 units.
    final double HIT_THRESHOLD_VERT = 3.0 / viewState.currentView.resX;
    final double HIT_THRESHOLD_HORIZ = 3.0 / viewState.currentView.resY;
    DoubleRect rect = closeTask.bounds;
    // A wide band is tested only on its x edges (8 for the minimum, 16 for the maximum). Any other
    // band is tested only on its y edges (2 for the minimum, 4 for the maximum). The minimum edge
    // wins when both are within tolerance.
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
   * Saves the modified annotations of the document if saving is enabled.
   */
  final void autoSaveAnnot()
  {
    // Does nothing unless auto-save is on. The name of the selected annotation is passed along, or
    // null when nothing is selected.
    if (!settings.autoSave)
      return;
    try
    {
      document.commitAnnotations(true, false,
          document.getSelectedAnnotation() != null ? document.getSelectedAnnotation().name : null);
    }
    catch (Throwable e)
    {
      // Any failure, including errors, is shown in a dialog rather than passed to the caller.
      UiUtils.showError(this, Messages.getMessage("AnnServerSaveError"), e);
    }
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
    // dragState takes priority over mode. Mode 0 returns at once, and mode 3 returns 3 or 0 at
    // once, so neither checks for handles.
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
      // busy2 forces type 5. While dragging, axisVisible gives 5, a clear dirty2 gives 15, and
      // otherwise the type is 1.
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
      // The non-short-circuit OR evaluates all three flags. Any one of them turns type 1 into 14.
      if (busy3 | axisVisible | readOnly)
      {
        cursorType = 14;
      }
    }
    return cursorType;
  }

  public BitmapCanvas(PreferenceStore settings, AnnotationSource document, Frame frame,
      JDesktopPane desktop, JDesktopPane modalDesktop)
  {
    // This is the interactive form, with no preset size.
    this(true, null, settings, document, frame, desktop, modalDesktop);
  }

  public BitmapCanvas(boolean interactive, Dimension size, PreferenceStore settings,
      AnnotationSource document, Frame frame, JDesktopPane desktop,
      JDesktopPane modalDesktop)
  {
    this.desktop = desktop;
    this.modalDesktop = modalDesktop;
    this.parentFrame = frame;
    this.document = document;
    this.settings = settings;
    this.size = size;
    
    // A non-interactive canvas, or an EditablePane, gets its own copy of the full view scaled so
    // that its width spans 120 pixels. For example, sizeX 600 gives a resolution of 0.2. A zero
    // width gives 0 instead of dividing by zero, and resY copies resX so the aspect ratio is kept.
    if ((!interactive || this instanceof EditablePane) && document != null)
    {
      viewState.currentView = viewState.getView().copy(null);
      viewState.currentView.resX = viewState.currentView.sizeX == 0.0 ? 0.0 : 120.0 / viewState.currentView.sizeX;
      viewState.currentView.resY = viewState.currentView.resX;
      viewState.currentView.virtualFrameBuffer = document.frameBuffer;
    }
    // Only interactive canvases get the key dispatcher; configFunctionKeys can reinstall it later.
    if (interactive && com.valvonex.core.JavaVersion.isJava14)
    {
      if (com.valvonex.core.Log.enabled)
      {
        com.valvonex.core.Log.log("Adding key event dispatcher");
      }
      keyDispatcher = new CanvasKeyHandler(this);
    }

    if (document != null)
    {
      // Loaded after the optional copy above, so it works on whichever current view is in place.
      viewState.loadFrom(document);
    }
    
    backgroundEnabled = document != null && document.showsBackground();

    if (document != null)
    {
      updateFlags();
    }
    
    // Each image cursor is chosen by UiUtils.cursorHeight: the 48 and 32 sizes have their own
    // images, and any other height uses the 16-pixel one. The hotspot is at (6, 6).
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
      // Only interactive canvases read the info level and display mode, and register the listeners
      // below, each stored in keyBindings under its setting id.
      defaultLevel = settings.getOrPutInt(16, 1);
  
      setMode(settings.getDisplayMode());
  
      ClickHandler bothListener = new ClickHandler(this);
      keyBindings.put(105, settings.addListener(
          105, bothListener));
  
      DragHandler redrawListener = new DragHandler(this);
      keyBindings.put(16, settings.addListener(
          16, redrawListener));
      
      keyBindings.put(17, settings.addListener(
          17, new MoveHandler(this)));
      keyBindings.put(25, settings.addListener(
          25, new ReleaseHandler(this)));
      keyBindings.put(111, settings.addListener(
          111, new ImageRepaintListener(this)));
  
      keyBindings.put(65, settings.addListener(
          65, new ImageRepaintListener(this)));
      
      // The returned listener handle is kept in dispatcher.
      dispatcher = settings.sync.addListener(new ViewRepaintListener(this));
    }
    else
    {
      // A non-interactive canvas always starts in mode 0.
      setMode(0);
    }
    
    // Set up mouse handling.
    mouseHandler = new EditorMouseAdapter((EditorCanvas) this, document);
    if (com.valvonex.core.Log.enabled)
    {
      com.valvonex.core.Log.log("Adding mouse listener");
    }
    addMouseListener(mouseHandler);

    // Set up mouse motion handling.
    motionHandler = new CanvasMouseMoveListener(this);
    if (com.valvonex.core.Log.enabled)
    {
      com.valvonex.core.Log.log("Adding mouse motion listener");
    }
    addMouseMotionListener(motionHandler);

    resizeHandler = new CanvasResizeListener(this);
    if (com.valvonex.core.Log.enabled)
    {
      com.valvonex.core.Log.log("Adding component listener");
    }
    addComponentListener(resizeHandler);

    if (document != null)
    {
      // The document listener and the first cursor update need a document, so both are skipped
      // without one.
      document.addViewAdjuster(documentListener);

      updateCursor(null);
    }
    
    // One ZoomHandler instance serves setting 107, and also settings 49, 48 and 45 when smooth
    // scrolling is on.
    ZoomHandler listener = new ZoomHandler(this);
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
    // One ModifierHandler serves settings 43, 51 and 40; 43 and 51 are the two settings that
    // updateFlags reads.
    ModifierHandler layoutListener = new ModifierHandler(this);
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
  void applyPageState(PageState imageRegion)
  throws com.valvonex.core.MessageException, IOException, InterruptedException, URISyntaxException
  {
    OutlineStyle state = viewState;
    // Only position, resolution and size come from the region. Rotation and display settings stay
    // those of the current state. The edited copy is installed with history saved and listeners
    // notified.
    OutlineStyle oldState = state.copy(null);
    PageState p = imageRegion.copy(null);
    oldState.currentView.posX = p.posX;
    oldState.currentView.posY = p.posY;
    oldState.currentView.resX = p.resX;
    oldState.currentView.resY = p.resY;
    oldState.currentView.sizeX = p.sizeX;
    oldState.currentView.sizeY = p.sizeY;
    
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
    // A forced call, or a committed crop, uses the crop stroke fitted by stopCondition. Otherwise
    // the current layer's rectangle is clipped to the view.
    if (cropPoint.isCommitted() || keepOnscreen)
    {
      return cropPoint.fitBounds(stopCondition, viewState.getView());
    }
    else
    {
      PageState region;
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
      // A wide band's length runs along x, and any other band's length runs along y. The other
      // coordinate is always 0.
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
    // Null puts a fresh empty band in place by direct assignment. No overlay is erased and no
    // listener is told; the repaint below redraws the canvas without the old band.
    if (deltaValue == null)
    {
      closeTask = new Stroke2(4);
    }
    else if (mode == 25 && closeTask.isCommitted())
    {
      Stroke2 rotateHandle = new Stroke2(closeTask.bounds.min, 4); 
      // The new band starts at the old band's minimum corner on each axis. For example, ends at
      // (5, 8) and (2, 10) with delta (4, 0) give min (2, 8) and max (6, 8).
      rotateHandle.bounds.min.setLocation(Math.min(closeTask.bounds.min.x, closeTask.bounds.max.x), Math.min(closeTask.bounds.min.y, closeTask.bounds.max.y));
      rotateHandle.bounds.max.setLocation(rotateHandle.bounds.min.x + deltaValue.getX(), rotateHandle.bounds.min.y + deltaValue.getY());
      rotateHandle.markCommitted();
      rotateHandle.relative = false;
      rotateHandle.setLocked(authoritative);
      // Going through applyTertiaryOverlay hides the old band and notifies listeners.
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
    // The test area is a square, not a circle: both |dx| and |dy| must be at most 3 pixels, so a
    // point diagonally 3 pixels off still counts.
    if (Math.abs((point = viewState.toScreenPoint(test)).x - origin.x) <= 3
        && Math.abs(point.y - origin.y) <= 3)
    {
      return true;
    }
    return false;
  }
  public static boolean showBoundaries = true;

  /**
   * Has the same value as modeFit. drawCropRect and getName test mode against it.
   */
  private static final int ANNOTATING = 3;
  /**
   * drawCropRect does not start blinking in this mode.
   */
  private static final int WAITING_DATA_ACTION = 9;

  Integer collaborationId = 0, heightScale = 0;

  private int hitTestSegment(DoubleRect segment, Point point)
  {
    if(viewState.currentView == null) return 0;
    // The end points take priority: 32 for the start and 64 for the end. A point on the segment
    // body gives 256.
    if(isNear(segment.min, point)) return 32;
    if(isNear(segment.max, point)) return 64;
    // Check whether click is on object.
    Point2D.Double pagePixel = viewState.toPage(point);
    double distX = 3.0 / viewState.currentView.resX;
    double distY = 3.0 / viewState.currentView.resY;
    DoubleRect bb = DoubleRect.copyOf(segment);
    bb.normalize();
    // The normalized box, grown by the tolerance, rules out far-away points cheaply before the
    // exact distance is computed.
    bb.setRect(bb.min.x - distX, bb.min.y - distY, bb.getWidth() + 2 * distX, bb.getHeight() + 2 * distY);
    if(bb.contains(pagePixel))
    {
      double dist = Stroke2.distanceToSegment(pagePixel.x, pagePixel.y, segment.min.x, segment.min.y, segment.max.x, segment.max.y, true);
      // The distance must be below the smaller of the two axis tolerances. At resX 2 and resY 4,
      // that is 0.75 page units.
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
    if(viewState.currentView == null || polyline == null) return 0;
    int hitCode = 0;
    // Check whether click is on object.
    Point2D.Double pagePixel = viewState.toPage(point);
    double distX = 3.0 / viewState.currentView.resX;
    double distY = 3.0 / viewState.currentView.resY;
    DoubleRect bb = DoubleRect.copyOf(segment);
    bb.normalize();
    bb.setRect(bb.min.x - distX, bb.min.y - distY, bb.getWidth() + 2 * distX, bb.getHeight() + 2 * distY);
    // The box test uses the bounds passed in. The loop below then reuses the segment variable for
    // each piece of the polyline and returns 512 on the first close enough segment.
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
    if(viewState.currentView == null) return 0;
    Point2D.Double pagePixel = viewState.toPage(point);
    double diffX = 3.0 / viewState.currentView.resX;
    double diffY = 3.0 / viewState.currentView.resY;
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
    if(viewState.currentView == null) return 0;
    Point2D.Double pagePixel = viewState.toPage(point);
    double distX = 3.0 / viewState.currentView.resX;
    double distY = 3.0 / viewState.currentView.resY;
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
        {
          // a is swapped to be the major semi-axis, so the focal distance f = sqrt(a*a - b*b) is
          // real. For example, a=5 and b=3 give f=4.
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
            // On the outline, the sum of the distances to the two foci is 2a. Here it is measured
            // at a vertex, so with a=5 and f=4 it is (5-4)+(5+4) = 10.
            disttoFS = focalDistanceSum(fs1, fs2, center.x + a, center.y);
          }
          else
          {
            fs1.setLocation(center.x, center.y + f);
            fs2.setLocation(center.x, center.y - f);
            disttoFS = focalDistanceSum(fs1, fs2, center.x, center.y + a);
          }
          edist = focalDistanceSum(fs1, fs2, pagePixel.x, pagePixel.y);
          // A point counts as on the outline when its focal sum differs from the outline's by less
          // than twice the tolerance.
          if((Math.abs(disttoFS - edist) < (2 * Math.min(distX, distY))))
          {    // click is close to the outline
            // xr and yr restore the horizontal and vertical radii after the swap. Points near the
            // rays from the centre towards the corners or the sides of the box get edge codes (10
            // = top plus left, 18 = top plus right, 20 = bottom plus right, and so on). Any other
            // point on the outline gets 512.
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
  int hitTestItem(Annotation item, Point point)
  {
    if(item == null) return 0;
    if(item.kind == 2)
    {
      // A comment annotation is hit anywhere in its screen box, which is extended 24 pixels right
      // and 19 pixels down.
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
      // Every shape kind reports 128 instead of its code when the hit annotation is not editable.
      // Kinds not listed here are never hit.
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
    if(document == null || viewState.currentView == null) return;
    PageState tile = viewState.currentView;
    // The view centre is converted to screen coordinates and passed with action 0. That keeps the
    // resolution and skips the unchanged-resolution check in setZoomAt, and no history entry is
    // saved.
    Point2D.Double c = new Point2D.Double(tile.posX + (tile.sizeX / 2.0),
                                          tile.posY + (tile.sizeY / 2.0));
    setZoomAt(viewState.toScreenPoint(c), 0, false, false);
  }

  private void startBlink()
  {
    if(!isVisible()) return;
    blinkOn = false;
    // Only the first call starts a BlinkThread. Later calls only reset blinkOn to false.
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

  void drawCropRect(Graphics2D g2, OutlineStyle viewState)
  {
    Stroke2 cropRect = cropPoint;
    // Draws only when viewState.dirty is set, and only for a committed crop or in ANNOTATING mode,
    // which outlines the rectangle from computeViewRect instead.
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
      // The outline is handed to startHandle only when it is at least 1 pixel in each direction.
      if(r.getWidth() >= 1 && r.getHeight() >= 1)
      {
        synchronized(startHandle)
        {
          startHandle.setOutline(r, viewState);
        }
        // Blinking is not started in modes 3, 9, 19 and 21.
        if(mode != ANNOTATING && mode != 21 && mode != 19 && mode != WAITING_DATA_ACTION)
        {
          startBlink();
        }
      }
    }
  }

  private void drawCropPoint(Graphics2D g2, OutlineStyle viewState)
  {
    drawEllipse(g2, cropPoint.bounds);
  }

  private void drawEllipse(Graphics2D g2, DoubleRect rect)
  {
      DoubleRect bb = DoubleRect.copyOf(rect);
      bb.normalize();
      Point2D start = viewState.toScreenPoint(bb.min);
      Point2D end = viewState.toScreenPoint(bb.max);
      // The normalized corners are converted to the screen and rounded, and the oval fills the box
      // between them.
      g2.drawOval((int)Math.round(start.getX()), (int)Math.round(start.getY()), (int)Math.round(end.getX() - start.getX()), (int)Math.round(end.getY() - start.getY()));
  }

  void drawPathShapes(Graphics2D g2, OutlineStyle viewState)
  {
    // The viewState argument is not read; drawPolyline converts points with the field instead. The
    // true flag fills stroked, frame-clipped areas, which is how XOR drawing works.
    drawPolyline(g2, activeSelection.getPoints(), true);
  }

  private void drawPath(Graphics2D g2, OutlineStyle viewState, boolean finish)
  {
    drawPolyline(g2, activeSelection.getPoints(), false);
  }

  private void drawPolyline(Graphics2D g2, Vector polyline, boolean fillPolygon)
  {
    // At least two points are needed. The iterator turns the points into segments, and null
    // segments are skipped.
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

  void drawRuler(Graphics2D g2, OutlineStyle viewState)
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

      // The line outline is set, and blinking started, only when the line spans more than 1 pixel
      // on some axis.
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
  void drawGridShade(Graphics2D g2, OutlineStyle viewState)
  {
    Stroke2 stroke = closeTask;
    if(stroke.isCommitted() && !stroke.relative)
    {
      PointRect r = this.viewState.toScreenRect(stroke.bounds);
      // A band of zero size in both directions shades nothing.
      if(r.width() == 0 && r.height() == 0)
        return;
      g2.setPaintMode();

      PointRect canvas = viewState.toScreenRect(viewState.currentView.getRect());
      canvas.normalize();

      g2.setColor(new Color(0.9f, 0.9f, 0.9f, 0.7f));
      // When isWide equals isRotated, the band is horizontal on screen and the rows above and
      // below it are shaded. For example, with the canvas from y 0 to 500 and the band from 100 to
      // 200, y 0 to 100 and y 200 to 500 are filled.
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
    // Each visible call moves the deadline two seconds ahead and starts a new
    // ViewportRepaintThread.
    if(visible)
    { // Hide again after 2 seconds
      highlightUntil = System.currentTimeMillis() + 2000;
      ViewportRepaintThread repaintThread = new ViewportRepaintThread(this);
      repaintThread.start();
    }
    // The flag and the optional repaint change only when visibility actually changes.
    if(showRulers == visible) return;
    showRulers = visible;
    if(immediate) repaint();
  }

  public final void flash(boolean fillHighlight, boolean visible, boolean immediate)
  {
    // The deadline is always renewed and a thread always started. The repaint is requested only
    // when clickPending was clear.
    flashUntil = System.currentTimeMillis() + 2000;
    OverlayRepaintThread flashThread = new OverlayRepaintThread(this);
    flashThread.start();
    if(clickPending) return;
    clickPending = true;
    repaint();
  }

  void drawScanArrow(Graphics2D g2, OutlineStyle viewState)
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
    // The transform translates, then orients, then scales. The orientation's offsets are therefore
    // in screen pixels, which is why they use the scaled width and height to bring a reflected or
    // rotated image back onto the screen.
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
  private void drawResolutionLabel(Graphics2D g2, OutlineStyle viewState)
  {
    if(viewState == null || viewState.currentView == null)
      return;
    int x = getVisibleRect().width / 2;
    int y = getVisibleRect().height / 2;
    MeasureUnits units = settings.sync;
    String text = "View res: " + units.formatResolutionValue(viewState.currentView.resX) + " " + units.getResolutionUnitLabel();
    // Zoom is shown relative to cachedView's resolution, and only when that resolution is nonzero.
    // For example, cached 4 and current 2 give "Zoom 2:1", while cached 1 and current 3 give "Zoom
    // 1:3".
    if(viewState.cachedView.resX != 0)
    {
      if(viewState.cachedView.resX > viewState.currentView.resX)
        text += "; Zoom " + MeasureUnits.formatDecimal(viewState.cachedView.resX / viewState.currentView.resX, 3) + ":1";
      else
        text += "; Zoom 1:" + MeasureUnits.formatDecimal(viewState.currentView.resX / viewState.cachedView.resX, 3);
    }

    Font font = new Font("SansSerif", Font.BOLD, 16);
    g2.setFont(font);
    FontMetrics fm = g2.getFontMetrics(g2.getFont());
    int h = fm.stringWidth(text);
    x -= h / 2;
    y -= 8;
    g2.setColor(new Color(1f, 1f, 1f, 0.7f));
    // The 70 percent white box has 5 pixels of padding around the centred text.
    g2.fillRect(x - 5, y - 5, h + 10, 10 + 16);
    g2.setColor(document.getPageColor());
    g2.drawString(text, x, y + 16);
  }

  private void drawSelection(Graphics g, OutlineStyle viewState)
  {
    if(selection == null)
      return;
    PageState tile = viewState.currentView;
    // In a rotated view, the bitmap's pixel width and height trade places on screen.
    int width = viewState.isRotated() ? tile.getPixelHeight() : tile.getPixelWidth();
    int height = viewState.isRotated() ? tile.getPixelWidth() : tile.getPixelHeight();
    PointRect rect = viewState.toScreenRect(selection.getRect());
    rect.normalize();
    // The rectangle is at least 3 pixels in each direction, and is clamped inside the bitmap area
    // that starts at originX and originY.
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
    // A dark grey copy offset by 1 pixel sits under the red rectangle as a shadow.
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
    // Only sets the flag; nothing is repainted until repaintIfPending runs.
    repaintPending = true;
  }

  Integer counter = 0;

  void paintAnnotationShape(Graphics2D g, SvgDocument doc,
      AffineTransform a, Rectangle2D clip, 
      PathElement element, Color strokeColor, Color fillColor)
  {
    if (viewState == null || viewState.currentView == null) {
      return;
    }
      OutlineStyle viewState;
    PageState c = (viewState=this.viewState).currentView;

    // Elements outside the clip are skipped before any styling work.
    if (!clip.intersects(element.bounds.getMinX(), element.bounds.getMinY(),
        element.bounds.getWidth(), element.bounds.getHeight())) return;
    // bridgeOption -1 hides the element in a partial view mode, 1 shows it only in a partial one,
    // and 2 shows it only in a complete one. Other values always show it.
    switch (element.bridgeOption) {
      case -1 :
        if (document.viewMode.isPartial()) return;
        break;
      case 1 :
        if (!document.viewMode.isPartial()) return;
        break;
      case 2 :
        if (!document.viewMode.isComplete()) return;
        break;
    }
    
    if ("99".equals(element.lineType)) return;

    Shape shape = a.createTransformedShape(element.shape);
    if (element.lineType != null) {
      // applyStyle returns a filter code. -1 skips the element, 20, 30, 40 and 50 draw a decorated
      // line, and any other code draws the outline plainly.
      int filter = doc.applyStyle(element.lineType, g, strokeColor);
      if (filter != 0) {
        // For a decorated or plain styled line larger than the clip, the shape is clipped first,
        // so the stroking below works only on the visible part.
        if (element.bounds.getHeight() > clip.getHeight() ||
            element.bounds.getWidth() > clip.getWidth()) {
          shape = a.createTransformedShape(UiUtils.clipShape(element.shape, clip));
        }
      }
      switch (filter) {
        case -1 :
        return;
        case 20 :
        case 30 :
        case 40 :
        case 50 :
        	// The base line is drawn first. The shape is then replaced by its dashed outline,
        	// which is used only to place the marks.
        	g.draw(shape);
        	
        BasicStroke strk;
        double iconScale = 1;
        float[] tick = null;
        switch (filter) {
          case 20 :
          case 40 :
          // The 1-unit dashes come in threes: a long gap, then two short ones. The marks go on the
          // middle dash of each group.
          tick = new float[] { 1, 11, 1, 4, 1, 4 };
          break; 
          case 30 :
          tick = new float[] { 1, 11, 1, 2, 1, 2 };
          break;
          case 50 :
          tick = new float[] { 1, 14, 1, 2, 1, 2 };
          break;
        }
        Pen r = doc.getStyle(element.lineType);
        // A pen wider than 4 scales the pattern. Width 8 gives a factor of 2, so 20 becomes {2,
        // 22, 2, 8, 2, 8}.
        if ((iconScale = r.width / 4.0) > 1) {
          for (int i = 0; i < tick.length; i++) tick[i] *= iconScale;
        } else iconScale = 1;
        strk = new BasicStroke((float)1, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_MITER, 1f, tick,
            (float)1.1);
        shape = strk.createStrokedShape(shape);
        
        double [] coords = new double[6];
        double
        minX = 0,
        minY = 0,
        maxX = 0,
        maxY = 0,
        xp0 = 0, yp0 = 0, xp1 = 0, yp1 = 0;

        // Each dash of the stroked outline is a closed subpath; the centres of
        // consecutive dashes are used to place the marks along the line.
        int cnt = 0;
        // Each dash of the stroked outline is a closed subpath. Its bounding-box centre is taken
        // at SEG_CLOSE and kept, along with the two before it.
        for (PathIterator pi = shape.getPathIterator(null); !pi.isDone(); pi.next()) {
          int seg = pi.currentSegment(coords);
          switch (seg) {
          case PathIterator.SEG_MOVETO :
            minX = coords[0];
            minY = coords[1];
            maxX = minX;
            maxY = minY;
            break;
          case PathIterator.SEG_LINETO:
          case PathIterator.SEG_QUADTO:
          case PathIterator.SEG_CUBICTO:
            if (coords[0] < minX) minX = coords[0];
            if (coords[0] > maxX) maxX = coords[0];
            if (coords[1] < minY) minY = coords[1];
            if (coords[1] > maxY) maxY = coords[1];
            break;
          case PathIterator.SEG_CLOSE: {
            double x = (minX + maxX) / 2;
            double y = (minY + maxY) / 2;
            if (cnt >= 2) {
              double dx0 = xp0 - xp1;
              double dy0 = yp0 - yp1;
              double h0 = Math.sqrt(dx0 * dx0 + dy0 * dy0);
              double dx1 = x - xp0;
              double dy1 = y - yp0;
              double h1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
              // A mark is drawn only when both gaps around the previous centre are short, meaning
              // that centre is the middle of a group. cnt is then set to -1, so two more dashes
              // must pass before the next test.
              if (h0 < iconScale + tick[3] + 1 && h1 < iconScale + tick[5] + 1) {
                double dx = dx0 + dx1, dy = dy0 + dy1;
                switch (filter) {
                case 20 :
                case 40 :
                  // Codes 20 and 40 draw an X centred on the middle dash. The arms run along
                  // (dx+dy, dx-dy) and its perpendicular, at 0.3 of the span of the group.
                  g.drawLine((int)Math.round(xp0 - 0.3 * (dx + dy)), (int)Math.round(yp0 + 0.3 * (dx - dy)), (int)Math.round(xp0 + 0.3 * (dx + dy)), (int)Math.round(yp0 - 0.3 * (dx - dy)));
                  g.drawLine((int)Math.round(xp0 - 0.3 * (dx - dy)), (int)Math.round(yp0 - 0.3 * (dx + dy)), (int)Math.round(xp0 + 0.3 * (dx - dy)), (int)Math.round(yp0 + 0.3 * (dx + dy)));
                  break;
                case 30 :
                  // Code 30 draws a single tick across the line, half the group's span long on
                  // each side.
                  g.drawLine((int)Math.round(xp0 - dy * 0.5),  (int)Math.round(yp0 + dx * 0.5), (int)Math.round( xp0 + dy * 0.5),  (int)Math.round(yp0 - dx * 0.5));
                  break;
                case 50 : {
                  // Code 50 joins the three centres with a zigzag: out to one side between the
                  // first and middle dash, then to the other side between the middle and last
                  // dash.
                  double ax = dx0 * -0.5 + dy0 * 1.0;
                  double ay = dx0 * -1.0 - dy0 * 0.5;
                  double bx = dx1 * -0.5 + dy1 * 1.0;
                  double by = dx1 * -1.0 - dy1 * 0.5;
                  g.drawLine((int)Math.round(xp1), (int)Math.round(yp1), (int)Math.round(xp0 + ax), (int)Math.round(yp0 + ay));
                  g.drawLine((int)Math.round(xp0 + ax), (int)Math.round(yp0 + ay), (int)Math.round(xp0), (int)Math.round(yp0));
                  g.drawLine((int)Math.round(xp0), (int)Math.round(yp0), (int)Math.round(xp0 - bx), (int)Math.round(yp0 - by));
                  g.drawLine((int)Math.round(xp0 - bx), (int)Math.round(yp0 - by), (int)Math.round(x), (int)Math.round(y));
                  break;
                }
                default :
                  break;
                }
                cnt = -1;
              }
            }
            ++cnt;
            xp1 = xp0;
            yp1 = yp0;
            xp0 = x;
            yp0 = y;
            break;
          }
          default :
            break;
          }
        }
   
        break;
        default :
      g.draw(shape);
      return;
      }
    }
    else if (element.fillType != null) {
      if (doc.applyStyle(element.fillType, g, fillColor) == -1)
        return;
      g.fill(shape);
	}
    else {
      // The caller's colours override the element's own. Colour and stroke are restored
      // afterwards.
      if (element.fillColor != null) {
        Color s = g.getColor();
        g.setColor(fillColor!=null ? fillColor : element.fillColor );
        g.fill(shape);
        g.setColor(s);
      }
      if (element.strokeColor != null) {
        Stroke s = g.getStroke();
        Color s2 = g.getColor();
        g.setColor(strokeColor!=null ? strokeColor : element.strokeColor );
        // The stroke width is in page units, scaled by the resolution, so width 0.5 at resX 4
        // becomes 2 pixels.
        g.setStroke(new BasicStroke((float)(element.strokeWidth*c.resX)));
        g.draw(shape);
        g.setColor(s2);
        g.setStroke(s);
      }
    }
  }

  /**
   * Cover method.
   * @param viewState OutlineStyle
   * @return boolean
   */
  boolean canShowLayer(OutlineStyle viewState) {
      // A restricted document outside page mode never shows the layer. antialiasMode 1 always
      // shows it, 2 shows it unless the display mode suppresses layers, and any other value hides
      // it.
      if (document.isRestricted()&&!document.isPageMode()) return false;
      switch( viewState.antialiasMode ) {
          case 1: return true;
          case 2:
              return !ComponentUtils.suppressesLayers(viewState.currentView.displayMode);
          default:return false;
      }
  }

  /**
   * Cover method
   * @param viewState OutlineStyle
   * @return boolean
   */
      boolean isLayerVisible(OutlineStyle viewState) {
      return canShowLayer( viewState );
  }

    
  void paintMarkup(Graphics2D g, OutlineStyle vs, Annotation m,
      boolean haveMousePosition) throws PropertyVetoException {
    PointRect screenRect = vs.toScreenRect( m.getBounds() );
    screenRect.normalize();
    Point pRight = new Point( screenRect.bottomRight.x, screenRect.topLeft.y );
    // Annotations are drawn only while backgroundEnabled is set. The popup update at the end still
    // runs without it.
    if( backgroundEnabled ) {
      Vector labelPositions = new Vector();
      boolean showLabel = settings.getBoolSetting( 65, false );
      Annotation selectedAnnotation = document.getSelectedAnnotation();

      if( m.kind == 2 ) {
          boolean relatedToSelectedAnnotation = m.isRelatedTo(selectedAnnotation);
          if (commentSelectedIcon==null)
              commentSelectedIcon=UiUtils.loadIcon("commentselected.png", this);
          if (backgroundIcon==null)
              backgroundIcon=UiUtils.loadIcon("comment.png", this);

          ImageIcon  commentIcon = relatedToSelectedAnnotation ?
              commentSelectedIcon : backgroundIcon;

        Image tinted;

        // Yellow comments use the icon as it is. Other colours get a tinted copy of the icon image
        // from the annotation.
        if( m.color.equals( Color.yellow ) ) {
          commentIcon.paintIcon( this, g, screenRect.topLeft.x - 1, screenRect.topLeft.y - 1 );
        } else {
          tinted = m.getTintedImage( this, relatedToSelectedAnnotation,
              commentIcon.getImage().getSource() );
          g.drawImage( tinted, screenRect.topLeft.x - 1, screenRect.topLeft.y - 1,
              this );
        }

        pRight.translate( 21, -28 );
        labelPositions.add( screenRect.topLeft );
      } else if( m.kind != 0 && m.kind != 6 ) {
        if( m.kind == 4 ) {
          // The selected editable annotation is skipped while actionState is 11. The same test
          // guards each shape kind below.
          if( actionState!=11
              || m!=selectedAnnotation
              || !m.isEditable() ) {
              Color save=g.getColor();
              Stroke strokesave=g.getStroke();

              Object oldRenderingHint=
                      g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);

              // A related annotation gets a thick stroke in its own colour with a thin contrast
              // line on top. Other annotations get a single 2-pixel stroke.
              if( m.isRelatedTo( selectedAnnotation ) ) {
                g.setStroke(new BasicStroke(4f));
                g.setColor(m.color);
                g.drawOval( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
                g.setStroke(new BasicStroke(1f));
                g.setColor( m.computeContrastColor() );
                g.drawOval( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              } else {
                g.setStroke(new BasicStroke(2f));
                g.setColor(m.color);
                g.drawOval( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              }
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          oldRenderingHint);
              g.setColor(save);
              g.setStroke(strokesave);

              labelPositions.add( new Point( screenRect.topLeft.x + screenRect.width() / 2,
                  screenRect.topLeft.y ) );
          }
        } else if( actionState!=11
              || m!=selectedAnnotation
              || !m.isEditable() ) {
              // Kinds other than 0, 2, 4 and 6 are drawn as polylines built at the current
              // resolution. Their label positions come from PolylineBatcher when there are at
              // least two points.
              Vector linePoints = m.buildLinePoints( this.viewState.currentView.resX );
              Color savedColor = g.getColor();
              Stroke oldStroke = g.getStroke();

              Object oldRenderingHint=
                      g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
              g.setColor(m.color);

              if( m.isRelatedTo( selectedAnnotation ) ) {
                g.setStroke(new BasicStroke(4f));
                drawPolyline( g, linePoints, false );
                g.setColor( m.computeContrastColor() );
                g.setStroke(new BasicStroke(1f));
                drawPolyline( g, linePoints, false );
              } else {
                g.setStroke(new BasicStroke(2f));
                drawPolyline( g, linePoints, false );
              }
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          oldRenderingHint);
              g.setColor(savedColor);
              g.setStroke(oldStroke);

              if( linePoints != null && linePoints.size() > 1 ) {
                PolylineBatcher batcher = new PolylineBatcher( 
                    linePoints, new PointCollector( this, labelPositions, vs ) );
                batcher.emitAll();
              }
        }
      } else if( actionState!=11
              || m!=selectedAnnotation
              || !m.isEditable() ) {
              Color save=g.getColor();
              Stroke strokesave=g.getStroke();
              // Kind 6 is first filled with translucent yellow using SrcOver, and the previous
              // composite is restored afterwards.
              if( m.kind == 6 ) {
                  Composite composite=g.getComposite();
                  g.setComposite(AlphaComposite.SrcOver);
                  g.setColor(Annotation.translucentYellow);
                  g.fillRect( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
                  g.setComposite(composite);
              }
              if( m.isRelatedTo( selectedAnnotation ) ) {
                g.setStroke(new BasicStroke(3f));
                g.setColor(m.color);
                g.drawRect( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
                g.setStroke(new BasicStroke(1f));
                g.setColor( m.computeContrastColor() );
                // Editable related rectangles larger than 20 pixels get contrast edges inset 10
                // pixels from each corner, so the thick coloured corners stay visible. Smaller
                // ones get a full contrast outline.
                boolean drawCorners =
                     m.isEditable() && (screenRect.width() > 20 || 
                    screenRect.height() > 20);
                if (drawCorners) {
                  if (screenRect.width() > 20) {
                    g.drawLine( screenRect.topLeft.x + 10, screenRect.topLeft.y, screenRect.bottomRight.x - 10, 
                        screenRect.topLeft.y );
                    g.drawLine( screenRect.topLeft.x + 10, screenRect.bottomRight.y, 
                        screenRect.bottomRight.x - 10, screenRect.bottomRight.y );
                  }
                  if (screenRect.height() > 20) {
                    g.drawLine( screenRect.topLeft.x, screenRect.topLeft.y + 10, screenRect.topLeft.x, 
                        screenRect.bottomRight.y - 10 );
                    g.drawLine( screenRect.bottomRight.x, screenRect.topLeft.y + 10, screenRect.bottomRight.x, 
                        screenRect.bottomRight.y - 10 );
                  }
                } else g.drawRect(screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              } else if (m.kind!=6) {
                  g.setStroke(new BasicStroke(2f));
                  g.setColor(m.color);
                  g.drawRect( screenRect.topLeft.x, screenRect.topLeft.y, screenRect.width(), screenRect.height() );
              }
              labelPositions.add( screenRect.topLeft );
              g.setColor(save);
              g.setStroke(strokesave);
      }

      // Labels appear only when setting 65 is on, which it is not by default. Each label is the
      // annotation's sequence label plus its reply label, drawn in contrast colour on a box of the
      // annotation's colour at every collected position.
      if( showLabel ) {
        Color save=g.getColor();
        Font font = g.getFont();
        g.setFont( font.deriveFont( 1f * font.getSize2D() ) );
        g.setColor( m.color );
        String label=Annotation.computeSequenceLabel( m, document.getSortedAnnotations(true) )
            +m.getReplyLabel(true);
        FontMetrics fm;

        for( Enumeration en = labelPositions.elements(); en.hasMoreElements(); ) {
          Point p = (Point)en.nextElement();

          g.setColor( m.color );
          fm = g.getFontMetrics( g.getFont() );
          g.fillRect( p.x, p.y, fm.stringWidth( label ) + 2, fm.getHeight() - 2 );
          g.setColor( m.computeContrastColor() );
          g.drawString( label, p.x + 1, p.y + fm.getHeight() - 4 );
        }

        g.setColor( save );
        g.setFont( font );
      }
    }

    if( isLayerVisible( this.viewState ) ) {
        // The popup is highlighted only when a mouse position is known and annotations are shown.
        boolean highlight=haveMousePosition&&backgroundEnabled;
        updateSelection( m, highlight );
    }
  }

    private void updateSelection(Annotation annotation, boolean highlight) throws PropertyVetoException {
    if( annotation.hasStandalonePopup() ) {
        // Only annotations with a standalone popup are handled. The frame is created once, between
        // the document's look-and-feel swap and its restore.
        boolean createFrame = annotation.dialog == null;

        annotation.setPage(this);
        if( createFrame ) {
          document.swapLookAndFeel();
          annotation.dialog = new AnnotationFrame2(this.desktop, annotation,
              annotation.isEditable() && annotation.hasChanges( true ) );
          document.restoreLookAndFeel();
        }

        boolean relatedToSelectedAnnotation = annotation.isRelatedTo(document.getHoverAnnotation());
        if( !createFrame && !relatedToSelectedAnnotation ) {
            annotation.moveDialog2( highlight );
        } else {
            // Always positions w/o raising, then the selected annotation's
            // popup is brought to the top
            boolean open=annotation.popupOpen;
            annotation.popupOpen = true;
            annotation.moveDialog2( highlight );
            annotation.popupOpen = open;

            if( relatedToSelectedAnnotation )
                // Move it above the rest
                annotation.dialog.setSelected( true );
            else if( !open )
                annotation.moveDialog2(highlight);
            else
                annotation.dialog.setSelected( false );
        }

    }
  }

  public final void zoomIn() throws MessageException, IOException, InterruptedException, URISyntaxException {
    // Every view action is applied at the centre of the component.
    applyAction(new Point(getWidth() / 2, getHeight() / 2), 1);
  }
  public final void zoomOut() throws MessageException, IOException, InterruptedException, URISyntaxException {
  applyAction(new Point(getWidth() / 2, getHeight() / 2), -1);
  }
  public final void zoomToFit(boolean rotation) throws MessageException, IOException, InterruptedException, URISyntaxException {
      // A single-layer view without rotation fits with action 4. Any other case uses action 6, the
      // configured resolution.
      if (document.isSingleLayerView()&&!rotation)
        applyAction(new Point(getWidth() / 2, getHeight() / 2), 4);
      else
          applyAction(new Point(getWidth() / 2, getHeight() / 2), 6);
    }

  public final void rotateClockwise() throws MessageException, IOException, InterruptedException, URISyntaxException {
    // The rotate methods pass actions 2 and 3, which setZoomAt hands on to zoomToFit.
    applyAction(new Point(getWidth() / 2, getHeight() / 2), 2);
  }
  public final void rotateCounterclockwise() throws MessageException, IOException, InterruptedException, URISyntaxException {
    applyAction(new Point(getWidth() / 2, getHeight() / 2), 3);
  }

  /**
   * Narrow waist method for zooming, rotating and other view actions.
   * @param point a point to zoom around
   * @param action an action to perform
   */
    public final void applyAction(Point point, int action) throws
      MessageException, IOException, InterruptedException,
      URISyntaxException {
    // Saves the previous state to history and notifies collaboration.
    setZoomAt(point, action, true, true);
  }
    private static boolean initialized = false;

    private FadeFilter fadeLight = new FadeFilter(1);
    private FadeFilter fadeDark = new FadeFilter(3);

    private static int mtAll = -1;
    private static int mtNone = 0;
    private static int mtZoom = 2;
    private static int mtPan = 1;
    private static int mtOrg = 3;
    private static int mlText = 6;
    private static int mtRectangle = 7;
    private static int mtArrow = 8;
    private static int zoom2 = 13;
    private static int modeMarker = 14;
    private static int modeLast = 17;
    int drag = 0;

    // 지정한 점을 중심으로 줌을 변경한 새 상태를 만들어 화면 상태에 대입
    private void setZoomAt(Point point, int action, boolean notify, boolean refresh)
            throws MessageException, IOException, InterruptedException, URISyntaxException {
        OutlineStyle oldState = this.viewState;
        OutlineStyle newState = oldState.copy((Vector) null);

        if (newState.currentView == null) return;
        if (newState.getView() == null) {
            return;
        }

        switch (action) {
            // 줌아웃
            case -1:
                // With more than one layer, zoom out halves the resolution. A single-layer view
                // divides it by 1.4, with a floor of 0.0001.
                if (!document.isSingleLayerView()) {
                    newState.currentView.resX /= 2;
                    newState.currentView.resY /= 2;
                } else {
                    newState.setZoom(Math.max(newState.currentView.resX / 1.4, 0.0001));
                }
                break;

            // 줌인
            case 1:
                // With more than one layer, zoom in doubles the resolution. A single-layer view
                // multiplies it by 2.8, with a cap of 10000.
                if (!document.isSingleLayerView()) {
                    newState.currentView.resX *= 2;
                    newState.currentView.resY *= 2;
                } else {
                    newState.setZoom(Math.min(newState.currentView.resX * 2.8, 10000));
                }
                break;

            // 뷰 사이즈에 맞춰 줌 2, 3
            case 2:
            case 3:
                newState.zoomToFit(action);
                break;

            case 4:
                if (document.isSingleLayerView()) {
                    newState.setZoom(newState.cachedView.resX);
                }
                break;

            // 설정된 배율로 줌
            case 6: {
                // The resolution comes from setting 72, or the given default when the setting is
                // not present.
                double scale = settings.getDoubleSetting(72, 2.834645669291339);
                newState.currentView.resX = scale;
                newState.currentView.resY = scale;
                break;
            }
        }

        // An action that leaves the resolution unchanged stops here, for example zooming in when
        // already at the cap. Action 0 always continues.
        if (action != 0 && newState.currentView.resX == this.viewState.currentView.resX) {
            return;
        }

        // 줌 중심
        Point2D.Double c = this.viewState.toPage(point);
        if (Log.enabled) Log.log("Center is now " + c);

        Dimension vs = this.getViewSize();
        if (newState.isRotated()) vs = new Dimension(vs.height, vs.width);

        DoubleRect newRect = newState.getBounds();
        int h = (int) Math.ceil(newRect.getWidth() * newState.currentView.resX);
        int v = (int) Math.ceil(newRect.getHeight() * newState.currentView.resY);

        int realVSize = vs.height;

        // 이미지가 뷰보다 크면 스크롤바(16) 공간을 확보
        if (h > vs.width) vs.height -= 16;
        if (v > vs.height) vs.width -= 16;
        if (h > vs.width) vs.height = realVSize - 16;

        // 새로운 화면 상태 정의
        newState.currentView.sizeX = vs.width / newState.currentView.resX;
        newState.currentView.sizeY = vs.height / newState.currentView.resY;
        newState.currentView.posX = c.getX() - newState.currentView.sizeX / 2;
        newState.currentView.posY = c.getY() - newState.currentView.sizeY / 2;

        newState.clampToBounds();

        // A clamp that leaves a zero size abandons the change.
        if (newState.currentView.sizeX == 0 || newState.currentView.sizeY == 0) return;

        this.setViewState(newState, notify, true, refresh);
    }

    // 뷰가 차지하는 실제 사이즈
    final Dimension getViewSize() {
        Dimension vs;
        CanvasScrollPanel panel = this.imageSource;
        vs = new Dimension();
        if (panel == null) vs = getSize();
        else vs = panel.getSize();
        // One pixel is taken off each side of the measured size.
        vs.setSize(vs.width - 1, vs.height - 1);
        return vs;
    }

    // 현재 document 또는 화면 상태의 이미지 속성으로 새 화면 상태를 구성

    public final void snapshotState(boolean notify)
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        if (document == null) return;

        PageState view;
        OutlineStyle oldState = this.viewState;
        OutlineStyle newState = oldState.copy((Vector) null);
        view = newState.getView().copy((Vector) null);

        // Set up the image properties
        if (this.viewState.currentView == null) {
            view.displayMode = document.getToolMode();
            view.displayLevel = document.getScale();
            view.dcm = document.getScaleMode();
            view.negate = document.negated;
            view.virtualFrameBuffer = document.virtualFrameBuffer;
            view.seamlessCheck = document.seamlessCheck;
            view.seamlessOverlap = document.seamlessOverlap;
            view.seamBox = DoubleRect.copyOf(document.getSeamRect());
            view.singleSepBlack = document.getPageSet().singleSepBlack;
            view.colorMatching = document.colorMatching;
            view.layerSettings = document.layerSettings;
        } else {
            view.negate = this.viewState.currentView.negate;
            view.virtualFrameBuffer = this.viewState.currentView.virtualFrameBuffer;
            view.colorMask = this.viewState.currentView.colorMask;
            view.overprintColor = this.viewState.currentView.overprintColor;
            view.viewTransform.copyFrom(this.viewState.currentView.viewTransform);
            view.enableBackground = this.viewState.currentView.enableBackground;
            view.backgroundColor = this.viewState.currentView.backgroundColor;
            view.displayMode = this.viewState.currentView.displayMode;
            view.displayLevel = this.viewState.currentView.displayLevel;
            view.dcm = this.viewState.currentView.dcm;
            view.seamlessCheck = this.viewState.currentView.seamlessCheck;
            view.seamlessOverlap = this.viewState.currentView.seamlessOverlap;
            view.seamBox = DoubleRect.copyOf(this.viewState.currentView.seamBox);
            view.singleSepBlack = this.viewState.currentView.singleSepBlack;
            view.colorMatching = this.viewState.currentView.colorMatching;

            // Copies entry by entry and reads as many entries as view's own array holds.
            for (int i = 0; i < view.halftoneColors.length; i++) view.halftoneColors[i] = this.viewState.currentView.halftoneColors[i];
            view.layerSettings = this.viewState.currentView.layerSettings;
        }

        // 이전 상태가 없고 seamless 모드이면 상태를 먼저 대입한 뒤 다시 구성
        if (this.viewState.currentView == null && view.seamlessCheck) {
            newState.currentView = view;
            this.viewState = newState;
            snapshotState(notify);
            return;
        }
        newState.currentView = view;

        // Fits the rebuilt view with mode 5. notify is passed as the history flag, so refreshState
        // records the step and setViewSize does not.
        newState.zoomToFit(5);
        setViewState(newState, notify, true, false);

        this.updateCursor((Point) null);
    }

    public final void refreshState()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        snapshotState(true);
    }

    // 주어진 상태로 화면을 바꾸고 그 설정을 document에 모두 대입
    void changeState2(OutlineStyle state, boolean notify, boolean refresh)
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        if (Log.enabled)
            Log.log("changeState(" + notify + "," + refresh + ") from " +
                    this.viewState.rotation + "," + this.viewState.mirror + " to " +
                    state.rotation + "," + state.mirror);

        // notify is passed to setViewState as its history flag. The back and forward methods pass
        // false because they manage the stacks themselves.
        state.zoomToVisible(true);
        this.setViewState(state, notify, refresh, false);

        // page scroll 설정
        document.setScroll(viewState.rotation, viewState.mirror,
                viewState.currentView.virtualFrameBuffer);

        // negation 설정
        if ( viewState.currentView.negate != document.negated )
            document.toggleNegate();

        // overprint 설정
        document.setOverprint(this.viewState.currentView.overprintColor);

        //  view 설정
        document.setViewSettings(this.viewState.currentView.viewTransform);

        // background 설정
        document.setBackground(this.viewState.currentView.enableBackground,
                this.viewState.workspaceBackgroundColor,
                this.viewState.currentView.backgroundColor);

        // Listeners receive getBackgroundColor once the background has been sent to the document.
        this.notifyBoundsChanged();

        //  halftone color 설정
        document.setHalftoneColors(this.viewState.currentView.halftoneColors);

        // display mode 설정
        document.setToolMode(this.viewState.currentView.displayMode);

        document.setColorLevels(viewState.currentView.dcm,
                viewState.currentView.displayLevel);

        // seamless 설정
        document.setSeamless(viewState.currentView.seamlessCheck,
                viewState.currentView.seamlessOverlap,
                viewState.seamlines,
                viewState.currentView.seamBox,
                viewState.sheetBackgroundColor);

        document.setSingleSeparation(this.viewState.currentView.singleSepBlack);

        document.setViewAnchor(this.viewState.cadSettings);

        // crop 설정
        document.setCropRect(viewState.margins,
                viewState.marginsMode,
                viewState.marginColor,
                viewState.marginColorDark);

        // 플래그 설정 'a'
        document.setFlagA(this.viewState.antialiasMode, false || true);

        // 플래그 설정 'b'
        document.setFlagB(viewState.antialiasSource, false || true);

        // Set the current view/page
        document.setCurrentPage(this.viewState.splitCoefficient);

        document.setPageSubIndex(this.viewState.downsampleMode);

        document.setReadOnly(this.viewState.expandMask);
    }

    // 화면 상태의 negation 설정이 document와 다르면 document 쪽을 전환
    private void updateSelectionTools()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        // Toggling only on a mismatch is needed because toggleNegate would otherwise invert a
        // document that already matches.
        if (viewState.currentView.negate != document.negated) {
            document.toggleNegate();
        }
    }

    // ImageRegion에 세팅된  page scroll을 document에 대입

    private void syncViewPosition()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setScroll(viewState.rotation, viewState.mirror,
                viewState.currentView.virtualFrameBuffer);
    }

    // PageState 에 세팅 된 overprint 설정을 document에 대입

    private void syncOverprint()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setOverprint(viewState.currentView.overprintColor);
    }

    // ImageRegion에 세팅 된 view 설정을 document에 대입
    private void syncViewSettings()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setViewSettings(viewState.currentView.viewTransform);
    }

    // ImageRegion에 세팅 된 background 설정을 document에 대입
    private void syncBackground()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setBackground(viewState.currentView.enableBackground, viewState.workspaceBackgroundColor,
                viewState.currentView.backgroundColor);
        // As in changeState2, listeners hear the background colour after the document has been
        // updated.
        this.notifyBoundsChanged();
    }

    // 화면 상태의 page를 document에 대입
    private void syncPage()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException  {
        document.setCurrentPage(viewState.splitCoefficient);
    }

    // 화면 상태의 sub-view를 document에 대입
    private void syncSub()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        document.setPageSubIndex(viewState.downsampleMode);
    }

    // 화면 상태의 read-only 설정을 document에 대입
    private void syncReadOnly()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setReadOnly(viewState.expandMask);
    }

    // ImageRegion에 세팅 된 Halftone color 설정을 document에 대입
    private void syncHalftone()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setHalftoneColors(viewState.currentView.halftoneColors);
    }

    // ImageRegion에 세팅 된 display mode 설정을 document에 대입
    private void syncToolMode()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        document.setToolMode(viewState.currentView.displayMode);
    }

    private void syncColorLevels()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setColorLevels(viewState.currentView.dcm,
                viewState.currentView.displayLevel);
    }

    // ImageRegion에 세팅 된 seamless 설정을 document 에 대입
    private void syncSeamless()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setSeamless(viewState.currentView.seamlessCheck,
                viewState.currentView.seamlessOverlap,
                viewState.seamlines, viewState.currentView.seamBox,
                viewState.sheetBackgroundColor);
    }

    private void syncSingleSeparation()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setSingleSeparation(viewState.currentView.singleSepBlack);
    }

    private void syncViewAnchor()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setViewAnchor(viewState.cadSettings);
    }

    // 화면 상태의 crop 영역 설정을 document 에 대입
    private void syncCropRect()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setCropRect(viewState.margins, viewState.marginsMode,
                viewState.marginColor, viewState.marginColorDark);
    }

    // 화면 상태의 flag a 설정을 document 에 대입
    private void syncFlagA()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setFlagA(viewState.antialiasMode, true);
    }

    // 화면 상태의 flag b 설정을 document 에 대입
    private void syncFlagB()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setFlagB(viewState.antialiasSource, true);
    }

    // 가장 처음 상태로 돌아감 (지나온 상태는 모두 redo 스택으로)
    public final void goBackAll()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        if (history.empty()) { // history 스택이 비어 있으면 돌아갈 수 없음
            return;
        }

        // With history A, B, C (C on top) and current state D: D goes to redo, and C, then B, are
        // pushed as A is reached. A is installed, and redo ends up as D, C, B with B on top, so
        // goForward returns B first.
        redoStack.push(viewState); // 현재 화면 상태를 redo 스택에 push
        OutlineStyle state = (OutlineStyle) history.pop();

        if (history.empty()) {
            changeState2(state, false, true);
            return;
        }
        do {
            redoStack.push(state);
            state = (OutlineStyle) history.pop();
        } while (!history.empty());

        changeState2(state, false, true);
    }

    // 가장 마지막 상태로 감 (지나온 상태는 모두 history 스택으로)
    public final void goForwardAll()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
        if (redoStack.empty()) {
            return;
        }
        // 먼저 현재 상태를 push한다
        history.push(viewState);

        // 첫번째 값을 꺼내서
        OutlineStyle state = (OutlineStyle) redoStack.pop();

        if (redoStack.empty()) {
            // 변경 후 바로 끝
            changeState2(state, false, true);
            return;
        }
        do {
            // 기존 history stack에 이력들을 모두 추가
            history.push(state);
            // 값 꺼내기
            state = (OutlineStyle) redoStack.pop();
        } while (!redoStack.empty());

        changeState2(state, false, true);
    }

    // 현재 상태를 redo 스택에 넣고 이전 상태로 돌아감
    public final void goBack()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
        if (history.empty()) {
            return;
        }
        // The current state moves to the other stack. changeState2 is called without saving
        // history, so nothing is pushed twice.
        redoStack.push(viewState);
        changeState2((OutlineStyle) history.pop(), false, true);
    }

    public final void goForward()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
        if (redoStack.empty()) {
            return;
        }
        history.push(viewState);
        changeState2((OutlineStyle) redoStack.pop(), false, true);
    }

    // 새 화면 상태를 대입하고 이미지를 요청
    void setViewState(OutlineStyle newState, boolean saveToHistory, boolean notifyNet,
                      boolean normalizeRegion)
            throws MessageException, IOException, InterruptedException, URISyntaxException {

        // A hidden canvas keeps its old state entirely. Not even the new state is stored.
        if (!isVisible())
            return;

        // Every state change resets the zoom index and tells listeners.
        setZoomLevel(0);
        if (newState.currentView == null)
            return;

        // 화면에서 1픽셀도 되지 않는 영역이면 상태만 대입
        if (newState.currentView.sizeX * newState.currentView.resX < 1
                || newState.currentView.sizeY * newState.currentView.resY < 1) {
            this.viewState = newState;
            return;
        }
        // History is saved only once a current layer exists. A new step clears the redo stack,
        // because forward states no longer follow.
        if (saveToHistory && getCurrentLayer() != null) {
            history.push(viewState);
            redoStack.clear();
        }
        this.viewState = newState;
        this.cursorOverride = true;
        this.updateCursor((Point) null);
        this.panOffset.setLocation(0, 0);
        this.pressPoint.setLocation(0, 0);
        this.notifyHandlers();


        PageState actualViewRegion = newState.currentView; // 요청할 영역
        PageState fullImageRegion = this.viewState.getView(); // full view

        // When full resolution is not allowed, the requested resolution is capped at the full
        // view's larger resolution, on a copy, so the installed state keeps the zoom the user
        // asked for.
        if (!this.document.canUseFullResolution(actualViewRegion)) {
            // 전체 해상도를 넘지 않도록 복사본의 해상도를 낮춤
            double r = Math.max(fullImageRegion.resX, fullImageRegion.resY);
            if (actualViewRegion.resX > r) {
                actualViewRegion = actualViewRegion.copy((Vector) null);
                actualViewRegion.resX = r;
                actualViewRegion.resY = r;
            }
        } else if (Log.enabled) {
            Log.log("Using full resolution image view");
        }

        // Clip the requested data to match the device resolution
        if (actualViewRegion.resX != 0 && actualViewRegion.resY != 0) {
            // Snaps the region to whole device pixels: the start is floored and the end is rounded
            // up. For example, at res 2, posX 10.3 and sizeX 5 become posX 10 and sizeX 5.5. When
            // no copy was made above, this changes newState.currentView itself.
            final double x = actualViewRegion.posX + actualViewRegion.sizeX;
            final double y = actualViewRegion.posY + actualViewRegion.sizeY;
            actualViewRegion.posX = Math.floor(actualViewRegion.posX * actualViewRegion.resX) / actualViewRegion.resX;
            actualViewRegion.posY = Math.floor(actualViewRegion.posY * actualViewRegion.resY) / actualViewRegion.resY;
            double w = (x - actualViewRegion.posX) * actualViewRegion.resX;
            actualViewRegion.sizeX = Math.ceil(w) / actualViewRegion.resX;
            double h = (y - actualViewRegion.posY) * actualViewRegion.resY;
            actualViewRegion.sizeY = Math.ceil(h) / actualViewRegion.resY;
        }

        if (Log.enabled) Log.log("Request Image. Mode: " + this.mode);

        // image data 요청, 요청할 수 없으면 그대로 다시 그림
        if (this.document.hasApprovalPage() && this.isFullResolutionAllowed()
                && fullImageRegion.sizeX != 0) {
            this.document.renderer.requestPreview(this.globalListener, actualViewRegion);
        } else {
            panOffset.setLocation(0, 0);
            pressPoint.setLocation(0, 0);
            cursorOverride = false;

            updateCursor((Point) null);

            repaint();
        }

        // Collaboration is updated only when asked, while showGrid is set and there is no active
        // figure.
        if (notifyNet && this.showGrid && activeFigure == null)
            updateCollaboration2(false, false, false);
    }

    final boolean isFullResolutionAllowed() {
        // Full resolution is refused only in CAD view mode 1 with setting 111 on, which it is by
        // default.
        if (viewState.cadSettings.viewMode == 1 &&
                settings.getBoolSetting(111, true))
            return false;
        return true;
    }

    // 현재 줌 레벨 반환
    public final int getCurrentIndex() {
        return currentLevel;
    }

    public final void clearOverlays() {
        // Neither overlay is changed here; listeners are only told about the current crop and
        // ruler strokes.
        notifyOverlay(cropPoint);
        notifyOverlay(marqueeTool);
    }

    void notifyOverlay(Stroke2 overlay) {
        ViewListener svct;
        for (int i = 0; i < this.listeners.size(); i++) {
            svct = (ViewListener) this.listeners.elementAt(i);
            svct.onSourceChanged(overlay);
        }
    }

    // 줌 레벨을 저장하고 listeners에 알림
    void setZoomLevel(int level) {
        this.currentLevel = level;
        ViewListener svct;
        for (int i = 0; i < this.listeners.size(); i++) {
            svct = (ViewListener) this.listeners.elementAt(i);
            svct.onIndexChanged(level);
        }
    }

    final void notifyBoundsChanged() {
        ViewListener svct;
        for (int i = 0; i < listeners.size(); i++) {
            svct = (ViewListener) listeners.elementAt(i);
            // Each listener receives the colour returned by the subclass's getBackgroundColor.
            svct.onColorChanged(getBackgroundColor());
        }
    }

    // prevent this method to be called recursively
    final synchronized void fireRepaintListeners() {
        // The method is synchronized and its lock is re-entrant, so a listener calling back on the
        // same thread would get in again. The flag makes such calls return at once, and finally
        // clears it even when a listener throws.
        if (keyDown) return;

        try {
            ViewListener svct;
            keyDown = true;
            for (int i = 0; i < listeners.size(); i++) {
                svct = (ViewListener) listeners.elementAt(i);
                svct.activated();
            }
        } finally {
            keyDown = false;
        }
    }

    void extendViaPen(Stroke2 focus) {
        // 기존 오버레이 제거 및 현재 오버레이 갱신
        if (!this.activeSelection.isNew() || !focus.isNew()) {
            this.paintOverlay(this.getGraphics(), false, this.activeSelection);
            this.activeSelection = focus;
            if (!this.isVisible())
                return;

            // A finished stroke is handed to paintOverlay, while an unfinished one is drawn
            // directly as its path.
            if (focus.finished)
                this.paintOverlay(this.getGraphics(), true, this.activeSelection);
            else
                this.drawPathShapes((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    private void updateHoverOverlay(Stroke2 drawOutline, boolean filledShape) {

        // Works like extendViaPen: the same empty check, the old stroke hidden, then the new one
        // drawn by the same two paths.
        if (this.activeSelection.isNew() && drawOutline.isNew()) return;

        this.paintOverlay(this.getGraphics(), false, this.activeSelection);
        this.activeSelection = drawOutline;

        if (!this.isVisible()) return;

        if (drawOutline.finished)
            this.paintOverlay(this.getGraphics(), true, this.activeSelection);
        else
            this.drawPathShapes((Graphics2D) this.getGraphics(), this.viewState);
    }

    void extendCrop(Stroke2 overlay) {
        this.applyPrimaryOverlay(overlay, false);
    }

    void applyPrimaryOverlay(Stroke2 overlay, boolean copy) {
        // 둘 다 비어 있지 않으면 기존 overlay 제거 및 새로운 overlay로 갱신
        if (!this.cropPoint.isNew() || !overlay.isNew()) {
            this.paintOverlay(this.getGraphics(), false, this.cropPoint);
            // With copy set, the canvas keeps its own Stroke2, so later changes the caller makes
            // to its object do not reach the installed overlay.
            this.cropPoint = copy ? new Stroke2(overlay) : overlay;
            // Listeners are told before the visibility check, so they hear about the change even
            // while the canvas is hidden.
            this.notifyOverlay(this.cropPoint);
            if (!this.isVisible()) return;
            if (overlay.finished)
                this.paintOverlay(this.getGraphics(), true, this.cropPoint);
            else
                this.drawCropRect((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    public final void clearPrimaryOverlay() {
        // An empty type-0 stroke replaces the crop, and the repaint draws the canvas without it.
        this.applyPrimaryOverlay(new Stroke2(0), false);
        this.repaint();
    }

    // 주어진 영역을 선택 오버레이로 지정
    public final void selectRegion(DoubleRect area) {
        // The new stroke takes area.max as its own max point object and is then normalized.
        // finished is false, so applyPrimaryOverlay outlines it through drawCropRect.
        Stroke2 focus = new Stroke2(area.min, 0);
        focus.bounds.max = area.max;
        focus.bounds.normalize();
        focus.finished = false;
        this.applyPrimaryOverlay(focus, false);
        this.repaint();
    }

    // 현재 뷰 전체 영역을 선택
    public final void selectCurrentArea() {
        if (this.viewState == null) return;
        // Selects the full view's rectangle; nothing happens while there is no view state.
        this.selectRegion(this.viewState.getView().getRect());
    }

    void extendMarquee(Stroke2 overlay) {
        this.applySecondaryOverlay(overlay, false);
    }

    void applySecondaryOverlay(Stroke2 overlay, boolean copy) {
        // Follows the same steps as applyPrimaryOverlay for the ruler, drawing an unfinished ruler
        // through drawRuler.
        if (!this.marqueeTool.isNew() || !overlay.isNew()) {
            this.paintOverlay(this.getGraphics(), false, this.marqueeTool);
            this.marqueeTool = copy ? new Stroke2(overlay) : overlay;
            this.notifyOverlay(this.marqueeTool);
            if (!this.isVisible())
                return;
            if (overlay.finished)
                this.paintOverlay(this.getGraphics(), true, this.marqueeTool);
            else
                this.drawRuler((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    void extendClose(Stroke2 overlay) {
        this.applyTertiaryOverlay(overlay, false);
    }

    void applyTertiaryOverlay(Stroke2 overlay, boolean copy) {
        // 오버레이의 삭제 및 새로운 오버레이 추가
        if (!this.closeTask.isNew() || !overlay.isNew()) {
            this.paintOverlay(this.getGraphics(), false, this.closeTask);

            this.closeTask = copy ? new Stroke2(overlay) : overlay;

            this.notifyOverlay(this.closeTask);

            if (!this.isVisible())
                return;

            if (overlay.finished)
                this.paintOverlay(this.getGraphics(), true, this.closeTask);
            else
                this.drawGridShade((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    void extendFocus(Stroke2 overlay) {
        // 둘 다 비어 있지 않으면 기존 overlay 제거 후 새 overlay 그림
        if (!this.focusOverlay.isNew() || !overlay.isNew()) {
            this.paintOverlay(this.getGraphics(), false, this.focusOverlay);
            this.focusOverlay = overlay;
            this.paintOverlay(this.getGraphics(), true, this.focusOverlay);
        }
    }

    // position에서 radius 안에 있는 가장 가까운 점 반환
    Point2D findNearestHit(PathElement overlay, Point2D position, double radius, DoubleRect clip) {
        Point2D.Double firstPoint = null;
        // does the item overlap with the visible clip?
        if (!clip.intersects(overlay.bounds.getMinX(), overlay.bounds.getMinY(),overlay.bounds.getWidth(), overlay.bounds.getHeight()))
            return null;

        // The same bridgeOption rules as paintAnnotationShape apply, but they are checked against
        // document.layerFilter instead of viewMode.
        switch (overlay.bridgeOption) {
            case -1:
                if (document.layerFilter.isPartial())
                    return null;
                break;

            case 1:
                if (!document.layerFilter.isPartial())
                    return null;
                break;

            case 2:
                if (!document.layerFilter.isComplete())
                    return null;
                break;
        }

        // A text label is tested only at its anchor position.
        if (overlay instanceof TextLabel) {
            TextLabel pointAnnotation = (TextLabel) overlay;
            if (position.distance(pointAnnotation.position.x, pointAnnotation.position.y) < radius)
                firstPoint = new Point2D.Double(pointAnnotation.position.x,
                        pointAnnotation.position.y);
        } else {
            // run through points checking co-ordinates
            double[] loc = new double[6];
            PathIterator i = overlay.shape.getPathIterator(null);
            while (!i.isDone()) {
                switch (i.currentSegment(loc)) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                    case PathIterator.SEG_QUADTO:
                    case PathIterator.SEG_CUBICTO:
                        // Each closer vertex shrinks the radius, so the nearest vertex strictly
                        // inside the original radius wins, and an earlier vertex keeps a tie. Only
                        // loc[0] and loc[1] are tested, which for curve segments is their first
                        // control point.
                        if (position.distance(loc[0], loc[1]) < radius) {
                            firstPoint = new Point2D.Double(loc[0], loc[1]);
                            radius = position.distance(loc[0], loc[1]);
                        }
                }
                i.next();
            }
        }

        return firstPoint;
    }

}
