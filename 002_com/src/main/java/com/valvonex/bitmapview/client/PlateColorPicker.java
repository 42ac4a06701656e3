/*
 * Popup list of plate colour names. Picking an entry stores its index as params.pcol on the
 * listener's panel, relabels the check box from the new name and sends params to the owner.
 * Negative indexes are ignored, and a failed send shows an error dialog.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JCheckBox;

import com.valvonex.core.ChoicePopup;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class PlateColorPicker extends ChoicePopup {
	
	private JCheckBox checkBox;
	private PlateColorListener listener;
		
	PlateColorPicker(PlateColorListener listener,
			Object[] items, java.awt.Component parent, int _width, int _height, JCheckBox checkBox) {
		super(items, parent, _width, 0);
		this.listener = listener;
		this.checkBox = checkBox;
	}
	
	@Override
	public final void onItemSelected(int index) {
		if (index >= 0) {
			
			listener.panel.params.pcol = index;
			checkBox.setText(listener.panel.params.getPcolName());
			
			try {
				listener.owner.updateSettings(listener.panel.params);
			}
			catch(Exception e) {
				UiUtils.showError(listener.panel, Messages.getMessage("ViewXPlateColorError"), e);
			}
		}
	}
}
