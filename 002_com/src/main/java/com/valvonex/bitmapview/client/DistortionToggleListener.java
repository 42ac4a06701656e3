package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the top toolbar button; toggles the top toolbar setting.
 * 
 */
final class DistortionToggleListener implements ActionListener {
	
	private HeaderBar owner;

	DistortionToggleListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	/**
	 * Flips boolean setting 49, passing settings.smoothScroll as the fallback to getBoolSetting.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.viewer.settings.setBoolSetting(49, !owner.viewer.settings.getBoolSetting(49, owner.viewer.settings.smoothScroll));
	}
	
}
