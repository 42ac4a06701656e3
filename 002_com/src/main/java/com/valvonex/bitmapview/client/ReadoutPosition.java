/*
 * Mutable holder for an active flag and an x, y coordinate pair.
 */
package com.valvonex.bitmapview.client;

public final class ReadoutPosition {
	public boolean active;
	public double x;
	public double y;

	private void reset() {
		this.active = false;
		this.x = this.y = 0;
	}
}
