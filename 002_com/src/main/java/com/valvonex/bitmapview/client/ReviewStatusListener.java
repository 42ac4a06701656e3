/*
 * Applies a review status chosen from a menu to the root of a given annotation, recording the
 * display name taken from the session settings.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Handler for menu command
 */
final class ReviewStatusListener implements ActionListener
{
	// Fields
	private Annotation annotation;
	private AnnotationToolbar owner;

	/**
	 * Create handler
	 */
	ReviewStatusListener(AnnotationToolbar toolbar, Annotation annot)
	{
		owner = toolbar;
		annotation = annot;
	}

	/**
	 * Respond to menu item click
	 */
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		JMenuItem item = (JMenuItem)event.getSource();
		String command = item.getActionCommand();
		// The item's action command is the status number; a non-numeric command throws
		// NumberFormatException before the try block.
		int status = (new Integer(command)).intValue();
		try
		{
			// Set status
			annotation.findRoot().setStatus(status, owner.session.settings.getDisplayName(),
				owner.session.settings);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Failures are printed and then reported against the annotation's own dialog.
			UiUtils.showError(annotation.dialog, Messages.getMessage("AnnReviewStatusChangeError"), e);
		}
	}
}
