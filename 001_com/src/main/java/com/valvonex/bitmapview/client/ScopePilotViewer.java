/*
 * Hands each host container its own new viewer instance; the two static fields, shared by every
 * instance, hold the support object from SetViewerSupport and the look and feel saved in Start.
 */
package com.valvonex.bitmapview.client;

import com.dorviza.pilotviewer.PV_IPilotSupport;
import com.dorviza.pilotviewer.PV_IViewer;
import com.dorviza.pilotviewer.PV_IViewerSupport;
import com.valvonex.libndy.l;

import java.awt.Container;

import javax.swing.LookAndFeel;

public class ScopePilotViewer implements PV_IPilotSupport {

    public static PV_IViewerSupport viewerSupport = null;
    public static LookAndFeel lookAndFeel = null;

	public PV_IViewer MakeViewer (Container parentComponent) {
		l.b ("PV_IViewer::MakeViewer()");
		return new ScopePilotViewer$ScopeViewerInstance (this, parentComponent);
	}
}
