/*
 * Checks the running Java version during init: when the JavaVersion flag isJava141 is set and a
 * "querystring" parameter is present, the applet asks the browser to show that URL with
 * "&versionchecked=1" appended and stops there. Every other outcome, including a failed redirect,
 * falls through to showInfo, which adds three AWT components showing java.version and java.vendor.
 * The private main runs the same applet inside an AppletFrame.
 */
package com.valvonex.bitmapview.applet;

import com.valvonex.core.JavaVersion;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
* Applet that checks the Java version and redirects to the page given
* in the "querystring" parameter if the version is accepted; otherwise
* it shows the Java version information.
*
*/
public final class VersionCheckApplet extends Applet {
    private boolean initialized;
    private TextField versionField;
    private TextField vendorField;
    private Label titleLabel;
    
    /**
     * The components are created up front but only added in showInfo, so a redirected page never
     * displays them.
     */
    public VersionCheckApplet() {
        versionField = new TextField();
        vendorField = new TextField();
        titleLabel = new Label();
    }

    /**
     * Helper method to URL decode the parameter values.
     */
    private String getDecodedParameter(String name) {
        // Returns null when the parameter is absent, so callers can tell a missing parameter from
        // an empty one.
        String value = super.getParameter(name);

        if (value == null) {
            return null;
        }

        try {
            // If the UTF-8 charset were reported unsupported, the raw value is returned undecoded.
            return URLDecoder.decode(value, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    
    public final void init(){
        try{
            System.err.println("Java version check:" + JavaVersion.version);
            
            if (JavaVersion.isJava141) {
                //version accepted: just redirect to the right page
                System.err.println("Java version check: Accepted - will redirect");
                
                String redirectUrl = getDecodedParameter("querystring");
                
                if (redirectUrl != null) {
                    // The marker is joined with '&', so the parameter must already hold a query:
                    // "view?doc=7" becomes "view?doc=7&versionchecked=1".
                    redirectUrl = redirectUrl + "&versionchecked=1";
                    
                    try {
                        // A malformed URL lands in the catch below and falls through to showInfo
                        // instead of returning.
                        getAppletContext().showDocument(new URL(redirectUrl));
                        
                        return;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            //not redirected: show the version information
            
            showInfo();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    private void showInfo() {
                add(titleLabel, -1);
                add(versionField, -1);
                add(vendorField, -1);
            
            try{
                titleLabel.setText("Java version information: ");
                versionField.setText(getSystemProperty("java.version"));
                vendorField.setText(getSystemProperty("java.vendor"));
            }catch(Throwable se){
                // A failure while setting any of the texts is shown in the vendor field.
                vendorField.setText("Error: " + se);                    
            }
    }
    
    private static String getSystemProperty(String name) {
        try {
            // Reading a property can throw, for example a SecurityException under an applet
            // sandbox; the error text is then shown in place of the value.
            return System.getProperty(name);
        }
        catch (Throwable t) {
            return "Error:" + t;
        }
    }

    /**
     * Applet life-cycle methods
     */
    public final void start(){}
    public final void stop(){}
    public final void destroy(){}
    public final String getAppletInfo(){return "Applet Information";}
    public final String[][] getParameterInfo(){return null;}

    /**
     * Shows the applet in a standalone frame.
     */
    private static void main(){
        // Runs the browser life cycle by hand: add to a frame, init, start, then size and show;
        // AppletFrame's setTitle enables the window events that exit on close.
        VersionCheckApplet applet = new VersionCheckApplet();
        Frame frame;
        (frame = new AppletFrame()).setTitle("Applet Frame");
        frame.add(applet, BorderLayout.CENTER);
        applet.init();
        applet.start();
        frame.setSize(400,320);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the frame: on a 1280x1024 screen the 400x320 frame lands at ((1280-400)/2,
        // (1024-320)/2) = (440, 352).
        frame.setLocation((screenSize.width - frame.getSize().width) / 2,
                (screenSize.height - frame.getSize().height) / 2);
        frame.setVisible(true);
    }
    
}
