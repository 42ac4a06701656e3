/*
 * Forwards a toggle-button action to the mode settings panel as a request for mode 4.
 */
package com.valvonex.bitmapview.client;

final class BreakOutListener implements java.awt.event.ActionListener {
	private ModeSettingsPanel panel;
	
	BreakOutListener(ModeSettingsPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent e) {
		panel.handleModeSelect(e, 4);
	}
}
