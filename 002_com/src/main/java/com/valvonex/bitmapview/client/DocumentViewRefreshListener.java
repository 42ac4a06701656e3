package com.valvonex.bitmapview.client;

/** Repaints the document lists when the thumbnail of one of their entries has been loaded. **/
final class DocumentViewRefreshListener implements IconListener {
  private DocumentListPanel owner;

  DocumentViewRefreshListener(final DocumentListPanel owner) {
    this.owner = owner;
  }

  @Override
  public final boolean shouldFetch(Object item) {
    return owner.isElementVisible(owner.currentList, item)
        || owner.isElementVisible(owner.diffList, item)
        || owner.isElementVisible(owner.cadList, item);
  }

  @Override
  public final void onLoaded(Object item) {
    if (owner.isElementVisible(owner.currentList, item)) {
      owner.currentList.repaint();
    }
    if (owner.isElementVisible(owner.diffList, item)) {
      owner.diffList.repaint();
    }
    if (owner.isElementVisible(owner.cadList, item)) {
      owner.cadList.repaint();
    }
  }

}
