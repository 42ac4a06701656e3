package com.valvonex.bitmapview.client;

import java.awt.Dimension;

import javax.swing.JPanel;

final class PageListPanelCallback implements PanelHost
{
	// Fields
	private PageListFrame frame;


	/**
	 * Create callback
	 */
	PageListPanelCallback(PageListFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Grow the frame to at least the panel's minimum size
	 */
	@Override
	public final void notifyChanged(JPanel panel)
	{
		// Only grows. Example: frame 300x200 and panel minimum 250x260 give 300x260; a frame
		// already big enough stays as is.
		if (frame.getSize().width < panel.getMinimumSize().width ||
				frame.getSize().height < panel.getMinimumSize().height)
		{
			frame.setSize(new Dimension(Math.max(frame.getSize().width, panel.getMinimumSize().width),
						Math.max(frame.getSize().height, panel.getMinimumSize().height)));
			frame.pack();
		}
	}

	/**
	 * Close the frame
	 */
	@Override
	public final void removePanel(JPanel panel)
	{
		// Hidden first, then disposed.
		frame.setVisible(false);
		frame.dispose();
	}

}
