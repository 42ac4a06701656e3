/*
 * A checked exception whose toString yields the bare message, or null after the no-argument
 * constructor.
 */
package com.valvonex.core;

public class MessageException extends Exception {
	private String message;
	
	public MessageException() {
		super();
	}
	
	public MessageException(String message) {
		super(message);
		this.message = message;
	}
	
	@Override
	public String toString() {
		return this.message;
	}
}
