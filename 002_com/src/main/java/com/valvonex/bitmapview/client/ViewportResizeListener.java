/*
 * On every resize, recalculates the panel's scroll bars and then recentres the canvas on its
 * selection. Any Throwable is passed to UiUtils.showError with the panel as owner.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import com.valvonex.core.UiUtils;

final class ViewportResizeListener extends ComponentAdapter
{

	private CanvasScrollPanel owner = null;

	ViewportResizeListener(CanvasScrollPanel owner){
        super();
		this.owner = owner;
	}

	@Override
	public final void componentResized(ComponentEvent e)
	{

	try	{
		owner.recalculateScrollBars();

		owner.canvas.centerOnSelection(false);
		}
		catch (Throwable ee)  {
			UiUtils.showError(owner, null, ee);
		}
	}
}
