/*
 * Stores the resized component's width in setting 120 each time it changes size.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

final class ResizeAdapter extends ComponentAdapter {
  private BitmapViewPanel owner;

  ResizeAdapter(BitmapViewPanel reflectionPanel) {
    owner = reflectionPanel;
  }

  @Override
  public final void componentResized(ComponentEvent action) {
    JComponent component = (JComponent) action.getComponent();
    // Takes the larger of preferred and actual width; for example, preferred 180 and actual 150
    // store 180.
    int maxWidth = Math.max(component.getPreferredSize().width,
        component.getSize().width);

    owner.viewer.settings.setIntSetting(120, maxWidth);
  }
}
