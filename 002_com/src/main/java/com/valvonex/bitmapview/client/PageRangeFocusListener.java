/*
 * Keeps the approval panel's page range field in step with the review state: gaining focus selects
 * all text, and losing focus validates it before storing it.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;
import com.valvonex.core.UiUtils;

/**
 * Saves page range text when the field loses focus
 */
final class PageRangeFocusListener implements FocusListener
{
	// Fields
	private ApprovalPanel owner;

	/**
	 * Create focus listener
	 */
	PageRangeFocusListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handle text field gaining focus
	 */
	@Override
	public final void focusGained(FocusEvent event)
	{
		owner.pageRangeField.selectAll();
	}

	/**
	 * Handle text field losing focus
	 */
	@Override
	public final void focusLost(FocusEvent event)
	{
		// Nothing is checked or stored while the panel's updating flag is set.
		if (owner.updating)
			return;
		// An invalid range shows an HTML message built from escaped localized text and the sample
		// "2, 4-6, 8", then returns without storing, so the old range stays.
		if (!ApprovalController.isValidPageList(owner.pageRangeField.getText()))
		{
			// Show error
			String message = "<html>&nbsp;" + TextNode.escape(Messages.getMessage("AppIllegalPageRange")) +
				"<br><br>&nbsp;" + TextNode.escape(Messages.getMessage("AppPageRangeHint1")) + "<br>&nbsp;" +
				TextNode.escape(Messages.getMessage("AppPageRangeHint2")) +
				"<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;2, 4-6, 8";
			UiUtils.showMessage(owner, message, Messages.getMessage("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Validation runs even in sidebar mode, but the range is stored only outside it and only
		// when a review state exists.
		if (owner.sidebar || owner.reviewState == null)
			return;
		owner.reviewState.currentState.setPageRange(owner.pageRangeField.getText());
	}
}
