/*
 * Paints one page view of a bitmap document and handles the editing interaction around it. paint
 * layers the scaled image tiles, an optional pixel grid, seam lines, trim boxes, vector overlay
 * layers, annotations, selection and tool overlays, and finally an error label if drawing threw.
 * Around that drawing the class picks cursors and snap points from mouse positions, turns screen
 * selections and pans into page rectangles for listeners, computes zoom-to-fit views on a copy of
 * the view state, builds the background popup menu, creates annotations, and runs a collaboration
 * exchange with the document's server. State read by paint, such as viewState, mode, actionState,
 * items and the overlay strokes, is shared with the superclass and changed by setMode, zoomTo and
 * the static helpers. paint, removeListeners and the collaboration methods coordinate with the
 * worker and collaboration threads through interrupts.
 */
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
import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import com.valvonex.bitmapview.client.esvg.Layer;
import com.valvonex.bitmapview.client.esvg.OneupGroup;
import com.valvonex.bitmapview.client.esvg.OneupLayer;
import com.valvonex.bitmapview.client.esvg.PathElement;
import com.valvonex.core.MessageException;
import java.awt.Cursor;
import java.io.IOException;
import java.net.URISyntaxException;
import com.valvonex.core.KeyEventHandler;
import com.valvonex.core.UiUtils;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Adds page painting, cursor and snap handling, zoom and pan, and collaboration to BitmapCanvas;
 * the static methods near the end take the canvas as their first argument and forward to its
 * instance members, mostly unchanged.
 */
public class EditorCanvas extends BitmapCanvas {

    // XOR drawing is used unless running as an application on a Mac
    final boolean xorFeedback = !MainApplet.runningAsApplication || !MainApplet.isMac();
    /**
     * Used by paint when document.colorFilter.viewMode is 3; monochromeFilter is used for viewMode
     * 4, and every other view mode draws the decoded image without a filter.
     */
    private FadeFilter highlightFilter = new FadeFilter(1);
    private FadeFilter monochromeFilter = new FadeFilter(3);
    
    int subMode = 0;
    boolean mousePressed;
    boolean mouseDragged;
    boolean mouseMoved;
    boolean mouseReleased;

    Integer busyCount = 0;

    /**
     * Forwards every argument to the superclass; no state of this class is set here.
     */
    public EditorCanvas(PreferenceStore settings, AnnotationSource document, Frame frame,
            JDesktopPane desktop, JDesktopPane modalDesktop) {
        super(settings, document, frame, desktop, modalDesktop);
    }

    /**
     * Same as the other constructor, with the interactive flag and initial size passed on to the
     * superclass.
     */
    public EditorCanvas(boolean interactive, Dimension size, PreferenceStore settings,
            AnnotationSource document, Frame frame, JDesktopPane desktop, JDesktopPane modalDesktop) {
        super(interactive, size, settings, document, frame, desktop, modalDesktop);
    }

    /**
     * Repaints only when an earlier step set repaintPending; setMode sets it, and paint clears it
     * once both views exist, so a caller can batch several changes and repaint once.
     */
    public final void repaintIfPending() {
        if (repaintPending)
            repaint();
    }

    /**
     * Logs the current base mode when logging is on, then leaves scheduling to Swing.
     */
    @Override
    public void repaint() {
        if (Log.enabled) {
            Log.log("ImagePane.repaint BaseMode is " + mode);
        }
        super.repaint();
    }

    /**
     * The whole paint runs while holding the startHandle monitor, so other code that locks
     * startHandle waits until the frame is done. Any Throwable thrown while drawing is caught and
     * turned into a text label at the top-left corner, and at the end lastPaintTime is stored and
     * the worker thread, if there is one, is interrupted.
     */
    @Override
    public void paint(Graphics graphics) {
        // Counts every paint call, including the calls that return early below.
        cursorState++;

        synchronized (startHandle) {
            try {
                if (Log.enabled)
                    Log.log("ImagePane.paint " + this.getName());
                // With autoFit set, this paint only snapshots state (skipped for EditablePane),
                // optionally marks the corner, clears the flag and returns; the page itself is
                // drawn on the next paint.
                if (autoFit) {
                    if (!(this instanceof EditablePane))
                        snapshotState(false);
                    // Draws through a fresh Graphics from getGraphics rather than the paint
                    // Graphics; an InternalError here is logged, so autoFit is still cleared and
                    // the method still returns.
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

                    // Clearing the flag before returning keeps the next paint from taking this
                    // branch again.
                    autoFit = false;
                    return;
                }
                // Nothing is drawn until both the current and cached views exist; repaintPending
                // is only cleared after this check, so a pending repaint stays pending while the
                // view is missing.
                if ((viewState == null) || (viewState.currentView == null) || (viewState.cachedView == null))
                    return;
                repaintPending = false;
                if (document == null)
                    return;
                PageState region = viewState.currentView;
                PageState cached = viewState.cachedView;

                // Re-entering the monitor already held is allowed in Java; the handle lists are
                // emptied so that handles drawn later in this paint start from nothing.
                synchronized (startHandle) {
                    startHandle.clear();
                    endHandle.clear();
                }
                // Resetting these flags makes each of the five overlay strokes count as not yet
                // drawn for this frame.
                focusOverlay.finished = false;
                marqueeTool.finished = false;
                closeTask.finished = false;
                cropPoint.finished = false;
                activeSelection.finished = false;
                graphics.setPaintMode();

                // The view is centred when it is smaller than the visible area and pinned to 0
                // otherwise; for example a visible width of 800 and a view width of 600 give
                // originX 100, while a view width of 1000 gives 0. A rotated view swaps the
                // region's pixel width and height first.
                Dimension canvasSize = new Dimension(this.getVisibleRect().width, this.getVisibleRect().height), viewSize;
                int regionWidth = region.getPixelWidth(), regionHeight = region.getPixelHeight();
                viewSize = viewState.isRotated() ? new Dimension(regionHeight, regionWidth) : new Dimension(regionWidth, regionHeight);
                originX = (canvasSize.width < viewSize.width) ? 0 : (canvasSize.width - viewSize.width) / 2;
                originY = (canvasSize.height < viewSize.height) ? 0 : (canvasSize.height - viewSize.height) / 2;
                if (Log.enabled) {
                    Log.log("PaintPos: " + originX + ", " + originY);
                    Log.log("CanvasSize: " + canvasSize.width + ", " + canvasSize.height);
                    Log.log("ViewSize: " + viewSize.width + ", " + viewSize.height);
                }

                // Enumerates the image list that the superclass holds; the size of the same vector
                // decides later whether the selection, overlay background and ruler steps run.
                Vector imageList = items;
                Enumeration iterator = imageList.elements();
                Graphics2D graphics2D = (Graphics2D) graphics;

                // Images, pixel grid and seam lines are drawn only when full-resolution drawing is
                // allowed; trim boxes, overlays and annotations below do not depend on this.
                if (isFullResolutionAllowed()) {
                    if (imageList.size() != 0) {
                        // draw image(s)
                        Object priorInterp = graphics2D.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
                        // Nearest-neighbour scaling keeps zoomed image pixels as sharp blocks; the
                        // earlier hint is put back after the images, but only if one was set.
                        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                        for (; iterator.hasMoreElements();) {
                            ImageView info = (ImageView) iterator.nextElement();
                            AffineTransform transform = null;
                            DoubleRect screenBox = null, regionBox = info.bounds.getRect();

                            // Each image's page rectangle is mapped to screen, and
                            // pixelWidth/pixelHeight are its size in image pixels; for example a
                            // region 2 units wide at resX 100 is 200 pixels, and a 400-pixel
                            // screen box then gives an x scale of 2.
                            screenBox = new DoubleRect(viewState.toScreen(regionBox.min), viewState.toScreen(regionBox.max));
                            double pixelWidth = regionBox.getWidth() * info.bounds.resX, pixelHeight = regionBox.getHeight() * info.bounds.resY;

                            // Rotations 1 and 3 swap the axes by putting the scales in the
                            // off-diagonal entries; 0 and 2 build the same matrix as each other,
                            // as do 1 and 3, and any other rotation value leaves transform null.
                            switch (viewState.rotation) {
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

                            if (Log.enabled)
                                Log.log("DrawImage");

                            // viewMode 3 and 4 draw a filtered copy of the image through the two
                            // FadeFilters; every other mode draws the decoded image as it is.
                            switch (document.colorFilter.viewMode) {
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

                        // The pixel grid is drawn only for a document with no pages, or a single
                        // page that is server backed or in an active session, and only when the
                        // current resolution exceeds ten times the cached one.
                        if (((document.getPageCount() == 0) || ((document.getPageCount() == 1) && (document.isServerBacked() || document.isSessionActive()))) && (region.resX > 10 * cached.resX)) {
                            // pixel grid when zoomed in far enough
                            graphics.setColor(Color.black);
                            // XOR mode against white inverts whatever lies under each grid line
                            // instead of painting plain black.
                            if (xorFeedback)
                                graphics.setXORMode(Color.white);
                            // Grid lines fall on whole cached pixels: with cached.resX 2, posX 3.2
                            // and sizeX 1, firstX is ceil(6.4)=7 and lastX floor(8.4)=8, giving
                            // lines at page x 3.5 and 4.0; the same rule gives the horizontal
                            // lines.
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

                        // Paint mode is restored before later steps, which otherwise would still
                        // draw in XOR mode after the grid.
                        graphics.setPaintMode();
                        if (priorInterp != null)
                            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, priorInterp);
                    }

                    // draw seam lines, if enabled
                    if (region.seamlessCheck && viewState.seamlines) {
                        // The region's own seam box wins; otherwise the document supplies one for
                        // the display mode. Four lines in the sheet background colour run across
                        // the whole visible region at the seam box edges.
                        DoubleRect seamBox = null;
                        if (region.seamBox != null)
                            seamBox = region.seamBox;
                        else
                            seamBox = document.getSeamBox(region.displayMode);
                        PointRect mapped = viewState.toScreenRect(seamBox), visible = viewState.toScreenRect(region.getRect());
                        graphics.setColor(viewState.sheetBackgroundColor);
                        graphics.drawLine(visible.topLeft.x, mapped.topLeft.y, visible.bottomRight.x, mapped.topLeft.y);
                        graphics.drawLine(visible.topLeft.x, mapped.bottomRight.y, visible.bottomRight.x, mapped.bottomRight.y);
                        graphics.drawLine(mapped.bottomRight.x, visible.topLeft.y, mapped.bottomRight.x, visible.bottomRight.y);
                        graphics.drawLine(mapped.topLeft.x, visible.topLeft.y, mapped.topLeft.x, visible.bottomRight.y);
                    }
                }
                // end isFullResolutionAllowed()

                // draw selection box
                if ((mode != 0) && (mode != 3) && viewState.margins) {
                    // Display modes 0, 5, 9 and 10 draw the trim box, and mode 9 with a nonzero
                    // marginsMode also draws the diffTrim box; modes 1 and 11 draw only the
                    // diffTrim box; every other mode draws both. The dark margin colour falls back
                    // to marginColor when it is null, and paintHandles applies the same mode
                    // rules.
                    if ((this.viewState != null) && (this.viewState.currentView != null)) {
                        OutlineStyle view = this.viewState;
                        PageState current = view.currentView;
                        AffineTransform transform = view.buildTransform(null);
                        switch (current.displayMode) {
                            case 0:
                            case 5:
                            case 9:
                            case 10:
                                drawSelectionBox(graphics2D, transform, view.marginColor, document.currentPage.getTrimBox());
                                if ((current.displayMode == 9) && (viewState.marginsMode != 0))
                                    drawSelectionBox(graphics2D, transform, (view.marginColorDark != null) ? view.marginColorDark : view.marginColor, document.currentPage.diffTrim());
                                break;
                            case 1:
                            case 11:
                                drawSelectionBox(graphics2D, transform, (view.marginColorDark != null) ? view.marginColorDark : view.marginColor, document.currentPage.diffTrim());
                                break;
                            default:
                                drawSelectionBox(graphics2D, transform, view.marginColor, document.currentPage.getTrimBox());
                                drawSelectionBox(graphics2D, transform, (view.marginColorDark != null) ? view.marginColorDark : view.marginColor, document.currentPage.diffTrim());
                                break;
                        }
                    }
                }

                // draw the layer overlays
                if (settings.saveEnabled && (!document.isServerBacked() || (imageList.size() == 0) || settings.getBoolSetting(111, true)) && (document.colorFilter.viewMode != 0)) {
                    // Overlays are drawn when saving is enabled, viewMode is not 0, and the
                    // document is not server backed, has no images, or setting 111 (default true)
                    // is on. In viewMode 1, or with no images, the view bounds are first filled
                    // with the region background so vectors sit on a plain colour; normalize keeps
                    // fillRect's width and height non-negative.
                    if ((document.colorFilter.viewMode == 1) || (imageList.size() == 0)) {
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
                    // Annotations related to the hovered one are collected and painted after all
                    // others, so they end up on top; with canSelect set the unrelated ones are not
                    // painted but have moveDialog2(false) called on them instead.
                    Annotation selected = document.getHoverAnnotation();
                    Vector selections = new Vector();
                    for (Enumeration enumeration = document.getAnnotations(true, true, true).elements(); enumeration.hasMoreElements();) {
                        Annotation item = (Annotation) enumeration.nextElement();
                        // Unrelated annotations get a background only when backgroundEnabled holds
                        // and the canvas cannot edit or the item is not from a file; the deferred
                        // related ones use backgroundEnabled alone.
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
                    // Selection rectangle, rulers and the resolution label are drawn only when
                    // images exist or the document has a preview.
                    viewState.dirty = true;

                    if (mode == 3) {
                        if (selection != null) {
                            // Image width and height are swapped on a rotated view, matching the
                            // size used for the origin above.
                            int imageWidth = viewState.isRotated() ? region.getPixelHeight() : region.getPixelWidth(), imageHeight = viewState.isRotated() ? region.getPixelWidth() : region.getPixelHeight();

                            PointRect mapped = viewState.toScreenRect(selection.getRect());
                            mapped.normalize();
                            // The rectangle is at least 3 pixels in each direction and then
                            // clamped into the image area that starts at the origin; for example a
                            // selection mapping to a width of 1 becomes 3 wide.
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
                            // A dark grey rectangle offset one pixel right and down is drawn first
                            // and the red one over it, giving a shadowed outline.
                            graphics2D.drawRect(mapped.topLeft.x + 1, mapped.topLeft.y + 1, mapped.width(), mapped.height());
                            graphics2D.setColor(Color.red);
                            graphics2D.drawRect(mapped.topLeft.x, mapped.topLeft.y, mapped.width(), mapped.height());
                            // With a preview, four antialiased lines join the selection corners to
                            // the matching image corners; the earlier antialiasing hint is
                            // restored afterwards.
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
                        // actionState 3 draws the crop rectangle and then the marching ants of the
                        // start handle, locking startHandle again.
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
                        // The label shows the view resolution, and when the cached resolution is
                        // nonzero a ratio: cached resX 4 with current resX 2 reads "Zoom 2:1",
                        // cached 1 with current 3 reads "Zoom 1:3".
                        OutlineStyle view = viewState;
                        if ((view != null) && (view.currentView != null)) {
                            // These locals hide the originX and originY fields and hold the centre
                            // of the visible rectangle, around which the label is placed.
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
                            // height holds the label's pixel width here; the backing box is that
                            // width plus 10, 26 pixels high, starting 5 pixels left of and above
                            // the text, in 70 percent opaque white.
                            int height = metrics.stringWidth(label), posX = originX - height / 2, posY = originY - 8;
                            graphics2D.setColor(new Color(1f, 1f, 1f, 0.7f));
                            graphics2D.fillRect(posX - 5, posY - 5, height + 10, 26);
                            graphics2D.setColor(document.getTextColor());
                            graphics2D.drawString(label, posX, posY + 16);
                        }
                    }
                    // The label field is cleared here; the catch block below sets it to the error
                    // message, which is drawn after the try.
                    label = null;
                }

                if (Log.enabled)
                    Log.log("BaseMode is " + mode);
                // The focus overlay stroke is drawn after the page content, so it sits above
                // everything drawn so far.
                paintOverlay(graphics, true, focusOverlay);

                // Action states 11, 12, 18 and 20 queue RepaintPrimary and 26 queues
                // RepaintSecondary on the event thread; state 3 does nothing. Otherwise mode 8
                // draws the ruler and mode 25 the grid shade, queueing a copy repaint when the
                // matching stroke is relative.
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
                // The listed action states queue RepaintTertiary; state 3 does nothing; any other
                // state draws the crop rectangle in modes other than 0 and 3. State 11 thus queues
                // primary, tertiary and quaternary repaints.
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
                // States 11, 16 and 17 also queue the fourth repaint, independent of the two
                // switches above.
                if ((actionState == 11) || (actionState == 16) || (actionState == 17)) {
                    SwingUtilities.invokeLater(new RepaintQuaternary(this));
                }
                // The snap marker point is forgotten after each full paint, so updateCursor
                // compares the next snap point against null.
                overlay.point = null;
            } catch (Throwable caught) {
                // A failure anywhere above leaves the rest of the frame undrawn and shows the
                // localized error text with the Throwable instead.
                caught.printStackTrace();
                label = Messages.getMessage("DrawError") + " " + caught;
            }

            // The text is drawn at the top-left, using the font ascent as the baseline so the
            // first line is fully visible.
            if (label != null) {
                FontMetrics metrics = graphics.getFontMetrics(graphics.getFont());
                int drawPosY = metrics.getAscent();
                graphics.drawString(label, 0, drawPosY);
            }

            if (Log.enabled)
                Log.log("ImagePane.paint end");

            // The worker is interrupted while holding its monitor, after lastPaintTime has been
            // stored.
            lastPaintTime = System.currentTimeMillis();
            if (worker != null) {
                synchronized (worker) {
                    worker.interrupt();
                }
            }
        }
    }

    /**
     * Looks up the primary vector layer for the current display mode and colour mask;
     * paintOverlays and snapToObject both read it.
     */
    public final SvgDocument getCurrentLayer2() {
        return document.getLayer(viewState.currentView.displayMode, viewState.currentView.colorMask);
    }

    /**
     * Same lookup for the secondary layer, used by paintOverlays only when the display mode is not
     * single-layer.
     */
    private SvgDocument lookupCurrentLayer() {
        return document.getSecondaryLayer(viewState.currentView.displayMode, viewState.currentView.colorMask);
    }

    /**
     * Returns null when there is no view state or no current view, otherwise the document's layer
     * transform for the current mode and mask.
     */
    public final AffineTransform getTransform() {
        AffineTransform rv = null;
        if (viewState != null) {
            if (viewState.currentView != null)
                rv = document.getLayerTransform(viewState.currentView.displayMode, viewState.currentView.colorMask);
        }
        return rv;
    }

    /**
     * Paints the primary layer, and for display modes that are not single-layer the secondary
     * layer too. When the mode has a layer tint, layer colour 0 (primary) or 1 (secondary) is used
     * at alpha 192 for shapes and 128 for text; otherwise both colours stay null and the layer's
     * own styles apply. A missing primary layer returns before the secondary is tried.
     */
    private void paintOverlays(Graphics2D g) {

        SvgDocument item = null;

        item = getCurrentLayer2();
        if (item == null)
            return;

        // viewState is read once into a local, and the rest of the method uses that copy.
        final OutlineStyle viewCopy = viewState;
        PageState regionCopy;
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

  /**
   * Draws one vector document with antialiasing on, restoring hints and colour at the end. t maps
   * SVG coordinates to the screen; rect is the visible region mapped back into SVG coordinates,
   * and the shape and text helpers take it for their visibility checks. Layers hold paths, text
   * and one-up groups, and each group holds one-up layers with paths and text.
   */
  private void paintLayers(Graphics2D g, com.valvonex.bitmapview.client.esvg.SvgDocument svg, OutlineStyle viewState, PageState region, Color primaryColor, Color secondaryColor) {
    viewState.dirty = true;

    Color c = g.getColor();
    g.setColor(primaryColor != null ? primaryColor : Color.black);

    Object oldAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    Object oldTextAntiAliasing = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    // The SVG's own scale transform is combined with the view transform, so shapes are given to
    // the helpers in SVG units.
    AffineTransform t = viewState.buildTransform(svg.scaleTransform);

    DoubleRect rect = region.getRect();
    AffineTransform it = svg.inverseTransform;
    // The region corners are moved through the SVG's inverse transform in place and then
    // normalized, since that transform may flip an axis and swap min and max.
    it.transform(rect.min, rect.min);
    it.transform(rect.max, rect.max);
    rect.normalize();

    // draw crosshair on the 0, 0
    if (mode != 3 && mode != 0) {
        // The dashed crosshair marks the SVG origin in every mode except 0 and 3, in the tint
        // colour or the default blue.
        drawCrosshair(g, t, primaryColor);
    }

    // Layers are drawn in vector order, so a later layer paints over an earlier one.
    Enumeration layerIterator = svg.children.elements(); 
    while (layerIterator.hasMoreElements()) {
        com.valvonex.bitmapview.client.esvg.Layer l = (com.valvonex.bitmapview.client.esvg.Layer)layerIterator.nextElement();

        // Hidden layers are skipped whole; inside groups a one-up layer is skipped when its class
        // group is hidden.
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
          // One-up groups are expanded one level: only paths and text in their layers are drawn,
          // and other child kinds are ignored.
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

    // With sonFlag set, a second pass over the visible layers writes each one-up group's name
    // centred in its screen bounds, after all shapes, so names are on top.
    if (document.cadSettings.sonFlag) {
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
            // center keeps the group centre in SVG units until it is transformed in place below.
            Point2D center = new Point2D.Double(oneupRect.getCenterX(), oneupRect.getCenterY());
            Point2D topLeft = new Point2D.Double(oneupRect.getMinX(), oneupRect.getMinY());
            Point2D bottomRight = new Point2D.Double(oneupRect.getMaxX(), oneupRect.getMaxY());

            // The corners are mapped to screen and the rectangle rebuilt from min and absolute
            // size, so it has positive width and height under any rotation or flip.
            topLeft = t.transform(topLeft, null);
            bottomRight = t.transform(bottomRight, null);

            oneupRect = new Rectangle2D.Double(Math.min(topLeft.getX(), bottomRight.getX()), Math.min(topLeft.getY(), bottomRight.getY()),
                                           Math.abs(bottomRight.getX() - topLeft.getX()), Math.abs(bottomRight.getY() - topLeft.getY()));

            center = t.transform(center, center); 

            // Names use the primary tint when there is one and blue otherwise.
            g.setColor(primaryColor != null ? primaryColor : Color.blue);

            // Calculate a font size that fits the one-up area
            for (int i = 0; i != 10; ++i) {
              // Up to ten tries fit the name: the size is round(maxFontSize * resX). Text under 8
              // pixels high grows by 1.5 if the 1.5-times larger bounds would still fit, else
              // nothing is drawn; text wider or taller than the box shrinks by 1.5; the first size
              // that passes both tests is drawn. For example maxFontSize 36 at resX 0.5 gives 18,
              // and one shrink gives 24 at 0.5, so 12.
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
              // The text is centred horizontally on the group centre, and its baseline is placed
              // half the text height above the centre.
              g.drawString(text, (float)center.getX() - (float)bounds.getWidth() / 2, (float)center.getY() - (float)bounds.getHeight() / 2);
              break;
            }
          }
        }
      }
    }

    // Hints and colour are restored, so the caller's Graphics is unchanged for later drawing.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextAntiAliasing);
    g.setColor(c);
  }

  /**
   * Draws a dashed box for a page-space rectangle; a null box draws nothing. Each corner is
   * rounded to a pixel and clamped to one pixel outside the visible rectangle, so an off-screen
   * edge is drawn just outside the view instead of far away, and lines stay within the int range.
   */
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

    // The dash pattern is 10 on, 3 off, 3 on, 3 off, drawn one pixel wide without antialiasing;
    // drawCrosshair and drawRectOutline use the same stroke.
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

    /**
     * Uses the same per-mode box choice as the trim box step in paint, returning right after the
     * dark box in modes 1 and 11, and in mode 9 when marginsMode is nonzero.
     */
    private void paintHandles(Graphics2D g) {
        if (viewState == null || viewState.currentView == null)
            return;

        OutlineStyle vs = viewState;
        PageState currentRegion = vs.currentView;

        AffineTransform t = vs.buildTransform((AffineTransform)null);
        
        switch (currentRegion.displayMode) {
        case 0:
        case 5:
        case 9:
        case 10:
            drawSelectionBox(g, t, vs.marginColor, document.currentPage.getTrimBox());

            if (currentRegion.displayMode == 9 && viewState.marginsMode != 0) {
                drawSelectionBox(g, t, vs.marginColorDark != null ? vs.marginColorDark : vs.marginColor, document.currentPage.diffTrim());
                return;
            }
            break;

        case 1:
        case 11:
            // crop box only
            drawSelectionBox(g, t, vs.marginColorDark != null ? vs.marginColorDark : vs.marginColor, document.currentPage.diffTrim());
            return;

        default:
            drawSelectionBox(g, t, vs.marginColor, document.currentPage.getTrimBox());
            drawSelectionBox(g, t, vs.marginColorDark != null ? vs.marginColorDark : vs.marginColor, document.currentPage.diffTrim());
            break;
        }
    }

  /**
   * Draws two dashed lines through the screen position of the origin, spanning the clip bounds of
   * g; with a null colour it uses an opaque blue (0, 0.5, 1).
   */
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

  /**
   * Maps the area's two corners through t in place and draws the four edges with the same dashed
   * stroke, restoring colour, hint and stroke afterwards.
   */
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

  /**
   * Draws one text element made of positioned segments. Style -1 is hidden when the CAD settings
   * are partial, style 1 is shown only when they are partial, style 2 only when they are complete,
   * and other styles always. Each visible segment is stretched horizontally to its recorded length
   * and rotated to match view and page rotation and mirroring.
   */
  private void drawText(Graphics2D g, com.valvonex.bitmapview.client.esvg.SvgDocument svg, AffineTransform t, Rectangle2D visible, com.valvonex.bitmapview.client.esvg.FontStyle fontStyle, Color textColor) {
    if (viewState == null || viewState.currentView == null)
      return;

    OutlineStyle vs = viewState;
    PageState currentRegion = vs.currentView;

    switch (fontStyle.style) {
    case -1:
        if (document.cadSettings.isPartial()) {
          return;
        }
        break;
    case 1:
        if (!document.cadSettings.isPartial()) {
          return;
        }
        break;
    case 2:
        if (!document.cadSettings.isComplete()) {
          return;
        }
        break;
    default:
        break;
    }

    // A fill type is applied through the SVG's style table, and a -1 result skips the text; a
    // plain fill colour is replaced by textColor when one is given, and only that case restores
    // the colour at the end.
    Color oldColor = null;
    if (fontStyle.fillType != null) {
      if (svg.applyStyle(fontStyle.fillType, g, textColor) == -1) {
        return;
      }
    } else if (fontStyle.fillColor != null) {
      oldColor = g.getColor();
      g.setColor(textColor != null ? textColor : fontStyle.fillColor);
    }

    // The font size is the text size in page units times the resolution; text under 2 pixels is
    // skipped, so 10 units draw at resX 0.15 (round 1.5 = 2) but not at resX 0.1 (1).
    int fontSize = (int) Math.round(fontStyle.fontSize * currentRegion.resX);
    if (fontSize < 2) {
      return;
    }
    
    Font font = new Font(fontStyle.fontFamily, fontStyle.fontStyle, fontSize);
    // verify font name
    String fontFamily = font.getFamily();

    // When the requested family is not available, the font's family name differs from it; the
    // style then falls back to a logical font chosen from serifType and stores that name back into
    // fontStyle, so later draws of the same element skip this check.
    if (!fontFamily.equalsIgnoreCase(fontStyle.fontFamily)) {
        // fall back to a logical font
        fontStyle.fontFamily = fontStyle.serifType.equals("monospace") ? "Monospaced" : (fontStyle.serifType.equals("serif") ? "Serif" : "SansSerif");
        font = new Font(fontStyle.fontFamily, fontStyle.fontStyle, fontSize);
        font.getFamily();
    }

    // d is the layer transform rotated by minus the element's rotation about the origin, used only
    // to place each segment's start point.
    AffineTransform d = (AffineTransform)t.clone();
    d.rotate(-fontStyle.rotation, 0.0, 0.0);   // Should not move the point when rotating

    // xFlip is true when exactly one of view flip and page mirror holds; the text then runs the
    // other way and its start point is moved back along the baseline below.
    boolean xFlip = vs.isFlipped() != document.currentPage.isPageMirrored();

    // Quarter turns from view rotation minus page rotation, with two more turns for each odd
    // rotation on a flipped view. Java's % keeps the sign, so -1 gives -90 degrees, the same
    // direction as 270. For example view rotation 1 on an unrotated, unflipped page gives 90
    // degrees plus the element's own rotation.
    int reverseRotation = vs.rotation - document.currentPage.getPageRotation();

    if (vs.isFlipped()) {
        // transposing xy
        if ((vs.rotation & 1) > 0) {
            reverseRotation += 2;
        }

        if ((document.currentPage.getPageRotation() & 1) > 0) {
            reverseRotation += 2;
        }
    } 

    AffineTransform rotateInstance = AffineTransform.getRotateInstance((reverseRotation % 4 * Math.PI / 2) + (xFlip ? -fontStyle.rotation : fontStyle.rotation));

    FontMetrics fontMetrics = g.getFontMetrics(font);

    // draw each text segments
    for (java.util.Enumeration iterator = fontStyle.children.elements(); iterator.hasMoreElements(); ) {
      // Each child is one run of text; its first child, as a string, is the text that is measured
      // and drawn.
      com.valvonex.bitmapview.client.esvg.TextPosition position = (com.valvonex.bitmapview.client.esvg.TextPosition)iterator.nextElement();

      // Segments whose page bounds miss the visible rectangle are skipped before any measuring.
      if (!visible.intersects(position.bounds.getMinX(), position.bounds.getMinY(), position.bounds.getWidth(), position.bounds.getHeight())) {
          continue;
      }

      // calculate actual length
      double b = position.textLength * currentRegion.resX;
      // b is the segment's intended length in screen pixels; only lengths between 1 and 10000
      // pixels are drawn.
      if (b < 10000 && b > 1) {
        String text = position.children.elementAt(0).toString();
        // canDisplayUpTo returns -1 when every glyph is available, so a value of 0 or more means a
        // missing glyph; the dialog is queued once and dirty stays false afterwards.
        if (dirty && font.canDisplayUpTo(text) >= 0) {
          // report the missing glyphs once
          dirty = false;
          SwingUtilities.invokeLater(new FontErrorDialog(this));
        }

        g.setFont(font);
        
        // The stretch makes the drawn width match the recorded length: measured 100 pixels for b
        // 120 gives 1.2, applied as an x scale on a copy so the shared rotation stays unscaled.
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

      	// g's transform is extended with rt for this segment and put back afterwards, so each
      	// segment starts from the same base transform.
      	AffineTransform oldTransform = g.getTransform();
        g.transform(rt);
        // The start point is mapped to screen with d; for mirrored text it is moved back by the
        // baseline length turned in the text direction. It is then mapped through rt's inverse,
        // because g applies rt again when drawing. If rt cannot be inverted the error is printed
        // and the point is used as mapped.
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
            Log.log("Start text: " + position.children.elementAt(0).toString() + " at " + startCoord.getX() + ";" + startCoord.getY());
        }

        g.drawString(position.children.elementAt(0).toString(), (float)startCoord.getX(), (float)startCoord.getY());
        if (Log.enabled) {
            Log.log("End text");
        }
        g.setTransform(oldTransform);
      }
    }

    // Only the fill-colour branch saved a colour, so only that branch is restored here.
    if (oldColor != null) {
      g.setColor(oldColor);
    }
  }

	/**
	 * Finds the path point of the current document nearest to the given
	 * window point, within the given distance in window pixels.
	 */
	Point2D.Double snapToObject(Point windowPoint, double threshold) {
		// Returns null when there is no current view, when the point lies outside the view on
		// screen, or when there is no primary layer.
		if (viewState.currentView == null) {
			return null;
		}
		PointRect bounds = viewState.toScreenRect(viewState.currentView.getRect());
		bounds.normalize();
		if (!bounds.contains(windowPoint)) {
			return null;
		}

		SvgDocument doc = getCurrentLayer2();
		if (doc == null) {
			return null;
		}

		// The visible region is mapped into SVG coordinates the same way paintLayers does, and
		// handed to findNearestHit.
		DoubleRect imageRect = viewState.currentView.getRect();

		AffineTransform inverse = doc.inverseTransform;
		inverse.transform(imageRect.min, imageRect.min);
		inverse.transform(imageRect.max, imageRect.max);
		imageRect.normalize();

		// The window point goes to page and then SVG coordinates; the pixel threshold becomes page
		// units by dividing by resX, so 10 pixels at resX 2 is 5 units.
		Point2D.Double localPoint = viewState.toPage(windowPoint);
		inverse.transform(localPoint, localPoint);
		threshold /= viewState.currentView.resX;

		Point2D bestMatch = null;
		// Walks doc.layers, skipping hidden and locked layers. Each point found lowers the
		// threshold to its own distance, so a later element replaces it only when findNearestHit
		// returns a point for that smaller threshold.
		for (Enumeration layerEnum = doc.layers.elements();
				layerEnum.hasMoreElements(); ) {
			Layer layer = (Layer) layerEnum.nextElement();
			if (layer.visible && !layer.isLocked()) {
				for (Enumeration objEnum = layer.children.elements();
						objEnum.hasMoreElements(); ) {
					Object object = objEnum.nextElement();
					if (object instanceof PathElement) {
						Point2D point = findNearestHit((PathElement) object, localPoint,
								threshold, imageRect);
						if (point != null) {
							bestMatch = point;
							threshold = point.distance(localPoint);
						}
					}
					else if (object instanceof OneupGroup) {
						OneupGroup oneup = (OneupGroup) object;
						for (Enumeration oneupEnum = oneup.children.elements();
								oneupEnum.hasMoreElements(); ) {
							OneupLayer oneupLayer = (OneupLayer) oneupEnum.nextElement();
							if (oneupLayer.classGroup.visible) {
								// Style kinds 3 and 4 are not snapped to
								boolean blockSelection = oneupLayer.classGroup.kind == 3;
								blockSelection = blockSelection
										|| oneupLayer.classGroup.kind == 4;
								if (!blockSelection) {
									for (Enumeration elementEnum =
											oneupLayer.children.elements(); elementEnum.hasMoreElements(); ) {
										Object element = elementEnum.nextElement();
										Point2D point;
										if (element instanceof PathElement
												&& (point = findNearestHit((PathElement) element,
														localPoint, threshold, imageRect)) != null) {
											bestMatch = point;
											threshold = point.distance(localPoint);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The match is mapped through the SVG scale transform to come back in page units; null is
		// returned unchanged.
		if (bestMatch != null) {
			doc.scaleTransform.transform(bestMatch, bestMatch);
		}
		return (Point2D.Double) bestMatch;
	}

	/**
	 * Returns the corner of rect closest to point if it lies strictly nearer than threshold,
	 * otherwise null; null rect also gives null. For point (1,1), rect (0,0)-(10,10) and threshold
	 * 3, the min corner at distance 1.41 is returned. The min and max corners are returned as the
	 * rectangle's own point objects, the other two as new points.
	 */
	private static Point2D.Double nearestCorner(DoubleRect rect, Point2D point,
			double threshold) {
		Point2D.Double bestMatch = null;
		double bestDistance = threshold;
		if (rect != null) {
			if (point.distance(rect.min) < bestDistance) {
				bestMatch = rect.min;
				bestDistance = point.distance(bestMatch);
			}
			if (point.distance(rect.max) < bestDistance) {
				bestMatch = rect.max;
				bestDistance = point.distance(bestMatch);
			}
			if (point.distance(rect.max.x, rect.min.y) < bestDistance) {
				bestMatch = new Point2D.Double(rect.max.x, rect.min.y);
				bestDistance = point.distance(bestMatch);
			}
			if (point.distance(rect.min.x, rect.max.y) < bestDistance) {
				bestMatch = new Point2D.Double(rect.min.x, rect.max.y);
				bestDistance = point.distance(bestMatch);
			}
		}
		return bestMatch;
	}

	/**
	 * Snaps to a trim or crop box corner within kind pixels of the mouse, working in page units.
	 */
	Point2D.Double snapToHandle(Point windowPoint, double kind) {
		if (viewState.currentView == null) {
			return null;
		}
		PointRect bounds = viewState.toScreenRect(viewState.currentView.getRect());
		bounds.normalize();
		if (!bounds.contains(windowPoint)) {
			return null;
		}
		Point2D.Double point = viewState.toPage(windowPoint);
		// kind is a distance in pixels here, turned into page units: 10 pixels at resX 2 is 5
		// units.
		kind /= viewState.currentView.resX;
		Point2D.Double bestMatch;
		// Display modes 0 and 5 snap only to the trim box and mode 1 only to the diffTrim box; all
		// others try the trim box first and the diffTrim box only when no trim corner is near
		// enough.
		switch (viewState.currentView.displayMode) {
			case 0:
			case 5:
				bestMatch = nearestCorner(document.currentPage.getTrimBox(), point,
						kind);
				break;
			case 1:
				bestMatch = nearestCorner(document.currentPage.diffTrim(), point,
						kind);
				break;
			default:
				bestMatch = nearestCorner(document.currentPage.getTrimBox(), point,
						kind);
				if (bestMatch == null) {
					bestMatch = nearestCorner(document.currentPage.diffTrim(), point,
							kind);
				}
				break;
		}
		return bestMatch;
	}

	/**
	 * True when the crop selection stroke has been committed.
	 */
	public final boolean isSelectionActive()
	{
		return cropPoint.isCommitted();
	}

	/**
	 * Chooses the cursor for the given mouse position (the last one when null)
	 * and installs it if it changed.
	 */
	final boolean updateCursor(Point mouse)
	{
		// A null argument reuses the last position, and a real one replaces it, so setMode and
		// zoomTo can refresh the cursor without an event.
		if (mouse == null) {
			mouse = lastMouse;
		}
		else {
			lastMouse = mouse;
		}
		Cursor cur = null;

		// The override forces the crosshair and skips hit testing and snapping entirely.
		if (cursorOverride) {
			cur = crosshairCursor;
		}
		else {
			// While an action runs, the action state itself is used as the cursor type; otherwise
			// the type comes from a hit test at the mouse.
			int cursorType = (actionState == 0) ?
					getCursorType(mouse) : actionState;

			// Snapping runs only for cursor types 8 and 12 outside modes 0 and 3. A trim box
			// corner is tried first, and object snapping runs only when no corner was found;
			// errors in either are printed and cursor selection continues.
			if ((cursorType == 8 || cursorType == 12)
					&& mode != 0
					&& mode != 3) {
				boolean highlightPinSnap = false;
				if (document.snapToTrimBox) {
					try {
						Point2D.Double point = snapToHandle(mouse, 10);
						if (point != null) {
							cur = cursorResizeS;
							if (Log.enabled) {
								Log.log("SNAP (TrimBox): " + mouse + " " + point);
							}
							highlightPinSnap = true;
						}
						// Redraw the snap marker only when it moved
						if (!overlay.matches(point)) {
							// The old marker is erased and the new one drawn only when the point
							// changed, which avoids flicker while the mouse stays over the same
							// snap point.
							overlay.paint(getGraphics(), true);
							overlay.point = point;
							overlay.paint(getGraphics(), false);
						}
					}
					catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
				if (document.isObjectSnapEnabled()
						&& !highlightPinSnap) {
					try {
						Point2D.Double point = snapToObject(mouse, 10);
						if (point != null) {
							cur = cursorResizeS;
							if (Log.enabled) {
								Log.log("SNAP: " + mouse + " " + point);
							}
						}
						if (!overlay.matches(point)) {
							overlay.paint(getGraphics(), true);
							overlay.point = point;
							overlay.paint(getGraphics(), false);
						}
					}
					catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}

			// The type chooses the cursor; types 8 and 12 assign cur again here, so for them the
			// snap resize cursor set above is replaced, while the snap marker already drawn stays.
			switch (cursorType) {
				case 1:
					cur = handCursor;
					break;
				case 2:
					cur = cursorResizeE;
					break;
				case 5:
					cur = handCursor2;
					break;
				case 6:
					cur = cursorResizeSW;
					break;
				case 7:
					cur = cursorCrosshair;
					break;
				case 8:
					cur = marqueeTool.relative ? cursorResizeS : cursorRotate;
					break;
				case 9:
				case 16:
				case 18:
				case 19:
				case 20:
				case 21:
					cur = crosshairCursor2;
					break;
				case 10:
					cur = cursorResizeNW;
					break;
				case 11:
				case 13: {
					int index;
					// Type 11 hit tests the handles of the annotation under the mouse and type 13
					// the drag handles. Indexes 2/4 and 8/16 give edge cursors, whose N and E
					// directions swap on a rotated view; 10/20 and 12/18 give diagonal cursors,
					// whose NW and NE swap when exactly one of flipped and rotated holds; 32, 64
					// and 512 give a move cursor.
					if (cursorType == 11) {
						index = hitTestItem(findShapeAt(mouse), mouse);
					}
					else {
						index = hitTestDrag(mouse);
					}
					final OutlineStyle vs = viewState;
					switch (index) {
						case 2:
						case 4:
							cur = new Cursor(vs.isRotated() ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR);
							break;
						case 8:
						case 16:
							cur = new Cursor(vs.isRotated() ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR);
							break;
						case 10:
						case 20:
							cur = new Cursor(vs.isFlipped() == vs.isRotated()
									? Cursor.NW_RESIZE_CURSOR : Cursor.NE_RESIZE_CURSOR);
							break;
						case 12:
						case 18:
							cur = new Cursor(vs.isFlipped() == vs.isRotated()
									? Cursor.NE_RESIZE_CURSOR : Cursor.NW_RESIZE_CURSOR);
							break;
						case 32:
						case 64:
						case 512:
							cur = new Cursor(Cursor.MOVE_CURSOR);
							break;
						default:
							break;
					}
					break;
				}
				case 12:
					cur = marqueeTool.relative ? cursorResizeS : new Cursor(Cursor.MOVE_CURSOR);
					break;
				case 14:
					cur = cursorResizeN;
					break;
				case 22:
					cur = cursorCrosshair;
					break;
				case 23:
					cur = cursorCrosshair;
					break;
				case 24:
					cur = cursorCrosshair;
					break;
				case 25:
					cur = closeTask.relative ? cursorResizeS : cursorRotate;
					break;
				case 26: {
					if (closeTask.relative) {
						cur = cursorResizeS;
						break;
					}
					// When the close task stroke is not relative, the line hit test picks an edge
					// cursor with the same rotation rule as above; other indexes leave cur as it
					// was.
					int index = hitTestLine(mouse);
					final OutlineStyle vs = viewState;
					switch (index) {
						case 2:
						case 4:
							cur = new Cursor(vs.isRotated() ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR);
							break;
						case 8:
						case 16:
							cur = new Cursor(vs.isRotated() ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR);
							break;
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
		}

		// The check compares object identity, so the cursors created with new above always count
		// as a change.
		if (cur == currentCursor) {
			return false;
		}

		currentCursor = cur;
		// The cursor is installed later on the event thread; the return value tells callers that a
		// repaint may be needed.
		SwingUtilities.invokeLater(new CursorSetter(this, cur));
		return true;
	}

	/**
	 * Switches the base mode; dragState is reset even when the mode does not change. Entering or
	 * leaving modes 8 or 25 marks a repaint pending, because paint draws the ruler or grid shade
	 * only in those modes. The matching overlay stroke is notified, and a cursor change also marks
	 * a repaint; the caller does the repaint, for example with repaintIfPending.
	 */
	public final void setMode(int state)
	{
		dragState = 0;
		if (mode == state)
			return;
		if (mode == 8 || state == 8
				|| mode == 25 || state == 25) {
			repaintPending = true;
		}
		mode = state;
		if (state == 8) {
			notifyOverlay(marqueeTool);
		}
		else if (state == 25) {
			notifyOverlay(closeTask);
		}
		else {
			notifyOverlay(cropPoint);
		}
		if (updateCursor((Point) null)) {
			repaintPending = true;
		}
	}

	/**
	 * Only stores the panel reference.
	 */
	public final void setImageSource(CanvasScrollPanel imageSource)
	{
		this.imageSource = imageSource;
	}

	/**
	 * Returns the full view from the view state, as opposed to currentView.
	 */
	public final PageState getFullRegion()
	{
		return viewState.getView();
	}

	/**
	 * Maps the selection to screen, shifts it by the drag offset and pushes it right or down so it
	 * does not start left of or above the image origin. With clamping on it is also pulled back so
	 * it ends at the last image pixel: for image width 600, originX 100 and rect width 50, a right
	 * edge past 699 moves the left edge to 600-50-1+100 = 649.
	 */
	final PointRect computeViewRect()
	{
		final OutlineStyle vs = viewState;
		PointRect rect = vs.toScreenRect(selection.getRect());
		rect.moveTo(rect.topLeft.x + dragOffset.x, rect.topLeft.y + dragOffset.y);
		if (rect.topLeft.x < originX) {
			rect.moveTo(originX, rect.topLeft.y);
		}
		if (rect.topLeft.y < originY) {
			rect.moveTo(rect.topLeft.x, originY);
		}
		if (document.isClampToImage()) {
			PageState full = vs.getView();
			int x = full.getPixelWidth();
			int y = full.getPixelHeight();

			if (rect.bottomRight.x > originX + x - 1) {
				rect.moveTo(x - rect.width() - 1 + originX, rect.topLeft.y);
			}
			if (rect.bottomRight.y > originY + y - 1) {
				rect.moveTo(rect.topLeft.x, y - rect.height() - 1 + originY);
			}
		}
		return rect;
	}

	/**
	 * Ratio of the full view's larger resolution to the current x resolution; full 4 and current 2
	 * give 2.
	 */
	private double getScale()
	{
		final OutlineStyle vs = viewState;
		return Math.max(vs.getView().resX, vs.getView().resY) / vs.currentView.resX;
	}

	/**
	 * The offset is measured from the point stored by setPressPoint, so that must be set when the
	 * drag starts.
	 */
	void setDragOffset(Point mouse)
	{
		dragOffset = new Point(mouse.x - pressPoint.x, mouse.y - pressPoint.y);
	}

	public final void addHandler(ViewListener vl)
	{
		listeners.addElement(vl);
	}

	public final void removeHandler(ViewListener vl)
	{
		listeners.remove(vl);
	}

	/**
	 * Tells each view listener about the current view, in registration order; an exception from
	 * one listener stops the rest.
	 */
	final void notifyHandlers() throws MessageException,
			IOException, InterruptedException, URISyntaxException
	{
		for (int i = 0; i < listeners.size(); i++) {
			ViewListener vl = (ViewListener) listeners.elementAt(i);
			vl.onViewChanged(viewState.currentView);
		}
	}

	/**
	 * Converts a screen rectangle to a normalized page rectangle and passes it to every view
	 * listener; notifyRegionSelected does the same.
	 */
	void setSelectionRect(PointRect pr) throws MessageException, IOException,
			InterruptedException, URISyntaxException
	{
		DoubleRect du = new DoubleRect();
		du.min.setLocation(viewState.toPage(pr.topLeft));
		du.max.setLocation(viewState.toPage(pr.bottomRight));
		du.normalize();
		for (int i = 0; i < listeners.size(); i++) {
			((ViewListener) listeners.elementAt(i)).onRegionChanged(du);
		}
	}

	/**
	 * Passes the view rectangle shifted by the pan offset, kept inside the
	 * image bounds, to the annotation listener.
	 */
	public final void commitPan() throws MessageException, IOException,
			InterruptedException, URISyntaxException
	{
		// The view moves by minus the pan offset and keeps its size; an edge that leaves the
		// bounds is moved back, and the other edge is set one view size from it. For posX 10 and
		// panOffset.x 15 with bounds starting at 0, min x becomes -5 and is clamped to 0. Only the
		// annotation listener is told.
		final OutlineStyle vs = viewState;
		DoubleRect du = new DoubleRect();
		du.min = new Point2D.Double(vs.currentView.posX - panOffset.x,
				vs.currentView.posY - panOffset.y);
		du.max = new Point2D.Double(du.min.x + vs.currentView.sizeX,
				du.min.y + vs.currentView.sizeY);

		DoubleRect ebo = vs.getBounds();
		if (du.min.x < ebo.min.x) {
			du.min.x = ebo.min.x;
			du.max.x = ebo.min.x + vs.currentView.sizeX;
		}
		else if (du.max.x > ebo.max.x) {
			du.max.x = ebo.max.x;
			du.min.x = ebo.max.x - vs.currentView.sizeX;
		}

		if (du.min.y < ebo.min.y) {
			du.min.y = ebo.min.y;
			du.max.y = ebo.min.y + vs.currentView.sizeY;
		}
		else if (du.max.y > ebo.max.y) {
			du.max.y = ebo.max.y;
			du.min.y = ebo.max.y - vs.currentView.sizeY;
		}
		annotationListener.onRegionChanged(du);
	}

	/**
	 * The point is copied into the existing pressPoint, so later moves of pt do not affect it.
	 */
	public final void setPressPoint(Point pt)
	{
		pressPoint.setLocation(pt);
	}

	/**
	 * Turns the mouse movement since the press point into a page offset that commitPan subtracts
	 * from the view position. The offset is zero along an axis where the view already covers the
	 * whole image, and is clamped so the panned view stays in bounds: for posX 5, sizeX 10 and
	 * bounds 0 to 30 it is limited to between -15 and 5. doReset makes the next call measure from
	 * this mouse position.
	 */
	public final void updatePan(Point mouse, boolean doReset)
	{
		final OutlineStyle vs = viewState;
		Point2D.Double oldPoint = vs.toPage(pressPoint);
		Point2D.Double currentPoint = vs.toPage(mouse);
		// du is the same object as currentPoint and is changed in place.
		Point2D.Double du = currentPoint;
		du.x -= oldPoint.x;
		du.y -= oldPoint.y;
		DoubleRect ebo = vs.getBounds();
		if (vs.currentView.sizeX >= ebo.getWidth()) {
			du.x = 0.0;
		}
		du.x = Math.min(du.x, vs.currentView.posX - ebo.min.x);
		du.x = Math.max(du.x,
				vs.currentView.posX + vs.currentView.sizeX - ebo.max.x);
		if (vs.currentView.sizeY >= ebo.getHeight()) {
			du.y = 0.0;
		}
		du.y = Math.min(du.y, vs.currentView.posY - ebo.min.y);
		du.y = Math.max(du.y,
				vs.currentView.posY + vs.currentView.sizeY - ebo.max.y);
		panOffset = du;
		if (doReset) {
			pressPoint.setLocation(mouse);
		}
	}

	/**
	 * Zooms to the committed crop selection; with no committed selection zoomTo does nothing.
	 */
	public final void zoomToSelection()
			throws MessageException, IOException,
			InterruptedException, URISyntaxException
	{
		zoomTo(cropPoint, false);
	}

	/**
	 * Fits the view to the tool's region, clipped to the image bounds.
	 */
	void zoomTo(Stroke2 tool,
			boolean allowPartialFill) throws MessageException,
			IOException,
			InterruptedException,
			URISyntaxException
	{
		// Fits the view to the tool's bounds on a copy of the view state and applies it through
		// setViewState. The bounds are normalized with min and max, clipped to the image bounds,
		// and the scale is the smaller of the width and height ratios.
		if (!tool.isCommitted()) {
			return;
		}
		final OutlineStyle vs = viewState;
		// The copy is changed freely below; the live view state changes only when setViewState is
		// called.
		OutlineStyle viewState = vs.copy((Vector) null);
		double right = Math.max(tool.bounds.max.x, tool.bounds.min.x);
		double bottom = Math.max(tool.bounds.max.y, tool.bounds.min.y);
		double offsetX = Math.min(tool.bounds.max.x, tool.bounds.min.x);
		double offsetY = Math.min(tool.bounds.max.y, tool.bounds.min.y);
		DoubleRect ebo = viewState.getBounds();
		offsetX = Math.max(offsetX, ebo.min.x);
		offsetY = Math.max(offsetY, ebo.min.y);
		right = Math.min(right, ebo.max.x);
		bottom = Math.min(bottom, ebo.max.y);

		double width = right - offsetX;
		double height = bottom - offsetY;
		double fitWidth = width;
		double fitHeight = height;

		Dimension size = getViewSize();
		// Leave room for the scroll bars
		size.height -= 16;
		// For a 816 by 616 view the space used is 800 by 600, and a 400 by 100 region gives min(2,
		// 6) = 2.
		size.width -= 16;
		int screenHeight2 = size.height;
		int screenWidth2 = size.width;
		// A rotated page swaps width and height
		if ((document.orientation & 1) != 0) {
			// An odd orientation swaps the region's width and height and the screen axes used for
			// the visible size.
			fitWidth = height;
			fitHeight = width;
			screenHeight2 = size.width;
			screenWidth2 = size.height;
		}

		double var11 = Math.min(size.width / fitWidth,
				size.height / fitHeight);

		// With showStatus set the zoom goes through setZoom; otherwise both resolutions are
		// written directly.
		if (settings.showStatus) {
			viewState.setZoom(var11);
		}
		else {
			viewState.currentView.resX = var11;
			viewState.currentView.resY = var11;
		}

		// The visible page size is the screen size over the resolution, capped at the image size;
		// when a dimension is capped, 16 pixels are given back to the other one, and the width is
		// recomputed after the height grows.
		double viewWidth = screenWidth2 / viewState.currentView.resX;
		if (viewWidth > ebo.getWidth()) {
			viewWidth = ebo.getWidth();
			screenHeight2 += 16;
		}
		double viewHeight = screenHeight2 / viewState.currentView.resY;
		if (viewHeight > ebo.getHeight()) {
			viewHeight = ebo.getHeight();
			screenWidth2 += 16;
			viewWidth = screenWidth2 / viewState.currentView.resX;
			if (viewWidth > ebo.getWidth()) {
				viewWidth = ebo.getWidth();
			}
		}
		viewState.currentView.sizeX = viewWidth;
		viewState.currentView.sizeY = viewHeight;

		// A region larger than the view is aligned to its top-left; a smaller one is centred. For
		// a region from 10 to 20 with a 30-unit view and bounds 0 to 100 the centre gives 15 - 15
		// = 0.
		double screenXOffset;
		if (width > viewWidth) {
			screenXOffset = offsetX;
		}
		else {
			screenXOffset = (offsetX + right) / 2.0 - viewWidth / 2.0;
		}
		screenXOffset = Math.max(screenXOffset, ebo.min.x);

		double screenYOffset;
		if (height > viewHeight) {
			screenYOffset = offsetY;
		}
		else {
			screenYOffset = (offsetY + bottom) / 2.0 - viewHeight / 2.0;
		}
		screenYOffset = Math.max(screenYOffset, ebo.min.y);

		// The position is then pulled back so the view ends at or before the image's far edge.
		viewState.currentView.posX = Math.min(screenXOffset + viewWidth, ebo.max.x) - viewWidth;
		viewState.currentView.posY = Math.min(screenYOffset + viewHeight, ebo.max.y) - viewHeight;

		// The cursor is refreshed afterwards, since the same mouse position may now be over
		// different handles.
		setViewState(viewState, true, true, allowPartialFill);
		updateCursor((Point) null);
	}

	/**
	 * Zooms to an annotation, and unless absoluteToPanel is set, to the union of it and all
	 * annotations related to it.
	 */
	public final void zoomToAnnotation(Annotation annotation, final boolean absoluteToPanel) throws
			MessageException, IOException,
			InterruptedException, URISyntaxException {
		if (annotation == null || annotation.getBounds() == null) {
			return;
		}

		Stroke2 tool = new Stroke2(0);

		DoubleRect imageRect;
		if (!absoluteToPanel) {
			// Include the annotations linked to this one
			DoubleRect ebo = new DoubleRect(annotation.getBounds());
			for (Enumeration annotationsEnum =
					document.getAnnotations(true, true, false).elements();
					annotationsEnum.hasMoreElements(); ) {
				Annotation temp = (Annotation) annotationsEnum.nextElement();
				if (annotation != temp && annotation.isRelatedTo(temp)
						&& temp.getBounds() != null) {
					ebo = (DoubleRect) ebo.createUnion(temp.getBounds());
				}
				// Every enumerated annotation has its dialog hidden, related or not.
				temp.hideDialog();
			}
			imageRect = ebo;
		}
		else {
			imageRect = new DoubleRect(annotation.getBounds());
		}

		// A zero width or height becomes 10 units centred on the old edge, so the growth below has
		// something to scale.
		imageRect.normalize();
		if (imageRect.getWidth() == 0) {
			imageRect.setRect(imageRect.getX() - 5, imageRect.getY(), 10, imageRect.getHeight());
		}
		if (imageRect.getHeight() == 0) {
			imageRect.setRect(imageRect.getX(), imageRect.getY() - 5, imageRect.getWidth(), 10);
		}

		// Grow the rectangle until it reaches the image
		DoubleRect imageWorld = viewState.getView().getRect();
		// The rectangle grows to 1.5 times its size around its centre at least once, and keeps
		// growing until it meets the image rectangle; 10 by 10 at (0,0) becomes 15 by 15 at
		// (-2.5,-2.5).
		do {
			imageRect.setRect(imageRect.getX()
					- imageRect.getWidth() / 4.,
					imageRect.getY() - imageRect.getHeight() / 4.,
					3 * imageRect.getWidth() / 2., 3 * imageRect.getHeight() / 2.);
		} while (!imageWorld.intersects(imageRect));

		// A fresh tool with these bounds is passed to zoomTo; partial fill is off.
		zoomTo(tool.withBounds(imageRect), false);
	}

	/**
	 * Searches only when a crop selection is committed or display is set; display searches the
	 * whole view rectangle, otherwise the selection.
	 */
	public final boolean searchAndSelect(String rangeValue,
			final boolean display) throws
			MessageException, IOException, InterruptedException, URISyntaxException {
		if (cropPoint.isCommitted() || display) {
			DoubleRect imageRect;
			if (display) {
				imageRect = viewState.getView().getRect();
			}
			else {
				imageRect = findSelectionAt(true, 0);
			}

			// On a hit the primary overlay is replaced with a fresh stroke and true is returned;
			// both outcomes repaint.
			if (document.search(imageRect, rangeValue) != null) {
				applyPrimaryOverlay(new Stroke2(0), false);
				repaint();
				return true;
			}
			repaint();
		}
		return false;
	}

	/**
	 * Returns the axisVisible field as stored.
	 */
	public final boolean isAxisVisible() {
		return axisVisible;
	}
	/**
	 * Returns the busy3 flag as stored.
	 */
	private boolean isBusy()
	{
		return busy3;
	}
	/**
	*Property getter.
	*/
	public final long getViewId()
	{
		// Falls back to the full view's colour mask when there is no current view.
		if (viewState.currentView==null)
			return viewState.getView().colorMask;
		return viewState.currentView.colorMask;
	}	
	/**
	*Property setter.
	*/
	public final void setViewId (long viewId) throws MessageException,IOException,
		InterruptedException,URISyntaxException
	{
		// Does nothing without a current view or when the mask is unchanged; otherwise a copy with
		// the new mask is applied, and the cursor is refreshed.
		if (viewState.currentView==null)
			return;
		else if (viewState.currentView.colorMask==viewId)
			return;
		OutlineStyle orig=viewState,v=orig.copy((Vector)null);
		v.currentView.colorMask=viewId;
		setViewState(v, true, true, false);	
		updateCursor(null);
	}	
	/**
	 * Passes the mode on together with the current view and workspace background colours.
	 */
	public final void applyTool (int mode) throws MessageException,
		IOException,InterruptedException,URISyntaxException
	{
		document.setBackgroundMode (mode,viewState.currentView.backgroundColor,
			viewState.workspaceBackgroundColor);
	}
	/**
	*Property getter.
	*/
	public final Color getBackgroundColor()
	{
		// The workspace background is used only when the document asks for the view background;
		// otherwise the font catalog's default colour.
		return document.useViewBackground ? 
			viewState.workspaceBackgroundColor :
			FontCatalog.defaultColor();
	}		
	void onContextMenu(MouseEvent e)
	{
		Point pos=e.getPoint();
		Object source=e.getSource();
		// The event source is cast to EditorCanvas, so a source of another type throws
		// ClassCastException.
		showPopupMenu ((EditorCanvas)source,pos);
	}
	final void showPopupMenu (Component owner, Point pos)
	{
		// A blocked document shows no menu.
		if (document.isBlocked())
			return;
		try
		{
			// The look and feel is swapped for building and showing the menu and restored in
			// finally, even if building throws.
			document.swapLookAndFeel();
			JPopupMenu menu=new JPopupMenu();
			JMenuItem item;
			int i;
			// One item per background label; the item's action command is its index, the first
			// three get mode icons from the current colours, and later ones an undo icon. All
			// share the canvas's action handler.
			for (i=0;i<backgroundLabels.length;i++)
			{
				item=menu.add(backgroundLabels[i]);
				item.setActionCommand(String.valueOf(i));
				item.setIcon(i<3 ?
					LayerItem.createModeIcon (i, 
					viewState.currentView.backgroundColor,
					viewState.workspaceBackgroundColor) :
					UiUtils.loadIcon("Undo20.gif", this));
				item.addActionListener(actionHandler);				
			}
			// The tools panel toggle, with action command 100, appears only for a canvas owner
			// with smooth scrolling and exit confirmation both on; its label follows setting 49.
			if ((owner instanceof EditorCanvas) &&
				settings.smoothScroll &&
				settings.confirmExit)
			{
				menu.addSeparator();
				item=menu.add(Messages.getMessage(
					settings.getBoolSetting(49, settings.smoothScroll ) ? 
					"ToolsPanelHide" : 
					"ToolsPanelShow"));
				item.setActionCommand("100");
				item.addActionListener(new MenuCommandListener(this));
			}			
			menu.show (owner,pos.x,pos.y);
		}
		finally
		{
			document.restoreLookAndFeel();
		}
	}
	boolean matchesShiftTool (MouseEvent e,int mode)
	{
		// True only with shift held and an editable annotation selected whose kind maps through
		// annotationTypes to the given mode.
		if (e.isShiftDown() && (document.getSelectedAnnotation() != null) && 
			document.getSelectedAnnotation().isEditable() )
			return (EditorCanvas.annotationTypes[document.getSelectedAnnotation().kind] == mode);
		else
			return false;
	}
	/**
	 * Builds an annotation from a finished drawing and adds it to the document;
	 * createAnnotationFor does the same work from outside.
	 */
	void createAnnotation (MouseEvent e, int mode, DoubleRect rect,
		Vector shape) throws MessageException,IOException,
		InterruptedException,URISyntaxException
	{
		// In tool mode 9 a rectangle not inside the page bounds needs a yes from the user, and any
		// other answer drops the annotation.
		if ((document.getToolMode() == 9) &&
			!rect.isInside (document.getPageBounds()) &&
			(UiUtils.showConfirm(
			this,Messages.getMessage ("AnnSaveOutsidePrompt"),
			Messages.getMessage ("AnnSaveTitle"),
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) )
			return;
		String s=Messages.getMessage("AnnDefault");
		//index of the mode in annotationTypes
		int kind;
		// Maps the drawing mode to an annotation kind: for example mode 18 gives kind 1 and mode
		// 10 gives kind 2; an unknown mode gives -1.
		switch (mode)
		{
			case 9:
				kind=0;
				break;
			case 10:
				kind=2;
				break;
			case 16:
				kind=3;
				break;
			case 18:
				kind=1;
				break;
			case 19:
				kind=4;
				break;
			case 20:
				kind=5;
				break;
			case 21:
				kind=6;
				break;
			default:
				kind=-1;
				break;
		}
		Annotation annot = new Annotation (rect, shape, s, 
			kind,settings.getDisplayName(),
			null,null,false,document,settings);
		// With shift held on a matching tool, the new annotation becomes a child of the selected
		// one.
		if (matchesShiftTool(e,mode))
			annot.setParent (document.getSelectedAnnotation());
		document.addAnnotation (annot);
		// The previous display mode is restored unless shift is held or the previous mode was
		// itself a drawing mode, so shift keeps the tool active.
		if (!e.isShiftDown() && !isDrawingMode(settings.getPreviousMode()) )
			settings.restoreDisplayMode();
	}
	/**
	 * Same test as canAnnotate: the view must be the document's active one and able to show the
	 * layer.
	 */
	boolean isAnnotationAllowed()
	{
		if (document.isActiveView (this) && canShowLayer(viewState))
			return true;
		return false;
	}
	/**
	*Property getter.
	*/
	public final boolean hasPanOffset()
	{
		// True when either pan offset component is nonzero.
		return !((panOffset.x == 0.0) && (panOffset.y == 0.0));
	}
	/**
	*Clears the passed in vector of collaborator names after showing them.
	@return true if the vector contained any collaborators.
	*/
	private boolean confirmJoin(Vector collaborators, boolean hasDocument)
	{
		// The first name gets a header: with a document it names the collaboration id and uses the
		// multiple or single form depending on whether more names follow; without one the plain
		// join text. Later names get the delimiter first, and every name gets a leading space, so
		// two names give header, " A", delimiter, " B".
		String s=null;
		boolean b=false;
		if ((collaborators != null) && (collaborators.size() > 0))
		{
			b=true;
			for (ListIterator i=collaborators.listIterator();i.hasNext(); )
			{
				Collaborator c=(Collaborator)i.next();
				if (s==null)
					if (hasDocument)
						s=(i.hasNext()) ?
							Messages.format("CollJoinFirstMultiple", new Object[] {
							collaborationId } ) :
							Messages.format("CollJoinFirstSingle", new Object[] {
							collaborationId } );
					else
						s=Messages.getMessage("CollJoin");
				else
					s+=Messages.getMessage("CollDelim");
				s+=" "+c.username;
			}
			// The vector is emptied before the message is shown.
			collaborators.removeAllElements();
			UiUtils.showMessage(this,s,
				Messages.getMessage("CollTitle"),
				JOptionPane.INFORMATION_MESSAGE);
		}
		return b;
	}
	//Logs the failure and hands it over to the event thread
	void collaborationFailed(String s)
	{
		// Only logs here; the stop and the message run later on the event thread.
		if (Log.enabled)Log.log("Collaboration will be stopped after "+
			"failing with message failed with message: "+s);
		SwingUtilities.invokeLater(new CollaborationStopRunnable(
			this, s));
	}	
	/**
	*Signals the collaboration thread to stop and interrupts it.
	*/
	public final void stopCollaboration()
	{
		// The field is read once into a local. The stop flag is set first, the thread is
		// interrupted only while alive and if checkAccess allows it, and the field is cleared in
		// either case.
		CollaborationThread localColabWorker=collabWorker;
		if (localColabWorker != null)
		{
			localColabWorker.stopRequested=true;
			if (localColabWorker.isAlive() )
			{
				try
				{
					localColabWorker.checkAccess();
					localColabWorker.interrupt();
				}
				catch (SecurityException e)
				{
					if (Log.enabled)System.out.println(
						"Collaboration interrupt blocked by security manager: "+
						e.getMessage());
				}
			}
			collabWorker=null; 
		}
	}
	/**
	*Sends the current view and annotations to the collaboration server and
	*restarts the collaboration thread.
	*/
	public final void updateCollaboration2(boolean annotationChanged,
		boolean listJoin,boolean firstCall) 
		throws MessageException, IOException, InterruptedException, 
		URISyntaxException
	{
		// Any running collaboration thread is stopped first and a new one started at the end, with
		// active false.
		stopCollaboration ();
		if (Log.enabled)Log.log("updateCollaboration("+annotationChanged+","+
			listJoin+","+firstCall+")");		
		// With listJoin set, the server is asked for collaborators who joined since the last view
		// id, and they are shown to the user.
		if (listJoin)
		{
			String query="userid="+settings.getUserId()+"&"+
				"imageid="+document.getImageId()+"&collaborationid="+collaborationId+
				"&lastid="+heightScale;		
			CollaborationResponse response = document.server.openStream(1, query);
			confirmJoin(response.collaborators, firstCall);
		}
		String query="userid="+settings.getUserId()+"&"+
			"imageid="+document.getImageId();
		if (collaborationId.intValue() != 0)
		{
			query+="&collaborationid="+collaborationId;
		}
		// The body holds an optional page number, the view XML, a modified flag of 1 or 0 and the
		// annotation XML, for example
		// "<page>3</page><view>...</view><annotation><modified>1</modified>...</annotation>".
		StringBuffer buff=new StringBuffer();
		if (document.hasPages())
			buff.append("<page>").append(document.currentPage.getPageNo()).
				append("</page>");
		buff.append("<view>").append(viewState.toXml()).append("</view>");
		buff.append("<annotation><modified>").
			append((annotationChanged) ? '1' : '0').append("</modified>");
		buff.append(document.getAnnotationsXml()).append("</annotation>");
		CollaborationResponse response = new CollaborationResponse(
			document.server.openLocalizedReader(2,query, buff.toString()));
		if (Log.enabled)Log.log("Settings written to server "+"Ok!");
		// The view id from the response is stored both on the view state and in heightScale, which
		// the next listJoin query sends as lastid.
		viewState.viewCount = response.viewId;
		heightScale = response.viewId;
		if (Log.enabled)Log.log("updateCollaboration: collaborateViewId="+
			heightScale);
		startCollabThread (false);
	}
	public static void reset()
	{
	}
	/**
	 * Opens a server stream for the current collaboration id and only logs the view id it returns.
	 */
	public final void joinCollaboration () throws MessageException, 
		IOException, InterruptedException, URISyntaxException
	{
		String query="userid="+settings.getUserId()+"&"+
			"imageid="+document.getImageId()+"&collaborationid="+collaborationId;		
		CollaborationResponse response = document.server.openStream(2, query);
		if (Log.enabled)Log.log("joinCollaboration: (local) collaborateViewId="+
			response.viewId);
	}	
	/*Attempt to join a collaboration session while signaling createFlag. If a join
	*attempt fails or is declined, the function is retried with createFlag set
	*to true. A return value of true indicates success. 
	*/
	boolean startCollaboration (boolean createFlag)
	{
		// createFlag is stored in forceNew and sent to the server as 1 or 0.
		forceNew=createFlag;
		try
		{
			CollaborationResponse response;
			String query="userid="+settings.getUserId()+"&"+
				"imageid="+document.getImageId()+"&forcenew="+(createFlag ? '1' : '0');
			//Join collaboration and retrieve metadata
			response = document.server.openStream(3, query);
			if ((response.collaborators==null) || 
				(response.collaborators.size() == 0) )
			{
				// No collaborators means a retry that asks for a new session; when already asking
				// for one, the attempt fails with false.
				if (createFlag)
					return false;
				else
					return startCollaboration (true); //create new
			}
			else if (response.collaborators.size() == 1)
			{
				// With one collaborator, a create request adopts its id and tells the user;
				// otherwise the user is asked to join the running session, and a refusal asks for
				// a new one.
				Collaborator c=(Collaborator)response.collaborators.get(0);
				if (createFlag)
				{
					collaborationId=c.id;
					UiUtils.showMessage(this,
						Messages.getMessage("CollStart")+
						" "+c.id,
						Messages.getMessage("CollTitle"),
						JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					// The extension is cut at the last dot only when that dot is not the first
					// character, so "scan.tif" shows as "scan" and ".hidden" stays whole.
					int startIndex=c.imageName.lastIndexOf('.');
					String imageName=(startIndex > 0) ? c.imageName.substring(0,
						startIndex) : c.imageName;
					if (UiUtils.showConfirm (this,
						Messages.format("CollRunning", new Object [] {
							c.username,imageName,Integer.valueOf(c.id)}),
						Messages.getMessage("CollTitle"),
						JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
						collaborationId=c.id;
					else
						return startCollaboration (true); //create new collaboration
				}
				return true;
			}
			else//prompt chooser for instance to join in
			{
				// An empty entry is appended; choosing it, or closing the dialog with a negative
				// index, asks for a new session.
				response.collaborators.add(new Collaborator());

				CollectionDialog dialog=new CollectionDialog (
					response.collaborators, parentFrame,true);
				dialog.setLocationRelativeTo(this);
				dialog.setVisible (true);		
				if ((dialog.selectedIndex < 0) ||
					(dialog.selectedIndex >= response.collaborators.size() - 1))
				{
					return startCollaboration (true); //create new
				}
				else
				{
					collaborationId=((Collaborator)response.collaborators.get(
						dialog.selectedIndex)).id;
					return true;
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure, including from the server or a dialog, shows an error and returns
			// false.
			UiUtils.showError (this,
				Messages.getMessage ("CollCreateError"),e);
			return false;
		}
	}
	/**
	*Starts the collaboration thread by first interrupting any previously running
	*collaborate thread.
	*/
	public final void startCollabThread (boolean forceUpdate)
	{
		// A previous thread is stopped before the new one starts, so at most one thread created
		// here is kept in collabWorker.
		stopCollaboration ();
		collabWorker=new CollaborationThread (this);
		collabWorker.active=forceUpdate;
		collabWorker.start ();
	}
	/**
	*Stops the worker thread and waits for it to finish.
	*/
	public final void stopThread()
	{
		// Interrupts the worker and waits for it to end while holding its monitor, then clears the
		// field under its lock; any Throwable is only logged.
		try
		{
			Thread localWorker=worker;
			if (localWorker==null)
				return;
			synchronized (localWorker)
			{
				blinkOn=true;
				localWorker.interrupt();
				localWorker.join();
			}
			// The field is checked again because it may have been cleared during the join.
			if (worker == null)
				return;
			synchronized (worker)
			{
				worker=null;
			}
		}
		catch (Throwable t)
		{
			if (Log.enabled)Log.log(t.toString()); 
		}
	}
	/**
	*Detaches all listeners and stops the worker and collaboration threads.
	*/
	public final void removeListeners()
	{
		// Each key binding listener is removed from the settings under its key, then the map is
		// cleared.
		for (Integer key : (Set<Integer>) keyBindings.keySet())
		{
			document.settings.removeListener(key.intValue(), 
				(UpdateListener)keyBindings.get(key) );
		}
		keyBindings.clear();
		if (dispatcher != null)
			document.settings.sync.removeListener (dispatcher);
		// The renderer's request entry for this canvas is removed while holding the requests lock.
		PreviewCache registry=document.renderer;
		synchronized (registry.requests)
		{
			if (registry.requests.get(this.globalListener) != null)
				registry.requests.remove(this.globalListener);
		}
		document.removeAnnotationListener (documentListener);
		if (this.resizeHandler != null)
		{
			if (Log.enabled)Log.log ("Removing component listener");
			removeComponentListener(resizeHandler);
		}
		if (this.motionHandler != null)
		{
			if (Log.enabled)Log.log ("Removing mouse motion listener");
			this.removeMouseMotionListener (this.motionHandler);
			this.motionHandler=null;
		}
		if (this.mouseHandler != null)
		{
			if (Log.enabled)Log.log ("Removing mouse listener");
			this.removeMouseListener (this.mouseHandler);
			this.mouseHandler=null;
		}
		if (keyDispatcher != null)
		{
			if (Log.enabled)Log.log ("Removing key event dispatcher");
			this.keyDispatcher.uninstall();
			this.keyDispatcher=null;
		}
		// The worker is stopped after all listeners are gone, and the collaboration thread only
		// when one exists.
		stopThread();
		if (collabWorker != null)
			stopCollaboration();
	}
	/**
	 * Forwards the popup command index to applyTool.
	 */
	static void onBackgroundCommand(EditorCanvas canvas, int command) throws MessageException,
		IOException, InterruptedException, URISyntaxException
	{
		canvas.applyTool(command);
	}
	/**
	 * Refreshes the canvas's document.
	 */
	static void refreshDocument(EditorCanvas canvas) throws MessageException,
		IOException, InterruptedException, URISyntaxException
	{
		canvas.document.refresh();
	}
	/**
	 * Applies the stroke as the primary overlay without the true flag that commitStrokeFor passes.
	 */
	static void onStrokeUpdated(EditorCanvas canvas, Stroke2 stroke)
	{
		canvas.applyPrimaryOverlay(stroke, false);
	}
	/**
	*Replaces the active selection stroke, erasing the old one and drawing the
	*new one.
	*/
	static void setActiveSelection(EditorCanvas canvas, Stroke2 stroke)
	{
		// Nothing happens when both the current and the new stroke are new. Otherwise the old
		// stroke is erased and replaced even if the canvas is hidden; when visible, a finished
		// stroke is drawn as an overlay and an unfinished one by redrawing the path shapes.
		if (!canvas.activeSelection.isNew() || !stroke.isNew())
		{
			canvas.paintOverlay(canvas.getGraphics(), false, canvas.activeSelection);
			canvas.activeSelection=stroke;
			if (canvas.isVisible())
			{
				if (stroke.finished)
				{
					canvas.paintOverlay(canvas.getGraphics(), true, canvas.activeSelection);
					return;
				}
				canvas.drawPathShapes((Graphics2D)canvas.getGraphics(), canvas.viewState);
			}
		}
	}
	static void onStrokeRefreshed(EditorCanvas canvas, Stroke2 stroke)
	{
		canvas.applySecondaryOverlay(stroke, false);
	}
	static void onStrokePreviewed(EditorCanvas canvas, Stroke2 stroke)
	{
		canvas.applyTertiaryOverlay(stroke, false);
	}
	/**
	*Replaces the focus overlay stroke, erasing the old one and drawing the
	*new one.
	*/
	static void setFocusOverlay(EditorCanvas canvas, Stroke2 stroke)
	{
		// Same replacement rule as setActiveSelection, but the new stroke is drawn without
		// checking visibility or whether it is finished.
		if (!canvas.focusOverlay.isNew() || !stroke.isNew())
		{
			canvas.paintOverlay(canvas.getGraphics(), false, canvas.focusOverlay);
			canvas.focusOverlay=stroke;
			canvas.paintOverlay(canvas.getGraphics(), true, canvas.focusOverlay);
		}
	}
	/**
	 * Forwards to changeState2 with true as its second argument and the update flag unchanged.
	 */
	static void onViewStateChanged(EditorCanvas canvas, OutlineStyle state,
		boolean changed, boolean update) throws MessageException,
		PropertyVetoException, IOException, InterruptedException,
		URISyntaxException
	{
		canvas.changeState2(state, true, update);
	}
	/**
	 * The flag is flipped only when it differs from the document's, and only then is a repaint
	 * requested.
	 */
	static void syncBackgroundEnabled(EditorCanvas canvas)
	{
		if (canvas.backgroundEnabled != canvas.document.isBackgroundEnabled())
		{
			canvas.backgroundEnabled=!canvas.backgroundEnabled;
			canvas.repaint();
		}
	}
	/**
	 * Starts with a join attempt, passing false; startCollaboration moves on to creating a session
	 * when joining fails or is declined.
	 */
	static boolean startCollaborationFor(EditorCanvas canvas, boolean createFlag)
	{
		return canvas.startCollaboration(false);
	}
	/**
	 * Forwards to the drag handle hit test of the instance.
	 */
	static int hitTestSelectionAt(EditorCanvas canvas, Point point)
	{
		return canvas.hitTestDrag(point);
	}
	static int hitTestViewAt(EditorCanvas canvas, Point point)
	{
		return canvas.hitTestMarquee(point);
	}
	static Annotation annotationAt(EditorCanvas canvas, Point point)
	{
		return canvas.findShapeAt(point);
	}
	static int hitTestAnnotationHandleAt(EditorCanvas canvas, Annotation annot,
		Point point)
	{
		return canvas.hitTestItem(annot, point);
	}
	/**
	 * Same test as isAnnotationAllowed.
	 */
	static boolean canAnnotate(EditorCanvas canvas)
	{
		if (canvas.document.isActiveView(canvas) && canvas.canShowLayer(canvas.viewState))
			return true;
		return false;
	}
	/**
	 * Same steps as createAnnotation, written as one condition: it proceeds when the tool mode is
	 * not 9, the rectangle lies inside the page, or the user confirms.
	 */
	static void createAnnotationFor(EditorCanvas canvas, MouseEvent e, int mode,
		DoubleRect rect, Vector shape) throws MessageException, IOException,
		InterruptedException, URISyntaxException
	{
		if ((canvas.document.getToolMode() != 9) ||
			rect.isInside(canvas.document.getPageBounds()) ||
			(UiUtils.showConfirm(canvas,
			Messages.getMessage("AnnSaveOutsidePrompt"),
			Messages.getMessage("AnnSaveTitle"),
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
		{
			String s=Messages.getMessage("AnnDefault");
			//index of the mode in annotationTypes
			int kind;
			switch (mode)
			{
				case 9:
					kind=0;
					break;
				case 10:
					kind=2;
					break;
				case 16:
					kind=3;
					break;
				case 18:
					kind=1;
					break;
				case 19:
					kind=4;
					break;
				case 20:
					kind=5;
					break;
				case 21:
					kind=6;
					break;
				default:
					kind=-1;
					break;
			}
			Annotation annot = new Annotation (rect, shape, s,
				kind,canvas.settings.getDisplayName(),
				null,null,false,canvas.document,canvas.settings);
			if (canvas.matchesShiftTool(e,mode))
				annot.setParent (canvas.document.getSelectedAnnotation());
			canvas.document.addAnnotation (annot);
			if (!e.isShiftDown() && !isDrawingMode(canvas.settings.getPreviousMode()) )
				canvas.settings.restoreDisplayMode();
		}
	}
	static boolean matchesShiftToolFor(EditorCanvas canvas, MouseEvent e, int mode)
	{
		return canvas.matchesShiftTool(e, mode);
	}
	/**
	 * Snaps to a box corner with a fixed 10-pixel distance.
	 */
	static Point2D.Double toImagePointAt(EditorCanvas canvas, Point point,
		double tolerance)
	{
		return canvas.snapToHandle(point, 10.0);
	}
	/**
	 * Snaps to a vector path point with a fixed 10-pixel distance.
	 */
	static Point2D.Double toViewPointAt(EditorCanvas canvas, Point point,
		double tolerance)
	{
		return canvas.snapToObject(point, 10.0);
	}
	/**
	 * Same computation as the instance setDragOffset, using the canvas's press point.
	 */
	static void setDragOffset(EditorCanvas canvas, Point point)
	{
		canvas.dragOffset=new Point(point.x-canvas.pressPoint.x,
			point.y-canvas.pressPoint.y);
	}
	/**
	 * Applies the stroke as the primary overlay with the second flag set to true.
	 */
	static void commitStrokeFor(EditorCanvas canvas, Stroke2 stroke,
		boolean notify) throws MessageException, IOException,
		InterruptedException, URISyntaxException
	{
		canvas.applyPrimaryOverlay(stroke, true);
	}
	/**
	*Converts the region to image coordinates and passes it to all view
	*listeners.
	*/
	static void notifyRegionSelected(EditorCanvas canvas, PointRect region)
		throws MessageException, IOException, InterruptedException,
		URISyntaxException
	{
		// Screen corners become page points and are normalized, so listeners get a positive
		// rectangle whichever corner the drag started from.
		DoubleRect rect=new DoubleRect();
		rect.min.setLocation(canvas.viewState.toPage(region.topLeft));
		rect.max.setLocation(canvas.viewState.toPage(region.bottomRight));
		rect.normalize();
		for (int i=0;i<canvas.listeners.size();i++)
		{
			((ViewListener)canvas.listeners.elementAt(i)).onRegionChanged(rect);
		}
	}
	/**
	 * Shows the background menu at the event position; the source must be an EditorCanvas.
	 */
	static void showContextMenu(EditorCanvas canvas, MouseEvent e)
	{
		Point pos=e.getPoint();
		canvas.showPopupMenu((EditorCanvas)e.getSource(), pos);
	}
	/**
	 * Turns the rulers off and returns false whatever value is passed.
	 */
	static boolean clearShowRulers(EditorCanvas canvas, boolean value)
	{
		canvas.showRulers=false;
		return false;
	}
	/**
	 * Clears the pending click that shows the resolution label, and returns false.
	 */
	static boolean clearClickPending(EditorCanvas canvas, boolean value)
	{
		canvas.clickPending=false;
		return false;
	}
	static boolean confirmJoinFor(EditorCanvas canvas, Vector collaborators,
		boolean hasDocument)
	{
		return canvas.confirmJoin(collaborators, hasDocument);
	}
	/**
	 * Same as collaborationFailed: logs and queues the stop on the event thread.
	 */
	static void reportCollabFailureFor(EditorCanvas canvas, String s)
	{
		if (Log.enabled)Log.log("Collaboration will be stopped after "+
			"failing with message failed with message: "+s);
		SwingUtilities.invokeLater(new CollaborationStopRunnable(
			canvas, s));
	}
}
