/*
 * Holds a capacity, a circular flag, a count and a last index, starting at zero items and index
 * -1.
 */
package com.valvonex.core;

public final class Cursor2 {

	private boolean circular;
	private int capacity;
	private int count;
	private int lastIndex;
		
	private Cursor2(int capacity) {
		this.capacity = capacity;
		this.circular = false;
		this.count = 0;
		// -1 means no position has been set yet.
		this.lastIndex = -1;
	}
	
	public Cursor2(int capacity, boolean circular) {
		
		this.capacity = capacity;
		this.circular = circular;
		this.count = 0;
		this.lastIndex = -1;
		
	}
}
