/*
 * Pressing the label of the owning cell editor flips the Boolean in column 0 of the row that
 * editor last showed. A value in that cell that is not a Boolean is left unchanged.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class BooleanToggleMouseListener extends MouseAdapter {
	private ClientHost owner;
	private LabelCellEditor editor;
	
	BooleanToggleMouseListener(LabelCellEditor parent, ClientHost owner_) {
		super();
		editor = parent;
	}
	
	@Override
	public final void mousePressed(final MouseEvent me) {
		Object value = editor.table.getModel().getValueAt(editor.row, 0);
		if (value instanceof Boolean) {
			editor.table.getModel().setValueAt(((Boolean) value).booleanValue() ? Boolean.FALSE
				: Boolean.TRUE, editor.row, 0);
		}
	}
}
