package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Export of the current view to an image file, as the file panel's export does it
 * ({@code FilePanel.saveFile}: the session's saveTo with the canvas selection): opcode 9 with
 * save=, the view server writes the file.
 */
public class ExportTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test( timeout = 60000 )
    public void exportedFileIsImageOfView() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "page.png" ) );
        MainApplet applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "page.png" );
        try
        {
            AnnotationSource session = applet.mainPanel.session;
            assertTrue( "channels", ViewerFixture.waitFor( () -> session.getAnnotationList() != null && !session.isBusy() ) );
            File file = new File( folder.getRoot(), "view.png" );
            session.saveTo( file.getAbsolutePath(), applet.mainPanel.navigator.findSelectionAt( false, 64 ), applet );
            assertTrue( "written", ViewerFixture.waitFor( () -> file.length() > 0 && !session.isBusy() ) );
            BufferedImage image = ImageIO.read( file );
            assertEquals( 300, image.getWidth() );
            assertEquals( 200, image.getHeight() );
            assertColour( Color.cyan, image.getRGB( 55, 55 ) );
            assertColour( Color.magenta, image.getRGB( 155, 55 ) );
            assertColour( Color.black, image.getRGB( 150, 142 ) );
            assertColour( Color.white, image.getRGB( 250, 55 ) );
        }
        finally
        {
            ViewerFixture.stop( applet );
        }
    }

    /** The colour within a few levels per component (the inks are mixed back from the separations). */
    private static void assertColour( Color expected, int rgb )
    {
        Color c = new Color( rgb );
        String message = expected + " vs " + c;
        assertEquals( message, expected.getRed(), c.getRed(), 8 );
        assertEquals( message, expected.getGreen(), c.getGreen(), 8 );
        assertEquals( message, expected.getBlue(), c.getBlue(), 8 );
    }
}
