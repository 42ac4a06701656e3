/*
 * Receives a JPanel when it is attached and again when it is detached.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JPanel;

public interface PanelListener
{
	void attachPanel(final JPanel panel);
	void detachPanel(final JPanel panel);
}
