/*
 * A background thread fetches the image parameters for one image key from the controller's server
 * with request type 5. It then runs a RenderTask on the Swing event thread and waits for it to
 * finish. A SocketException is retried after a one-second pause while retries remain. Any other
 * failure, or a SocketException once retries are used up, queues a ServerImageErrorTask instead.
 * The finally block clears the controller's wait cursor on every exit, including a stop request.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlUtils;

import java.net.SocketException;
import java.util.Vector;

import javax.swing.SwingUtilities;

final class GPClosure extends Thread {

        /**
         * Read only at the start of each attempt; a request already in progress is not interrupted
         * by setting it.
         */
        public boolean stopRequested = false;
        String imageKey;
        Vector pageList;
        /**
         * pageList, reloadAll and forceReload are not read in run; the RenderTask and
         * ServerImageErrorTask receive this object and can reach them through it.
         */
        boolean reloadAll;
        boolean forceReload;
        final ImageViewController controller;
        
        GPClosure(ImageViewController p_controller, String p_imageKey, Vector p_pageList, boolean p_reloadAll, boolean p_forceReload) {
            super();
            this.controller = p_controller;
            this.imageKey = p_imageKey;
            this.pageList = p_pageList;
            this.reloadAll = p_reloadAll;
            this.forceReload = p_forceReload;
        }

        @Override
        public final void run() {
            try {
                this.setName("ImageParameterThread");
                int tries = UrlUtils.retryCount;
                while (true) {
                    try {
                        if (this.stopRequested) {
                            return;
                        }

                        ServerResponseParser cmd = this.controller.server.request(5, this.imageKey);
                        // invokeAndWait blocks until the render task has finished on the event
                        // thread, so the wait cursor is cleared only after rendering.
                        SwingUtilities.invokeAndWait(new RenderTask(this, cmd));
                        return;

                    } catch (ThreadDeath t) {
                        if (DebugLog.debugEnabled) DebugLog.log("ImageParameterThread stopped (1)!");
                        // Rethrown so the thread really terminates instead of looping again.
                        throw t;
                    } catch (InterruptedException t) {
                        // Falls through to another pass of the loop without using up a retry; the
                        // next pass checks stopRequested first.
                        if (DebugLog.debugEnabled) DebugLog.log("ImageParameterThread interrupted (1)!");

                    } catch (Throwable t) {                            
                        // With retryCount 3, a server that keeps throwing SocketException gets
                        // four requests in all before the error task is queued.
                        if (tries > 0 && (t instanceof SocketException)) {
                            if (DebugLog.debugEnabled) DebugLog.log("SocketException catched in ImageParameterThread; will retry " + tries + " more times: " + t.toString());
                            --tries;
                            try {
                                sleep(1000);
                            } catch (ThreadDeath t2) {
                                if (DebugLog.debugEnabled) DebugLog.log("ImageParameterThread thread stopped (2)!");
                                throw t2;
                            } catch (Throwable t2) {}
                            continue;
                        }
                        // The logged name comes from the controller's current page, not from
                        // imageKey.
                        if (DebugLog.debugEnabled) DebugLog.log(Messages.format("ServerImageParmsError", new Object[] {controller.currentPage.getName()}));
                        SwingUtilities.invokeLater(new ServerImageErrorTask(this, t));
                        return;
                    }
                }
            } finally {
                controller.setWaitCursor(false);
            }
        }
    }
