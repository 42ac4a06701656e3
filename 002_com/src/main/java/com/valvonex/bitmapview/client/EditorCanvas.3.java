package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.esvg.Layer;
import com.valvonex.bitmapview.client.esvg.OneupGroup;
import com.valvonex.bitmapview.client.esvg.OneupLayer;
import com.valvonex.bitmapview.client.esvg.PathElement;
import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.PointRect;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EditorCanvas extends JComponent {
	private static boolean busy = false;
	public static boolean enabled = true;

	String label;
	java.util.Vector items = new java.util.Vector();
	javax.swing.JDesktopPane desktop = null;
	int originX;
	int originY;
	private static int handleSize2 = 15;
	private static int modePick = 16;
	private static int modeCrop2 = 17;

	public UserSettings settings;

	int mode;
	int dragState = 0;
	int actionState = 0;
	java.awt.geom.Point2D.Double center = null;
	boolean busy2;
	boolean axisVisible;

	BitmapPanel2 imageSource = null;
	ImageRegion selection = null;
	SelectionOutline startHandle = new SelectionOutline(this);
	SelectionOutline endHandle = new SelectionOutline(this);
	ViewState2 viewState = new ViewState2(this);
	java.util.Stack history = new java.util.Stack();
	java.util.Stack redoStack = new java.util.Stack();

	ViewListener annotationListener = new PointerEventHandler(this);

	CursorOverlay overlay = new CursorOverlay(this);

	Stroke2 cropPoint = new Stroke2(0);
	Stroke2 marqueeTool = new Stroke2(1);
	Stroke2 closeTask = new Stroke2(4);

	private static java.awt.Cursor handCursor = null;
	private static java.awt.Cursor cursorResizeN = null;
	private static java.awt.Cursor cursorResizeS = null;
	private static java.awt.Cursor cursorResizeE = null;
	private static java.awt.Cursor crosshairCursor = null;
	private static java.awt.Cursor handCursor2 = null;
	private static java.awt.Cursor cursorResizeNW = null;
	private static java.awt.Cursor crosshairCursor2 = null;
	private static java.awt.Cursor cursorResizeSW = null;
	private static java.awt.Cursor cursorRotate = null;
	private static java.awt.Cursor cursorCrosshair = null;

	private Point lastMouse = new Point();
	private java.awt.Cursor currentCursor = null;

	PageViewer document = null;

	java.util.Vector listeners = new java.util.Vector(1, 1);

	Point pressPoint = new Point();
	Point dragOffset = new Point();
	Point2D.Double panOffset = new Point2D.Double();

	boolean cursorOverride = false;
	boolean repaintPending = false;

	/**
	 * Finds the path point of the current document nearest to the given
	 * window point, within the given distance in window pixels.
	 */
	private Point2D.Double snapToObject(Point windowPoint, double threshold) {
		if (viewState.region == null) {
			return null;
		}
		PointRect bounds = viewState.toWindowRect(viewState.region.toRect());
		bounds.normalize();
		if (!bounds.contains(windowPoint)) {
			return null;
		}

		SvgDocument doc = getCurrentLayer2();
		if (doc == null) {
			return null;
		}

		DoubleRect imageRect = viewState.region.toRect();

		AffineTransform inverse = doc.inverseTransform;
		inverse.transform(imageRect.min, imageRect.min);
		inverse.transform(imageRect.max, imageRect.max);
		imageRect.normalize();

		Point2D.Double localPoint = viewState.toImagePoint(windowPoint);
		inverse.transform(localPoint, localPoint);
		threshold /= viewState.region.scaleX;

		Point2D bestMatch = null;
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
						for (Enumeration oneupEnum = oneup.layers.elements();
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
		if (bestMatch != null) {
			doc.transform.transform(bestMatch, bestMatch);
		}
		return (Point2D.Double) bestMatch;
	}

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

	private Point2D.Double snapToHandle(Point windowPoint, double kind) {
		if (viewState.region == null) {
			return null;
		}
		PointRect bounds = viewState.toWindowRect(viewState.region.toRect());
		bounds.normalize();
		if (!bounds.contains(windowPoint)) {
			return null;
		}
		Point2D.Double point = viewState.toImagePoint(windowPoint);
		kind /= viewState.region.scaleX;
		Point2D.Double bestMatch;
		switch (viewState.region.hardPageSize) {
			case 0:
			case 5:
				bestMatch = nearestCorner(document.pageSetup.getLeftBounds(), point,
						kind);
				break;
			case 1:
				bestMatch = nearestCorner(document.pageSetup.getRightBounds(), point,
						kind);
				break;
			default:
				bestMatch = nearestCorner(document.pageSetup.getLeftBounds(), point,
						kind);
				if (bestMatch == null) {
					bestMatch = nearestCorner(document.pageSetup.getRightBounds(), point,
							kind);
				}
				break;
		}
		return bestMatch;
	}

	public final boolean hasSelectionRegion()
	{
		return cropPoint.hasRegion();
	}

	/**
	 * Chooses the cursor for the given mouse position (the last one when null)
	 * and installs it if it changed.
	 */
	final boolean updateCursor(Point mouse)
	{
		if (mouse == null) {
			mouse = lastMouse;
		}
		else {
			lastMouse = mouse;
		}
		Cursor cur = null;

		if (cursorOverride) {
			cur = crosshairCursor;
		}
		else {
			int cursorType = (actionState == 0) ?
					getCursorType(mouse) : actionState;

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
					cur = marqueeTool.active ? cursorResizeS : cursorRotate;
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
					if (cursorType == 11) {
						index = getAnnotationHit(getAnnotationAt(mouse), mouse);
					}
					else {
						index = getSelectionHit(mouse);
					}
					final ViewState2 vs = viewState;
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
							cur = new Cursor(vs.flipped == vs.isRotated()
									? Cursor.NW_RESIZE_CURSOR : Cursor.NE_RESIZE_CURSOR);
							break;
						case 12:
						case 18:
							cur = new Cursor(vs.flipped == vs.isRotated()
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
					cur = marqueeTool.active ? cursorResizeS : new Cursor(Cursor.MOVE_CURSOR);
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
					cur = closeTask.active ? cursorResizeS : cursorRotate;
					break;
				case 26: {
					if (closeTask.active) {
						cur = cursorResizeS;
						break;
					}
					int index = getResizeHit(mouse);
					final ViewState2 vs = viewState;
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

		if (cur == currentCursor) {
			return false;
		}

		currentCursor = cur;
		SwingUtilities.invokeLater(new CursorSetter(this, cur));
		return true;
	}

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

	public final void setImageSource(BitmapPanel2 imageSource)
	{
		this.imageSource = imageSource;
	}

	public final ImageRegion getFullRegion()
	{
		return viewState.getFullRegion();
	}

	final PointRect computeViewRect()
	{
		final ViewState2 vs = viewState;
		PointRect rect = vs.toWindowRect(selection.toRect());
		rect.moveTo(rect.topLeft.x + dragOffset.x, rect.topLeft.y + dragOffset.y);
		if (rect.topLeft.x < originX) {
			rect.moveTo(originX, rect.topLeft.y);
		}
		if (rect.topLeft.y < originY) {
			rect.moveTo(rect.topLeft.x, originY);
		}
		if (document.isClampToImage()) {
			ImageRegion full = vs.getFullRegion();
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

	private double getScale()
	{
		final ViewState2 vs = viewState;
		return Math.max(vs.baseRegion.scaleX, vs.baseRegion.scaleY) / vs.region.scaleX;
	}

	private void setDragOffset(Point mouse)
	{
		dragOffset = new Point(mouse.x - pressPoint.x, mouse.y - pressPoint.y);
	}

	public final void addViewListener(ViewListener vl)
	{
		listeners.addElement(vl);
	}

	public final void removeViewListener(ViewListener vl)
	{
		listeners.remove(vl);
	}

	final void notifyHandlers() throws MessageException,
			IOException, InterruptedException, URISyntaxException
	{
		for (int i = 0; i < listeners.size(); i++) {
			ViewListener vl = (ViewListener) listeners.elementAt(i);
			vl.regionChanged(viewState.region);
		}
	}

	private void setSelectionRect(PointRect pr) throws MessageException, IOException,
			InterruptedException, URISyntaxException
	{
		DoubleRect du = new DoubleRect();
		du.min.setLocation(viewState.toImagePoint(pr.topLeft));
		du.max.setLocation(viewState.toImagePoint(pr.bottomRight));
		du.normalize();
		for (int i = 0; i < listeners.size(); i++) {
			((ViewListener) listeners.elementAt(i)).rectChanged(du);
		}
	}

	/**
	 * Passes the view rectangle shifted by the pan offset, kept inside the
	 * image bounds, to the annotation listener.
	 */
	public final void commitPan() throws MessageException, IOException,
			InterruptedException, URISyntaxException
	{
		final ViewState2 vs = viewState;
		DoubleRect du = new DoubleRect();
		du.min = new Point2D.Double(vs.region.x - panOffset.x,
				vs.region.y - panOffset.y);
		du.max = new Point2D.Double(du.min.x + vs.region.width,
				du.min.y + vs.region.height);

		DoubleRect ebo = vs.getImageBounds();
		if (du.min.x < ebo.min.x) {
			du.min.x = ebo.min.x;
			du.max.x = ebo.min.x + vs.region.width;
		}
		else if (du.max.x > ebo.max.x) {
			du.max.x = ebo.max.x;
			du.min.x = ebo.max.x - vs.region.width;
		}

		if (du.min.y < ebo.min.y) {
			du.min.y = ebo.min.y;
			du.max.y = ebo.min.y + vs.region.height;
		}
		else if (du.max.y > ebo.max.y) {
			du.max.y = ebo.max.y;
			du.min.y = ebo.max.y - vs.region.height;
		}
		annotationListener.rectChanged(du);
	}

	public final void setPressPoint(Point pt)
	{
		pressPoint.setLocation(pt);
	}

	public final void dragPan(Point mouse, boolean doReset)
	{
		final ViewState2 vs = viewState;
		Point2D.Double oldPoint = vs.toImagePoint(pressPoint);
		Point2D.Double currentPoint = vs.toImagePoint(mouse);
		Point2D.Double du = currentPoint;
		du.x -= oldPoint.x;
		du.y -= oldPoint.y;
		DoubleRect ebo = vs.getImageBounds();
		if (vs.region.width >= ebo.getWidth()) {
			du.x = 0.0;
		}
		du.x = Math.min(du.x, vs.region.x - ebo.min.x);
		du.x = Math.max(du.x,
				vs.region.x + vs.region.width - ebo.max.x);
		if (vs.region.height >= ebo.getHeight()) {
			du.y = 0.0;
		}
		du.y = Math.min(du.y, vs.region.y - ebo.min.y);
		du.y = Math.max(du.y,
				vs.region.y + vs.region.height - ebo.max.y);
		panOffset = du;
		if (doReset) {
			pressPoint.setLocation(mouse);
		}
	}

	public final void zoomToRegion()
			throws MessageException, IOException,
			InterruptedException, URISyntaxException
	{
		zoomTo(cropPoint, false);
	}

	/**
	 * Fits the view to the tool's region, clipped to the image bounds.
	 */
	private void zoomTo(Stroke2 tool,
			boolean allowPartialFill) throws MessageException,
			IOException,
			InterruptedException,
			URISyntaxException
	{
		if (!tool.hasRegion()) {
			return;
		}
		final ViewState2 vs = viewState;
		ViewState2 viewState = vs.copy((Vector) null);
		double right = Math.max(tool.region.max.x, tool.region.min.x);
		double bottom = Math.max(tool.region.max.y, tool.region.min.y);
		double offsetX = Math.min(tool.region.max.x, tool.region.min.x);
		double offsetY = Math.min(tool.region.max.y, tool.region.min.y);
		DoubleRect ebo = viewState.getImageBounds();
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
		size.width -= 16;
		int screenHeight2 = size.height;
		int screenWidth2 = size.width;
		// A rotated page swaps width and height
		if ((document.orientation & 1) != 0) {
			fitWidth = height;
			fitHeight = width;
			screenHeight2 = size.width;
			screenWidth2 = size.height;
		}

		double var11 = Math.min(size.width / fitWidth,
				size.height / fitHeight);

		if (settings.useUniformScale()) {
			viewState.setScale(var11);
		}
		else {
			viewState.region.scaleX = var11;
			viewState.region.scaleY = var11;
		}

		double viewWidth = screenWidth2 / viewState.region.scaleX;
		if (viewWidth > ebo.getWidth()) {
			viewWidth = ebo.getWidth();
			screenHeight2 += 16;
		}
		double viewHeight = screenHeight2 / viewState.region.scaleY;
		if (viewHeight > ebo.getHeight()) {
			viewHeight = ebo.getHeight();
			screenWidth2 += 16;
			viewWidth = screenWidth2 / viewState.region.scaleX;
			if (viewWidth > ebo.getWidth()) {
				viewWidth = ebo.getWidth();
			}
		}
		viewState.region.width = viewWidth;
		viewState.region.height = viewHeight;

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

		viewState.region.x = Math.min(screenXOffset + viewWidth, ebo.max.x) - viewWidth;
		viewState.region.y = Math.min(screenYOffset + viewHeight, ebo.max.y) - viewHeight;

		setViewState(viewState, true, true, allowPartialFill);
		updateCursor((Point) null);
	}

	public final void zoomToAnnotation(Annotation annotation, final boolean absoluteToPanel) throws
			MessageException, IOException,
			InterruptedException, URISyntaxException {
		if (annotation == null || annotation.getBoundsRect() == null) {
			return;
		}

		Stroke2 tool = new Stroke2(0);

		DoubleRect imageRect;
		if (!absoluteToPanel) {
			// Include the annotations linked to this one
			DoubleRect ebo = new DoubleRect(annotation.getBoundsRect());
			for (Enumeration annotationsEnum =
					document.getAnnotations(true, true, false).elements();
					annotationsEnum.hasMoreElements(); ) {
				Annotation temp = (Annotation) annotationsEnum.nextElement();
				if (annotation != temp && annotation.isLinkedTo(temp)
						&& temp.getBoundsRect() != null) {
					ebo = (DoubleRect) ebo.createUnion(temp.getBoundsRect());
				}
				temp.refresh();
			}
			imageRect = ebo;
		}
		else {
			imageRect = new DoubleRect(annotation.getBoundsRect());
		}

		imageRect.normalize();
		if (imageRect.getWidth() == 0) {
			imageRect.setRect(imageRect.getX() - 5, imageRect.getY(), 10, imageRect.getHeight());
		}
		if (imageRect.getHeight() == 0) {
			imageRect.setRect(imageRect.getX(), imageRect.getY() - 5, imageRect.getWidth(), 10);
		}

		// Grow the rectangle until it reaches the image
		DoubleRect imageWorld = viewState.getFullRegion().toRect();
		do {
			imageRect.setRect(imageRect.getX()
					- imageRect.getWidth() / 4.,
					imageRect.getY() - imageRect.getHeight() / 4.,
					3 * imageRect.getWidth() / 2., 3 * imageRect.getHeight() / 2.);
		} while (!imageWorld.intersects(imageRect));

		zoomTo(tool.withRegion(imageRect), false);
	}

	public final boolean searchText(String rangeValue,
			final boolean display) throws
			MessageException, IOException, InterruptedException, URISyntaxException {
		if (cropPoint.hasRegion() || display) {
			DoubleRect imageRect;
			if (display) {
				imageRect = viewState.getFullRegion().toRect();
			}
			else {
				imageRect = getSelectionBounds(true, 0);
			}

			if (document.search(imageRect, rangeValue) != null) {
				applyRegion(new Stroke2(0), false);
				repaint();
				return true;
			}
			repaint();
		}
		return false;
	}

	public final boolean isAxisVisible() {
		return axisVisible;
	}
}
