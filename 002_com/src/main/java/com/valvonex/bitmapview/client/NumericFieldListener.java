package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Applies the flexoprint range field to the view parameters.
 */
final class NumericFieldListener extends EventHandler {
	private ModeSettingsPanel panel;
	private AnnotationSource owner;
	
	NumericFieldListener(ModeSettingsPanel panel, AnnotationSource owner) {
		this.panel = panel;
		this.owner = owner;
	}
	
	@Override
	public final void handle(SelectAllTextField _source) {
		try {
			
			panel.params.range = Double.parseDouble(_source.getText());
			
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
