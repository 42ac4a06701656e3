package com.dorviza.pilotviewer;

import java.awt.Window;
import java.net.URI;
import java.util.Observer;

import javax.swing.JDialog;

/**
 * The definition of the interface that containers can implement to provide
 * specialized services for the Pilot and ScopeViewers.
 */
public interface PV_IViewerSupport {

	/**
	 * Property name for getProperty. The viewer casts any non-null answer to Boolean, so an
	 * implementation must return a Boolean or null; any other type makes Start return false. Null
	 * leaves the viewer's current setting as it is. If the container class has no getProperty at
	 * run time (NoSuchMethodError), the viewer turns deep zoom on.
	 */
	public static final String DEEP_ZOOM_ENABLED = "DeepZoomEnabled";
	/**
	 * Property name for anti aliasing. The same Boolean-or-null rule applies. When getProperty is
	 * missing at run time, the viewer turns anti aliasing on.
	 */
	public static final String ANTI_ALIASING = "AntiAliasing";
	/**
	 * Property name for merging separations. The same Boolean-or-null rule applies. Unlike the
	 * other two, the fallback when getProperty is missing at run time is off, so separations stay
	 * apart.
	 */
	public static final String MERGE_SEPS = "MergeSeps";

	/**
	 * Create a dialog component that gets the user's image selection.
	 * <p>
	 * @param parent The parent window of the image selector, e.g. the
	 *               main window of the application.
	 * <p>
	 * @return The interface to the image selector dialog. null may be
	 *         returned if that service is not supported.
	 * <p>
	 * @see PV_IURLSelector
	 */
	public PV_IURLSelector MakeURLSelector (Window parent);

	/**
	 * Get an address of another pilot viewer bean connected to the host.
	 * <p>
	 * @return Address of viewer
	 */
	String GetViewerBeanAddress (); 

	/**
	 * getProperty.
     * The following property values are supported:
     *   - DeepZoomEnabled: Returns true if deep zoom is enabled in the server user
     *                      settings feature.
     *   - AntiAliasing: Returns true if anti aliasing is enabled in the server user
     *                   settings feature.
     *   - MergeSeps: Returns true if seperations should be merged in the server user
     *                settings feature.
	 * <p>
	 * @param property The name of the property, see the allowed values above.
	 * @return The value of the property.
	 */
	public Object getProperty (String property);

	/**
	 * Create a dialog that shows the information of a single media.
	 * <p>
	 * To show a single media information dialog or a dialog that shows information
	 * of multiple media is something that the host application may wish to control,
	 * e.g. the media information is gathered externally by some kind of background
	 * process.
	 * <p>
	 * @param parent The parent window of the info dialog, e.g. the main window of the
	 *               application. Null is allowed.
	 * <p>
	 * @param uri The URL whose info should be requested from the server.
	 * <p>
	 * @return The info dialog, which may rather be a frame than a dialog. The dialog
	 *         must get disposed by the caller when ready.
	 */
	public JDialog ShowInfoDialog (Window parent, URI uri);

	/**
	 * Create a dialog that shows the information of multiple media.
	 * <p>
	 * To show a single media information dialog or a dialog that shows information
	 * of multiple media is something that the host application may wish to control,
	 * e.g. the media information is gathered externally by some kind of background
	 * process.
	 * <p>
	 * @param parent The parent window of the info dialog, e.g. the main window of the
	 *               application. Null is allowed.
	 * <p>
	 * @param uris An array of URLs whose info should be requested from the server.
	 *             The server call happens within the dialog.
	 * <p>
	 * @return The info dialog, which may rather be a frame than a dialog. The dialog
	 *         must get disposed by the caller when ready.
     */
	public JDialog ShowInfoDialog (Window parent, URI[] uris);

	/**
	 * Create a dialog that shows the information of multiple media as a summary.
	 * <p>
	 * To show a single media information dialog or a dialog that shows information
	 * of multiple media is something that the host application may wish to control,
	 * e.g. the media information is gathered externally by some kind of background
	 * process.
	 * <p>
	 * @param parent The parent window of the info dialog, e.g. the main window of the
	 *               application. Null is allowed.
	 * <p>
	 * @param uris An array of URLs whose info should be requested from the server.
	 *             The server call happens within the dialog.
	 * <p>
	 * @return The info dialog, which may rather be a frame than a dialog. The dialog
	 *         must get disposed by the caller when ready.
     */
	public JDialog ShowInfoSummaryDialog (Window parent, URI[] uris);

	/**
	 * Get the defaults units to be used in the viewer. This information must be
	 * provided by the application. The order of the units is as follows:
	 *   index 0: dimension unit ('mm', 'inch', 'point', or other unsupported value)
	 *   index 1: resolution unit ('ppmm', 'ppi')
	 *   index 2: screen ruling unit ('lpmm', 'lpcm', 'lpi')
	 * <p>
	 * @return An array of String objects of length 3 that in that order represent
	 *         the currently active application units that the Pilot or ScopeViewer
	 *         should use to show their units and factors. Any additional information
	 *         is ignored.
	 */
	public Object[] GetUnits();

	/**
	 * Verify a given array of remote URIs for viewing. The implementation calls a
	 * certain verification method on the server and lets check what the server
	 * responds in a way that is visible to the user.
	 * <p>
	 * @param uris URIs remote data files.
	 * <p>
	 * @param observer The Java observer that should get called with the list of
	 *                 verified URIs (not just their file names).
	 * <p>
	 * @return the uris array with all invalid files replaced by null.
	 * <p>
	 * @see java.util.Observer
	 */
	public URI[] VerifyForViewing (URI[] uris, Observer observer);

	/**
	 * Create the default error reporter.
	 * <p>
	 * @param  parent (may be null)
	 * @return The Observer that displays simple errors (minor exceptions).
	 * 
	 */
	public Observer CreateDefaultErrorReporter(Window parent);
}
