package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * License button handler, added only on Mac; showLicenseSetup reports any error.
 */
final class LicenseListener implements ActionListener
{
	/**
	 * Parent panel reference.
	 */
	private FilePanel panel;

	/**
	 * Construct handler.
	 * @param source  Panel to show license setup.
	 */
	LicenseListener(FilePanel source)
	{
		panel = source;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		panel.showLicenseSetup();
	}

}
