package com.valvonex.bitmapview.client;

final class ViewRepaintListener
  implements ChangeListener3 {

  private EditorCanvas owner;

  ViewRepaintListener(EditorCanvas owner) {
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
