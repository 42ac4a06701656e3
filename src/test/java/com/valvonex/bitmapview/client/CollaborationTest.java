package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Messages;

import standin.hosts.AppletHost;

/**
 * Collaboration from the document toolbar of a WebCenter session: one viewer starts it, another
 * joins it and follows the page and zoom of the first.
 */
public class CollaborationTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static boolean wasApplication;
    private static AppletHost aliceHost, bobHost;
    private static MainApplet alice, bob;
    /** Messages of the message boxes shown, answered: "No" to updating the collaboration with the own view, else "Yes"/OK. */
    private static final List<Object> messages = new CopyOnWriteArrayList<>();
    private static Thread answering;
    private static int port;

    @BeforeClass
    public static void startTwoViewers() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        // two versions of three pages, as in README
        for ( int v = 1; v <= 2; v++ )
        {
            File brochure = new File( docs, "brochure.v" + v );
            brochure.mkdir();
            for ( int i = 1; i <= 3; i++ )
                ViewerFixture.writePng( ViewerFixture.samplePage(), new File( brochure, "p" + i + ".png" ) );
        }
        File leaflet = new File( docs, "leaflet" );
        leaflet.mkdir();
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( leaflet, "p1.png" ) );
        port = ViewerFixture.startServer( docs );
        wasApplication = MainApplet.runningAsApplication;
        // a browser's Java plug-in runs the applet in a fresh VM, where the flag is false
        MainApplet.runningAsApplication = false;
        answering = new Thread( CollaborationTest::answerMessageBoxes );
        answering.setDaemon( true );
        answering.start();
        alice = new MainApplet();
        aliceHost = session( alice, "alice", 0, "brochure", "brochure.v2", 3 );
        bob = new MainApplet();
        bobHost = session( bob, "bob", 640, "brochure", "brochure.v2", 3 );
    }

    /**
     * The viewer in a WebCenter session of the user on the version (its path) of the document of that many pages,
     * in a window at x; its pagelist as README's.
     */
    private static AppletHost session( MainApplet applet, String user, int x, String doc, String version, int count )
            throws Exception
    {
        StringBuilder pages = new StringBuilder( "<pagelist>\n" );
        for ( int i = 1; i <= count; i++ )
            pages.append( "<page><docid>" + doc + "</docid><docname>" + doc + "</docname><docversionid>" + version + "</docversionid>"
                    + "<docversion>2</docversion><projectid>proj</projectid><projectname>proj</projectname>"
                    + "<file>" + version + "</file><pageno>" + i + "</pageno><pagecount>" + count + "</pagecount><pageindex>" + ( i - 1 )
                    + "</pageindex></page>\n" );
        pages.append( "</pagelist>" );
        AppletHost host = new AppletHost( applet, new URL( "http://localhost:" + port + "/WebCenter_Inst/" ), "sessionid=S-" + user,
                "loginid=" + user, "username=" + user, "userlang=en", "projectid=proj", "docid=" + doc, "pagelist=" + pages );
        host.run();
        // side by side: each window shows (paints) its page
        SwingUtilities.invokeAndWait( () -> host.frame.setBounds( x, 0, 640, 800 ) );
        assertTrue( "main panel", ViewerFixture.waitFor( () -> applet.mainPanel != null ) );
        assertTrue( "channels", ViewerFixture.waitFor( () -> applet.mainPanel.session.getAnnotationList() != null ) );
        return host;
    }

    @AfterClass
    public static void stop() throws Exception
    {
        answering.interrupt();
        SwingUtilities.invokeAndWait( () -> {
            for ( MainApplet applet : new MainApplet[] { alice, bob } )
                if ( applet != null )
                    applet.destroy();
            for ( AppletHost host : new AppletHost[] { aliceHost, bobHost } )
                if ( host != null )
                    host.frame.dispose();
        } );
        MainApplet.runningAsApplication = wasApplication;
    }

    @Test( timeout = 90000 )
    public void joinedViewerFollowsPageAndZoom() throws Exception
    {
        EditorCanvas aliceView = alice.mainPanel.navigator, bobView = bob.mainPanel.navigator;
        join( alice, bob, "bob" );

        // alice turns to page 3: bob follows (a view sent names its page)
        turnPage( alice, "NavigatorNextTT", 2 );
        turnPage( alice, "NavigatorNextTT", 3 );
        assertFollows( bob, alice, 3 );

        // alice turns back to page 2 and, once she has posted that view and bob has received it but not yet
        // taken it in, zooms out: bob follows page and zoom, alice keeps her zoom
        int posted = aliceView.viewState.viewCount;
        double[] fit = new double[1];
        Runnable zoomOut = new Runnable()
        {
            @Override
            public void run()
            {
                if ( aliceView.viewState.viewCount <= posted )
                {
                    SwingUtilities.invokeLater( this );
                    return;
                }
                for ( long end = System.currentTimeMillis() + 10000; bobView.collabWorker.results.isEmpty()
                        && System.currentTimeMillis() < end; )
                    Thread.yield();
                fit[0] = aliceView.viewState.currentView.resX;
                button( alice, "ZoomZoomout" ).doClick();
            }
        };
        SwingUtilities.invokeAndWait( () -> {
            button( alice, "NavigatorPreviousTT" ).doClick();
            SwingUtilities.invokeLater( zoomOut );
        } );
        assertFollows( bob, alice, 2 );
        assertTrue( "bob follows the zoom", ViewerFixture.waitFor( () -> !AnnotationSource.isBusy()
                && bobView.viewState.currentView.resX == fit[0] / 2 ) );
        Thread.sleep( 500 );
        assertEquals( fit[0] / 2, aliceView.viewState.currentView.resX, 0 );
    }

    /** A document of one page: its views name no page, and the follower stays on its page. */
    @Test( timeout = 90000 )
    public void joinedViewerFollowsZoomOnAOnePageDocument() throws Exception
    {
        MainApplet carol = new MainApplet(), dave = new MainApplet();
        AppletHost carolHost = session( carol, "carol", 0, "leaflet", "leaflet", 1 ), daveHost = session( dave, "dave", 640, "leaflet", "leaflet", 1 );
        try
        {
            join( carol, dave, "dave" );
            Thread.sleep( 1000 );
            double fit = carol.mainPanel.navigator.viewState.currentView.resX;
            SwingUtilities.invokeAndWait( () -> button( carol, "ZoomZoomout" ).doClick() );
            assertTrue( "dave follows the zoom", ViewerFixture.waitFor( () -> !AnnotationSource.isBusy()
                    && dave.mainPanel.navigator.viewState.currentView.resX == fit / 2 ) );

            // carol checks the seams of a box of the page: dave's view carries her box
            DoubleRect box = new DoubleRect( 10, 20, 60, 50 );
            ViewProbe.press( ViewerFixture.findIn( carol, JToggleButton.class, b -> Messages.getMessage( "SeamTT" ).equals( b.getToolTipText() ) ) );
            SwingUtilities.invokeAndWait( () -> {
                try
                {
                    carol.mainPanel.session.setSeamRect( box );
                }
                catch ( Exception e )
                {
                    throw new IllegalStateException( e );
                }
            } );
            assertTrue( "dave follows the seam box", ViewerFixture.waitFor( () -> {
                PageState view = dave.mainPanel.navigator.viewState.currentView;
                return view.seamlessCheck && DoubleRect.equalsNullable( box, view.seamBox );
            } ) );
        }
        finally
        {
            SwingUtilities.invokeAndWait( () -> {
                carol.destroy();
                dave.destroy();
                carolHost.frame.dispose();
                daveHost.frame.dispose();
            } );
        }
    }

    /** The first viewer starts a collaboration, the second (of that user) joins the one running; the first is told. */
    private static void join( MainApplet leader, MainApplet follower, String user ) throws Exception
    {
        EditorCanvas leaderView = leader.mainPanel.navigator, followerView = follower.mainPanel.navigator;
        SwingUtilities.invokeLater( ( (DocumentToolbar) leader.mainPanel.headerBar ).collabButton::doClick );
        assertTrue( "leader collaborating", ViewerFixture.waitFor( () -> leaderView.collabWorker != null ) );
        SwingUtilities.invokeLater( ( (DocumentToolbar) follower.mainPanel.headerBar ).collabButton::doClick );
        assertTrue( "follower collaborating", ViewerFixture.waitFor( () -> followerView.collabWorker != null ) );
        assertEquals( leaderView.collaborationId, followerView.collaborationId );
        assertTrue( messages.toString(), ViewerFixture.waitFor( () -> messages.toString().contains( " " + user ) ) );
    }

    /** Waits until the follower shows the page of the leader. */
    private static void assertFollows( MainApplet follower, MainApplet leader, int page ) throws Exception
    {
        AnnotationSource session = follower.mainPanel.session;
        assertTrue( "page " + page, ViewerFixture.waitFor( () -> session.currentPage.getPageNo() == page ) );
        assertEquals( page, leader.mainPanel.session.currentPage.getPageNo().intValue() );
    }

    /** Clicks the page navigator's button and waits until the page is shown. */
    private static void turnPage( MainApplet applet, String key, int page ) throws Exception
    {
        click( applet, key );
        AnnotationSource session = applet.mainPanel.session;
        EditorCanvas view = applet.mainPanel.navigator;
        boolean turned = ViewerFixture.waitFor( () -> session.currentPage.getPageNo() == page && !session.isBusy()
                && view.viewState.currentView != null );
        assertTrue( "page " + page, turned );
    }

    /** Clicks the button of the viewer whose tool tip is the text of the key. */
    private static void click( MainApplet applet, String key ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> button( applet, key ).doClick() );
    }

    /** The button of the viewer whose tool tip is the text of the key; on the event thread. */
    private static JButton button( MainApplet applet, String key )
    {
        String tip = Messages.getMessage( key );
        return ViewerFixture.findIn( applet, JButton.class, b -> b.getToolTipText() != null && b.getToolTipText().contains( tip ) );
    }

    private static void answerMessageBoxes()
    {
        String keepOwnView = Messages.getMessage( "CollUpdatePrompt" );
        while ( !Thread.currentThread().isInterrupted() )
        {
            try
            {
                SwingUtilities.invokeAndWait( () -> {
                    for ( Window w : Window.getWindows() )
                        if ( w instanceof JDialog && w.isShowing() && ( (JDialog) w ).getContentPane().getComponentCount() > 0
                                && ( (JDialog) w ).getContentPane().getComponent( 0 ) instanceof JOptionPane )
                        {
                            JOptionPane pane = (JOptionPane) ( (JDialog) w ).getContentPane().getComponent( 0 );
                            if ( pane.getValue() != JOptionPane.UNINITIALIZED_VALUE )
                                continue;
                            messages.add( pane.getMessage() );
                            pane.setValue( keepOwnView.equals( pane.getMessage() ) ? JOptionPane.NO_OPTION : JOptionPane.YES_OPTION );
                        }
                } );
                Thread.sleep( 100 );
            }
            catch ( InterruptedException e )
            {
                return;
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( e );
            }
        }
    }
}
