package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.Graphics2D;

import javax.swing.SwingUtilities;

/**
 * Thread type that causes cursor blinking for a channel model.
 */
final class BlinkThread extends Thread {
  /**
   * <b>true</b> if repaint task has been scheduled.
   */
  private boolean repaintPending = false;

  /**
   * Back pointer to the channel model instance for which this thread has been created.
   */
  final ChannelModel channelModel;

  /**
   * Create new instance that is linked to a {@link ChannelModel} instance.
   *
   * @param billboard
   */
  BlinkThread(ChannelModel billboard) {
    super();
    channelModel = billboard;
  }

  /**
   * Execute the blinking stuff.
   */
  @Override
  public final void run() {
    setName("BlinkThread");
    for (;;) {
      try {

        // Paint cursor and marker if no update is scheduled since a given period of time
        if (!repaintPending && System.currentTimeMillis()-channelModel.lastBlinkTime > 250) {
          // Set before invokeLater so the next pass cannot queue a second task while this one is
          // still waiting on the event queue.
          repaintPending = true;
          SwingUtilities.invokeLater(new Runnable() {
            final BlinkThread owner = BlinkThread.this;

            public final void run() {
              // The flag is cleared inside the lock even when nothing is drawn, so a null Graphics
              // or disabled painting never blocks later blinks.
              synchronized (owner.channelModel.cursor) {
                Graphics2D g = (Graphics2D)owner.channelModel.getGraphics();
                if (g != null && ChannelModel.paintEnabled) {
                  owner.channelModel.cursor.draw(g);
                  owner.channelModel.marker.draw(g);
                }
                owner.repaintPending = false;
              }
            }

          }
          );
        }

        // Sleep a while.
        Thread.sleep(300);
      } catch (ThreadDeath ThreadDeath) {
        if (DebugLog.debugEnabled)
          DebugLog.log("Blink thread stopped!");
        // Rethrown so the thread really terminates. Every other Throwable is only logged, and the
        // loop goes on.
        throw ThreadDeath;
      } catch (InterruptedException t) {
        if (DebugLog.debugEnabled)
          DebugLog.log("Blink thread interrupted - restart: "+t);
        // Reset so the next pass can schedule a repaint again.
        repaintPending = false;
      } catch (Throwable t) {
        if (DebugLog.debugEnabled)
          DebugLog.log("Blink thread exception: "+t);
        repaintPending = false;
      }

      // Finish blink thread as channel or page has been closed
      if (channelModel.closing) {
        // The closing flag is checked after every pass, including passes that ended in an
        // exception.
        if (channelModel.blinkThread != null) {
          synchronized (channelModel.blinkThread) {
            channelModel.blinkThread = null;
          }
        }
        break;
      }
    }
  }
}
