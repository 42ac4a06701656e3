package com.valvonex.bitmapview.client;

final class ControllerCallback implements KeyBinding{

	private PrintPreviewFrame controller;
	
	ControllerCallback(PrintPreviewFrame controller) {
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
