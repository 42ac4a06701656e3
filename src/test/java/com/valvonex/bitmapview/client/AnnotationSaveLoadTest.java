package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.valvonex.core.PointRect;

/**
 * Annotating from the main window: each kind is drawn with the canvas's mouse handlers after
 * choosing its tool on the annotation toolbar, the Update button saves them (opcode 12) to the
 * stand-in's XFDF file, and a restarted viewer loads them back (opcode 11).
 */
public class AnnotationSaveLoadTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test( timeout = 120000 )
    public void drawnAnnotationsAreSavedAndLoadedAfterRestart() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "page.png" ) );
        int port = ViewerFixture.startServer( docs );
        MainApplet applet = ViewerFixture.start( port, "page.png" );
        String author;
        try
        {
            AnnotationSource session = applet.mainPanel.session;
            EditorCanvas canvas = applet.mainPanel.navigator;
            assertTrue( "annotations allowed on the page", ViewerFixture.waitFor( canvas::isAnnotationAllowed ) );
            assertTrue( "annotation toolbar", ViewerFixture.waitFor(
                    () -> ViewerFixture.find( (Container) applet.parentFrame, AnnotationToolbar.class ) != null ) );
            AnnotationToolbar tools = ViewerFixture.find( (Container) applet.parentFrame, AnnotationToolbar.class );
            author = session.settings.getDisplayName();

            ViewerFixture.tap( tools.rectButton, 0 );
            ViewerFixture.drag( canvas, ViewerFixture.onPage( canvas, 0.05, 0.05 ), ViewerFixture.onPage( canvas, 0.3, 0.45 ) );
            String[][] others = { { "AnnOvalTT", "0.35", "0.05", "0.65", "0.45" }, { "AnnFreehandTT", "0.7", "0.05", "0.95", "0.45" },
                    { "AnnLineTT", "0.05", "0.55", "0.3", "0.95" }, { "AnnArrowTT", "0.35", "0.95", "0.6", "0.55" },
                    { "AnnHighlightTT", "0.62", "0.6", "0.8", "0.8" } };
            for ( String[] tool : others )
            {
                // the tool button's menu picks the tool the button then stands for
                ViewerFixture.tap( shownTool( tools ), MouseEvent.META_DOWN_MASK );
                JMenuItem item = ViewerFixture.menuItem( tool[0] );
                assertNotNull( tool[0], item );
                SwingUtilities.invokeAndWait( item::doClick );
                ViewerFixture.drag( canvas, ViewerFixture.onPage( canvas, Double.parseDouble( tool[1] ), Double.parseDouble( tool[2] ) ),
                        ViewerFixture.onPage( canvas, Double.parseDouble( tool[3] ), Double.parseDouble( tool[4] ) ) );
            }
            ViewerFixture.tap( tools.noteButton, 0 );
            Point at = ViewerFixture.onPage( canvas, 0.9, 0.9 );
            ViewerFixture.mouse( canvas, MouseEvent.MOUSE_PRESSED, at, 0 );
            ViewerFixture.mouse( canvas, MouseEvent.MOUSE_RELEASED, at, 0 );

            Vector drawn = session.getAnnotations( false, false, false );
            assertEquals( 7, drawn.size() );
            Annotation note = kind( drawn, 2 );
            assertTrue( "the new note's popup is open", note.dialog != null && note.dialog.isVisible() );
            SwingUtilities.invokeAndWait( () -> {
                note.dialog.textPane.selectAll();
                note.dialog.textPane.replaceSelection( "Check the bleed" );
            } );
            assertTrue( kind( drawn, 3 ).getPoints().size() > 2 );

            // the toolbar's Update button
            SwingUtilities.invokeAndWait( ViewerFixture.button( tools, "AnnUpdateTT" )::doClick );
            assertFalse( session.hasUnsavedAnnots( false ) );
        }
        finally
        {
            ViewerFixture.stop( applet );
        }

        Map<String, Element> saved = new HashMap<>();
        Node annots = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( docs, "page.xfdf" ) )
                .getElementsByTagName( "annots" ).item( 0 );
        for ( Node n = annots.getFirstChild(); n != null; n = n.getNextSibling() )
            if ( n instanceof Element )
                saved.put( ( (Element) n ).getAttribute( "subject" ), (Element) n );
        String[][] expected = { { "Rectangle", "square" }, { "Oval", "circle" }, { "Freehand", "ink" }, { "Line", "line" },
                { "Arrow", "line" }, { "Highlight", "highlight" }, { "Note", "text" } };
        assertEquals( expected.length, saved.size() );
        for ( String[] e : expected )
        {
            assertEquals( e[1], saved.get( e[0] ).getTagName() );
            assertEquals( author, saved.get( e[0] ).getAttribute( "title" ) );
        }
        assertTrue( saved.get( "Note" ).getTextContent().contains( "Check the bleed" ) );

        MainApplet again = ViewerFixture.start( port, "page.png" );
        try
        {
            AnnotationSource session = again.mainPanel.session;
            assertTrue( "loaded after restart", ViewerFixture.waitFor( () -> session.getAnnotations( false, false, false ).size() == 7 ) );
            Vector loaded = session.getAnnotations( false, false, false );
            TreeSet<Integer> kinds = new TreeSet<>();
            for ( Object o : loaded )
            {
                kinds.add( ( (Annotation) o ).kind );
                assertEquals( author, ( (Annotation) o ).getLabel() );
            }
            assertEquals( "[0, 1, 2, 3, 4, 5, 6]", kinds.toString() );
            assertTrue( kind( loaded, 2 ).getPlainText().contains( "Check the bleed" ) );
        }
        finally
        {
            ViewerFixture.stop( again );
        }
    }

    @Test( timeout = 120000 )
    public void datelessAnnotationLoadsAndArrowKeepsItsDirectionWhenSaved() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "page.png" ) );
        // from another tool: a rectangle and an arrow with no creation or change date, the arrow with its head at the start
        String popup = "<popup open=\"no\" page=\"0\" rect=\"150,40,250,120\"/>";
        Files.writeString( new File( docs, "page.xfdf" ).toPath(), "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>"
                + "<square name=\"dateless1\" page=\"0\" rect=\"200,20,260,80\" subject=\"Rectangle\" title=\"alice\" color=\"#FF0000\">"
                + "<contents-richtext><body><p>No date</p></body></contents-richtext>" + popup + "</square>"
                + "<line name=\"arrow1\" page=\"0\""
                + " rect=\"20,20,120,80\" start=\"20,20\" end=\"120,80\" IT=\"LineArrow\" head=\"OpenArrow\" tail=\"None\" subject=\"Arrow\""
                + " title=\"" + HostList.currentUserName() + "\" color=\"#FF0000\">" + popup + "</line></annots></xfdf>" );
        MainApplet applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "page.png" );
        try
        {
            AnnotationSource session = applet.mainPanel.session;
            EditorCanvas canvas = applet.mainPanel.navigator;
            assertTrue( "both loaded", ViewerFixture.waitFor( () -> session.getAnnotations( false, false, false ).size() == 2 ) );
            Annotation arrow = kind( session.getAnnotations( false, false, false ), 5 );
            assertTrue( ViewerFixture.waitFor( () -> canvas.isAnnotationAllowed()
                    && ViewerFixture.find( (Container) applet.parentFrame, AnnotationToolbar.class ) != null ) );
            // the first views fit the page to the window
            Point corner;
            do
            {
                corner = ViewerFixture.onPage( canvas, 1, 1 );
                Thread.sleep( 300 );
            }
            while ( !corner.equals( ViewerFixture.onPage( canvas, 1, 1 ) ) );
            // move it by its middle, then the toolbar's Update button saves it
            Point middle = new Point();
            SwingUtilities.invokeAndWait( () -> {
                PointRect r = canvas.viewState.toScreenRect( arrow.getBounds() );
                middle.setLocation( ( r.topLeft.x + r.bottomRight.x ) / 2, ( r.topLeft.y + r.bottomRight.y ) / 2 );
            } );
            ViewerFixture.drag( canvas, middle, new Point( middle.x + 20, middle.y + 20 ) );
            assertTrue( session.hasUnsavedAnnots( false ) );
            AnnotationToolbar tools = ViewerFixture.find( (Container) applet.parentFrame, AnnotationToolbar.class );
            SwingUtilities.invokeAndWait( ViewerFixture.button( tools, "AnnUpdateTT" )::doClick );
            assertFalse( session.hasUnsavedAnnots( false ) );
        }
        finally
        {
            ViewerFixture.stop( applet );
        }
        Element saved = null;
        Node annots = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( docs, "page.xfdf" ) )
                .getElementsByTagName( "annots" ).item( 0 );
        for ( Node n = annots.getFirstChild(); n != null; n = n.getNextSibling() )
            if ( n instanceof Element && "arrow1".equals( ( (Element) n ).getAttribute( "name" ) ) )
                saved = (Element) n;
        assertNotNull( "arrow1 saved", saved );
        assertFalse( "moved", saved.getAttribute( "rect" ).equals( "20,20,120,80" ) );
        assertEquals( "OpenArrow", saved.getAttribute( "head" ) );
        assertEquals( "None", saved.getAttribute( "tail" ) );
    }

    private static JToggleButton shownTool( AnnotationToolbar tools )
    {
        for ( JToggleButton b : new JToggleButton[] { tools.rectButton, tools.ovalButton, tools.freehandButton, tools.lineButton,
                tools.arrowButton, tools.highlightButton } )
            if ( b.isShowing() )
                return b;
        throw new AssertionError( "no tool button shown" );
    }

    private static Annotation kind( Vector annotations, int kind )
    {
        for ( Object o : annotations )
            if ( ( (Annotation) o ).kind == kind )
                return (Annotation) o;
        throw new AssertionError( "no annotation of kind " + kind );
    }
}
