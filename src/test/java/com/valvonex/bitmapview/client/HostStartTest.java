package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.bitmapview.applet.VersionCheckApplet;

import standin.hosts.AppletHost;
import standin.hosts.PilotHost;

/**
 * The starts made for a host: the viewer as an applet in a page (here with a WebCenter approval
 * session), the version-check applet, and the viewer as a plug-in of a Pilot host; each driven by its
 * host example against the view server stand-in.
 */
public class HostStartTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File docs;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "page1.png" ) );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "page2.png" ) );
        port = ViewerFixture.startServer( docs );
    }

    @Test( timeout = 60000 )
    public void appletOpensApprovalSessionOfDocument() throws Exception
    {
        boolean wasApplication = MainApplet.runningAsApplication;
        // a browser's Java plug-in runs the applet in a fresh VM, where the flag is false
        MainApplet.runningAsApplication = false;
        MainApplet applet = new MainApplet();
        AppletHost host = new AppletHost( applet, new URL( "http://localhost:" + port + "/ViewServer/" ),
                "userlang=en", "file=page1.png", "sessionid=S1", "projectid=P1", "docid=page1.png",
                "docversionid=V1", "projectname=Demo", "docname=page1.png", "docversion=1", "userid=u1" );
        try
        {
            host.run();
            assertTrue( "main panel", ViewerFixture.waitFor( () -> applet.mainPanel != null ) );
            AnnotationSource session = applet.mainPanel.session;
            assertTrue( "channels of the page", ViewerFixture.waitFor( () -> session.getAnnotationList() != null ) );
            assertEquals( "page1.png", session.getCurrentPage().getImageFile() );

            ApprovalController approval = session.session;
            assertNotNull( "approval session", approval );
            // the approval states come from the WebCenter page getapprovalstate.jsp
            assertTrue( ViewerFixture.waitFor( () -> approval.states.toString().contains( "Approve" ) ) );
            assertTrue( "approval panel shown", ViewerFixture.waitFor( () -> !showing( applet, ApprovalPanel.class ).isEmpty() ) );
            assertTrue( "no redirect", host.shown.isEmpty() );
        }
        finally
        {
            SwingUtilities.invokeAndWait( () -> {
                applet.destroy();
                host.frame.dispose();
            } );
            MainApplet.runningAsApplication = wasApplication;
        }
    }

    @Test( timeout = 60000 )
    public void appletStartsOnAPageWithoutUserLanguage() throws Exception
    {
        boolean wasApplication = MainApplet.runningAsApplication;
        MainApplet.runningAsApplication = false;
        MainApplet applet = new MainApplet();
        AppletHost host = new AppletHost( applet, new URL( "http://localhost:" + port + "/ViewServer/" ),
                "file=page1.png", "sessionid=S1", "docid=page1.png", "userid=u1" );
        try
        {
            host.run();
            assertTrue( "main panel", ViewerFixture.waitFor( () -> applet.mainPanel != null ) );
            AnnotationSource session = applet.mainPanel.session;
            assertTrue( "channels of the page", ViewerFixture.waitFor( () -> session.getAnnotationList() != null ) );
            assertEquals( "page1.png", session.getCurrentPage().getImageFile() );
        }
        finally
        {
            SwingUtilities.invokeAndWait( () -> {
                applet.destroy();
                host.frame.dispose();
            } );
            MainApplet.runningAsApplication = wasApplication;
        }
    }

    @Test( timeout = 30000 )
    public void versionCheckAppletRedirectsToQueryString() throws Exception
    {
        String page = "http://localhost:" + port + "/WebCenter_Inst/viewer.jsp?docid=page1.png";
        AppletHost host = new AppletHost( new VersionCheckApplet(), new URL( "http://localhost:" + port + "/WebCenter_Inst/" ),
                "querystring=" + URLEncoder.encode( page, "utf-8" ) );
        try
        {
            host.run();
            assertEquals( Arrays.asList( new URL( page + "&versionchecked=1" ) ), host.shown );
        }
        finally
        {
            SwingUtilities.invokeAndWait( host.frame::dispose );
        }
    }

    @Test( timeout = 60000 )
    public void pilotPluginViewsTheGivenDocuments() throws Exception
    {
        PilotHost host = new PilotHost( "localhost:" + port );
        assertTrue( "Start", host.run( new File( docs, "page1.png" ), new File( docs, "page2.png" ) ) );
        MainApplet applet = ( (ScopePilotViewer.ScopeViewerInstance) host.viewer ).applet;
        try
        {
            AnnotationSource session = applet.mainPanel.session;
            assertTrue( "channels of the page", ViewerFixture.waitFor( () -> session.getAnnotationList() != null ) );
            // the last document is shown, the others are in the file list
            assertEquals( "page2.png", session.getCurrentPage().getImageFile() );
            assertEquals( 4, session.getAnnotationList().size() );
            List<String> names = new ArrayList<>();
            for ( Object page : session.pages )
                if ( page instanceof ImageSource )
                    names.add( ( (ImageSource) page ).getName() );
            assertTrue( names.toString(), names.containsAll( Arrays.asList( "page1.png", "page2.png" ) ) );

            // the file bar's info button: the host's dialog shows the file the view server reads
            File shown = new File( docs, "page2.png" );
            SwingUtilities.invokeLater( ViewerFixture.button( applet.mainPanel, "FileInfoTT" )::doClick );
            JTextArea info = ViewerFixture.find( JTextArea.class, a -> a.getText().startsWith( shown.getPath() ) );
            assertTrue( info.getText(), info.getText().contains( shown.length() + " bytes" ) );
            SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( info )::dispose );
        }
        finally
        {
            SwingUtilities.invokeAndWait( host::stop );
        }
        assertNull( "viewer disposed", applet.mainPanel );
        assertFalse( host.frame.isDisplayable() );
    }

    private static List<Component> showing( Container root, Class<?> type )
    {
        List<Component> found = new ArrayList<>();
        for ( Component c : root.getComponents() )
        {
            if ( type.isInstance( c ) && c.isShowing() )
                found.add( c );
            if ( c instanceof Container )
                found.addAll( showing( (Container) c, type ) );
        }
        return found;
    }
}
