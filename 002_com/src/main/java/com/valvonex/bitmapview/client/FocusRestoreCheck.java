package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import com.valvonex.core.DialogHost;
import com.valvonex.core.Log;
import com.valvonex.core.UiUtils;

/**
 * Returns the focus to the main window when no component owns it.
 */
final class FocusRestoreCheck implements DialogHost
{
	FocusRestoreCheck(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void refresh()
	{
		if (!UiUtils.enabled)
			return;

		// While a comparison is requested the focus is left untouched.
		if (MainApplet.compareRequested)
		{
			return;
		}

		KeyboardFocusManager m =
			KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component focused = m.getFocusOwner();
		if (focused != null || PrintSetupDialog.printing)
			// focus is still set or printing is in progress
			return;

		if (Log.enabled)
			Log.log("Focus lost. Focus will be set to main window.");
		// Focus goes to the navigator, the same component that getComponent reports for this host.
		viewer.navigator.requestFocus();
	}

	@Override
	public final Component getComponent()
	{
		return viewer.navigator;
	}

}
