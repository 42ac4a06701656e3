/*
 * One JLabel serves as both renderer and editor for table cells. Each call stores the table and
 * row, copies a String value into the label's text and tooltip, and returns that same label. A
 * mouse listener on the label toggles the Boolean in column 0 of the stored row when the label is
 * pressed as the active editor.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

final class LabelCellEditor extends AbstractCellEditor
	implements
	TableCellEditor, TableCellRenderer {

	private final JLabel lbl;
	JTable table = null;
	/**
	 * This stays -1 until a cell has been rendered or edited.
	 */
	int row = -1;
	private ClientHost owner;

	public LabelCellEditor(ClientHost owner_) {
		super();
		lbl = new JLabel();
		lbl.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
		lbl.addMouseListener(new BooleanToggleMouseListener(this, owner_));
	}

	//Implement the one method defined by TableCellEditor.
	@Override
	public final Component getTableCellEditorComponent(final JTable table_, final Object value,
		final boolean isSelected, final int row_, final int column) {
		table = table_;
		// Non-String values keep the previous text and tooltip, because one label is shared by all
		// cells.
		if (value instanceof String) {
			lbl.setText((String) value);
			lbl.setToolTipText((String)value);
		} 
		row = row_;
		return lbl;
	}
	
	//Implement the one CellEditor method that AbstractCellEditor doesn't.
	@Override
	public final Object getCellEditorValue() {
		return lbl;
	}

	//Implement the one CellRenderer method.
	@Override
	public final Component getTableCellRendererComponent(final JTable table_, final Object value,
		final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		return getTableCellEditorComponent(table_, value, isSelected, row, column);
	}

}
