package com.dorviza.pilotviewer;

import java.awt.Window;
import java.net.URI;
import java.util.Observer;

import javax.swing.JDialog;

/** Services used both by the file picker
 * and by some or all viewers.
 */
public interface PV_IViewerSupport {
	/**
	 * Setting key names. getProperty returns an Object, so each caller must know the type stored
	 * under a key.
	 */
	public static final String DEEP_ZOOM_ENABLED = "DeepZoomEnabled";
	public static final String ANTI_ALIASING = "AntiAliasing";
	public static final String MERGE_SEPS = "MergeSeps";
	
	/** Create a URL selector. */
	PV_IURLSelector MakeURLSelector(Window parentWindow);

	/**
	 * Returned as a plain string, and the interface does not fix its form.
	 */
	String GetViewerBeanAddress();
	
	/** Get the application's authorization header. */
	String getAuthorizationHeader();
	
	/** Get a property value. */
	Object getProperty(String key);
	
	/** Get the view engine for the given document type extension. */
	String getViewEngine(String docTypeExtension);

	/** Whether comparing is supported. */
	boolean isCompareSupported();
	
	/** Show an info dialog for one URI. */
	JDialog ShowInfoDialog(Window parentWindow, URI fn);

	/** Show an info dialog for several URIs. */
	JDialog ShowInfoDialog(Window parentWindow, URI[] fn);
	
	/** Show a summary info dialog for several URIs. */
	JDialog ShowInfoSummaryDialog(Window parentWindow, URI[] fn);
	
	/** Measurement units. */
	Object[] GetUnits();

	/** Verify files for viewing. */
	URI[] VerifyForViewing(URI[] filenames, Observer menuInfo);
	
	/** Create the default error reporter. */
	Observer CreateDefaultErrorReporter(Window parentWindow);

}
