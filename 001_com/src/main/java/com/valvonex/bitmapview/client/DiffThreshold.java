package com.valvonex.bitmapview.client;

/**
 * Mutable holder of an enabled flag, a value and an offset; the private reset clears all three.
 */
public final class DiffThreshold
{	
	public boolean enabled;
	public double value;
	public double offset;
	
	private void reset() {
		enabled = false;
		value = 0;
		offset = 0;
	}
}
