/*
 * Runs on its own thread to build a query from the current page plus the unit and resolution
 * indexes. The query goes to a new ImageList, which is prepared, opened and displayed against the
 * owner's frame in that order.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JFrame;

import com.valvonex.core.Log;

/**
 * Opens the image info window on a separate thread.
 */
final class ShowInfoThread extends Thread
{
    private FilePanel owner;

    ShowInfoThread(FilePanel o) {
        owner = o;
    }

    public final void run()
    {
        this.setName("ShowInfoThread");

        try
        {
            JFrame frame = owner.getParentFrame();
            String value = owner.viewer.currentPage.queryString() + "&units=" + owner.viewer.settings.sync.getUnitIndex()
                         + "&resunits=" + owner.viewer.settings.sync.getResolutionIndex();

            ImageList imageList = new ImageList();
            imageList.prepare(frame);
            imageList.open(frame, value);
            imageList.display(frame);
        }
        catch (ThreadDeath t)
        {
            // ThreadDeath is logged and rethrown so the thread stops; any other failure is only
            // printed.
            if (Log.enabled)Log.log("ShowInfo thread stopped!");
            throw t;
        }
        catch (Throwable err)
        {
            System.out.println("ShowInfo startup failed; error: " + err.getMessage());
            err.printStackTrace();
        }
    }
}
