/*
 * Forwards a toggle-button action to the mode settings panel as a request for mode 3.
 */
package com.valvonex.bitmapview.client;

final class FlexoPrintListener implements java.awt.event.ActionListener {
	private ModeSettingsPanel panel;
	
	FlexoPrintListener(ModeSettingsPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent e) {
		panel.handleModeSelect(e, 3);
	}
}
