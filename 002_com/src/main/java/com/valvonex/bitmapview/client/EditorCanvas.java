package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.PointRect;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.SwingUtilities;

public class EditorCanvas extends JComponent {

    public static boolean enabled = true;
    
    // XOR drawing is used unless running as an application on a Mac
    final boolean xorFeedback = !MainApplet.runningAsApplication || !MainApplet.isMac();
    private FadeFilter highlightFilter = new FadeFilter(1);
    private FadeFilter monochromeFilter = new FadeFilter(3);
    
    String label;
    
    Vector items = new Vector();
    JDesktopPane desktop = null;

    int originX, originY;

    private static int modeSelect = 7;
    private static int modeDraw2 = 9;
    private static int modeRect = 12;
    private static int handleNone = 0;

    private int anchorY, lastAction;

    public UserSettings settings;

    int mode;
    int subMode = 0;
    int actionState = 0;
    boolean mousePressed;
    boolean mouseDragged;
    boolean mouseMoved;
    boolean mouseReleased;
    boolean autoFit = true;
    ImageRegion selection = null;

    private static ImageIcon commentSelectedIcon = null;

    boolean backgroundEnabled;
    private boolean canSelect;
    private boolean canEdit;
    boolean showRulers = false;
    boolean clickPending = false;
    private int cursorState = 0;
    SelectionHandle startHandle = new SelectionHandle(this);
    SelectionHandle endHandle = new SelectionHandle(this);
    long lastPaintTime;
    ViewState2 viewState = new ViewState2(this);
    CursorTracker cursorTracker = new CursorTracker(this);
    Stroke2 cropPoint = new Stroke2(0);
    Stroke2 marqueeTool = new Stroke2(1);
    Stroke2 closeTask = new Stroke2(4);
    Stroke2 activeSelection = new Stroke2(2);
    Stroke2 focusOverlay = new Stroke2(0);

    Thread worker = null;

    AnnotationSource document = null;
    boolean repaintPending = false;
    Integer busyCount = 0;

    public final void repaintIfPending() {
        if (repaintPending)
            repaint();
    }

    @Override
    public void repaint() {
        if (Log.debug) {
            Log.log("ImagePane.repaint BaseMode is " + mode);
        }
        super.repaint();
    }

    @Override
    public void paint(Graphics graphics) {
        cursorState++;

        synchronized (startHandle) {
            try {
                if (Log.debug)
                    Log.log("ImagePane.paint " + this.getName());
                if (autoFit) {
                    if (!(this instanceof EditablePane))
                        snapshotState(false);
                    if (xorFeedback) {
                        try {
                            int position;
                            Graphics g = this.getGraphics();
                            g.setColor(Color.black);
                            g.setXORMode(Color.white);
                            FontMetrics metrics = graphics.getFontMetrics(graphics.getFont());
                            position = metrics.getAscent();
                            g.drawString("-", 0, position);
                        } catch (InternalError caught) {
                            caught.printStackTrace();
                            Log.log("Caught exception: " + caught.getMessage());
                        }
                    }

                    autoFit = false;
                    return;
                }
                if ((viewState == null) || (viewState.currentView == null) || (viewState.cachedView == null))
                    return;
                repaintPending = false;
                if (document == null)
                    return;
                ImageRegion region = viewState.currentView;
                ImageRegion cached = viewState.cachedView;

                synchronized (startHandle) {
                    startHandle.clear();
                    endHandle.clear();
                }
                focusOverlay.finished = false;
                marqueeTool.finished = false;
                closeTask.finished = false;
                cropPoint.finished = false;
                activeSelection.finished = false;
                graphics.setPaintMode();

                Dimension canvasSize = new Dimension(this.getVisibleRect().width, this.getVisibleRect().height), viewSize;
                int regionWidth = region.getPixelWidth(), regionHeight = region.getPixelHeight();
                viewSize = viewState.isRotated() ? new Dimension(regionHeight, regionWidth) : new Dimension(regionWidth, regionHeight);
                originX = (canvasSize.width < viewSize.width) ? 0 : (canvasSize.width - viewSize.width) / 2;
                originY = (canvasSize.height < viewSize.height) ? 0 : (canvasSize.height - viewSize.height) / 2;
                if (Log.debug) {
                    Log.log("PaintPos: " + originX + ", " + originY);
                    Log.log("CanvasSize: " + canvasSize.width + ", " + canvasSize.height);
                    Log.log("ViewSize: " + viewSize.width + ", " + viewSize.height);
                }

                Vector imageList = items;
                Enumeration iterator = imageList.elements();
                Graphics2D graphics2D = (Graphics2D) graphics;

                if (isFullResolutionAllowed()) {
                    if (imageList.size() != 0) {
                        // draw image(s)
                        Object priorInterp = graphics2D.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
                        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                        for (; iterator.hasMoreElements();) {
                            ImageView info = (ImageView) iterator.nextElement();
                            AffineTransform transform = null;
                            DoubleRect screenBox = null, regionBox = info.bounds.getRect();

                            screenBox = new DoubleRect(viewState.toScreen(regionBox.min), viewState.toScreen(regionBox.max));
                            double pixelWidth = regionBox.getWidth() * info.bounds.resX, pixelHeight = regionBox.getHeight() * info.bounds.resY;

                            switch (viewState.orientation) {
                                case 0:
                                    transform = new AffineTransform(screenBox.getWidth() / pixelWidth, 0, 0, screenBox.getHeight() / pixelHeight, screenBox.min.x, screenBox.min.y);
                                    break;
                                case 1:
                                    transform = new AffineTransform(0, screenBox.getHeight() / pixelWidth, screenBox.getWidth() / pixelHeight, 0, screenBox.min.x, screenBox.min.y);
                                    break;
                                case 2:
                                    transform = new AffineTransform(screenBox.getWidth() / pixelWidth, 0, 0, screenBox.getHeight() / pixelHeight, screenBox.min.x, screenBox.min.y);
                                    break;
                                case 3:
                                    transform = new AffineTransform(0, screenBox.getHeight() / pixelWidth, screenBox.getWidth() / pixelHeight, 0, screenBox.min.x, screenBox.min.y);
                                    break;
                            }

                            if (Log.debug)
                                Log.log("DrawImage");

                            switch (document.colorFilter.type) {
                                case 3:
                                    graphics2D.drawImage(info.getFilteredImage(this, highlightFilter), transform, this);
                                    break;
                                case 4:
                                    graphics2D.drawImage(info.getFilteredImage(this, monochromeFilter), transform, this);
                                    break;
                                default:
                                    graphics2D.drawImage(info.decodeImage(), transform, this);
                                    break;
                            }
                        }

                        if (((document.getPageCount() == 0) || ((document.getPageCount() == 1) && (document.isServerBacked() || document.isSessionActive()))) && (region.resX > 10 * cached.resX)) {
                            // pixel grid when zoomed in far enough
                            graphics.setColor(Color.black);
                            if (xorFeedback)
                                graphics.setXORMode(Color.white);
                            int firstX = (int) Math.ceil(region.posX * cached.resX), firstY = (int) Math.ceil(region.posY * cached.resY);
                            int lastX = (int) Math.floor((region.posX + region.sizeX) * cached.resX), lastY = (int) Math.floor((region.posY + region.sizeY) * cached.resY);
                            DoubleRect rect = new DoubleRect();
                            for (int i = firstX; i <= lastX; i++) {
                                rect.min.x = i / cached.resX;
                                rect.min.y = region.posY;
                                rect.max.x = rect.min.x;
                                rect.max.y = rect.min.y + region.sizeY;
                                PointRect mapped = viewState.toScreenRect(rect);
                                graphics.drawLine(mapped.topLeft.x, mapped.topLeft.y, mapped.bottomRight.x, mapped.bottomRight.y);
                            }
                            for (int i = firstY; i <= lastY; i++) {
                                rect.min.x = region.posX;
                                rect.min.y = i / cached.resY;
                                rect.max.x = rect.min.x + region.sizeX;
                                rect.max.y = rect.min.y;
                                PointRect mapped = viewState.toScreenRect(rect);
                                graphics.drawLine(mapped.topLeft.x, mapped.topLeft.y, mapped.bottomRight.x, mapped.bottomRight.y);
                            }
                        }

                        graphics.setPaintMode();
                        if (priorInterp != null)
                            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, priorInterp);
                    }

                    // draw seam lines, if enabled
                    if (region.seamlessCheck && viewState.showSeams) {
                        DoubleRect seamBox = null;
                        if (region.seamBox != null)
                            seamBox = region.seamBox;
                        else
                            seamBox = document.getSeamBox(region.displayMode);
                        PointRect mapped = viewState.toScreenRect(seamBox), visible = viewState.toScreenRect(region.getRect());
                        graphics.setColor(viewState.seamColor);
                        graphics.drawLine(visible.topLeft.x, mapped.topLeft.y, visible.bottomRight.x, mapped.topLeft.y);
                        graphics.drawLine(visible.topLeft.x, mapped.bottomRight.y, visible.bottomRight.x, mapped.bottomRight.y);
                        graphics.drawLine(mapped.bottomRight.x, visible.topLeft.y, mapped.bottomRight.x, visible.bottomRight.y);
                        graphics.drawLine(mapped.topLeft.x, visible.topLeft.y, mapped.topLeft.x, visible.bottomRight.y);
                    }
                }
                // end isFullResolutionAllowed()

                // draw selection box
                if ((mode != 0) && (mode != 3) && viewState.showBoundingBox) {
                    if ((this.viewState != null) && (this.viewState.currentView != null)) {
                        ViewState2 view = this.viewState;
                        ImageRegion current = view.currentView;
                        AffineTransform transform = view.buildTransform(null);
                        switch (current.displayMode) {
                            case 0:
                            case 5:
                            case 9:
                            case 10:
                                drawBoundingBox(graphics2D, transform, view.primaryShape, document.outlineSettings.primaryOutline());
                                if ((current.displayMode == 9) && (viewState.outlineMode != 0))
                                    drawBoundingBox(graphics2D, transform, (view.secondaryShape != null) ? view.secondaryShape : view.primaryShape, document.outlineSettings.secondaryOutline());
                                break;
                            case 1:
                            case 11:
                                drawBoundingBox(graphics2D, transform, (view.secondaryShape != null) ? view.secondaryShape : view.primaryShape, document.outlineSettings.secondaryOutline());
                                break;
                            default:
                                drawBoundingBox(graphics2D, transform, view.primaryShape, document.outlineSettings.primaryOutline());
                                drawBoundingBox(graphics2D, transform, (view.secondaryShape != null) ? view.secondaryShape : view.primaryShape, document.outlineSettings.secondaryOutline());
                                break;
                        }
                    }
                }

                // draw the layer overlays
                if (settings.saveEnabled && (!document.isServerBacked() || (imageList.size() == 0) || settings.getBoolSetting(111, true)) && (document.colorFilter.type != 0)) {
                    if ((document.colorFilter.type == 1) || (imageList.size() == 0)) {
                        // fill the view bounds with the background color
                        PointRect mapped = viewState.toScreenRect(viewState.getBounds());
                        mapped.normalize();
                        graphics2D.setColor(region.getBackgroundColor());
                        graphics2D.fillRect(mapped.topLeft.x, mapped.topLeft.y, mapped.width(), mapped.height());
                    }
                    paintOverlays(graphics2D);
                }

                // draw markup
                if ((mode != 0) && (mode != 3) && canShowLayer(viewState)) {
                    Annotation selected = document.getSelectedAnnotation();
                    Vector selections = new Vector();
                    for (Enumeration enumeration = document.getAnnotations(true, true, true).elements(); enumeration.hasMoreElements();) {
                        Annotation item = (Annotation) enumeration.nextElement();
                        if ((selected == null) || !item.isRelatedTo(selected)) {
                            if (!canSelect)
                                paintMarkup(graphics2D, viewState, item, backgroundEnabled && (!canEdit || !item.isFromFile()));
                            else
                                item.moveDialog2(false);
                        } else {
                            selections.add(item);
                        }
                    }
                    for (Enumeration enumeration = selections.elements(); enumeration.hasMoreElements();)
                        paintMarkup(graphics2D, viewState, (Annotation) enumeration.nextElement(), backgroundEnabled);
                }

                // selection rectangle and view overlays
                if ((imageList.size() > 0) || document.hasPreview()) {
                    viewState.dirty = true;

                    if (mode == 3) {
                        if (selection != null) {
                            int imageWidth = viewState.isRotated() ? region.getPixelHeight() : region.getPixelWidth(), imageHeight = viewState.isRotated() ? region.getPixelWidth() : region.getPixelHeight();

                            PointRect mapped = viewState.toScreenRect(selection.getRect());
                            mapped.normalize();
                            if (mapped.bottomRight.x - mapped.topLeft.x <= 3)
                                mapped.bottomRight.x = mapped.topLeft.x + 3;
                            if (mapped.bottomRight.y - mapped.topLeft.y <= 3)
                                mapped.bottomRight.y = mapped.topLeft.y + 3;
                            if (mapped.topLeft.x < originX)
                                mapped.topLeft.x = originX;
                            if (mapped.topLeft.y < originY)
                                mapped.topLeft.y = originY;
                            if (mapped.bottomRight.x >= originX + imageWidth)
                                mapped.bottomRight.x = originX + imageWidth - 1;
                            if (mapped.bottomRight.y >= originY + imageHeight)
                                mapped.bottomRight.y = originY + imageHeight - 1;
                            Color oldColor = graphics2D.getColor();
                            graphics2D.setColor(Color.darkGray);
                            graphics2D.drawRect(mapped.topLeft.x + 1, mapped.topLeft.y + 1, mapped.width(), mapped.height());
                            graphics2D.setColor(Color.red);
                            graphics2D.drawRect(mapped.topLeft.x, mapped.topLeft.y, mapped.width(), mapped.height());
                            if (document.hasPreview()) {
                                Object priorAntialias = graphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                graphics2D.drawLine(mapped.topLeft.x, mapped.topLeft.y, originX, originY);
                                graphics2D.drawLine(mapped.bottomRight.x, mapped.bottomRight.y, originX + imageWidth, originY + imageHeight - 1);
                                graphics2D.drawLine(mapped.topLeft.x, mapped.bottomRight.y, originX, originY + imageHeight - 1);
                                graphics2D.drawLine(mapped.bottomRight.x, mapped.topLeft.y, originX + imageWidth, originY);
                                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, priorAntialias);
                            }
                            graphics2D.setColor(oldColor);
                        }
                        if (actionState == 3) {
                            drawCropRect(graphics2D, viewState);
                            synchronized (startHandle) {
                                startHandle.paintMarchingAnts(graphics2D);
                            }
                        }
                    }

                    if (showRulers)
                        drawScanArrow(graphics2D, viewState);

                    // draw a box showing the current view resolution
                    if (clickPending) {
                        ViewState2 view = viewState;
                        if ((view != null) && (view.currentView != null)) {
                            int originX = this.getVisibleRect().width / 2;
                            int originY = this.getVisibleRect().height / 2;
                            MeasureUnits syncChildren = settings.sync;

                            String label = "View res: " + syncChildren.formatResolutionValue(view.currentView.resX) + " " + syncChildren.getResolutionUnitLabel();
                            if (view.cachedView.resX != 0) {
                                if (view.cachedView.resX > view.currentView.resX)
                                    label += "; Zoom " + MeasureUnits.formatDecimal(view.cachedView.resX / view.currentView.resX, 3) + ":1";
                                else
                                    label += "; Zoom 1:" + MeasureUnits.formatDecimal(view.currentView.resX / view.cachedView.resX, 3);
                            }
                            graphics2D.setFont(new Font("SansSerif", Font.BOLD, 16));
                            FontMetrics metrics = graphics2D.getFontMetrics(graphics2D.getFont());
                            int height = metrics.stringWidth(label), posX = originX - height / 2, posY = originY - 8;
                            graphics2D.setColor(new Color(1f, 1f, 1f, 0.7f));
                            graphics2D.fillRect(posX - 5, posY - 5, height + 10, 26);
                            graphics2D.setColor(document.getTextColor());
                            graphics2D.drawString(label, posX, posY + 16);
                        }
                    }
                    label = null;
                }

                if (Log.debug)
                    Log.log("BaseMode is " + mode);
                paintOverlay(graphics, true, focusOverlay);

                switch (actionState) {
                    case 3:
                        break;
                    case 11:
                    case 12:
                    case 18:
                    case 20:
                        SwingUtilities.invokeLater(new RepaintPrimary(this));
                        break;
                    case 26:
                        SwingUtilities.invokeLater(new RepaintSecondary(this));
                        break;
                    default:
                        if (mode == 8) {
                            drawRuler(graphics2D, viewState);
                            if (marqueeTool.relative)
                                SwingUtilities.invokeLater(new RepaintPrimaryCopy(this));
                        } else if (mode == 25) {
                            drawGridShade(graphics2D, viewState);
                            if (closeTask.relative)
                                SwingUtilities.invokeLater(new RepaintSecondaryCopy(this));
                        }
                }
                switch (actionState) {
                    case 2:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        SwingUtilities.invokeLater(new RepaintTertiary(this));
                        break;
                    case 3:
                        break;
                    default:
                        if ((mode != 0) && (mode != 3)) {
                            drawCropRect(graphics2D, viewState);
                            if (cropPoint.relative)
                                SwingUtilities.invokeLater(new RepaintTertiaryCopy(this));
                        }
                }
                if ((actionState == 11) || (actionState == 16) || (actionState == 17)) {
                    SwingUtilities.invokeLater(new RepaintQuaternary(this));
                }
                cursorTracker.lastPoint = null;
            } catch (Throwable caught) {
                caught.printStackTrace();
                label = Messages.getMessage("DrawError") + " " + caught;
            }

            if (label != null) {
                FontMetrics metrics = graphics.getFontMetrics(graphics.getFont());
                int drawPosY = metrics.getAscent();
                graphics.drawString(label, 0, drawPosY);
            }

            if (Log.debug)
                Log.log("ImagePane.paint end");

            lastPaintTime = System.currentTimeMillis();
            if (worker != null) {
                synchronized (worker) {
                    worker.interrupt();
                }
            }
        }
    }

    public final SvgDocument getCurrentLayer2() {
        return document.getLayer(viewState.currentView.displayMode, viewState.currentView.colorMask);
    }

    private SvgDocument lookupCurrentLayer() {
        return document.getSecondaryLayer(viewState.currentView.displayMode, viewState.currentView.colorMask);
    }

    public final AffineTransform getTransform() {
        AffineTransform rv = null;
        if (viewState != null) {
            if (viewState.currentView != null)
                rv = document.getLayerTransform(viewState.currentView.displayMode, viewState.currentView.colorMask);
        }
        return rv;
    }

    private void paintOverlays(Graphics2D g) {

        SvgDocument item = null;

        item = getCurrentLayer2();
        if (item == null)
            return;

        final ViewState2 viewCopy = viewState;
        ImageRegion regionCopy;
        if ((viewCopy != null) && ((regionCopy = viewCopy.currentView) != null)) {
            Color tmp1 = null, tmp2 = null;
            if (ToolModes.hasLayerTint(viewCopy.currentView.displayMode)) {
                Color color = document.getLayerColor(0);
                tmp1 = new Color(color.getRed(), color.getGreen(), color.getBlue(), 192);
                tmp2 = new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
            }
            paintLayers(g, item, viewCopy, regionCopy, tmp1, tmp2);

            if (ToolModes.isSingleLayer(viewCopy.currentView.displayMode) == false) {
                item = lookupCurrentLayer();
                if (item == null)
                    return;
                tmp1 = tmp2 = null;
                if (ToolModes.hasLayerTint(viewCopy.currentView.displayMode)) {
                    Color color = document.getLayerColor(1);
                    tmp1 = new Color(color.getRed(), color.getGreen(), color.getBlue(), 192);
                    tmp2 = new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
                }
                paintLayers(g, item, viewCopy, regionCopy, tmp1, tmp2);
            }
        }
    }
}
