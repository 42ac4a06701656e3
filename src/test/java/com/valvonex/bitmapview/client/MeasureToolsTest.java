package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvonex.bitmapview.client.ViewerFixture.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.valvonex.core.Messages;

/**
 * The measuring tools of the main window's tool bar against the view server stand-in: ruler and
 * caliper in the chosen unit, the caliper gap field, the dot-percentage readout and the screen,
 * barcode and Braille checks.
 */
public class MeasureToolsTest
{
    /** Resolution of the test page in pixels per millimetre: 300 dpi as a PNG keeps it (11811 per metre). */
    private static final double RES = 11.811;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** A message box at the start would wait for a click for ever. */
    @ClassRule
    public static Timeout classTimeout = Timeout.seconds( 180 );

    private static MainApplet applet;
    private static AnnotationSource session;
    private static EditorCanvas canvas;
    private static ToolPanel tools;

    @BeforeClass
    public static void startViewer() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        writePng( page(), new File( docs, "measure.png" ) );
        applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "measure.png" );
        session = applet.mainPanel.session;
        canvas = applet.mainPanel.navigator;
        // the page is fitted into the canvas once the window has its size: wait until the view holds for 1 s
        AtomicReference<String> view = new AtomicReference<>( "" );
        AtomicInteger held = new AtomicInteger();
        assertTrue( "page shown", ViewerFixture.waitFor( () -> {
            PageState shown = canvas.viewState.currentView;
            String now = shown == null ? "" : shown.resX + " " + canvas.originX + " " + canvas.originY;
            held.set( !now.isEmpty() && now.equals( view.getAndSet( now ) ) ? held.get() + 1 : 0 );
            return session.getAnnotationList() != null && held.get() >= 10;
        } ) );
        tools = onEdt( () -> ( (ToolsPanel) find( applet.mainPanel, c -> c instanceof ToolsPanel ) ).navigationPanel );
    }

    @AfterClass
    public static void stopViewer() throws Exception
    {
        if ( applet != null )
            ViewerFixture.stop( applet );
    }

    /** The sample page with an orange square (0% C, 49.8% M, 100% Y) in place of the magenta one. */
    private static BufferedImage page()
    {
        BufferedImage image = ViewerFixture.samplePage();
        Graphics2D g = image.createGraphics();
        g.setColor( new Color( 255, 128, 0 ) );
        g.fillRect( 110, 10, 90, 90 );
        g.dispose();
        return image;
    }

    /** Writes a PNG that states its resolution, {@link #RES}. */
    private static void writePng( BufferedImage image, File file ) throws Exception
    {
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "png" ).next();
        IIOMetadata meta = writer.getDefaultImageMetadata( ImageTypeSpecifier.createFromRenderedImage( image ), null );
        IIOMetadataNode phys = new IIOMetadataNode( "pHYs" );
        phys.setAttribute( "pixelsPerUnitXAxis", Long.toString( Math.round( RES * 1000 ) ) );
        phys.setAttribute( "pixelsPerUnitYAxis", Long.toString( Math.round( RES * 1000 ) ) );
        phys.setAttribute( "unitSpecifier", "meter" );
        IIOMetadataNode root = new IIOMetadataNode( "javax_imageio_png_1.0" );
        root.appendChild( phys );
        meta.mergeTree( "javax_imageio_png_1.0", root );
        try ( ImageOutputStream out = ImageIO.createImageOutputStream( file ) )
        {
            writer.setOutput( out );
            writer.write( new IIOImage( image, null, meta ) );
        }
        writer.dispose();
    }

    @Test( timeout = 60000 )
    public void rulerAndCaliperMeasureInTheChosenUnit() throws Exception
    {
        // caliper: free gap, chosen from the caliper button's menu
        altTap( tools.caliperToggle );
        clickMenuItem( Messages.getMessage( "CaliperFree" ) );
        tap( tools.caliperToggle );
        chooseUnit( 0 );
        double viewRes = canvas.viewState.currentView.resX;
        Point a = onEdt( () -> canvas.viewState.toScreenPoint( new Point2D.Double( 15 / RES, 75 / RES ) ) );
        Point b = new Point( a.x + 190, a.y + 3 );
        drag( a, b );
        InfoPanel info = applet.mainPanel.sideView.info;
        // the gap is horizontal: its width in millimetres
        double gap = ( b.x - a.x ) / viewRes;
        assertEquals( " " + Math.round( gap * RES ) + " " + Messages.getMessage( "UnitPixels" ),
                onEdt( info.widthValue::getText ) );
        chooseUnit( 1 );
        assertEquals( " " + Math.round( gap * 100 ) / 100.0 + " " + Messages.getMessage( "Unitmm" ),
                onEdt( info.widthValue::getText ) );

        // ruler: the length of the line
        tap( tools.rulerToggle );
        chooseUnit( 0 );
        Point c = new Point( a.x + 120, a.y + 90 );
        drag( a, c );
        double length = Math.hypot( c.x - a.x, c.y - a.y ) / viewRes;
        assertEquals( " " + Math.round( length * RES ) + " " + Messages.getMessage( "UnitPixels" ),
                onEdt( info.firstValue::getText ) );
    }

    @Test( timeout = 60000 )
    public void caliperGapFieldRefusesWhatItCannotUse() throws Exception
    {
        chooseUnit( 0 );
        altTap( tools.caliperToggle );
        clickMenuItem( Messages.getMessage( "CaliperChange" ) );
        assertTrue( "caliper dialog", ViewerFixture.waitFor( () -> findWindow( CaliperDialog.class ) != null ) );
        CaliperDialog dialog = findWindow( CaliperDialog.class );
        JTextField gap = onEdt( () -> (JTextField) find( dialog, c -> c instanceof JTextField ) );
        JButton ok = onEdt( () -> (JButton) find( dialog,
                c -> c instanceof JButton && Messages.getMessage( "OkButton" ).equals( ( (JButton) c ).getText() ) ) );

        JRadioButton width = onEdt( () -> (JRadioButton) find( dialog,
                c -> c instanceof JRadioButton && Messages.getMessage( "CaliperWidth" ).equals( ( (JRadioButton) c ).getText() ) ) );
        SwingUtilities.invokeAndWait( width::doClick );

        for ( String refused : new String[] { "12,5 mm", "0" } )
        {
            SwingUtilities.invokeAndWait( () -> gap.setText( refused ) );
            ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
            SwingUtilities.invokeLater( ok::doClick );
            assertTrue( refused, ViewerFixture.waitFor( () -> box.message.get() != null ) );
            box.stop();
            assertEquals( refused, Messages.getMessage( "CaliperGapError" ), box.message.get() );
            assertTrue( refused, onEdt( dialog::isShowing ) );
            assertNull( refused, dialog.getResult() );
        }

        // a gap in pixels of the page's resolution
        SwingUtilities.invokeAndWait( () -> gap.setText( "118" ) );
        SwingUtilities.invokeLater( ok::doClick );
        assertTrue( ViewerFixture.waitFor( () -> !dialog.isShowing() ) );
        assertEquals( 118 / RES, dialog.getResult().getX(), 1e-6 );
        assertEquals( 0, dialog.getResult().getY(), 0 );
        assertEquals( dialog.getResult(), session.settings.getLastPoint() );
    }

    @Test( timeout = 60000 )
    public void readoutGivesTheDotPercentagesAtThePoint() throws Exception
    {
        tap( tools.colorPickerToggle );
        BitmapViewPanel channels = session.channelsPanel;
        click( onEdt( () -> canvas.viewState.toScreenPoint( new Point2D.Double( 155 / RES, 55 / RES ) ) ) );
        assertTrue( "readout shown", ViewerFixture.waitFor( () -> channels.sizeField != null && channels.overlay.isShowing() ) );
        // on a bitmap a click measures the 64 pixels around the point
        assertEquals( 64 / RES, onEdt( () -> canvas.findSelection( true ) ).getWidth(), 1e-6 );
        String percent = Messages.getMessage( "UnitPercentShort" );
        String[] expected = { "0.00", "49.80", "100.00", "0.00" };
        List<String> shown = onEdt( () -> labels( channels.overlay ) );
        for ( Object o : session.getAnnotationList() )
        {
            ColorChannel channel = (ColorChannel) o;
            String value = expected[channel.getSavedIndex()] + percent;
            assertEquals( channel.getDisplayName(), value,
                    onEdt( () -> channels.valueLabels[channel.getSavedIndex()].getText() ) );
            assertTrue( channel.getDisplayName() + " in the readout " + shown, shown.contains( value ) );
        }
    }

    /** Where the checks look: below the squares, on the black bar's top edge. */
    private static Point checkPoint() throws Exception
    {
        return onEdt( () -> canvas.viewState.toScreenPoint( new Point2D.Double( 15 / RES, 115 / RES ) ) );
    }

    // each check on an area of its own (a press on the corner of another check's area would resize it)

    @Test( timeout = 60000 )
    public void screenCheckShowsNotFound() throws Exception
    {
        tap( tools.screenToggle );
        click( checkPoint() );
        assertNotFound( () -> session.channelsPanel.resolutionField != null );
    }

    @Test( timeout = 60000 )
    public void barcodeChecksShowNotFound() throws Exception
    {
        Point a = checkPoint();
        tap( tools.barcodeToggle );
        drag( a, new Point( a.x + 200, a.y + 40 ) );
        assertNotFound( () -> session.channelsPanel.barcodeMap != null );

        tap( tools.barcodeTextToggle );
        drag( new Point( a.x + 20, a.y + 10 ), new Point( a.x + 180, a.y + 30 ) );
        assertNotFound( () -> session.channelsPanel.barcodeMap != null );
    }

    @Test( timeout = 60000 )
    public void brailleCheckShowsNotFound() throws Exception
    {
        Point a = checkPoint();
        tap( tools.brailleToggle );
        drag( new Point( a.x + 40, a.y - 100 ), new Point( a.x + 160, a.y - 20 ) );
        assertNotFound( () -> session.channelsPanel.brailleMap != null );
        assertEquals( session.getBrailleLanguage(), onEdt( session.channelsPanel.overlay::getTitle ) );
    }

    /** The answer arrives and every channel shows "no value", in its row and in the readout. */
    private static void assertNotFound( BooleanSupplier answered ) throws Exception
    {
        BitmapViewPanel channels = session.channelsPanel;
        assertTrue( "readout shown", ViewerFixture.waitFor( () -> answered.getAsBoolean() && channels.overlay.isShowing() ) );
        String none = Messages.getMessage( "ChanNoValue" );
        int count = session.getAnnotationList().size();
        for ( int i = 0; i < count; i++ )
        {
            int index = i;
            assertEquals( none, onEdt( () -> channels.valueLabels[index].getText() ) );
        }
        assertEquals( count, onEdt( () -> labels( channels.overlay ) ).stream().filter( none::equals ).count() );
    }

    // driving the program

    /** A short press and release of a tool bar button (its tool). */
    private static void tap( JToggleButton button ) throws Exception
    {
        assertTrue( "button in the window", onEdt( button::isShowing ) );
        assertTrue( "button enabled", onEdt( button::isEnabled ) );
        press( button, 0 );
        assertTrue( onEdt( button::isSelected ) );
    }

    /** A right-button press and release of a tool bar button (its menu). */
    private static void altTap( JToggleButton button ) throws Exception
    {
        assertTrue( "button in the window", onEdt( button::isShowing ) );
        press( button, InputEvent.META_DOWN_MASK );
    }

    private static void press( Component c, int modifiers ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> {
            long now = System.currentTimeMillis();
            c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, now, modifiers, 5, 5, 1, false ) );
            c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, now, modifiers, 5, 5, 1, false ) );
        } );
    }

    /** Picks a unit (0 pixels, 1 mm, 2 cm, 3 inch) from the Information panel's unit menu. */
    private static void chooseUnit( int index ) throws Exception
    {
        InfoPanel info = applet.mainPanel.sideView.info;
        SwingUtilities.invokeAndWait( () -> ( (JCheckBox) find( info, c -> c instanceof JCheckBox && c.isShowing()
                && ( (JCheckBox) c ).getActionListeners()[0] instanceof UnitCheckListener ) ).doClick() );
        clickMenuItem( MeasureUnits.getUnitLabels( true )[index] );
        assertEquals( index, session.settings.sync.getUnitIndex() );
    }

    /** Clicks the item of the menu that shows. */
    private static void clickMenuItem( String text ) throws Exception
    {
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        assertTrue( "menu item " + text, ViewerFixture.waitFor( () -> {
            try
            {
                item.set( onEdt( () -> {
                    for ( Window w : Window.getWindows() )
                    {
                        Component c = find( w, m -> m instanceof JMenuItem && m.isShowing() && text.equals( ( (JMenuItem) m ).getText() ) );
                        if ( c != null )
                            return (JMenuItem) c;
                    }
                    return null;
                } ) );
            }
            catch ( Exception e )
            {
                throw new RuntimeException( e );
            }
            return item.get() != null;
        } ) );
        SwingUtilities.invokeLater( item.get()::doClick );
        SwingUtilities.invokeAndWait( MenuSelectionManager.defaultManager()::clearSelectedPath );
    }

    private static void click( Point p ) throws Exception
    {
        mouse( MouseEvent.MOUSE_PRESSED, p );
        mouse( MouseEvent.MOUSE_RELEASED, p );
    }

    private static void drag( Point from, Point to ) throws Exception
    {
        mouse( MouseEvent.MOUSE_PRESSED, from );
        for ( int i = 1; i <= 4; i++ )
            mouse( MouseEvent.MOUSE_DRAGGED, new Point( from.x + ( to.x - from.x ) * i / 4, from.y + ( to.y - from.y ) * i / 4 ) );
        mouse( MouseEvent.MOUSE_RELEASED, to );
    }

    private static void mouse( int id, Point p ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> canvas.dispatchEvent( new MouseEvent( canvas, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1 ) ) );
    }

    // finding components

    private static Component find( Component root, Predicate<Component> test )
    {
        if ( test.test( root ) )
            return root;
        if ( root instanceof Container )
            for ( Component c : ( (Container) root ).getComponents() )
            {
                Component found = find( c, test );
                if ( found != null )
                    return found;
            }
        return null;
    }

    private static <T extends Window> T findWindow( Class<T> type )
    {
        for ( Window w : Window.getWindows() )
            if ( type.isInstance( w ) && w.isShowing() )
                return type.cast( w );
        return null;
    }

    /** The texts of the labels in a container. */
    private static List<String> labels( Container root )
    {
        List<String> texts = new ArrayList<>();
        for ( Component c : root.getComponents() )
        {
            if ( c instanceof JLabel && c.isVisible() )
                texts.add( ( (JLabel) c ).getText() );
            if ( c instanceof Container )
                texts.addAll( labels( (Container) c ) );
        }
        return texts;
    }
}
