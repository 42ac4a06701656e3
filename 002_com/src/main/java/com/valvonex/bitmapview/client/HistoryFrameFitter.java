/*
 * Panel host bound to a HistoryFrame. On a change notice it grows the frame in each dimension to
 * at least the panel's minimum size and packs it, only when the frame is smaller in either.
 * Removing a panel hides and disposes the frame.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;

import javax.swing.JPanel;

final class HistoryFrameFitter implements PanelHost {

  private HistoryFrame frame;

	HistoryFrameFitter(HistoryFrame frame) {
    this.frame = frame;
  }

	@Override
	public final void notifyChanged(JPanel panel) {
	  if (frame.getSize().width < panel.getMinimumSize().width
      || frame.getSize().height < panel.getMinimumSize().height) {
	    frame.setSize(new Dimension
        (Math.max(frame.getSize().width, panel.getMinimumSize().width),
        Math.max(frame.getSize().height, panel.getMinimumSize().height)));
      frame.pack();
    }
  }

	@Override
	public final void removePanel(JPanel panel) {
		frame.setVisible(false);
		frame.dispose();
	}

}
