package com.valvonex.bitmapview.client;

import java.util.Iterator;
import java.util.Vector;

/**
 * Write out set of limited count of file nodes.
 */
final class EntrySerializer implements ValueFormatter {
	/**
	 * n counts the entries not yet returned; with 25 entries the first getValue call skips 5, then
	 * the newest 20 are returned one per call.
	 */
	private int n;
	private Iterator i;
	private Vector entries;
	private PreferenceStore s;

	EntrySerializer(PreferenceStore s, Vector e) {
		entries = e;
		n = entries.size();
		i = entries.iterator();
	}

	// Format an entry for output
	@Override
	public final String format(Object object) {
		final ImageSource e = (ImageSource) object;
		String temp = com.valvonex.core.TextNode.escapeAppend(null, e.toXml(), false, null);
		return temp;
	}

	@Override
	public final Object getValue() {
		// Returning null ends the loop in writeChunks.
		if (!i.hasNext())
			return null;

		// Skip the oldest entries until at most 20 remain
		for (; n > 20; n--)
			i.next();

		n--;

		return i.next();
	}
}
