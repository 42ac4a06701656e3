/*
 * A Runnable that shows an error dialog over the fetcher cache's component. The message is
 * formatted from "ViewReceiveError" and the current page name, and the dialog is given the
 * Throwable. Exceptions raised while showing it are only printed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ViewErrorReporter
    implements Runnable
{

    ViewErrorReporter(ImageFetcher owner, Throwable error)
    {
        this.owner = owner;
        this.error = error;
    }

    public final void run()
    {
        try
        {
            UiUtils.showError(owner.cache.component, Messages.format("ViewReceiveError", new Object[] {
                owner.cache.connection.currentPage.getName()
            }), error);
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }
        return;
    }

    private Throwable error;
    private ImageFetcher owner;
}
