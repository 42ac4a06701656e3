/*
 * Applies one queued collaboration poll result to the shared ChannelModel. run takes a
 * ServerResponseParser from the thread's results list and merges its collaborators into the model.
 * When the response carries a newer view, it applies that layout, switching page first on
 * multi-page documents, then refreshes or selects annotations. A second refresh runs only if the
 * merge asked for one and no refresh happened yet. Failures other than ThreadDeath mark the
 * CollaborationThread stopped and failed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Messages;

import java.util.Vector;

/**
 * Handles Collaboration polling. 
 * 
 */
final class CollaborationTask implements Runnable {
	final CollaborationThread task;

	CollaborationTask(CollaborationThread task) {
		this.task = task;
	}

	public void run() {
		ChannelModel model = task.channelModel;
		// only the current, still running task of an active collaboration proceeds
		if ((!model.collaborating) || (task.stopped) || (task != model.collaborationThread)) {
			return;
		}

		// The results list must hold at least one entry when this runs; the entry at index 0 is
		// consumed.
		ServerResponseParser response = ((ServerResponseParser) task.results.remove(0));

		// task.running is passed in before being cleared, so only the first merge after it was set
		// sees true.
		boolean flushCollaborators = model.mergeCollaborators(response.collaborators, task.running);
		task.running = false;

		// Only a strictly newer view id is applied: with a current id of 5, a response id of 5
		// changes nothing and 6 applies it.
		if (response.imageViewFound && model.currentLayout.viewId < response.imageViewId) {
			ChannelModel.PageLayoutSource pageLayout = model.currentLayout.copy();
			pageLayout.setView(response.view);
			pageLayout.viewId = response.imageViewId;

			if (model.viewer.isMultiPage()) {
				pageLayout.state = model.currentLayout.state.copy((Vector) null);
				pageLayout.bounds = Bounds.copy(model.currentLayout.bounds);
				// Response pages are 1-based and the page list is 0-based, so page 3 selects
				// element 2; the layout waits in pendingLayout while the page changes.
				if (response.page != model.viewer.document.getPageNumber().intValue()) {
					model.pendingLayout = pageLayout;
					try {
						model.viewer.selectPage(
								(Page) ImageViewController.getPageList(model.viewer.document).pages.get(response.page - 1), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			try {
				model.userChanged = false;
				model.applyLayout(pageLayout, true, false);
				if (response.annotationModified) {
					model.viewer.refreshAnnotations(true, true, response.selectedAnnotation);
					// Annotations were just refreshed, so the collaborator-driven refresh below is
					// skipped.
					flushCollaborators = false;
				} else if (response.selectedAnnotation != null) {
					model.viewer.selectAnnotationFull(model.viewer.getAnnotationXml(response.selectedAnnotation), false, false, false, false, true);
				}
			} catch (ThreadDeath e) {
				if (DebugLog.debugEnabled) {
					DebugLog.log("Collaborartion runnable stopped (1)!");
				}
				throw e;
			} catch (Throwable e) {
				task.errorMessage = Messages.getString("CollFailedView") + " "
						+ e.getMessage();
				System.out.println(task.errorMessage);
				e.printStackTrace();
				task.stopped = true;
				task.failed = true;
			}
		}
		if (flushCollaborators) {
			String selectedId = model.viewer.getSelectedAnnotation() != null ? model.viewer.getSelectedAnnotation().id : null;

			try {
				model.viewer.refreshAnnotations(true, true, selectedId);
			} catch (ThreadDeath e) {
				if (DebugLog.debugEnabled) {
					DebugLog.log("Collaborartion runnable stopped (2)!");
				}
				throw e;
			} catch (Throwable e) {
				task.errorMessage = Messages.getString("CollFailedUpdate") + " "
						+ e.getMessage();
				System.out.println(task.errorMessage);
				e.printStackTrace();
				task.stopped = true;
				task.failed = true;
			}
		}
	}
}
