package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlUtils;

import java.net.SocketException;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Thread responsible for pulling collaboration data from the server.
 * The retrieved data is queued and handed to a task on the event dispatch thread.
 */
final class CollaborationThread extends Thread {
  
  /**
   * Set to <b>true</b> if collaboration should be stopped.
   */
  public boolean stopped = false;
  
  /**
   * Set to <b>true</b> if thread failed due to an exception.
   */
  boolean failed = false;
  
  /**
   * Set to a user-readable error message if a failure was detected.
   */
  String errorMessage = null;
  
  /**
   * Contains {@link com.valvonex.bitmapview.client.ServerResponseParser} instances with
   * collaboration data. The collaboration task running in the event dispatch thread 
   * reads data from this object.
   */
  Vector results = null;
  
  /**
   * Initially set to <b>true</b>.
   */
  public boolean running = true;
  
  /**
   * Link back to the owning ChannelModel.
   */
  final ChannelModel channelModel;
  
  /**
   * Create new instance and link it to a ChannelModel.
   * 
   * @param channelModel
   */
  CollaborationThread(ChannelModel channelModel) {
    super();
    this.channelModel = channelModel;
  }
  
  /**
   * Executed by the thread startup code.
   */
  @Override
  public final void run() {
    String queryString;
    setName("CollaborationThread");
    // Created in run, so results stays null until the thread has started.
    results = new Vector(1, 1);

    // Keep on polling for new collaborated data
    try {
      queryString = "userid="+channelModel.session.getUserId()
                          +"&imageid="+channelModel.viewController.getDocumentUrl();
      // A zero collaboration id leaves the parameter out of the query.
      if (channelModel.collaborationId.intValue() != 0)
        queryString += "&collaborationid="+channelModel.collaborationId;
      // Each request appends the current collaborateViewId as lastid.
      final String queryString2 = queryString+"&lastid=";
      int retryCount = UrlUtils.retryCount;
      for (;;) {
        try {
          if (DebugLog.debugEnabled)
            DebugLog.log("get collaboration: collaborateViewId="+channelModel.collaborateViewId);
          ServerResponseParser parser = new ServerResponseParser(
              channelModel.viewController.server.fetch(1, queryString2+channelModel.collaborateViewId),
              channelModel.viewController.getPageObjects());

          // Exit thread after canceling collaboration
          if (stopped || this != channelModel.collaborationThread)
            return;

          // Schedule task that will add new drawing objects in the event thread
          if (parser.imageViewFound || (parser.collaborators != null && parser.collaborators.size() > 0)) {
            // Only a response with an image view or collaborators advances the id. An empty poll
            // leaves it unchanged, and the next request repeats the same lastid.
            channelModel.collaborateViewId = new Integer(parser.imageViewId);
            if (DebugLog.debugEnabled)
              DebugLog.log("retrieved collaboration: collaborateViewId="+channelModel.collaborateViewId);
            results.add(parser);
            // One task is posted per queued parser. The task reads the parser back from results on
            // the event thread.
            SwingUtilities.invokeLater(new CollaborationTask(this));
          }
          // A successful fetch restores the full budget, so only consecutive socket errors use it
          // up.
          retryCount = UrlUtils.retryCount;
        } catch (Exception t) {
          // Only SocketException is retried, with a 1000 ms pause each time. A budget of 3 waits
          // about 3 s before the next socket error ends the thread.
          if (retryCount > 0 && t instanceof SocketException) {
            // If already stopped, no sleep is taken, and the stopped check below exits the loop.
            if (!stopped) {

              // Socket error, will retry
              if (DebugLog.debugEnabled)
                DebugLog.log("SocketException catched in Collaboration thread; will retry "+retryCount+" more times: "+t.toString());
              retryCount--;

              // Sleep before trying again
              try{
                sleep(1000);
              } catch (Exception ignore) {}
            }
          } else if (!stopped || !(t instanceof InterruptedException)) {
            errorMessage = Messages.getString("CollFailedServer")+" "+t.getMessage();

            // Protocol or server error, print exception and finish
            System.out.println(errorMessage);
            t.printStackTrace();
            stopped = true;
            failed = true;
          } else {
            if (DebugLog.debugEnabled)
              DebugLog.log("InterruptedException catched in Collaboration thread");
          }
        }

        // Check for stopped thread - exit collaboration thread
        if (stopped)
          break;
      }
      // The failure is reported only while the channel model still holds a collaboration thread.
      if (failed && channelModel.collaborationThread != null)
        ChannelModel.access$5700(channelModel, errorMessage);
    } catch (ThreadDeath ThreadDeath) {
      if (DebugLog.debugEnabled)
        DebugLog.log("Collaborartion thread stopped!");
      throw ThreadDeath;
    } catch (Throwable t) {
      // Errors while building the query end up here, and in that case failed is never set.
      System.out.println("Collaboration startup failed; error: "+t.getMessage());
      t.printStackTrace();
    }
  }
}
