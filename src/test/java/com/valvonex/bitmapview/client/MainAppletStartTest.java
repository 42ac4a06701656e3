package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;

import standin.viewserver.ViewServer;

/**
 * The server-mode start of {@link MainApplet#main}, without the modal server dialog: connect to the
 * view server stand-in, build the main panel, open the document given as argument.
 */
public class MainAppletStartTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The steps of main() before connecting: application mode, user, language, texts, frame. */
    private static MainApplet newApplet( String host, int port ) throws Exception
    {
        MainApplet.runningAsApplication = true;
        MainApplet applet = new MainApplet();
        applet.userName = HostList.currentUserName();
        applet.language = Locale.getDefault().toString();
        applet.validateLanguage( true, true );
        Messages.loadBundle( applet.language, "BitmapViewer",
                new URL( "file://" + System.getProperty( "user.dir" ) + File.separatorChar ), applet.standalone );
        JFrame frame = new JFrame();
        applet.parentFrame = frame;
        frame.getContentPane().add( applet, BorderLayout.CENTER );
        NetworkUtil.limitRetries( 1 );
        applet.protocol = "http";
        applet.host = host;
        applet.port = port;
        return applet;
    }

    @Test( timeout = 60000 )
    public void startReachesMainPanelWithDocument() throws Exception
    {
        BufferedImage image = new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.white );
        g.fillRect( 0, 0, 300, 200 );
        g.setColor( Color.cyan );
        g.fillRect( 10, 10, 90, 90 );
        g.setColor( Color.black );
        g.fillRect( 10, 130, 280, 25 );
        g.dispose();
        File docs = folder.newFolder( "docs" );
        ImageIO.write( image, "png", new File( docs, "page.png" ) );

        int port;
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        ViewServer.main( new String[] { docs.getPath(), Integer.toString( port ) } );

        MainApplet applet = newApplet( "localhost", port );
        // main() sets the file arguments <file> [<diff file>]; no other member does
        Field args = MainApplet.class.getDeclaredField( "args" );
        args.setAccessible( true );
        args.set( applet, new Vector<>( Arrays.asList( "page.png" ) ) );

        assertTrue( MainApplet.connectWithProxyFallback( applet, false, false ) );
        applet.initialize();
        assertNotNull( "main panel", applet.mainPanel );
        JFrame frame = (JFrame) applet.parentFrame;
        try
        {
            frame.setSize( applet.settings.getWindowSize() );
            frame.setVisible( true );
            assertTrue( applet.mainPanel.session.checkLicense( frame, false ) );

            AnnotationSource session = applet.mainPanel.session;
            // the page's parameters (its channels) are read on a thread of their own
            for ( int i = 0; i < 200 && session.getAnnotationList() == null; i++ )
                Thread.sleep( 100 );
            assertEquals( "page.png", session.getCurrentPage().getImageFile() );
            Vector channels = session.getAnnotationList();
            assertNotNull( "channels of the page", channels );
            String[] names = { "Cyan", "Magenta", "Yellow", "Black" };
            assertEquals( names.length, channels.size() );
            for ( int i = 0; i < names.length; i++ )
                assertEquals( names[i], ( (ColorChannel) channels.get( i ) ).getDisplayName() );
        }
        finally
        {
            SwingUtilities.invokeAndWait( frame::dispose );
        }
    }

    @Test( timeout = 60000 )
    public void wrongHostGivesConnectionError() throws Exception
    {
        MainApplet applet = newApplet( "nohost.invalid", 8080 );
        // the last attempt of connectWithProxyFallback reports the failure in a message box: read and close it
        AtomicReference<Object> shown = new AtomicReference<>();
        Thread closer = new Thread( () -> {
            while ( shown.get() == null )
            {
                for ( Window w : Window.getWindows() )
                {
                    if ( w instanceof JDialog && w.isShowing() && ( (JDialog) w ).getContentPane().getComponentCount() > 0
                            && ( (JDialog) w ).getContentPane().getComponent( 0 ) instanceof JOptionPane )
                    {
                        JOptionPane pane = (JOptionPane) ( (JDialog) w ).getContentPane().getComponent( 0 );
                        shown.set( pane.getMessage() );
                        SwingUtilities.invokeLater( () -> pane.setValue( JOptionPane.OK_OPTION ) );
                    }
                }
                try
                {
                    Thread.sleep( 100 );
                }
                catch ( InterruptedException e )
                {
                    return;
                }
            }
        } );
        closer.setDaemon( true );
        closer.start();
        try
        {
            assertFalse( MainApplet.connectWithProxyFallback( applet, false, false ) );
        }
        finally
        {
            closer.interrupt();
            SwingUtilities.invokeAndWait( ( (JFrame) applet.parentFrame )::dispose );
        }
        assertEquals( Messages.format( "ConnectionError", new Object[] { "nohost.invalid" } ), shown.get() );
    }
}
