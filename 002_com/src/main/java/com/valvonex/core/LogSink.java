/*
 * Declares a sink that can be flushed, taking no arguments.
 */
package com.valvonex.core;

public interface LogSink {
	
	public abstract void flush();
}
