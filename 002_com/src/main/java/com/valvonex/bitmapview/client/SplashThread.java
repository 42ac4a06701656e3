/*
 * Shows a dialog with an icon and a progress bar that bounces between its limits while the thread
 * runs. begin() sets the running flag and starts the thread if it is not alive. end() clears the
 * flag, so the loop stops and the dialog is hidden.
 */
package com.valvonex.bitmapview.client;

import java.awt.Frame;

import javax.swing.JLabel;

import com.valvonex.common.SimpleDialog;
import com.valvonex.core.UiUtils;

public final class SplashThread extends Thread {
  public SplashThread(Object context, Frame parentFrame, String messageKey) {
    this.statusText = "";
    this.running = false;
    this.context = context;
    this.parentFrame = parentFrame;
    this.messageKey = messageKey;
  }

  public final void run() {
    this.setName("SplashThread");

    try {
      SimpleDialog dialog = new SimpleDialog(this.parentFrame);
      ProgressPanel panel = new ProgressPanel(this);
      panel.add(new JLabel(UiUtils.loadIcon(this.messageKey, this.context)), "Center");
      panel.progressBar.setString(this.statusText);
      dialog.getContentPane().add(panel);
      dialog.pack();
      dialog.setVisible(true);

      // bounce the progress bar between its limits until end() is called
      while(this.running) {
        try {
          panel.progressBar.setValue(panel.value + panel.step);
          panel.value = panel.value + panel.step;
          panel.progressBar.repaint();
          if(panel.value == panel.progressBar.getMaximum() || panel.value == panel.progressBar.getMinimum()) {
            panel.step = -panel.step;
          }

          // The 50 ms pause sets the animation rate and is also the longest delay before end()
          // takes effect.
          sleep(50L);
        } catch (Exception ignored) {
        }
      }

      dialog.setVisible(false);
    } catch (Throwable ignored) {
    }

  }

  private void setStatusText(String statusText) {
    this.statusText = statusText;
  }

  public final void begin() {
    if(!this.isAlive()) {
      // The flag is set before start() so the loop in run() sees it as true.
      this.running = true;
      this.start();
    }

  }

  public final void end() {
    // This only affects a thread that is still alive; the loop notices at its next check.
    if(this.isAlive()) {
      this.running = false;
    }

  }

  private Object context;
  private Frame parentFrame;
  private String messageKey;
  private String statusText = "";
  private boolean running = false;
}
