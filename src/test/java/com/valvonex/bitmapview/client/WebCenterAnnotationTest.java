package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.hosts.AppletHost;

/**
 * Annotations in a WebCenter approval session (the applet page example with a sessionid): the
 * annotations of the XFDF file beside the document are drawn on the page, and one chosen in the
 * document toolbar's annotation list is drawn ("Annotation list show selected" draws only it).
 */
public class WebCenterAnnotationTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String DATES = " creationdate=\"D:20240101120000+00'00'\" date=\"D:20240101120000+00'00'\"";

    @Test( timeout = 60000 )
    public void annotationChosenInTheListIsDrawnOnThePage() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        File brochure = new File( docs, "brochure" );
        assertTrue( brochure.mkdir() );
        for ( int i = 1; i <= 3; i++ )
            ViewerFixture.writePng( ViewerFixture.samplePage(), new File( brochure, "page" + i + ".png" ) );
        // a highlight over the white top right of page 1 (points from the bottom left, 72 dpi pixels) and a rectangle
        Files.writeString( new File( docs, "brochure.xfdf" ).toPath(), "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>"
                + "<highlight name=\"h1\" page=\"0\" rect=\"220,120,280,180\" subject=\"Highlight\" title=\"bob\" color=\"#FFFF00\"" + DATES
                + "><contents-richtext><body><p>Check</p></body></contents-richtext></highlight>"
                + "<square name=\"s1\" page=\"0\" rect=\"20,10,80,40\" subject=\"Rectangle\" title=\"bob\" color=\"#FF0000\"" + DATES
                + "><contents-richtext><body><p>Bleed</p></body></contents-richtext></square></annots></xfdf>" );
        int port = ViewerFixture.startServer( docs );
        MainApplet.runningAsApplication = false;
        MainApplet applet = new MainApplet();
        new AppletHost( applet, new URL( "http://localhost:" + port + "/WebCenter_Inst/" ), "sessionid=S1", "loginid=alice",
                "username=alice", "userlang=en", "projectid=proj", "docid=brochure" ).run();
        try
        {
            assertTrue( "main panel", ViewerFixture.waitFor( () -> applet.mainPanel != null ) );
            AnnotationSource session = applet.mainPanel.session;
            EditorCanvas view = applet.mainPanel.navigator;
            assertTrue( "annotations loaded", ViewerFixture.waitFor( () -> session.getAnnotations( true, false, false ).size() == 2 ) );
            // the highlight's translucent yellow over white, at 250, 50 pixels (88.2, 17.6 mm)
            Color highlighted = new Color( 255, 255, 105 );
            assertTrue( "drawn", ViewProbe.waitForColor( view, 88.2, 17.6, highlighted ) );

            // the document toolbar's annotation list; a click on the highlight's row chooses it
            ViewProbe.click( ViewProbe.button( "DocumentAnnotationTT" ) );
            AnnotationListPanel list = ViewerFixture.find( AnnotationListPanel.class, l -> true );
            JTable table = list.table.getTable();
            Point row = ViewerFixture.onEdt( () -> {
                for ( int r = 0; r < table.getRowCount(); r += 2 )
                    if ( "h1".equals( list.table.getItem( r, false ).name ) )
                    {
                        Rectangle cell = table.getCellRect( r, 2, true );
                        return new Point( cell.x + cell.width / 2, cell.y + cell.height / 2 );
                    }
                return null;
            } );
            assertNotNull( "listed", row );
            ViewerFixture.mouse( table, MouseEvent.MOUSE_PRESSED, row, 0 );
            ViewerFixture.mouse( table, MouseEvent.MOUSE_RELEASED, row, 0 );
            assertEquals( "h1", session.getSelected().name );
            assertTrue( "drawn when chosen", ViewProbe.waitForColor( view, 88.2, 17.6, highlighted ) );
        }
        finally
        {
            applet.mainPanel.session.session.cancel();
            SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( applet )::dispose );
        }
    }
}
