/*
 * Opens a PlateColorPicker under the clicked check box, listing ViewTransform.pcolNames. The popup
 * width is the pixel width of the box's current text in its own font. The picker reads panel and
 * owner from this listener to write back the chosen index, and any failure while opening shows an
 * error.
 */
package com.valvonex.bitmapview.client;

import java.awt.FontMetrics;

import javax.swing.JCheckBox;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class PlateColorListener implements java.awt.event.ActionListener {
	
	final AnnotationSource owner;
	final ModeSettingsPanel panel;
	
	PlateColorListener(ModeSettingsPanel panel, AnnotationSource owner) {
		this.panel = panel;
		this.owner = owner;
	}
	
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent evt) {
		try {
			
			int width;
			{
				JCheckBox comp = (JCheckBox)evt.getSource();
				FontMetrics fm = comp.getFontMetrics(comp.getFont());
				width = fm.stringWidth(comp.getText());
			}
			
			new PlateColorPicker(this, ViewTransform.pcolNames,
					(JCheckBox)evt.getSource(),
					width, 0, (JCheckBox)evt.getSource());
		}
		catch(Throwable th) {
			UiUtils.showError(panel, Messages.getMessage("ViewXPlateColorError"), th);
		}
	}
}
