/*
 * Exception type for URL failures, carrying a message for MessageException.
 */
package com.valvonex.core;

public final class UrlFailureException extends MessageException {
	
	/**
	 * Private, so only code inside this class can create one.
	 */
	private UrlFailureException(String message) {
		super(message);
	}
}
