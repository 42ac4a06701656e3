/*
 * Popup menu of color-mode choices: selecting an item stores its index in the owner's view
 * parameters, relabels the checkbox with that mode's name, then asks the controller to apply the
 * updated parameters, reporting failures in an error dialog.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ChoicePopupMenu;
import com.valvonex.libndy.ErrorDialog;
import com.valvonex.libndy.Messages;

import java.awt.Component;

import javax.swing.JCheckBox;

final class PlateColorSlider  extends ChoicePopupMenu
{
    final PlateColorListener listener;
    final JCheckBox checkBox;

    PlateColorSlider(PlateColorListener listener, Object[] choices, Component parent, int x, int y, JCheckBox checkBox) throws Exception
    {
        super(choices, parent, x, y);
        this.listener = listener;
        this.checkBox = checkBox;
    }

    @Override
    public final void onItemSelected(int index)
    {
        // A negative index leaves the mode, label and view unchanged.
        if (index >= 0)
        {
            listener.owner.viewParams.colorMode = index;
            checkBox.setText(listener.owner.viewParams.getColorModeName());
            try
            {
                // Runs after the label update, so the label shows the new mode even if this call
                // fails.
                listener.controller.setViewRegion(listener.owner.viewParams);
            }
            catch (Exception e)
            {
                ErrorDialog.show(listener.owner, Messages.getString("ViewXPlateColorError"), e);
            }
        }
    }
}
