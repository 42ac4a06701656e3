package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Tells the main window which view is active when a frame is activated.
 * 
 */
final class FrameActivationAdapter extends InternalFrameAdapter
{
	/**
	 * The frame being watched.
	 *
	 * @invariant frame != null
	 */
	private DocumentFrame frame;

	/**
	 * Reference to the main window which is told about activation.
	 *
	 * @invariant handler != null
	 */
	private MainWindow2 handler;

	/**
	 * Set up to monitor activation for the given DocumentFrame.
	 *
	 * @param source the frame being watched.
	 * @param handler the main window object being informed of the change.
	 *
	 * @requires source != null
	 * @requires handler != null
	 */
	FrameActivationAdapter(DocumentFrame source, MainWindow2 handler)
	{
		// Kept for the adapter's life; frame.view is read at each activation, so the main window
		// gets whatever view the frame holds then.
		this.frame = source;
		this.handler = handler;
	}

	/**
	 * Handle the activation so that the main window knows which
	 * view is active.
	 *
	 * @param event the activation event.
	 */
	@Override
	public final void internalFrameActivated(InternalFrameEvent event)
	{
		// Tell the main window which view is active.
		handler.setCanvas(frame.view);
	}
}
