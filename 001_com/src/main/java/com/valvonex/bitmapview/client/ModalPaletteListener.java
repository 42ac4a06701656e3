/*
 * Gives a frame modal behavior by putting its glass panel in the palette layer and the frame
 * itself in the modal layer above it. The panel takes mouse input for ordinary content in lower
 * layers, so only the frame can be used. Opening registers a ModalResizeListener on the desktop.
 * The closed event undoes each step: it unregisters the mouse adapter, hides and removes the panel
 * and the frame, and drops the resize listener.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.event.ComponentAdapter;

import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.MouseInputAdapter;

final class ModalPaletteListener extends InternalFrameAdapter 
{
     final ModalInternalFrame frame;
     final JDesktopPane desktop;
     /**
      * The same adapter the frame put on its glass panel, kept so close can take it off again.
      */
     final MouseInputAdapter adapter;
     
     ComponentAdapter resizeListener = null;
     
     ModalPaletteListener(ModalInternalFrame frame, JDesktopPane desktop, MouseInputAdapter adapter)
     {
          this.frame = frame;
          this.desktop = desktop;
          this.adapter = adapter;
     }
        
     public final void internalFrameOpened(InternalFrameEvent e) 
     {
          // The panel goes into PALETTE_LAYER, below the frame's MODAL_LAYER and above the default
          // layer, so it covers ordinary content but not the modal frame.
          desktop.add(frame.glassPanel, JLayeredPane.PALETTE_LAYER);
          desktop.add(frame, JLayeredPane.MODAL_LAYER);
          frame.glassPanel.setVisible(true);
          if (DebugLog.debugEnabled) DebugLog.log("ModalInternalFrame: MODALITY ON");  
          resizeListener = new ModalResizeListener(this);
          desktop.addComponentListener(resizeListener);
     }  
     
     public final void internalFrameClosing(InternalFrameEvent evt)
     {
          frame.onFrameClosing(evt);
     }
     
     public final void internalFrameClosed(InternalFrameEvent e) 
     {
          frame.glassPanel.removeMouseListener(adapter);
          frame.glassPanel.removeMouseMotionListener(adapter);
          // Hidden before removal, so the blocking stops even if removal does not repaint at once.
          frame.glassPanel.setVisible(false);
          if (DebugLog.debugEnabled) DebugLog.log("ModalInternalFrame: MODALITY OFF");  
          desktop.remove(frame.glassPanel);
          desktop.remove(frame);
          desktop.removeComponentListener(resizeListener);
     }  
}
