/*
 * Shows the user why collaboration stopped, then turns collaboration off on the editor's document.
 * It runs as a Runnable, with the message captured when it is constructed.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JOptionPane;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class CollaborationStopRunnable implements Runnable
{
    public void run()
    {
			UiUtils.showMessage(this.owner, Messages.getMessage("CollStopped") + "\n" + this.message, Messages.getMessage("CollTitle"), JOptionPane.INFORMATION_MESSAGE);

			// ThreadDeath is rethrown so thread termination still goes ahead; any other failure to
			// switch collaboration off is only printed.
			try
			{
				this.owner.document.setCollaborating(false);
			}
			catch (ThreadDeath t)
			{
				if (Log.enabled)
					Log.log("CollaborationFailed runnable stopped!");
				throw t;
			}
			catch (Throwable e)
			{
				System.out.println("Collaboration stop after error failed; error: " + e.getMessage());
				e.printStackTrace();
			}
	
	}
    CollaborationStopRunnable(EditorCanvas owner, String message)
	{
		this.owner = owner;
		this.message = message;
	}
	private EditorCanvas owner;
	private String message;
};
