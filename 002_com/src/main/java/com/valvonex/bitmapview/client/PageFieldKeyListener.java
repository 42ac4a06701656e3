/*
 * On Enter in the page field, jumps to the typed page through goToEnteredPage and then reselects
 * all the text, so the next entry overwrites it; other keys are ignored.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

final class PageFieldKeyListener extends KeyAdapter
{
	PageFieldKeyListener(PageNavigatorPanel panel)
	{
		this.panel = panel;
	}
	
	private PageNavigatorPanel panel;

	@Override
	public final void keyPressed(KeyEvent evt)
	{
		if (evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			panel.goToEnteredPage((JTextField)evt.getSource());
			PageNavigatorPanel.selectAllText((JTextField)evt.getSource());
		}
	}

}
