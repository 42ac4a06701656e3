/*
 * Repaints the owning canvas on a units change only when its mode is 8 and its default level is
 * non-zero.
 */
package com.valvonex.bitmapview.client;

final class ViewRepaintListener
  implements UnitsChangeListener {

  private BitmapCanvas owner;

  ViewRepaintListener(BitmapCanvas owner) {
    this.owner = owner;
  }
  
    @Override
    public final void onChange() {
      if (owner.mode == 8
        && owner.defaultLevel != 0) {
        owner.repaint();
      }
    }
}
