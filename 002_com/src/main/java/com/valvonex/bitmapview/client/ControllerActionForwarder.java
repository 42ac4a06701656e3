/*
 * Forwards any action event to PrintSetupDialog.onTypeAllPages, ignoring the event's contents, so
 * a single control can drive that dialog step.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ControllerActionForwarder implements ActionListener{

	private PrintSetupDialog controller;
	
	ControllerActionForwarder(PrintSetupDialog controller) {
		this.controller = controller;
	}

	public final void actionPerformed(ActionEvent e) {
		controller.onTypeAllPages();
	}

}
