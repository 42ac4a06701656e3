/*
 * Opens a unit-choice popup under the clicked check box, sized from the width of the box's current
 * text, with every unit label as an option.
 */
package com.valvonex.bitmapview.client;

import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class UnitCheckListener implements ActionListener {
    final InfoPanel infoPanel;

    UnitCheckListener(InfoPanel parent) {
        this.infoPanel = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        try {
            JCheckBox source = (JCheckBox) e.getSource();
            FontMetrics metrics = source.getFontMetrics(source.getFont());
            int labelWidth = metrics.stringWidth(source.getText());
            new UnitChoiceDialog(this, MeasureUnits.getUnitLabels(true), source, labelWidth, 0);
        }
        catch (Throwable e1) {
            UiUtils.showError(infoPanel, Messages.getMessage("InfoUnitError"), e1);
        }
    }
}
