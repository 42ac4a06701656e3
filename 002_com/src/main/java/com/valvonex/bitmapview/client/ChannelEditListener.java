package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Vector;

import com.valvonex.core.MessageException;

/**
 * Callback receiving the edited and the original channel vectors.
 */
public interface ChannelEditListener
{
	void onChannelsChanged(final Vector edited, final Vector originals) throws MessageException, IOException, InterruptedException, URISyntaxException;
}
