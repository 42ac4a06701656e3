package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.ChoicePopup;
import com.valvonex.core.Messages;

/**
 * The view modes of the main window's View section (TAC, flexo plate and print, break-out,
 * registration error, screen sets, highlight colour, seams), against the view server stand-in:
 * each changes the preview request and the view shows the stand-in's answer to it.
 */
public class ViewModesTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static RequestRecorder server;
    private static MainApplet applet;
    private static EditorCanvas view;

    /** Millimetres of a page pixel (72 dpi). */
    private static final double MM = 25.4 / 72;

    private static final Color PAPER = Color.white;

    /**
     * A page: cyan, magenta and a dark brown (234 % ink) square in the top row; a cyan tint of
     * 0.39 % and one of 5 % below them.
     */
    static BufferedImage modesPage()
    {
        BufferedImage image = new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.white );
        g.fillRect( 0, 0, 300, 200 );
        g.setColor( Color.cyan );
        g.fillRect( 10, 10, 80, 80 );
        g.setColor( Color.magenta );
        g.fillRect( 110, 10, 80, 80 );
        g.setColor( new Color( 40, 10, 10 ) );
        g.fillRect( 210, 10, 80, 80 );
        g.setColor( new Color( 254, 255, 255 ) );
        g.fillRect( 10, 110, 80, 80 );
        g.setColor( new Color( 242, 255, 255 ) );
        g.fillRect( 110, 110, 80, 80 );
        g.dispose();
        return image;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( modesPage(), new File( docs, "modes.png" ) );
        server = new RequestRecorder( ViewerFixture.startServer( docs ) );
        applet = ViewerFixture.start( server.port, "modes.png" );
        view = applet.mainPanel.navigator;
        assertTrue( "page shown", waitForColor( 50, 50, Color.cyan ) );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
        server.stop();
    }

    /** Back to the default view modes and no seams, all channels shown. */
    @After
    public void plainView() throws Exception
    {
        AbstractButton seams = button( "SeamTT" );
        if ( seams.isSelected() )
            press( seams );
        SwingUtilities.invokeAndWait( () -> {
            try
            {
                applet.mainPanel.session.setViewTransform( new ViewTransform() );
                // the flexo plate mode leaves one separation selected
                view.setViewId( -1L );
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( e );
            }
        } );
        assertTrue( "plain view", waitForColor( 250, 50, new Color( 40, 10, 10 ) ) );
        server.clear();
    }

    @Test( timeout = 60000 )
    public void tacHighlightsInkAboveTheLevel() throws Exception
    {
        click( button( "ViewXTacTT" ) );
        assertNotNull( server.await( "previewdata.jsp", "vxm=1", "tac=270.0", "rgbh=255", "adisp=25.0" ) );
        // 234 % of ink is under the level: the artwork shows at 25 %
        assertTrue( waitForColor( 250, 50, fade( new Color( 40, 10, 10 ), 0.25 ) ) );

        type( modes().tacLevelField.valueField, "200" );
        assertNotNull( server.await( "previewdata.jsp", "vxm=1", "tac=200.0" ) );
        assertTrue( waitForColor( 250, 50, Color.red ) );
        assertTrue( waitForColor( 50, 50, fade( Color.cyan, 0.25 ) ) );
    }

    @Test( timeout = 60000 )
    public void highlightColourIsChosenInTheColourDialog() throws Exception
    {
        click( button( "ViewXTacTT" ) );
        type( modes().tacLevelField.valueField, "200" );
        assertTrue( waitForColor( 250, 50, Color.red ) );

        // the colour button opens the modal colour dialog: pick green, OK
        SwingUtilities.invokeLater( () -> modes().highlightButton.doClick() );
        JDialog dialog = (JDialog) waitForWindow( w -> w instanceof JDialog && contains( w, JColorChooser.class ) );
        SwingUtilities.invokeAndWait( () -> {
            ( (JColorChooser) first( dialog, JColorChooser.class ) ).setColor( Color.green );
            button( dialog, UIManagerText( "ColorChooser.okText" ) ).doClick();
        } );
        assertNotNull( server.await( "previewdata.jsp", "vxm=1", "tac=200.0", "rgbh=65280" ) );
        assertTrue( waitForColor( 250, 50, Color.green ) );
    }

    @Test( timeout = 60000 )
    public void flexoPlateShowsThePlateInItsColour() throws Exception
    {
        click( button( "ViewXFlexoPlateTT" ) );
        // a plate is one separation: the first (cyan) is selected
        assertNotNull( server.await( "previewdata.jsp", "vxm=2", "fvd=0.4", "pcol=0", "color=1" ) );
        assertTrue( waitForColor( 50, 50, new Color( 0xB4282D ) ) );

        // plate colour: the second of the list
        SwingUtilities.invokeAndWait( () -> modes().plateColorBox.doClick() );
        ChoicePopup popup = (ChoicePopup) waitFor( () -> find( c -> c instanceof ChoicePopup && c.isShowing() ) );
        SwingUtilities.invokeAndWait( () -> ( (JMenuItem) popup.getComponent( 1 ) ).doClick() );
        assertNotNull( server.await( "previewdata.jsp", "vxm=2", "pcol=1" ) );
        assertTrue( waitForColor( 50, 50, new Color( 0x1E46A0 ) ) );
        assertEquals( ViewTransform.pcolNames[1], modes().plateColorBox.getText() );
    }

    @Test( timeout = 60000 )
    public void flexoPrintDropsTooSmallDotsAndRaisesLightTones() throws Exception
    {
        assertTrue( waitForColor( 150, 150, new Color( 242, 255, 255 ) ) );
        click( button( "ViewXFlexoPrintTT" ) );
        assertNotNull( server.await( "previewdata.jsp", "vxm=3", "fvd=0.4", "fdp=10.0", "range=50.0" ) );
        // 0.39 % is below the smallest dot: paper; 5 % prints as 13.8 %
        assertTrue( waitForColor( 50, 150, PAPER ) );
        assertTrue( waitForColor( 150, 150, new Color( 220, 255, 255 ) ) );

        type( modes().fprFvdField.valueField, "0.2" );
        assertNotNull( server.await( "previewdata.jsp", "vxm=3", "fvd=0.2" ) );
        assertTrue( waitForColor( 50, 150, new Color( 229, 255, 255 ) ) );
    }

    @Test( timeout = 60000 )
    public void breakOutHighlightsDotsTooSmallToHold() throws Exception
    {
        click( button( "ViewXBreakOutTT" ) );
        assertNotNull( server.await( "previewdata.jsp", "vxm=4", "fvd=0.4", "rgbh=255", "adisp=25.0" ) );
        assertTrue( waitForColor( 50, 150, Color.red ) );
        assertTrue( waitForColor( 150, 150, fade( new Color( 242, 255, 255 ), 0.25 ) ) );
    }

    @Test( timeout = 60000 )
    public void registrationErrorMovesTheSeparationsAnewOnEachTry() throws Exception
    {
        int[] plain = viewPixels( 0, 0, 105, 35 );
        click( button( "ViewXRegErrTT" ) );
        type( modes().regErrMaxField.valueField, "5" );
        assertNotNull( server.await( "previewdata.jsp", "vxm=5", "regerr=5.0", "regind=0" ) );
        int[] first = waitForChange( plain );

        SwingUtilities.invokeAndWait( () -> ( (AbstractButton) find( c -> c instanceof AbstractButton
                && Messages.getMessage( "ViewXRegErrTryAgain" ).equals( ( (AbstractButton) c ).getText() ) ) ).doClick() );
        assertNotNull( server.await( "previewdata.jsp", "vxm=5", "regerr=5.0", "regind=1" ) );
        waitForChange( first );
    }

    @Test( timeout = 60000 )
    public void screenSetsShowTheChosenSetsInTheirColours() throws Exception
    {
        click( button( "ViewXScreenSetsTT" ) );
        assertNotNull( server.await( "previewdata.jsp", "vxm=6", "scrmsk=-1" ) );
        assertTrue( waitForColor( 50, 50, new Color( 0xE04040 ) ) );
        assertTrue( waitForColor( 150, 50, new Color( 0x40A040 ) ) );

        // the sets are listed from the page's parameters; hide the first (cyan)
        JTable sets = (JTable) find( c -> c instanceof ScreenSetsTable );
        assertEquals( "Cyan 15\u00b0", sets.getModel().getValueAt( 1, 1 ) );
        SwingUtilities.invokeAndWait( () -> sets.getModel().setValueAt( Boolean.FALSE, 1, 0 ) );
        assertNotNull( server.await( "previewdata.jsp", "vxm=6", "scrmsk=-2" ) );
        assertTrue( waitForColor( 50, 50, PAPER ) );
        assertTrue( waitForColor( 150, 50, new Color( 0x40A040 ) ) );
    }

    @Test( timeout = 60000 )
    public void seamsRepeatThePageAndOverlapOnRequest() throws Exception
    {
        press( button( "SeamTT" ) );
        assertNotNull( server.await( "previewdata.jsp", "seamless=1", "mx1=0.0", "my1=0.0" ) );
        // left of the page: its right edge, repeated (the brown square)
        assertTrue( waitForColor( -40, 50, new Color( 40, 10, 10 ) ) );

        click( button( "SeamOverlapTT" ) );
        assertNotNull( server.await( "previewdata.jsp", "seamless=1", "seamoverlap=1" ) );
        assertTrue( button( "SeamTT" ).isSelected() );
    }

    // the view

    /** The colour of the view at a page pixel (72 dpi), as painted. */
    private static Color viewColor( double x, double y ) throws Exception
    {
        return new Color( viewPixels( x, y, 1, 1 )[0] );
    }

    /** The view's painted pixels over a page area (page pixels), one per page pixel. */
    private static int[] viewPixels( double x, double y, int w, int h ) throws Exception
    {
        int[] pixels = new int[w * h];
        SwingUtilities.invokeAndWait( () -> {
            BufferedImage image = new BufferedImage( view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB );
            Graphics2D g = image.createGraphics();
            view.paint( g );
            g.dispose();
            for ( int j = 0; j < h; j++ )
                for ( int i = 0; i < w; i++ )
                {
                    Point2D p = view.viewState.buildTransform( null )
                            .transform( new Point2D.Double( ( x + i + 0.5 ) * MM, ( y + j + 0.5 ) * MM ), null );
                    int px = (int) Math.floor( p.getX() );
                    int py = (int) Math.floor( p.getY() );
                    pixels[j * w + i] = px >= 0 && py >= 0 && px < image.getWidth() && py < image.getHeight()
                            ? image.getRGB( px, py ) & 0xFFFFFF : -1;
                }
        } );
        return pixels;
    }

    private static boolean waitForColor( double x, double y, Color expected ) throws InterruptedException
    {
        AtomicReference<Color> seen = new AtomicReference<>();
        boolean ok = ViewerFixture.waitFor( () -> {
            try
            {
                seen.set( viewColor( x, y ) );
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( e );
            }
            Color c = seen.get();
            return Math.abs( c.getRed() - expected.getRed() ) <= 3 && Math.abs( c.getGreen() - expected.getGreen() ) <= 3
                    && Math.abs( c.getBlue() - expected.getBlue() ) <= 3;
        } );
        if ( !ok )
            System.out.println( "view at " + x + "," + y + " is " + seen.get() + ", expected " + expected );
        return ok;
    }

    /** Waits until the view's pixels over the area of the given ones differ from them; returns the new ones. */
    private static int[] waitForChange( int[] before ) throws InterruptedException
    {
        AtomicReference<int[]> now = new AtomicReference<>();
        assertTrue( "view changed", ViewerFixture.waitFor( () -> {
            try
            {
                now.set( viewPixels( 0, 0, 105, 35 ) );
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( e );
            }
            return !java.util.Arrays.equals( before, now.get() );
        } ) );
        return now.get();
    }

    /** A colour shown at the given strength over white paper. */
    private static Color fade( Color c, double strength )
    {
        return new Color( (int) Math.round( 255 - ( 255 - c.getRed() ) * strength ),
                (int) Math.round( 255 - ( 255 - c.getGreen() ) * strength ),
                (int) Math.round( 255 - ( 255 - c.getBlue() ) * strength ) );
    }

    // the main window's controls

    private static ModeSettingsPanel modes()
    {
        return (ModeSettingsPanel) find( c -> c instanceof ModeSettingsPanel );
    }

    /** The button whose tool tip is the message of the key, once it shows (panels hide while a page loads). */
    private static AbstractButton button( String tipKey ) throws InterruptedException
    {
        String tip = Messages.getMessage( tipKey );
        return (AbstractButton) waitFor( () -> find( c -> c instanceof AbstractButton && c.isShowing()
                && tip.equals( ( (JComponent) c ).getToolTipText() ) ) );
    }

    private static AbstractButton button( Container in, String text )
    {
        for ( Component c : all( in ) )
            if ( c instanceof AbstractButton && text.equals( ( (AbstractButton) c ).getText() ) )
                return (AbstractButton) c;
        return null;
    }

    private static String UIManagerText( String key )
    {
        return javax.swing.UIManager.getString( key );
    }

    /** A click of the mouse on the button: press, release, click. */
    private static void click( AbstractButton b ) throws Exception
    {
        mouse( b, true );
    }

    /** A press and release of the mouse on the button (the toggles acting on release). */
    private static void press( AbstractButton b ) throws Exception
    {
        mouse( b, false );
    }

    private static void mouse( AbstractButton b, boolean clicked ) throws Exception
    {
        assertNotNull( "button", b );
        SwingUtilities.invokeAndWait( () -> {
            long t = System.currentTimeMillis();
            int x = b.getWidth() / 2;
            int y = b.getHeight() / 2;
            b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                    MouseEvent.BUTTON1 ) );
            b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1 ) );
            if ( clicked )
                b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false, MouseEvent.BUTTON1 ) );
        } );
    }

    /** Types the text into the field and presses Enter. */
    private static void type( SelectAllTextField field, String text ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> {
            field.setText( text );
            KeyEvent enter = new KeyEvent( field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER,
                    '\n' );
            for ( KeyListener l : field.getKeyListeners() )
                l.keyPressed( enter );
        } );
    }

    private static Component find( java.util.function.Predicate<Component> test )
    {
        for ( Window w : Window.getWindows() )
            if ( w.isShowing() )
                for ( Component c : all( w ) )
                    if ( test.test( c ) )
                        return c;
        for ( Component c : all( applet ) )
            if ( test.test( c ) )
                return c;
        return null;
    }

    private static Component first( Container in, Class<?> type )
    {
        for ( Component c : all( in ) )
            if ( type.isInstance( c ) )
                return c;
        return null;
    }

    private static boolean contains( Window w, Class<?> type )
    {
        return first( w, type ) != null;
    }

    private static List<Component> all( Container root )
    {
        List<Component> out = new ArrayList<>();
        out.add( root );
        for ( Component c : root.getComponents() )
            if ( c instanceof Container )
                out.addAll( all( (Container) c ) );
            else
                out.add( c );
        return out;
    }

    private static Window waitForWindow( java.util.function.Predicate<Window> test ) throws InterruptedException
    {
        return (Window) waitFor( () -> {
            for ( Window w : Window.getWindows() )
                if ( w.isShowing() && test.test( w ) )
                    return w;
            return null;
        } );
    }

    private static Object waitFor( java.util.function.Supplier<Object> what ) throws InterruptedException
    {
        Object[] found = new Object[1];
        assertTrue( ViewerFixture.waitFor( () -> ( found[0] = what.get() ) != null ) );
        return found[0];
    }
}
