/*
 * Runs the bitmap viewer either as a browser applet or, through main, as a desktop application
 * inside a JFrame, and prepares everything the MainWindow2 panel needs before it replaces the
 * loading panel. Startup reads options from applet parameters or command-line arguments and gets a
 * feature bit mask from the resource loader, which is a LocalImageServer or a ServerConnection.
 * That mask trims the PreferenceStore defaults, and the result goes into the page or image list
 * handed to MainWindow2. The static runningAsApplication and compareRequested flags are set by
 * main before initialize runs, and they steer most branches. Helper methods cover language
 * matching, look-and-feel selection, opening help pages or URLs, connecting with proxy fallbacks,
 * and redirecting the browser after teardown.
 */
package com.valvonex.bitmapview.client;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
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
import javax.swing.text.html.parser.ParserDelegator;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.JavaVersion;
import com.valvonex.core.Log;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;
import com.valvonex.core.UiUtils;

public class MainApplet extends JApplet {
  // Flag indicating whether this is an applet (false),
  // or a standalone application (true):
  static boolean runningAsApplication = false;
  /**
   * Set by main for the /compare argument. Unlike the per-instance compareEnabled, it also clears
   * settings.loadEnabled, changes the help page, title and splash choice, and suppresses the
   * splash screen.
   */
  static boolean compareRequested = false;
  
  /**
   * True when main saw an argument starting with "?" or equal to "#". It selects the
   * LocalImageServer loader, the -c/-o/-r argument parsing in initialize, and the standalone help,
   * title and splash choices.
   */
  boolean standalone = false;
  /**
   * Set in main when the low five feature bits equal 8. It picks the title, splash image and help
   * page, and initialize sets smoothScroll to its negation.
   */
  private boolean indigo = false;
  /**
   * Feature bit 0x20 in standalone mode; it only chooses between the two indigo titles and splash
   * images.
   */
  boolean gilboa = false;
  boolean unusedFlag = false;
  /**
   * Feature bit 0x10 in standalone mode. Indigo needs that bit clear, so the two flags are never
   * both true, and grayscale only changes the splash image.
   */
  private boolean grayscale = false;
  /**
   * When true, getIcon uses the BS icon family and initialize keeps settings.syncEnabled false.
   */
  boolean bsEdition = false;
  /**
   * Limited and trial editions pick the alternate icon and switch off grid snapping, rulers,
   * toolbar and antialiasing before the feature mask is applied.
   */
  boolean limitedEdition = false;
  boolean trialEdition = false;
  /**
   * Copied from feature bit 0x1000 wherever server flags arrive; applyLookAndFeel reads it to turn
   * the custom look off.
   */
  private boolean noCustomLook = false;
  
  private int unusedCounter;
  
  /**
   * Default feature mask used until a loader reports flags. 2503 is 0x800+0x100+0x80+0x40+4+2+1,
   * so by default the bits 8, 0x200, 0x400, 0x1000 and 0x2000 are clear.
   */
  private int serverFeatures = 2503;
  /**
   * Set by /compare or the compare applet parameter. In initialize it makes the first extra
   * argument the diff file instead of appending it to the file list, and it is passed on to
   * MainWindow2.
   */
  private boolean compareEnabled = false;
  
  // Server connection parameters:
  String userName = null;
  /**
   * Value of the loggedinuser applet parameter, handed to settings.login together with userName.
   */
  private String loggedInUser = null;
  String protocol = null;
  String host = null;
  /**
   * Starting port; applet mode replaces it with the code base port or the port parameter.
   */
  int port = 8080;
  PasswordAuthentication credentials = null;
  /**
   * Passed unchanged to each ServerConnection built in this class.
   */
  Map options = null;
  
  // Common parameters for all version are stored here as well:
  String installDir = null;
  String language = null;
  /**
   * Command-line arguments that remain after main removes the marker, /lang= and /compare entries;
   * element 0 is the primary file.
   */
  private Vector args = null;

  /**
   * Null until initialize builds it and again after disposeViewer; main exits when it is still
   * null after initialize.
   */
  MainWindow2 mainPanel;
  Frame parentFrame = null;
  /**
   * Last id passed through applyLookAndFeel. The value -1 makes the first call install a look and
   * feel, because every computed id is 0 or more.
   */
  private int lookAndFeelId = -1;
  /**
   * Created in initialize and cleared by disposeViewer; main reads it for the window size after
   * initialize returns.
   */
  PreferenceStore settings;
  
  // Approval-only parameters:
  String annotationCallbackUrl = null;
  String approvalCallbackUrl = null;
  
  /**
   * Installed as the glass pane once the main panel is shown; it carries a wait cursor and the
   * AppletMouseAdapter listeners.
   */
  JPanel glassPane = new JPanel();
  
  /**
   * Shown by init with statusLabel while startup runs; initialize removes it when the main panel
   * takes its place.
   */
  private JPanel loadingPanel = new JPanel();
  private JLabel statusLabel = new JLabel();
  
  
  /**
   * Shown in getAppletInfo, in the log, and as the first argument of the frame title format in
   * main.
   */
  static String getBuildNumber() {
    // Bitmap Build
    return "2401"; 
  }
  
  /**
   * Case-insensitive prefix test on os.name; a missing property counts as not macOS.
   */
  static boolean isMac() {
    String os = System.getProperty("os.name");
    if (os == null) return false;
    return os.toLowerCase().startsWith("mac");
  }
  
  /**
   * True only when sun.arch.data.model is exactly "64"; main appends " x64" to the Java version in
   * the title in that case.
   */
  private static boolean is64Bit() {
    return "64".equals(System.getProperty("sun.arch.data.model"));
  }
  
  /**
   * Reads the desktop scale factor only on macOS. A Float whose integer part is 2 counts as
   * Retina; any other value, a non-Float value, or a missing property does not. Within this class
   * the result is only logged.
   */
  private static boolean isRetina() {
    if (!isMac()) return false;
    Object obj = Toolkit.getDefaultToolkit().
            getDesktopProperty("apple.awt.contentScaleFactor");
    if (obj instanceof Float) {
        Float f = (Float) obj;
        return f.intValue() == 2;
    } else {
        return false;
    }
  }
  
  static boolean isRunningAsApplication() {
    return runningAsApplication;
  }

  /**
   * Also used as the browser status text when a web session starts in initialize.
   */
  @Override
  public String getAppletInfo() {
    return "Northwind WebCenter Viewer build " + getBuildNumber() + ". Copyright 2006-2018 Northwind Imaging.";
  }
  
  /**
   * The BS editions choose the full BS icon, or the DFE icon when limited or trial is set; every
   * other edition uses the plain icon. The small flag picks the 16-pixel variant of each, for
   * example bsEdition with trialEdition and small gives ApplicationIconDFE16.png.
   */
  public final ImageIcon getIcon(boolean small) {
    String filename = bsEdition?
        !limitedEdition && !trialEdition?
            small? "ApplicationIconBS16.png" : "ApplicationIconBS.png" :
            small? "ApplicationIconDFE16.png" : "ApplicationIconDFE.png" :
        small? "ApplicationIcon16.png" : "ApplicationIcon.png";
    return UiUtils.loadIcon(filename, this);
  }
  
  /**
   * The caller's id is shifted by 2 when the custom look is not allowed. Its parity then chooses
   * the custom or the system look, and the last applied id is remembered so repeated calls with
   * the same result do nothing.
   */
  private void applyLookAndFeel(int lookAndFeelId) {
    boolean enabled = !noCustomLook;
    // Custom look is refused for any language matching one of these four prefixes, including
    // regional forms such as "ja_JP" or "zh_CN".
    if (isLanguage(language, "ja") || isLanguage(language, "zh") || 
        isLanguage(language, "ru") || isLanguage(language, "th")) {
      // Custom look and feel is disabled for these languages:
      enabled = false;
    }
    
    // Example: id 0 with the custom look disabled becomes 2, and id 1 becomes 3. The parity is
    // unchanged, but the stored value differs from the enabled case, so toggling noCustomLook
    // still triggers a reinstall.
    lookAndFeelId += enabled? 0 : 2;
    
    if (Log.enabled) Log.log("Going to set look and feel: " + lookAndFeelId + " old value was: " + this.lookAndFeelId);
    // The comparison uses the shifted id, so a call that produces the same shifted value as the
    // last one returns before touching UIManager.
    if (this.lookAndFeelId == lookAndFeelId) return;
    try {
      // Nothing is installed unless JavaVersion reports 1.4 or later, but the id is still recorded
      // at the end.
      if (JavaVersion.isJava14) {
        if (Log.enabled) Log.log("Setting look and feel: " + lookAndFeelId);
        // Even ids install the custom look and feel, constructed with the enabled flag, so id 2
        // gives the custom look in its disabled form. Odd ids use the platform's system look and
        // feel.
        if ((lookAndFeelId & 1) == 0) {
          UIManager.setLookAndFeel(new EskoLookAndFeel(enabled));
        } else {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        if (Log.enabled) Log.log("Look and feel set sucessfully");
      }
    } catch(Exception ex) {
      ex.printStackTrace();
      System.out.println("Exception: " + ex.getMessage());
    }
    // Recorded even when installation threw, so the same id is not attempted again on the next
    // call.
    this.lookAndFeelId = lookAndFeelId;
  }

  /**
   * Matches either the whole code, ignoring case, or the code followed by an underscore. For
   * example, "ZH_tw" matches "zh", "en" matches "en", and "english" does not match "en". A null
   * language never matches.
   */
  private static boolean isLanguage(String language, String prefix) {
    return language != null && (language.compareToIgnoreCase(prefix) == 0 ||
           language.toLowerCase().startsWith(prefix.toLowerCase() + "_"));
  }
  
  /**
   * Replaces a null or unsupported language with "en". For example, "zh_TW" and "pt" become "en",
   * while "de_AT" and "ZH_CN" are kept, the latter because compareToIgnoreCase equals zero for
   * "zh_cn".
   */
  public final void validateLanguage(boolean  invalidInput, boolean applyLanguage) {
    if (language == null || (
        !isLanguage(language, "de") && !isLanguage(language, "en") && 
        !isLanguage(language, "es") && !isLanguage(language, "fr") && !isLanguage(language, "it") &&
        !isLanguage(language, "ja") && !isLanguage(language, "zh_cn"))) {
      language = "en";
    }
  }

  
  /**
   * Loads URIs into the header bar, optionally replacing the current files. An empty vector
   * returns at once, before any mode change.
   */
  final void openFiles(Vector uris, boolean batch, boolean replaceOld, Boolean append) {
    if (uris.size() == 0) return;
    
    // A blinking diff view is switched to tool mode 0 before new files arrive. A failure is only
    // logged, so the files still open.
    if (ComponentUtils.isBlinkingDiffMode(mainPanel.session.getToolMode())) {
      try {
        mainPanel.session.setToolMode(0);
        Log.log("Reset blinking diffmode before opeining new files");
      } catch(Exception ex) {
        Log.log("Exception thrown when trying to reset diffmode: " + ex.getMessage());
      }
    }

    // Each element must be a java.net.URI; the File(URI) constructor accepts only absolute,
    // hierarchical file: URIs and throws IllegalArgumentException otherwise.
    File[] files = new File[uris.size()];
    for(int i = 0; i < uris.size(); i++) {
      files[i] = new File((URI) uris.get(i));
    }
    // With replaceOld the current list is cleared first; otherwise addFiles receives the append
    // flag, which is a Boolean and may be null.
    if (replaceOld) {
      mainPanel.headerBar.clearFiles();
    }
    mainPanel.headerBar.addFiles(files, append);
    // The header bar is hidden only for a batch of exactly one file; interactive opens and
    // multi-file batches show it.
    mainPanel.headerBar.setVisible(!batch || uris.size() > 1);
  }
  
  /**
   * Every parameter read by this class passes through here and is URL-decoded as UTF-8. For
   * example, "a+b%20c" becomes "a b c". Absent parameters stay null.
   */
  @Override
  public String getParameter(String name) {
    String value = super.getParameter(name);
    if (value != null) {
      try {
        // UnsupportedEncodingException cannot occur for utf-8 in practice. An invalid % sequence
        // makes URLDecoder throw IllegalArgumentException, which is not caught here and reaches
        // the caller.
        return URLDecoder.decode(value, "utf-8");
      } catch (UnsupportedEncodingException uee) {
        // Just return the string as is.
      }
    }
    return value;
  }

  /**
   * Splits a "|"-separated parameter into a Vector of strings, for example "a||b" gives "a", ""
   * and "b". Null or empty input yields null, not an empty Vector, and callers test for null.
   */
  private static Vector splitList(String string) {
    Vector result = null;
    if (string != null && string.length() > 0) {
      // String.split drops trailing empty strings, so "a|b|" gives two entries and "|" gives none,
      // which leaves the result null.
      String[] list = string.split("\\|");
      if (list.length != 0) {
        result = new Vector(list.length);
        for(int i = 0; i < list.length; i++) {
          result.add(list[i]);
        }
      }
    }
    return result;
  }
  
  /**
   * Builds a log-friendly string with ", " between elements, for example [x, y] gives "x, y". A
   * null list gives "".
   */
  private static String joinList(Vector list) {
    String result = "";
    if (list != null) {
      for(int i = 0; i < list.size(); i++) {
        result += (String) list.get(i);
        if (i < list.size() - 1) result += ", ";
      }
    }
    return result;
  }
  
  // Set connection host for the applet:
  public final void setHost(String host) {
    // The field is used by later connections. In addition, when the session's current server is a
    // ServerConnection it is retargeted at once; any other server type is left unchanged.
    this.host = host;
    if (mainPanel != null && mainPanel.session != null && mainPanel.session.server != null && mainPanel.session.server instanceof ServerConnection) {
      ServerConnection connection = (ServerConnection)mainPanel.session.server;
      connection.setHost(host);
    }
  }
  
  /**
   * Updates the loading panel's status label and logs the text; startup calls it at each phase
   * before the main panel replaces that panel.
   */
  private void setStartupProgress(String status) {
    Log.log("updateStartupProgress: " + status);
    statusLabel.setText(status);
  }
  
  /**
   * Main startup routine, shared by applet and application. It gathers options from parameters or
   * args, creates the loader and PreferenceStore, masks settings with the server features, builds
   * the image or page list, and installs MainWindow2. A MessageException is treated as a redirect;
   * any other exception shows ErrorInitialize, and in an applet both cases redirect to the return
   * URL parameter when one is given.
   */
  public final void initialize() {
    try {
      if (Log.enabled) Log.log("Applet init");

    String file = null;
    // Cleared when any consumed switch argument is seen; it then disables overview rebuilding for
    // the ImageSource below.
    boolean rebuildOverviews = true;
    String diffFile = null,
          cadFile = null,
          styleFile = null;
          
    // The margin comes from a -c argument or the margin_* parameters. A non-null margin also puts
    // the ImageSource into diff mode below.
    DoubleRect margin = null, previousMargin = null;
    Point2D.Double origin = null;
    Integer docOrientation = null;
    
    Vector userFilter = null,
          userDefaults = null,
          userPreferences = null;
    // Colour model 1 unless the colormodel parameter gives 0, 1 or 2.
    int colormodel = 1;

    // The value -1 for population and annotationcolor means "not given"; annotationcolor is only
    // applied when it differs from -1.
    int viewerStyle = 0,
        population = -1,
        annotationstatus = 0,
        annotationphase = 0,
        annotationlevel = 0,
        annotationcount = 0,
        annotationcolor = -1,
        units = 0,
        charcount = 0;
    
    boolean annotationaddglobal = false,
            syncback = false,
            annotationblockdeletesaved = false;
            
    String pageList = null;
    // Default viewer name for ServerConnection, replaceable by a non-empty webappviewer parameter.
    String webAppViewer = "ViewServer";
    
    if (runningAsApplication) {
      if (Log.enabled) {
        Log.log("Running as an application");
        Log.log("MacOS: " + isMac());
        Log.log("Retina: " + isRetina());
      }
      
      // Argument 0 is always the primary file; how the rest are read depends on standalone mode.
      if (args != null && args.size() > 0) {
        int ignored = 0;
        file = (String)args.get(0);
        if (standalone) {
          for(int k = 1; k < args.size(); k++) {
            String s = (String)args.get(k);
            if (s.length() > 0) {
              // A literal "null" argument is a placeholder; it is skipped but still counts as a
              // consumed switch.
              if (s.equals("null")) {
                ignored = 1;
              } else if (s.charAt(0) == '-' && s.length() > 1) {
                // "-c" with a colon holds four colon-separated numbers: top, left, height and
                // width. Example: "-c10:20:100:50" gives min (x=20, y=10) and max (x=70, y=110).
                // Any parse error drops the margin entirely.
                if (s.charAt(1) == 'c' && s.indexOf(':') > 0) {
                  ignored = 1;
                  try {
                    margin = new DoubleRect();
                    String str = s.substring(2, s.length());
                    // When fewer than four tokens exist, the last one is reused. For example,
                    // "-c1:2" reads 1, 2, 2, 2 and yields min (2,1) and max (4,3).
                    for (int n = 0; n < 4; n++) {
                      String token = str;
                      int separatorIndex = token.indexOf(':');
                      if (separatorIndex >= 0) {
                        token = str.substring(0, separatorIndex);
                        str = str.substring(separatorIndex + 1, str.length());
                      }
                      double d = Double.parseDouble(token);
                      switch (n) {
                      default:
                        break;

                      case 0:
                        margin.min.y = d;
                        break;

                      case 1:
                        margin.min.x = d;
                        break;

                      case 2:
                        // Unlike the margin_* parameters, the third and fourth values are extents
                        // added to the minimum corner, not absolute edges.
                        margin.max.y = d + margin.min.y;
                        break;

                      case 3:
                        margin.max.x = d + margin.min.x;
                        break;
                      }
                    }
                  } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    margin = null;
                  }
                } else if (s.charAt(1) == 'o' && s.indexOf('.') == -1) {
                  ignored = 1;
                } else if (s.charAt(1) == 'r' && s.indexOf('.') == -1) {
                  ignored = 1;
                  // Only the exact form "-rtrue" sets orientation 0; other -r switches leave it
                  // for the settings default further down.
                  if (s.equals("-rtrue"))
                    docOrientation = Integer.valueOf(0);
                } else {
                  // In compare mode the first extra name becomes the diff file and later ones are
                  // dropped. Otherwise every extra name is appended to file with a "|" separator.
                  if (compareEnabled) {
                    if (diffFile == null) diffFile = s;
                  } else {
                    file += "|" + s;
                  }
                }
              } else {
                if (compareEnabled) {
                  if (diffFile == null) diffFile = s;
                } else {
                  file += "|" + s;
                }
              }
            }
          } 
          if (ignored != 0) {
            rebuildOverviews = false;
          }
        } else if (args.size() > 1) {
          diffFile = (String)args.get(1);
        }
      }
      if (standalone) {
        if (Log.enabled) Log.log("Standalone");
      } else {
        if (Log.enabled) Log.log("Client-server");
        // Without an explicit host the local machine's host name is used, or the InetAddress text
        // when the name is null.
        if (host == null) {
          InetAddress inetaddress = InetAddress.getLocalHost();
          host = inetaddress.getHostName();
          if (host == null)
            host = inetaddress.toString();
        }
      }
      // main usually fills userName from HostList; "unknown" covers the case where that gave null.
      if (userName == null) {
        userName = "unknown";
      }
    } else {
        // A numeric debug parameter turns logging on for any nonzero value; a non-numeric value is
        // printed and leaves logging unchanged.
        String string = getParameter("debug");
        if (string != null) {
          try {
            Log.setEnabled(Integer.parseInt(string) != 0);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (Log.enabled) {
          Log.log("Running as an applet");
          Log.log("Document base is: " + getDocumentBase());
          Log.log("Code base is: " + getCodeBase());
        }
        // Protocol, host and port start from the code base URL. The protocol parameter overrides
        // the protocol, while the host and port parameters are consulted only when the code base
        // lacks them.
        protocol = getCodeBase().getProtocol();
        {
          string = getParameter("protocol");
          if (string != null)
            protocol = string;
        }
        host = getCodeBase().getHost();
        if (host == null || host.length() == 0)
          host = getParameter("host");
        // URL.getPort returns -1 when the URL has no explicit port. A non-numeric port parameter
        // is not caught here and ends in the general handler at the bottom.
        port = getCodeBase().getPort();
        if (port <= 0) {
          string = getParameter("port");
          if (string != null)
            port = Integer.parseInt(string);
        }
        // Each numeric parameter below keeps its default when absent, and on a parse error the
        // stack trace is printed.
        string = getParameter("viewerstyle");
        if (string != null) {
          try {
            viewerStyle = Integer.parseInt(string);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }

        string = getParameter("viewquality");
        if (string != null) {
          try {
            population = Integer.parseInt(string);
          } catch (NumberFormatException numberformatexception) {
            numberformatexception.printStackTrace();
          }
        }

        string = getParameter("units");
        if (string != null) {
          try {
            units = Integer.parseInt(string);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }

        // The annotation, approval, condition and annotators modes feed settings.setStatus,
        // setPhase, setLevel and setCount further down.
        string = getParameter("annotationmode");
        if (string != null) {
          try {
            annotationstatus = Integer.parseInt(string);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        string = getParameter("approvalmode");
        if (string != null) {
          try {
            annotationphase = Integer.parseInt(string);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }

        string = getParameter("conditionmode");
        if (string != null) {
          try {
            annotationlevel = Integer.parseInt(string);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }

        string = getParameter("annotatorsmode");
        if (string != null) {
          try {
            annotationcount = Integer.parseInt(string);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        // A leading "#" means hexadecimal, so "#FF0000" gives 16711680, while "255" is read as
        // decimal.
        string = getParameter("annotationcolor");
        if (string != null) {
          try {
            if (string.startsWith("#"))
              annotationcolor = (Integer.parseInt(string.substring(1), 16));
            else
              annotationcolor = Integer.parseInt(string);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        // Any nonzero value becomes 1; it later sets boolean setting 50 and
        // AnnotationFrame2.showCharCount.
        string = getParameter("annotationshowcharcount");
        if (string != null) {
          try {
            charcount = Integer.parseInt(string) != 0 ? 1 : 0;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        string = getParameter("annotationaddglobal");
        if (string != null) {
          try {
            annotationaddglobal = Integer.parseInt(string) != 0;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        string = getParameter("annotationblockdeletesaved");
        if (string != null) {
          try {
            annotationblockdeletesaved = Integer.parseInt(string) != 0;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        string = getParameter("compare");
        if (string != null) {
          try {
            compareEnabled = Integer.parseInt(string) != 0;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        // Values outside 0..2 are ignored silently, keeping the default 1.
        string = getParameter("colormodel");
        if (string != null) {
          try {
            int n = Integer.parseInt(string);
            if (n >= 0 && n <= 2)
              colormodel = n;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        string = getParameter("closeonapprove");
        if (string != null) {
          try {
            syncback = Integer.parseInt(string) != 0;
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        
        // The username parameter wins; loginid is read only when username is absent.
        userName = getParameter(getParameter("username") != null ? "username" : "loginid");
        loggedInUser = getParameter("loggedinuser");
        
        // Maps two-letter codes that differ from the bundle names, for example "JP" gives "ja" and
        // "tw" gives "zh_tw"; other values are kept as given.
        string = getParameter("userlang");
        if (string != null && string.length() > 0) {
          language = string;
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
        // The three user lists are "|"-separated and stay null when absent or empty.
        string = getParameter("userfilter");
        userFilter = splitList(string);
        
        string = getParameter("userdefaults");
        userDefaults = splitList(string);

        string = getParameter("userpreferences");
        userPreferences = splitList(string);
               
        string = getParameter("webappviewer");
        if (string != null && string.length() > 0) {
          webAppViewer = string;
        }
        
        string = getParameter("annotationcallbackurl");
        if (string != null && string.length() > 0) {
          annotationCallbackUrl = string;
        }
        
        string = getParameter("approvalcallbackurl");
        if (string != null && string.length() > 0) {
          approvalCallbackUrl = string;
        }
        
        // A page list describes every page on its own, so the single-file parameters below are
        // read only when it is absent.
        string = getParameter("pagelist");
        if (string != null && string.length() > 0) {
          pageList = string;
        }
        if (pageList == null) {
          string = getParameter("file");
          if (string != null && string.length() > 0)
            file = string;
          string = getParameter("diff");
          if (string != null && string.length() > 0)
            diffFile = string;
          string = getParameter("cad");
          if (string != null && string.length() > 0)
            cadFile = string;
          string = getParameter("style");
          if (string != null && string.length() > 0)
            styleFile = string;
          // offsetx alone gives origin (x, 0), offsety alone gives (0, y), and both together fill
          // both coordinates.
          string = getParameter("offsetx");
          if (string != null) {
            try {
              double d = Double.parseDouble(string);
              origin = new Point2D.Double(d, 0.0);
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
          string = getParameter("offsety");
          if (string != null) {
            try {
              double d = Double.parseDouble(string);
              if (origin == null) {
                origin = new Point2D.Double(0.0, d);
              } else {
                origin.y = d;
              }
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
          // Orientation indices 0..7 are accepted; other numbers leave docOrientation null.
          string = getParameter("orientation");
          if (string != null) {
            try {
              int n = Integer.parseInt(string);
              if (n >= 0 && n <= 7) {
                docOrientation = Integer.valueOf(n);
              }
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
          // margin_top triggers reading all four edges, which are absolute values here. If any
          // edge parameter is missing, parseDouble(null) throws NullPointerException, and the
          // margin stays null.
          string = getParameter("margin_top");
          if (string != null) {
            try {
              DoubleRect doublerect = new DoubleRect();
              doublerect.min.y = Double.parseDouble(string);
              doublerect.min.x = Double
                  .parseDouble(getParameter("margin_left"));
              doublerect.max.x = Double
                  .parseDouble(getParameter("margin_right"));
              doublerect.max.y = Double
                  .parseDouble(getParameter("margin_bot"));
              margin = doublerect;
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
          // Same four-edge rule for the previous-version margin, read from the *_prev parameters.
          string = getParameter("margin_top_prev");
          if (string != null) {
            try {
              DoubleRect doublerect = new DoubleRect();
              doublerect.min.y = Double.parseDouble(string);
              doublerect.min.x = Double
                  .parseDouble(getParameter("margin_left_prev"));
              doublerect.max.x = Double
                  .parseDouble(getParameter("margin_right_prev"));
              doublerect.max.y = Double
                  .parseDouble(getParameter("margin_bot_prev"));
              previousMargin = doublerect;
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          }
        }
        if (Log.enabled) {
          Log.log("ColorModel is " + colormodel);
          if (pageList != null) {
            Log.log("Page List " + pageList);
          } else {
            Log.log("Image file is " + file);
            Log.log("Diff file is " + diffFile);
            Log.log("Cad file is " + cadFile);
            Log.log("Style file is " + styleFile);
          }
        }
        // The applet loads its message bundle here with no base URL; main loads it before
        // initialize runs, so the next line can use Messages in both modes.
        Messages.loadBundle(language, "BitmapViewer", null, false);
      }
      setStartupProgress(Messages.getMessage("LoadingInit"));
      if (Log.enabled) {
        Log.log("Build is: " + getBuildNumber());
        if (!standalone) {
          Log.log("Host is: " + host);
          Log.log("Protocol is: " + protocol);
          Log.log("Port is: " + port);
        }
        if (userName != null) {
          Log.log("User Name: " + userName);
        }
        if (language != null) {
          Log.log("User Language is " + language);
        }
        if (userFilter != null) {
          Log.log("User Filter: " + joinList(userFilter));
        }
        if (userDefaults != null) {
          Log.log("User Defaults: " + joinList(userDefaults));
        }
        if (userPreferences != null) {
          Log.log("User Preferences: " + joinList(userPreferences));
        }
      }
      Thread.yield();
      // The Java version checks only warn; startup continues after the dialogs.
      if (!JavaVersion.isJava141) {
        UiUtils.showError(parentFrame,
            Messages.format("JavaVersionError1", new Object[] { JavaVersion.version }), null);
      }
      if (JavaVersion.version.equals("1.4.1_03") || JavaVersion.version.equals("1.4.1_04")) {
        UiUtils.showError(parentFrame,
            Messages.format("JavaVersionError2", new Object[] { JavaVersion.version }), null);
      }

      ResourceLoader loader;

      // A standalone application reads images locally; every other mode talks to the server
      // through ServerConnection.
      if (runningAsApplication && standalone) {
        loader = new LocalImageServer(installDir);
      } else {
        // A web-app session is recognised by the presence of the webappwc parameter and exists
        // only in applet mode.
        boolean isWebApp = (!runningAsApplication && getParameter("webappwc") != null);
        loader = new ServerConnection(webAppViewer, protocol, host, port, null, options, isWebApp);
        if (isWebApp) {
          setStartupProgress(Messages.getMessage("LoadingServer"));
          // Request 18 returns the server's version, build and feature flags; for the standalone
          // and client-server application paths, main performs this same request instead.
          CollaborationResponse collaborationresponse = loader.openStream(18, null);
          try {
            // Protocol version 1 is required. A MessageException is caught by the outer handler,
            // which tries to show its message as a URL and then redirects to the return URL
            // parameter.
            if (collaborationresponse.version != 1) {
              throw new MessageException(Messages.getMessage("ServerVersionError") + ": "
                      + collaborationresponse.version + " (" + 1 + ")");
            }
            // Only builds from 1069 on supply usable flags; older builds and non-numeric build
            // strings keep the default mask.
            int n = Integer.parseInt(collaborationresponse.build);
            if (n >= 1069) {
              serverFeatures = collaborationresponse.flags;
              noCustomLook = ((serverFeatures & 0x1000) == 4096);
            }
          } catch (NumberFormatException numberformatexception) {
            numberformatexception.printStackTrace();
          }
        }
      }

      settings = new PreferenceStore();
      if (limitedEdition || trialEdition) {
        settings.snapToGrid = false;
        settings.showRulers = false;
        settings.showToolbar = false;
        settings.antialias = false;
      }
      // Each setting survives only if its feature bit is set. With the default 2503, autoSave,
      // snapToGrid, showRulers and antialias end up false, while loading, logging, caching, hints,
      // shortcuts, grid and toolbar keep their defaults.
      settings.loadEnabled &= (serverFeatures & 1) != 0
              && !compareRequested;
      // syncEnabled is assigned rather than masked, so it follows loadEnabled and is always off in
      // the BS edition.
      settings.syncEnabled = settings.loadEnabled && !bsEdition;
      settings.logEnabled &= (serverFeatures & 2) != 0;
      settings.cacheEnabled &= (serverFeatures & 4) != 0;
      settings.autoSave &= (serverFeatures & 8) != 0;
      settings.showHints &= (serverFeatures & 0x40) != 0;
      settings.shortcuts &= (serverFeatures & 0x80) != 0;
      settings.showGrid &= (serverFeatures & 0x100) != 0;
      settings.snapToGrid &= (serverFeatures & 0x200) != 0;
      settings.showRulers &= (serverFeatures & 0x400) != 0;
      settings.showToolbar &= (serverFeatures & 0x800) != 0;
      settings.antialias &= (serverFeatures & 0x2000) != 0;
      // The userDefaults entries are applied before login. Orientation, filter and userPreferences
      // are applied after it.
      settings.loadPreferences(userDefaults);
      try {
        setStartupProgress(Messages.getMessage("LoadingUser"));
        // A login failure shows an error but does not stop startup; the viewer continues with the
        // settings gathered so far.
        settings.login(loader, userName, loggedInUser);
      } catch (Throwable throwable) {
        UiUtils.showError(parentFrame, Messages.getMessage("ServerSettingsReadError"),
            throwable);
      }
      // A standalone application with no -rtrue switch takes its orientation from flag setting
      // 400: index 3 when set, 0 otherwise.
      if (runningAsApplication && standalone && docOrientation == null) {
        docOrientation = Integer.valueOf(
                settings.getFlagSetting(400, false)
                ? 3
                : 0);
      }
      if (docOrientation != null) {
        settings.rotationIndex = docOrientation.intValue();
      }
      if (userFilter != null) {
        settings.overrides = userFilter;
      }
      settings.loadPreferences(userPreferences);
      // Viewer styles 1 and 2 share the same adjustments and differ only in confirmExit. Values
      // above 2 change nothing.
      if (viewerStyle > 0) {
        if (viewerStyle == 1 || viewerStyle == 2) {
          settings.setBoolSetting(45, false);
          settings.setBoolSetting(49, true);
          settings.setIntSetting(48, 127);
          // getOrPutInt(id, 1) returns 1 for a setting that is not yet stored; a stored 0 is
          // raised to 1, so each of these five settings ends up nonzero.
          if (settings.getOrPutInt(16, 1) == 0) {
            settings.setIntSetting(16, 1);
          }
          if (settings.getOrPutInt(36, 1) == 0) {
            settings.setIntSetting(36, 1);
          }
          if (settings.getOrPutInt(35, 1) == 0) {
            settings.setIntSetting(35, 1);
          }
          if (settings.getOrPutInt(55, 1) == 0) {
            settings.setIntSetting(55, 1);
          }
          if (settings.getOrPutInt(58, 1) == 0) {
            settings.setIntSetting(58, 1);
          }
          settings.smoothScroll = true;
          if (viewerStyle == 2) {
            settings.confirmExit = false;
          } else {
            settings.confirmExit = true;
          }
        }
      }
      // The -1 default for population is passed through unchanged when viewquality was not given.
      settings.setSelectedIndex(population);
      settings.setStatus(annotationstatus);
      settings.setPhase(annotationphase);
      settings.setLevel(annotationlevel);
      settings.setCount(annotationcount);
      // A given colour replaces both colour settings 38 and 39 and turns off the default colour.
      if (annotationcolor != -1) {
        settings.setIntSetting(38, annotationcolor);
        settings.setIntSetting(39, annotationcolor);
        settings.useDefaultColor = false;
      }
      // Units 1 and 2 select fixed index triples for unit, resolution and screen; any other value
      // leaves the sync settings alone.
      if (units > 0) {
        if (units == 1) {
          settings.sync.setUnitIndex(1);
          settings.sync.setResolutionIndex(2);
          settings.sync.setScreenIndex(2);
        } else if (units == 2) {
          settings.sync.setUnitIndex(3);
          settings.sync.setResolutionIndex(3);
          settings.sync.setScreenIndex(3);
        }
      }
      if (charcount != 0) {
        settings.setBoolSetting(50, true);
      }
      // The dirty field receives annotationaddglobal and the debug field receives closeonapprove.
      settings.dirty = annotationaddglobal;
      settings.debug = syncback;
      settings.smoothScroll = !indigo;
      // These statics are class-wide, so a second viewer instance in the same JVM shares them.
      AnnotationFrame2.showCharCount = settings.getBoolSetting(
              50, false);
      Annotation.checkSavedFlag = annotationblockdeletesaved;
      new ParserDelegator();
      // Look-and-feel id comes from setting 119, default 0. After server flags may have changed
      // noCustomLook, this either reinstalls the look or returns early when the shifted id is
      // unchanged.
      applyLookAndFeel(settings.getOrPutInt(119, 0));
      // The default merge flag comes from setting 13, default true; the ImageSource path below
      // reads it back to decide on rebuilding overviews.
      ImageSource.setDefaultMerge(settings.getBoolSetting(
              13, true));
      Vector images = new Vector(1);
      boolean sessionRestored = false;
      ApprovalController approvalController = null;
      // Web sessions exist only in applet mode; without a sessionid parameter the applet falls
      // through to the plain ImageSource path.
      if (!runningAsApplication) {
        setStartupProgress(Messages.getMessage("LoadingDoc"));
        Annotation.linkifyUrls = true;
        String sessionId = getParameter("sessionid");
        if (sessionId != null) {
          showStatus("Starting " + getAppletInfo());
          Annotation.webSession = true;
          sessionRestored = true;
          {
            DocumentPage page = null;
            // A page list is parsed as markup into DocumentPage objects. If it yields none, or no
            // list was given, a single page is built from the individual parameters.
            if (pageList != null) {
              images = DocumentPage.parseDocumentPages(new MarkupReader(new StringReader(pageList)));
              if (images.size() > 0) {
                page = (DocumentPage) images.get(0);
              }
            }
            if (page == null) {
              images.add(new DocumentPage(file, diffFile, cadFile, styleFile, origin,
                      docOrientation, margin, previousMargin, getParameter("projectid"),
                      getParameter("docid"), getParameter("docversionid"),
                      getParameter("projectname"), getParameter("docname"),
                      getParameter("docversion"), getParameter("docrevision")));
            }
          }
          // The literal here is the default instance name; a non-empty webappwc parameter replaces
          // it.
          String string = "WebCenter_Inst";
          {
            String webAppWc = getParameter("webappwc");
            if (webAppWc != null && webAppWc.length() > 0) {
              string = webAppWc;
            }
          }
          // The cast holds because applet mode always created a ServerConnection above.
          approvalController = new ApprovalController((ServerConnection) loader, string, sessionId,
                  protocol, host, port, this);
          {
            // print accepts any integer, and nonzero enables printing; without the parameter,
            // HeaderBar.printEnabled keeps its current value.
            String printParam = getParameter("print");
            if (printParam != null) {
              try {
                HeaderBar.printEnabled = Integer.parseInt(printParam) != 0;
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      }

      if (!sessionRestored) {
        // A margin, from -c or the margin_* parameters, switches the image into diff mode.
        boolean isDiffMode = margin != null;
        // An application without an explicit diff file asks the settings for an alternate file
        // matching the primary one.
        if (runningAsApplication && file != null && diffFile == null) {
          diffFile = settings.findAlternateFile(file);
        }
        // Both overview rebuild flags require the default merge setting and no consumed switch
        // arguments.
        boolean fileSupported = ImageSource.isDefaultMerge();
        images.add(new ImageSource(null, file, null, diffFile, cadFile, styleFile, origin,
            docOrientation, margin, previousMargin,
            rebuildOverviews && fileSupported, rebuildOverviews && fileSupported, false,
            isDiffMode, null, null));
      }

      if (Log.enabled)
        Log.log("Creating panelMain");
      mainPanel = new MainWindow2(loader, images, approvalController, colormodel,
              compareEnabled, settings, this);

      // An approval controller that already finished during construction skips the UI and
      // redirects to its return URL instead.
      if (approvalController == null || !approvalController.isFinished()) {
       
        // The loading panel is swapped out and the content pane is revalidated so the main panel
        // is laid out right away.
        getContentPane().remove(loadingPanel);
        getContentPane().add(mainPanel);

        getContentPane().validate();

        // The glass pane stays transparent; its wait cursor and mouse listeners take effect only
        // while it is made visible.
        setGlassPane(glassPane);
        glassPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        glassPane.setOpaque(false);
        AppletMouseAdapter mouseAdapter = new AppletMouseAdapter(this);
        glassPane.addMouseListener(mouseAdapter);
        glassPane.addMouseMotionListener(mouseAdapter);
        // A standalone application starts on the last page of the opened files.
        if (standalone) {
          mainPanel.headerBar.lastPage();
        }
      } else {
        mainPanel.redirect(approvalController.getReturnUrl());
      }
    } catch (MessageException redirectException) {
      System.out.println("Redirect on error: " + redirectException.getMessage());
      try {
        getAppletContext().showDocument(new URL(redirectException.getMessage()));
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("Exception: " + e.getMessage());
      }
      if (!runningAsApplication) {
        String redirectUrl = getParameter(ApprovalController.returnUrlParam);
        if (redirectUrl != null) {
          redirect(redirectUrl);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Exception: " + e.getMessage());
      UiUtils.showError(parentFrame, Messages.getMessage("ErrorInitialize"), e);
      if (!runningAsApplication) {
        String returl = getParameter(ApprovalController.returnUrlParam);
        if (returl != null) {
          redirect(returl);
        }
      }
    }
  }
  
  /**
   * The dialog may come up with a server already selected. It is shown only when forced or when no
   * server is preselected. The returned server is non-null only when the dialog reports confirmed
   * and the name is non-empty.
   */
  private static String promptLogin(Frame parentFrame, boolean forceHostSelectDialog, String host, String defaultUserName) {      
    ServerSelectDialog ssd = new ServerSelectDialog(parentFrame, true, host, defaultUserName);
    if (!forceHostSelectDialog && ssd.selectedServer.length() != 0) {
      // There's already a selected server, proceed without asking:
    } else {      
      ssd.setVisible(true);
    }
    return ssd.confirmed && ssd.selectedServer.length() > 0? ssd.selectedServer : null;
  }
  
  /**
   * Opens the URL in the browser only in applet mode; in an application nothing is shown, yet
   * "Succeeded" is still logged. A malformed URL is caught and printed.
   */
  public final void openUrl(String url) {
    if (Log.enabled) Log.log("Attempting to open URL " + url);
    try {
      if (!runningAsApplication) {
        URL ourl = new URL(url);
        if (Log.enabled) Log.log("Platform, browser: " +
            System.getProperty("os.name") + ", " +
            System.getProperty("http.agent"));
        getAppletContext().showDocument(ourl);
      }
      if (Log.enabled) Log.log("Succeeded");
    } catch(Exception ex) {
      System.out.println("Failed");
      ex.printStackTrace();
    }
  }

  /**
   * Opens the help for the current mode: a local HTML file or a generated redirect page in an
   * application, or the code base help page through the browser in an applet.
   */
  public final void openHelp(Component comp, boolean bs) {
    if (Log.enabled) Log.log("Attempting to open Help URL");
    try {
      URL url;

      if (runningAsApplication) {
        if (installDir != null) {
          File helpFile = null;
          String helpURL = null;
          
          if (standalone) {
            String helpFilePath = installDir;
            
            // On MacOS, strip the application part from the installation path
            if (isMac()) {
              int index = helpFilePath.indexOf("Java" + File.separatorChar + "ViewClient.jar");
              if (index != -1) {
                helpFilePath = helpFilePath.substring(0, index);
              }
            }

            // The help file name is a message key, chosen in order: compare mode, then indigo,
            // then the default help page.
            helpFilePath = helpFilePath + File.separatorChar + "help" +
                File.separatorChar + Messages.getMessage(
                    compareRequested ? "HelpTools" :
                    indigo ? "HelpIndigo" :
                    "HelpHtml");
            helpFile = new File(helpFilePath);
          } else {
            // Client-server help lives on the server. An absolute http or https message value is
            // used as is; otherwise it is appended to the connection name. The bs flag picks which
            // message key is used.
            ServerConnection connection = new ServerConnection("ViewServer",
                protocol, host, port, null, options, false);
            String helpServletPath = Messages.getMessage(bs? "HelpBs" : "HelpAe");
            if (helpServletPath.startsWith("http://") ||
                helpServletPath.startsWith("https://")) {
              helpURL = helpServletPath;
            } else {
              helpURL = connection.getName() + helpServletPath;
            }
            // A temporary HTML page whose script points the browser at helpURL, so the same
            // local-file launch below works for server help.
            helpFile = File.createTempFile("help", ".html");
            FileWriter fileWriter = new FileWriter(helpFile);
            fileWriter.write("<script language=\"JavaScript\"> window.location = '" + helpURL + "' </script>");
            fileWriter.close();
          }
          
          // A missing help file stops here with an error that shows the full path.
          if (!helpFile.exists()) {
            UiUtils.showError(comp, Messages.format("HelpNotFound", 
                new Object[]{helpFile.getPath()}), null);
            return;
          }
          if (Log.enabled) Log.log("Help Found: " + helpFile.getPath());
          String os = System.getProperty("os.name");
          if (Log.enabled) Log.log("OS: " + os);
          // Windows opens the file through the shell association; on other platforms than Windows
          // and macOS nothing is launched.
          if (os != null && os.toLowerCase().startsWith("windows")) {
            Runtime.getRuntime().exec(
                "rundll32 SHELL32.DLL,ShellExec_RunDLL \"" + helpFile.getAbsolutePath() + "\"");
          } else if (isMac()) {
            try {
              if (Log.enabled) Log.log("Attempting MRJFileUtils call to open help");
              Class eioFileManagerClass;
              try {
                eioFileManagerClass = Class.forName("com.apple.eio.FileManager");
              } catch (ClassNotFoundException cnfe) {
                // Fall back to the older MRJFileUtils class:
                if (Log.enabled) Log.log("com.apple.eio.FileManager not found");
                eioFileManagerClass = Class.forName("com.apple.mrj.MRJFileUtils");  
              }
              Method openURL = eioFileManagerClass.getDeclaredMethod(
                  "openURL", new Class[]{String.class});
              // helpURL is set only in client-server mode; standalone help opens the local file as
              // a file: URI.
              if (helpURL != null) {
                openURL.invoke(null, new Object[] {helpURL});
              } else {
                if (Log.enabled) Log.log("Attempting MRJFileUtils.openURL call to open " + helpFile.getAbsolutePath());
                if (Log.enabled) Log.log("Converted URL " + helpFile.toURI().toString());
                openURL.invoke(null, new Object[] {helpFile.toURI().toString()});
              }
              if (Log.enabled) Log.log("MRJFileUtils call completed successfully");
              return;
            } catch(Exception ex) {
              ex.printStackTrace();
              System.out.println("Exception: " + ex.getMessage());
              // If the reflective call fails, the user picks a browser program. The system look is
              // installed temporarily for the chooser, and the previous look is restored
              // afterwards, whatever the answer.
              LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
              try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
              } catch (Exception ex1) {
                ex1.printStackTrace();
                System.out.println("Exception: " + ex1.getMessage());
              }
              JFileChooser fileChooser = new JFileChooser();
              fileChooser.setDialogTitle(Messages.getMessage("HelpChooseBrowser"));
              int returnVal = fileChooser.showOpenDialog(null);
              try {
                UIManager.setLookAndFeel(lookAndFeel);
              } catch (Exception ex1) {
                ex1.printStackTrace();
                System.out.println("Exception: " + ex1.getMessage());
              }
              if (returnVal == JFileChooser.APPROVE_OPTION) {
                File appFile = fileChooser.getSelectedFile();
                if (appFile != null) {
                  String browser = appFile.getPath();
                  try {
                    Runtime.getRuntime().exec(new String[]{browser, helpFile.getAbsolutePath()});
                  } catch (IOException ex1) {
                    ex1.printStackTrace();
                    System.out.println("Exception: " + ex1.getMessage());
                  }
                }
              }
            }
          }
        }
      } else {
        // The applet help page is the HelpJsp message value appended to the code base URL.
        String codebYalt = getCodeBase().toString();
        if (Log.enabled) Log.log("Codebase: " + codebYalt);
        String helpURL = codebYalt + Messages.getMessage("HelpJsp");
        if (Log.enabled) Log.log("Help URL: " + helpURL);
        url = new URL(helpURL);
        if (Log.enabled) Log.log("Platform, browser: " + 
            System.getProperty("os.name") + ", " + System.getProperty("http.agent"));
        
        // On Windows a pop-up warning appears while setting 14 is true; an answer of 1 clears that
        // setting, so later calls skip the warning.
        if (System.getProperty("os.name").indexOf("Windows") >= 0 &&
            settings.getBoolSetting(14, true)) {
          if (UiUtils.showConfirm(comp, Messages.format("HelpBlockerWarning", new Object[]{host}),
                  Messages.getMessage(standalone? "HelpTitleBitmapViewer" : "HelpTitle"),
                  0) == 1) {
            settings.setBoolSetting(14, false);
          }
        }
        
        getAppletContext().showDocument(url, Messages.getMessage("HelpTitle"));
      }
      if (Log.enabled) Log.log("Succeeded");
    } catch(Exception ex) {
      System.out.println("Failed");
      ex.printStackTrace();
    }
  }
  
  /**
   * Only builds the loading panel with its animated icon; the real startup happens in start.
   */
  @Override
  public void init() {
    loadingPanel.setLayout(new java.awt.BorderLayout());
    loadingPanel.setBackground(Color.white);
    loadingPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    getContentPane().add(loadingPanel);
    loadingPanel.add(statusLabel, BorderLayout.NORTH);
    statusLabel.setIcon(UiUtils.loadIcon("loader.gif", this));
    statusLabel.setIconTextGap(20);
  }

  /**
   * Each start call launches a new InitThread, so startup work runs off the browser's calling
   * thread.
   */
  @Override
  public void start() {
    if (Log.enabled) Log.log("Applet start");
    
    InitThread initThread = new InitThread(this);
    initThread.start();
  }
  
  @Override
  public void stop() {
    if (Log.enabled) Log.log("Applet stop");
  }

  /**
   * Disposes the viewer. redirect also calls this before leaving the page.
   */
  @Override
  public void destroy() {
    disposeViewer(true);
  }

  private void close() {
    disposeViewer(false);
  }
  
  /**
   * Returns the main panel's close prompt, or null when no panel exists.
   */
  private String getTitle() {
    return mainPanel!=null? mainPanel.getClosePrompt() : null;
  }

  /**
   * Stops the main panel and drops it and the settings; a second call finds mainPanel null and
   * only clears settings again.
   */
  private void disposeViewer(boolean unusedParam) {
    if (Log.enabled) Log.log("Applet destroy");
    if (this.mainPanel != null) {
      this.mainPanel.stop(unusedParam);
      this.mainPanel = null;
    }
    this.settings = null;
  }
  
  /**
   * Application entry point. It derives installDir and language, parses arguments, reads server
   * features, loads messages and builds the frame. In client-server mode it connects first; then
   * it runs initialize, sizes the frame from settings and checks the license. The splash screen,
   * when shown, is ended in the finally block.
   */
  public static void main(String[] args) {
    SplashThread splashThread = null;
    
    try {
      MainApplet applet = new MainApplet();
      Log.setEnabled(true);
      if (Log.enabled) Log.log("Starting viewer application from main()");
      if (Log.enabled) Log.log("user.dir: " + System.getProperty("user.dir"));
      if (Log.enabled) Log.log("user.name: " + System.getProperty("user.name"));
      if (Log.enabled) Log.log("java.library.path: " + System.getProperty("java.library.path"));
      
      String classPath = System.getProperty("java.class.path");
      if (Log.enabled) Log.log("java.class.path: " + classPath);
      applet.userName = HostList.currentUserName();
      // For a single class path entry such as "/opt/viewer/ViewClient.jar" there is no path
      // separator, so installDir starts as the whole entry and is then cut at the last file
      // separator, giving "/opt/viewer".
      int pathIndex = classPath.lastIndexOf(File.pathSeparatorChar);
      if (pathIndex > 0) {
        applet.installDir = classPath.substring(0, pathIndex);
      } else {
        applet.installDir = classPath;
      }
      if (applet.installDir.toLowerCase().endsWith(".jar")) {
        pathIndex = classPath.lastIndexOf(File.separatorChar);
        if (pathIndex > 0 && pathIndex < applet.installDir.length()) {
          applet.installDir = applet.installDir.substring(0, pathIndex);
        }
      }
      applet.language = Locale.getDefault().toString();
      if (Log.enabled) Log.log("Default language: " + applet.language + " (" + Locale.getDefault().getLanguage() +  ")");
      boolean languageSpecified = false;
      if (args != null && args.length > 0) {
        applet.args = new Vector(args.length);
        boolean decodeDone = false;
        for(int i = 0; i < args.length; i++) {
          String param = args[i];
          // An argument starting with "?", or exactly "#", marks standalone mode and is not kept.
          // Arguments after it are unescaped with MarkupReader; those before it are kept as typed.
          if (param.charAt(0) == '?' || param.equals("#")) {
            // Standalone mode; the following arguments are unescaped.
            decodeDone = true;
            applet.standalone = true;
          } else if (param.startsWith("/lang=")) {
            String lang = param.substring(6);
            if (Log.enabled) Log.log("Language default: " + applet.language);
            if (lang.length() >= 2) {
              applet.language = lang;
              languageSpecified = true;
              if (Log.enabled) Log.log("Language parameter: " + applet.language);
            }
          } else if (param.equalsIgnoreCase("/compare")) {
            applet.compareEnabled = true;
            compareRequested = true;
          } else {
            if (decodeDone) {
              param = MarkupReader.unescape(param);
            }
            applet.args.add(param);
            if (Log.enabled) Log.log("args[" + i + "] = " + args[i] + " -> " + param);
          }
        }
      }
    
      // Set only after argument parsing and before any use by initialize, applyLookAndFeel or the
      // help code.
      runningAsApplication = true;
      
      if (applet.standalone) {
        LocalImageServer imageServer = new LocalImageServer(applet.installDir);
        
        // The local server answers request 18 with the same feature flags a remote server would
        // send.
        applet.serverFeatures = imageServer.openStream(18, null).flags;
        // Indigo requires the low five bits to equal exactly 8. For example, flags 0x28 give
        // indigo with gilboa, while 0x18 give grayscale and not indigo.
        applet.indigo = (applet.serverFeatures & 0x1f) == 8;
        applet.gilboa = (applet.serverFeatures & 0x20) == 32;

        applet.grayscale = (applet.serverFeatures & 0x10) == 16;
        applet.noCustomLook = (applet.serverFeatures & 0x1000) == 4096;
        
        // Without /lang= the standalone language is rebuilt as language_COUNTRY, for example
        // "fr_CA", rather than the full Locale text used so far.
        if (!languageSpecified) {
          applet.language = Locale.getDefault().getLanguage();
          String country = Locale.getDefault().getCountry();
          if (country != null && country.length() > 0) {
            applet.language += "_" + country;
          }
          if (Log.enabled) Log.log("Default Language: " + applet.language);
        }
        
        // Every Chinese variant, including "zh_TW", is mapped to zh_CN in standalone mode.
        if (isLanguage(applet.language, "zh")) {
          if (Log.enabled) Log.log("Using Simplified Chinese (zh_CN) for " + applet.language);
          applet.language = "zh_CN";
        }
      }
      // Unsupported languages fall back to "en" before the bundle is loaded.
      applet.validateLanguage(true, true);
      if (Log.enabled) Log.log("Verified Language: " + applet.language);

      // The bundle base is the working directory as a file: URL; the standalone flag is passed
      // along to the loader.
      Messages.loadBundle(
          applet.language, "BitmapViewer",
          new URL("file://" + System.getProperty("user.dir")
              + File.separatorChar), applet.standalone);
      
      JFrame frame = new JFrame();
      applet.parentFrame = frame;
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      // The title key is chosen by mode (compare, gilboa, indigo, standalone, or client-server).
      // The build number and the Java version, with " x64" on 64-bit VMs, are filled in as
      // arguments.
      frame.setTitle(
          Messages.format(applet.standalone?
              compareRequested? "MainTitleToolsViewer" :
                applet.indigo? applet.gilboa? "MainTitleGilboaViewer" : "MainTitleIndigoViewer" :
              "MainTitleBitmapViewer" : "MainTitle", 
              new Object[] {getBuildNumber(), JavaVersion.version + (is64Bit() ? " x64" : "") }));
      
      frame.getContentPane().add(applet, BorderLayout.CENTER);
      frame.setIconImage(applet.getIcon(false).getImage());
      // Installs look-and-feel id 0 before any dialog can appear; initialize may switch it later
      // from setting 119.
      applet.applyLookAndFeel(0);
      // Client-server mode connects before the splash. With no arguments the server dialog is
      // forced, and failure or cancellation exits with status 1.
      if (!applet.standalone) {
        NetworkUtil.limitRetries(1);
        applet.protocol = "http";
        if (!connect2(applet, applet.args == null, true, false)) {
          System.exit(1);
        }
      }
      // The splash image follows the same mode order as the title, with grayscale as an extra
      // standalone variant; compare mode shows no splash.
      if (!compareRequested) {
        splashThread = new SplashThread
          (applet, frame, applet.standalone?
              compareRequested? "splashtools.png" :
                applet.indigo?  applet.gilboa? "splashhpssinnew.png" : "splashhpssin50.png" :
              applet.grayscale? "splashgr.png" :
              "splashbm.png" :
            "splashbs.png");
        splashThread.begin();
      }
      applet.initialize();
      // A null main panel means initialize failed; the process exits with -1.
      if (applet.mainPanel == null) {
        System.exit(-1);
      }
      isMac();
      PreferenceStore settings = applet.settings;
      if (Log.enabled) Log.log("Frame user settings size: " +
              settings.getWindowSize() + "; maximized: " +
              settings.isMaximized());
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      if (Log.enabled) Log.log("Screen size: " + screenSize);
      if (Log.enabled) Log.log("Frame size: " + frame.getSize() +
              "; position: " + frame.getLocation());
      // Maximized windows cover the whole screen from the origin. Otherwise the stored size is
      // used and the window is centred.
      if (settings.isMaximized()) {
        frame.setSize(screenSize);
        frame.setLocation(0, 0);
        frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
      } else {
        // 0xf9 clears bits 2 and 4, which are MAXIMIZED_HORIZ and MAXIMIZED_VERT, so a restored
        // window is not left partly maximized.
        frame.setExtendedState(frame.getExtendedState()
                & 0xf9);
        frame.setSize(settings.getWindowSize());
        // Example: a 1200x800 frame on a 1920x1080 screen is placed at (360, 140).
        frame.setLocation((screenSize.width - frame.getSize().width) / 2,
                (screenSize.height - frame.getSize().height) / 2);
      }
      frame.setVisible(true);
      // The window and resize listeners are added after the frame is shown; the resize adapter
      // receives the settings and screen size.
      frame.addWindowListener(new AppletWindowAdapter(applet));
      frame.addComponentListener(new FrameResizeAdapter(settings, frame,
              screenSize));
      try {
        // A false license check ends the process; a thrown error only shows LicenseSetupError and
        // leaves the viewer running.
        if (!applet.mainPanel.session.checkLicense(frame, false)) {
          System.exit(-1);
        }
      } catch (Throwable licenseError) {
        UiUtils.showError(frame, 
            Messages.getMessage("LicenseSetupError"),
            licenseError);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Exception: " + e.getMessage());
    } finally {
      if (splashThread != null)
        splashThread.end();
    }
  }
  
  /**
   * Connects to the ViewServer, prompting for a host when needed. It returns true after a
   * version-1 handshake and stores the features, noCustomLook and the host used. With
   * retryConnection it keeps prompting after each failure until one succeeds or the dialog is
   * cancelled. mute suppresses the error messages.
   */
  private static boolean connect2(MainApplet applet, boolean forceHostSelectDialog, boolean retryConnection, boolean mute) {
    if (Log.enabled) Log.log("connect(" + applet.host + ", " + applet.port + ", " + 
        forceHostSelectDialog + ", " + retryConnection + ", " + mute + ", )");
    String host = applet.host;
    try {
      // The dialog appears when forced or when no host is known. Its cancellation returns false
      // before any connection attempt; otherwise host keeps the current value.
      if ((forceHostSelectDialog || applet.host == null || applet.host.length() == 0) &&
              (host = promptLogin(applet.parentFrame, forceHostSelectDialog, applet.host, applet.userName)) == null) {
        return false;
      }
      for(;;) {
        try {
          ServerConnection connection = new ServerConnection("ViewServer", applet.protocol,
                  host, applet.port, null, applet.options, false);
          InetAddress localAddress = InetAddress.getLocalHost();
          String hostName = localAddress.getHostName();
          // The handshake query identifies the client. For example, local host "pc1", user "ann"
          // and language "en" give host=pc1&name=ann&lang=en&java= followed by the Java version;
          // the name part is left out for an empty user name.
          String userInfo = "host=" + ImageSource.urlEncode(hostName);
          if (applet.userName != null && applet.userName.length() > 0) {
            userInfo += "&name=" + ImageSource.urlEncode(applet.userName);
          }
          userInfo += "&lang=" + applet.language;
          userInfo += "&java=" + System.getProperty("java.version");
          CollaborationResponse response = connection.openStream(18, userInfo);
          // A version mismatch throws MessageException, which the generic catch below handles like
          // any other failed attempt.
          if (response.version != 1) {
            throw new MessageException(Messages.getMessage("ServerVersionError") +
                    ": " + response.version + " (" + 1 + ")");
          }
          applet.serverFeatures = response.flags;
          applet.noCustomLook = (applet.serverFeatures & 0x1000) == 4096;
          applet.host = host;
          return true;
        } catch(UnknownHostException e) {
          if (!retryConnection) {
            if (!mute) UiUtils.showMessage(applet.parentFrame, Messages.format("ConnectionError", new Object[]{host}),
                                           Messages.getMessage("ErrorTitle"), 2);
            return false;
          }
        } catch(Exception ex) {
          ex.printStackTrace();
          System.out.println("Exception: " + ex.getMessage());
        }
        // The first failed attempt of a retrying, unforced call shows no message. Because the
        // dialog is forced from then on, each later failure shows one.
        if (forceHostSelectDialog || !retryConnection) {
          if (!mute) UiUtils.showMessage(applet.parentFrame, Messages.format("ConnectionError", new Object[]{host}),
                                         Messages.getMessage("ErrorTitle"), 2);
        }
        // From here on the dialog is always shown, even when a host was preselected.
        forceHostSelectDialog = true;
        if (!retryConnection ||
            (host = promptLogin(applet.parentFrame, forceHostSelectDialog, applet.host, applet.userName)) == null) {
          break;
        }
      }
    } catch(Exception ex) {
      ex.printStackTrace();
      System.out.println("Exception: " + ex.getMessage());
    }
    return false;
  }
    
  
  /**
   * Tries three connection setups in order: direct, then with the host excluded from the proxy,
   * then with the host itself set as HTTP proxy on port 8080. Only the last attempt may show error
   * messages. The system properties changed by the attempt that succeeds stay in place; those of
   * failed attempts are restored.
   */
  public static boolean connectWithProxyFallback(MainApplet applet, boolean forceHostSelectDialog, boolean retryConnection) {
    if (Log.enabled) Log.log("Conneting to " + applet.host + "...");
    boolean ok = connect2(applet, forceHostSelectDialog, retryConnection, true);
    if (ok) return true;
    if (Log.enabled) Log.log("FAILED");

    // Properties.setProperty returns the previous value, which is kept so the property can be
    // restored or removed after a failed attempt.
    Object oldHttpNonProxy = System.getProperties().setProperty("http.nonProxyHosts", applet.host);
    if (Log.enabled) Log.log("Set property http.nonProxyHosts to " + applet.host);

    if (Log.enabled) Log.log("Conneting to " + applet.host + "...");
    ok = connect2(applet, forceHostSelectDialog, retryConnection, true);
    if (ok) return true;
    if (Log.enabled) Log.log("FAILED");

    if (Log.enabled) Log.log("Reset property http.nonProxyHosts");
    // A previous value is put back; a property that did not exist before is removed again.
    if (oldHttpNonProxy != null) {
        System.getProperties().setProperty("http.nonProxyHosts", oldHttpNonProxy.toString());
    } else {
        System.getProperties().remove("http.nonProxyHosts");
    }
            
    // connect2 may have changed applet.host through the dialog, so the proxy is set to the host
    // chosen most recently.
    Object oldProxyHost = System.getProperties().setProperty("http.proxyHost", applet.host);
    if (Log.enabled) Log.log("Set property http.proxyHost to " + applet.host);

    Object oldProxyPort = System.getProperties().setProperty("http.proxyPort", "8080");
    if (Log.enabled) Log.log("Set property http.proxyPort to 8080");

    if (Log.enabled) Log.log("Conneting to " + applet.host + "...");
    ok = connect2(applet, forceHostSelectDialog, retryConnection, false);
    if (ok) return true;
    if (Log.enabled) Log.log("FAILED");

    // After all three attempts fail, both proxy properties return to their state before this
    // method.
    if (oldProxyHost != null) {
      System.getProperties().setProperty("http.proxyHost", oldProxyHost.toString());
    } else {
      System.getProperties().remove("http.proxyHost");
    }
    if (Log.enabled) Log.log("Reset property http.proxyHost");

    if (oldProxyPort != null) {
      System.getProperties().setProperty("http.proxyPort", oldProxyPort.toString());
    } else {
      System.getProperties().remove("http.proxyPort");
    }
    if (Log.enabled) Log.log("Reset property http.proxyPort");

    return false;
  }

  
  /**
   * Tears down the viewer and then sends the browser to the URL. A null URL only disposes, and a
   * malformed URL is printed and otherwise ignored.
   */
  public final void redirect(String url) {
    // The applet context is fetched before destroy() disposes the main panel and clears the
    // settings.
    AppletContext context = getAppletContext();
    destroy();
    if (url != null) {
      if (Log.enabled) Log.log("Redirect: " + url);
      try {
        context.showDocument(new URL(url));
      } catch(MalformedURLException mue) {
        mue.printStackTrace();
      }
    }
  }

}
