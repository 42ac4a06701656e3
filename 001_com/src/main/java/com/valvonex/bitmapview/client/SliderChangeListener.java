/*
 * Slider listener that commits the scaled slider value to its row on every change. While the user
 * is still dragging, it also starts a delayed callback carrying the same value. A new callback
 * flags the previous worker as cancelled, so only the newest delayed value is live.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SliderChangeListener implements ChangeListener
{
  private long lastUpdate;
  DelayThread worker;
  final double scale;
  final LabeledRow owner;

  SliderChangeListener(LabeledRow owner, double scale)
  {
    this.owner = owner;
    this.scale = scale;
    this.worker = null;
    System.currentTimeMillis();
  }

  /**
   * Only the newest worker is kept: the previous one is flagged cancelled before it is replaced
   * and the new one started.
   */
  private void scheduleUpdate(String newValue, long millis)
  {
    if (this.worker != null)
    {
      this.worker.cancelled = true;
    }
    this.worker = new DelayedCallback(this, millis, newValue);
    this.worker.start();
  }

  public final void stateChanged(ChangeEvent e)
  {
    JSlider slider = (JSlider)e.getSource();
    int newValue = slider.getValue();
    // Dividing by scale turns the integer slider position back into the real value. For example,
    // position 250 with scale 100 gives "2.5".
    String newValueS = Double.toString(newValue / this.scale);

    // Counts as final only when dragging has stopped and skipUpdate was not set. skipUpdate is
    // one-shot and is cleared here on every event.
    boolean stateIsEnding = (!slider.getValueIsAdjusting()) && (!this.owner.skipUpdate);
    this.owner.skipUpdate = false;
    this.owner.commit(newValueS, stateIsEnding);

    if (stateIsEnding)
    {
      // Marks any pending delayed callback as cancelled once the final value has been committed.
      if (this.worker != null)
      {
        this.worker.cancelled = true;
      }
      System.currentTimeMillis();
    }
    else
    {
      // while the slider is still moving, commit again after a short delay
      scheduleUpdate(newValueS, 500L);
    }
  }

  /**
   * Returns the time argument unchanged; the listener argument is not read.
   */
  static long access$000(SliderChangeListener listener, long time)
  {
    return time;
  }
}
