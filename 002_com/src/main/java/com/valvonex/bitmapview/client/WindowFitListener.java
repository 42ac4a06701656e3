/*
 * Hosts panels in an AnnotationFrame. A change notice grows the frame to at least the panel's
 * minimum size in each dimension and packs it. Removing a panel hides and disposes the frame.
 * Static checks read the os.name and os.version system properties.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;

import javax.swing.JPanel;

/** Ensures the minimum window size by recalculating the minimum size of the
  * left hand list. **/
public class WindowFitListener implements PanelHost {

  private AnnotationFrame frame;

	WindowFitListener(AnnotationFrame frame) {
    this.frame = frame;
  }

	@Override
	public final void notifyChanged(JPanel panel) {
	  // Example: a 300x200 frame with a 400x150 panel minimum is set to 400x200, then packed.
	  if (frame.getSize().width < panel.getMinimumSize().width
      || frame.getSize().height < panel.getMinimumSize().height) {
	    frame.setSize(new Dimension
        (Math.max(frame.getSize().width, panel.getMinimumSize().width),
        Math.max(frame.getSize().height, panel.getMinimumSize().height)));
      frame.pack();
    }
  }
	
	@Override
	public final void removePanel(JPanel panel) {
		frame.setVisible(false);
		frame.dispose();
	}
	
public WindowFitListener() {
  }

	static void init()
	{
	}
	
	private static boolean isMacOs() {
    String os = System.getProperty("os.name");
    return os.startsWith("Mac OS X");
  }

  private static boolean isMacOsXAtLeast106() {
    System.getProperty("os.name");
    if (!System.getProperty("os.name").startsWith("Mac OS X")) {
      return false;
    }
    // With os.version 10.6.8 the parts are 10, 6 and 8, so the check passes. 10.5 fails, as do a
    // major part other than 10, a missing minor part and a non-numeric minor part.
    String[] split = System.getProperty("os.version").split("\\.");
    if (!split[0].equals("10")) {
      return false;
    }
    if (split.length < 2)
    {
      return false;
    }
    try {
      int version = Integer.parseInt(split[1]);
      return version >= 6;
    }
    catch (NumberFormatException ex) {
      return false;
    }
  }


}
