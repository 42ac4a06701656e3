package com.valvonex.bitmapview.client;

final class ProgressEnableListener extends IntListener {
	private ViewController2 owner; 
	
	ProgressEnableListener(ViewController2 parent) {
		super();
		this.owner = parent;
	}
	
	@Override
	public final void onIndexChanged(final int value) {
		owner.stopButton.setEnabled(value == 100);
	}
}
