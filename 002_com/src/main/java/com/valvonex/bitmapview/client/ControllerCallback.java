package com.valvonex.bitmapview.client;

final class ControllerCallback implements ChangeListener3{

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
