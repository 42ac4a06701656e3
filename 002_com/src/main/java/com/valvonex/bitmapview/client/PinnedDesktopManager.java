package com.valvonex.bitmapview.client;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;

/**
 * Desktop manager that keeps the document frames of the main window in place: they cannot be dragged.
 */
final class PinnedDesktopManager extends DefaultDesktopManager
{
	private MainWindow2 owner;

	PinnedDesktopManager(MainWindow2 owner)
	{
		this.owner = owner;
	}

	private boolean isPinned(JComponent f)
	{
		return (f instanceof DocumentFrame)
			|| ((owner.internalFrames.size() > 0) && f.equals(owner.internalFrames.get(0)));
	}

	@Override
	public final void beginDraggingFrame(JComponent f)
	{
		if (isPinned(f)) return;
		super.beginDraggingFrame(f);
	}

	@Override
	public final void dragFrame(JComponent f, int newX, int newY)
	{
		if (isPinned(f)) return;
		super.dragFrame(f, newX, newY);
	}

	@Override
	public final void endDraggingFrame(JComponent f)
	{
		if (isPinned(f)) return;
		super.endDraggingFrame(f);
	}
}
