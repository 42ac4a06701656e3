package com.valvonex.bitmapview.client;

/**
 * Keeps a ReviewSourcePanel in step with its review. The panel's constructor registers it.
 */
final class ReviewListener extends ViewAdjuster {

  ReviewListener(ReviewSourcePanel rsp) {

    panel = rsp;
  }

  /**
   * Refreshes the panel. If refreshOnly is true the panel is just updated from its
   * current values; otherwise the mode, level and source are re-read from the
   * review first.
   * 
   * @param refreshOnly if true only update the panel without re-reading values
   */
  @Override
  public final void apply(boolean refreshOnly) {

    if (refreshOnly) {

      this.panel.updateState();
    } else {

      // Each setter refreshes only when its value changes, so the final updateState ensures a
      // refresh even when none did.
      panel.setMode(panel.reviewer.getToolMode());
      panel.setLevel(panel.reviewer.getAnnotMode());
      panel.setSelectedSource(panel.reviewer.getAnnotIndex());
      panel.updateState();
    }
  }

  /**
   * Just set the values straight in to the UI controls.
   * @param toolMode tool mode
   * @param annotMode annotation mode
   * @param source selected annotation source
   */
  @Override
  public final void apply(int toolMode, int annotMode, int source) {

    // No explicit refresh is needed here, because each setter calls updateState when its value
    // changes.
    this.panel.setMode(toolMode);
    this.panel.setLevel(annotMode);
    this.panel.setSelectedSource(source);
  }

  /**
   * Sets the annotation mode and re-reads the selected source from the review.
   */
  @Override
  public final void apply(int mode) {

    // The source is re-read because a new mode may change which source is active.
    this.panel.setLevel(mode);
    this.panel.setSelectedSource(this.panel.reviewer.getAnnotIndex());
  }

  /**
   * Sets the annotation source.
   */
  @Override
  public final void setLevel(int source) {

    this.panel.setSelectedSource(source);
  }

  private ReviewSourcePanel panel;
}
