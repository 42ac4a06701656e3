/*
 * Registered on the print setup dialog by HeaderBar.printDocument; its close callback has an empty
 * body, so closing that dialog triggers nothing here.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Listener for the print setup close
 * 
 */
final class InternalFrameCloseListener extends InternalFrameAdapter {

	private HeaderBar owner;
	
	InternalFrameCloseListener(HeaderBar owner) {
	}
	
	@Override
	public final void internalFrameClosed (InternalFrameEvent event) {
	}
	
}
