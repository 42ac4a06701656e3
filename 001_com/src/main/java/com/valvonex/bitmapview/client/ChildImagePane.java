package com.valvonex.bitmapview.client;

import java.awt.Frame;

import javax.swing.JDesktopPane;

/**
 * Dependent view of a parent {@link com.valvonex.bitmapview.client.ChannelModel}
 * that follows the parent's settings and relays drawing to it.
 */
final class ChildImagePane extends ChannelModel {
  /**
   * For channels: color mask of the channel, see
   * {@link com.valvonex.bitmapview.client.BitmapSettings#colorMask}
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
  private ChannelModel parentPane;

  /**
   * Registered view listener in the parent view.
   * Will update this view's settings and drawing
   * if the parent view's conditions change.
   */
  private ViewAdapter parentListener;

  /**
   * @return String containing "ChildImagePane" and the {@link #pageMask}
   */
  @Override
  public final String getName() {
    return "ChildImagePane "+pageMask;
  }

  /**
   * Create new ChildImagePane that will be a dependent view of the specified parent view.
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
  public ChildImagePane(ChannelModel parentPane, long pageMask, int viewFlags, Settings settings,
                        ImageViewController viewController, Frame mainFrame,
                        JDesktopPane controlDesktop, JDesktopPane parentDesktop)
         throws Exception {
    super(true, null, settings, viewController, mainFrame, controlDesktop, parentDesktop);
    this.pageMask = pageMask;
    this.viewFlags = viewFlags;
    this.parentPane = parentPane;
    annotationsHidden = false;

    // Don't display yet
    setVisible(false);

    // Create view listener that will pass view updates to the
    // ChannelModel implementation
    parentListener = new ViewAdapter() {
      @Override
      public final void onAnnotationChanged(BitmapSettings options) throws Exception {
        applyOptions(options);
      }

      @Override
      public final void onFilterChanged(DrawShape shape) {
        if (!shape.snapped) {
          repaint();
          if (shape.isLine()) {
            ChildImagePane.super.forwardRemove(shape, true);
          } else if (shape.isRect()) {
            ChildImagePane.super.updateShape(shape, true);
          } else {
            ChildImagePane.super.forwardAdd(shape, true);
          }
        }
      }
    };
    parentPane.addListener(parentListener);
  }

  /**
   * Add new drawing object to the core channel model.
   * Relays drawing to parent pane if shape is not snapped to image content.
   */
  @Override
  final void forwardAdd(DrawShape s, boolean relay) {
    if (s.snapped) {
      super.forwardAdd(s, false);
    } else {
      parentPane.forwardAdd(s, true);
      parentPane.repaint();
    }
  }

  /**
   * Remove drawing object from the core channel model.
   * Relays drawing to parent pane if shape is not snapped to image content.
   */
  @Override
  final void forwardRemove(DrawShape s, boolean relay) {
    if (s.snapped)
      super.forwardRemove(s, false);
    else {
      parentPane.forwardRemove(s, true);
      parentPane.repaint();
    }
  }

  /**
   * Update drawing object in the core channel model.
   * Relays drawing to parent pane if shape is not snapped to image content.
   */
  @Override
  final void updateShape(DrawShape s, boolean relay) {
    if (s.snapped)
      super.updateShape(s, false);
    else {
      parentPane.updateShape(s, true);
      parentPane.repaint();
    }
  }

  /**
   * Synchronise with the parent ChannelModel settings
   */
  final void syncWithParent() throws Exception {
    if (parentPane != null) {
      pageState.copyFrom(parentPane.pageState); // copy page settings
      applyOptions(parentPane.getSettings()); // merge with specified settings
    }
  }

  /**
   * Apply specified settings, usually sent by the parent ChannelModel, to this dependant ChannelModel.
   */
  @Override
  final void applyOptions(BitmapSettings options) throws Exception {

    // Need settings object
    if (options == null)
      return;

    // Get new page layout and assign new settings
    PageLayoutSource l = pageState.newState();
    l.settings = options.copy(pageState.settings != null ? pageState.settings.channels : null);

    // Set possibly different rendering modes
    if (pageMask != 0)
      l.settings.colorMask = pageMask; // make sure the page mask is used for a channel
    if (CodeChecks.isDefaultMode(l.settings.dmode))
      l.settings.dmode = viewFlags; // if default mode was passed use the specified mode

    // Relay new page settings to the core engine code
    present(l, false, false, false);
  }

  /**
   * Override present() method to relay page settings to parent pane.
   */
  @Override
  public final void present(PageLayoutSource p, boolean rebuildCache, boolean bitmapRead, boolean doUpdate)
         throws Exception {
    // Update parent pane with the new settings
    if (doUpdate)
      parentPane.applyOptions(p.settings);
    super.present(p, false, false, doUpdate);
  }

  /**
   * Detach this channel from the original image view.
   */
  public final void detach() {
    cursor.clear();
    marker.clear();
    parentPane.removeListener(parentListener);
    releaseResources();
  }

  /**
   * Get Z-index of this view.
   * Returns -1 if the view is not visible.
   */
  @Override
  final int getLayer(boolean anno) {

    // Always invisible if not visible
    if (!isVisible())
      return -1;

    // Visualization of individual channels gets Z-order depending on channel number
    if (pageMask != 0) {
      for (int c = 0; c < 64; c++)
        if ((pageMask & (1L << (long)c)) != 0)
          return 130-c-(!CodeChecks.isZeroOrTen(viewFlags) ? 65 : 0);
    }

    // Other dependant views
    if (!CodeChecks.isZeroOrTen(viewFlags))
      return anno ? 1 : 0;
    return 0;
  }

  /**
   * Verify if dependant view is available for the specified page layout.
   *
   * @return <b>true</b> if this dependant view should be displayed.
   */
  @Override
  final boolean isAvailable(PageLayoutSource l) {
    switch (viewController.getAnnotationMode()) {
      case 1:
        return CodeChecks.isTypeA(viewFlags);
      case 2:
        return CodeChecks.isOne(viewFlags);
    }
    return false; // no dependent view for other modes
  }

  /**
   * Verify if this view can be displayed on its own for the specified page layout,
   * which requires it to be available and not bound to a channel.
   * @return <b>true</b> if this view should be displayed
   */
  @Override
  final boolean canShowAlone(ChannelModel.PageLayoutSource l) {
    return (isAvailable(l) && pageMask == 0);
  }
}
