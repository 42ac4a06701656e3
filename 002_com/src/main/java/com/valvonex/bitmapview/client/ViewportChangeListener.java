package com.valvonex.bitmapview.client;

final class ViewportChangeListener extends ViewAdjuster
{
  private ToolbarPanel owner;
  
  ViewportChangeListener(ToolbarPanel owner)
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
      owner.processFirstValueChange(owner.annotations.getFirstValue());
      owner.processSecondValueChange(owner.annotations.getSecondValue());
    }
  }

  @Override
  public final void apply(int first, int second)
  {
    owner.processFirstValueChange(first);
    owner.processSecondValueChange(second);
  }

  @Override
  public final void apply(int second)
  {
    owner.processSecondValueChange(second);
  }
}
