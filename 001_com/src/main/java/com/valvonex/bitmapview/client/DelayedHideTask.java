package com.valvonex.bitmapview.client;

/**
* Task that hides the popup after a delay
*/
final class DelayedHideTask extends DelayThread {
	@Override
	public void run() {
		try {
			// Hides the popup only if it is still armed and the task was not stopped during the
			// two second wait.
			Thread.sleep(2000L);
			if (owner.hideArmed && !stopped) {
				owner.popup.hide();
			}
		} catch (Exception e) {
			// Do nothing
		}
	}
	DelayedHideTask(final PopupHideListener owner) {
		super();
		this.owner = owner;
	}
	final PopupHideListener owner;
}
