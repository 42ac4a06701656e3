/*
 * Adapts the PV_IViewer calls onto one MainApplet. The host first sets user, support object and
 * units, then ViewURL hands URI lists to the applet, calling Start first if needed. Start derives
 * a startup directory from the class path, splits a host:port address taken from the support
 * object, connects, and places the applet in the host's JFrame or a new one. Depending on a stored
 * choice it may reconnect to another address, then copies three support properties into settings
 * and shows a sized, centered frame. The started flag gates ViewURL and Stop; after Stop, a later
 * ViewURL starts again.
 */
package com.valvonex.bitmapview.client;

import com.dorviza.pilotviewer.PV_IViewer;
import com.dorviza.pilotviewer.PV_IViewerSupport;
import com.valvonex.libndy.k;
import com.valvonex.libndy.l;
import com.valvonex.libndy.n;
import com.valvonex.libndy.u;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URI;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class ScopePilotViewer$ScopeViewerInstance implements PV_IViewer {

    /**
     * Created once in the constructor. Start configures and connects it, ViewURL feeds it, and
     * Stop stops and destroys it, so a restart after Stop reuses this same object.
     */
    final MainApplet applet;
    /**
     * Host container given to MakeViewer; when non-null, Start adds the applet to it and uses its
     * enclosing JFrame instead of creating one.
     */
    private Container parentContainer;
    /**
     * Set by SetUser and read only by Start, so a later SetUser changes nothing until the next
     * Start.
     */
    private String user;
    /**
     * Forwarded to the applet on each ViewURL call; Start does not read it.
     */
    private boolean internalFrame;
    /**
     * True only after Start completes its whole sequence; Stop clears it first, so a second Stop
     * does nothing.
     */
    private boolean started;
    private JFrame frame;
    /**
     * Kept so Stop can detach this same listener before disposing the frame.
     */
    private WindowListener windowListener;
    /**
     * These unit names match the ones SetUnits accepts, though SetUnits compares against string
     * literals of the same text.
     */
    public static final String UNIT_MM = "mm";
    public static final String UNIT_INCH = "inch";
    public static final String UNIT_MIL = "mil";
    public static final String UNIT_CM = "cm";
    public static final String UNIT_POINT = "point";
    public static final String RES_PPCM = "ppcm";
    public static final String RES_PPI = "ppi";
    public static final String RES_PPMM = "ppmm";
    public static final String RULING_LPCM = "lpcm";
    public static final String RULING_LPI = "lpi";
    public static final String RULING_LPMM = "lpmm";
    /**
     * The ScopePilotViewer whose MakeViewer created this instance.
     */
    final ScopePilotViewer outer;

    /**
     * Builds the applet eagerly but neither connects nor shows anything; that waits for Start.
     */
    public ScopePilotViewer$ScopeViewerInstance(ScopePilotViewer viewer, Container parent) {
        outer = viewer;

        applet = new MainApplet();
        parentContainer = null;
        user = null;
        internalFrame = false;
        started = false;
        frame = null;
        windowListener = null;
        parentContainer = parent;

        l.a(true);
    }

    /**
     * Starts lazily: if Start fails, the URIs are dropped. A null or empty array still triggers
     * Start but passes nothing on; otherwise entries, nulls included, are copied in order into a
     * Vector.
     */
    public void ViewURL(URI uris[], boolean reuseFrame) {
        l.b("PV_IViewer::ViewURL()");

        if (!started) {
            l.b("PV_IViewer::ViewURL() not started");
            if (!Start()) {
                l.b("PV_IViewer::ViewURL() Start failed; will exit");
                return;
            }
        }
        if (uris != null && uris.length > 0) {
            Vector vector = new Vector(uris.length);
            for (int i = 0; i < uris.length; i++) {
                l.b((new StringBuilder()).append("uris[").append(i).append("]: ").append(uris[i]).toString());
                vector.add(uris[i]);
            }

            // internalFrame holds the latest SetInternalFrame value, while reuseFrame comes with
            // each call.
            applet.a(vector, internalFrame, reuseFrame);
        }
    }

    /**
     * Returns true only when every step succeeds; any failure returns false with started still
     * false, so the next ViewURL tries Start again. SetUser and SetViewerSupport must come before
     * this call for their values to be used here.
     */
    public boolean Start() {
        l.b("PV_IViewer::Start()");

        try {
            if (l.a) {
                l.b((new StringBuilder()).append("user.dir: ").append(System.getProperty("user.dir")).toString());
            }
            if (l.a) {
                l.b((new StringBuilder()).append("user.name: ").append(System.getProperty("user.name")).toString());
            }
            if (l.a) {
                l.b((new StringBuilder()).append("java.library.path: ").append(System.getProperty("java.library.path")).toString());
            }
            String classPath = System.getProperty("java.class.path");
            if (l.a) {
                l.b((new StringBuilder()).append("java.class.path: ").append(classPath).toString());
            }
            // An explicit user overrides applet.m; only if applet.m is then null or empty is user
            // filled from aX.a(), and applet.m is set to user either way.
            if (user != null) {
                applet.m = user;
            }
            if (applet.m == null || applet.m.length() == 0) {
                user = aX.a();
            }
            applet.m = user;

            // Keeps everything before the last path separator. Example on a Unix-like system:
            // "/opt/v/a.jar:/opt/v/b.jar" gives "/opt/v/a.jar"; a single entry, or a separator
            // only at index 0, keeps the whole class path.
            int last = classPath.lastIndexOf(File.pathSeparatorChar);
            if (last > 0) {
                applet.q = classPath.substring(0, last);
            } else {
                applet.q = classPath;
            }

            // For a jar path the file name is cut off at the last file separator of the full class
            // path, applied only when that index falls inside applet.q. Example: class path
            // "/opt/v/a.jar" gives index 6, so applet.q becomes "/opt/v".
            if (applet.q.toLowerCase().endsWith(".jar")) {
                last = classPath.lastIndexOf(File.separatorChar);
                if (l.a) {
                    l.b((new StringBuilder()).append("applet.startup: ").append(applet.q).toString());
                }
                if (last > 0 && last < applet.q.length()) {
                    applet.q = applet.q.substring(0, last);
                }
            }

            MainApplet.a = true;
            applet.c = false;
            applet.h = true;
            u.a(1);
            // Language code of the default locale, e.g. "de" for a German locale; it is also
            // passed to n.a two lines below.
            applet.r = Locale.getDefault().getLanguage();
            applet.a(true, true);
            n.a(applet.r, "BitmapViewer", null, false);
            applet.n_2 = "http";

            if (ScopePilotViewer.viewerSupport != null) {
                l.b((new StringBuilder()).append("PV_IViewer::Start() GetViewerBeanAddress returned ").append(ScopePilotViewer.viewerSupport.GetViewerBeanAddress()).toString());
                // Without a support object, applet.o and applet.p keep their prior values.
                applet.o = ScopePilotViewer.viewerSupport.GetViewerBeanAddress();
                // Split an optional "host:port" address into host and port.
                int colon = applet.o.indexOf(":");
                // Splits only when the colon is past index 1 and not the last character. Example:
                // "srv:8080" gives host "srv" and port 8080; "srv:" stays whole, and "srv:abc"
                // fails parsing, so applet.o keeps the full text and applet.p is unchanged.
                if (colon > 1 && colon < applet.o.length() - 1) {
                    String host = applet.o.substring(0, colon);
                    String port = applet.o.substring(colon + 1);
                    try {
                        int portNumber = Integer.parseInt(port);
                        applet.o = host;
                        applet.p = portNumber;
                    } catch (NumberFormatException ex) {
                        l.b((new StringBuilder()).append("PV_IViewer::Start() could not inetrprete as port number: ").append(port).toString());
                    }
                }
            }

            // The first attempt uses neither retry nor force; the stored choice below may set both
            // before a second attempt.
            boolean retry = false;
            boolean force = false;

            if (!connect(retry, force)) {
                l.b("PV_IViewer::Start() connect failed!");
                return false;
            }

            l.b("PV_IViewer::Start() connect succeeded!");

            bK splashWindow = null;
            // Saved in the shared static so the finally block can restore it after the splash and
            // applet setup, whatever those set in between.
            ScopePilotViewer.lookAndFeel = UIManager.getLookAndFeel();
            try {
                if (parentContainer != null) {
                    l.b((new StringBuilder()).append("Using existing frame: ").append(parentContainer).toString());
                    // Walk up to the enclosing JFrame or the topmost container.
                    Container container = parentContainer;
                    // Climbs parents until it reaches a JFrame or a container without a parent. If
                    // that top container is not a JFrame, the cast below throws
                    // ClassCastException, which the catch below turns into a false return.
                    while (!(container instanceof JFrame) && container.getParent() != null) {
                        container = container.getParent();
                    }

                    frame = (JFrame) container;
                    parentContainer.add(applet);
                } else {
                    l.b("Creating new frame; parent=null");
                    frame = new JFrame();
                    frame.getContentPane().add(applet, "Center");
                    // 2 is DISPOSE_ON_CLOSE, so closing this frame disposes it instead of exiting
                    // the JVM.
                    frame.setDefaultCloseOperation(2);
                }

                frame.setTitle(n.a("MainTitle", new Object[]{MainApplet.a(), k.a}));
                frame.setIconImage(applet.a(false).getImage());
                // The frame is handed to the applet before applet.d() runs.
                applet.u_2 = frame;
                applet.m = (new StringBuilder()).append("Pilot-").append(user).toString();
                l.b("Showing splash");
                splashWindow = new bK(applet, frame, "splashbs.png");
                splashWindow.a();
                Thread.yield();
                applet.d();
                // Returning here still runs the finally block, which closes the splash and
                // restores the look and feel; started stays false.
                if (applet.t == null) {
                    return false;
                }

                kK settings = applet.w;
                // Choice 2 sets retry and force, then falls through to 1, which reads address 67
                // with the current address as default. Any nonzero choice, even one with no case
                // such as 3, reconnects below; 0 skips the reconnect.
                int choice = applet.w.b(66, 0);
                switch (choice) {
                case 2:
                    retry = true;
                    force = true;
                    // falls through
                case 1:
                    applet.o = applet.w.b(67, applet.o);
                    break;

                default:
                    break;
                }

                if (choice != 0) {
                    if (!connect(retry, force)) {
                        l.b("PV_IViewer::Start() 2nd connect failed!");
                        return false;
                    }
                    // The address is written back only after the reconnect succeeds; a failed
                    // reconnect returns false before this write.
                    applet.w.c(67, applet.o);
                    if (!applet.o.equalsIgnoreCase(ScopePilotViewer.viewerSupport.GetViewerBeanAddress())) {
                        applet.w.d();
                        applet.a(applet.o);
                        l.b((new StringBuilder()).append("PV_IViewer::Start() host switched to ").append(applet.o).toString());
                    }
                }

                // Each property is read on its own. Null leaves the setting unchanged and a
                // Boolean overwrites it. A NoSuchMethodError, raised when the support
                // implementation lacks getProperty at run time, sets deep zoom and anti-aliasing
                // to true and merge seps to false. A non-Boolean value throws ClassCastException,
                // and Start returns false.
                if (ScopePilotViewer.viewerSupport != null) {
                    try {
                        Object deepZoomEnabled = ScopePilotViewer.viewerSupport.getProperty(PV_IViewerSupport.DEEP_ZOOM_ENABLED);
                        if (deepZoomEnabled != null) {
                            settings.t = ((Boolean) deepZoomEnabled).booleanValue();
                        }
                    } catch (NoSuchMethodError err) {
                        l.b((new StringBuilder()).append("Unable to get user deep zoom property because ").append(err.getMessage()).toString());
                        settings.t = true;
                        l.b("Deep zoom enabled for backward compatibility");
                    }
                    try {
                        Object antiAliasing = ScopePilotViewer.viewerSupport.getProperty(PV_IViewerSupport.ANTI_ALIASING);
                        if (antiAliasing != null) {
                            settings.u = ((Boolean) antiAliasing).booleanValue();
                        }
                    } catch (NoSuchMethodError err) {
                        l.b((new StringBuilder()).append("Unable to get server anti aliasing property because ").append(err.getMessage()).toString());
                        settings.u = true;
                        l.b("Anti Aliasing enabled for backward compatibility");
                    }
                    try {
                        Object mergeSeps = ScopePilotViewer.viewerSupport.getProperty(PV_IViewerSupport.MERGE_SEPS);
                        if (mergeSeps != null) {
                            settings.v = ((Boolean) mergeSeps).booleanValue();
                        }
                    } catch (NoSuchMethodError err) {
                        l.b((new StringBuilder()).append("Unable to get server merge seps property because ").append(err.getMessage()).toString());
                        settings.v = false;
                        l.b("Merge seps disabled for backward compatibility");
                    }
                }

                if (l.a) {
                    l.b((new StringBuilder()).append("Frame user settings size: ").append(settings.t()).append("; maximized: ").append(settings.u()).toString());
                }
                // The size is set before centering because the location below is computed from
                // getSize.
                frame.setSize(settings.t());
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Dimension screenSize = toolkit.getScreenSize();
                if (l.a) {
                    l.b((new StringBuilder()).append("Screen size: ").append(screenSize).toString());
                }
                // Centers the frame. Example: a 1920x1080 screen and a 1200x800 frame put it at
                // (360, 140).
                frame.setLocation((screenSize.width - frame.getSize().width) / 2, (screenSize.height - frame.getSize().height) / 2);
                if (settings.u()) {
                    // 6 is MAXIMIZED_HORIZ | MAXIMIZED_VERT (2 | 4); masking with 0xf9 clears
                    // those two bits and keeps ICONIFIED (1).
                    frame.setExtendedState(frame.getExtendedState() | 6);
                } else {
                    frame.setExtendedState(frame.getExtendedState() & 0xf9);
                }

                windowListener = new S(this);
                frame.addWindowListener(windowListener);
                frame.setVisible(true);
                if (l.a) {
                    l.b((new StringBuilder()).append("Frame size: ").append(frame.getSize()).append("; position: ").append(frame.getLocation()).append("; maximized=").append((frame.getExtendedState() | 6) != 0).toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println((new StringBuilder()).append("Exception: ").append(ex.getMessage()).toString());
                return false;
            } finally {
                if (splashWindow != null) {
                    splashWindow.b();
                }

                try {
                    UIManager.setLookAndFeel(ScopePilotViewer.lookAndFeel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println((new StringBuilder()).append("Exception: ").append(ex.getMessage()).toString());
                }
            }

            // Reached only when the inner try finishes without returning.
            started = true;
        } catch (Exception ex) {
            started = false;
            ex.printStackTrace();
            System.out.println((new StringBuilder()).append("Exception: ").append(ex.getMessage()).toString());
        }

        return started;
    }

    /**
     * Does nothing unless started. The listener is removed before dispose, so it gets no events
     * from this teardown. With a host container, frame is the host's enclosing JFrame, so that
     * frame is the one disposed. Setting frame to null stops a second dispose.
     */
    public void Stop() {
        l.b("PV_IViewer::Stop()");

        if (started) {
            started = false;
            applet.stop();
            applet.destroy();
            if (frame != null) {
                if (windowListener != null) {
                    frame.removeWindowListener(windowListener);
                    windowListener = null;
                }
                frame.dispose();
                frame = null;
            }
        }
    }

    /**
     * Stored in a static field, so every instance shares it; Start reads it for the address and
     * the three properties.
     */
    public void SetViewerSupport(PV_IViewerSupport support) {
        l.b("PV_IViewer::SetViewerSupport()");
        ScopePilotViewer.viewerSupport = support;
    }

    public void SetUser(String user) {
        l.b("PV_IViewer::SetUser()");
        this.user = user;
    }

    /**
     * Returns silently while applet.w or its field a is null. A null argument leaves that unit
     * unchanged, and unknown names are passed to l.b. Codes passed: point 0, mm 1, cm 2, inch 3;
     * for resolution and ruling, ppmm and lpmm 1, ppcm and lpcm 2, ppi and lpi 3.
     */
    public void SetUnits(String dimensionUnit, String resolutionUnit, String screenRulingUnit, int screenRulingValue) {
        l.b("PV_IViewer::SetUnits()");
        if (applet.w == null || applet.w.a == null) {
            return;
        }
        if (dimensionUnit != null) {
            if (dimensionUnit.equals("mm")) {
                applet.w.a.a(1);
            } else
            if (dimensionUnit.equals("inch")) {
                applet.w.a.a(3);
            } else
            if (dimensionUnit.equals("mil")) {
                applet.w.a.a(1);
            } else
            if (dimensionUnit.equals("cm")) {
                applet.w.a.a(2);
            } else
            if (dimensionUnit.equals("point")) {
                applet.w.a.a(0);
            } else {
                l.b((new StringBuilder()).append("Unsupported dimension unit: ").append(dimensionUnit).toString());
            }
        }
        if (resolutionUnit != null) {
            if (resolutionUnit.equals("ppmm")) {
                applet.w.a.b(1);
            } else
            if (resolutionUnit.equals("ppi")) {
                applet.w.a.b(3);
            } else
            if (resolutionUnit.equals("ppcm")) {
                applet.w.a.b(2);
            } else {
                l.b((new StringBuilder()).append("Unsupported resoulution unit: ").append(resolutionUnit).toString());
            }
        }
        if (screenRulingUnit != null) {
            if (screenRulingUnit.equals("lpmm")) {
                applet.w.a.c(1);
            } else
            if (screenRulingUnit.equals("lpi")) {
                applet.w.a.c(3);
            } else
            if (screenRulingUnit.equals("lpcm")) {
                applet.w.a.c(2);
            } else {
                l.b((new StringBuilder()).append("Unsupported screen ruling unit: ").append(screenRulingUnit).toString());
            }
        }
    }

    /**
     * Applies only from the next ViewURL call on.
     */
    public void SetInternalFrame(boolean internal) {
        l.b("PV_IViewer::SetInternalFrame()");
        internalFrame = internal;
    }

    /**
     * Delegates to the static MainApplet.a with this instance's applet; used for the first attempt
     * and the optional reconnect.
     */
    private boolean connect(boolean retry, boolean force) {
        return MainApplet.a(applet, retry, force);
    }


}
