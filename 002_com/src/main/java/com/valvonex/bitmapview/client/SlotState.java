/*
 * Holds one slot's public, mutable state; both typed constructors start useCount at zero and
 * selectedIndex at -1.
 */
package com.valvonex.bitmapview.client;

public class SlotState
{
	public int slotType;
	public boolean enabled;
	public int useCount;
	public int selectedIndex;

	private static int SLOT_UNUSED = 0;
	private static int SLOT_PSD = 1;
	private static int SLOT_TILT = 2;
	private static int SLOT_DECTRIS = 3;
	private static int SLOT_SANSTILL = 4;


	/**
	 * Leaves every field at its Java default, so selectedIndex is 0 here rather than -1.
	 */
	public SlotState()
	{
	}


	private SlotState(int sslotType)
	{
		slotType = sslotType;
		enabled = false;
		useCount = 0;
		selectedIndex = -1;
	}


	public SlotState(int sslotType, boolean senabled)
	{
		slotType = sslotType;
		enabled = senabled;
		useCount = 0;
		selectedIndex = -1;
	}
}
