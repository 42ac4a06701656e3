/*
 * Sleeps for the delay and then, unless cancelled in the meantime, commits the text through the
 * popup; an interrupt or other exception ends the thread silently.
 */
package com.valvonex.bitmapview.client;

final class SliderUpdateThread extends StoppableThread
{
	private long delay;
	private String text;
	private SliderChangeHandler handler;

	SliderUpdateThread(SliderChangeHandler parent, long delay, String text)
	{
		super(parent.popup);
		handler = parent;
		this.delay = delay;
		this.text = text;
	}


	@Override
	public final void run()
	{
		try
		{
			Thread.sleep(delay);
			if (cancelled == false)
			{
				handler.popup.setValueText(text, true);
				long endTime = System.currentTimeMillis();
			}
		}
		catch (Exception e)
		{}
	}
}
