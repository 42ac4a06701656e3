package com.valvonex.bitmapview.client;

import java.awt.Frame;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JDesktopPane;

import com.valvonex.core.MessageException;

/**
 * Dependent view of a parent {@link com.valvonex.bitmapview.client.EditorCanvas}
 * that follows the parent's settings and relays drawing to it.
 */
final class EditablePane extends EditorCanvas {
  /**
   * For channels: color mask of the channel, see
   * {@link com.valvonex.bitmapview.client.PageState#colorMask}
   */
  private long pageMask;

  /**
   * For dependent views: the view flags that determine which type
   * of views to display if {@link #pageMask} is 0.
   */
  private int viewFlags;

  /**
   * Parent view to which this view is attached.
   */
  private EditorCanvas parentPane;

  /**
   * Registered view listener in the parent view.
   * Will update this view's settings and drawing
   * if the parent view's conditions change.
   */
  private ViewListener parentListener;

  /**
   * @return String containing "EditablePane" and the {@link #pageMask}
   */
  @Override
  public final String getName() {
    return "EditablePane "+pageMask;
  }

  /**
   * Create new EditablePane that will be a dependent view of the specified parent view.
   *
   * @param parentPane    View for which this dependent view is displayed
   * @param pageMask      Color channel bit mask
   * @param viewFlags     Dependent view flags that have to match in order for this view to be displayed
   * @param settings
   * @param viewController
   * @param mainFrame
   * @param controlDesktop
   * @param parentDesktop
   */
  public EditablePane(EditorCanvas parentPane, long pageMask, int viewFlags, PreferenceStore settings,
                        AnnotationSource viewController, Frame mainFrame,
                        JDesktopPane controlDesktop, MainWindow2 parentDesktop) {
    super(true, null, settings, viewController, mainFrame, controlDesktop, parentDesktop);
    this.pageMask = pageMask;
    this.viewFlags = viewFlags;
    this.parentPane = parentPane;

    // Don't display yet
    setVisible(false);

    // Create view listener that will pass view updates to the
    // EditorCanvas implementation
    parentListener = new ViewListener() {
      @Override
      public final void onViewChanged(PageState options)
          throws MessageException, IOException, InterruptedException, URISyntaxException {
        applyOptions(options);
      }

      @Override
      public final void onSourceChanged(Stroke2 shape) {
        if (!shape.relative) {
          repaint();
          if (shape.isCircle()) {
            EditablePane.super.applySecondaryOverlay(shape, true);
          } else if (shape.isPolygon()) {
            EditablePane.super.applyTertiaryOverlay(shape, true);
          } else {
            EditablePane.super.applyPrimaryOverlay(shape, true);
          }
        }
      }
    };
    parentPane.addHandler(parentListener);
  }

  /**
   * Add new drawing object to the core canvas.
   * Relays drawing to parent pane if shape is not snapped to image content.
   */
  @Override
  final void applyPrimaryOverlay(Stroke2 s, boolean relay) {
    if (s.relative) {
      super.applyPrimaryOverlay(s, false);
    } else {
      parentPane.applyPrimaryOverlay(s, true);
      parentPane.repaint();
    }
  }

  /**
   * Remove drawing object from the core canvas.
   * Relays drawing to parent pane if shape is not snapped to image content.
   */
  @Override
  final void applySecondaryOverlay(Stroke2 s, boolean relay) {
    if (s.relative)
      super.applySecondaryOverlay(s, false);
    else {
      parentPane.applySecondaryOverlay(s, true);
      parentPane.repaint();
    }
  }

  /**
   * Update drawing object in the core canvas.
   * Relays drawing to parent pane if shape is not snapped to image content.
   */
  @Override
  final void applyTertiaryOverlay(Stroke2 s, boolean relay) {
    if (s.relative)
      super.applyTertiaryOverlay(s, false);
    else {
      parentPane.applyTertiaryOverlay(s, true);
      parentPane.repaint();
    }
  }

  /**
   * Synchronise with the parent EditorCanvas settings, when the view is shown.
   */
  final void onShow() throws MessageException, IOException, InterruptedException, URISyntaxException {
    if (parentPane != null) {
      viewState.copyFrom(parentPane.viewState); // copy page settings
      applyOptions(parentPane.viewState.currentView); // merge with specified settings
    }
  }

  /**
   * Apply specified settings, usually sent by the parent EditorCanvas, to this dependant EditorCanvas.
   */
  final void applyOptions(PageState options)
      throws MessageException, IOException, InterruptedException, URISyntaxException {

    // Need settings object
    if (options == null)
      return;

    // Get new page layout and assign new settings
    OutlineStyle l = viewState.copy(null);
    l.currentView = options.copy(viewState.currentView != null ? viewState.currentView.channels : null);

    // Set possibly different rendering modes
    if (pageMask != 0)
      l.currentView.colorMask = pageMask; // make sure the page mask is used for a channel
    if (ComponentUtils.isValidToolMode(l.currentView.displayMode))
      l.currentView.displayMode = viewFlags; // if default mode was passed use the specified mode

    // Relay new page settings to the core engine code
    setViewState(l, false, false, false);
  }

  /**
   * Detach this channel from the original image view, when the view is hidden.
   */
  public final void onHide() {
    startHandle.clear();
    endHandle.clear();
    parentPane.removeHandler(parentListener);
    removeListeners();
  }
}
