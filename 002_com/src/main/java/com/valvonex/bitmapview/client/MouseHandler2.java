package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

public class MouseHandler2
{
	public void onClick(MouseEvent e)	{}
	public void onPopup(MouseEvent e)	{}
	public void onRelease(MouseEvent e)	{}
}
