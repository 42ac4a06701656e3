package com.dorviza.pilotviewer;

import java.net.URI;

 /** A viewer that displays one or more URIs.
  */
public interface PV_IViewer {	
	/** View these URIs. The way this is done is left up to the implementation of the viewer.
	 * @param uris
	 * @param isAsynchronous  View is being viewed asynchronously.
	 */
	void ViewURL(URI[] uris, boolean isAsynchronous);
	
	/** View these URIs. wasViewed is an array that can be used by the implementation to remember which file was previously viewed.
	 * @param uris
	 * @param wasViewed
	 */
	void ViewURL(URI[] uris, boolean[] wasViewed);
	
	/**
	 * Gives the viewer the shared services, such as URL selection and info dialogs.
	 */
	void SetViewerSupport(PV_IViewerSupport viewerSupport);
	
	/**
	 * Name of the user the viewer acts for.
	 */
	void SetUser(String User);
	
	/** Set the names of the units that the viewer is to use. 
	 * @param units  e.g. Metric
	 * @param unitsPlural plural unit names
	 * @param unitAbbreviations e.g. {"cm","in"}
	 * @param decimalsPrecision is the default number of decimals to show 
	 */
	void SetUnits(String units, String unitsPlural, String unitAbbreviations, int decimalsPrecision);
	
	/** Start the viewer. */
	boolean Start();
	
	/** Stop the viewer. */
	void Stop();
	
	/** Set whether the UI components (info, list and main display) are within one physical window. */
	void SetInternalFrame(boolean b);
}
