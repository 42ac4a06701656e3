package com.valvonex.bitmapview.client;

final class IndexChangeListener extends IntListener {
	private ViewController2 owner; 
	
	IndexChangeListener(ViewController2 parent) {
		super();
		this.owner = parent;
	}
	
	@Override
	public final void onIndexChanged(final int value) {
		ViewController2.updateIndex(owner, value);
	}
}
