package com.valvonex.bitmapview.client;

/** Runs the viewport update on the event dispatch thread **/
final class ViewportUpdater implements Runnable {

  private int value;
  
  private ImageReadyListener owner;
  
  ViewportUpdater
    (ImageReadyListener owner,
     int value) {
    this.owner = owner;
    this.value = value;
  }

  @Override
  public final void run() {
    try {
      // value is the score from ImageReadyListener, at most 100.
      owner.owner.setZoomLevel
        (value);
    }
    catch (Exception e) {
      // an exception here is only printed, processing goes on
      e.printStackTrace();
    }
  }
}
