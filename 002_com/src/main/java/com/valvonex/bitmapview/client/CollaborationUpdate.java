package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.Messages;

/**
 * Implementation for the Swing thread to take care of collaboration updates.
 *
 */
final class CollaborationUpdate implements Runnable {
    /**
     * Collaboration worker that owns this.
     *
     * @invariant owner != null
     */
    private CollaborationThread owner;

    /**
     * Set this up to do some work.
     *
     * @param owner  the collaboration worker that made this.
     *
     * @requires owner != null
     */
    CollaborationUpdate(CollaborationThread owner) {
        // The owner is kept for the life of this object; run() reads its state again on every
        // call.
        this.owner = owner;
    }

    /**
     * Do the work.
     * @throws ThreadDeath to stop the thread as necessary.
     */
    @Override
    public final void run() {
        // If stopped or no longer the current worker just do nothing.
        if (
                !owner.viewer.showGrid ||
                owner.stopRequested ||
                owner != owner.viewer.collabWorker
           ) return;

        // Handle the results.
        CollaborationResponse response =
                (CollaborationResponse) owner.results.remove(0);

        // Show the join confirmation if active thread.
        boolean update =
                EditorCanvas.confirmJoinFor(owner.viewer, response.collaborators, owner.active);
        // Only the first response this worker delivers asks for the join confirmation; later
        // responses pass false.
        owner.active = false;

        // Set the view if the response carries a newer one.
        if (
                response.found &&
                (owner.viewer.viewState.viewCount < response.viewId)
           ) {
            // Make target view.
            OutlineStyle temp = owner.viewer.viewState.copy(null);
            // copy() drops the cached view, the cached bounds and the dirty flag; copyFrom() then
            // takes the settings of the received view.
            temp.copyFrom(response.view);
            // Recording the id makes the viewCount < viewId test reject this response, or any
            // older one, if it arrives again.
            temp.viewCount = response.viewId;

            // Switch page if needed.
            if (owner.viewer.document.isCollaborating()) {
                // When collaborating, the caches emptied by copy() are filled with copies of the
                // current ones instead of being rebuilt.
                temp.cachedView =
                        owner.viewer.viewState.cachedView.copy(null);
                temp.cachedBounds =
                        DoubleRect.copyOf(owner.viewer.viewState.cachedBounds);

                // response.page is compared with getPageNo() directly; the cache lookup below
                // subtracts one for its 0-based list.
                if (
                        response.page !=
                        owner.viewer.document.currentPage.getPageNo().intValue()
                   ) {
                    // Show the correct page and set the view.
                    owner.viewer.activeFigure = temp;
                    try {
                        // The page list is 0-based.
                        PageSequence page = AnnotationSource.getPageSequence(
                                owner.viewer.document.currentPage);
                        owner.viewer.document.showPage(
                                (ImageSource)
                                page.cache.get(response.page - 1), false);
                    } catch (Exception ex) {
                        // A failed page switch is only printed; the view change below still runs.
                        ex.printStackTrace();
                    }
                }
            }

            // Set the view, move the cursor.
            try {
                owner.viewer.autoFit = false;
                owner.viewer.changeState2(temp, true, false);

                // Update figures if new ones, else update cursor.
                if (response.modified) {
                    owner.viewer.document.updateCollaboration(
                            true, true, response.selected);
                    // The figures were already updated with the received selection, so the update
                    // at the end is skipped.
                    update = false;
                } else {
                    if (response.selected != null) {
                        owner.viewer.document.selectPage(
                                owner.viewer.document.findPage(response.selected),
                                false, false, false, false, true);
                    }
                }
            }
            catch (ThreadDeath e) {
                // ThreadDeath is caught ahead of the Throwable handler and rethrown, so stopping
                // the thread is not swallowed.
                if (Log.enabled) Log.log("Collaborartion runnable stopped (1)!");
                throw e;
            }
            catch (Throwable ex) {
                // Any other failure stops this worker and marks it failed, keeping the message in
                // errorMessage.
                owner.errorMessage = Messages.getMessage("CollFailedView") + " " +
                                     ex.getMessage();
                System.out.println(owner.errorMessage);
                ex.printStackTrace();
                owner.stopRequested = true;
                owner.failed = true;
            }
        }

        // Runs when confirmJoinFor returned true and no modified figures were applied above.
        if (update) {
            // Keep the selection of the current document.
            String selected = null;
            // The selection stays null when there is no current document.
            if (owner.viewer.document.getCurrentDocument() != null)
                    selected = owner.viewer.document.getCurrentDocument().name;
            try {
                owner.viewer.document.updateCollaboration(
                        true, true, selected);
            }
            catch (ThreadDeath e) {
                if (Log.enabled) Log.log("Collaborartion runnable stopped (2)!");
                throw e;
            }
            catch (Throwable ex) {
                owner.errorMessage = Messages.getMessage("CollFailedUpdate") + " " +
                                     ex.getMessage();
                System.out.println(owner.errorMessage);
                ex.printStackTrace();
                owner.stopRequested = true;
                owner.failed = true;
            }
        }
    }
}
