/*
 * Links the page field's focus to the navigator: gaining focus selects all of its text, and losing
 * focus commits the typed value through goToEnteredPage, which warns on a bad page.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

final class PageFieldFocusListener extends FocusAdapter
{
	PageFieldFocusListener(PageNavigatorPanel panel)
	{
		this.panel = panel;
	}

	private PageNavigatorPanel panel;

	@Override
	public final void focusGained(FocusEvent evt)
	{
		PageNavigatorPanel.selectAllText((JTextField)evt.getSource());
	}

	@Override
	public final void focusLost(FocusEvent evt)
	{
		panel.goToEnteredPage((JTextField)evt.getSource());
	}

}
