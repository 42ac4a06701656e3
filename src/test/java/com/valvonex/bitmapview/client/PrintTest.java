package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.StreamPrintServiceFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * Printing from the header's Print button: the print setup, then the Java print dialog, printing
 * to a PostScript file through the Java print service (no printer is needed); the test reads the file.
 */
public class PrintTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static MainApplet applet;

    @BeforeClass
    public static void startWithPage() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        File page = new File( docs, "page.png" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), page );
        // without a document argument the header is the file back-stage bar (Open, Print, Help ...)
        applet = ViewerFixture.start( ViewerFixture.startServer( docs ) );
        ViewerFixture.openThroughHeader( applet, page );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
    }

    @Test( timeout = 60000 )
    public void printsImageAreaOfPageToPostScriptFile() throws Exception
    {
        String ps = print( null );
        assertEquals( "pages", 1, count( ps, "%%Page:" ) );
        // the image printed is the page: cyan and magenta squares over a black bar, on white
        int[][] image = firstImage( ps );
        int w = image[0].length, h = image.length;
        assertEquals( "aspect of the page", 300.0 / 200.0, (double) w / h, 0.02 );
        assertEquals( Color.cyan.getRGB(), image[h * 55 / 200][w * 55 / 300] );
        assertEquals( Color.magenta.getRGB(), image[h * 55 / 200][w * 155 / 300] );
        assertEquals( Color.black.getRGB(), image[h * 142 / 200][w * 150 / 300] );
        assertEquals( Color.white.getRGB(), image[h * 55 / 200][w * 250 / 300] );
    }

    @Test( timeout = 60000 )
    public void pageRangeOutsideDocumentPrintsNoPage() throws Exception
    {
        String ps = print( 5 );
        assertTrue( "a PostScript document", ps.startsWith( "%!PS" ) );
        assertEquals( "pages", 0, count( ps, "%%Page:" ) );
    }

    /**
     * Prints the image area from the header's Print button to a PostScript file, in the print
     * dialog the given page (1-based) only, or all pages; returns the file's text.
     */
    private static String print( Integer page ) throws Exception
    {
        ViewerFixture.find( JButton.class, b -> b == applet.mainPanel.headerBar.printButton && b.isEnabled() );
        SwingUtilities.invokeLater( applet.mainPanel.headerBar.printButton::doClick );
        PrintSetupDialog setup = ViewerFixture.find( PrintSetupDialog.class, d -> true );
        try
        {
            ViewerFixture.click( Messages.getMessage( "PrintTypeImageArea" ) );
            assertTrue( ViewerFixture.waitFor( () -> setup.printType == 2 ) );
            // the printer chosen: the Java print service writing PostScript to a file
            File file = folder.newFile();
            try ( OutputStream out = new FileOutputStream( file ) )
            {
                setup.printerJob.setPrintService( StreamPrintServiceFactory
                        .lookupStreamPrintServiceFactories( null, "application/postscript" )[0].getPrintService( out ) );
                ViewerFixture.click( Messages.getMessage( "PrintPrintButton" ) );
                JDialog dialog = ViewerFixture.find( JDialog.class, d -> d.getClass().getName().equals( "sun.print.ServiceDialog" ) );
                SwingUtilities.invokeAndWait( () -> {
                    if ( page != null )
                    {
                        // Print range: Pages <page> to <page>
                        ViewerFixture.findIn( dialog, JRadioButton.class, 1 ).doClick();
                        for ( int i = 0; i < 2; i++ )
                            ViewerFixture.findIn( dialog, JFormattedTextField.class, i ).setValue( page );
                        ViewerFixture.findIn( dialog, JFormattedTextField.class, 0 ).postActionEvent();
                    }
                    dialog.getRootPane().getDefaultButton().doClick();
                } );
                assertTrue( "printed", ViewerFixture.waitFor( () -> setup.printThread != null && !setup.printThread.isAlive() ) );
            }
            return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.ISO_8859_1 );
        }
        finally
        {
            SwingUtilities.invokeAndWait( setup::closeDialog );
        }
    }

    private static int count( String text, String what )
    {
        return text.split( Pattern.quote( what ), -1 ).length - 1;
    }

    /**
     * The pixels of the first image of the PostScript text, as PSPrinterJob writes it: "w h 8[...]
     * ... colorimage", then each row of RGB bytes run-length encoded in ASCII85, ended by "~>".
     */
    private static int[][] firstImage( String ps )
    {
        Matcher m = Pattern.compile( "(\\d+) (\\d+) 8\\[[^\\]]*\\]/imageSrc load false 3 colorimage\\s*" ).matcher( ps );
        assertTrue( "an image", m.find() );
        int w = Integer.parseInt( m.group( 1 ) ), h = Integer.parseInt( m.group( 2 ) );
        int[][] rgb = new int[h][w];
        int at = m.end();
        for ( int y = 0; y < h; y++ )
        {
            int end = ps.indexOf( "~>", at );
            byte[] row = runLengthDecode( ascii85Decode( ps.substring( at, end ) ) );
            for ( int x = 0; x < w; x++ )
                rgb[y][x] = 0xff000000 | ( row[3 * x] & 255 ) << 16 | ( row[3 * x + 1] & 255 ) << 8 | row[3 * x + 2] & 255;
            at = end + 2;
        }
        return rgb;
    }

    private static byte[] ascii85Decode( String text )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long tuple = 0;
        int n = 0;
        for ( char c : text.toCharArray() )
        {
            if ( Character.isWhitespace( c ) )
                continue;
            if ( c == 'z' && n == 0 )
            {
                out.write( new byte[4], 0, 4 );
                continue;
            }
            tuple = tuple * 85 + ( c - '!' );
            if ( ++n == 5 )
            {
                for ( int shift = 24; shift >= 0; shift -= 8 )
                    out.write( (int) ( tuple >> shift ) );
                tuple = 0;
                n = 0;
            }
        }
        if ( n > 0 )
        {
            for ( int i = n; i < 5; i++ )
                tuple = tuple * 85 + 84;
            for ( int i = 0; i < n - 1; i++ )
                out.write( (int) ( tuple >> ( 24 - 8 * i ) ) );
        }
        return out.toByteArray();
    }

    private static byte[] runLengthDecode( byte[] data )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for ( int i = 0; i < data.length; )
        {
            int length = data[i++] & 255;
            if ( length == 128 )
                break;
            if ( length < 128 )
            {
                out.write( data, i, length + 1 );
                i += length + 1;
            }
            else
            {
                for ( int k = 0; k < 257 - length; k++ )
                    out.write( data[i] );
                i++;
            }
        }
        return out.toByteArray();
    }
}
