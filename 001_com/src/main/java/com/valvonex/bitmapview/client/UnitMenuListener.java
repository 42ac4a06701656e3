/*
 * Reacts to a button action by building a list of localized unit names that depends on which map
 * the channel panel holds, and passes it with the clicked component to UnitChoiceMenu. Any failure
 * along the way is reported through GuiUtils.showError against the panel.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Shows the units menu for the value or measure display.
 */
final class UnitMenuListener implements ActionListener
{
	final ChannelPanel panel;

	UnitMenuListener(ChannelPanel panel)
	{
		this.panel = panel;
	}

	public final void actionPerformed(ActionEvent event)
	{
		try
		{
			// Does nothing unless the owner's page mode is 0.
			if (panel.owner.getPageMode() != 0)
				return;

			// A source that is not a JComponent throws here, and the catch below reports it.
			JComponent component = (JComponent)event.getSource();
			Vector<String> items = new Vector<String>();
			// valueMap is checked first, so when both maps are set, the area and percent units are
			// offered.
			if (panel.valueMap != null)
			{
				items.add(Messages.getString("UnitPixels"));
				items.add(Messages.getString("Unitmm2"));
				items.add(Messages.getString("Unitcm2"));
				items.add(Messages.getString("UnitInch2"));
				items.add(Messages.getString("UnitPercent"));
			}
			else if (panel.measureMap != null)
			{
				items.add(Messages.getString("UnitScreenmm"));
				items.add(Messages.getString("UnitScreencm"));
				items.add(Messages.getString("UnitScreenInch"));
				items.add(Messages.getString("UnitDegree"));
				items.add(Messages.getString("UnitDegreemm"));
				items.add(Messages.getString("UnitDegreecm"));
				items.add(Messages.getString("UnitDegreeInch"));
			}
			else
				return;
			// The items reach the menu in the order they were added above.
			new UnitChoiceMenu(this,items,component,0,0);
		}
		catch (Throwable t)
		{
			GuiUtils.showError(panel, Messages.getString("ChanUnitError"), t);
		}
	}
}
