/*
 * Viewer listener for the toolbar: a visibility change sets the collaboration button's selection
 * and tooltip, while index and view-state changes and apply(false) rerun refresh(); apply(true) is
 * ignored.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

final class ViewAdjusterHandler extends ViewAdjuster
{
	private DocumentToolbar owner;

	ViewAdjusterHandler(DocumentToolbar parent)
	{
		owner = parent;
	}


	@Override
	public final void setVisible(boolean set)
	{
		owner.collabButton.setToolTipText(set ? Messages.getMessage("CollTT2") : Messages.getMessage("CollTT"));
		owner.collabButton.setSelected(set);
	}

	@Override
	public final void apply(boolean bool)
	{
		if (bool == false)
			owner.refresh();
	}

	@Override
	public final void setIndex(int index)
	{
		owner.refresh();
	}

	@Override
	public final void apply(ViewState state)
	{
		owner.refresh();
	}
}
