/*
 * Opens a URI given as text, possibly throwing I/O or URI syntax exceptions.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;

interface UriOpener
{
	public void open(String uriString) throws IOException, URISyntaxException;
}
