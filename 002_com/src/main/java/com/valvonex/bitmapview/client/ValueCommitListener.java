package com.valvonex.bitmapview.client;

/** Takes over the value of an edited field of the print setup. */
final class ValueCommitListener extends EventHandler
{
	private PrintSetupDialog target;

	ValueCommitListener(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	@Override
	public final void handle(SelectAllTextField field)
	{
		target.onFieldEdited(field);
	}
}
