/*
 * Calls the owning controller's onSearchKey on every key release, whatever the key; presses and
 * typed keys are ignored.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.KeyEvent;

/** Forwards key releases to the controller
 */
final class KeyReleaseForwarder extends java.awt.event.KeyAdapter
{
	KeyReleaseForwarder(ViewController owner)
	{
		this.owner = owner;
	}
	private ViewController owner;

	public final void keyReleased(KeyEvent e)
	{
		owner.onSearchKey();
	}
}
