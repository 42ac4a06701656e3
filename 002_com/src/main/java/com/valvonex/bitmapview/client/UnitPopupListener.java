/*
 * Builds the list of unit names for the owner's size field, or for its resolution field when there
 * is no size field, and shows it in a UnitPopupMenu anchored to the clicked component. The menu
 * then maps the chosen index back onto the owner's unit settings.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Displays a popup for choosing the display units.
 */
final class UnitPopupListener implements ActionListener
{
    final BitmapViewPanel owner;

    UnitPopupListener(BitmapViewPanel t) {
        owner = t;
    }

    /**
     * Shows the unit selection popup and sets the result.
     */
    public final void actionPerformed(ActionEvent e)
    {
        try
        {
            // The popup is shown only in page mode 0.
            if (owner.viewer.getPageMode() != 0)
            {
                return;
            }

            JComponent pnl = (JComponent)e.getSource();
            Vector items = new Vector();

            // The size field is checked first, so when both fields exist only size units are
            // offered. The order of these items is the index that UnitPopupMenu.onItemSelected
            // switches on.
            if(owner.sizeField != null) {
                items.add(Messages.getMessage("UnitPixels"));
                items.add(Messages.getMessage("Unitmm2"));
                items.add(Messages.getMessage("Unitcm2"));
                items.add(Messages.getMessage("UnitInch2"));
                items.add(Messages.getMessage("UnitPercent"));

            } else if (owner.resolutionField != null) {

                items.add(Messages.getMessage("UnitScreenmm"));
                items.add(Messages.getMessage("UnitScreencm"));
                items.add(Messages.getMessage("UnitScreenInch"));
                items.add(Messages.getMessage("UnitDegree"));
                items.add(Messages.getMessage("UnitDegreemm"));
                items.add(Messages.getMessage("UnitDegreecm"));
                items.add(Messages.getMessage("UnitDegreeInch"));

            } else {

                // With neither field present there is nothing to choose, so no popup is shown.
                return;
            }

            new UnitPopupMenu(this, items, pnl, 0, 0);
        }
        catch (Throwable thr)
        {
            UiUtils.showError(owner, Messages.getMessage("ChanUnitError"), thr);
        }
    }
}
