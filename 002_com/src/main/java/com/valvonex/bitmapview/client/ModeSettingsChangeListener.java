/*
 * Relays owner notifications to the panel. A connection state goes to setActive, a new index goes
 * to onDeviceChanged, and a new view transform goes to applySettings.
 */
package com.valvonex.bitmapview.client;

final class ModeSettingsChangeListener extends ViewAdjuster {
	private ModeSettingsPanel panel;
	
	ModeSettingsChangeListener(ModeSettingsPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void apply(boolean connected) {
		panel.setActive(connected);
	}

	@Override
	public final void setIndex(int index) {
		panel.onDeviceChanged(index);
	}

	@Override
	public final void apply(ViewTransform params) {
		panel.applySettings(params);
	}
	
}
