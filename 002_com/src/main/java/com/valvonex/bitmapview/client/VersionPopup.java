/*
 * Choice list of diff versions: picking an entry sets the current page's diff version from the
 * item's name and scope, then reloads through the toolbar. A selection of -1 does nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.util.Vector;

import com.valvonex.core.ChoicePopup;

final class VersionPopup extends ChoicePopup
{
	private VersionPopupListener parent;

	VersionPopup(VersionPopupListener parent, Vector items, Component ref, int offx, int offy)
	{
		super(items, ref, 0, -5);
		this.parent = parent;
	}


	@Override
	public final void onItemSelected(int sel)
	{
		if (sel != -1)
		{
			((DocumentPage)parent.toolbar.currentImage).setDiffVersion(((SortableItem)items[sel]).name, ((SortableItem)items[sel]).scope);
			parent.toolbar.reloadFile();
		}
	}
}
