/*
 * Polls the server in a loop for collaboration updates on the editor's image and hands each useful
 * response to the Swing event thread. Each request carries the last view id seen, which is kept in
 * the editor's heightScale field. A found response, or one listing collaborators, advances that
 * id, is appended to results and queues a CollaborationUpdate. The loop ends on stopRequested or
 * on an error it cannot recover from.
 */
package com.valvonex.bitmapview.client;

import java.net.SocketException;
import java.util.Vector;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;

final class CollaborationThread extends Thread
{
	CollaborationThread(EditorCanvas v)
	{
		this.viewer = v;
	}

	final EditorCanvas viewer;

	public boolean stopRequested = false;
	public boolean active = true;

	boolean failed = false;
	String errorMessage = null;
	Vector results = null;

	public void run()
	{
		this.setName("CollaborationThread");

		try
		{
		this.results = new Vector(1, 1);		// collected results

			// The query is built once and only lastid changes per request; collaborationid is
			// added only when the editor's collaborationId is non-zero.
			String collaboratePage = "userid=" + this.viewer.settings.getUserId() + "&imageid=" + this.viewer.document.getImageId();
			if (this.viewer.collaborationId.intValue() != 0)
				collaboratePage += "&collaborationid=" + this.viewer.collaborationId;
			String lastPage = collaboratePage + "&lastid=";

			int reconnectCounter = NetworkUtil.maxRetries;

			while(true)
			{
				try
				{
					if (Log.enabled)
						Log.log("get collaboration: collaborateViewId=" + this.viewer.heightScale);

					String page = lastPage + this.viewer.heightScale;
					CollaborationResponse cr = new CollaborationResponse(this.viewer.document.connection.openReader(1, page), this.viewer.document.getContext());

					// If a stop was requested, or collabWorker now points to a different worker,
					// the response is discarded and the thread ends quietly.
					if (this.stopRequested || this != this.viewer.collabWorker)
						return;

					if (cr.found || (cr.collaborators != null && cr.collaborators.size() > 0))
					{
						this.viewer.heightScale = cr.viewId;
						if (Log.enabled)
							Log.log("retrieved collaboration: collaborateViewId=" + this.viewer.heightScale);

						this.results.add(cr);

						javax.swing.SwingUtilities.invokeLater(new CollaborationUpdate(this));
					}

					// The retry budget counts only consecutive socket failures, so any successful
					// request restores it to the full NetworkUtil.maxRetries.
					reconnectCounter = NetworkUtil.maxRetries;	// success => reset counter
				}
				catch (Exception e)
				{
					if (reconnectCounter > 0 && (e instanceof SocketException))
					{
						if (this.stopRequested == false)
						{
							if (Log.enabled)
								Log.log("SocketException catched in Collaboration thread; will retry " + reconnectCounter + " more times: " + e.toString());

							reconnectCounter--;
							// The thread waits one second before retrying.
							try { this.sleep(1000); } catch (Exception ignore) { }
						}
					} 
					else if (this.stopRequested && (e instanceof InterruptedException))
					{
						if (Log.enabled)
							Log.log("InterruptedException catched in Collaboration thread");
					}
					else
					{
						// Any other error, including a socket error once retries run out or an
						// interrupt without a stop request, stops the loop and marks the thread
						// failed so that collaborationFailed is called below.
						this.errorMessage = Messages.getMessage("CollFailedServer") + " " + e.getMessage();
						System.out.println(this.errorMessage);
						e.printStackTrace();
						this.stopRequested = true;
						this.failed = true;
					}
				}

				if (this.stopRequested)
					break;
			}

			if (this.failed && this.viewer.collabWorker != null)
				this.viewer.collaborationFailed(this.errorMessage);

		}
		catch (ThreadDeath t)
		{
			if (Log.enabled)
				Log.log("Collaborartion thread stopped!");
			throw t;
		}
		catch (Throwable e)
		{
			System.out.println("Collaboration startup failed; error: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
