package com.valvonex.bitmapview.client;

/**
 * Re-reads settings flag 63, which enables the flexo and breakout modes.
 */
final class SettingsFlagListener implements UpdateListener {
	private ModeSettingsPanel panel;
	
	SettingsFlagListener(ModeSettingsPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public final void onUpdate(Object value) {
		panel.setActive(false);
	}
}
