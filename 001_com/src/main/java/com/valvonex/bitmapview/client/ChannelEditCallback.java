package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * Callback receiving column and selection vectors.
 */
public interface ChannelEditCallback
{
	void accept(final Vector<String> cols, final Vector<String> sels) throws Exception;
}
