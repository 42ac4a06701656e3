package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecondaryActionListener implements ActionListener
{
  private ToolbarPanel owner;
  
  SecondaryActionListener(ToolbarPanel owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent evt)
  {
    owner.processTopAction(2);
  }
}
