package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Stack;
import com.valvonex.core.MarkupReader;

/**
 * UriOpener implementation.
 * Parse a response and store it in the user preference MRU entries stack.
 */
final class HistoryReceiver implements UriOpener {
	private PreferenceStore s;

	private HistoryReceiver(PreferenceStore store) {
		s = store;
	}

	@Override
	public final void open(String uri) throws IOException, URISyntaxException {
		// The stack is created on demand if entries is null. Each parsed response is pushed, so
		// the last one opened ends up on top.
		if (s.entries == null) {
			s.entries = new Stack();
		}

		s.entries.push(new ImageSource(new MarkupReader(new StringReader(uri))));
	}
}
