/*
 * Opens a resolution unit selector for the check box that fired the action. Any failure is shown
 * in an error dialog on the info panel, with the message looked up under InfoResError.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Opens the resolution unit chooser next to the check box that fired the event.
 **/
final class CheckBoxActionListener implements ActionListener {

final InfoPanel owner;

CheckBoxActionListener(InfoPanel o) {
owner = o;
}

@Override
public final void actionPerformed(ActionEvent event) {
try {

final JCheckBox cb = (JCheckBox)event.getSource();
// The width of the check box text, measured in the check box's own font, is passed to the selector
// together with the check box.
int width = cb.getFontMetrics(cb.getFont()).stringWidth(cb.getText());

new ItemSelector(this, MeasureUnits.getResolutionUnitLabels(), cb, width, 0);
} catch (Throwable ex) {
UiUtils.showError(owner, Messages.getMessage("InfoResError"), ex);
}
}
}
