/*
 * A fixed list model of five placeholder strings; the controller passed in is not kept, and the
 * list contents never change.
 */
package com.valvonex.bitmapview.client;

final class SampleListModel extends javax.swing.AbstractListModel
{
    SampleListModel(ViewController owner)
    {
    }
	private String[] items = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
	public final int getSize()
	{
		return items.length;
	}
	public final Object getElementAt(int index)
	{
		return items[index];
	}
}
