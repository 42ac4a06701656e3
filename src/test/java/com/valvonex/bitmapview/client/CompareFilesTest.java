package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.CompareModesTest.ADDED;
import static com.valvonex.bitmapview.client.CompareModesTest.BAR_END;
import static com.valvonex.bitmapview.client.CompareModesTest.BLACK;
import static com.valvonex.bitmapview.client.CompareModesTest.CIRCLE;
import static com.valvonex.bitmapview.client.CompareModesTest.CYAN;
import static com.valvonex.bitmapview.client.CompareModesTest.MAGENTA;
import static com.valvonex.bitmapview.client.CompareModesTest.SQUARE;
import static com.valvonex.bitmapview.client.CompareModesTest.WHITE;
import static com.valvonex.bitmapview.client.CompareModesTest.YELLOW;
import static com.valvonex.bitmapview.client.CompareModesTest.click;
import static com.valvonex.bitmapview.client.CompareModesTest.commit;
import static com.valvonex.bitmapview.client.CompareModesTest.find;
import static com.valvonex.bitmapview.client.CompareModesTest.showsAt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * Compare two versions from the file bar of a viewer started without documents: open and close
 * the compare document, its alignment offset, rotation, mirror and inversion, and the page to
 * compare with in documents of several pages.
 */
public class CompareFilesTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File docs;
    private static MainApplet applet;
    private static FileHeaderPanel header;

    @BeforeClass
    public static void start() throws Exception
    {
        docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( CompareModesTest.currentVersion(), new File( docs, "a.png" ) );
        ViewerFixture.writePng( CompareModesTest.previousVersion(), new File( docs, "b.png" ) );
        // documents of three pages: white ones, and red, green and blue ones
        Color[] colours = { Color.red, Color.green, Color.blue };
        for ( String name : new String[] { "m1.tif", "m2.tif" } )
        {
            ImageWriter writer = ImageIO.getImageWritersByFormatName( "tiff" ).next();
            try ( ImageOutputStream out = ImageIO.createImageOutputStream( new File( docs, name ) ) )
            {
                writer.setOutput( out );
                writer.prepareWriteSequence( null );
                for ( Color colour : colours )
                {
                    BufferedImage page = new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB );
                    Graphics2D g = page.createGraphics();
                    g.setColor( name.equals( "m1.tif" ) ? Color.white : colour );
                    g.fillRect( 0, 0, 300, 200 );
                    g.dispose();
                    writer.writeToSequence( new IIOImage( page, null, null ), null );
                }
                writer.endWriteSequence();
            }
            writer.dispose();
        }
        applet = ViewerFixture.start( ViewerFixture.startServer( docs ) );
        header = (FileHeaderPanel) applet.mainPanel.headerBar;
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
    }

    @Test( timeout = 120000 )
    public void openAndCloseTheCompareDocument() throws Exception
    {
        EditorCanvas view = applet.mainPanel.navigator;
        open( "a.png", "b.png" );
        assertTrue( applet.mainPanel.session.isPageFlagged() );
        showsAt( view, BAR_END, ADDED );

        click( button( "FileCloseDiffTT" ) );
        showsAt( view, BAR_END, BLACK );
        showsAt( view, CIRCLE, WHITE );
        assertFalse( applet.mainPanel.session.isPageFlagged() );
        assertFalse( "compare bar hidden", button( "FileOpenDiffTT" ).isShowing() );
    }

    @Test( timeout = 120000 )
    public void alignmentOffsetMovesTheCompareDocument() throws Exception
    {
        EditorCanvas view = applet.mainPanel.navigator;
        open( "a.png", "b.png" );
        // with a colour space chosen for the comparison, a refresh split the view into channels
        CompareModesTest.chooseFromMenu( tools(),
                Messages.getMessage( "DiffColorSpace" ) + " " + Messages.getMessage( "DiffColorSpaceChannels" ) );
        click( CompareModesTest.button( tools(), "DiffPrevTT" ) );
        showsAt( view, CIRCLE, MAGENTA );

        // 10 mm to the left is 28 pixels at 72 dpi
        commit( header.print.horizontalField, "-10" );
        showsAt( view, CIRCLE, WHITE );
        showsAt( view, new Point( CIRCLE.x - 28, CIRCLE.y ), MAGENTA );
        commit( header.print.horizontalField, "0" );
        showsAt( view, CIRCLE, MAGENTA );
    }

    @Test( timeout = 120000 )
    public void rotateMirrorAndInvertTheCompareDocument() throws Exception
    {
        EditorCanvas view = applet.mainPanel.navigator;
        open( "a.png", "b.png" );
        click( CompareModesTest.button( tools(), "DiffPrevTT" ) );
        showsAt( view, SQUARE, YELLOW );

        // a quarter turn clockwise brings the cyan square of the compare document there
        click( button( "RotateDiff90TT" ) );
        showsAt( view, SQUARE, CYAN );
        // flipped left to right before the turn: the magenta circle
        click( button( "MirrorDiffTT" ) );
        showsAt( view, SQUARE, MAGENTA );
        // inverted: all inks but magenta
        click( button( "ToolInvertDiffTT" ) );
        showsAt( view, SQUARE, BLACK );
    }

    @Test( timeout = 120000 )
    public void pageCompareChoosesThePageOfTheCompareDocument() throws Exception
    {
        EditorCanvas view = applet.mainPanel.navigator;
        open( "m1.tif", null );
        AtomicReference<PageCompareDialog> dialog = new AtomicReference<>();
        choose( header.viewBothToggle, "m2.tif", () -> {
            for ( Window w : Window.getWindows() )
                if ( w instanceof PageCompareDialog && w.isShowing() )
                    dialog.set( (PageCompareDialog) w );
            return dialog.get() != null;
        } );
        SwingUtilities.invokeAndWait( () -> dialog.get().pageCombo.setSelectedIndex( 1 ) );
        for ( JButton b : find( dialog.get().getContentPane(), JButton.class ) )
            if ( b.getText().equals( Messages.getMessage( "OkButton" ) ) )
                SwingUtilities.invokeLater( b::doClick );
        assertTrue( ViewerFixture.waitFor( () -> !dialog.get().isShowing() && applet.mainPanel.session.isPageFlagged() ) );
        click( CompareModesTest.button( tools(), "DiffPrevTT" ) );
        showsAt( view, SQUARE, Color.green );
    }

    private static DiffModeBar tools()
    {
        for ( DiffModeBar bar : find( applet.mainPanel, DiffModeBar.class ) )
            if ( bar.vertical )
                return bar;
        throw new AssertionError( "no compare tools" );
    }

    /** The file bar's button whose tooltip is the text of the key. */
    private static AbstractButton button( String tipKey )
    {
        for ( AbstractButton b : find( header, AbstractButton.class ) )
            if ( Messages.getMessage( tipKey ).equals( b.getToolTipText() ) )
                return b;
        throw new AssertionError( "no button " + tipKey );
    }

    /** Opens the document with the file bar's open button and, if given, the compare document with its compare button. */
    private static void open( String document, String compare ) throws Exception
    {
        choose( header.openButton, document, null );
        assertTrue( ViewerFixture.waitFor( () -> !AnnotationSource.isBusy()
                && applet.mainPanel.session.currentPage.getImageFile() != null
                && !applet.mainPanel.session.isPageFlagged() ) );
        if ( compare != null )
        {
            choose( header.viewBothToggle, compare, null );
            assertTrue( ViewerFixture.waitFor( () -> applet.mainPanel.session.isPageFlagged() ) );
        }
    }

    /**
     * Presses the button, picks the document in the file chooser it opens and waits until the
     * chooser is closed and the condition, if any, holds.
     */
    private static void choose( AbstractButton button, String document, java.util.function.BooleanSupplier then )
            throws Exception
    {
        SwingUtilities.invokeLater( button::doClick );
        assertTrue( "file chooser shown", ViewerFixture.waitFor( header.fileChooser::isShowing ) );
        // as the user does: the name typed in the chooser's folder, then its approve button
        SwingUtilities.invokeAndWait( () -> {
            JFileChooser chooser = header.fileChooser;
            chooser.setCurrentDirectory( docs );
            find( chooser, JTextField.class ).get( 0 ).setText( document );
            for ( JButton b : find( chooser, JButton.class ) )
                if ( b.getText() != null && b.getText().equals( chooser.getUI().getApproveButtonText( chooser ) ) )
                    b.doClick();
        } );
        assertTrue( ViewerFixture.waitFor( then != null ? then : () -> !header.fileChooser.isShowing() ) );
    }
}
