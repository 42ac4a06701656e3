package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewProbe.button;
import static com.valvonex.bitmapview.client.ViewProbe.click;
import static com.valvonex.bitmapview.client.ViewProbe.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

import standin.hosts.AppletHost;

/**
 * A WebCenter approval session (the applet start with a session id) on a document with a CAD file
 * and a distortion beside it: the CAD overlay (graphics/CAD/both, layers, one-up names, bridges),
 * the distortion toggle, and a CAD file that is not ESVG.
 */
public class CadOverlayTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File docs;
    private static RequestRecorder server;
    private static MainApplet applet;
    private static EditorCanvas view;

    /** The CAD of the page: a cut rectangle in a one-up (with a bridged twin), and a crease layer. */
    private static final String CAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ESVG minx=\"0\" miny=\"0\" maxx=\"105.8\" maxy=\"70.6\" doctype=\"0\">\n"
            + "<Color color=\"1\" red=\"255\" green=\"0\" blue=\"0\"/>\n"
            + "<Color color=\"2\" red=\"0\" green=\"0\" blue=\"255\"/>\n"
            + "<Style type=\"CUT\" color=\"1\" width=\"24\" style=\"0\"/>\n"
            + "<Style type=\"CREASE\" color=\"2\" width=\"24\" style=\"0\"/>\n"
            + "<Layer type=\"MAIN\" linetype=\"CUT\">\n"
            + "<Oneup name=\"Box A\">\n"
            + "<OneupLayer class=\"0\">\n"
            + "<Path d=\"M 20 20 L 80 20 L 80 50 L 20 50 L 20 20\" linetype=\"CUT\" bridgeopt=\"-1\"/>\n"
            + "<Path d=\"M 20 30 L 20 20 L 80 20 L 80 50 L 20 50 L 20 40\" linetype=\"CUT\" bridgeopt=\"1\"/>\n"
            + "</OneupLayer>\n"
            + "</Oneup>\n"
            + "</Layer>\n"
            + "<Layer type=\"USERDEFINED\" name=\"Creases\" linetype=\"CREASE\">\n"
            + "<Path d=\"M 65 20 L 65 50\" linetype=\"CREASE\"/>\n"
            + "</Layer>\n"
            + "</ESVG>\n";

    private static final Color RED = Color.red;
    private static final Color BLUE = Color.blue;

    /** A white page (105.8 by 70.6 mm) with a cyan square of 10.6 mm in its top left corner. */
    private static BufferedImage page()
    {
        BufferedImage image = new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.white );
        g.fillRect( 0, 0, 300, 200 );
        g.setColor( Color.cyan );
        g.fillRect( 0, 0, 30, 30 );
        g.dispose();
        return image;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( page(), new File( docs, "box.png" ) );
        Files.write( new File( docs, "box.svg" ).toPath(), CAD.getBytes( StandardCharsets.UTF_8 ) );
        // the plate is printed at half its height
        Files.write( new File( docs, "box.dist" ).toPath(), "1 0.5".getBytes( StandardCharsets.UTF_8 ) );
        server = new RequestRecorder( ViewerFixture.startServer( docs ) );
        applet = startSession( server.port, "box.png" );
        view = applet.mainPanel.navigator;
        assertTrue( "page shown", ViewProbe.waitForColor( view, 5, 5, Color.cyan ) );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
        server.stop();
        Annotation.webSession = false;
    }

    /** The applet start in a WebCenter page: the parameters of an approval session for the document. */
    static MainApplet startSession( int port, String document ) throws Exception
    {
        MainApplet.runningAsApplication = false;
        MainApplet applet = new MainApplet();
        AppletHost host = new AppletHost( applet, new URL( "http://localhost:" + port + "/ViewServer/" ), "sessionid=S1",
                "userid=alice", "loginid=alice", "userlang=en", "docid=" + document );
        applet.parentFrame = host.frame;
        host.run();
        assertTrue( "view shown", ViewerFixture.waitFor( () -> applet.mainPanel != null
                && applet.mainPanel.navigator != null && applet.mainPanel.navigator.getHeight() > 0 ) );
        return applet;
    }

    @Test( timeout = 60000 )
    public void cadIsDrawnOverThePageWithItsLayersSwitchable() throws Exception
    {
        assertNotNull( server.await( "parameters.jsp", "file=box.png", "cad=box.svg" ) );
        assertNotNull( server.await( "getcaddata.jsp", "url=box.svg" ) );
        JTable layers = (JTable) find( c -> c instanceof SelectableTable && c.isShowing() );
        assertEquals( Messages.getMessage( "CadAllLayers" ), layers.getModel().getValueAt( 0, 1 ) );
        assertEquals( Messages.getMessage( "LayerMain" ), layers.getModel().getValueAt( 1, 1 ) );
        assertEquals( "Creases", layers.getModel().getValueAt( 2, 1 ) );
        assertTrue( ViewProbe.waitForColor( view, 80, 35, RED ) );
        assertTrue( ViewProbe.waitForColor( view, 65, 35, BLUE ) );

        // the crease layer off and on again, as its check box does
        SwingUtilities.invokeAndWait( () -> layers.getModel().setValueAt( Boolean.FALSE, 2, 0 ) );
        assertTrue( ViewProbe.waitForColor( view, 65, 35, Color.white ) );
        assertTrue( ViewProbe.waitForColor( view, 80, 35, RED ) );
        SwingUtilities.invokeAndWait( () -> layers.getModel().setValueAt( Boolean.TRUE, 2, 0 ) );
        assertTrue( ViewProbe.waitForColor( view, 65, 35, BLUE ) );

        // CAD only: the page's graphics are not shown; graphics only: no CAD; both again
        click( button( "CadViewCadTT" ) );
        assertTrue( ViewProbe.waitForColor( view, 5, 5, Color.white ) );
        assertTrue( ViewProbe.waitForColor( view, 80, 35, RED ) );
        click( button( "CadViewGraphicsTT" ) );
        assertTrue( ViewProbe.waitForColor( view, 5, 5, Color.cyan ) );
        assertTrue( ViewProbe.waitForColor( view, 80, 35, Color.white ) );
        AbstractButton both = (AbstractButton) find( c -> c instanceof AbstractButton && c.isShowing()
                && ( (AbstractButton) c ).getToolTipText() != null
                && ( (AbstractButton) c ).getToolTipText().startsWith( Messages.format( "CadViewBothTT", new Object[] { "" } ) ) );
        click( both );
        assertTrue( ViewProbe.waitForColor( view, 80, 35, RED ) );
        assertTrue( ViewProbe.waitForColor( view, 5, 5, Color.cyan ) );
    }

    @Test( timeout = 60000 )
    public void oneUpNamesAndBridgesAreShownOnRequest() throws Exception
    {
        assertTrue( ViewProbe.waitForColor( view, 20, 35, RED ) );
        int[] centre = ViewProbe.pixels( view, 35, 22, 30, 18, 1 );

        click( button( "CadOneupTT" ) );
        int[] named = ViewProbe.waitForChange( centre, () -> ViewProbe.pixels( view, 35, 22, 30, 18, 1 ) );
        click( button( "CadOneupTT" ) );
        ViewProbe.waitForChange( named, () -> ViewProbe.pixels( view, 35, 22, 30, 18, 1 ) );

        // bridges: the cut line drawn with its gap
        AbstractButton bridges = (AbstractButton) find( c -> c instanceof AbstractButton && c.isShowing()
                && ( (AbstractButton) c ).getToolTipText() != null
                && ( (AbstractButton) c ).getToolTipText().startsWith( Messages.getMessage( "CadBridgesTT" ) ) );
        click( bridges );
        assertTrue( bridges.isSelected() );
        assertTrue( ViewProbe.waitForColor( view, 20, 35, Color.white ) );
        assertTrue( ViewProbe.waitForColor( view, 20, 45, RED ) );
        click( bridges );
        assertTrue( ViewProbe.waitForColor( view, 20, 35, RED ) );
    }

    @Test( timeout = 60000 )
    public void distortionToggleShowsThePageAtItsDistortion() throws Exception
    {
        AbstractButton distortion = (AbstractButton) ViewProbe.waitFor( () -> find( c -> c instanceof AbstractButton
                && c.isShowing() && ( (AbstractButton) c ).getToolTipText() != null
                && ( (AbstractButton) c ).getToolTipText().contains( Messages.format( "FileDistOffTT",
                        new Object[] { "50.00", "100.00" } ) ) ) );
        assertTrue( ViewProbe.waitForColor( view, 5, 8, Color.cyan ) );
        server.clear();

        click( distortion );
        assertTrue( distortion.isSelected() );
        assertNotNull( server.await( "parameters.jsp", "applydist=1", "fdistx=1.0", "fdisty=0.5" ) );
        assertNotNull( server.await( "previewdata.jsp", "applydist=1", "fdistx=1.0", "fdisty=0.5" ) );
        // the square is half as high
        assertTrue( ViewProbe.waitForColor( view, 5, 8, Color.white ) );
        assertTrue( ViewProbe.waitForColor( view, 5, 3, Color.cyan ) );

        click( distortion );
        assertFalse( distortion.isSelected() );
        assertTrue( ViewProbe.waitForColor( view, 5, 8, Color.cyan ) );
    }

    @Test( timeout = 60000 )
    public void cadAlignmentSavedFromTheDocumentListComesBackOnTheNextLoad() throws Exception
    {
        ViewerFixture.writePng( page(), new File( docs, "label.v1.png" ) );
        ViewerFixture.writePng( page(), new File( docs, "label.v2.png" ) );
        Files.write( new File( docs, "label.v2.svg" ).toPath(), CAD.getBytes( StandardCharsets.UTF_8 ) );
        MainApplet session = startSession( server.port, "label" );
        try
        {
            click( button( "DocumentListShortTT" ) );
            AlignPanel align = (AlignPanel) ViewProbe.waitFor( () -> find( c -> c instanceof AlignPanel && c.isShowing()
                    && ( (AlignPanel) c ).cadMode ) );
            SwingUtilities.invokeAndWait( () -> {
                align.horizontalField.setText( "5" );
                align.horizontalField.dispatchEvent( new KeyEvent( align.horizontalField, KeyEvent.KEY_PRESSED, 0, 0,
                        KeyEvent.VK_ENTER, '\n' ) );
            } );
            DocumentListPanel list = (DocumentListPanel) SwingUtilities.getAncestorOfClass( DocumentListPanel.class, align );
            assertTrue( "save CAD shown", list.saveCadButton.isShowing() );
            click( list.saveCadButton );
            assertNotNull( server.await( "setcadalignment.jsp;jsessionid=S1", "cadversionid=label.v2.svg", "cadorgx=5.0" ) );
            ViewerFixture.stop( session );
            session = startSession( server.port, "label" );
            assertEquals( 5.0, session.mainPanel.session.currentPage.getPageOffset().x, 1e-9 );
        }
        finally
        {
            ViewerFixture.stop( session );
        }
    }

    @Test( timeout = 60000 )
    public void indentedCadWithPlainTextIsDrawnWhole() throws Exception
    {
        // indented by hand, and the text has neither font-weight nor font-style
        String cad = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ESVG minx=\"0\" miny=\"0\" maxx=\"105.8\" maxy=\"70.6\" doctype=\"0\">\n"
                + "  <Color color=\"1\" red=\"255\" green=\"0\" blue=\"0\"/>\n"
                + "  <Style type=\"CUT\" color=\"1\" width=\"24\" style=\"0\"/>\n"
                + "  <Layer type=\"MAIN\" linetype=\"CUT\">\n"
                + "    <TextGroup>\n"
                + "      <Text font-family=\"SansSerif\" seriftype=\"sans-serif\" font-size=\"4\" fill=\"#000000\">\n"
                + "        <Tspan x=\"25\" y=\"60\" textLength=\"15\">Box A</Tspan>\n"
                + "      </Text>\n"
                + "    </TextGroup>\n"
                + "    <Path d=\"M 20 20 L 80 20 L 80 50 L 20 50 L 20 20\" linetype=\"CUT\"/>\n"
                + "  </Layer>\n"
                + "</ESVG>\n";
        ViewerFixture.writePng( page(), new File( docs, "text.png" ) );
        Files.write( new File( docs, "text.svg" ).toPath(), cad.getBytes( StandardCharsets.UTF_8 ) );
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        MainApplet second = null;
        try
        {
            second = startSession( server.port, "text.png" );
            assertNull( "CAD read error", box.message.get() );
            // the path after the text is drawn
            assertTrue( ViewProbe.waitForColor( second.mainPanel.navigator, 80, 35, RED ) );
        }
        finally
        {
            box.stop();
            if ( second != null )
                ViewerFixture.stop( second );
        }
    }

    @Test( timeout = 60000 )
    public void cadFileThatIsNotEsvgGivesTheReadError() throws Exception
    {
        ViewerFixture.writePng( page(), new File( docs, "bad.png" ) );
        Files.write( new File( docs, "bad.svg" ).toPath(), "not a CAD file".getBytes( StandardCharsets.UTF_8 ) );
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        MainApplet second = null;
        try
        {
            second = startSession( server.port, "bad.png" );
            assertTrue( ViewerFixture.waitFor( () -> box.message.get() != null ) );
            String message = String.valueOf( box.message.get() );
            assertTrue( message, message.startsWith( Messages.format( "ServerCadReadError", new Object[] { "bad.svg" } ) ) );
            assertTrue( message, message.contains( "SAXParseException" ) );
            // the page is shown without CAD
            assertTrue( ViewProbe.waitForColor( second.mainPanel.navigator, 5, 5, Color.cyan ) );
            assertTrue( Arrays.asList( second.mainPanel.session.getPrimaryCad() ).contains( null ) );
        }
        finally
        {
            box.stop();
            if ( second != null )
                ViewerFixture.stop( second );
        }
    }
}
