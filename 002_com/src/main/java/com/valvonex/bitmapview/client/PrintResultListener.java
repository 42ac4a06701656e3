/*
 * Receives the orientation result from the print setup dialog. It shows a print error over the
 * canvas when the result is not landscape, and does nothing otherwise.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Listener for the print result
 * 
 */
final class PrintResultListener implements LandscapeSetter {

	private HeaderBar owner;
	
	PrintResultListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	@Override
	public final void setLandscape(boolean isLand) {
        if (!isLand) {
            UiUtils.showError(owner.canvas, Messages.getMessage("PrintError"), null);
        }
    }

}
