/*
 * Applies a unit chosen from the popup to the owner panel, reached through the listener. For the
 * size field it sets sizeUnits and the synced unit index; otherwise it sets the synced resolution
 * index, resolutionUnits and a stored int setting. Either way it then asks the panel to refresh
 * the matching info.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.util.Vector;

import com.valvonex.core.ChoicePopup;

/**
 * Popup menu that switches the size and resolution display units of a
 * BitmapViewPanel.
 */
final class UnitPopupMenu extends ChoicePopup
{

    private UnitPopupListener owner;

    /** Popup the Units Menu when the user clicks either of the associated buttons.
     *  @param cmps Menu items
     *  @param source The component that was clicked upon
     */
    UnitPopupMenu(UnitPopupListener listener, Vector cmps, Component source, int x1,int y1)
    {
        super(cmps,source,0,0);
        owner = listener;
    }

    /** Called with the index of the chosen item. */
    @Override
    public final void onItemSelected(int selection)
    {
        // In the size branch, index 0 sets sizeUnits 1 and index 4 sets 0, both leaving the unit
        // index alone; indexes 1 to 3 copy the index into the unit setting and set sizeUnits 2.
        if (owner.owner.sizeField != null)
        {
            switch (selection)
            {
                case 0:
                {
                    owner.owner.sizeUnits = 1;
                    break;
                }
                case 1:
                {
                    owner.owner.viewer.settings.sync.setUnitIndex(1);
                    owner.owner.sizeUnits = 2;
                    break;
                }
                case 2:
                {
                    owner.owner.viewer.settings.sync.setUnitIndex(2);
                    owner.owner.sizeUnits = 2;
                    break;
                }
                case 3:
                {
                    owner.owner.viewer.settings.sync.setUnitIndex(3);
                    owner.owner.sizeUnits = 2;
                    break;
                }
                case 4:
                {
                    owner.owner.sizeUnits = 0;
                    break;
                }
            }
            owner.owner.refreshInfo(); // force refresh.
            return;
        }

        // Indexes 0 to 2 and 4 to 6 map in step onto resolution indexes 1 to 3; index 3 leaves the
        // resolution index unchanged.
        switch (selection)
        {
            case 0:
            case 4:
            {
                owner.owner.viewer.settings.sync.setResolutionIndex(1);
                break;
            }
            case 1:
            case 5:
            {
                owner.owner.viewer.settings.sync.setResolutionIndex(2);
                break;
            }
            case 2:
            case 6:
            {
                owner.owner.viewer.settings.sync.setResolutionIndex(3);
                break;
            }
        }

        // Indexes 0 to 2 give resolutionUnits 0, index 3 gives 1, and 4 to 6 give 2. For example,
        // selection 5 sets resolution index 2 and resolutionUnits 2.
        switch (selection)
        {
            case 0:
            case 1:
            case 2:
            {
                owner.owner.resolutionUnits = 0;
                break;
            }
            case 3:
            {
                owner.owner.resolutionUnits = 1;
                break;
            }
            case 4:
            case 5:
            case 6:
            {
                owner.owner.resolutionUnits = 2;
                break;
            }
        }

        // The new resolutionUnits value is saved under int setting 11 before the resolution info
        // is refreshed.
        owner.owner.viewer.settings.setIntSetting(11, owner.owner.resolutionUnits);
        owner.owner.refreshResolutionInfo();
    }
}
