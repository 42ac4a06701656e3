package com.valvonex.bitmapview.client;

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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;

import standin.viewserver.ViewServer;

/**
 * Test helper: the view server stand-in on a free port, and the viewer started on it through the
 * steps of {@link MainApplet#main} (without the modal server dialog).
 */
final class ViewerFixture
{
    private ViewerFixture()
    {
    }

    /** A page: white, a cyan square, a magenta square and a black bar. */
    static BufferedImage samplePage()
    {
        BufferedImage image = new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.white );
        g.fillRect( 0, 0, 300, 200 );
        g.setColor( Color.cyan );
        g.fillRect( 10, 10, 90, 90 );
        g.setColor( Color.magenta );
        g.fillRect( 110, 10, 90, 90 );
        g.setColor( Color.black );
        g.fillRect( 10, 130, 280, 25 );
        g.dispose();
        return image;
    }

    static void writePng( BufferedImage image, File file ) throws Exception
    {
        ImageIO.write( image, "png", file );
    }

    /** Starts the stand-in on a free port serving the folder; returns the port. */
    static int startServer( File docs ) throws Exception
    {
        int port;
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        ViewServer.main( new String[] { docs.getPath(), Integer.toString( port ) } );
        return port;
    }

    /** The steps of main() before connecting: application mode, user, language, texts, frame. */
    static MainApplet newApplet( String host, int port ) throws Exception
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

    /**
     * Connects to the stand-in, builds the main panel with the given file arguments
     * (<file> [<diff file>]) and shows the frame, as main() does.
     */
    static MainApplet start( int port, String... files ) throws Exception
    {
        MainApplet applet = newApplet( "localhost", port );
        // main() sets the file arguments; no other member does
        Field args = MainApplet.class.getDeclaredField( "args" );
        args.setAccessible( true );
        args.set( applet, new Vector<>( Arrays.asList( files ) ) );
        assertTrue( MainApplet.connectWithProxyFallback( applet, false, false ) );
        applet.initialize();
        assertNotNull( "main panel", applet.mainPanel );
        JFrame frame = (JFrame) applet.parentFrame;
        frame.setSize( applet.settings.getWindowSize() );
        frame.setVisible( true );
        return applet;
    }

    /** Closes the viewer's frame. */
    static void stop( MainApplet applet ) throws Exception
    {
        SwingUtilities.invokeAndWait( ( (JFrame) applet.parentFrame )::dispose );
    }

    /** Runs the call on the event thread and returns its result, or throws what it threw. */
    static <T> T onEdt( Callable<T> call ) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> {
            try
            {
                result.set( call.call() );
            }
            catch ( Exception e )
            {
                error.set( e );
            }
        } );
        if ( error.get() != null )
            throw error.get();
        return result.get();
    }

    /** Waits up to 20 s for the condition; returns whether it became true. */
    static boolean waitFor( BooleanSupplier condition ) throws InterruptedException
    {
        for ( int i = 0; i < 200; i++ )
        {
            if ( condition.getAsBoolean() )
                return true;
            Thread.sleep( 100 );
        }
        return condition.getAsBoolean();
    }

    /**
     * Watches for the first message box (JOptionPane dialog), remembers its message and closes it
     * with OK. Call {@link MessageBoxWatcher#stop()} when done.
     */
    static MessageBoxWatcher watchMessageBoxes()
    {
        return new MessageBoxWatcher();
    }

    static final class MessageBoxWatcher
    {
        final AtomicReference<Object> message = new AtomicReference<>();
        private final Thread thread;

        private MessageBoxWatcher()
        {
            thread = new Thread( () -> {
                while ( message.get() == null )
                {
                    for ( Window w : Window.getWindows() )
                    {
                        if ( w instanceof JDialog && w.isShowing() && ( (JDialog) w ).getContentPane().getComponentCount() > 0
                                && ( (JDialog) w ).getContentPane().getComponent( 0 ) instanceof JOptionPane )
                        {
                            JOptionPane pane = (JOptionPane) ( (JDialog) w ).getContentPane().getComponent( 0 );
                            message.set( pane.getMessage() );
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
            thread.setDaemon( true );
            thread.start();
        }

        void stop()
        {
            thread.interrupt();
        }
    }
}
