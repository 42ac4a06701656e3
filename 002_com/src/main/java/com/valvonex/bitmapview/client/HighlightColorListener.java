/*
 * Forwards a button click to the panel, which opens the owner's colour dialog and applies the
 * chosen highlight colour.
 */
package com.valvonex.bitmapview.client;

final class HighlightColorListener implements java.awt.event.ActionListener {
	private ModeSettingsPanel panel;
	
	HighlightColorListener(ModeSettingsPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent evt) {
		panel.pickHighlightColor();
	}
}
