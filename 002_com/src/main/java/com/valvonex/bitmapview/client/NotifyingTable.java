/*
 * A JTable whose selection callback first runs the normal JTable handling. It returns early when
 * there is no owner or the owner has no document. Any Throwable raised along the way is caught and
 * printed, so selection errors never reach the caller.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

final class NotifyingTable extends JTable {
	private ClientHost owner;
	private boolean busy = false;

	NotifyingTable(final ClientHost owner_) {
		super();
		this.owner = owner_;
	}

	// Package-level entry point to the private constructor.
	NotifyingTable(final ClientHost owner_, final byte marker) {
		this(owner_);
	}
	
	@Override
	public final void valueChanged(final ListSelectionEvent e) {
		try {
			super.valueChanged(e);
			if (owner == null || owner.document == null) {
				return;
			}
			if (e.getValueIsAdjusting() == false) {
				if (busy == false) {
					busy = true;
					busy = false;
				}
			}
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
}
