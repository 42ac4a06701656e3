/*
 * Keeps an annotation list panel in step with view callbacks. Mode, index and level values are
 * copied into the panel's annotMode and annotIndex, and the panel is refreshed only when a value
 * really differs. The five-flag apply decides whether to rebuild the filter items from its flags
 * or from the source's last-modified time. It then scrolls the table to the source's selected
 * annotation when the selections disagree.
 */
package com.valvonex.bitmapview.client;

import java.util.Date;

final class DocumentViewListener extends ViewAdjuster {

	private AnnotationSource state;
	
	private AnnotationListPanel owner;
	
  DocumentViewListener
    (AnnotationListPanel owner,
     AnnotationSource state) {
	  this.owner = owner;
    this.state = state;
  }
  
  @Override
  public final void apply(int cacheIndex, int dimA, int dimB) {
    if (owner.annotMode != dimA || owner.annotIndex != dimB) {
      owner.annotMode = dimA;
      owner.annotIndex = dimB;
      owner.refresh();
    }
  }
  
  @Override
  public final void apply(int index) {
    if (owner.annotMode != index) {
      owner.annotMode = index;
      owner.refresh();
    }
  } 
  
  @Override
  public final void setLevel(int level) {
    if (owner.annotIndex != level) {
      owner.annotIndex = level;
      owner.refresh();
    }
  }
  
  @Override
  public final void apply
    (boolean force) {
    if (!force) {
      owner.refresh();
    }
  }

  @Override
  public final void apply
  () {
  }
  
  @Override
  public final void apply
    (boolean commitPending,
     boolean toggleStatus,
     boolean loginChange,
     boolean bbPan,
     boolean evenIfComplete) {
    // The caller's flag is kept here because a pending commit forces the rebuild below without
    // changing the value passed to updateFilterItems.
    boolean requestedEvenIfComplete = evenIfComplete;
    if (commitPending) {
      evenIfComplete = true;
    }
    boolean refresh = evenIfComplete; 
    if (!refresh) {
      Date currentLastModified =
        state.getLastModified();
      // A null last-modified time counts as a change, so the items are rebuilt whenever the source
      // gives no time.
      if (currentLastModified == null
      || currentLastModified.after
      (owner.lastUpdate)) {
        refresh = true;
      }
    }
    if (refresh) {
      owner.updateFilterItems(requestedEvenIfComplete);
    }

    Annotation value2 =
      state.getSelectedAnnotation();

    Annotation root1 =
      owner.table.getSelectedItem();

    // Scrolls when exactly one selection is null, or when both are set but under different root
    // annotations. A selection inside the same root tree is left alone.
    if ((root1 == null) != (value2 == null)
        || value2 != null &&
        value2.findRoot() !=
        root1.findRoot()) {
      owner.ignoreSelection = true;
      owner.table.scrollToItem(value2);
      owner.ignoreSelection = false;
    }

  }
}
