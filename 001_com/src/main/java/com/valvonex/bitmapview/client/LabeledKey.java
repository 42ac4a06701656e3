/*
 * Pairs a key with the label that toString shows; equality depends on the key alone.
 */
package com.valvonex.bitmapview.client;

/**
* Container for label
*/
public final class LabeledKey {
	public LabeledKey(final String key, final String label) {
		super();
		this.key  = key;
		this.label = label;
	}
	@Override
	public final String toString() {
		return label;
	}
	/**
	 * A null or "-1" key counts as no key: two keyless entries are equal, a keyless entry never
	 * equals a keyed one, and labels are ignored.
	 */
	@Override
	public final boolean equals(final Object other_obj) {
		if (other_obj instanceof LabeledKey) {
			final LabeledKey o = (LabeledKey)other_obj;
			if (key != null && !"-1".equals(key)) {
				if (!key.equals(o.key)) {
					return false;
				}
			} else {
				if (o.key != null && !"-1".equals(o.key)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	public String key;
	public String label;
}
