package com.valvonex.core;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

/**
 * Forwards key events to a KeyEventHandler.
 */
final class KeyEventDispatcherImpl implements KeyEventDispatcher {
	
	private KeyEventHandler owner;
	
	KeyEventDispatcherImpl(KeyEventHandler owner) {
		this.owner = owner;
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent evt) {
		// Returning true tells the focus manager to stop dispatching the event.
		return this.owner.handleKeyEvent(evt);
	}
}
