package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Validates input when losing focus.
 */
final class ValueFieldFocusListener extends FocusAdapter {
	private ZoomAdjustDialog dialog;

	/**
	 * @param	dialog the owning dialog
	 */
	ValueFieldFocusListener(ZoomAdjustDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Reformats the value if validation is passed.
	 *
	 * @param e	the focus event
	 */
	@Override
	public final void focusLost(FocusEvent e) {
		// Only valid input is reformatted; invalid text stays as typed and validateInput returns
		// focus to the field.
		if(dialog.validateInput()) {
			dialog.valueField.setText(dialog.settings.sync.formatResolutionValue(dialog.scale));
		}
	}
}
