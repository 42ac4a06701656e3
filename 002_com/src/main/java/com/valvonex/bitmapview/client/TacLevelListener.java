/*
 * On commit, first has the TAC slider apply the field's text, then parses the text into params.tac
 * and sends params to the owner. Text that is not a number leaves tac unchanged and sends nothing.
 * Other failures show an error dialog.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class TacLevelListener extends EventHandler {
	private ModeSettingsPanel panel;
	private AnnotationSource owner;
	
	TacLevelListener(ModeSettingsPanel panel, AnnotationSource owner) {
		this.panel = panel;
		this.owner = owner;
	}
	
	@Override
	public final void handle(SelectAllTextField _source) {
		try {
			
			panel.tacLevelField.valueSlider.applyTextValue();
			panel.params.tac = Double.parseDouble(_source.getText());
			owner.updateSettings(panel.params);
		}
		catch (NumberFormatException e) {
			// ignore
		}
		catch (Exception e) {
			UiUtils.showError(panel, Messages.getMessage("ViewXParamError"), e);
		}
	}
}
