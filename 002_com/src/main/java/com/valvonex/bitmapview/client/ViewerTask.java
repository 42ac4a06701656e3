/*
 * A unit of viewer work whose run may throw message, I/O, interruption or URI-syntax exceptions.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.MessageException;

import java.io.IOException;
import java.net.URISyntaxException;

public interface ViewerTask {
	
	public abstract void run() throws MessageException, IOException, InterruptedException, URISyntaxException;

}
