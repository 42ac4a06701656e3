package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ControllerActionForwarderF implements ActionListener {

	private PrintPreviewFrame controller;
	
	ControllerActionForwarderF(PrintPreviewFrame controller) {
		this.controller = controller;
	}

	public final void actionPerformed(ActionEvent e) {
		controller.onQuaternaryAction(controller, e);
	}

}
