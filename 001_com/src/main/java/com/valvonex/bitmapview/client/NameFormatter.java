/*
 * Turns marked text into camel case, with an up-arrow character marking the next character to be
 * upper-cased.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

public final class NameFormatter {
	
	Vector items;
	
	private void clearItems() {
		items = null;
	}
	

	/**
	 * For example, "a↑bc" becomes "aBc"; the arrows are dropped, and an arrow at the very end is
	 * lost.
	 */
	static String toCamelCase(String source) {
		StringBuffer buf = new StringBuffer();
		boolean replaceNext = false;
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// an up arrow marks the next character to be upper-cased
			if (c == '\u2191') {
				replaceNext = true;
			} else {
				if (replaceNext) {
					buf.append(Character.toUpperCase(c));
					replaceNext = false;
				} else {
					buf.append(c);
				}
			}
		}
		return buf.toString();
	}
}
