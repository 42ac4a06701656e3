package com.valvonex.bitmapview.client;

import com.dorviza.pilotviewer.PV_IPilotSupport;
import com.dorviza.pilotviewer.PV_IViewer;
import com.dorviza.pilotviewer.PV_IViewerSupport;

import com.valvonex.core.Log;

import java.awt.Container;

import javax.swing.LookAndFeel;
import com.valvonex.core.JavaVersion;
import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Support for integrating with a Pilot viewer host.
 * Contains the factory method implemented for the PV_IPilotSupport interface
 * and the static resources shared by all instances of this plugin.
 * Each independent viewer is handled by a ScopePilotViewer.ScopeViewerInstance.
 */
public class ScopePilotViewer implements PV_IPilotSupport{

    /** UpdateListener interface to the host application, shared by all instances of this plugin */
	public static PV_IViewerSupport viewerSupport = null;
	
	/** A single saved look and feel should work for all instances of this plugin */
	public static LookAndFeel savedLookAndFeel = null;
	
	/** Creates a viewer instance inside the given container */
	@Override
	public PV_IViewer MakeViewer(Container parent) {
		Log.log("PV_IViewer::MakeViewer()");
        return new ScopeViewerInstance(this, parent);
    }

/**
 * One instance per MakeViewer call; it owns its applet, frame and window listener, while
 * viewerSupport and savedLookAndFeel are shared by all instances.
 */
public static class ScopeViewerInstance implements PV_IViewer{
	/** The viewer applet hosted by this instance */
	final MainApplet applet = new MainApplet();

	private Container parentContainer = null;
	private String userName = null;
	
	/** true if the applet is to be used like a Swing internal frame */
	private boolean internalFrame = false;
	
	private boolean started = false;
	/** the window containing the applet */
	private JFrame frame = null;
	private WindowListener frameListener = null;
	
	/** Dimension unit names (as specified by the API) */
	private static String mmUnit = "mm";
	private static String inchUnit = "inch";
	private static String milUnit = "mil";	// thousandth of an inch
	private static String cmUnit = "cm";
	private static String pointUnit = "point";
	/** Resolution and screen ruling unit names (as specified by the API) */
	private static String ppcmUnit = "ppcm";
	private static String ppiUnit = "ppi";
	private static String ppmmUnit = "ppmm";
	private static String lpcmUnit = "lpcm";
	private static String lpiUnit = "lpi";
	private static String lpmmUnit = "lpmm";
	
	private ScopePilotViewer viewer;
	
	public ScopeViewerInstance(ScopePilotViewer scopePilotViewer, Container parent) {
		this.parentContainer = parent;
		// make sure logging is enabled for Pilot Viewer
		Log.setEnabled(true);
    }
	
	/**
	 * Forwards to the multiple-option method
	 * @param urls the URIs to open
	 * @param fromStoreNOTUSED passed on as the first option
	 */
	@Override
	public void ViewURL(URI[] urls, boolean fromStoreNOTUSED) {
		boolean options[] = {fromStoreNOTUSED};
		ViewURL(urls, options);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void ViewURL(URI[] urls, boolean[] options) {
		boolean fromStore = (options != null && options.length > 0 && options[0]);
		
		// queueJobs: inverse of the second option, null when it is absent
		Boolean queueJobs = (options != null && options.length > 1 ? !options[1] : null);

		Log.log("PV_IViewer::ViewURL()");
        // If Start fails the URLs are dropped; started stays false, so the next call tries Start
        // again.
        if (!started){
        	// Start on the first invocation if Start() was not called before
        	Log.log("PV_IViewer::ViewURL() not started");
        	if (!Start()) {
        		Log.log("PV_IViewer::ViewURL() Start failed; will exit");
        		return;
        	}        		
        }
    	// A null or empty array still starts the viewer but opens nothing.
    	if (urls != null && urls.length > 0){
    		Vector <URI> uriVector;
    		uriVector = new Vector <URI> (urls.length);
    		for (int i = 0; i < urls.length; i++){
    			Log.log("uris[" + i + "]: " + urls[i]);
    			uriVector.add(urls[i]);
    		}
    		applet.openFiles(uriVector, internalFrame, fromStore, queueJobs);
    	}
    }
	
	/**
	 * Open the applet
	 * @return a boolean indicating that the applet was started successfully
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean Start() {
		// SetViewerSupport must have been called first; with a null viewerSupport the
		// authorization lookup throws and Start returns false.
		Log.log("PV_IViewer::Start()");

		try {
			SplashThread splash = null;
			
			if (Log.enabled)
			Log.log("user.dir: " + System.getProperty("user.dir"));

			if (Log.enabled)
			Log.log("user.name: " + System.getProperty("user.name"));
			
			if (Log.enabled)
			Log.log("java.library.path: " + System.getProperty("java.library.path"));
			
			String applicationName = System.getProperty("java.class.path");
			if (Log.enabled)
			Log.log("java.class.path: " + applicationName);
			
			if (this.userName != null) {
				applet.userName = userName;
			}
			if (applet.userName == null || applet.userName.length() == 0) {
				this.userName = HostList.currentUserName();
			}
			applet.userName = this.userName;
			
			// Derive the installation directory from the class path
			{
		    	// Takes everything before the last path separator; e.g. on Unix
		    	// "lib/a.jar:viewer.jar" gives "lib/a.jar", and a single entry is kept whole.
		    	int lastSeparator = applicationName.lastIndexOf(File.pathSeparatorChar);
		    	if (lastSeparator > 0)
		    		applet.installDir = applicationName.substring(0, lastSeparator);
		    	else
		    		applet.installDir = applicationName;
			}
			
			// Strip the jar file name from the install folder
			if (applet.installDir.toLowerCase().endsWith(".jar")){
		    	// Example: "/opt/viewer/viewer.jar" becomes "/opt/viewer". The index comes from
		    	// the whole class path, so the length check keeps substring in range.
		    	int lastSeparator = applicationName.lastIndexOf(File.separatorChar);
				if (Log.enabled)
				Log.log("applet.startup: " + applet.installDir);
		    	if (lastSeparator > 0 && lastSeparator < applet.installDir.length())
		    		applet.installDir = applet.installDir.substring(0, lastSeparator);
			}
			
		    MainApplet.runningAsApplication = true;
		    applet.standalone = false;
		    applet.bsEdition = true;

		    // Check system property for another edition
		    {
		    	String property = System.getProperty("viewer.variant");
			    // Any other value, or no property, keeps the default edition flags set above.
			    if ("hp".equalsIgnoreCase(property)) {
			    	applet.limitedEdition = true;
				} else if ("esko".equalsIgnoreCase(property)) {
					applet.trialEdition = true;
				}
		    }
		    
			// Limit network retries
			NetworkUtil.limitRetries(1);
			
	    	applet.language = Locale.getDefault().getLanguage();
			// The language is validated before the bundle load, which reads applet.language.
			applet.validateLanguage(true, true);
			Messages.loadBundle(applet.language, "BitmapViewer", null, false);

			if (ScopePilotViewer.viewerSupport.getAuthorizationHeader() != null) {
				if (applet.options == null) {
					applet.options = new HashMap<String, String>();
				}
				
				// Send the authorization header as an options header;
				// a "name:value" header supplies its own header name
				String[] parts;
				// Example: "Authorization: Bearer x" gives key "Authorization" and value "Bearer
				// x"; a value without exactly one colon is sent whole under the default key.
				String key = "AutomationEngine-Session";
				String value = ScopePilotViewer.viewerSupport.getAuthorizationHeader();
				if ((parts = value.split(":")).length == 2
						&& parts[0].trim().length() > 0 && parts[1].trim().length() > 0) {
					key = parts[0].trim();
					value = parts[1].trim();
				}
				applet.options.put(key, value);
			}
			
			// If applet.host does not include protocol, assume http://
			applet.protocol = "http";
			
			
	        if (ScopePilotViewer.viewerSupport != null) {
	        	String serverAddress = ScopePilotViewer.viewerSupport.GetViewerBeanAddress();
	        	Log.log("PV_IViewer::Start() GetViewerBeanAddress returned " + serverAddress);
	        	
	        	applet.host = ScopePilotViewer.viewerSupport.GetViewerBeanAddress();
		        
				// An explicit port wins, then the scheme's default port; the host keeps only the
				// host name, so any path in the address is dropped. A malformed URL fails Start.
				if (applet.host.startsWith("http://") || applet.host.startsWith("https://")) {
					try {
						URL url = new URL(applet.host);
						applet.protocol = url.getProtocol();
						applet.port = url.getPort();
						if (applet.port == -1) {
							applet.port = url.getDefaultPort();
							if (applet.port == -1) {
								if (applet.host.startsWith("http://")) {
									applet.port = 80;
								} else {
									applet.port = 437;
								}
							}
						}
						applet.host = url.getHost();
					} catch (MalformedURLException e) {
						Log.log("PV_IViewer::Start() could not interpret as URL: " + applet.host);
						return false;
					}
				} else {
			        // Support for applet.host which is formatted as host:port
					int colon = -1;
					// Example: "srv:8080" gives host "srv" and port 8080. The colon must follow at
					// least two characters and precede at least one; a non-numeric port leaves the
					// host unchanged.
					if ((colon = applet.host.indexOf(":")) > 1
							&& colon < applet.host.length() - 1) {
						String hostPart = applet.host.substring(0, colon);
						String strPort = applet.host.substring(colon + 1);
						try {
							int port = Integer.parseInt(strPort);
							applet.host = hostPart;
							applet.port = port;
						} catch (NumberFormatException nfe) {
							Log.log("PV_IViewer::Start() could not interpret as port number: " + strPort);
						}
					}
				}
			}
		        
	        boolean forceConnect = false;
	        boolean useProxy = false;

			// This first connect uses the host from viewerSupport and fails before any frame or
			// splash exists.
			if (!connect(false, false)) {
				Log.log("PV_IViewer::Start() connect failed!");
				return false;
			}
			Log.log("PV_IViewer::Start() connect succeeded!");

			// Save the current look and feel; it is restored in the finally block
			ScopePilotViewer.savedLookAndFeel = UIManager.getLookAndFeel();
			try {
				// A null parent gets its own frame, disposed on close; otherwise the parent must
				// lie inside a JFrame, or the cast throws and Start returns false.
				if (parentContainer == null) {
					Log.log("Creating new frame; parent=null");
					frame = new JFrame();
					frame.getContentPane().add(applet, BorderLayout.CENTER);
					frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				} else {
					Log.log("Using existing frame: " + parentContainer);
					// Loop until either this parameter is, or a parent is, a JFrame
					Container container = parentContainer;
					Container parent = container;
					while (!(container instanceof JFrame) 
						&& (parent = container.getParent()) != null) {
						container = parent;
					}
					frame = (JFrame) container;
					parentContainer.add(applet);
				}
				frame.setTitle(com.valvonex.core.Messages.format(
						applet.limitedEdition ? "MainTitleIndigoViewer" : 
							applet.trialEdition ? "MainTitleDFEGen" : "MainTitle",
						new Object[] {MainApplet.getBuildNumber(), JavaVersion.version}));
				frame.setIconImage(applet.getIcon(false).getImage());
				applet.parentFrame = frame;
				
				applet.userName = "Pilot-" + userName;
				
				// Show splash page; begin() must be balanced by a call to end()
				String splashBitmap = 
					applet.limitedEdition ? "splashhpssinnew.png" : 
						applet.trialEdition ? "splashdfegen.png" : "splashbs.png";
				
				Log.log("Showing splash");
				splash = new SplashThread(applet, frame, splashBitmap);
				// The finally block ends the splash on every exit, including the early returns
				// below.
				splash.begin();
				Thread.yield();

				applet.initialize();
				if (applet.mainPanel == null)
					return false;
				
				PreferenceStore settings = applet.settings;

				// Read connect settings (66: connect mode, 67: stored host)
				int connectMode = settings.getOrPutInt(66, 0);
				switch (connectMode) {
					case 2:
						forceConnect = true;
						useProxy = true;
					case 1:
						applet.host = settings.getStringSetting(67, applet.host);
						break;
					default:
						break;
				}
				
				// Settings are written to disk only when the host differs from the viewerSupport
				// address, ignoring case; the live server connection is then pointed at the new
				// host.
				if (connectMode != 0){
					if (!connect(forceConnect, useProxy)) {
						Log.log("PV_IViewer::Start() 2nd connect failed!");
						return false;
					}
					
					// Store new URL in the preferences
					settings.setStringSetting(67, applet.host);
					if (!applet.host.equalsIgnoreCase(ScopePilotViewer.viewerSupport.GetViewerBeanAddress())){
						settings.saveSettings();
						applet.host = applet.host;
						if (applet.mainPanel != null && applet.mainPanel.session != null && applet.mainPanel.session.server != null && applet.mainPanel.session.server instanceof ServerConnection) {
							ServerConnection serverConnection = (ServerConnection) applet.mainPanel.session.server;
							serverConnection.setHost(applet.host);
						}
						Log.log("PV_IViewer::Start() host switched to " + applet.host);
					}
				}

		        if (ScopePilotViewer.viewerSupport != null) {
		        	// Query for the user setting for deep zooming
		        	Object userSetting = null;
		        	// A non-null property must be a Boolean, or the cast throws and Start fails.
		        	// NoSuchMethodError means the host lacks getProperty, so the default applies.
		        	// The two queries below follow the same pattern.
		        	try {
		        		if ((userSetting = ScopePilotViewer.viewerSupport.getProperty("DeepZoomEnabled")) != null) {
		        			settings.showStatus = (Boolean) userSetting;
		        		}
		        	} catch (NoSuchMethodError e) {
		        		Log.log("Unable to get user deep zoom property because " + e.getMessage());
		        		settings.showStatus = true;
		        		Log.log("Deep zoom enabled for backward compatibility");
				    }
		        }

		        if (ScopePilotViewer.viewerSupport != null) {
		        	// Query for the server setting for anti aliasing
		        	Object serverSetting = null;
		        	try {
				        if ((serverSetting = ScopePilotViewer.viewerSupport.getProperty("AntiAliasing")) != null) {
				        	settings.autoRefresh = (Boolean) serverSetting;
				        }
		        	} catch (NoSuchMethodError e) {
		        		Log.log("Unable to get server anti aliasing property because " + e.getMessage());
		        		settings.autoRefresh = true;
		        		Log.log("Anti Aliasing enabled for backward compatibility");
				    }
		        	
		        }
		        
		        if (ScopePilotViewer.viewerSupport != null) {
		        	// Query for the server setting for merge seps
		        	Object serverSetting = null;
		        	try {
				        if ((serverSetting = ScopePilotViewer.viewerSupport.getProperty("MergeSeps")) != null){
				        	settings.readOnly = (Boolean) serverSetting;
				        }
		        	} catch (NoSuchMethodError e) {
		        		Log.log("Unable to get server merge seps property because " + e.getMessage());
		        		settings.readOnly = false;
		        		Log.log("Merge seps disabled for backward compatibility");
				    }
		        }
				
		        // Really show the frame when we get here
		        if (Log.enabled)
		        Log.log("Frame user settings size: " + settings.getWindowSize() + "; maximized: " + settings.isMaximized());

				frame.setSize(settings.getWindowSize());
				// Centering the frame on the screen
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				if (Log.enabled)
				Log.log("Screen size: " + screenSize);
				// Example: a 1920x1080 screen and a 1200x800 frame give location (360, 140); a
				// frame larger than the screen gets negative coordinates.
				frame.setLocation((screenSize.width - frame.getSize().width) / 2,
					(screenSize.height - frame.getSize().height) / 2);
				
				if (settings.isMaximized()) {
					frame.setExtendedState(
							frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
				} else {
					// clear the maximized bits
					frame.setExtendedState(
							frame.getExtendedState() & 0xf9);
				}
				
				// Kept in a field so Stop can remove the listener before disposing the frame.
				frameListener = new ViewerWindowListener(this);
				frame.addWindowListener(frameListener);
				
		        // Shown only after size, position and extended state are set.
		        frame.setVisible(true);
		        
		        if (Log.enabled)
		        Log.log("Frame size: " + frame.getSize() + "; position: " + frame.getLocation()
		        		+ "; maximized=" + ((frame.getExtendedState() | Frame.MAXIMIZED_BOTH) != 0));
	    	} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Exception: " + e.getMessage());
				return false;
			} finally {
				// Runs on every exit from the try, including the early returns with false.
				if (splash != null)
					splash.end();
				
		        try {
					UIManager.setLookAndFeel(ScopePilotViewer.savedLookAndFeel);
				} catch (Exception e) {
		    		e.printStackTrace();
					System.out.println("Exception: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			this.started = false;
			e.printStackTrace();
			System.out.println("Exception: " + e.getMessage());
			return false;
		}
		
		// started becomes true only here, so every failure leaves the instance restartable from
		// ViewURL.
		this.started = true;
		return true;
	}

	/**
     * Dispose of resources associated with this instance.
     */
	@Override
    public void Stop() {
    	Log.log("PV_IViewer::Stop()");
		// Only a started instance is torn down, so repeated Stop calls are harmless. The frame is
		// disposed even when it is the enclosing JFrame found in the parent chain.
		if (started){
			started = false;
    		applet.stop();
    		applet.destroy();
	        if (frame != null){
		        if (frameListener != null){
		        	frame.removeWindowListener(frameListener);
		        	frameListener = null;
		        }
	        	frame.dispose();
	        	frame = null;
	        }
		}
    }

	
	/**
	 * Set the callback interface to the host application, shared by all instances.
	 */
	@Override
	public void SetViewerSupport(PV_IViewerSupport support) {
		Log.log("PV_IViewer::SetViewerSupport()");
		// The field is static, so the last call wins for all instances.
		ScopePilotViewer.viewerSupport = support;
	}

	/**
	 * Set the user name of this "applet".
	 */
	@Override
	public void SetUser(String name){
		Log.log("PV_IViewer::SetUser()");
        this.userName = name;
	}
	
	/**
	 * Set the units to use.
	 */
	@Override
	public void SetUnits(String dimensionUnit, String resolutionUnit, String rulingUnit, int tolerance){
		Log.log("PV_IViewer::SetUnits()");
		
		// Units are ignored until settings exist, which needs a successful Start. Matching is
		// case-sensitive; unknown units are only logged.
		if (applet.settings == null || applet.settings.sync == null)
			return;
		
		if (dimensionUnit != null) {
			if (dimensionUnit.equals(mmUnit)) {
				// Dimension indices: point 0, mm 1, cm 2, inch 3; mil falls back to mm.
				applet.settings.sync.setUnitIndex(1);
			} else if (dimensionUnit.equals(inchUnit)) {
				applet.settings.sync.setUnitIndex(3);
			} else if (dimensionUnit.equals(milUnit)) {
				// mil is not supported; use mm
				applet.settings.sync.setUnitIndex(1);
			} else if (dimensionUnit.equals(cmUnit)) {
				applet.settings.sync.setUnitIndex(2);
			} else if (dimensionUnit.equals(pointUnit)) {
				applet.settings.sync.setUnitIndex(0);
			} else {
				Log.log("Unsupported dimension unit: " + dimensionUnit);
			}
		}
		
		if (resolutionUnit != null) {
			if (resolutionUnit.equals(ppmmUnit)) {
				// Resolution and ruling indices follow the same order: per mm 1, per cm 2, per
				// inch 3.
				applet.settings.sync.setResolutionIndex(1);
			} else if (resolutionUnit.equals(ppiUnit)) {
				applet.settings.sync.setResolutionIndex(3);
			} else if (resolutionUnit.equals(ppcmUnit)) {
				applet.settings.sync.setResolutionIndex(2);
			} else {
				Log.log("Unsupported resoulution unit: " + resolutionUnit);
			}
		}
		
		if (rulingUnit != null) {
			if (rulingUnit.equals(lpmmUnit)) {
				applet.settings.sync.setScreenIndex(1);
			} else if (rulingUnit.equals(lpiUnit)) {
				applet.settings.sync.setScreenIndex(3);
			} else if (rulingUnit.equals(lpcmUnit)) {
				applet.settings.sync.setScreenIndex(2);
			} else {
				Log.log("Unsupported screen ruling unit: " + rulingUnit);
			}
		}
	}
	
	/**
	 * @param iFrame a boolean to make the applet behave as an internal frame
	 */
	@Override
	public void SetInternalFrame(boolean iFrame) {
		Log.log("PV_IViewer::SetInternalFrame()");
		// Read when ViewURL opens files, so a change affects only later opens.
		internalFrame = iFrame;
	}
	
	/**
	 * Connect the applet to the server
	 * @param forceConnect whether to force the connection
	 * @param useProxy whether to connect through a proxy
	 * @return true if successful
	 */
	private boolean connect(boolean forceConnect, boolean useProxy) {
		return MainApplet.connectWithProxyFallback(applet, forceConnect, useProxy);
	}
}
}
