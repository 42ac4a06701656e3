package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * Compare two versions, started as main() does with two documents (the second is the compare
 * document): the modes of the compare tools, split, blink and the threshold, each checked on what
 * the canvas shows of the two images the stand-in renders.
 */
public class CompareModesTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** Page pixels: where the two versions differ, and where they agree. */
    static final Point SQUARE = new Point( 150, 50 ), CIRCLE = new Point( 250, 60 ), BAR_END = new Point( 250, 142 ),
            SAME = new Point( 50, 50 ), GREY = new Point( 260, 182 );

    static final Color CYAN = Color.cyan, MAGENTA = Color.magenta, YELLOW = Color.yellow, WHITE = Color.white,
            BLACK = Color.black, ADDED = Color.blue, REMOVED = Color.red;

    private static File docs;
    private static MainApplet applet;
    private static AnnotationSource session;
    private static DiffModeBar tools;
    private static DiffModeBar channelsBar;

    /** The current version: the sample page and a light grey patch. */
    static BufferedImage currentVersion()
    {
        BufferedImage image = ViewerFixture.samplePage();
        Graphics2D g = image.createGraphics();
        g.setColor( new Color( 204, 204, 204 ) );
        g.fillRect( 230, 170, 60, 25 );
        g.dispose();
        return image;
    }

    /** The previous version: yellow for the magenta square, a shorter bar, a magenta circle, no grey patch. */
    static BufferedImage previousVersion()
    {
        BufferedImage image = ViewerFixture.samplePage();
        Graphics2D g = image.createGraphics();
        g.setColor( Color.yellow );
        g.fillRect( 110, 10, 90, 90 );
        g.setColor( Color.white );
        g.fillRect( 200, 130, 90, 25 );
        g.setColor( Color.magenta );
        g.fillOval( 230, 40, 40, 40 );
        g.dispose();
        return image;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( currentVersion(), new File( docs, "a.png" ) );
        ViewerFixture.writePng( previousVersion(), new File( docs, "b.png" ) );
        applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "a.png", "b.png" );
        session = applet.mainPanel.session;
        List<DiffModeBar> bars = find( applet.mainPanel, DiffModeBar.class );
        for ( DiffModeBar bar : bars )
        {
            if ( bar.vertical )
                tools = bar;
            else
                channelsBar = bar;
        }
        assertNotNull( "compare tools", tools );
        assertNotNull( "compare bar of the channels", channelsBar );
        showsAt( applet.mainPanel.navigator, SQUARE, MAGENTA );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
    }

    @Test( timeout = 120000 )
    public void eachModeShowsWhatItNames() throws Exception
    {
        EditorCanvas view = applet.mainPanel.navigator;
        click( button( tools, "DiffPrevTT" ) );
        showsAt( view, SQUARE, YELLOW );
        showsAt( view, CIRCLE, MAGENTA );
        showsAt( view, BAR_END, WHITE );

        click( button( tools, "DiffCurrentTT" ) );
        showsAt( view, SQUARE, MAGENTA );
        showsAt( view, CIRCLE, WHITE );
        showsAt( view, BAR_END, BLACK );

        // both: the current version's ink in the added colour, the previous one's in the removed colour
        chooseFromModeMenu( tools, "DiffBothShowTT" );
        showsAt( view, BAR_END, ADDED );
        showsAt( view, CIRCLE, new Color( 255, 170, 170 ) );

        // highlight: the current version faded, the changed pixels marked
        chooseFromModeMenu( tools, "DiffBothHighlightTT" );
        showsAt( view, SAME, new Color( 153, 255, 255 ) );
        showsAt( view, BAR_END, ADDED );
        showsAt( view, CIRCLE, REMOVED );

        // difference: only the changed pixels, marked
        chooseFromModeMenu( tools, "DiffDifferenceTT" );
        showsAt( view, SAME, WHITE );
        showsAt( view, BAR_END, ADDED );
        showsAt( view, CIRCLE, REMOVED );
        showsAt( view, SQUARE, ADDED );

        // both without compare colours: the two versions printed over each other
        click( button( tools, "DiffBothTT" ) );
        showsAt( view, SQUARE, Color.red );
        showsAt( view, CIRCLE, MAGENTA );
        showsAt( view, BAR_END, BLACK );
    }

    @Test( timeout = 120000 )
    public void splitShowsCurrentPreviousAndCompared() throws Exception
    {
        chooseFromModeMenu( tools, "DiffBothHighlightTT" );
        clickWithMouse( tools.splitButton );
        assertTrue( ViewerFixture.waitFor( () -> session.getToolMode() == 5 ) );
        List<EditorCanvas> panes = new ArrayList<>();
        SwingUtilities.invokeAndWait( () -> {
            for ( Object frame : applet.mainPanel.internalFrames )
                if ( ( (DocumentFrame) frame ).isVisible() )
                    panes.add( ( (DocumentFrame) frame ).view );
        } );
        assertEquals( 3, panes.size() );
        showsAt( panes.get( 0 ), SQUARE, MAGENTA );
        showsAt( panes.get( 1 ), SQUARE, YELLOW );
        showsAt( panes.get( 2 ), SQUARE, ADDED );
        click( button( tools, "DiffCurrentTT" ) );
    }

    @Test( timeout = 120000 )
    public void blinkAlternatesTheVersions() throws Exception
    {
        EditorCanvas view = applet.mainPanel.navigator;
        click( button( tools, "DiffCurrentTT" ) );
        showsAt( view, SQUARE, MAGENTA );
        click( tools.blinkButton );
        showsAt( view, SQUARE, YELLOW );
        showsAt( view, SQUARE, MAGENTA );
        showsAt( view, SQUARE, YELLOW );
        click( button( tools, "DiffCurrentTT" ) );
        assertEquals( 0, session.getToolMode() );
    }

    @Test( timeout = 120000 )
    public void thresholdRefusesTextAndLeavesSmallerChangesUnmarked() throws Exception
    {
        EditorCanvas view = applet.mainPanel.navigator;
        chooseFromModeMenu( channelsBar, "DiffDifferenceTT" );
        showsAt( view, GREY, ADDED );
        DiffPanel panel = channelsBar.filterPanel;
        if ( !panel.isVisible() )
            chooseFromModeMenu( channelsBar, "DiffAdjustFilterOn" );
        assertTrue( "threshold panel shown", ViewerFixture.waitFor( panel::isShowing ) );

        commit( panel.thresholdField, "ten" );
        AtomicReference<Object> message = new AtomicReference<>();
        assertTrue( "message box", ViewerFixture.waitFor( () -> {
            for ( Window w : Window.getWindows() )
                if ( w instanceof JDialog && w.isShowing() && w.getOwner() == applet.parentFrame )
                    for ( JOptionPane pane : find( w, JOptionPane.class ) )
                    {
                        message.set( pane.getMessage() );
                        SwingUtilities.invokeLater( () -> pane.setValue( JOptionPane.OK_OPTION ) );
                    }
            return message.get() != null;
        } ) );
        assertEquals( Messages.getMessage( "ErrorFloatingPointNumber" ), message.get() );
        assertEquals( 0.0, session.getScale(), 0 );

        // the grey patch is a 20% change, the bar a full one
        commit( panel.thresholdField, "50" );
        assertEquals( 50.0, session.getScale(), 0 );
        showsAt( view, GREY, WHITE );
        showsAt( view, BAR_END, ADDED );
        commit( panel.thresholdField, "0" );
        showsAt( view, GREY, ADDED );
    }

    @Test( timeout = 120000 )
    public void storedNeutralSubModeLeavesTheCompareButtonsOfALocalSession() throws Exception
    {
        // sub mode 5 (neutral) is stored in the settings of the stand-in, as a session with the neutral mode stores it
        int port = ViewerFixture.startServer( docs );
        MainApplet first = ViewerFixture.start( port );
        first.settings.setIntSetting( 15, 5 );
        SwingUtilities.invokeAndWait( first::destroy );
        ViewerFixture.stop( first );

        MainApplet again = ViewerFixture.start( port, "a.png", "b.png" );
        try
        {
            DiffModeBar bar = verticalBar( again );
            assertTrue( "a compare button shown", ViewerFixture.waitFor( () -> bar.bothButton.isShowing()
                    || bar.highlightButton.isShowing() || bar.differenceButton.isShowing() ) );
            chooseFromModeMenu( bar, "DiffDifferenceTT" );
            assertEquals( 4, again.mainPanel.session.getToolMode() );
        }
        finally
        {
            ViewerFixture.stop( again );
        }
    }

    // helpers

    static <T> List<T> find( Container c, Class<T> type )
    {
        List<T> found = new ArrayList<>();
        for ( Component child : c.getComponents() )
        {
            if ( type.isInstance( child ) )
                found.add( type.cast( child ) );
            if ( child instanceof Container )
                found.addAll( find( (Container) child, type ) );
        }
        return found;
    }

    private static DiffModeBar verticalBar( MainApplet viewer )
    {
        for ( DiffModeBar bar : find( viewer.mainPanel, DiffModeBar.class ) )
            if ( bar.vertical )
                return bar;
        throw new AssertionError( "no compare tools" );
    }

    /** The bar's button whose tooltip is the text of the key. */
    static AbstractButton button( DiffModeBar bar, String tipKey )
    {
        for ( JToggleButton b : find( bar, JToggleButton.class ) )
            if ( Messages.getMessage( tipKey ).equals( b.getToolTipText() ) )
                return b;
        throw new AssertionError( "no button " + tipKey );
    }

    static void click( AbstractButton b ) throws Exception
    {
        SwingUtilities.invokeAndWait( b::doClick );
    }

    /** A click of the mouse, for the buttons that act on mouse clicks. */
    static void clickWithMouse( Component b ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> b.dispatchEvent(
                new MouseEvent( b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1 ) ) );
    }

    /** Opens the menu of the bar's visible compare button (right click) and picks the item of the key. */
    static void chooseFromModeMenu( DiffModeBar bar, String key ) throws Exception
    {
        chooseFromMenu( bar, Messages.getMessage( key ) );
    }

    static void chooseFromMenu( DiffModeBar bar, String text ) throws Exception
    {
        // the bar shows one of the three buttons, and lays itself out again while a page loads
        assertTrue( "compare menu opened", ViewerFixture.waitFor( () -> {
            try
            {
                return ViewerFixture.onEdt( () -> {
                    for ( AbstractButton b : new AbstractButton[] { bar.bothButton, bar.highlightButton, bar.differenceButton } )
                    {
                        if ( !b.isShowing() )
                            continue;
                        long t = System.currentTimeMillis();
                        b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_PRESSED, t, InputEvent.META_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3 ) );
                        b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_RELEASED, t, InputEvent.META_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3 ) );
                        return bar.popupMenu.isShowing();
                    }
                    return false;
                } );
            }
            catch ( Exception e )
            {
                throw new AssertionError( e );
            }
        } ) );
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> {
            for ( JMenuItem i : find( bar.popupMenu, JMenuItem.class ) )
                if ( i.getText().equals( text ) )
                    item.set( i );
            bar.popupMenu.setVisible( false );
        } );
        assertNotNull( "menu item " + text, item.get() );
        click( item.get() );
    }

    /** Types the text into the field and presses Enter. */
    static void commit( SelectAllTextField field, String text ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> field.setText( text ) );
        SwingUtilities.invokeLater( () -> field.dispatchEvent(
                new KeyEvent( field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n' ) ) );
        SwingUtilities.invokeAndWait( () -> { } );
    }

    /** The colour the canvas paints at a pixel of the page (the pages are 72 dpi). */
    static Color shownAt( EditorCanvas view, Point pixel ) throws Exception
    {
        return ViewerFixture.onEdt( () -> {
            if ( view.getWidth() <= 0 || view.getHeight() <= 0 || view.viewState.currentView == null )
                return null;
            BufferedImage image = new BufferedImage( view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB );
            Graphics2D g = image.createGraphics();
            view.paint( g );
            g.dispose();
            double perMm = 72 / 25.4;
            Point p = view.viewState.toScreenPoint( new Point2D.Double( pixel.x / perMm, pixel.y / perMm ) );
            return p.x >= 0 && p.y >= 0 && p.x < image.getWidth() && p.y < image.getHeight()
                    ? new Color( image.getRGB( p.x, p.y ) ) : null;
        } );
    }

    /** Waits until the canvas shows the colour at the page pixel. */
    static void showsAt( EditorCanvas view, Point pixel, Color expected ) throws Exception
    {
        AtomicReference<Color> last = new AtomicReference<>();
        boolean shown = ViewerFixture.waitFor( () -> {
            try
            {
                last.set( shownAt( view, pixel ) );
            }
            catch ( Exception e )
            {
                throw new AssertionError( e );
            }
            Color c = last.get();
            return c != null && Math.abs( c.getRed() - expected.getRed() ) < 24
                    && Math.abs( c.getGreen() - expected.getGreen() ) < 24 && Math.abs( c.getBlue() - expected.getBlue() ) < 24;
        } );
        assertTrue( "at " + pixel.x + "," + pixel.y + " expected " + expected + ", shown " + last.get(), shown );
    }
}
