/*
 * Ties icon loading to component visibility: fetching is allowed, and a repaint requested, only
 * while part of the component is visible.
 */
package com.valvonex.bitmapview.client;

final class BitmapRepaintListener implements IconListener {

	private BitmapComponent component;

	BitmapRepaintListener(BitmapComponent component) {
		this.component = component;
	}

  @Override
	public final void onLoaded(Object image) {
		if (!this.component.getVisibleRect().isEmpty()) {
			component.repaint();
		}
	}

  @Override
	public final boolean shouldFetch(Object image) {
		return !this.component.getVisibleRect().isEmpty();
	}
}
