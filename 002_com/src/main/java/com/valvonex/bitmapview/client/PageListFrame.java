/*
 * Hosts a page list view in an internal frame on the given desktop, titled from the message bundle
 * and using the viewer window's icon. A callback given to the view lets it resize or close this
 * frame.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JDesktopPane;
import javax.swing.event.InternalFrameEvent;

import com.valvonex.core.Messages;

public final class PageListFrame extends ModalInternalFrame
{
	// Fields
	PageListView pageList;

	// Constructor/destructor
	public PageListFrame(AnnotationSource viewer, JDesktopPane desktop)
	{
		super(false, desktop, Messages.getMessage("PagelistTitle"), viewer.getViewerWindow().getIcon(), true, false);
		pageList = new PageListView(viewer, new PageListPanelCallback(this), false);

		getContentPane().add(pageList);
		pack();
	}

	// Methods
	/**
	 * Handle window close
	 */
	@Override
	public final void closeFrame(InternalFrameEvent event)
	{
		// Listeners are unregistered before the superclass closes the frame, so the view stops
		// receiving events.
		pageList.unregisterListeners();
		super.closeFrame(event);
	}

	/**
	 * Return owned page list
	 */
	public final PageListView getPageList()
	{
		return pageList;
	}

	/**
	 * Pack the frame again
	 */
	private void repack()
	{
		pack();
	}
}
