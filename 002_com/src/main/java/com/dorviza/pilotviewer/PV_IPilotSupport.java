package com.dorviza.pilotviewer;

import java.awt.Container;

/** Interface that allows the viewer deployment to specify a viewer instance that
 * meets their requirements.
 */
public interface PV_IPilotSupport {	
	/** @param parentWindow the container that holds the viewer
	 * @return the viewer
	 */
	PV_IViewer MakeViewer(Container parentWindow);
}
