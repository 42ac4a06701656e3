package com.dorviza.pilotviewer;

import java.net.URI;

import javax.swing.JDialog;

/** A UI for selecting one or more files to pass to a viewer.
 */
public interface PV_IURLSelector {
	
	/** Get the selector's dialog. */
	JDialog GetDialog();
	
	/** Let the user select one or more file URIs for viewing.
	 * @return the selected URIs
	 */
	URI[] SelectURLs();
}
