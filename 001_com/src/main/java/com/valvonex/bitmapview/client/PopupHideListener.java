/*
 * Hides a slider popup when the mouse leaves, but while the slider is still being dragged it
 * starts a DelayedHideTask instead; hideTimer and hideArmed track that pending hide.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Popup;

final class PopupHideListener extends MouseAdapter
{
     final PopupActionListener owner;
     final Popup popup;
     
     DelayThread hideTimer;
     boolean hideArmed;
     
     PopupHideListener(PopupActionListener owner, Popup popup)
     {
          hideTimer = null;
          hideArmed = restartTimer();
          this.owner = owner;
          this.popup = popup;
     }
          
     /**
      * Marks any earlier timer cancelled before starting a new one, so at most one uncancelled
      * timer exists; always returns true.
      */
     private boolean restartTimer()
     {
          //Cancel existing timer
          if (hideTimer != null) hideTimer.cancelled = true;
          //Start new timer
          hideTimer = new DelayedHideTask(this);
          hideTimer.start();
          return true;
     }

     public void mouseEntered(MouseEvent evt) 
     {
          // Entering cancels any pending delayed hide, keeping the popup open while hovered.
          hideArmed = false;
          if (hideTimer != null) hideTimer.cancelled = true;
     }

     public void mouseExited(MouseEvent evt) 
     {
          if (!owner.owner.slider.getValueIsAdjusting())
          {
               popup.hide();
               // Detaches from the slider once hidden, so later slider mouse events no longer
               // reach this listener.
               owner.owner.slider.removeMouseListener(this);
          }
          else
          {
               //Slider is still being dragged: arm the delayed hide instead of hiding now.
               hideArmed = true;
               restartTimer();
          }
     }
}
