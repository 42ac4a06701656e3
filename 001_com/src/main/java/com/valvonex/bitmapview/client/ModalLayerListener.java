/*
 * Keeps a frame built without a glass pane in the desktop's modal layer for as long as it is open.
 * Opening adds the frame to JLayeredPane.MODAL_LAYER and registers a ResizeListener on the
 * desktop. Closing delegates to the frame's onFrameClosing, and the closed event removes both
 * again.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.event.ComponentAdapter;

import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

final class ModalLayerListener extends InternalFrameAdapter 
{
     final ModalInternalFrame frame;
     final JDesktopPane desktop;
     
     /**
      * Created on open and held here so the closed handler can unregister the same instance.
      */
     ComponentAdapter resizeListener = null;
     
     ModalLayerListener(ModalInternalFrame frame, JDesktopPane desktop)
     {
          this.frame = frame;
          this.desktop = desktop;
     }
     
     public final void internalFrameOpened(InternalFrameEvent e) 
     {
          desktop.add(frame, JLayeredPane.MODAL_LAYER);
          if (DebugLog.debugEnabled) DebugLog.log("ModalInternalFrame: OPENED");
          resizeListener = new ResizeListener(this);
          desktop.addComponentListener(resizeListener);
     }  
     
     public final void internalFrameClosing(InternalFrameEvent evt)
     {
          // Hiding and disposing here leads to the closed event, where the desktop cleanup below
          // happens.
          frame.onFrameClosing(evt);
     }
     
     public final void internalFrameClosed(InternalFrameEvent e) 
     {
          if (DebugLog.debugEnabled) DebugLog.log("ModalInternalFrame: CLOSED");
          desktop.remove(frame);
          desktop.removeComponentListener(resizeListener);
     }
}
