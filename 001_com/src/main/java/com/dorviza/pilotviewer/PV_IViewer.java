package com.dorviza.pilotviewer;

import java.net.URI;

/**
 * The interface of the Pilot and ScopeViewer CM3 plugin.
 */
public interface PV_IViewer {

	/**
	 * ViewURL.
	 * 
	 * @param  uris        The list of images to view as URIs. The resources
	 *                     may refer to remote data, e.g. to a web server, or
	 *                     be located on local drives.
	 * @param  reuseFrame  Reuse existing frame (if possible) or not.
	 */
	void ViewURL (URI[] uris, boolean reuseFrame);

	/**
	 * Set the Viewer support properties and methods, the services that the container
	 * (application, plugin, applet) can offer to the Pilot and ScopeViewer for the
	 * implementation of specialized functionality.
	 * 
	 * @param  support  The PilotGateKeeper provided support object.
	 * @see    PV_IPilotSupport
	 */
	void SetViewerSupport (PV_IViewerSupport support);

	/**
	 * Set the user name.
	 * 
	 * @param  user  string with the user name.
	 */
	void SetUser (String user);

	/**
	 * Set the dimension units (document scale), resolution units (device
	 * scale), and screen ruling units (dimension). Accepted values are as
	 * follows:
	 * 'mm':    dimension unit millimeter
	 * 'inch':  dimension unit inch
	 * 'mil':   dimension unit tousands of an inch
	 * 'cm':    dimension unit centimeter
	 * 'point': dimension unit point (see PDF)
	 * 'ppmm':  resolution unit pixels per millimeter
	 * 'ppcm':  resolution unit pixels per centimeter
	 * 'ppi':   resolution unit pixels per inch (DPI)
	 * 'lpmm':  ruling unit lines per millimeter
	 * 'lpcm':  ruling unit lines per centimeter
	 * 'lpi':   ruling unit lines per inch
	 * <p>
	 * @param dimensionUnit  The unit of the document scale.
	 * @param resolutionUnit The unit of the screen resolution.
	 * @param screenRulingUnit The unit of the screen ruling.
	 * @param screenRulingValue The value of the screen ruling.
	 */
	void SetUnits (String dimensionUnit, String resolutionUnit, String screenRulingUnit, int screenRulingValue);

	/**
	 * Start the PilotViewer.
	 */
	boolean Start();

	/**
	 * Stop the PilotViewer.
	 */
	void Stop();

	/**
	 * SetInternalFrame
	 * <p>
	 * @param frame a boolean value that determines whether the viewer is shown in its own frame or 
	 * as an internal frame of the user interface.
	 */
	void SetInternalFrame (boolean frame);
}
