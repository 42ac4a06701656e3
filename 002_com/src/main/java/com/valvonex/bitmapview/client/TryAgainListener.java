/*
 * Forwards a click to the panel, which increments params.regind and resends params to the owner.
 */
package com.valvonex.bitmapview.client;

final class TryAgainListener implements java.awt.event.ActionListener {
	private ModeSettingsPanel panel;
	
	TryAgainListener(ModeSettingsPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent evt) {
		panel.incrementCounter();
	}
}
