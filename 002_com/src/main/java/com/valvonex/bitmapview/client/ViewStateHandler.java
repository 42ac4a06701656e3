package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

import java.awt.Color;
import java.awt.Point;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Stack;
import java.util.Vector;

/**
 * Adjusts the view state when an update is received.
 */
final class ViewStateHandler extends ViewAdjuster {

  /**
   * While true, every update method except setFlag and apply(boolean) returns at once. setFlag
   * sets it and apply(false) clears it.
   */
  private boolean ignoring = false;
  private BitmapCanvas view;

  ViewStateHandler(final BitmapCanvas view) {
    this.view = view;
  }

  /**
   * Stops updating the view and remembers the view state to restore later.
   *
   * @param quick if true, then a copy of the current view state is kept
   */
  @Override
  public final void setFlag(final boolean quick) {
    // Set before the thread is stopped, so updates that arrive while it stops are dropped.
    ignoring = true;
    view.stopThread();
    boolean updated = true;
    // Modes 0 and 3 and editable panes keep no remembered state and send no change notice.
    if (view.mode != 0 && view.mode != 3 && !(view instanceof EditablePane)) {
      // Quick mode keeps a copy for apply(false) to restore, but only when there is a current view
      // and undo history.
      if (quick && view.viewState.currentView != null && view.history.size() > 0) {
        view.activeFigure = view.viewState.copy(null);
      } else {
        // With showGrid on, an earlier remembered state is kept instead of cleared.
        if (!view.showGrid) {
          view.activeFigure = null;
        }
      }
      // The background is switched off before modified annotations are auto-saved and the change
      // is confirmed.
      if (view.backgroundEnabled) {
        view.backgroundEnabled = false;
        final Vector anns = view.document.getModifiedAnnotations(true, false, true);
        if (anns.size() > 0) {
          view.autoSaveAnnot();
        }
        // Stays true unless the background was on and the confirmation returned false.
        updated = view.document.confirmChange(view, false);
      }
      view.document.notifyChange(view, updated);
    }
  }

  /**
   * Resets the view state from the document.
   *
   * @param updateCache if true, then nothing is done
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   * @throws java.beans.PropertyVetoException
   *                              thrown on property vetoed
   */
  @Override
  public final void apply(final boolean updateCache) throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
    // A true argument changes nothing, not even the ignoring flag, so updates stay blocked.
    if (updateCache) {
      return;
    }
    // Rebuilds all per-document state: overlays, the view state loaded from the document, and
    // empty undo and redo stacks.
    view.autoFit = true;
    view.items = new Vector<>();
    view.selection = null;
    view.cropPoint = new Stroke2(0);
    view.activeSelection = new Stroke2(2);
    view.marqueeTool = new Stroke2(1);
    view.closeTask = new Stroke2(4);
    view.focusOverlay = new Stroke2(0);
    view.viewState = new OutlineStyle(view);
    view.viewState.loadFrom(view.document);
    view.history = new Stack<OutlineStyle>();
    view.redoStack = new Stack<OutlineStyle>();
    // Bounds and flags are recomputed only after the fresh state is loaded.
    view.notifyBoundsChanged();
    view.backgroundEnabled = view.document.isBackgroundEnabled();
    view.updateFlags();
    final boolean hasState = view.mode != 0 && view.mode != 3;
    if (hasState) {
      // A state remembered by setFlag is applied once and then discarded. autoFit is cleared
      // before it is applied.
      if (view.activeFigure != null) {
        view.snapshotState(false);
        view.autoFit = false;
        view.changeState2(view.activeFigure, true, true);
        view.activeFigure = null;
      } else {
        view.repaint();
      }
    }
    // Updates are accepted again only once the reset is complete.
    ignoring = false;
  }

  /**
   * Updates the view orientation.
   *
   * @param rotation orientation to apply
   * @param mirror   if true, then the image is mirrored
   * @param comp     if true, then compensation is applied
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final int rotation, final boolean mirror, final boolean comp) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (Log.enabled) {
      Log.log("orientationChanged from " + vs.rotation + "," + vs.mirror + " to " + rotation + "," + mirror);
    }
    if (view.document.isPageReady()) {
      if (view.mode != 0 && view.mode != 3) {
        view.setHighlighted(true, true, false);
      }
    }

    // Compensation counts only when a current view exists; otherwise only rotation and mirror
    // trigger a change.
    if ((vs.rotation != rotation || vs.mirror != mirror) || (vs.currentView != null && vs.currentView.virtualFrameBuffer != comp)) {
      final OutlineStyle updated = vs.copy(null);
      if (vs.currentView != null) {
        updated.currentView.virtualFrameBuffer = comp;
      }
      updated.rotation = rotation;
      updated.mirror = mirror;
      // The copy is refitted after the orientation changes and before it is installed.
      updated.zoomToVisible(false);
      view.setViewState(updated, true, true, false);
    }
  }

  /**
   * Updates the inversion and color levels.
   *
   * @param invert     if true, then the image is inverted
   * @param levelIndex level index
   * @param startColor starting color
   * @param endColor   ending color
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final boolean invert, final int levelIndex, final Color startColor, final Color endColor) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;

    // The settings are changed in place on the live state rather than through setViewState.
    if (vs.margins != invert || vs.marginsMode != levelIndex || !vs.marginColor.equals(startColor) || !vs.marginColorDark.equals(endColor)) {
      if (view.mode != 0 && view.mode != 3) {
        // In modes that keep history, the unchanged copy is pushed before mutating. Pushing later
        // would record the new values.
        final OutlineStyle v = vs.copy(null);
        view.history.push(v);
        // A new edit invalidates the redo stack.
        view.redoStack.clear();
      }
      vs.margins = invert;
      vs.marginsMode = levelIndex;
      vs.marginColor = startColor;
      vs.marginColorDark = endColor;
      // Modes 0 and 3 only store the values and do not refresh.
      if (view.mode != 0 && view.mode != 3) {
        view.centerOnSelection(false);
      }
    }
  }

  /**
   * Updates the blend value.
   *
   * @param blend view blend mode
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final int blend) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;

    if (vs.antialiasMode != blend) {
      if (view.mode != 0 && view.mode != 3) {
        final OutlineStyle v = vs.copy(null);
        view.history.push(v);
        view.redoStack.clear();
      }
      vs.antialiasMode = blend;
      if (view.mode != 0 && view.mode != 3) {
        view.centerOnSelection(false);
      }
    }
  }

  /**
   * Updates the alpha value.
   *
   * @param alpha view alpha mode
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void setLevel(final int alpha) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;

    if (vs.antialiasSource != alpha) {
      if (view.mode != 0 && view.mode != 3) {
        final OutlineStyle v = vs.copy(null);
        view.history.push(v);
        view.redoStack.clear();
      }
      vs.antialiasSource = alpha;
      if (view.mode != 0 && view.mode != 3) {
        view.centerOnSelection(false);
      }
    }
  }

  /**
   * Updates the zoom value.
   *
   * @param zoom zoom value to apply
   */
  @Override
  public final void setZoom(final int zoom) {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.splitCoefficient != zoom) {
      if (view.mode != 0 && view.mode != 3) {
        final OutlineStyle v = vs.copy(null);
        view.history.push(v);
        view.redoStack.clear();
      }
      // Stored without any refresh, unlike the margin and blend setters.
      vs.splitCoefficient = zoom;
    }
  }

  /**
   * Updates the position value.
   *
   * @param position position to apply
   */
  @Override
  public final void setPosition(final int position) {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;

    if (vs.downsampleMode != position) {
      if (view.mode != 0 && view.mode != 3) {
        final OutlineStyle v = vs.copy(null);
        view.history.push(v);
        view.redoStack.clear();
      }
      // Stored without any refresh; only the undo entry is recorded.
      vs.downsampleMode = position;
    }
  }

  /**
   * Updates the view ID.
   *
   * @param viewId view ID to apply
   */
  @Override
  public final void apply(final long viewId) {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;

    if (vs.expandMask != viewId) {
      if (view.mode != 0 && view.mode != 3) {
        final OutlineStyle v = vs.copy(null);
        view.history.push(v);
        view.redoStack.clear();
      }
      // Stored without any refresh; only the undo entry is recorded.
      vs.expandMask = viewId;
    }
  }

  /**
   * Sets whether the underlying component is negated.
   *
   * @param negated if true, then component is negated
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void setActive(final boolean negated) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    // With no current view, view-level settings are dropped, not kept for later.
    if (vs.currentView == null) {
      return;
    }
    if (vs.currentView.negate != negated) {
      // These go through a copy and setViewState, and record no undo entry here.
      final OutlineStyle clone = vs.copy(null);
      clone.currentView.negate = negated;
      view.setViewState(clone, true, true, false);
    }
  }

  /**
   * Applies the overprint color.
   *
   * @param color overprint color to apply
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final Color color) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    if (!vs.currentView.overprintColor.equals(color)) {
      final OutlineStyle clone = vs.copy(null);
      clone.currentView.overprintColor = color;
      view.setViewState(clone, true, true, false);
    }
  }

  /**
   * Applies the view transform.
   *
   * @param transform view transform to apply
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final ViewTransform transform) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    if (!vs.currentView.viewTransform.sameAs(transform)) {
      final OutlineStyle clone = vs.copy(null);
      clone.currentView.viewTransform.copyFrom(transform);
      view.setViewState(clone, true, true, false);
    }
  }

  /**
   * Sets the foreground and background colors.
   *
   * @param backgroundOnly if true, then the background is enabled
   * @param foreground     foreground color to apply
   * @param background     background color to apply
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final boolean backgroundOnly, final Color foreground, final Color background) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    if (vs.currentView.enableBackground != backgroundOnly || !vs.currentView.backgroundColor.equals(background) || !vs.workspaceBackgroundColor.equals(foreground)) {
      // With an empty bounds area, the colors are set in place without setViewState. Otherwise
      // they go through a copy.
      if (vs.getBounds().area() > 0.0) {
        final OutlineStyle clone = vs.copy(null);
        clone.currentView.enableBackground = backgroundOnly;
        clone.currentView.backgroundColor = background;
        clone.workspaceBackgroundColor = foreground;
        view.setViewState(clone, true, true, false);
      } else {
        vs.workspaceBackgroundColor = foreground;
        vs.currentView.enableBackground = backgroundOnly;
        vs.currentView.backgroundColor = background;
      }
      // Bounds are announced as changed in both branches.
      view.notifyBoundsChanged();
    }
  }

  /**
   * Applies the display mode together with the blend and alpha values.
   *
   * @param photoshopType display mode to apply
   * @param layout        blend value to apply
   * @param seam          alpha value to apply
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws java.io.IOException  thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final int photoshopType, final int layout, final int seam) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    if (vs.currentView.displayMode != photoshopType || vs.antialiasMode != layout || vs.antialiasSource != seam) {
      // Uses the old display mode and blend. When both modes are valid and the blend is unchanged,
      // setViewState gets false for its first two flags.
      final boolean fullBuild = ToolModes.isValidMode(vs.currentView.displayMode) && ToolModes.isValidMode(photoshopType) && (vs.antialiasMode == layout);

      final OutlineStyle v = vs.copy(null);
      v.currentView.displayMode = photoshopType;
      v.antialiasMode = layout;
      v.antialiasSource = seam;
      // without a color mask, take the mask of the first matching channel
      if (v.currentView.getEffectiveColorMask() == 0L) {
        final Vector chans = AnnotationSource.findChannels(v.currentView.channels, -1L, photoshopType, true, false);
        if (chans.size() > 0) {
          final ColorChannel c = (ColorChannel) chans.get(0);
          // Only the first matching channel's mask is ORed in; if no channel matches, the mask is
          // left as it was.
          v.currentView.colorMask |= c.mask;
        }
      }
      view.setViewState(v, !fullBuild, !fullBuild, false);
      // Overlays are cleared after the new state is installed.
      view.clearOverlays();
    }
  }

  /**
   * Applies the display level values.
   *
   * @param black black value
   * @param white white value
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final int black, final double white) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    // Exact double comparison: any difference in white, however small, installs a new state.
    if (vs.currentView.displayLevel != white || vs.currentView.dcm != black) {
      final OutlineStyle clone = vs.copy(null);
      clone.currentView.displayLevel = white;
      clone.currentView.dcm = black;
      view.setViewState(clone, true, true, false);
    }
  }

  /**
   * Applies the single separation.
   *
   * @param singleSepBlack single separation index
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws java.io.IOException  thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void setScale(final int singleSepBlack) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    if (vs.currentView.singleSepBlack != singleSepBlack) {
      final OutlineStyle clone = vs.copy(null);
      clone.currentView.singleSepBlack = singleSepBlack;
      view.setViewState(clone, true, true, false);
    }
  }

  /**
   * Applies the halftone colors.
   *
   * @param halftoneColors halftone color
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final Color[] halftoneColors) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    if (!vs.currentView.halftoneDiffers(halftoneColors)) {
      return;
    }
    final OutlineStyle clone = vs.copy(null);
    // Copies halftoneColors.length entries, so the clone's array must be at least that long or
    // this throws.
    for (int i = 0; i < halftoneColors.length; i++) {
      clone.currentView.halftoneColors[i] = halftoneColors[i];
    }
    view.setViewState(clone, true, true, false);
  }

  /**
   * Applies the seam and selection settings.
   *
   * @param seamlessCheck    if true, then support seamless
   * @param overprint        seamless overlap mode
   * @param showSelection    if true, then show selection
   * @param selectionColor   color used for selection
   * @param selectionMarciel seam box
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws java.io.IOException  thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final boolean seamlessCheck,
                          final boolean overprint,
                          final boolean showSelection,
                          final Color selectionColor,
                          final DoubleRect selectionMarciel) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    // flag covers seam settings, which take a state snapshot; enabled covers display settings,
    // which only recenter.
    final boolean flag = vs.currentView.seamlessCheck != seamlessCheck ||
            vs.currentView.seamlessOverlap != overprint ||
            !DoubleRect.equalsNullable(selectionMarciel, vs.currentView.seamBox);
    final boolean enabled = vs.seamlines != showSelection ||
            !vs.sheetBackgroundColor.equals(selectionColor);

    if (flag || enabled) {
      // Undo history is recorded here only when a current layer also exists.
      if (view.mode != 0 && view.mode != 3 && view.getCurrentLayer() != null) {
        final OutlineStyle v = vs.copy(null);
        view.history.push(v);
        view.redoStack.clear();
      }
      vs.currentView.seamlessCheck = seamlessCheck;
      vs.currentView.seamlessOverlap = overprint;
      vs.seamlines = showSelection;
      vs.sheetBackgroundColor = selectionColor;
      // seamBox is replaced only when it differs from the argument.
      if (!DoubleRect.equalsNullable(selectionMarciel, vs.currentView.seamBox)) {
        vs.currentView.seamBox = DoubleRect.copyOf(selectionMarciel);
      }
      if (flag) {
        view.snapshotState(false);
      } else {
        view.centerOnSelection(false);
      }
    }
  }

  /**
   * Applies the collaboration mode.
   *
   * @param mode collaboration mode
   * @throws com.valvonex.core.MessageException
   *                thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void setVisible(final boolean mode) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    // No-op when already in the requested state; editable panes never change it.
    if (view.showGrid == mode) {
      return;
    }
    if (view instanceof EditablePane) {
      return;
    }
    // In modes 0 and 3, showGrid is left unchanged.
    if (view.mode != 0 && view.mode != 3) {
      if (mode) {
        // If collaboration cannot start, nothing else happens and showGrid stays off.
        if (!view.startCollaboration(false)) {
          return;
        }
        boolean enabled = view.document.hasUnsavedAnnots(false);
        if (enabled) {
          final String prompt = Messages.getMessage("AnnSavePrompt");
          final String title = Messages.getMessage("AnnSaveTitle");
          // Answer 1 declines saving, and the annotations are then treated as not pending.
          if (UiUtils.showConfirm(view, prompt, title, 0) == 1) {
            enabled = false;
          }
        }
        // flag requests a full collaboration update; forceNew or pending saves skip the prompt for
        // it.
        boolean flag = (view.forceNew || enabled);

        if (!flag) {
          final String prompt = Messages.getMessage("CollUpdatePrompt");
          final String title = Messages.getMessage("CollTitle");
          // Answer 0 accepts the update.
          if (UiUtils.showConfirm(view, prompt, title, 0) == 0) {
            flag = true;
          }
        }

        if (enabled) {
          // Saving is tried only when the document allows editing. A failure is shown and joining
          // continues.
          if (view.document.canEdit(view)) {
            try {
              view.document.commitAnnotations(true, true,
                      view.document.getSelectedAnnotation() != null ? view.document.getSelectedAnnotation().name : null);
            } catch (final Throwable t) {
              UiUtils.showError(view, Messages.getMessage("AnnServerSaveError"), t);
            }
          }
        }
        // register this view with the collaboration session
        final String query = "userid=" + view.settings.getUserId() + "&imageid=" + view.document.getImageId()
                + "&collaborationid=" + view.collaborationId;
        final CollaborationResponse reply = view.document.server.openStream(2, query);
        if (Log.enabled) {
          Log.log("joinCollaboration: (local) collaborateViewId=" + reply.viewId);
        }
        // With flag set, a full update runs; otherwise only the collaboration thread starts.
        if (flag) {
          view.updateCollaboration2(enabled, !view.forceNew, true);
        } else {
          view.startCollabThread(true);
        }
      } else {
        // Leaving stops the worker if one is running, then sets heightScale and viewCount to zero.
        if (view.collabWorker != null) {
          view.stopCollaboration();
        }
        view.heightScale = 0;
        view.viewState.viewCount = 0;
      }
      // Also reached when the dialogs were declined; only a failed start returns before this.
      view.showGrid = mode;
    }
  }

  /**
   * Applies the annotation mode.
   *
   * @param collab        if true, then collaboration is on
   * @param request       if true, then zoom is requested
   * @param syncZooming   if true, then zooming is synchronized
   * @param updateRegion  if true, then the region should be updated
   * @param fromCollab    if true, the update is from collaboration
   * @throws com.valvonex.core.MessageException
   *                thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   * @throws java.net.URISyntaxException
   *                thrown on URI syntax error
   */
  @Override
  public final void apply(final boolean collab,
                          final boolean request,
                          final boolean syncZooming,
                          final boolean updateRegion,
                          final boolean fromCollab) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    if (view.mode == 0 || view.mode == 3) {
      return;
    }
    final Annotation selection = view.document.getSelectedAnnotation();
    // A zoom request takes precedence, and updateRegion is then ignored.
    if (request) {
      view.zoomToAnnotation(selection, syncZooming);
    } else if (updateRegion) {
      // Only while collaborating, and only when no annotation is selected or the selected one came
      // from a file.
      if (view.showGrid && (selection == null || selection.isFromFile())) {
        view.updateCollaboration2(collab, false, false);
      }
    }
  }

  /**
   * Applies the document's current channel list and page to the view state.
   *
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void reset() throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    // A missing channel list, a changed list or a different page rebuilds the state with the
    // document's list.
    if (vs.currentView.channels == null || !vs.currentView.channels.equals(view.document.getAnnotList()) || vs.currentView.colorMatching != view.document.pageIndex) {
      final OutlineStyle clone = vs.copy(view.document.getAnnotList());
      clone.currentView.colorMatching = view.document.pageIndex;
      clone.currentView.singleSepBlack = view.document.getPageInfo().singleSepBlack;
      // Single separation is reset from the page info together with the page.
      view.setViewState(clone, true, true, false);
      // The cursor is recomputed with no pointer position.
      view.updateCursor((Point) null);
    }
  }

  /**
   * Updates the view mode.
   *
   * @param viewState view mode to apply
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final ViewState viewState) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    // No current view is needed, since these settings belong to the whole state.
    if (vs.cadSettings.equals(viewState)) {
      return;
    }
    final OutlineStyle clone = vs.copy(null);
    clone.cadSettings = viewState.copy();
    view.setViewState(clone, true, true, false);
  }

  /**
   * Changes the page margins.
   *
   * @param layerSettings page margins to apply
   * @throws com.valvonex.core.MessageException thrown on internal error
   * @throws IOException          thrown on I/O error
   * @throws InterruptedException thrown if interrupted
   */
  @Override
  public final void apply(final PageMargins layerSettings) throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (ignoring) {
      return;
    }
    final OutlineStyle vs = view.viewState;
    if (vs.currentView == null) {
      return;
    }
    if (PageMargins.isSameRange(layerSettings, vs.currentView.layerSettings)) {
      return;
    }
    final OutlineStyle clone = vs.copy(view.document.getAnnotList());
    // A null argument clears the layer settings; otherwise a copy of them is stored.
    clone.currentView.layerSettings = layerSettings != null ? layerSettings.copy() : null;
    view.setViewState(clone, true, true, false);
    view.updateCursor((Point) null);
  }
}
