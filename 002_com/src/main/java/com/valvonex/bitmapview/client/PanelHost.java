package com.valvonex.bitmapview.client;

import javax.swing.JPanel;

/**
 * Host of a panel that can be docked in the main window or shown in its own frame.
 */
interface PanelHost
{
	/** The panel changed its content or minimum size. */
	void notifyChanged(JPanel panel);

	/** The panel is closed and leaves its host. */
	void removePanel(JPanel panel);
}
