/*
 * On commit, parses the highlight field text into the panel's shared params.adisp and sends the
 * whole params object to the owner. Text that is not a number throws before the assignment, so
 * adisp is left unchanged and nothing is sent. Any other failure shows an error dialog.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class HighlightValueListener extends EventHandler {
	private ModeSettingsPanel panel;
	private AnnotationSource owner;
	
	HighlightValueListener(ModeSettingsPanel panel, AnnotationSource owner) {
		this.panel = panel;
		this.owner = owner;
	}
	
	@Override
	public final void handle(SelectAllTextField _source) {
		try {
			
			panel.params.adisp = Double.parseDouble(_source.getText());
			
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
