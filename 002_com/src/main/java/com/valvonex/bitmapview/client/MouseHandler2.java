package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

/**
 * Every hook is empty, so subclasses override only the events they need.
 */
public class MouseHandler2
{
	public void onClick(MouseEvent e)	{}
	public void onPopup(MouseEvent e)	{}
	public void onRelease(MouseEvent e)	{}

	public void onPressed(MouseEvent e)	{}
	public void onContextMenu(MouseEvent e)	{}
	public void onDragPressed(MouseEvent e)	{}
	public void onDragReleased(MouseEvent e)	{}
	public void onMousePressed(MouseEvent e)	{}
	public void onMouseReleased(MouseEvent e)	{}
	public void pressed(MouseEvent e)	{}
	public void released(MouseEvent e)	{}
	public void mousePressed(MouseEvent e)	{}
	public void mouseDragged(MouseEvent e)	{}
	public void mouseReleased(MouseEvent e)	{}

	/** A short press and release of the button: its primary action. */
	public void onTap(MouseEvent e)
	{
		// Each call is a no-op unless overridden, so the order matters only to subclasses that
		// override several of these hooks.
		pressed(e);
		mousePressed(e);
		onPressed(e);
		onDragPressed(e);
		onMousePressed(e);
		mouseReleased(e);
	}

	/** A popup trigger, a meta press or a long press of the button: its menu. */
	public void onAltTap(MouseEvent e)
	{
		released(e);
		mouseDragged(e);
		onPopup(e);
		onContextMenu(e);
		onDragReleased(e);
		onMouseReleased(e);
	}
}
