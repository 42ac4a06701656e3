/*
 * Relays each index change from the view to the owning header panel as its progress value.
 */
package com.valvonex.bitmapview.client;

final class IndexChangeListener extends ViewListener {
	private FileHeaderPanel owner; 
	
	IndexChangeListener(FileHeaderPanel parent) {
		super();
		this.owner = parent;
	}
	
	@Override
	public final void onIndexChanged(final int value) {
		owner.setProgress(value);
	}
}
