/*
 * Forwards each action event to the owning annotation mode panel as applyMode(2), ignoring the
 * event itself.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecondaryActionListener implements ActionListener
{
  private AnnotationModePanel owner;
  
  SecondaryActionListener(AnnotationModePanel owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent evt)
  {
    owner.applyMode(2);
  }
}
