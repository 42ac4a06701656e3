package com.valvonex.bitmapview.client;

import com.dorviza.pilotviewer.PV_IPilotSupport;
import com.dorviza.pilotviewer.PV_IViewer;
import com.dorviza.pilotviewer.PV_IViewerSupport;

import com.valvonex.core.Log;

import java.awt.Container;

import javax.swing.LookAndFeel;

/**
 * Support for integrating with a Pilot viewer host.
 * Contains the factory method implemented for the PV_IPilotSupport interface
 * and the static resources shared by all instances of this plugin.
 * Each independent viewer is handled by a ScopePilotViewer$ScopeViewerInstance.
 */
public class ScopePilotViewer implements PV_IPilotSupport{

    /** Callback interface to the host application, shared by all instances of this plugin */
	public static PV_IViewerSupport viewerSupport = null;
	
	/** A single saved look and feel should work for all instances of this plugin */
	public static LookAndFeel savedLookAndFeel = null;
	
	/** Creates a viewer instance inside the given container */
	@Override
	public PV_IViewer MakeViewer(Container parent) {
		Log.log("PV_IViewer::MakeViewer()");
        return new ScopePilotViewer$ScopeViewerInstance(this, parent);
    }
}
