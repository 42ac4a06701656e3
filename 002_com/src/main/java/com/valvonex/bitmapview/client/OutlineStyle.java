package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.PointRect;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Class for tracking the state of the view while it is being edited.
 *
 */
final class OutlineStyle
        extends ViewSettings2
        implements Cloneable {

    /**
     * Dirty flag, cleared on copy.
     */
    boolean dirty = false;

    /**
     * Cached view, built by getView().
     */
    PageState cachedView;

    /**
     * Bounding rectangle copied from cachedView.getRect() for
     * speed and convenience.
     */
    DoubleRect cachedBounds;

    /**
     * Canvas that owns this.
     *
     * @invariant owner != null
     */
    private BitmapCanvas owner;

    /**
     * Utility method to return a transform which translates coordinates in
     * page space to coordinates in display space.  The optional parameter
     * is an Affine Transform in page space which allows for the convenient
     * inclusion of extra transformations for some purposes.
     *
     * @param extra possible additional transformation as described above.  May be null.
     *
     * @return a new transform which will translate points in page space to
     *   screen coordinates.
     */
    final AffineTransform buildTransform(AffineTransform extra) {
        // Start with an identity.
        AffineTransform out = new AffineTransform();

        // Steps below act on a point in reverse order. A page point is shifted by pan minus view
        // position, then flipped and scaled. It is then rotated and finally moved to the canvas
        // origin.
        double dx = currentView.resX;
        double dy = currentView.resY;
        // Sizes in current space, for rotation and flip.
        double sx = currentView.sizeX * dx;
        // sx and sy are the view size in screen pixels, used as the offsets that keep rotated
        // pixels on the positive side.
        double sy = currentView.sizeY * dy;

        // Move to the origin of the viewable area.
        out.translate(owner.originX, owner.originY);

        // Start with rotation since it is simplest.
        AffineTransform hack = null;
        // Only 1, 2 and 3 add a matrix (odd values are the quarter turns per isRotated()); 0 or
        // any other value adds none. With a flip, cases 1 and 3 use each other's matrix so the
        // result matches toScreen().
        switch (rotation) {
        case 1:
            if (isFlipped())
                hack = new AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, sx);
            else
                hack = new AffineTransform(0.0, 1.0, -1.0, 0.0, sy, 0.0);
            break;

        case 2:
            // Example: with sx 200 and sy 100, (30, 10) maps to (170, 90).
            hack = new AffineTransform(-1.0, 0.0, 0.0, -1.0, sx, sy);
            break;

        case 3:
            if (isFlipped())
                hack = new AffineTransform(0.0, 1.0, -1.0, 0.0, sy, 0.0);
            else
                hack = new AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, sx);
        }
        if (hack != null) out.concatenate(hack);

        // Scale for resolution.
        out.scale(dx, dy);

        // Flip.
        if (isFlipped())
            out.concatenate(
                    new AffineTransform(-1.0, 0.0, 0.0, 1.0,
                            (double) currentView.sizeX, 0.0));

        // Offset to origin of view and additional coordinates.
        out.translate(
                owner.panOffset.x - currentView.posX,
                owner.panOffset.y - currentView.posY);

        // Incorporate additional transform.
        if (extra != null) out.concatenate(extra);

        return out;
    }

    /**
     * Convert from page space units to screen space.
     *
     * @param fpoint page space.
     *
     * @return screen coordinates with Y increasing downwards and
     *  (0, 0) at the top left corner of the Canvas.
     */
    final Point2D.Double toScreen(Point2D fpoint) {
        // No view yet.
        if (currentView == null) return new Point2D.Double();

        // Get extra information.
        double dx = currentView.resX;
        double dy = currentView.resY;
        // Coordinates before rotation and flip.
        double cx = (fpoint.getX() - currentView.posX +
                     owner.panOffset.x) * dx;
        // cx and cy are pixel offsets from the view corner before rotation and flip; the switch
        // below must stay the exact inverse of the one in toPage().
        double cy = (fpoint.getY() - currentView.posY +
                     owner.panOffset.y) * dy;
        // Sizes before rotation and flip.
        double sx = currentView.sizeX * dx;
        double sy = currentView.sizeY * dy;

        // Extract the coordinates in raw screen pixels with
        // (0, 0) at top left of the document.
        double px = 0.0;
        double py = 0.0;
        // Rotation values outside 0 to 3 leave px and py at 0, putting every point at the canvas
        // origin.
        switch (rotation) {
        // Just a flip on pre-transform coordinates.

        case 0:
            px = isFlipped() ? sx - cx : cx;
            py = cy;
            break;

        // Example, unflipped with sy 100: cx 30, cy 10 gives px 90, py 30.
        case 1:
            px = isFlipped() ? cy : sy - cy;
            py = cx;
            break;

        case 2:
            px = isFlipped() ? cx : sx - cx;
            py = sy - cy;
            break;

        case 3:
            px = isFlipped() ? sy - cy : cy;
            py = sx - cx;
            break;
        }

        // Offset by the view white space.
        px += owner.originX;
        py += owner.originY;

        return new Point2D.Double(px, py);
    }

    /**
     * Convert from page space units to screen space.
     *
     * @param fpoint page space.
     *
     * @return screen coordinates with Y increasing downwards and
     *  (0, 0) at the top left corner of the Canvas.
     */
    final Point toScreenPoint(Point2D fpoint) {
        // Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
        Point2D.Double point = toScreen(fpoint);

        // Round at 0.5.
        return new Point(
                (int) Math.round(point.x),
                (int) Math.round(point.y));
    }

    /**
     * Convert a rectangle from page space to screen space.
     *
     * @param frect page space.
     *
     * @return screen coordinates with Y increasing downwards and
     *  (0, 0) at the top left corner of the Canvas.
     */
    final PointRect toScreenRect(DoubleRect frect) {
        return new PointRect(toScreenPoint(frect.min), toScreenPoint(frect.max));
    }

    /**
     * Convert a rectangle from page space to screen space without rounding.
     *
     * @param frect page space.
     *
     * @return screen space.
     */
    final DoubleRect toPageRect(DoubleRect frect) {
        // The result is in screen space like toScreen() and is not rounded, unlike toScreenRect().
        return new DoubleRect(toScreen(frect.min), toScreen(frect.max));
    }

    /**
     * Convert from screen space to page space.  This is the reverse
     * of toScreen().
     *
     * @param p screen coordinates.
     */
    public final Point2D.Double toPage(Point p) {
        PageState view = currentView;
        // Zero resolution would divide by zero in the descale step, so (0, 0) is returned instead.
        if (view == null || view.resX == 0.0 || view.resY == 0.0) {
            // No usable view yet.
            return new Point2D.Double();
        }

        double px = p.x - owner.originX;
        double py = p.y - owner.originY;
        // Sizes before rotation and flip.
        double sx = view.sizeX * view.resX;
        double sy = view.sizeY * view.resY;
        // Coordinates before rotation and flip.
        double cx = px;
        double cy = py;

        // Extract the coordinates in raw screen pixels with
        // (0, 0) at top left of the document.
        switch (rotation) {
        case 0:
            if (isFlipped()) cx = sx - cx;
            break;

        // Each case undoes the matching case in toScreen(); change both together.
        case 1:
            cx = py;
            cy = isFlipped() ? px : sy - px;
            break;

        case 2:
            cx = isFlipped() ? cx : sx - cx;
            cy = sy - cy;
            break;

        case 3:
            cx = sx - py;
            cy = isFlipped() ? (sy - px) : px;
            break;
        }

        // Descale.
        cx /= view.resX;
        cy /= view.resY;
        // Offset to origin of view and additional coordinates.
        cx += view.posX - owner.panOffset.x;
        cy += view.posY - owner.panOffset.y;

        return new Point2D.Double(cx, cy);
    }

    /**
     * Convert from screen space to page space.  This is the reverse
     * of toScreen(), but is clipped to the page bounds.
     *
     * @param p screen coordinates.
     */
    public final Point2D.Double toPageClamped(Point p) {
        // Clamping uses getBounds(), so it follows the cached bounds.
        Point2D.Double out = toPage(p);

        DoubleRect rect = getBounds();
        if (out.getX() < rect.min.x) {
            // Clip to limit.
            out.x = rect.min.x;
        }
            else if (out.getX() > rect.max.x) {
            // Clip to limit.
            out.x = rect.max.x;
        }

        if (out.getY() < rect.min.y) {
            // Clip to limit.
            out.y = rect.min.y;
        }
            else if (out.getY() > rect.max.y) {
            // Clip to limit.
            out.y = rect.max.y;
        }

        // Round at 1/4 pixel in screen space.
        if (owner.document.isSingleLayerView() &&
            owner.isFullResolutionAllowed()
        ) {
            PageState view = getView();
            // Math.round(v - 0.25) rounds a screen value up only from a fraction of 0.75. Example
            // with resX 2: x 10.3 gives 20.6, then 20, so 10.0; x 10.4 gives 20.8, then 21, so
            // 10.5.
            out.x = Math.round(out.x * view.resX - 0.25) / view.resX;
            out.y = Math.round(out.y * view.resY - 0.25) / view.resY;
        }

        return out;
    }

    /**
     * Get the dimensions of the viewable region of the current page
     * using the current output settings.
     *
     * @return the cached view.
     */
    final PageState getView() {
        // Generate cached view if needed.
        if (cachedView == null) {
            // Built once and kept until cachedView is set to null, as copy() does.
            PageState out = owner.document.getBaseView();

            ImageSource page = owner.document.currentPage;
            if (page.isVisible()) {
                // User specified region should be used as base view.
                out = out.copy(null);
                out.setRect(page.getTrimBox());
            }

            // Here we can detect seamless compatibility and
            // return a subset of the output instead.
            if (
                    currentView != null &&
                    currentView.seamlessCheck
               ) {
                // Modify the view in this instance.
                out = out.copy(null);

                // Include the canvas box here.
                DoubleRect seamBox =
                        owner.viewState.currentView.seamBox == null
                        ? (owner.document.getSeamBox(
                                owner.viewState.currentView.displayMode))
                        : owner.viewState.currentView.seamBox;
                // Example: a seam box 100 wide and 40 high gives mx 20 and 100 / 4 = 25, so my is
                // 20; a 100 by 80 box gives my 25. The view is clipped to the box grown by my on
                // each side.
                final double o = 4.0;
                // Margin based on the height or width, whichever is smaller.
                double mx =
                        Math.min(seamBox.getHeight(), seamBox.getWidth()) / 2.0;
                double my =
                        // Limit margin to half of the short side or smaller.
                        Math.min(
                                mx,
                                // Divide largest side by o to get margin.
                                Math.max(seamBox.getHeight(), seamBox.getWidth()) / o);
                out.clipTo(
                        new DoubleRect(
                                seamBox.min.x - my, seamBox.min.y - my,
                                seamBox.max.x + my, seamBox.max.y + my));
            }

            cachedView = out;
        }
        return cachedView;
    }

    /**
     * Computed once from getView(); later view changes show only after cachedBounds is set to
     * null.
     */
    final DoubleRect getBounds() {
        if (cachedBounds == null) {
            cachedBounds = getView().getRect();
        }
        return cachedBounds;
    }

    /**
     * Given a view, return its pixel size as a Dimension in
     * the correct orientation.
     *
     * @param view the view to measure.
     *
     * @return the view size in screen coordinates.
     */
    final Dimension toDimension(PageState view) {
        int sx = view.getPixelWidth();
        int sy = view.getPixelHeight();

        // Quarter turns swap width and height.
        if (isRotated())
            return new Dimension(sy, sx);
        else
            return new Dimension(sx, sy);
    }

    /**
     * Bring the view back if off the page if needed.
     */
    final void clampToBounds() {
        DoubleRect rect = getBounds();

        // Requires currentView, which is changed in place.
        if (currentView.posX < rect.min.x) {
            // Off left hand side.
            currentView.posX = rect.min.x;
        }
        // A view wider than the bounds is pinned to the left edge and shrunk to the bounds width.
        // Example, bounds 0 to 100: posX 80, sizeX 50 becomes posX 50; sizeX 150 becomes posX 0,
        // sizeX 100.
        if (currentView.posX + currentView.sizeX > rect.max.x) {
            // Off right hand side.
            currentView.posX = rect.max.x - currentView.sizeX;
            // But don't go too far left.
            if (currentView.posX < rect.min.x) {
                // Set left hand side.
                currentView.posX = rect.min.x;
                // But don't let it stick out off the right hand side.
                currentView.sizeX = rect.getWidth();
            }
        }

        if (currentView.posY < rect.min.y) {
            // Off top.
            currentView.posY = rect.min.y;
        }
        if (currentView.posY + currentView.sizeY > rect.max.y) {
            // Off bottom.
            currentView.posY = rect.max.y - currentView.sizeY;
            // But don't go too far up.
            if (currentView.posY < rect.min.y) {
                // Set top.
                currentView.posY = rect.min.y;
                // But don't let it stick out off the bottom.
                currentView.sizeY = rect.getHeight();
            }
        }
    }

    /**
     * Return a true if the page is rotated by 90 degrees or 270
     * degrees.
     *
     * @return true if image is rotated 90 degrees or 270 degrees.
     */
    final boolean isRotated() {
        // Odd values are the 90 and 270 degree cases.
        if ((rotation & 1) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if the page is flipped.
     */
    final boolean isFlipped() {
        // Flipped when mirror differs from currentView.virtualFrameBuffer; requires currentView.
        if (mirror != currentView.virtualFrameBuffer)
            return true;
        else
            return false;
    }

    /**
     * Check if the given point lies on the page given view settings.
     *
     * @param point the point to be tested in screen coordinates.  May not be null.
     *
     * @return true if the given point lies within the page bounds.
     *   False otherwise.
     */
    public final boolean contains(Point point) {
        DoubleRect rect = getBounds();
        // Zero-sized bounds contain nothing; points exactly on an edge count as inside.
        if (rect.getHeight() == 0.0 || rect.getWidth() == 0.0) {
            // Empty bounds.
            return false;
        }

        Point2D.Double pos = toPage(point);

        // See if off the left.
        if (pos.getX() < rect.min.x) {
            return false;
        }

        // See if off the right.
        if (pos.getX() > rect.max.x) {
            return false;
        }

        // See if off the top.
        if (pos.getY() < rect.min.y) {
            return false;
        }

        // See if off the bottom.
        if (pos.getY() > rect.max.y) {
            return false;
        }

        return true;
    }

    /**
     * Resize the view to the visible area of the canvas at the
     * current zoom.
     *
     * @param preservePosition if true the view keeps the same center
     *   as before.
     */
    final void zoomToVisible(boolean preservePosition) {
        if (currentView == null) return;

        // Find the center to match if needed.
        Point2D.Double center =
                new Point2D.Double(
                        currentView.posX + (currentView.sizeX / 2.0),
                        currentView.posY + (currentView.sizeY / 2.0));

        // Find the size of the currently available viewing area.
        Rectangle size = owner.getVisibleRect();

        // Calculate the current size in page units depending on
        // the rotation.
        if (isRotated()) {
            // Fit to the visible frame.
            currentView.sizeX = size.height / currentView.resX;
            // With a quarter turn the screen height spans page X, so width and height are swapped.
            currentView.sizeY = size.width / currentView.resY;
        } else {
            currentView.sizeX = size.width / currentView.resX;
            currentView.sizeY = size.height / currentView.resY;
        }

        if (preservePosition) {
            // Restore the center.
            currentView.posX = center.x - (currentView.sizeX / 2.0);
            // Keeps the old centre, though clampToBounds() may still move it.
            currentView.posY = center.y - (currentView.sizeY / 2.0);
        }

        // Fix any mistakes.
        clampToBounds();
    }

    /**
     * Adjust the zoom to fit the page into the viewing area.  The
     * owner's preset size is used if not null, else the size of the
     * view area is used instead.
     *
     * @param mode 2 to fit the width, 3 to fit the height, anything
     *   else to fit the whole page.
     */
    final void zoomToFit(int mode) {
        // A preset owner.size is used as is, without the rotation swap, the scrollbar allowance or
        // the 32-pixel minimum.
        Dimension size = owner.size;
        DoubleRect rect = getBounds();

        // Find the size of the currently available viewing area.
        if (size == null) {
            size = owner.getViewSize();

            // Swap for rotation, less one pixel.
            if (isRotated()) {
                // Rotation swaps the axes and takes one pixel off each.
                size.setSize(size.height - 1, size.width - 1);
            }

            // Working out in pixels is cleaner.
            int bx = (int) Math.ceil(rect.getWidth() * currentView.resX);
            // fraOver compares the area's width to height with the page's bx to by by
            // cross-multiplying, so no division is needed. 16 pixels are then reserved on the side
            // where a scrollbar is expected, and each side is kept at least 32.
            int by = (int) Math.ceil(rect.getHeight() * currentView.resY);

            // Check which is further "outside" the other.
            boolean fraOver = (size.width * by) > (size.height * bx);

            // If expecting a scrollbar, leave space for it.
            if (mode == 2) {
                if (isRotated()) {
                    if (!fraOver) size.height -= 16;
                } else {
                    if (fraOver) size.width -= 16;
                }
            }
            if (mode == 3) {
                if (isRotated()) {
                    if (fraOver) size.width -= 16;
                } else {
                    if (!fraOver) size.height -= 16;
                }
            }

            // Enforce a minimum size.
            if (size.height < 32)
                size.height = 32;
            if (size.width < 32)
                size.width = 32;
        }

        // Calculate the zoom factor for each side.
        double resFra = 0.0;
        // A zero page width or height leaves its factor at 0, which the default mode then picks as
        // the smaller one.
        if (rect.getWidth() != 0.0) {
            resFra = (double) size.width / (double) rect.getWidth();
        }
        double resBra = 0.0;
        if (rect.getHeight() != 0.0) {
            resBra = (double) size.height / (double) rect.getHeight();
        }

        double resXY = 0.0;
        switch (mode) {
        default:
            // Example: an area of 800 by 600 and a page of 400 by 400 give 2.0 and 1.5; 1.5 fits
            // the whole page.
            resXY = (resFra < resBra) ? resFra : resBra;
            break;

        case 2:
            resXY = isRotated() ? resBra : resFra;
            break;

        case 3:
            resXY = isRotated() ? resFra : resBra;
            break;
        }

        if (owner.settings != null && owner.settings.showStatus) {
            // Round to a power of two of the base resolution.
            setZoom(resXY);
        } else {
            currentView.resX = resXY;
            currentView.resY = resXY;
        }
    }

    /**
     * Set the zoom to the given factor rounded down to a power-of-two
     * multiple of the cached view resolution.
     *
     * @param current requested zoom factor.
     */
    final void setZoom(double current) {
        // Requires cachedView. Example with a base of 1: a request of 5 gives 4, and a request of
        // 0.3 gives 0.25.
        double min = Math.max(cachedView.resX, cachedView.resY);
        if (current > min && min > 0.0) {
            while (min < current / 2.0) min *= 2.0;
        } else {
            while (min > current) min /= 2.0;
        }

        currentView.resX = min;
        currentView.resY = min;
    }

    /**
     * Generic clone method.
     *
     * @param specify passed on to the copy of the current view.  May be null.
     *
     * @return the copy, or null if cloning fails.
     */
    final OutlineStyle copy(java.util.Vector specify) {
        // clone() is shallow; only currentView and cadSettings are replaced by copies, and other
        // referenced objects are shared with this. Caches are cleared so the copy rebuilds them.
        try {
            // Do simple version here.
            OutlineStyle out = (OutlineStyle) clone();
            if (out.currentView != null)
                out.currentView = out.currentView.copy(specify);

            // Deep copy as well as sub-objects.
            if (out.cadSettings != null)
                out.cadSettings = out.cadSettings.copy();

            // Clear caches and set not dirty.
            out.cachedBounds = null;
            out.cachedView = null;
            out.dirty = false;
            return out;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Make a duplicate of the current object.
     *
     * @return the copy.
     */
    final OutlineStyle duplicate() {
        return copy(null);
    }

    /**
     * Copy data from the given ViewSettings2.
     * This uses in-place copy semantics so that {@code this} remains the
     * same object.
     *
     * @param copy data to be copied as described above.
     */
    final void copyFrom(ViewSettings2 copy) {
        // A null currentView or cadSettings in the source leaves this one's unchanged; the cached
        // view and bounds are not cleared.
        if (copy.currentView != null)
            currentView = copy.currentView.copy(null);
        if (copy.cadSettings != null) cadSettings = copy.cadSettings.copy();
        expandMask = copy.expandMask;
        rotation = copy.rotation;
        splitCoefficient = copy.splitCoefficient;
        downsampleMode = copy.downsampleMode;
        mirror = copy.mirror;
        seamlines = copy.seamlines;
        margins = copy.margins;
        marginsMode = copy.marginsMode;
        workspaceBackgroundColor = copy.workspaceBackgroundColor;
        sheetBackgroundColor = copy.sheetBackgroundColor;
        marginColor = copy.marginColor;
        marginColorDark = copy.marginColorDark;
    }

    /**
     * Read data from the given AnnotationSource into the owner's view state.
     *
     * @param source the source to read.
     *
     * @requires source != null
     */
    final void loadFrom(AnnotationSource source) {
        // Writes into owner.viewState, not necessarily this instance.
        owner.viewState.mirror = source.mirror;
        owner.viewState.rotation = source.rotation;
        owner.viewState.splitCoefficient = source.getSplitCoefficient();
        owner.viewState.downsampleMode = source.getMargin();
        owner.viewState.cadSettings = source.cadSettings.copy();
        owner.viewState.marginsMode = source.marginsMode;
        owner.viewState.margins = source.margins;
        owner.viewState.workspaceBackgroundColor = source.getWorkspaceColor();
        owner.viewState.sheetBackgroundColor = source.getSeamColor();
        owner.viewState.marginColor = source.getMarginColor();
        owner.viewState.marginColorDark = source.getMarginColorDark();
    }

    /**
     * Set up to display a document in the given canvas.
     *
     * @param owner the Canvas this belongs to.
     */
    OutlineStyle(BitmapCanvas owner) {
        super();
        this.owner = owner;
    }
}
