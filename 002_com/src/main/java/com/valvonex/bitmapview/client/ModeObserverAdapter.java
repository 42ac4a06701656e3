/*
 * Forwards controller updates to the bar: apply reaches syncMode, and setIndex reaches setMode
 * with the new mode.
 */
package com.valvonex.bitmapview.client;

final class ModeObserverAdapter extends ViewAdjuster {
	private DiffModeBar owner;

	ModeObserverAdapter(DiffModeBar owner) {
		this.owner = owner;
	}

	@Override
	public final void apply(boolean fromRemote) {
		owner.syncMode(fromRemote);
	}

	@Override
	public final void setIndex(int i) {
		owner.setMode(i);
	}
}
