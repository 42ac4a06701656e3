package com.valvonex.bitmapview.client;

import com.valvonex.core.Log;
import java.beans.PropertyVetoException;

/**
 * Selects a frame when its view is activated.
 * 
 */
final class FrameSelector extends ViewListener
{
	/**
	 * Reference to the source frame.
	 */
	private DocumentFrame initialFrame;

	/**
	 * Reference to the frame to select.
	 */
	private DocumentFrame frame;

	/**
	 * Set up to monitor activation for the given DocumentFrame.
	 *
	 * @param source the frame to select on activation.
	 */
	FrameSelector(DocumentFrame source)
	{
		this.initialFrame = source;
		// Always the same frame as initialFrame.
		this.frame = initialFrame;
	}

	/**
	 * Select the frame when its view is activated.
	 */
	@Override
	public final void activated()
	{
		if (Log.enabled)
			Log.log("Activated frame: " + frame.getTitle());
		try
		{
			// A vetoed selection is ignored, leaving the frame unselected.
			frame.setSelected(true);
		}
		catch(PropertyVetoException ex) {} // Ignore this.
	}
}
