/*
 * A popup list of channel entries; choosing one assigns that entry's id and position in the
 * channel settings and refreshes the view.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ChoicePopupMenu;

import java.awt.Component;
import java.util.Vector;

final class ItemSelectionList extends ChoicePopupMenu {

	final ChannelMenuHandler handler;
	
	ItemSelectionList(ChannelMenuHandler handler, Vector items, Component invoker, int x, int y) throws Exception {
		super(items, invoker, x, y);
		this.handler = handler;
	}
	
	
	@Override
	public final void onItemSelected(int index) {
		// An index of -1 means nothing was chosen, so no setting changes; each item must be a
		// ChannelEntry.
		if (index != -1) {
			handler.outer.getChannelSettings().assign(((ChannelEntry)items[index]).id, ((ChannelEntry)items[index]).position);
			handler.outer.refresh();		
		}
	}	

}
