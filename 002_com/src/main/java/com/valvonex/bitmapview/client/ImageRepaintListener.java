package com.valvonex.bitmapview.client;

final class ImageRepaintListener
  implements UpdateListener {

  private EditorCanvas owner;

  ImageRepaintListener(EditorCanvas owner) {
    this.owner = owner;
  }
  
    @Override
    public final void onUpdate(Object origin) {
      owner.repaint();
    }
  
}
