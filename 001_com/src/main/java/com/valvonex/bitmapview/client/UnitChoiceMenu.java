/*
 * Popup menu whose selected item index changes unit settings on the panel reached through the
 * listener. It uses two item layouts, chosen by whether that panel has a valueMap.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ChoicePopupMenu;

import java.awt.Component;
import java.util.Vector;

final class UnitChoiceMenu extends ChoicePopupMenu {

	final UnitMenuListener listener;

	UnitChoiceMenu(final UnitMenuListener listener, final Vector items,
			final Component invoker, final int x, final int y) throws Exception {
		super(items, invoker, x, y);
		this.listener = listener;
	}

	@Override
	public final void onItemSelected(final int value) {

		if (listener.panel.valueMap != null) {

			// Indices 0 and 4 set only the panel's unit mode; indices 1 to 3 also pass the same
			// number to the controller's units.
			switch (value) {

			case 0:
				listener.panel.unitMode = 1;
				break;

			case 1:
				listener.panel.owner.controller.units
						.setUnit(1);
				listener.panel.unitMode = 2;
				break;

			case 2:
				listener.panel.owner.controller.units
						.setUnit(2);
				listener.panel.unitMode = 2;
				break;

			case 3:
				listener.panel.owner.controller.units
						.setUnit(3);
				listener.panel.unitMode = 2;
				break;

			case 4:
				listener.panel.unitMode = 0;
				break;

			default:
				break;
			}

			listener.panel.updateValueLabels();

		} else {

			// Indices 0 to 2 and 4 to 6 form two groups of three screen units, so index 5 selects
			// screen unit 2; index 3 leaves the screen unit unchanged.
			switch (value) {

			case 0:
			case 4:
				listener.panel.owner.controller.units
						.setScreenUnit(1);
				break;

			case 1:
			case 5:
				listener.panel.owner.controller.units
						.setScreenUnit(2);
				break;

			case 2:
			case 6:
				listener.panel.owner.controller.units
						.setScreenUnit(3);
				break;

			default:
				break;
			}

			switch (value) {

			case 0:
			case 1:
			case 2:
				listener.panel.valueMode = 0;
				break;

			case 3:
				listener.panel.valueMode = 1;
				break;

			case 4:
			case 5:
			case 6:
				listener.panel.valueMode = 2;
				break;

			default:
				break;
			}

			// The value mode picked by the group is also stored on the controller before the
			// measure labels are refreshed.
			listener.panel.owner.controller.setOption(
					11, listener.panel.valueMode);

			listener.panel.updateMeasureLabels();
		}
	}
}
