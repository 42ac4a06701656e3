/*
 * Routes view changes to the tools panel: the boolean callback restores the panel's intact state,
 * and the no-argument, one-int and two-int callbacks each ask it to update visibility.
 */
package com.valvonex.bitmapview.client;

/**
 * Refreshes the tools panel when the view changes.
 */
final class ChangeAdapter extends ViewAdjuster {
private ToolsPanel owner;

ChangeAdapter(ToolsPanel owner)
{
	this.owner = owner;
}


@Override
public final void apply(boolean flag)
{
	owner.restoreIntactState();
}

@Override
public final void apply()
{
	owner.updateVisibility();
}

@Override
public final void apply(int first, int second)
{
	owner.updateVisibility();
}

@Override
public final void apply(int value)
{
	owner.updateVisibility();
}
}
