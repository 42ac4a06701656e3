package com.valvonex.bitmapview.client;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.MessageException;

/**
 * Told of the entry selected in a document list; returns whether it acted on it.
 */
interface Acceptor
{
	boolean accept(Object selection, int index)
		throws MessageException, PropertyVetoException, IOException,
		InterruptedException, URISyntaxException;
}
