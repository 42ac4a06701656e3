/*
 * Turns mouse presses and releases on an EditorCanvas into editing gestures. On press it records
 * the modifier keys and whether the press lies on the page. It then asks the canvas for a cursor
 * type, stores it in actionState, and starts or reshapes the stroke for that mode: focus, crop,
 * marquee, pen or close. On release the same actionState decides how the gesture ends, such as a
 * zoom, a new annotation, a dialog, or new bounds written back to the selected annotation. The
 * release handler then resets the shared mode fields, so the press must have run first; both
 * handlers send any Throwable to UiUtils.showError and repaint only when repaintPending was set.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.PointRect;
import com.valvonex.core.UiUtils;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Holds no gesture state of its own: every mode, anchor and stroke lives on the canvas, which
 * other canvas code reads as well.
 */
final class EditorMouseAdapter extends MouseAdapter {
 /**
  * Supplies the settings holding the last line offset (mode 25) and shows the popup menu on
  * release in mode 11.
  */
 private AnnotationSource layer;
 private EditorCanvas view;

 EditorMouseAdapter(EditorCanvas view, AnnotationSource layer) {
  this.view = view;
  this.layer = layer;
 }

 @Override
 public final void mouseEntered(MouseEvent mouseevent) {
  if (Log.enabled)
   Log.log("MOUSE ENTERED");
  // Runs on every pointer entry, with or without a document.
  view.fireRepaintListeners();
 }

 @Override
 public final void mousePressed(MouseEvent e) {
  try {
   // With no document, a press sets no mode and triggers no repaint, so the release that follows
   // sees whatever actionState was left from before.
   if (view.document == null)
    return;
   EditorCanvas view = this.view;
   if (Log.enabled)
    Log.log("CLICK: press " + e.getClickCount());
   // Taking focus here lets key events during the drag reach the canvas.
   view.requestFocus();
   view.axisVisible = e.isShiftDown();
   view.busy3 = e.isControlDown();
   // readOnly becomes true only when Alt is held on a Mac; on other platforms each press sets it
   // false.
   view.readOnly = e.isAltDown() && MainApplet.isMac();
   view.dragging = e.isMetaDown();
   Point p = e.getPoint();

   // true when the press lies inside non-empty page bounds
   DoubleRect bounds = view.viewState.getBounds();
   // pressPage is assigned only when both page dimensions are non-zero, because && stops at the
   // first false test. The comparisons are strict, so a point on an edge counts as inside: with
   // bounds x from 0 to 100, a press at page x 100 sets dirty2.
   Point2D.Double pressPage;
   view.dirty2 = bounds.getHeight() != 0.0 && bounds.getWidth() != 0.0
       && !((pressPage = view.viewState.toPage(p)).getX() < bounds.min.x)
       && !(pressPage.getX() > bounds.max.x)
       && !(pressPage.getY() < bounds.min.y)
       && !(pressPage.getY() > bounds.max.y);
   // The release handler reads this value rather than asking for the cursor again, so the gesture
   // keeps the mode it started in.
   view.actionState = view.getCursorType(p);
   if (Log.enabled)
    Log.log("Track mode: " + view.actionState);
   switch (view.actionState) {
    // Zoom modes save the screen origin so the release can tell a click from a drag.
    case 1:
    case 14:
     view.origin = p;
     view.extendFocus(new Stroke2(view.viewState.toPageClamped(p), 0));
     break;

    // Crop-style modes clear the focused annotation unless matchesShiftTool accepts the event,
    // then start a type 0 crop at the clamped page point.
    case 2:
    case 6:
    case 7:
    case 9:
    case 21:
    case 22:
    case 23:
    case 24:
     if (!view.matchesShiftTool(e, view.actionState))
      view.document.activateFocus(null);
     view.extendCrop(new Stroke2(view.viewState.toPageClamped(p), 0));
     view.repaintPending = true;
     break;
    case 3:
     view.pressPoint.setLocation(p);
     PageState selection = view.selection;
     // The selection rectangle is normalized first so that contains works even when the stored
     // corners are reversed.
     PointRect rect = view.viewState.toScreenRect(selection.getRect());
     rect.normalize();
     // A press outside the selection moves the anchor to the rectangle's centre, using integer
     // division: for a rectangle from (10,10) to (30,50), a press at (100,5) anchors at (20,30).
     if (!rect.contains(p))
      view.pressPoint.setLocation((rect.topLeft.x + rect.bottomRight.x) / 2, (rect.topLeft.y + rect.bottomRight.y) / 2);
     view.setDragOffset(p);
     view.repaintPending = true;
     break;
    case 5:
     view.setPressPoint(p);
     view.repaintPending = true;
     break;
    // Marquee modes try a handle snap within 10 units when redactionSnap is set, then an object
    // snap when a preview exists. The first snap that returns a point finishes the stroke and
    // leaves the switch.
    case 8:
    case 18:
    case 20:
     if (!view.matchesShiftTool(e, view.actionState))
      view.document.activateFocus(null);
     if (view.document.redactionSnap)
      try {
       Point2D.Double pageP;
       if ((pageP = view.snapToHandle(p, 10.0D)) != null) {
        if (view.marqueeTool.relative) {
         view.extendMarquee(
             view.marqueeTool.finish(pageP, (e.getModifiers() & InputEvent.SHIFT_MASK) != 0, (e.getModifiers() & InputEvent.CTRL_MASK) != 0));
        } else
         view.extendMarquee(new Stroke2(pageP, 1));
        view.repaintPending = true;
        break;
       }
      } catch (Throwable x) {
       x.printStackTrace();
      }
     if (view.document.hasPreview()) {
      try {
       Point2D.Double pageP;
       if ((pageP = view.snapToObject(p, 10.0D)) != null) {
        if (view.marqueeTool.relative) {
         view.extendMarquee(
             view.marqueeTool.finish(pageP, (e.getModifiers() & InputEvent.SHIFT_MASK) != 0, (e.getModifiers() & InputEvent.CTRL_MASK) != 0));
        } else
         view.extendMarquee(new Stroke2(pageP, 1));
        view.repaintPending = true;
        break;
       }
      } catch (Throwable x) {
       x.printStackTrace();
      }
     }
     // With no snap, a relative marquee is extended from the screen point; otherwise a new type 1
     // stroke starts at the clamped page point.
     if (view.marqueeTool.relative)
      view.extendMarquee(
          view.marqueeTool.extendAtSized(p, (e.getModifiers() & InputEvent.SHIFT_MASK) != 0, (e.getModifiers() & InputEvent.CTRL_MASK) != 0, 0,
              view.viewState));
     else
      view.extendMarquee(new Stroke2(view.viewState.toPageClamped(p), 1));
     view.repaintPending = true;
     break;
    case 10:
     view.extendCrop(new Stroke2(view.viewState.toPageClamped(p), 0));
     view.extendCrop(view.cropPoint.extendAtSized(p, 0, view.viewState));
     // widen the selection by 24 screen pixels
     view.findSelection(true).max.x += 24.0 / view.getCurrentLayer().resX;
     // The annotation is created at press time from the widened selection; with resX of 2 the 24
     // pixels become 12 page units. The crop is then reset to an empty type 0 stroke.
     if (view.isAnnotationAllowed()) {
      view.createAnnotation(e, view.actionState, view.findSelection(true), null);
      view.extendCrop(new Stroke2(0));
      view.repaintPending = true;
     }
     break;
    case 11: { // edit selection
     Annotation a2 = view.findShapeAt(p);
     // activateFocus is called twice with the same hit, and the focused annotation is then read
     // back and used instead of the hit result.
     view.document.activateFocus(a2);
     view.document.activateFocus(a2);
     a2 = view.document.getFocusedAnnotation();
     // A double click opens the popup and dialog of the root annotation and skips the handle hit
     // test.
     if (e.getClickCount() > 1) {
      if (a2 != null) {
       a2.findRoot().setPopupOpen(true);
       a2.findRoot().moveDialog2(true);
      }
      break;
     }
     if (a2.isEditable())
      {
      // layerIndex holds the handle code, and center becomes the press point minus that handle's
      // anchor. For code 2 the anchor is the middle of the min edge: with x bounds 10 to 30, min y
      // 5 and a press at (25,8), center is (5,3). Release writes bounds back only when layerIndex
      // is not 0, 1 or 128.
      view.layerIndex = view.hitTestItem(a2, p);
      view.center = view.viewState.toPage(p);
      switch (view.layerIndex) {
       case 2:
        view.center.x -= (a2.getBounds().min.x + a2.getBounds().max.x) / 2.0;
        view.center.y -= a2.getBounds().min.y;
        break;
       case 4:
        view.center.x -= (a2.getBounds().min.x + a2.getBounds().max.x) / 2.0;
        view.center.y -= a2.getBounds().max.y;
        break;
       case 8:
        view.center.x -= a2.getBounds().min.x;
        view.center.y -= (a2.getBounds().min.y + a2.getBounds().max.y) / 2.0;
        break;
       case 12:
        view.center.x -= a2.getBounds().min.x;
        view.center.y -= a2.getBounds().max.y;
        break;
       case 16:
        view.center.x -= a2.getBounds().max.x;
        view.center.y -= (a2.getBounds().min.y + a2.getBounds().max.y) / 2.0;
        break;
       case 18:
        view.center.x -= a2.getBounds().max.x;
        view.center.y -= a2.getBounds().min.y;
        break;
       case 20:
        view.center.x -= a2.getBounds().max.x;
        view.center.y -= a2.getBounds().max.y;
        break;
       default:
        view.center.x -= a2.getBounds().min.x;
        view.center.y -= a2.getBounds().min.y;
       }
      // The kind decides which stroke gets a committed copy of the bounds: kinds 0, 6 and 4 go to
      // the crop (kind 4 as type 3), kind 3 to the pen with its points, and kinds 1 and 5 to the
      // marquee.
      if (a2.kind != 0 && a2.kind != 6 && a2.kind != 4) {
       if (a2.kind == 3) {
        // The pen stroke starts from clones of the bounds corners, while the marquee and crop
        // branches below pass the annotation's own Point2D objects.
        Stroke2 ink = new Stroke2((Point2D.Double) a2.getBounds().min.clone(), 2);
        ink.bounds.max = (Point2D.Double) a2.getBounds().max.clone();
        ink.setPoints(a2.getPoints());
        ink.markCommitted();
        view.extendViaPen(ink);
       } else if ((a2.kind == 1) || (a2.kind == 5))
        switch (view.hitTestMarquee(p)) {
         // Handle code 32 starts the marquee at the max corner and extends toward min, so min
         // stays fixed while the other end moves; any other code does the reverse.
         case 32:
          Stroke2 circleSelection = new Stroke2(a2.getBounds().max, 1);
          circleSelection = circleSelection.extendTo(a2.getBounds().min);
          circleSelection.markCommitted();
          view.extendMarquee(circleSelection);

          break;
         default:
          circleSelection = new Stroke2(a2.getBounds().min, 1);
          circleSelection = circleSelection.extendTo(a2.getBounds().max);
          circleSelection.markCommitted();
          view.extendMarquee(circleSelection);
          break;
        }
      } else {
       Stroke2 rectSelection = new Stroke2(a2.getBounds().min, a2.kind == 4 ? 3 : 0);

       rectSelection.bounds.max = a2.getBounds().max;
       rectSelection.markCommitted();
        view.extendCrop(rectSelection);
      }
      view.repaintPending = true;
     }
     break;
    }
    case 12: { // adjust circle
     Stroke2 circleSelection = null;
     // Code 32 anchors the marquee at its max corner and 64 at its min corner, which sets the
     // corner the following drag moves.
     int which = view.hitTestMarquee(p);
     switch (which) {
      case 32:
       circleSelection = new Stroke2(view.marqueeTool.bounds.max, 1);
       circleSelection = circleSelection.extendTo(view.marqueeTool.bounds.min);
       break;
      case 64:
       circleSelection = new Stroke2(view.marqueeTool.bounds.min, 1);
       circleSelection = circleSelection.extendTo(view.marqueeTool.bounds.max);
       break;
     }
     view.marqueeTool = circleSelection;
     view.updateCursor(p);
     view.repaintPending = true;
     break;
    }
    case 13: { // adjust rectangle
     // The crop is duplicated and marked relative before the handle test, then center gets the
     // same offset from the handle anchor as in mode 11, here measured on the duplicate.
     Stroke2 rectSelection = view.cropPoint.duplicate();
     rectSelection.relative = true;
     view.extendCrop(rectSelection);
     view.layerIndex = view.hitTestDrag(p);
     view.center = view.viewState.toPage(p);
     switch (view.layerIndex) {
      case 2:
       view.center.x -= (rectSelection.bounds.min.x + rectSelection.bounds.max.x) / 2.0;
       view.center.y -= rectSelection.bounds.min.y;
       break;
      case 4:
       view.center.x -= (rectSelection.bounds.min.x + rectSelection.bounds.max.x) / 2.0;
       view.center.y -= rectSelection.bounds.max.y;
       break;
      case 8:
       view.center.x -= rectSelection.bounds.min.x;
       view.center.y -= (rectSelection.bounds.min.y + rectSelection.bounds.max.y) / 2.0;
       break;
      case 12:
       view.center.x -= rectSelection.bounds.min.x;
       view.center.y -= rectSelection.bounds.max.y;
       break;
      case 16:
       view.center.x -= rectSelection.bounds.max.x;
       view.center.y -= (rectSelection.bounds.min.y + rectSelection.bounds.max.y) / 2.0;
       break;
      case 18:
       view.center.x -= rectSelection.bounds.max.x;
       view.center.y -= rectSelection.bounds.min.y;
       break;
      case 20:
       view.center.x -= rectSelection.bounds.max.x;
       view.center.y -= rectSelection.bounds.max.y;
       break;
      default:
       view.center.x -= rectSelection.bounds.min.x;
       view.center.y -= rectSelection.bounds.min.y;
     }
     view.repaintPending = true;
     break;
    }
    case 16:
     if (!view.matchesShiftTool(e, view.actionState))
      view.document.activateFocus(null);
     // The pen starts a type 2 stroke at the clamped page point.
     view.extendViaPen(new Stroke2(view.viewState.toPageClamped(p), 2));
     view.repaintPending = true;
     break;
    case 19:
     if (!view.matchesShiftTool(e, view.actionState))
      view.document.activateFocus(null);
     // This mode starts its crop as type 3.
     view.extendCrop(new Stroke2(view.viewState.toPageClamped(p), 3));
     view.repaintPending = true;
     break;

    case 25:
     Stroke2 closer;
     // When a last point is stored, it is an offset from the press. With offset (5,-2) and a press
     // at page (40,40), the locked line runs from (45,38) to (40,40), and the mode switches to 26,
     // so the release handles it as a line adjustment.
     Point2D q = layer.settings.getLastPoint();
     if (q != null) {
      Point2D.Double mv;
      Point2D.Double mouseDown = view.viewState.toPageClamped(p);
      mv = new Point2D.Double(mouseDown.x + q.getX(), mouseDown.y + q.getY());
      closer = new Stroke2(mv, 4);
      closer = closer.extend(mouseDown, true, false);
      closer.setLocked(true);
      view.closeTask = closer;
      view.actionState = 26;
      view.updateCursor(p);
      view.repaintPending = true;
      break;
     }
     // Without a stored offset, a relative close stroke is extended with its third argument true;
     // otherwise a new type 4 stroke starts.
     if (view.closeTask.relative)
      view.extendClose(
          view.closeTask.extendAtSized(p, true, (e.getModifiers() & InputEvent.CTRL_MASK) != 0, 0, view.viewState));
     else
      view.extendClose(new Stroke2(view.viewState.toPageClamped(p), 4));
     view.repaintPending = true;
     break;
    case 26: // adjust line
     closer = null;
     int n;
     if ((n = view.hitTestLine(p)) != 0) {
      Point2D.Double mouseDown = view.viewState.toPage(p);
      // Codes 4 and 16 keep the min end fixed and codes 2 and 8 keep the max end fixed, before the
      // line is moved to the press.
      switch (n) {
       case 4:
       case 16:
        closer = new Stroke2(view.closeTask.bounds.min, 4);
        closer = closer.extend(view.closeTask.bounds.max, false, false);
        break;
       case 2:
       case 8:
        closer = new Stroke2(view.closeTask.bounds.max, 4);
        closer = closer.extend(view.closeTask.bounds.min, false, false);
        break;
      }

      // A wide line gets both y values set to the press y; any other line gets both x values set
      // to the press x. The line is then extended to the press with the old lock state.
      if (view.closeTask.isWide())
       closer.bounds.min.y = (closer.bounds.max.y = mouseDown.y);
      else
       closer.bounds.min.x = (closer.bounds.max.x = mouseDown.x);

      closer = closer.extend(mouseDown, false, view.closeTask.isLocked());
      closer.setLocked(view.closeTask.isLocked());
    }
     view.closeTask = closer;
     view.updateCursor(p);
     view.repaintPending = true;
     break;
   }
   // A repaint happens only if a case above set repaintPending.
   view.repaintIfPending();
  } catch (Throwable t) {
   UiUtils.showError(view, null, t);
  }
 }

 @Override
 public final void mouseReleased(final MouseEvent e) {
  try {
   final EditorCanvas view = this.view;
   if (Log.enabled)
    Log.log("CLICK: release " + e.getClickCount());
   if (Log.enabled)
    Log.log("Track mode: " + view.actionState);
   switch (view.actionState) {
    case 1:
    case 14:
     Point p = e.getPoint();
     // A release within 4 pixels of the origin on both axes counts as a click: a press at
     // (100,100) and release at (103,96) calls applyAction with -1 for mode 14 and 1 for mode 1.
     // Larger moves zoom to the dragged focus rectangle.
     if (Math.abs(view.origin.x - p.x) <= 4 && Math.abs(view.origin.y - p.y) <= 4)
      view.applyAction(p, view.actionState == 14 ? -1 : 1);
     else
      view.zoomTo(view.focusOverlay.extendAtSized(e.getPoint(), 0, view.viewState), true);
     if (Log.enabled)
      Log.log("Removing old selection");
     // The focus stroke is cleared after both the click and the zoom.
     view.extendFocus(new Stroke2(0));
     break;
    case 2:
     view.extendCrop(view.cropPoint.extendAtSized(e.getPoint(), 0, view.viewState));
     break;
    case 3:
     // The selection rectangle is recomputed only when the drag offset is non-zero, so a press and
     // release without movement leaves it unchanged.
     if (view.dragOffset.x != 0 || view.dragOffset.y != 0) {
      view.setSelectionRect(view.computeViewRect());
     }
     view.actionState = 0;
     view.repaintPending = true;
     break;
    case 5:
     // The final pointer position is applied before the pan is committed.
     view.updatePan(e.getPoint(), true);
     view.commitPan();
     break;
    case 6:
     view.extendCrop(
         view.cropPoint.extendAtSized(e.getPoint(), view.document.getPageMode() == 0 ? 64
             : view.document.getPageMode() == 1 ? 1 : 0, view.viewState));
     try {
      // cursorOverride stays true while the dialog is open, and the finally block restores the
      // cursor even when the dialog throws.
      view.cursorOverride = true;
      view.updateCursor(e.getPoint());
      view.document.openPercentDialog(view.findSelection(true), view.getZoomScale(), view);
     } finally {
      view.cursorOverride = false;
      view.updateCursor(e.getPoint());
     }
     break;
    case 7:
     view.extendCrop(view.cropPoint.extendAtSized(e.getPoint(), 512, view.viewState));
     try {
      view.cursorOverride = true;
      view.updateCursor(e.getPoint());
      view.document.openScreenDialog(view.findSelection(true), view);
     } finally {
      view.cursorOverride = false;
      view.updateCursor(e.getPoint());
     }
     break;
    case 9:
    case 19:
    case 21:
     // An annotation is created only if the crop is committed after the final extend; the crop is
     // then reset as type 0 whenever annotations are allowed.
     if (view.isAnnotationAllowed()) {
      view.extendCrop(view.cropPoint.extendAtSized(e.getPoint(), 0, view.viewState));
      if (view.cropPoint.isCommitted()) {
       view.createAnnotation(e, view.actionState, view.findSelection(true), null);
      }
      view.extendCrop(new Stroke2(0));
     }
     view.repaintPending = true;
     break;
    case 11:
     Annotation picked = view.document.getSelectedAnnotation();
     if (picked != null) {
      // The drag edited the annotation only when the press picked a real handle; setting 128
      // afterwards makes this test fail for later releases.
      if (picked.isEditable() && view.layerIndex != 0 && view.layerIndex != 1
          && view.layerIndex != 128) {
       if (picked.kind == 0 || picked.kind == 6 || picked.kind == 4) {
        picked.setBounds(view.cropPoint.bounds.min, view.cropPoint.bounds.max);
        view.extendCrop(new Stroke2(picked.kind == 4 ? 3 : 0));
       } else if (picked.kind == 1 || picked.kind == 5) {
        picked.setBounds(view.marqueeTool.bounds.min, view.marqueeTool.bounds.max);
        view.extendMarquee(new Stroke2(1));
       } else if (picked.kind == 3) {
        picked.setPoints(view.activeSelection.getPoints());
        picked.setBounds(view.activeSelection.bounds.min, view.activeSelection.bounds.max);
        view.extendViaPen(new Stroke2(2));
       }
       view.layerIndex = 128;
      }
      view.repaintPending = true;
      if (e.isPopupTrigger())
       this.layer.showPopup(e, -1);
     }
     break;
    case 12:
     if (view.marqueeTool.relative) {
      Point2D snap;
      // A snap point left on the overlay finishes the marquee at that point; otherwise the marquee
      // is extended at the release position.
      if ((snap = view.overlay.point) != null)
       view.extendMarquee(
           view.marqueeTool.finish((Point2D.Double) snap, (e.getModifiers() & InputEvent.SHIFT_MASK) != 0,
               (e.getModifiers() & InputEvent.CTRL_MASK) != 0));
      else
       view.extendMarquee(
           view.marqueeTool.extendAtSized(e.getPoint(), (e.getModifiers() & InputEvent.SHIFT_MASK) != 0,
               (e.getModifiers() & InputEvent.CTRL_MASK) != 0, 0, view.viewState));
      view.repaintPending = true;
     }
     break;
    case 13:
     // Modes 13 and 17 extend with a null point, leaving the stroke's position to extendAtSized.
     view.extendCrop(view.cropPoint.extendAtSized(null, 0, view.viewState));
     break;
    case 15:
     // Mode 15 hands the release to the canvas's context menu.
     view.onContextMenu(e);
     break;
    case 16:
     if (view.isAnnotationAllowed()) {
      view.extendViaPen(view.activeSelection.extendAtSized(e.getPoint(), 0, view.viewState));
      if (view.activeSelection.isCommitted()) {
       view.createAnnotation(e, view.actionState,
           view.activeSelection.bounds,
           view.activeSelection.getPoints());
      }
      view.extendViaPen(new Stroke2(2));
     }
     view.repaintPending = true;
     break;
    case 17:
     view.extendViaPen(view.activeSelection.extendAtSized(null, 0, view.viewState));
     break;
    case 18:
    case 20:
     if (view.isAnnotationAllowed()) {
      view.extendMarquee(
          view.marqueeTool.extendAtSized(e.getPoint(), (e.getModifiers() & InputEvent.SHIFT_MASK) != 0,
              (e.getModifiers() & InputEvent.CTRL_MASK) != 0, 0, view.viewState));
      if (view.marqueeTool.isCommitted()) {
       view.createAnnotation(e, view.actionState,
           view.marqueeTool.fitBounds(0, view.viewState.getView()),
           null);
      }
      view.extendMarquee(new Stroke2(1));
     }
     view.repaintPending = true;
     break;
    case 22:
     view.extendCrop(view.cropPoint.extendAtSized(e.getPoint(), 0, view.viewState));
     // The barcode, braille and barcode text dialogs open only when the crop committed, each with
     // the same cursor override guarded by finally.
     if (view.cropPoint.isCommitted()) {
      try {
       view.cursorOverride = true;
       view.updateCursor(e.getPoint());
       view.document.openBarcode(view.findSelection(true), view);
      } finally {
       view.cursorOverride = false;
       view.updateCursor(e.getPoint());
      }
     }
     break;
    case 23:
     view.extendCrop(view.cropPoint.extendAtSized(e.getPoint(), 0, view.viewState));
     if (view.cropPoint.isCommitted()) {
      try {
       view.cursorOverride = true;
       view.updateCursor(e.getPoint());
       view.document.openBraille(view.findSelection(true), view);
      } finally {
       view.cursorOverride = false;
       view.updateCursor(e.getPoint());
      }
     }
     break;
    case 24:
     view.extendCrop(view.cropPoint.extendAtSized(e.getPoint(), 0, view.viewState));
     if (view.cropPoint.isCommitted()) {
      try {
       view.cursorOverride = true;
       view.updateCursor(e.getPoint());
       view.document.openBarcodeText(view.findSelection(true), view);
      } finally {
       view.cursorOverride = false;
       view.updateCursor(e.getPoint());
      }
     }
     break;
    case 26:
     if (view.closeTask.relative) {
      // Mode 26 extends the close stroke only when it is relative, with the same fixed third
      // argument as on press.
      view.extendClose(
          view.closeTask.extendAtSized(e.getPoint(), true, (e.getModifiers() & InputEvent.CTRL_MASK) != 0, 0, view.viewState));
      view.repaintPending = true;
     }
     break;
   }

  } catch (Throwable t) {
   UiUtils.showError(view, null, t);
  }
  // These resets sit after the catch, so they also run after the switch throws.
  view.dragState = 0;
  view.actionState = 0;
  if (Log.enabled)
   Log.log("Track mode: " + view.actionState);
  // The relative flags on these three strokes are cleared, but marqueeTool and closeTask keep
  // theirs.
  view.focusOverlay.relative = false;
  view.cropPoint.relative = false;
  view.activeSelection.relative = false;

  view.repaintIfPending();
 }
}
