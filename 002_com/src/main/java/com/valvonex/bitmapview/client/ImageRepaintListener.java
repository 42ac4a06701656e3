/*
 * Repaints the owning bitmap canvas on every update notice, whatever origin object is passed.
 */
package com.valvonex.bitmapview.client;

final class ImageRepaintListener
  implements UpdateListener {

  private BitmapCanvas owner;

  ImageRepaintListener(BitmapCanvas owner) {
    this.owner = owner;
  }
  
    @Override
    public final void onUpdate(Object origin) {
      owner.repaint();
    }
  
}
