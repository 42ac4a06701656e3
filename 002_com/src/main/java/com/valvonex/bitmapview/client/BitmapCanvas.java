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

/**
 * Canvas component of the bitmap viewer.
 */
public class BitmapCanvas extends JComponent {

    private static boolean busy = false;

    public static boolean enabled = true;

    final boolean xorDrawing = !MainApplet.runningAsApplication || !MainApplet.isMac();

    private FadeFilter fadeLevelOne = new FadeFilter(1);
    private FadeFilter fadeLevelThree = new FadeFilter(3);

    String label = null;

    Vector items = new Vector();

    private Frame parentFrame = null;
    JDesktopPane desktop = null;
    private JDesktopPane modalDesktop = null;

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

    private static boolean dirty = true;

    private static final int gridStep = 1;
    private static final int gridSpacing = 1;

    private static final int defaultFontSize = 24;
    private static final int defaultMargin = 19;

    private int lastX, lastY, anchorX, anchorY, startX, pendingRequest, endX, endY, deltaX, deltaY;

    private int lastAction;

    private static int tileSize = 64;

    private static int handleSize = 5;

    private static int labelOffset = 11;

    public UserSettings settings;

    int mode;

    int dragState = 0;
    int actionState = 0;
    int layerIndex = 0;

    Point2D.Double center = null;

    boolean dragging;

    boolean busy2;

    boolean axisVisible;

    boolean busy3;

    boolean readOnly;

    boolean dirty2;

    Point origin = new Point(0, 0);

    BitmapPanel2 imageSource = null;

    boolean autoFit = true;

    ImageRegion selection = null;

    private static ImageIcon backgroundIcon = null;
    private static ImageIcon commentSelectedIcon = null;

    boolean backgroundEnabled;
    private boolean canSelect;
    private boolean canEdit;

    boolean showGrid = false;

    boolean forceNew = true;

    boolean showRulers = false;

    long highlightUntil = 0;

    boolean clickPending = false;

    long flashUntil = 0;

    int defaultLevel;

    private int cursorState = 0;

    private HashMap valueMap = new HashMap();

    private KeyBinding dispatcher = null;

    private int currentLevel = 0;

    private boolean keyDown = false;

    private MouseListener mouseHandler = null;
    private MouseMotionListener motionHandler = null;

    private ComponentListener resizeHandler = null;

    private KeyEventHandler keyDispatcher = null;

    ViewState2 activeFigure = null;

    SelectionOutline startHandle = new SelectionOutline(this);

    SelectionOutline endHandle = new SelectionOutline(this);

    long lastPaintTime;

    ViewState2 viewState = new ViewState2(this);

    Stack history = new Stack();

    Stack redoStack = new Stack();

    private ViewCallback globalListener = new ImageReadyListener(this);

    private AnnotationListener documentListener = new RepaintListener(this);

    ViewListener annotationListener = new PointerEventHandler(this);

    CursorOverlay overlay = new CursorOverlay(this);

    Stroke2 cropPoint = new Stroke2(0);

    Stroke2 marqueeTool = new Stroke2(1);

    Stroke2 closeTask = new Stroke2(4);

    Stroke2 activeSelection = new Stroke2(2);

    Stroke2 focusOverlay = new Stroke2(0);

    private static Cursor handCursor = null;
    private static Cursor cursorResizeN = null;
    private static Cursor cursorResizeS = null;
    private static Cursor cursorResizeE = null;
    private static Cursor crosshairCursor = null;
    private static Cursor handCursor2 = null;
    private static Cursor cursorResizeNW = null;
    private static Cursor crosshairCursor2 = null;
    private static Cursor cursorResizeSW = null;
    private static Cursor cursorRotate = null;
    private static Cursor cursorCrosshair = null;

    private Point lastMouse = new Point();

    private Cursor currentCursor = null;

    Thread worker = null;

    boolean blinkOn = false;

    PageViewer document = null;

    Vector listeners = new Vector(1, 1);

    Point pressPoint = new Point();
    Point dragOffset = new Point();
    Point2D.Double panOffset = new Point2D.Double();

    Dimension size;

    boolean cursorOverride = false;

    private int clickCount;

    boolean repaintPending = false;

    private static int nextId = 0;

    private String[] backgroundLabels = {Messages.getMessage("BackgroundImage"), Messages.getMessage("BackgroundWindow"),
            Messages.getMessage("BackgroundBoth"), Messages.getMessage("BackgroundReset")};

    private ActionListener actionHandler = new CanvasActionListener(this);

    WaitingForCollab waitingForCollab = null;

    Integer paintCount = 0;
    Integer updateCount = 0;

    /** True if the mode is one of {@link #annotationTypes}. */
    static boolean isDrawingMode(int mode) {
        return
            mode == 16 || mode == 9 || mode == 21 ||
            mode == 19 || mode == 10 || mode == 18 ||
            mode == 20;
    }

    /** Index of the mode in {@link #annotationTypes}, or -1. */
    private static int toToolIndex(int mode) {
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

    final ImageRegion getCurrentRegion() {
        if (viewState == null) {
            return null;
        }
        return viewState.current;
    }

    public final void setViewSize(Dimension size) throws MessageException, IOException, InterruptedException, URISyntaxException {
        if (!size.equals(this.size)) {
            this.size = size;
            snapshotState(false);
        }
    }

    @Override
	public Dimension getPreferredSize() {
        return size != null ? new Dimension(size) : new Dimension(1, 1);
    }

    /** Returns the given shape clipped to this component's bounds, minus the visible
     * popup and modal internal frames. */
    final Area getVisibleArea(Shape s, boolean doStroke) {
    	if (desktop == null) {
            return new Area(s);
        }
    	Rectangle rect = getBounds();
        Area result = new Area(rect);
        JInternalFrame[] frames = desktop.getAllFramesInLayer(JLayeredPane.POPUP_LAYER);
        for (int i = 0; i < frames.length; i++) {
        	Point b = getLocationOnScreen();
        	Point c = desktop.getLocationOnScreen();
        	if (frames[i].isVisible()) {
        		Rectangle adjusted = frames[i].getBounds();
                adjusted.setLocation(adjusted.x - b.x + c.x, adjusted.y - b.y + c.y);
                Area current = new Area(adjusted);
                result.subtract(current);
        	}
        }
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
        clipped.intersect(result);
        return clipped;
    }

    int getStyleCode(boolean forText) {
        if (mode != 3 && mode != 0) {
            return forText ? 66 : 0;
        }
    	return forText ? 0 : 1;
    }

    /**
     * Draws the info box at the default level.
     */
    private void drawInfo(Graphics g, Point pixelPoint, Point2D docPoint, DoubleRect boundingBox, boolean drawBox, boolean detailed) {
    	drawInfoBox(g, pixelPoint, docPoint, boundingBox, drawBox, detailed, defaultLevel, true);
    }

    /**
     * Draws the coordinates and, if a box is given, its measurements next to the point.
     * Level 0 draws nothing; if drawing the text fails, it is retried once.
     */
    private void drawInfoBox(Graphics g, Point pixelPoint, Point2D docPoint, DoubleRect boundingBox, boolean drawBox, boolean detailed, int level, boolean retry) {
        while (pixelPoint != null && docPoint != null) {
            if (level == 0) {
                return;
            }

            if (!xorDrawing || MainApplet.isMac()) {
                drawBox = true;
            }

            Rectangle screenRect = getVisibleRect();
            screenRect.grow(2, 2);
            if (!screenRect.contains(pixelPoint)) {
                return;
            }

            if (transform() != null) {
                docPoint = (Point2D) docPoint.clone();
                transform().transform(docPoint, docPoint);
            }

            // collect all the values we want to display
            ImageRegion tile = viewState.getView();

            LookAndFeels sync = settings.sync;
            int unit = sync.getUnitIndex();
            String unitString = " " + sync.getUnitLabel();
            String docX = Messages.getMessage("XLabel") + "  " + sync.formatValueForUnit(docPoint.getX(), tile.resX, true, unit) + unitString;
            String docY = Messages.getMessage("YLabel") + "  " + sync.formatValueForUnit(docPoint.getY(), tile.resY, true, unit) + unitString;

            String dist = null;
            String angle = null;
            String boxWidth = null;
            String boxHeight = null;

            if (boundingBox != null) {
                if (transform() != null) {
                    boundingBox = new DoubleRect(boundingBox);
                    transform().transform(boundingBox.min, boundingBox.min);
                    transform().transform(boundingBox.max, boundingBox.max);
                }

                double dx = boundingBox.getWidth();
                double dy = boundingBox.getHeight();
                double dsDoc = Math.sqrt(dx * dx + dy * dy);
                double theta = Math.atan2(boundingBox.getHeight(), boundingBox.getWidth()) / Math.PI * 180;
                int axisFlipped = document.settings.getOrPutInt(25, 0);
                if (axisFlipped == 1) {
                    theta = -theta;
                }
                dist = Messages.getMessage("InfoDist") + "  " + sync.formatValue(dsDoc, tile.resX, false) + unitString;
                angle = Messages.getMessage("InfoAngle") + "  " + LookAndFeels.formatDecimal(theta, 2) + Messages.getMessage("UnitDegreeShort2");
                boxWidth = Messages.getMessage("InfoWidth") + "  " + sync.formatValue(Math.abs(boundingBox.getWidth()), tile.resX, false) + unitString;
                boxHeight = Messages.getMessage("InfoHeight") + "  " + sync.formatValue(Math.abs(boundingBox.getHeight()), tile.resY, false) + unitString;
            }

            Font infoFont = new Font("SansSerif", Font.BOLD, 11);
            g.setFont(infoFont);
            int detailX = pixelPoint.x + 7;
            int detailY = pixelPoint.y - 14;

            FontMetrics bounds = g.getFontMetrics(g.getFont());
            int maxLines = 0;
            int width = 0;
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
            int height = maxLines * nudge;
            if (!screenRect.contains(detailX, detailY, width, height)) {
                int adjY = pixelPoint.y;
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
                detailY += 14;
            }

            if (drawBox) {
                g.setPaintMode();
                g.setColor(new Color(1, 1, 1, 0.7f));
                g.fillRect(detailX - 2, detailY + 1, width + 5 - 2, maxLines * nudge);
                g.setColor(document.getForegroundColor());
            }

            try {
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
    	drawInfoBox(g, pixelPoint, docPoint, boundingBox, false, false, nudge ? 4 : 5, true);
    }

    private static void drawCrosshair(Graphics g, Point p) {
        int radius = 5;
        g.drawLine(p.x - radius, p.y, p.x + radius, p.y);
        g.drawLine(p.x, p.y - radius, p.x, p.y + radius);
    }

    private static double square(double d) {
        return d * d;
    }

}
