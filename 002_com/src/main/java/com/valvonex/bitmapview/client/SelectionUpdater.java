package com.valvonex.bitmapview.client;

/**
 * Notifies the owner after another page was selected.
 * 
 */
final class SelectionUpdater implements Runnable {

	private HeaderBar owner;

	SelectionUpdater(HeaderBar owner) {
		this.owner = owner;
	}
	
	/**
	 * Runs on the event thread after onFileSelected changed currentImage.
	 */
	@Override
	public final void run() {
		owner.reloadFile();
	}

}
