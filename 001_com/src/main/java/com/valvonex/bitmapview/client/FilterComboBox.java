/*
 * A combo box that asks a SelectableFilter whether a new index may be chosen and, for single steps
 * or jumps to either end, walks past refused items.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

import javax.swing.JComboBox;

public final class FilterComboBox extends JComboBox {
	SelectableFilter selectionValidator;
	boolean excludeLast;

	public FilterComboBox(SelectableFilter filter, boolean excludeLast) {
		super();
		
		this.selectionValidator = filter;
		this.excludeLast = excludeLast;
	}
	
	private FilterComboBox(Vector v, SelectableFilter filter, boolean excludeLast) {
		super(v);

		this.selectionValidator = filter;
		this.excludeLast = excludeLast;
	}
	
	public final void setSelectedIndex(int index) {
		int oldIndex = getSelectedIndex();
		
		// No adjustment when nothing is selected, the selection is cleared, there is no validator,
		// the target is the excluded last item, or the index is unchanged.
		if (oldIndex != -1
			&& index != -1
			&& this.selectionValidator != null
			&& (!this.excludeLast || index != this.getItemCount() - 1)
			&& index != oldIndex
			) {
			int candiateIndex = index;
			while (!this.selectionValidator.isSelectable(this, candiateIndex)) {
				int newIndex;
				if (index == oldIndex + 1)
					newIndex = candiateIndex + 1;
				else if (index == oldIndex - 1)
					newIndex = candiateIndex - 1;
				else if (index == this.getSelectableCount() - 1)
					newIndex = candiateIndex - 1;
				else if (index == 0)
					newIndex = candiateIndex + 1;
				else
					break; // Do nothing.
				
				// When clamping stops progress, the walk falls back to the old index: old 2,
				// target 3, items 3 and 4 refused, 5 selectable, so 4 clamps to 4 and the
				// selection stays 2.
				if (this.clampIndex(newIndex) == candiateIndex)
					newIndex = oldIndex;

				candiateIndex = newIndex;

				if (candiateIndex == oldIndex)
					break;
			}

			index = candiateIndex;
		}

		super.setSelectedIndex(index);
	}
	
	private int getSelectableCount() {
		int count = this.getItemCount();
		if (this.excludeLast)
			count--;
		return count;
	}
	
	private int clampIndex(int index) {
		if (index <= 0)
			return 0;
		else if (index >= this.getSelectableCount() - 1)
			return this.getSelectableCount() - 1;
		else
			return index;
	}
}
