/*
 * Opens a VersionPopup beside the clicked control that lists the current page's diff choices. Any
 * failure, including building the list, shows a WCVersionChangeError dialog instead of
 * propagating.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class VersionPopupListener implements ActionListener
{
	final DocumentToolbar toolbar;

	VersionPopupListener(DocumentToolbar parent)
	{
		toolbar = parent;
	}


	@Override
	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			JComponent button = (JComponent)e.getSource();
			Vector items = ((DocumentPage)toolbar.currentImage).getDiffChoices();
			new VersionPopup(this, items, button, 0, -5);
		}
		catch (Throwable ex)
		{
			UiUtils.showError(toolbar, Messages.getMessage("WCVersionChangeError"), ex);
		}
	}
}
