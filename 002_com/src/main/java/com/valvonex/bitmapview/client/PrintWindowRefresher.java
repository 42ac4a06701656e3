/*
 * Queued with invokeLater after the print dialog is first shown, it hides and then shows that
 * dialog again on the event thread.
 */
package com.valvonex.bitmapview.client;

/**
 * Hides and re-shows the print setup dialog.
 * 
 */
final class PrintWindowRefresher implements Runnable {

	private PrintSetupDialog psd;
	private HeaderBar owner;
	
	PrintWindowRefresher(HeaderBar owner, PrintSetupDialog psd) {
		this.psd = psd;
	}
	
	@Override
	public final void run() {
        psd.setVisible(false);
        psd.setVisible(true);
	}
	
}
