package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Warns, after the documents were restored, when their colours need matching and offers to set it up.
 */
final class WarningTask implements Runnable
{
	private MainWindow2 owner;

	WarningTask(MainWindow2 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		AnnotationSource session = owner.session;

		if (session.isColorMatchingNeeded()
			&& session.settings.getBoolSetting(29, true)
			&& UiUtils.showConfirm(owner, Messages.getMessage("DocumentListWarning"), Messages.getMessage("DocumentListTitle"), 0) == 0)
		{
			session.showPageSetup();
		}
	}
}
