/*
 * Marks the handler owner's overlay as displayed again when it is visible, printing any exception
 * instead of letting it leave run.
 */
package com.valvonex.bitmapview.client;

/** Refreshes the owner's popup if it is visible. */
final class VisibilityRefreshTask implements Runnable
{
    private ResultStatusHandler owner;

    VisibilityRefreshTask(ResultStatusHandler m)
    {
        owner = m;
    }

    public final void run()
    {
        try
        {
            if (owner.owner.overlay.isVisible())
            {
                owner.owner.overlay.setDisplayed(true);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
