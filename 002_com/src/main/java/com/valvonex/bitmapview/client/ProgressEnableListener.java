/*
 * Enables the header panel's print button only when the reported value is exactly 100, and
 * disables it for every other value.
 */
package com.valvonex.bitmapview.client;

final class ProgressEnableListener extends ViewListener {
	private FileHeaderPanel owner; 
	
	ProgressEnableListener(FileHeaderPanel parent) {
		super();
		this.owner = parent;
	}
	
	@Override
	public final void onIndexChanged(final int value) {
		owner.printButton.setEnabled(value == 100);
	}
}
