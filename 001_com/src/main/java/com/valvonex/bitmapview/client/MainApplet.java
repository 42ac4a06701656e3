/*
 * Starts and hosts an image viewer either as a browser applet or, through main2, as a desktop
 * application inside a JFrame, and it also opens help pages and outside URLs for it. Both paths
 * end in initApplet. That method gathers options from applet parameters or command-line arguments
 * and picks a LocalServer or PilotServer. It then builds a Settings object by layering defaults,
 * stored user settings, server capability bits and explicit parameters, and creates the PanelMain
 * that replaces the loading panel. The static runAsApplication and toolsMode flags and the fields
 * host, port, protocol, language and serverFlags are shared state: main2 and connect2 must fill
 * them before initApplet reads them. In a browser, init shows the loading panel and start runs
 * initApplet on its own thread.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.MarkupReader;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UrlUtils;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Extends JApplet so the same object can be a browser applet or, in main2, the content of a
 * JFrame. Most fields are filled either from applet parameters or by main2 before initApplet runs.
 */
public class MainApplet extends JApplet {
    /**
     * Build number that getAppletInfo reports and that main2 puts into the window title and the
     * startup log.
     */
    static String getVersion() {
        return "1608";
    }

    /**
     * Only main2 sets this to true, and it does so before it calls initApplet. It selects between
     * command-line handling and applet-parameter handling throughout the class, and it is static
     * so static methods can read it.
     */
    static boolean runAsApplication = false;
    /**
     * True when a command-line argument starts with '?' or equals '#'. A LocalServer built from
     * installDir is then used instead of a PilotServer, and arguments after the file are parsed as
     * options.
     */
    boolean standalone = false;
    /**
     * Set by the /compare argument. It clears bitmapEnabled in the user settings, suppresses the
     * splash screen, and selects the tools help file and window title.
     */
    static boolean toolsMode = false;
    boolean indigoMode = false;
    boolean gilboaMode = false;
    boolean flexRipIndigoMode = false;
    boolean graphicsMode = false;
    boolean legacyMode = false;
    /**
     * When set, initApplet clears the print, download, markup and CAD view permissions before the
     * server bits are applied. Together with legacyMode it also selects the icon set.
     */
    boolean restrictedMode = false;
    /**
     * Turned on by bit 0x1000 of serverFlags. It also turns off bold fonts in the custom look and
     * feel.
     */
    boolean extendedFeatures = false;
    int startupStep;
    /**
     * Capability bits that gate the Settings permissions in initApplet. The default 2503 is 0x9C7.
     * Until a server replaces it, the masks 0x1, 0x2, 0x4, 0x40, 0x80, 0x100 and 0x800 pass, while
     * 0x8, 0x200, 0x400, 0x1000 and 0x2000 do not.
     */
    int serverFlags = 2503;
    boolean compareFiles = false;
    PanelMain mainPanel;
    String userName = null;
    /**
     * Applets take this from the code base or the protocol parameter, and main2 fixes it to http
     * for client-server runs. It stays null in a standalone application.
     */
    String protocol = null;
    String host = null;
    /**
     * Default port. In a browser it is replaced by the code base port or by the port parameter.
     */
    int port = 8080;
    /**
     * main2 derives this from the class path. LocalServer and the standalone help lookup read it,
     * and it stays null in a browser.
     */
    String installDir = null;
    /**
     * Locale code such as 'en' or 'zh_CN'. In a browser it comes only from the userlang parameter,
     * so it can stay null there.
     */
    String language = null;
    /**
     * Plain command-line arguments collected by main2, possibly XML-unescaped; the first one is
     * the file to open. This stays null when the program got no arguments, and main2 then forces
     * the server dialog.
     */
    Vector commandArgs = null;
    Frame frame = null;
    /**
     * -1 matches no valid index, so the first setLookAndFeel call always applies a look and feel.
     */
    int lookAndFeelIndex = -1;
    /**
     * Created in initApplet and cleared by disposeViewer. main2 reads it after initApplet to size
     * the frame.
     */
    Settings userSettings;
    /**
     * This and the next field stay null unless the applet gets non-empty annotationcallbackurl or
     * approvalcallbackurl parameters.
     */
    String annotationCallbackUrl = null;
    String approvalCallbackUrl = null;
    /**
     * Installed as the glass pane once the main panel is shown. It carries the wait cursor.
     */
    JPanel glassPanel = new JPanel();
    /**
     * init puts this panel on screen, and initApplet removes it when it adds the main panel.
     */
    JPanel loadingPanel = new JPanel();
    JLabel loadingLabel = new JLabel();

    /**
     * Any os.name that starts with 'mac' in any case counts, for example 'Mac OS X'. A missing
     * property gives false.
     */
    static boolean isMacOs() {
        String prop = System.getProperty("os.name");
        return prop == null ? false : prop.toLowerCase().startsWith("mac");
    }

    /**
     * Only a content scale factor whose integer part is exactly 2 counts. 2.0f gives true; 1.0f,
     * 3.0f, a non-Float value or a missing desktop property give false.
     */
    static boolean isRetinaDisplay() {
        if (isMacOs()) {
            Object value = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
            if (value instanceof Float) {
                Float f = (Float) value;
                int scaleFactor = f.intValue();
                return scaleFactor == 2;
            }
        }
        return false;
    }
    
    static boolean isApplication() {
        return MainApplet.runAsApplication;
    }

    @Override
    public String getAppletInfo() {
        // Also shown as browser status text when an applet session starts.
        return "Northwind WebCenter Viewer build " + MainApplet.getVersion() + ". Copyright 2006-2016 Northwind Labs.";
    }

    /**
     * Picks one of three icon pairs. legacyMode selects between two sets by restrictedMode, and
     * otherwise the default set is used. Within a pair, smallIcon picks the name that ends in 16.
     */
    public final ImageIcon getApplicationIcon(boolean smallIcon) {
        String resourceName = null;
        if (legacyMode) {
            resourceName = restrictedMode
                    ? (smallIcon
                            ? "ApplicationIconDFE16.png"
                            : "ApplicationIconDFE.png")
                    : (smallIcon
                            ? "ApplicationIconBS16.png"
                            : "ApplicationIconBS.png");
        } else {
            resourceName = smallIcon
                    ? "ApplicationIcon16.png"
                    : "ApplicationIcon.png";
        }
        return GuiUtils.loadIcon(resourceName, this);
    }

    /**
     * Installs CustomLookAndFeel for index 0 and the platform look and feel for any other index,
     * but only when the index differs from the one last recorded. The index is recorded even when
     * installing throws or the runtime is older than 1.4, so the same index is not tried again.
     * Bold fonts are turned off for the ja, zh, ru and th codes and whenever extendedFeatures is
     * set.
     */
    final void setLookAndFeel(int lookAndFeel) {
        boolean bold = true;
        if (languageMatches(language, "ja")
                || languageMatches(language, "zh")
                || languageMatches(language, "ru")
                || languageMatches(language, "th")) {
            bold = false;
        }
        if (extendedFeatures) {
            bold = false;
        }

        if (DebugLog.debugEnabled) {
            DebugLog.log("Going to set look and feel: " + lookAndFeel + " old value was: " + lookAndFeelIndex);
        }

        if (lookAndFeelIndex != lookAndFeel) {
            try {
                if (JavaVersion.atLeastJava14) {
                    if (DebugLog.debugEnabled) {
                        DebugLog.log("Setting look and feel: " + lookAndFeel);
                    }
                    if (lookAndFeel == 0) {
                        UIManager.setLookAndFeel(new CustomLookAndFeel(bold));
                    } else {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    }
                    if (DebugLog.debugEnabled) {
                        DebugLog.log("Look and feel set sucessfully");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Exception: " + e.getMessage());
            }
            lookAndFeelIndex = lookAndFeel;
        }
    }

    /**
     * Matches a language code exactly, ignoring case, or as a prefix followed by an underscore.
     * With 'zh', the values 'ZH' and 'zh_TW' match but 'zho' does not. A null user language never
     * matches.
     */
    private static boolean languageMatches(String userLanguage, String checkedLanguage) {
        if (userLanguage == null) {
            return false;
        }
        if (userLanguage.compareToIgnoreCase(checkedLanguage) == 0
                || userLanguage.toLowerCase().startsWith(checkedLanguage.toLowerCase() + "_")) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to 'en' unless the language is de, en, es, fr or it, or a regional form of one of
     * them, or is ja or zh_cn where the matching flag allows it. zh_cn is compared whole, so
     * 'zh_CN' passes while 'zh_TW' and plain 'zh' become 'en'. A null language also becomes 'en'.
     */
    public final void validateLanguage(boolean japaneseLanguageOk, boolean chineseLanguageOk) {
        if (language == null
                || !(languageMatches(language, "de")
                        || languageMatches(language, "en")
                        || languageMatches(language, "es")
                        || languageMatches(language, "fr")
                        || languageMatches(language, "it")
                        || (japaneseLanguageOk
                                && (languageMatches(language, "ja")))
                        || (chineseLanguageOk
                                && (languageMatches(language, "zh_cn")))
                        )) {
            language = "en";
        }
    }

    /**
     * Opens files given as URIs in the navigator. Each element is cast to java.net.URI and turned
     * into a File, so it must be one; a null or empty vector does nothing. The page list is hidden
     * only when hidePageList is set and exactly one file is opened. With two files it stays
     * visible either way.
     */
    final void openFiles(Vector files, boolean hidePageList, boolean clearPages, Boolean compare) {
        if (files == null || files.size() == 0) {
            return;
        }
        // reset the blinking diff mode before opening new files
        if (CodeChecks.isTenOrEleven(mainPanel.session.getDiffMode())) {
            // If the reset fails, the failure is only logged and the files are still opened.
            try {
                mainPanel.session.setDiffMode(0);
                DebugLog.log("Reset blinking diffmode before opeining new files");
            } catch (Exception ex) {
                DebugLog.log("Exception thrown when trying to reset diffmode: " + ex.getMessage());
            }
        }
        // The conversion to File runs before clearPages. An element that cannot become a File
        // therefore throws before the current pages are cleared.
        File fileArray[] = new File[files.size()];
        for (int f = 0; f < files.size(); ++f) {
            fileArray[f] = new File((URI) files.get(f));
        }
        if (clearPages) {
            mainPanel.navigator.clearPages();
        }
        mainPanel.navigator.openFiles(fileArray, compare);
        mainPanel.navigator.setVisible(!hidePageList || files.size() > 1);
    }

    /**
     * Every parameter read in this class passes through here, so values arrive URL-decoded as
     * UTF-8: 'a%20b' and 'a+b' both become 'a b'. Every Java runtime must support UTF-8, so the
     * catch keeps the raw value only if that charset is reported missing. A malformed escape such
     * as a trailing '%' throws IllegalArgumentException to the caller.
     */
    @Override
    public String getParameter(String name) {
        String value = super.getParameter(name);
        if (value != null) {
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return value;
    }

    /**
     * Splits a '|'-separated parameter into a Vector of strings. Null or empty input gives null,
     * not an empty Vector. String.split keeps leading empty parts and drops trailing ones: '|a'
     * gives ['', a], 'a|b|' gives [a, b], and '|' gives no parts at all, which is why the length
     * check also returns null.
     */
    private static Vector parseList(String list) {
        Vector result = null;
        if (list != null && list.length() > 0) {
            String parts[] = list.split("\\|");
            if (parts.length != 0) {
                result = new Vector(parts.length);
                for (int p = 0; p < parts.length; ++p) {
                    result.add(parts[p]);
                }
            }
        }
        return result;
    }

    /**
     * Joins a list for log output: [a, b] becomes 'a, b', and null or empty gives an empty string.
     * Each element is cast to String, so each must be one.
     */
    private static String joinList(Vector list) {
        String result = "";
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                result += (String) list.get(i);
                if (i < list.size() - 1) {
                    result += ", ";
                }
            }
        }
        return result;
    }

    /**
     * Stores the host and, once a session exists whose server is a PilotServer, passes the host on
     * to that server. With a LocalServer, or before mainPanel is built, only the field changes.
     */
    public final void setHost(String host) {
        this.host = host;
        if (mainPanel != null
                && mainPanel.session != null
                && mainPanel.session.server != null
                && mainPanel.session.server instanceof PilotServer) {
            ((PilotServer) mainPanel.session.server).setHost(host);
        }
    }

    /**
     * Also logs the text. Callers pass Messages.getString results, so Messages must be loaded
     * before this is called.
     */
    private void updateStartupProgress(String text) {
        DebugLog.log("updateStartupProgress: " + text);
        loadingLabel.setText(text);
    }

    /**
     * Runs the whole startup: it collects options, creates the server connection and the settings,
     * and builds PanelMain. In a browser it runs on InitThread, and from main2 it runs directly on
     * the calling thread. An exception thrown before PanelMain is built leaves mainPanel null,
     * which main2 treats as fatal. A FormattedException is handled as a redirect and any other
     * exception as an error dialog. In applet mode both then redirect to the return URL parameter
     * when one is given.
     */
    public final void initApplet() {
        try {
            if (DebugLog.debugEnabled) {
                DebugLog.log("Applet init");
            }
            // Page options start unset or at defaults. They are filled either from command-line
            // arguments or from applet parameters, and then combined below.
            String file = null;
            String compare = null;
            boolean clearPages = true;
            String cad = null;
            String style = null;
            Point2D.Double offset = null;
            Integer orientation = null;
            Vector userFilter = null;
            Vector userDefaults = null;
            Vector userPreferences = null;
            Bounds boundingBox = null;
            Bounds boundingBoxForAnnotations = null;
            // colorModel stays 1 unless the colormodel parameter gives a value from 0 to 2.
            // viewQuality and annotationColor use -1 to mean "not given".
            int colorModel = 1;
            int viewerStyle = 0;
            int viewQuality = -1;
            int units = 0;
            int annotationMode = 0;
            int approvalMode = 0;
            int conditionMode = 0;
            int figmaAnnotatorsMode = 0;
            int annotationColor = -1;
            int figmaAnnotationShowCharCount = 0;
            boolean figmaAnnotationAddGlobal = false;
            boolean figmaCloseOnApprove = false;
            boolean figmaRestrictReplies = false;
            String pageList = null;
            // Name of the server-side viewer passed to PilotServer. A non-empty webappviewer
            // parameter replaces it.
            String webAppViewer = "ViewServer";
            if (runAsApplication) {
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Running as an application");
                    DebugLog.log("MacOS: " + isMacOs());
                    DebugLog.log("Retina: " + isRetinaDisplay());
                }
                // The first argument is always the file; what the rest mean depends on standalone
                // mode.
                if (commandArgs != null && commandArgs.size() > 0) {
                    boolean showPageListOption = true;
                    file = (String) commandArgs.get(0);
                    if (standalone) {
                        // In standalone mode, the arguments after the file work as follows. 'null'
                        // and the -c, -o and -r options only hide the page list, so clearPages
                        // becomes false. -o and -r count as options only when they contain no '.'.
                        // Every other argument is appended to the file list, or in compare mode
                        // the first one becomes the comparison file and later ones are dropped.
                        for (int p = 1; p < commandArgs.size(); p++) {
                            String parm = (String) commandArgs.get(p);
                            if (parm.length() > 0) {
                                if (parm.equals("null")) {
                                    showPageListOption = false;
                                } else if (parm.charAt(0) == '-' && parm.length() > 1 && parm.charAt(1) == 'c' && parm.indexOf(':') > 0) {
                                    showPageListOption = false;
                                    try {
                                        boundingBox = new Bounds();
                                        String s = parm.substring(2, parm.length());
                                        for (int i = 0; i < 4; i++) {
                                            String n;
                                            int j = s.indexOf(':');
                                            if (j >= 0) {
                                                n = s.substring(0, j);
                                                s = s.substring(j + 1, s.length());
                                            } else {
                                                n = s;
                                            }
                                            double v = Double.parseDouble(n);
                                            switch (i) {
                                                case 0:
                                                    boundingBox.topLeft.y = v;
                                                    break;
                                                case 1:
                                                    boundingBox.topLeft.x = v;
                                                    break;
                                                case 2:
                                                    boundingBox.bottomRight.y = boundingBox.topLeft.y + v;
                                                    break;
                                                case 3:
                                                    boundingBox.bottomRight.x = boundingBox.topLeft.x + v;
                                                    break;
                                            }
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        boundingBox = null;
                                    }
                                } else if (parm.charAt(0) == '-' && parm.length() > 1 && parm.charAt(1) == 'o' && parm.indexOf('.') == -1) {
                                    showPageListOption = false;
                                } else if (parm.charAt(0) == '-' && parm.length() > 1 && parm.charAt(1) == 'r' && parm.indexOf('.') == -1) {
                                    showPageListOption = false;
                                    // Only '-rtrue' sets orientation 0. '-rfalse' leaves it null,
                                    // so later it is taken from user option 400.
                                    if (parm.equals("-rtrue")) {
                                        orientation = new Integer(0);
                                    }
                                } else if (!compareFiles) {
                                    // Extra files join the first with '|': 'a.tif' followed by
                                    // 'b.tif' gives 'a.tif|b.tif'.
                                    file += "|" + parm;
                                } else {
                                    if (compare == null) {
                                        compare = parm;
                                    }
                                }
                            }
                        }
                        if (!showPageListOption) {
                            clearPages = false;
                        }

                    } else {
                        // Outside standalone mode only the second argument is read here, as the
                        // comparison file.
                        if (commandArgs.size() > 1) {
                            compare = (String) commandArgs.get(1);
                        }
                    }
                }

                if (standalone) {
                    if (DebugLog.debugEnabled) {
                        DebugLog.log("Standalone");
                    }
                } else {
                    // Running as a client-server application
                    if (DebugLog.debugEnabled) {
                        DebugLog.log("Client-server");
                    }
                    // When connect2 has left no host, this falls back to the local host name, and
                    // to the address text if that is null.
                    if (host == null) {
                        InetAddress localAddr = InetAddress.getLocalHost();
                        host = localAddr.getHostName();
                        if (host == null) {
                            host = localAddr.toString();
                        }
                    }
                }
                // 'unknown' keeps a non-null user name for loadUser and for the log.
                if (userName == null) {
                    userName = "unknown";
                }
            } else {
                // Running in an applet!

                // Setup the debug mode as early as possible
                String param = getParameter("debug");
                // Any non-zero integer turns logging on and zero turns it off. A value that is not
                // a number leaves the current setting.
                if (param != null) {
                    try {
                        int i = Integer.parseInt(param);
                        DebugLog.setDebugEnabled(i != 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Running as an applet");
                    DebugLog.log("Document base is: " + getDocumentBase());
                    DebugLog.log("Code base is: " + getCodeBase());
                }

                // Protocol, host and port come from the code base URL first. The protocol
                // parameter always overrides, while the host and port parameters only fill in what
                // the code base lacks.
                this.protocol = getCodeBase().getProtocol();
                param = getParameter("protocol");
                if (param != null) {
                    this.protocol = param;
                }
                // Try to get the host from the applet base, use the parameter if it couldn't
                // be obtained
                host = getCodeBase().getHost();
                if (host == null || host.length() == 0) {
                    host = getParameter("host");
                }
                // Same for the port
                port = getCodeBase().getPort();
                // URL.getPort returns -1 when the code base has no explicit port, which sends this
                // to the parameter. This parse has no catch of its own, so a non-numeric port ends
                // startup through the general error handler at the end.
                if (port <= 0) {
                    param = getParameter("port");
                    if (param != null) {
                        port = Integer.parseInt(param);
                    }
                }

                // Each numeric parameter below follows one pattern: when the parameter is absent
                // the default is kept, and a value that does not parse is printed and also keeps
                // the default.
                if ((param = getParameter("viewerstyle")) != null) {
                    try {
                        int i = Integer.parseInt(param);
                        viewerStyle = i;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("viewquality")) != null) {
                    try {
                        viewQuality = Integer.parseInt(param);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("units")) != null) {
                    try {
                        units = Integer.parseInt(param);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("annotationmode")) != null) {
                    try {
                        annotationMode = Integer.parseInt(param);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("approvalmode")) != null) {
                    try {
                        approvalMode = Integer.parseInt(param);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("conditionmode")) != null) {
                    try {
                        conditionMode = Integer.parseInt(param);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("annotatorsmode")) != null) {
                    try {
                        figmaAnnotatorsMode = Integer.parseInt(param);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Accepts '#'-prefixed hex or plain decimal: '#FF0000' gives 16711680 and '255'
                // gives 255. A parameter of -1 has the same effect as no parameter, because -1 is
                // the "not given" marker checked later.
                if ((param = getParameter("annotationcolor")) != null) {
                    try {
                        annotationColor = param.startsWith("#")
                                ? Integer.parseInt(param.substring(1), 16)
                                : Integer.parseInt(param);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("annotationshowcharcount")) != null) {
                    try {
                        // Reduced to 0 or 1, so 5 becomes 1.
                        figmaAnnotationShowCharCount = (Integer.parseInt(param) != 0) ? 1 : 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if ((param = getParameter("annotationaddglobal")) != null) {
                    try {
                        figmaAnnotationAddGlobal = (Integer.parseInt(param) != 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("annotationblockdeletesaved")) != null) {
                    try {
                        figmaRestrictReplies = Integer.parseInt(param) != 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Sets the compareFiles field, which PanelMain receives later.
                if ((param = getParameter("compare")) != null) {
                    try {
                        compareFiles = Integer.parseInt(param) != 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Values outside 0 to 2 are ignored and the default 1 is kept.
                if ((param = getParameter("colormodel")) != null) {
                    try {
                        int i = Integer.parseInt(param);
                        if (i >= 0 && i <= 2) {
                            colorModel = i;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((param = getParameter("closeonapprove")) != null) {
                    try {
                        figmaCloseOnApprove = (Integer.parseInt(param) != 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // username may be absent, which leaves userName null.
                userName = getParameter("username");
                param = getParameter("userlang");
                // An empty userlang leaves language null, and that null reaches Messages.load. The
                // aliases below match ignoring case, so 'JP' becomes 'ja' and 'br' becomes 'pt';
                // all other values pass through unchanged.
                if (param != null && param.length() > 0) {
                    language = param;
                    // Map non-standard language codes
                    if ("jp".equalsIgnoreCase(language)) {
                        language = "ja";
                    } else if ("cn".equalsIgnoreCase(language)) {
                        language = "zh_cn";
                    } else if ("tw".equalsIgnoreCase(language)) {
                        language = "zh_tw";
                    } else if ("cz".equalsIgnoreCase(language)) {
                        language = "cs";
                    } else if ("br".equalsIgnoreCase(language)) {
                        language = "pt";
                    }
                }
                // Each list parameter is '|'-separated. It stays null when absent or empty, and
                // the later applyDefaults and filter steps then get null.
                userFilter = parseList(getParameter("userfilter"));
                userDefaults = parseList(getParameter("userdefaults"));
                userPreferences = parseList(getParameter("userpreferences"));
                // Here and below, a parameter given as an empty string counts as absent.
                if ((param = getParameter("webappviewer")) != null && param.length() > 0) {
                    webAppViewer = param;
                }

                if ((param = getParameter("annotationcallbackurl")) != null && param.length() > 0) {
                    annotationCallbackUrl = param;
                }
                if ((param = getParameter("approvalcallbackurl")) != null && param.length() > 0) {
                    approvalCallbackUrl = param;
                }

                // A non-empty pagelist takes precedence. The single-page parameters (file, diff,
                // cad, style, offsets, orientation and margins) are then not read at all.
                if ((param = getParameter("pagelist")) != null && param.length() > 0) {
                    pageList = param;
                }

                if (pageList == null) {
                    // Without a page list, read the single page parameters
                    param = getParameter("file");
                    if (param != null && param.length() > 0) {
                        file = param;
                    }
                    param = getParameter("diff");
                    if (param != null && param.length() > 0) {
                        compare = param;
                    }
                    param = getParameter("cad");
                    if (param != null && param.length() > 0) {
                        cad = param;
                    }
                    param = getParameter("style");
                    if (param != null && param.length() > 0) {
                        style = param;
                    }
                    // offsetx alone gives (x, 0), offsety alone gives (0, y), and both together
                    // give (x, y).
                    param = getParameter("offsetx");
                    if (param != null) {
                        try {
                            double f = Double.parseDouble(param);
                            offset = new Point2D.Double(f, 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    param = getParameter("offsety");
                    if (param != null) {
                        try {
                            double f = Double.parseDouble(param);
                            if (offset == null) {
                                offset = new Point2D.Double(0, f);
                            } else {
                                offset.y = f;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    param = getParameter("orientation");
                    if (param != null) {
                        try {
                            int i = Integer.parseInt(param);
                            // Orientation values outside 0 to 7 are ignored, and orientation stays
                            // null.
                            if (i >= 0 && i <= 7) {
                                orientation = new Integer(i);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // All four margins must be present and numeric. A missing one reaches
                    // Double.parseDouble as null and throws, and boundingBox stays null because it
                    // is assigned only after every value has parsed. Unlike the -c option, right
                    // and bottom are stored as coordinates, not as sizes added to the corner.
                    param = getParameter("margin_top");
                    if (param != null) {
                        try {
                            double f1 = Double.parseDouble(param);
                            double f2 = Double.parseDouble(getParameter("margin_left"));
                            double f3 = Double.parseDouble(getParameter("margin_right"));
                            double f4 = Double.parseDouble(getParameter("margin_bot"));
                            boundingBox = new Bounds();
                            boundingBox.topLeft.y = f1;
                            boundingBox.topLeft.x = f2;
                            boundingBox.bottomRight.x = f3;
                            boundingBox.bottomRight.y = f4;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The _prev margins follow the same rule and fill boundingBoxForAnnotations
                    // instead.
                    param = getParameter("margin_top_prev");
                    if (param != null) {
                        try {
                            double f1 = Double.parseDouble(param);
                            double f2 = Double.parseDouble(getParameter("margin_left_prev"));
                            double f3 = Double.parseDouble(getParameter("margin_right_prev"));
                            double f4 = Double.parseDouble(getParameter("margin_bot_prev"));
                            boundingBoxForAnnotations = new Bounds();
                            boundingBoxForAnnotations.topLeft.y = f1;
                            boundingBoxForAnnotations.topLeft.x = f2;
                            boundingBoxForAnnotations.bottomRight.x = f3;
                            boundingBoxForAnnotations.bottomRight.y = f4;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (DebugLog.debugEnabled) {
                    DebugLog.log("ColorModel is " + colorModel);
                    if (pageList != null) {
                        DebugLog.log("Page List " + pageList);
                    } else {
                        DebugLog.log("Image file is " + file);
                        DebugLog.log("Diff file is " + compare);
                        DebugLog.log("Cad file is " + cad);
                        DebugLog.log("Style file is " + style);
                    }
                }
                // Load the strings for the currently selected locale
                Messages.load(language, "BitmapViewer", null, false);
            }
            // Messages is loaded in both modes by this point: by the call just above in a browser,
            // and by main2 before initApplet in an application.
            updateStartupProgress(Messages.getString("LoadingInit"));

            // Time to report all the initial user settings and options to the log
            if (DebugLog.debugEnabled) {
                DebugLog.log("Build is: " + MainApplet.getVersion());
                if (standalone == false) {
                    DebugLog.log("Host is: " + host);
                    DebugLog.log("Protocol is: " + this.protocol);
                    DebugLog.log("Port is: " + port);
                }
                if (userName != null) {
                    DebugLog.log("User Name: " + userName);
                }
                if (language != null) {
                    DebugLog.log("User Language is " + language);
                }
                if (userFilter != null) {
                    DebugLog.log("User Filter: " + joinList(userFilter));
                }
                if (userDefaults != null) {
                    DebugLog.log("User Defaults: " + joinList(userDefaults));
                }
                if (userPreferences != null) {
                    DebugLog.log("User Preferences: " + joinList(userPreferences));
                }
            }
            Thread.yield();
            // Both version checks only warn; startup continues on any Java version.
            if (!JavaVersion.atLeastJava141) {
                GuiUtils.showError(frame, Messages.format("JavaVersionError1", new Object[]{JavaVersion.javaVersion}), null);
            }
            if (JavaVersion.javaVersion.equals("1.4.1_03") || JavaVersion.javaVersion.equals("1.4.1_04")) {
                GuiUtils.showError(frame, Messages.format("JavaVersionError2", new Object[]{JavaVersion.javaVersion}), null);
            }

            StartOptions startOptions = null;
            ClientConfig server;
            // Only a standalone application uses LocalServer. Every applet and every client-server
            // application gets a PilotServer, and the session branch below relies on that when it
            // casts.
            if (runAsApplication && standalone) {
                server = new LocalServer(installDir);
            } else {
                // Only applets with a webappwc parameter query the server here. In application
                // mode main2 or connect2 has already filled serverFlags; other applets keep the
                // default 2503.
                boolean webAppWc = !runAsApplication && getParameter("webappwc") != null;
                server = new PilotServer(webAppViewer, this.protocol, host, port, webAppWc);
                if (webAppWc) {
                    updateStartupProgress(Messages.getString("LoadingServer"));
                    // A server version other than 1 throws FormattedException, which the handler
                    // at the end of this method uses as a redirect target. Flags are taken only
                    // from builds 1069 and later. A non-numeric build is printed, and the flags
                    // stay as they were.
                    ServerResponseParser response = server.request(18, null);
                    try {
                        if (response.serverVersion != 1) {
                            throw new FormattedException(Messages.getString("ServerVersionError") + ": " + response.serverVersion + " (" + 1 + ")");
                        }
                        int build = Integer.parseInt(response.serverBuild);
                        if (build >= 1069) {
                            this.serverFlags = response.serverFlags;
                            extendedFeatures = (serverFlags & 0x1000) == 0x1000;
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // From here on, permissions can only be narrowed. restrictedMode clears four of them,
            // and each capability is then ANDed with a serverFlags bit. With the default 2503, for
            // example, allowPrint, allowDownload, scaleBarEnabled and allowCadView all end false.
            userSettings = new Settings();
            if (restrictedMode) {
                userSettings.allowPrint = false;
                userSettings.allowDownload = false;
                userSettings.allowMarkup = false;
                userSettings.allowCadView = false;
            }
            // The bitmap view also needs toolsMode to be off. bitmapDefault follows it unless
            // legacyMode is set.
            userSettings.bitmapEnabled &= (serverFlags & 0x1) != 0 && !toolsMode;
            userSettings.bitmapDefault = userSettings.bitmapEnabled && !legacyMode;
            userSettings.lineEnabled &= (serverFlags & 0x2) != 0;
            userSettings.colorEnabled &= (serverFlags & 0x4) != 0;
            userSettings.scaleBarEnabled &= (serverFlags & 0x8) != 0;
            userSettings.annotationEnabled &= (serverFlags & 0x40) != 0;
            userSettings.approvalEnabled &= (serverFlags & 0x80) != 0;
            userSettings.noteEnabled &= (serverFlags & 0x100) != 0;
            userSettings.allowPrint &= (serverFlags & 0x200) != 0;
            userSettings.allowDownload &= (serverFlags & 0x400) != 0;
            userSettings.allowMarkup &= (serverFlags & 0x800) != 0;
            userSettings.allowCadView &= (serverFlags & 0x2000) != 0;

            // initial settings from the user defaults
            userSettings.applyDefaults(userDefaults);
            // load the user's settings from the server
            try {
                // If the stored settings fail to load, an error is shown but the defaults already
                // applied are kept and startup continues.
                updateStartupProgress(Messages.getString("LoadingUser"));
                userSettings.loadUser(server, userName);
            } catch (Throwable t) {
                GuiUtils.showError(frame, Messages.getString("ServerSettingsReadError"), t);
            }

            // without an explicit orientation, take it from the user settings
            if (runAsApplication && standalone && orientation == null) {
                // User option 400 maps to orientation 3 when set and to 0 otherwise.
                orientation = new Integer(
                        userSettings.getOption(400, false) ? 3 : 0);
            }

            // Any explicit or derived orientation replaces the one loadUser stored.
            if (orientation != null) {
                userSettings.orientation = orientation;
            }
            // applet parameters replace the loaded ones
            if (userFilter != null) {
                userSettings.userFilter = userFilter;
            }
            // explicit parameters applied at last, highest priority
            userSettings.applyDefaults(userPreferences);
            // A viewerStyle of 0 keeps the loaded style. viewQuality and the mode values are
            // passed to their setters even when they are still at their defaults of -1 and 0, as
            // they always are in application mode.
            if (viewerStyle > 0) {
                userSettings.setViewerStyle(viewerStyle);
            }
            userSettings.setViewQuality(viewQuality);
            userSettings.setAnnotationMode(annotationMode);
            userSettings.setApprovalMode(approvalMode);
            userSettings.setConditionMode(conditionMode);
            userSettings.setAnnotatorsMode(figmaAnnotatorsMode);
            // A given color replaces the stored one and clears colorOverride.
            if (annotationColor != -1) {
                userSettings.setAnnotationColor(annotationColor);
                userSettings.colorOverride = false;
            }
            // units 1 sets unit 1 with resolution and screen unit 2, and units 2 sets all three to
            // 3. Any other value changes nothing.
            if (units > 0) {
                if (units == 1) {
                    userSettings.units.setUnit(1);
                    userSettings.units.setResolutionUnit(2);
                    userSettings.units.setScreenUnit(2);
                } else if (units == 2) {
                    userSettings.units.setUnit(3);
                    userSettings.units.setResolutionUnit(3);
                    userSettings.units.setScreenUnit(3);
                }
            }
            // Here flag 50 can only be set, not cleared, and the annotation dialog's enabled state
            // is then read back from it, so a stored true stays true.
            if (figmaAnnotationShowCharCount != 0) {
                userSettings.setFlag(50, true);
            }
            userSettings.annotationAddGlobal = figmaAnnotationAddGlobal;
            userSettings.closeOnApprove = figmaCloseOnApprove;
            userSettings.pageListEnabled = !indigoMode || flexRipIndigoMode;
            Formatters.annotationDialog.enabled
                    = userSettings.getFlag(50, false);
            // These are static fields, so the values are shared by every annotation.
            // restrictReplies comes from the annotationblockdeletesaved parameter.
            Annotation.restrictReplies = figmaRestrictReplies;

            // Create the HTML parser delegator before the look and feel is set
            new ParserDelegator();

            // Setting 119 is the look-and-feel index. main2 has already applied index 0, so a
            // stored 0 changes nothing in application mode. Setting 13 is passed on to Page.
            setLookAndFeel(userSettings.getInt(119, 0));
            Page.setFlag(userSettings.getFlag(13, true));

            // pagesV starts empty and ends up holding the pages to open: the parsed or built
            // IconFactory entries in a session, otherwise a single Page.
            Vector pagesV = new Vector(1);
            boolean session = false;
            if (!runAsApplication) {
                updateStartupProgress(Messages.getString("LoadingDoc"));
                // Only applets set linkWrapping; sessionStarted is set only when a session id is
                // present.
                Annotation.linkWrapping = true;
                // Only an applet with a sessionid parameter starts a session. Without one, the
                // applet falls through to opening a plain Page, as the application does.
                String sid = getParameter("sessionid");
                if (sid != null) {
                    showStatus("Starting " + getAppletInfo());
                    Annotation.sessionStarted = true;
                    session = true;

                    IconFactory firstFactory = null;
                    // A page list that parses to no entries falls back to one IconFactory built
                    // from the single-page locals. Those locals are still unset in that case,
                    // because pagelist stopped them from being read.
                    if (pageList != null) {
                        MarkupReader xml = new MarkupReader(new StringReader(pageList));
                        pagesV = IconFactory.parseAll(xml);
                        if (pagesV.size() > 0) {
                            firstFactory = (IconFactory) pagesV.get(0);
                        }
                    }
                    if (firstFactory == null) {
                        firstFactory = new IconFactory(file, compare, cad, style, offset, orientation, boundingBox, boundingBoxForAnnotations,
                                getParameter("projectid"), getParameter("docid"), getParameter("docversionid"), getParameter("projectname"), getParameter("docname"), getParameter("docversion"), getParameter("docrevision"));
                        pagesV.add(firstFactory);
                    }

                    // The webappwc value names the feedback target, with a fixed default when the
                    // parameter is absent or empty.
                    String webAppFeedback = null;
                    String param = getParameter("webappwc");
                    if (param != null && param.length() > 0) {
                        webAppFeedback = param;
                    } else {
                        webAppFeedback = "WebCenter_Inst";
                    }
                    // The cast holds because this branch runs only in a browser, where server was
                    // always built as a PilotServer.
                    startOptions = new StartOptions((PilotServer) server, webAppFeedback, sid, protocol, host, port, this);

                    // printEnabled is a static field, so all HeaderPanel instances share the
                    // value. It is read only inside a session.
                    param = getParameter("print");
                    if (param != null) {
                        try {
                            int i = Integer.parseInt(param);
                            HeaderPanel.printEnabled = i != 0;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // Without a session, one Page is added. An application that opens a file with no
            // comparison file has the settings resolve one from the file path. Annotation is
            // offered only while clearPages is still true, so standalone options such as 'null' or
            // -c turn it off, and a bounding box sets the overlap flag.
            if (session == false) {
                boolean overlap = boundingBox != null;
                if (runAsApplication && file != null && compare == null) {
                    compare = userSettings.resolvePath(file);
                }
                boolean canAnnotate = Page.canAnnotate();
                pagesV.add(new Page(null, file, null, compare, cad, style, offset, orientation, boundingBox, boundingBoxForAnnotations, clearPages ? canAnnotate : false, clearPages ? canAnnotate : false, false, overlap, null, null));
            }
            if (DebugLog.debugEnabled) {
                DebugLog.log("Creating panelMain");
            }
            // PanelMain receives everything gathered above. From here mainPanel is non-null, which
            // main2 checks to decide whether startup succeeded.
            mainPanel = new PanelMain(server, pagesV, startOptions, colorModel, compareFiles, userSettings, this);
            // An initialized StartOptions hands its return URL to the panel and stops here. The
            // loading panel then stays on screen and no glass pane is set.
            if (startOptions != null && startOptions.isInitialized()) {
                mainPanel.handleReturnUrl(startOptions.getReturnUrl());
                return;
            }
            // Swaps the loading panel for the main panel; validate lays out the new content.
            getContentPane().remove(loadingPanel);
            getContentPane().add(mainPanel);
            getContentPane().validate();
            setGlassPane(glassPanel);
            glassPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            glassPanel.setOpaque(false);
            // Registering even empty mouse listeners makes the glass pane itself the target of
            // mouse events while it is visible, so clicks and moves do not reach the components
            // beneath it.
            MouseInputAdapter eventPassThrough = new MouseInputAdapter() {
            };    // Instantiate an anonymous class
            glassPanel.addMouseListener(eventPassThrough);
            glassPanel.addMouseMotionListener(eventPassThrough);
            if (standalone) {
                mainPanel.navigator.goLast();
            }
        } catch (FormattedException ex) {
            // The exception message is used as a URL to show. A message that is not a URL, such as
            // the server version error text, makes new URL throw MalformedURLException, which is
            // only printed. A browser is then sent to the return URL parameter if one is present.
            System.out.println("Redirect on error: " + ex.getMessage());
            try {
                AppletContext context = getAppletContext();
                URL target = new URL(ex.getMessage());
                context.showDocument(target);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Exception: " + e.getMessage());
            }
            String returnUrl;
            if (!MainApplet.runAsApplication) {
                returnUrl = getParameter(StartOptions.RETURN_URL_PARAM);
                if (returnUrl != null) {
                    redirect(returnUrl);
                }
            }
        } catch (Exception ex) {
            // Any other failure shows the initialization error with the exception. An applet then
            // also leaves for the return URL when one is given.
            ex.printStackTrace();
            System.out.println("Exception: " + ex.getMessage());
            GuiUtils.showError(frame, Messages.getString("ErrorInitialize"), ex);
            String returnUrl;
            if (!runAsApplication) {
                returnUrl = getParameter(StartOptions.RETURN_URL_PARAM);
                if (returnUrl != null) {
                    redirect(returnUrl);
                }
            }
        }
    }

    /**
     * Shows the server dialog when forced or when it has no preset server name. It returns the
     * name only if the dialog reports a positive result with a non-empty name. Cancelling or
     * clearing the name returns null, and callers treat that as giving up.
     */
    static String chooseServer(Frame rootFrame, boolean forceShow, String host, String userName) throws Exception {
        DialogHTTPServer dialog = new DialogHTTPServer(rootFrame, true, host, userName);
        if (forceShow || dialog.getHTTPServerName().length() == 0) {
            dialog.setVisible(true);
        }
        if (dialog.dialogResult && dialog.getHTTPServerName().length() > 0) {
            return dialog.getHTTPServerName();
        } else {
            return null;
        }
    }

    /**
     * Only an applet can show the URL, through the browser's AppletContext. In application mode
     * nothing is opened, yet success is still logged. Errors such as a malformed URL are printed
     * and swallowed.
     */
    public final void openUrl(String url) {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Attempting to open URL " + url);
        }
        try {
            if (!runAsApplication) {
                AppletContext context = getAppletContext();
                URL u = new URL(url);
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Platform, browser: " + System.getProperty("os.name") + ", " + System.getProperty("http.agent"));
                }
                context.showDocument(u);
            }
            if (DebugLog.debugEnabled) {
                DebugLog.log("Succeeded");
            }
        } catch (Exception ex) {
            System.out.println("Failed");
            ex.printStackTrace();
        }
    }

    /**
     * Opens help in one of three ways: a local help file for a standalone application, a server
     * help page reached through a temporary redirect file for a client-server application, or a
     * help page under the code base that the browser shows for an applet. Errors are printed and
     * not passed on. Without installDir, an application does nothing.
     */
    public final void showHelp(Component c, boolean toggle) {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Attempting to open Help URL");
        }
        try {
            if (runAsApplication) {
                if (this.installDir != null) {
                    File file = null;
                    String s = null;
                    // In standalone mode the help file sits under installDir/help, and its name
                    // comes from the message for the current mode.
                    if (standalone) {
                        String f = this.installDir;
                        int j;
                        // On macOS, an installDir that still contains Java/ViewClient.jar is cut
                        // before that part, so '/Apps/V/Java/ViewClient.jar' becomes '/Apps/V/'.
                        if (isMacOs() && (j = f.indexOf("Java" + File.separatorChar + "ViewClient.jar")) != -1) {
                            f = f.substring(0, j);
                        }
                        file = new File(f + File.separatorChar + "help" + File.separatorChar + Messages.getString(toolsMode ? "HelpTools" : (indigoMode ? "HelpIndigo" : "HelpHtml")));
                    } else {
                        // Client-server help is a server page. A relative message value is
                        // prefixed with the server's base URL, and an absolute http or https value
                        // is kept as it is. toggle selects which of the two help messages is used.
                        PilotServer server = new PilotServer("ViewServer", this.protocol, host, port, false);
                        s = Messages.getString(toggle ? "HelpBs" : "HelpAe");
                        if (!(s.startsWith("http://") || s.startsWith("https://"))) {
                            s = server.getBaseUrl() + s;
                        }
                        // A temporary HTML file whose script sets window.location lets the desktop
                        // open the server page the same way it opens a local file.
                        file = File.createTempFile("help", ".html");
                        FileWriter fw = new FileWriter(file);
                        fw.write("<script language=\"JavaScript\"> window.location = '" + s + "' </script>");
                        fw.close();
                    }
                    // The standalone help file may be missing. The client-server temporary file
                    // exists at this point because createTempFile creates it.
                    if (file.exists()) {
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("Help Found: " + file.getPath());
                        }
                        String os = System.getProperty("os.name");
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("OS: " + os);
                        }
                        // Windows opens the file through rundll32 and ShellExec_RunDLL. On systems
                        // other than Windows and macOS nothing is launched, though success is
                        // still logged.
                        if (os != null && os.toLowerCase().startsWith("windows")) {
                            String command = "rundll32 SHELL32.DLL,ShellExec_RunDLL \"" + file.getAbsolutePath() + "\"";
                            Runtime.getRuntime().exec(command);
                        } else if (isMacOs()) {
                            try {
                                if (DebugLog.debugEnabled) {
                                    DebugLog.log("Attempting MRJFileUtils call to open help");
                                }
                                // Reflection lets this code run without the macOS-only classes on
                                // the class path. It tries com.apple.eio.FileManager first, then
                                // com.apple.mrj.MRJFileUtils. In the client-server case it opens
                                // the server URL directly instead of the temporary file.
                                Class fileMgrClass = null;
                                try {
                                    fileMgrClass = Class.forName("com.apple.eio.FileManager");
                                } catch (ClassNotFoundException ex) {
                                    if (DebugLog.debugEnabled) {
                                        DebugLog.log("com.apple.eio.FileManager not found");
                                    }
                                    fileMgrClass = Class.forName("com.apple.mrj.MRJFileUtils");
                                }
                                Method method = fileMgrClass.getDeclaredMethod("openURL", String.class);
                                if (s != null) {
                                    method.invoke(null, new Object[]{s});
                                } else {
                                    if (DebugLog.debugEnabled) {
                                        DebugLog.log("Attempting MRJFileUtils.openURL call to open " + file.getAbsolutePath());
                                    }
                                    if (DebugLog.debugEnabled) {
                                        DebugLog.log("Converted URL " + file.toURI().toString());
                                    }
                                    method.invoke(null, new Object[]{file.toURI().toString()});
                                }
                                if (DebugLog.debugEnabled) {
                                    DebugLog.log("MRJFileUtils call completed successfully");
                                }
                                // Returns early, so the fallback below runs only when the
                                // reflective call fails.
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                System.out.println("Exception: " + ex.getMessage());
                                // Fallback: the user picks a browser program in a file chooser
                                // shown in the system look and feel. The previous look and feel is
                                // restored before the browser is started with the help file path
                                // as its argument.
                                LookAndFeel previousLaF = UIManager.getLookAndFeel();
                                try {
                                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.out.println("Exception: " + e.getMessage());
                                }
                                JFileChooser browserChooser = new JFileChooser();
                                browserChooser.setDialogTitle(Messages.getString("HelpChooseBrowser"));
                                int result = browserChooser.showOpenDialog(null);
                                try {
                                    UIManager.setLookAndFeel(previousLaF);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.out.println("Exception: " + e.getMessage());
                                }
                                // A cancelled chooser does nothing, and a failure to launch the
                                // browser is only printed.
                                if (result == JFileChooser.APPROVE_OPTION) {
                                    File browser = browserChooser.getSelectedFile();
                                    if (browser != null) {
                                        String[] command = new String[2];
                                        command[0] = browser.getPath();
                                        command[1] = file.getAbsolutePath();
                                        try {
                                            Runtime.getRuntime().exec(command);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            System.out.println("Exception: " + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A missing help file is reported with its path, and the method returns
                        // without logging success.
                        GuiUtils.showError(c, Messages.format("HelpNotFound", new Object[]{file.getPath()}), null);
                        return;
                    }
                }
            } else {
                AppletContext context = getAppletContext();
                String appBase = getCodeBase().toString();
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Codebase: " + appBase);
                }
                String helpBase = Messages.getString("HelpJsp");
                String helpURL = appBase + helpBase;
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Help URL: " + helpURL);
                }
                URL u = new URL(helpURL);
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Platform, browser: " + System.getProperty("os.name") + ", " + System.getProperty("http.agent"));
                }
                String s = System.getProperty("os.name");
                // On Windows, while flag 14 is set, a warning is shown first, and answer 1 clears
                // the flag so later calls skip it. The page opens in the browser window or frame
                // named by the HelpTitle message.
                if (s.indexOf("Windows") >= 0 && userSettings.getFlag(14, true)) {
                    if (GuiUtils.showConfirm(c, Messages.format("HelpBlockerWarning", new Object[]{host}), Messages.getString(standalone ? "HelpTitleBitmapViewer" : "HelpTitle"), 0) == 1) {
                        userSettings.setFlag(14, false);
                    }
                }
                context.showDocument(u, Messages.getString("HelpTitle"));
            }
            if (DebugLog.debugEnabled) {
                DebugLog.log("Succeeded");
            }
        } catch (Exception ex) {
            System.out.println("Failed");
            ex.printStackTrace();
        }
    }

    /**
     * Called by the browser before start. It shows only the loading panel, with the loader.gif
     * icon and a text that updateStartupProgress replaces during startup.
     */
    @Override
    public void init() {
        loadingPanel.setLayout(new BorderLayout());
        loadingPanel.setBackground(Color.white);
        loadingPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        getContentPane().add(loadingPanel);
        loadingPanel.add(loadingLabel, BorderLayout.NORTH);
        loadingLabel.setIcon(GuiUtils.loadIcon("loader.gif", this));
        loadingLabel.setIconTextGap(20);
    }

    /**
     * Runs initApplet on a separate InitThread, so start returns at once and the loading panel can
     * show progress. Each call to start launches another initialization.
     */
    @Override
    public void start() {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Applet start");
        }
        Thread initThread = new Thread() {
            @Override
            public final void run() {
                setName("InitThread");
                MainApplet.this.initApplet();
            }
        };
        initThread.start();
    }

    @Override
    public void stop() {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Applet stop");
        }
    }

    /**
     * destroy passes true to PanelMain.stop and destroyignore passes false; what the flag does is
     * decided inside stop.
     */
    @Override
    public void destroy() {
        disposeViewer(true);
    }

    public void destroyignore() {
        disposeViewer(false);
    }

    /**
     * Returns the panel's session state, or null before startup has built the panel or after the
     * viewer has been disposed.
     */
    public String warnunsaved() {
        if (mainPanel != null) {
            return mainPanel.getSessionState();
        } else {
            return null;
        }
    }

    /**
     * Clearing mainPanel and userSettings means a second call does not stop the panel again, and
     * later warnunsaved calls return null.
     */
    private void disposeViewer(boolean allowCloseWithoutFiles) {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Applet destroy");
        }
        if (mainPanel != null) {
            mainPanel.stop(allowCloseWithoutFiles);
            mainPanel = null;
        }
        userSettings = null;
    }

    /**
     * Desktop entry point. It enables logging, derives installDir and language, reads the
     * arguments, and either connects to a server or creates a local one. It then builds the frame
     * and splash, runs initApplet synchronously, sizes and shows the frame, and checks the
     * license. It exits with 1 when connecting fails and with -1 when the panel is missing or the
     * license is invalid. Other exceptions are printed.
     */
    public static void main2(String args[]) {
        SplashThread splash = null;
        try {
            final MainApplet applet = new MainApplet();
            DebugLog.setDebugEnabled(true);

            if (DebugLog.debugEnabled) {
                DebugLog.log("Starting viewer application from main()");
            }
            if (DebugLog.debugEnabled) {
                DebugLog.log("user.dir: " + System.getProperty("user.dir"));
            }
            if (DebugLog.debugEnabled) {
                DebugLog.log("user.name: " + System.getProperty("user.name"));
            }
            if (DebugLog.debugEnabled) {
                DebugLog.log("java.library.path: " + System.getProperty("java.library.path"));
            }
            String classpath = System.getProperty("java.class.path");
            if (DebugLog.debugEnabled) {
                DebugLog.log("java.class.path: " + classpath);
            }

            // With a single class path entry that ends in .jar, installDir is that entry's folder:
            // '/opt/v/ViewClient.jar' gives '/opt/v'.
            applet.userName = SystemSettings.getUser();
            int ls = classpath.lastIndexOf(File.pathSeparatorChar);
            applet.installDir = ls > 0 ? classpath.substring(0, ls) : classpath;
            ls = classpath.lastIndexOf(File.separatorChar);
            if (applet.installDir.toLowerCase().endsWith(".jar") && ls > 0 && ls < applet.installDir.length()) {
                applet.installDir = applet.installDir.substring(0, ls);
            }
            // language starts as the default locale's full form, for example 'de_DE'. /lang or
            // standalone mode may replace it, and validateLanguage runs last.
            applet.language = Locale.getDefault().toString();
            if (DebugLog.debugEnabled) {
                DebugLog.log("Default language: " + applet.language + " (" + Locale.getDefault().getLanguage() + ")");
            }

            boolean standardStartup = false;
            if (args != null && args.length > 0) {
                boolean unescapeUrlQuery = false;
                applet.commandArgs = new Vector(args.length);
                for (int c = 0; c < args.length; ++c) {
                    String arg = args[c];
                    // An argument that begins with '?' or equals '#' switches to standalone mode
                    // and makes every later plain argument XML-unescaped. The /lang= and /compare
                    // options are consumed and not stored. Each argument is read with charAt(0),
                    // so none may be empty.
                    if (arg.charAt(0) == '?' || arg.equals("#")) {
                        unescapeUrlQuery = true;
                        applet.standalone = true;
                    } else if (arg.startsWith("/lang=")) {
                        String x = arg.substring("/lang=".length());
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("Language default: " + applet.language);
                        }
                        // A /lang value shorter than two characters is ignored. A longer one also
                        // stops standalone mode from replacing it with the locale.
                        if (x.length() >= 2) {
                            applet.language = x;
                            standardStartup = true;
                            if (DebugLog.debugEnabled) {
                                DebugLog.log("Language parameter: " + applet.language);
                            }
                        }
                    } else if (arg.equalsIgnoreCase("/compare")) {
                        applet.compareFiles = true;
                        MainApplet.toolsMode = true;
                    } else {
                        if (unescapeUrlQuery) {
                            arg = MarkupReader.unescapeXml(arg);
                        }
                        applet.commandArgs.add(arg);
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("args[" + c + "] = " + args[c] + " -> " + arg);
                        }
                    }
                }
            }
            // Set before initApplet runs, so all later code takes the application paths.
            MainApplet.runAsApplication = true;

            // If we're running in standalone mode, use the local server
            if (applet.standalone) {
                // A standalone run asks the local server for its flags with the same request 18
                // used elsewhere. The first mode flag needs the low five bits to equal 8, the next
                // two test bits 0x20 and 0x10, and 0x1000 turns on extendedFeatures. For example,
                // flags 0x28 set the first two mode flags but not the third.
                LocalServer server = new LocalServer(applet.installDir);
                ServerResponseParser info = server.request(18, null);
                applet.serverFlags = info.serverFlags;
                applet.indigoMode = (applet.serverFlags & 0x1f) == 8;
                applet.gilboaMode = (applet.serverFlags & 0x20) == 0x20;
                applet.graphicsMode = (applet.serverFlags & 0x10) == 0x10;
                applet.extendedFeatures = (applet.serverFlags & 0x1000) == 0x1000;
                // Without a valid /lang, standalone mode builds the language from the locale's
                // language and country, so 'fr' and 'CA' give 'fr_CA'. Any zh form then becomes
                // zh_CN.
                if (!standardStartup) {
                    applet.language = Locale.getDefault().getLanguage();
                    String country = Locale.getDefault().getCountry();
                    if (country != null && country.length() > 0) {
                        applet.language += "_" + country;
                    }
                    if (DebugLog.debugEnabled) {
                        DebugLog.log("Default Language: " + applet.language);
                    }
                }
                if (languageMatches(applet.language, "zh")) {
                    if (DebugLog.debugEnabled) {
                        DebugLog.log("Using Simplified Chinese (zh_CN) for " + applet.language);
                    }
                    applet.language = "zh_CN";
                }
            }
            // Unsupported languages fall back to en: fr_CA stays because it matches fr, while pt
            // becomes en.
            applet.validateLanguage(true, true);
            if (DebugLog.debugEnabled) {
                DebugLog.log("Verified Language: " + applet.language);
            }
            // Messages must be loaded here, before the title, the server dialog and initApplet use
            // them.
            Messages.load(applet.language, "BitmapViewer", new URL("file://" + System.getProperty("user.dir") + File.separatorChar), applet.standalone);

            final JFrame jframe = new JFrame();
            applet.frame = jframe;
            // JFrame runs the window listeners before the default close operation, so the destroy
            // listener added below runs before the process exits.
            jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // The tools and mode-specific titles apply only in standalone mode; a client-server
            // run always gets MainTitle. The build and the Java version fill the message
            // arguments.
            jframe.setTitle(Messages.format(applet.standalone
                    ? toolsMode
                    ? "MainTitleToolsViewer"
                    : applet.indigoMode
                            ? applet.gilboaMode
                            ? "MainTitleGilboaViewer"
                            : applet.flexRipIndigoMode
                                    ? "MainTitleFlexRipIndigoViewer"
                                    : "MainTitleIndigoViewer"
                            : "MainTitleBitmapViewer"
                    : "MainTitle",
                    new Object[]{getVersion(), JavaVersion.javaVersion}));

            jframe.getContentPane().add(applet, BorderLayout.CENTER);
            jframe.setIconImage(applet.getApplicationIcon(false).getImage());
            // Index 0 is applied before any dialog, so the server dialog and the splash already
            // use the custom look and feel. initApplet switches later only if the stored index
            // differs.
            applet.setLookAndFeel(0);

            if (!applet.standalone) {
                UrlUtils.setRetryCount(1); // only one retry on application startup

                // Client-server applications always use http. Without arguments the server dialog
                // is forced, a failed connection keeps offering it, and cancelling exits with
                // status 1.
                applet.protocol = "http";
                // no arguments from command line, show the pilot dialog
                boolean forceShow = applet.commandArgs == null;
                boolean connected = connect2(applet, forceShow, true, false);
                if (!connected) {
                    System.exit(1);
                }
            }
            // No splash in tools mode; otherwise the logo follows the mode flags, and the finally
            // block hides it.
            if (!MainApplet.toolsMode) {
                String logo = applet.standalone
                        ? MainApplet.toolsMode
                        ? "splashtools.png"
                        : applet.indigoMode
                                ? applet.gilboaMode
                                ? "splashhpssinnew.png"
                                : applet.flexRipIndigoMode
                                        ? "splashhp.png"
                                        : "splashhpssin50.png"
                                : applet.graphicsMode
                                        ? "splashgr.png"
                                        : "splashbm.png"
                        : "splashbs.png";
                splash = new SplashThread(applet, jframe, logo);
                splash.show();
            }
            // Runs synchronously here, unlike the applet's start. A null mainPanel afterwards
            // means startup failed, and the process exits with -1.
            applet.initApplet();
            if (applet.mainPanel == null) {
                System.exit(-1);
            }

            isMacOs();
            final Settings settings = applet.userSettings;
            if (DebugLog.debugEnabled) {
                DebugLog.log("Frame user settings size: " + settings.getFrameSize() + "; maximized: " + settings.isMaximized());
            }
            // screenSize is read once and reused by the resize listener, so it stays fixed for the
            // life of the frame.
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            if (DebugLog.debugEnabled) {
                DebugLog.log("Screen size: " + screenSize);
            }
            if (DebugLog.debugEnabled) {
                DebugLog.log("Frame size: " + jframe.getSize() + "; position: " + jframe.getLocation());
            }
            // A maximized setting fills the screen; otherwise the saved size is centered, so a
            // 1200x800 frame on a 1920x1080 screen goes to (360, 140). 0xFF - MAXIMIZED_BOTH is
            // 0xF9, which clears both maximized bits.
            if (settings.isMaximized()) {
                jframe.setSize(screenSize);
                jframe.setLocation(0, 0);
                jframe.setExtendedState(jframe.getExtendedState() | Frame.MAXIMIZED_BOTH);
            } else {
                jframe.setExtendedState(jframe.getExtendedState() & (0xFF - Frame.MAXIMIZED_BOTH));
                jframe.setSize(settings.getFrameSize());
                jframe.setLocation((screenSize.width - jframe.getSize().width) / 2, (screenSize.height - jframe.getSize().height) / 2);
            }

            jframe.setVisible(true);
            jframe.addWindowListener(new WindowAdapter() {
                @Override
                public final void windowClosing(WindowEvent e) {
                    applet.destroy();
                }
            });
            jframe.addComponentListener(new ComponentAdapter() {
                @Override
                public final void componentResized(ComponentEvent e) {
                    // When the settings say maximized but the frame has left that state, the saved
                    // size is restored and centered. The setting is then cleared, so this happens
                    // only once.
                    if (settings.isMaximized() && (jframe.getExtendedState() & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH) {
                        jframe.setSize(settings.getFrameSize());
                        jframe.setLocation((screenSize.width - jframe.getSize().width) / 2, (screenSize.height - jframe.getSize().height) / 2);
                        settings.setMaximized(false);
                    }
                }
            });
            try {
                // An invalid license exits with -1. A failure during the check only shows an
                // error, and the viewer keeps running.
                boolean licenseValid = applet.mainPanel.session.checkLicense(jframe, false);
                if (!licenseValid) {
                    System.exit(-1);
                }
            } catch (Throwable t) {
                GuiUtils.showError(jframe, Messages.getString("LicenseSetupError"), t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception: " + e.getMessage());
        } finally {
            // Hides the splash whether startup returned normally or threw.
            if (splash != null) {
                splash.hide();
            }
        }
    }

    /**
     * Connects a client-server application and stores the host and flags on success. It first asks
     * for a server when forcePilot is set or no host is known, then loops; each attempt sends
     * request 18 and requires server version 1. It returns true on success. It returns false on
     * cancel, or when canRepeat is false and an attempt fails. quiet suppresses the error
     * messages.
     */
    public static boolean connect2(MainApplet applet, boolean forcePilot, boolean canRepeat, boolean quiet) {
        if (DebugLog.debugEnabled) {
            DebugLog.log("connect("
                    + applet.host + ", "
                    + applet.port + ", "
                    + forcePilot + ", "
                    + canRepeat + ", "
                    + quiet + ", "
                    + ")");
        }
        String usedServer = applet.host;
        try {
            if (forcePilot
                    || applet.host == null
                    || applet.host.length() == 0) {
                usedServer = chooseServer(applet.frame, forcePilot, applet.host, applet.userName);
                if (usedServer == null) {
                    return false;
                }
            }
            do {
                try {
                    // A new PilotServer is built for each attempt, so a server chosen in the
                    // dialog is used for the next try.
                    PilotServer server = new PilotServer("ViewServer", applet.protocol, usedServer, applet.port, false);
                    InetAddress addr = InetAddress.getLocalHost();
                    // The body looks like 'host=pc1&name=user1&lang=en&java=...'. host and name go
                    // through Page.encode, while the language and the Java version are added as
                    // they are.
                    String data = "host=" + Page.encode(addr.getHostName());
                    if (applet.userName != null && applet.userName.length() > 0) {
                        data += "&name=" + Page.encode(applet.userName);
                    }
                    data += "&lang=" + applet.language;
                    data += "&java=" + System.getProperty("java.version");
                    ServerResponseParser response = server.request(18, data);
                    if (response.serverVersion != 1) {
                        throw new FormattedException(Messages.getString("ServerVersionError") + ": " + response.serverVersion + " (" + 1 + ")");
                    }
                    applet.serverFlags = response.serverFlags;
                    applet.extendedFeatures = (applet.serverFlags & 0x1000) == 0x1000;
                    // host changes only on success, so after a failure the dialog still offers the
                    // last host that worked.
                    applet.host = usedServer;
                    return true;
                } catch (UnknownHostException ex) {
                    if (!canRepeat) {
                        if (!quiet) {
                            GuiUtils.showMessage(applet.frame,
                                    Messages.format("ConnectionError", new Object[]{usedServer}),
                                    Messages.getString("ErrorTitle"), 2);
                        }
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("Exception: " + ex.getMessage());
                }
                // With repeats allowed, the first failure of a preset host goes straight to the
                // dialog without a message, since forcePilot is still false. After that forcePilot
                // is true, so every later failure shows the error before the dialog reappears. The
                // loop ends only on success or when the dialog is cancelled.
                if (forcePilot || !canRepeat) {
                    if (!quiet) {
                        GuiUtils.showMessage(applet.frame,
                                Messages.format("ConnectionError", new Object[]{usedServer}),
                                Messages.getString("ErrorTitle"), 2);
                    }
                    if (!canRepeat) {
                        return false;
                    }
                }
                forcePilot = true;
                usedServer = chooseServer(applet.frame, forcePilot, applet.host, applet.userName);
                if (usedServer == null) {
                    return false;
                }
            } while (true);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Tries the server in up to three stages, each through connect2: directly, then with the host
     * excluded from the proxy, then with the host itself as an HTTP proxy on port 8080. Only the
     * last stage shows errors. Properties changed for a failed stage are restored before the next
     * one, but those of a successful stage stay set.
     */
    public static boolean connectWithProxyFallback(MainApplet applet, boolean forcePilot, boolean canRepeat) {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Conneting to " + applet.host + "...");
        }
        if (connect2(applet, forcePilot, canRepeat, true)) {
            return true;
        }
        if (DebugLog.debugEnabled) {
            DebugLog.log("FAILED");
        }

        // Properties.setProperty returns the previous value, or null when there was none. That
        // value decides below whether to restore the property or remove it.
        Object oldNonProxyHosts = System.getProperties().setProperty("http.nonProxyHosts", applet.host);
        if (DebugLog.debugEnabled) {
            DebugLog.log("Set property http.nonProxyHosts to " + applet.host);
        }

        if (DebugLog.debugEnabled) {
            DebugLog.log("Conneting to " + applet.host + "...");
        }
        if (connect2(applet, forcePilot, canRepeat, true)) {
            return true;
        }
        if (DebugLog.debugEnabled) {
            DebugLog.log("FAILED");
        }

        if (DebugLog.debugEnabled) {
            DebugLog.log("Reset property http.nonProxyHosts");
        }
        // Restored before the proxy stage, so the two settings are never combined.
        if (oldNonProxyHosts != null) {
            System.getProperties().setProperty("http.nonProxyHosts", oldNonProxyHosts.toString());
        } else {
            System.getProperties().remove("http.nonProxyHosts");
        }

        Object oldProxyHost = System.getProperties().setProperty("http.proxyHost", applet.host);
        if (DebugLog.debugEnabled) {
            DebugLog.log("Set property http.proxyHost to " + applet.host);
        }

        // The proxy port is always 8080, whatever applet.port holds.
        Object oldProxyPort = System.getProperties().setProperty("http.proxyPort", "8080");
        if (DebugLog.debugEnabled) {
            DebugLog.log("Set property http.proxyPort to 8080");
        }

        if (DebugLog.debugEnabled) {
            DebugLog.log("Conneting to " + applet.host + "...");
        }
        if (connect2(applet, forcePilot, canRepeat, false)) {
            return true;
        }
        if (DebugLog.debugEnabled) {
            DebugLog.log("FAILED");
        }

        // After the final failure, both proxy properties go back to their earlier values or are
        // removed.
        if (oldProxyHost != null) {
            System.getProperties().setProperty("http.proxyHost", oldProxyHost.toString());
        } else {
            System.getProperties().remove("http.proxyHost");
        }
        if (DebugLog.debugEnabled) {
            DebugLog.log("Reset property http.proxyHost");
        }

        if (oldProxyPort != null) {
            System.getProperties().setProperty("http.proxyPort", oldProxyPort.toString());
        } else {
            System.getProperties().remove("http.proxyPort");
        }
        if (DebugLog.debugEnabled) {
            DebugLog.log("Reset property http.proxyPort");
        }

        // Finally, we failed
        return false;
    }

    /**
     * The applet context is taken first, then destroy releases the panel and settings before the
     * browser is sent to the target. A null target only disposes the viewer, and a malformed one
     * is printed.
     */
    public final void redirect(String target) {
        AppletContext context = getAppletContext();
        destroy();

        if (target != null) {
            if (DebugLog.debugEnabled) {
                DebugLog.log("Redirect: " + target);
            }
            try {
                URL url = new URL(target);
                context.showDocument(url);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
    }
}
