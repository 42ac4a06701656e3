package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.valvonex.bitmapview.client.ViewProbe.button;
import static com.valvonex.bitmapview.client.ViewProbe.click;
import static com.valvonex.bitmapview.client.ViewProbe.find;
import static com.valvonex.bitmapview.client.ViewProbe.first;
import static com.valvonex.bitmapview.client.ViewProbe.press;
import static com.valvonex.bitmapview.client.ViewProbe.waitFor;
import static com.valvonex.bitmapview.client.ViewProbe.waitForWindow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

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
        JDialog dialog = (JDialog) waitForWindow( w -> w instanceof JDialog && first( w, JColorChooser.class ) != null );
        SwingUtilities.invokeAndWait( () -> {
            ( (JColorChooser) first( dialog, JColorChooser.class ) ).setColor( Color.green );
            button( dialog, UIManager.getString( "ColorChooser.okText" ) ).doClick();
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
        int[] plain = topRow();
        click( button( "ViewXRegErrTT" ) );
        type( modes().regErrMaxField.valueField, "5" );
        assertNotNull( server.await( "previewdata.jsp", "vxm=5", "regerr=5.0", "regind=0" ) );
        int[] first = ViewProbe.waitForChange( plain, ViewModesTest::topRow );

        SwingUtilities.invokeAndWait( () -> ( (AbstractButton) find( c -> c instanceof AbstractButton
                && Messages.getMessage( "ViewXRegErrTryAgain" ).equals( ( (AbstractButton) c ).getText() ) ) ).doClick() );
        assertNotNull( server.await( "previewdata.jsp", "vxm=5", "regerr=5.0", "regind=1" ) );
        ViewProbe.waitForChange( first, ViewModesTest::topRow );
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

    // the view, at page pixels (72 dpi)

    private static boolean waitForColor( double x, double y, Color expected ) throws InterruptedException
    {
        return ViewProbe.waitForColor( view, x * MM, y * MM, expected );
    }

    /** The view's pixels over the top row of the page. */
    private static int[] topRow() throws Exception
    {
        return ViewProbe.pixels( view, 0, 0, 105, 35, MM );
    }

    /** A colour shown at the given strength over white paper. */
    private static Color fade( Color c, double strength )
    {
        return new Color( (int) Math.round( 255 - ( 255 - c.getRed() ) * strength ),
                (int) Math.round( 255 - ( 255 - c.getGreen() ) * strength ),
                (int) Math.round( 255 - ( 255 - c.getBlue() ) * strength ) );
    }

    private static ModeSettingsPanel modes()
    {
        return (ModeSettingsPanel) find( c -> c instanceof ModeSettingsPanel );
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
}
