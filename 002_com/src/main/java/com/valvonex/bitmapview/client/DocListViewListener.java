package com.valvonex.bitmapview.client;

import java.awt.Color;

/** Keeps the document list panel in step with the model. **/
final class DocListViewListener extends ViewAdjuster {
  private DocumentListPanel owner;

  DocListViewListener(final DocumentListPanel owner) {
    this.owner = owner;
  }

  /** Refreshes the controls when disabled. */
  @Override
  public final void apply(boolean enabled) {
    if (!enabled) {
      owner.updateVisibility();
    }
  }

  /** Selects the alignment of the model. */
  @Override
  public final void setLevel(int alignment) {
    owner.selectAlignment(alignment);
  }

  /** Shows the diff controls that suit the tool mode. */
  @Override
  public final void setIndex(int toolMode) {
    owner.updateToolbarVisibility(toolMode);
  }

  /** Updates the diff color buttons. */
  @Override
  public final void apply(Color[] colors) {
    owner.refreshIcons();
  }

}
