package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class ToolMouseListenerG extends MouseHandler2
{
	// Fields
	private AnnotationToolbar owner;

	// Constructor/destructor
	/**
	 * Create mouse handler
	 */
	ToolMouseListenerG(AnnotationToolbar toolbar)
	{
		owner = toolbar;
	}

	/**
	 * Handle mouse press
	 */
	@Override
	public final void onPressed(MouseEvent event)
	{
		// Pressing sets display mode 10; without Shift the selection is cleared, with Shift it is
		// kept.
		owner.session.settings.setDisplayMode(10);
		if ((event.getModifiers() & MouseEvent.SHIFT_MASK) == 0)
			owner.session.setSelectedAnnotation(null);
	}

	/**
	 * Handle right mouse context menu request
	 */
	@Override
	public final void onContextMenu(MouseEvent event)
	{
		// Passes index 2 to the toolbar's context menu.
		owner.showContextMenu(event, 2);
	}
}
