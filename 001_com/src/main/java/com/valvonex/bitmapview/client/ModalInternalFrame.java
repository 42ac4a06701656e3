/*
 * Shows an internal frame in the desktop's modal layer, optionally above a transparent panel that
 * takes the mouse input meant for everything underneath. The constructor picks
 * ModalPaletteListener when that panel is requested and ModalLayerListener otherwise. The chosen
 * listener adds the frame, and the panel if there is one, to the desktop when the frame opens, and
 * removes them when it closes. centerOver and placeLeftOf turn a parent's screen position into
 * desktop coordinates and then hand the result to keepInDesktop, which clamps it and calls
 * setLocation.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.MouseInputAdapter;

public class ModalInternalFrame extends JInternalFrame
{
     /**
      * Package-visible because ModalPaletteListener adds, shows, hides and removes it; it stays
      * null when the frame is built without a glass pane.
      */
     JPanel glassPanel;
     private final JDesktopPane desktop;

     public ModalInternalFrame(
          boolean createGlassPane,
          JDesktopPane d, 
          String title, 
          Icon titleIcon,
          boolean resizable,
          boolean maximizable)  
     {
          // The frame is always closable and never iconifiable; resizing and maximizing follow the
          // arguments.
          super(title, resizable, true, maximizable, false);
          setFrameIcon(titleIcon);
          desktop = d;
          
          if (createGlassPane)
          {
               glassPanel = new JPanel();  
               glassPanel.setOpaque(false);
               // An empty adapter still counts as a mouse listener, so Swing delivers clicks and
               // drags to this panel rather than to what lies beneath it. The same instance goes
               // to the listener so it can be unregistered on close.
               MouseInputAdapter adapter = new MouseInputAdapter() {};
               glassPanel.addMouseListener(adapter);
               glassPanel.addMouseMotionListener(adapter);
               this.addInternalFrameListener(new ModalPaletteListener(this, d, adapter));
               glassPanel.add(this);  
               Dimension size = d.getSize();
               glassPanel.setSize(size);  
          }
          else
          {
               this.addInternalFrameListener(new ModalLayerListener(this, d));
          }         
     }
     
     public final void centerOver(Component parent)
     {
          if (parent == null) return;
          try
          {
               // getLocationOnScreen throws IllegalComponentStateException when a component is not
               // showing; the catch below then prints the trace and leaves the frame where it was.
               // Example: parent at screen (300,200), desktop at (100,50), parent 400x300, frame
               // 200x100 gives (300-100+100, 200-50+100) = (300,250).
               Point loc = parent.getLocationOnScreen();
               Point desktopPos = desktop.getLocationOnScreen();
               Dimension size = parent.getSize(); 
               Point newPos = 
                    new Point(
                         loc.x - desktopPos.x + ((size.width - (int)this.getSize().width) / 2),
                         loc.y - desktopPos.y + ((size.height - (int)this.getSize().height) / 2));
                keepInDesktop(newPos);
          }
          catch (IllegalComponentStateException ex)
          {
               ex.printStackTrace();
          }
     }
     
     public final void placeLeftOf(Component parent)
     {     
          try
          {
               Point loc = parent.getLocationOnScreen();
               Point desktopPos = desktop.getLocationOnScreen();
               Dimension size = parent.getSize(); 
               Point newPos = 
                    new Point(
                         loc.x - desktopPos.x - (int)this.getSize().width,
                         loc.y - desktopPos.y + ((size.height - (int)this.getSize().height) / 2));
                keepInDesktop(newPos);
          }
          catch (IllegalComponentStateException ex)
          {
               ex.printStackTrace();
          }
     }
     
     public final void keepInDesktop(Point newPos)
     {
          // With a null argument the frame's current location is re-clamped, which fits the frame
          // back inside the desktop after the desktop changes size.
          if (newPos == null)
          {
               newPos = this.getLocation();
          }  
          if (newPos.x < 0)  
          {
               newPos.x = 0;
          }
          // The right edge is checked after the left edge, so a frame wider than the desktop ends
          // up with a negative x. Example: desktop 800 wide, frame 300, x 600 becomes 500; a frame
          // 900 wide gets -100. The caller's Point is changed in place.
          if (newPos.x + (int)this.getSize().width > desktop.getSize().width)
          {
               newPos.x = desktop.getSize().width - (int)this.getSize().width;
          }
          if (newPos.y < 0)  
          {
               newPos.y = 0;
          }  
          
          if (newPos.y + (int)this.getSize().height > desktop.getSize().height)
          {
               newPos.y = desktop.getSize().height - (int)this.getSize().height;
          } 
          this.setLocation(newPos);
     }
                    
     public void onFrameClosing(InternalFrameEvent e)
     {
          // dispose makes JInternalFrame fire INTERNAL_FRAME_CLOSED, which runs the listener's
          // internalFrameClosed cleanup.
          this.setVisible(false);
          this.dispose();
     }
}
