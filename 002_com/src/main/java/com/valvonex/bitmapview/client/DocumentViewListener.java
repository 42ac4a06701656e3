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
    owner.okToAutoCenter(cacheIndex);
    if (owner.rowIndex != dimA || owner.columnIndex != dimB) {
      owner.rowIndex = dimA;
      owner.columnIndex = dimB;
      owner.refresh(false);
    }
  }
  
  @Override
  public final void apply(int index) {
    if (owner.rowIndex != index) {
      owner.rowIndex = index;
      owner.refresh(false);
    }
  } 
  
  @Override
  public final void setLevel(int level) {
    if (owner.columnIndex != level) {
      owner.columnIndex = level;
      owner.refresh(false);
    }
  }
  
  @Override
  public final void apply
    (boolean force) {
    if (!force) {
      owner.refresh(false);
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
    boolean requestedEvenIfComplete = evenIfComplete;
    if (commitPending) {
      evenIfComplete = true;
    }
    boolean refresh = evenIfComplete; 
    if (!refresh) {
      Date currentLastModified =
        state.getLastModified();
      if (currentLastModified == null
      || currentLastModified.after
      (owner.lastModified)) {
        refresh = true;
      }
    }
    if (refresh) {
      owner.synchronize(requestedEvenIfComplete);
    }

    Annotation value2 =
      state.getSelectedAnnotation();

    Annotation root1 =
      owner.panel.getSelectedItem();

    if ((root1 == null) != (value2 == null)
        || value2 != null &&
        value2.findRoot() !=
        root1.findRoot()) {
      owner.dirty = true;
      owner.panel.scrollToItem(value2);
      owner.dirty = false;
    }

  }
}
