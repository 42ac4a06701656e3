/*
 * On a units change, refreshes the print dialog in a fixed order: labels first, then the preview,
 * and last the resolution label and field.
 */
package com.valvonex.bitmapview.client;

final class ControllerCallback implements UnitsChangeListener{

	private PrintSetupDialog controller;
	
	ControllerCallback(PrintSetupDialog controller) {
		this.controller = controller;
	}

	@Override
	public final void onChange() {
		controller.initLabels();
		controller.refreshPreview();
		controller.updateResolutionLabel();
		controller.updateResolutionField();
	}

}
