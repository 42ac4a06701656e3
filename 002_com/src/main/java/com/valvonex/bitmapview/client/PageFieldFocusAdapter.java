package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Saves comment text when the field loses focus
 */
final class PageFieldFocusAdapter extends FocusAdapter
{
	// Fields
	private ApprovalPanel owner;

	/**
	 * Create focus listener
	 */
	PageFieldFocusAdapter(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handle text field gaining focus
	 */
	@Override
	public final void focusGained(FocusEvent event)
	{
		owner.commentPane.selectAll();
	}

	/**
	 * Handle text field losing focus
	 */
	@Override
	public final void focusLost(FocusEvent event)
	{
		// Skip while the panel is filling its own fields, so loaded text is not written back.
		if (owner.updating)
			return;
		// Nothing is stored in sidebar mode or without a review state.
		if (owner.sidebar || owner.reviewState == null)
			return;
		owner.reviewState.currentState.setComment(owner.commentPane.getText());
	}
}
