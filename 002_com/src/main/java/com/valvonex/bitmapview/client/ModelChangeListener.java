package com.valvonex.bitmapview.client;

/** Rebuilds the annotation list when the date sorting setting changes. **/
final class ModelChangeListener implements UpdateListener {

  ModelChangeListener(AnnotationListPanel panel) {
    super();
    owner = panel;
  }

  @Override
  public void onUpdate(Object data) {
    owner.updateFilterItems(false);
  }

  private AnnotationListPanel owner;
}
