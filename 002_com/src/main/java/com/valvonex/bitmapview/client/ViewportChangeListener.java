/*
 * Routes view adjustments to an annotation mode panel. With true it refreshes the selection; with
 * false it reloads the hide flags and mode from the panel's annotations. The int forms set those
 * values directly.
 */
package com.valvonex.bitmapview.client;

final class ViewportChangeListener extends ViewAdjuster
{
  private AnnotationModePanel owner;
  
  ViewportChangeListener(AnnotationModePanel owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void apply(boolean flag)
  {
    if(flag)
      owner.refreshSelection();
    else
    {
      owner.setHideFlags(owner.annotations.getToolMode());
      owner.setMode(owner.annotations.getAnnotMode());
    }
  }

  @Override
  public final void apply(int first, int second)
  {
    owner.setHideFlags(first);
    owner.setMode(second);
  }

  @Override
  public final void apply(int second)
  {
    owner.setMode(second);
  }
}
