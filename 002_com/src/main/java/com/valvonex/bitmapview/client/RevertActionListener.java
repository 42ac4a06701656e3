/*
 * Reverts unsaved annotation changes when the Revert button is clicked, choosing which
 * confirmation to show from whether changes exist and whether Shift was held.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class RevertActionListener implements ActionListener
{
	// Fields
	private AnnotationToolbar owner;

	RevertActionListener(AnnotationToolbar toolbar)
	{
		owner = toolbar;
	}

	/**
	 * Handle Revert button click
	 */
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		AnnotationToolbar toolbar = owner;
		try
		{
			// Check modifiers
			boolean promptForChanges = true;
			// Shift suppresses the discard prompt and is passed on to revert as promptForChanges
			// false.
			int mod = event.getModifiers();
			if ((mod & ActionEvent.SHIFT_MASK) != 0)
				promptForChanges = false;

			boolean hasChanges = toolbar.session.hasUnsavedAnnots(false);
			boolean prompt = hasChanges && promptForChanges;
			if (prompt && !toolbar.session.confirmDiscard(toolbar))
				return;
			// Without Shift and with changes, confirmDiscard alone decides; with no changes,
			// revert runs at once; with Shift and changes, a yes/no revert prompt is shown
			// instead.
			if (prompt || !hasChanges ||
				(UiUtils.showConfirm(toolbar, Messages.getMessage("AnnRevertPrompt"), Messages.getMessage("AnnTitle"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
			{
				// Revert changes
				toolbar.session.revert(promptForChanges, true, (String)null);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			UiUtils.showError(toolbar.viewer, Messages.getMessage("AnnUpdateError"), t);
		}
	}
}
