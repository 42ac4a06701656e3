package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;
import com.valvonex.core.PointRect;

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
            try
            {
                if ( condition.getAsBoolean() )
                    return true;
            }
            catch ( RuntimeException stateChanging )
            {
                // the viewer replaces its state (channels, pages) while it reloads: look again
            }
            Thread.sleep( 100 );
        }
        return condition.getAsBoolean();
    }

    /** Sends a mouse event with the left button (or, with META, the right one) to the component, on the event thread. */
    static void mouse( Component c, int id, Point p, int modifiers ) throws Exception
    {
        int button = ( modifiers & MouseEvent.META_DOWN_MASK ) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        int mask = id == MouseEvent.MOUSE_RELEASED ? modifiers
                : modifiers | ( button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK );
        SwingUtilities.invokeAndWait( () -> c.dispatchEvent(
                new MouseEvent( c, id, System.currentTimeMillis(), mask, p.x, p.y, 1, false, button ) ) );
    }

    /** Presses and releases the button (with META: its menu). */
    static void tap( Component c, int modifiers ) throws Exception
    {
        Point p = new Point( c.getWidth() / 2, c.getHeight() / 2 );
        mouse( c, MouseEvent.MOUSE_PRESSED, p, modifiers );
        mouse( c, MouseEvent.MOUSE_RELEASED, p, modifiers );
    }

    /** The canvas point at the given fractions of the page's width and height. */
    static Point onPage( EditorCanvas canvas, double fx, double fy )
    {
        PointRect r = canvas.viewState.toScreenRect( canvas.viewState.getBounds() );
        r.normalize();
        return new Point( r.topLeft.x + (int) ( r.width() * fx ), r.topLeft.y + (int) ( r.height() * fy ) );
    }

    /** Drags on the canvas from one point to another in steps, as a mouse does. */
    static void drag( EditorCanvas canvas, Point from, Point to ) throws Exception
    {
        mouse( canvas, MouseEvent.MOUSE_PRESSED, from, 0 );
        for ( int i = 1; i <= 8; i++ )
            mouse( canvas, MouseEvent.MOUSE_DRAGGED, new Point( from.x + ( to.x - from.x ) * i / 8,
                    from.y + ( to.y - from.y ) * i / 8 + ( i % 2 == 0 ? 4 : -4 ) ), 0 );
        mouse( canvas, MouseEvent.MOUSE_RELEASED, to, 0 );
    }

    /** The first showing component of the class under the container. */
    static <T> T find( Container root, Class<T> type )
    {
        for ( Component c : root.getComponents() )
        {
            if ( type.isInstance( c ) && c.isShowing() )
                return type.cast( c );
            if ( c instanceof Container )
            {
                T found = find( (Container) c, type );
                if ( found != null )
                    return found;
            }
        }
        return null;
    }

    /** The button under the container whose tool tip shows the message. */
    static AbstractButton button( Container root, String key )
    {
        for ( AbstractButton b : findAll( root, AbstractButton.class ) )
            if ( b.getToolTipText() != null && b.getToolTipText().contains( Messages.getMessage( key ) ) )
                return b;
        throw new AssertionError( "no button " + key );
    }

    /** The showing menu item with the message's text, in any window. */
    static JMenuItem menuItem( String key )
    {
        for ( Window w : Window.getWindows() )
            for ( JMenuItem item : findAll( w, JMenuItem.class ) )
                if ( item.isShowing() && Messages.getMessage( key ).equals( item.getText() ) )
                    return item;
        return null;
    }

    private static <T> Vector<T> findAll( Container root, Class<T> type )
    {
        Vector<T> all = new Vector<>();
        for ( Component c : root.getComponents() )
        {
            if ( type.isInstance( c ) )
                all.add( type.cast( c ) );
            if ( c instanceof Container )
                all.addAll( findAll( (Container) c, type ) );
        }
        return all;
    }

    /**
     * Waits up to 20 s for a showing component of the type that passes the test, in any window;
     * returns it, or fails.
     */
    static <T extends Component> T find( Class<T> type, Predicate<T> test ) throws Exception
    {
        AtomicReference<T> found = new AtomicReference<>();
        assertTrue( "showing " + type.getSimpleName(), waitFor( () -> {
            try
            {
                SwingUtilities.invokeAndWait( () -> {
                    for ( Window w : Window.getWindows() )
                        if ( found.get() == null )
                            found.set( findIn( w, type, test ) );
                } );
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( e );
            }
            return found.get() != null;
        } ) );
        return found.get();
    }

    /** The first showing component of the type in the component that passes the test; on the event thread. */
    static <T extends Component> T findIn( Component c, Class<T> type, Predicate<T> test )
    {
        if ( !c.isShowing() )
            return null;
        if ( type.isInstance( c ) && test.test( type.cast( c ) ) )
            return type.cast( c );
        if ( c instanceof Container )
            for ( Component child : ( (Container) c ).getComponents() )
            {
                T found = findIn( child, type, test );
                if ( found != null )
                    return found;
            }
        return null;
    }

    /** The index-th showing component of the type in the container, in depth-first order; on the event thread. */
    static <T extends Component> T findIn( Container root, Class<T> type, int index )
    {
        int[] left = { index };
        return findIn( root, type, c -> left[0]-- == 0 );
    }

    /** Clicks the showing button with the text, later on the event thread (it may open a modal dialog). */
    static void click( String text ) throws Exception
    {
        AbstractButton button = find( AbstractButton.class, b -> text.equals( b.getText() ) );
        SwingUtilities.invokeLater( button::doClick );
    }

    /**
     * Opens the file through the Open button of the viewer's header and the file chooser it shows;
     * waits until its channels are read.
     */
    static void openThroughHeader( MainApplet applet, File file ) throws Exception
    {
        AnnotationSource session = applet.mainPanel.session;
        Object before = session.getAnnotationList();
        FileHeaderPanel header = (FileHeaderPanel) applet.mainPanel.headerBar;
        SwingUtilities.invokeLater( header.openButton::doClick );
        JFileChooser chooser = find( JFileChooser.class, c -> true );
        SwingUtilities.invokeAndWait( () -> {
            chooser.setSelectedFile( file );
            chooser.setSelectedFiles( new File[] { file } );
            chooser.approveSelection();
        } );
        boolean opened = waitFor( () -> session.getCurrentPage().getImageFile() != null
                && file.getName().equals( new File( session.getCurrentPage().getImageFile() ).getName() )
                && session.getAnnotationList() != null && session.getAnnotationList() != before );
        assertTrue( "channels of " + file + ": " + session.getCurrentPage().getImageFile(), opened );
    }

    /**
     * Watches for message boxes (JOptionPane dialogs), remembers the first one's message and closes
     * each with OK. Call {@link MessageBoxWatcher#stop()} when done.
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
                // the box resets its value when it is shown: answer every box again until stopped;
                // answer only a box seen on the poll before, since a modal box shown off the event
                // thread and closed before its show() starts waiting leaves that show() waiting for ever
                List<JOptionPane> before = new ArrayList<>();
                while ( true )
                {
                    List<JOptionPane> showing = showingBoxes();
                    for ( JOptionPane pane : showing )
                    {
                        message.compareAndSet( null, pane.getMessage() );
                        if ( before.contains( pane ) )
                            SwingUtilities.invokeLater( () -> pane.setValue( JOptionPane.OK_OPTION ) );
                    }
                    before = showing;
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

        private static List<JOptionPane> showingBoxes()
        {
            List<JOptionPane> boxes = new ArrayList<>();
            for ( Window w : Window.getWindows() )
                if ( w instanceof JDialog && w.isShowing() && ( (JDialog) w ).getContentPane().getComponentCount() > 0
                        && ( (JDialog) w ).getContentPane().getComponent( 0 ) instanceof JOptionPane )
                    boxes.add( (JOptionPane) ( (JDialog) w ).getContentPane().getComponent( 0 ) );
            return boxes;
        }

        /** Waits until the boxes it answers have closed, then stops watching. */
        void stop() throws InterruptedException
        {
            waitFor( () -> showingBoxes().isEmpty() );
            thread.interrupt();
        }
    }
}
