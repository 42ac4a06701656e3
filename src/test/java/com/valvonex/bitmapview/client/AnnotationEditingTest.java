package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.valvonex.core.Messages;
import com.valvonex.core.PointRect;

/**
 * Working on annotations the view server already holds (the stand-in's XFDF file), from the main
 * window: review status, reply, keep, delete, the popup's text tools, the list's filter and review
 * sources, the show none/current switch and an empty note. One viewer serves all cases; each case saves what
 * it changes and leaves the list closed.
 */
public class AnnotationEditingTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String DATES = " creationdate=\"D:20240101120000+00'00'\" date=\"D:20240101120000+00'00'\"";

    private static final String POPUP = "<popup open=\"no\" page=\"0\" rect=\"100,40,250,152\"/>";

    private static File xfdf;
    private static String user;
    private static MainApplet applet;
    private static AnnotationSource session;
    private static EditorCanvas canvas;

    @BeforeClass
    public static void startWithAnnotations() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "page.png" ) );
        user = HostList.currentUserName();
        xfdf = new File( docs, "page.xfdf" );
        Files.writeString( xfdf.toPath(), "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\"><annots>"
                + square( "status1", "20,120,80,180", user, "Check the colour" )
                + square( "reply1", "100,120,160,180", user, "Move this" )
                // a circle: as wide as high in page units, to the last bit
                + "<circle name=\"delete1\"" + DATES + " page=\"0\" rect=\"180,120,222,162\" subject=\"Oval\" title=\"" + user
                + "\" color=\"#FF0000\"><contents-richtext><body><p>Obsolete</p></body></contents-richtext>" + POPUP + "</circle>"
                + square( "text1", "20,20,80,80", user, "Text" )
                + square( "alice1", "100,20,160,80", "alice", "Logo too small" )
                + square( "bob1", "180,20,240,80", "bob", "Wrong font" )
                + "<square name=\"bob1s\"" + DATES + " inreplyto=\"bob1\" statemodel=\"Review\" state=\"Rejected\" page=\"0\" rect=\"180,20,240,80\""
                + " subject=\"Rectangle\" title=\"bob\" color=\"#FF0000\"><contents-richtext><body><p>Rejected</p></body></contents-richtext></square>"
                + "<text name=\"empty1\"" + DATES + " page=\"0\" rect=\"260,160,284,160\" subject=\"Note\" title=\"" + user
                + "\" color=\"#FFFF00\" icon=\"Comment\"><contents-richtext><body/></contents-richtext>" + POPUP + "</text>"
                + "</annots></xfdf>" );
        // a barcode check's report, a review source beside the document
        Files.writeString( new File( docs, "page-barcode.xfdf" ).toPath(), "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>"
                + square( "barcode1", "260,20,300,60", "Barcode check", "Grade A" ) + "</annots></xfdf>" );
        applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "page.png" );
        session = applet.mainPanel.session;
        canvas = applet.mainPanel.navigator;
        assertTrue( "annotations loaded", ViewerFixture.waitFor( () -> session.getAnnotations( true, false, false ).size() == 7 ) );
        assertTrue( ViewerFixture.waitFor( canvas::isAnnotationAllowed ) );
        assertTrue( "page shown", ViewerFixture.waitFor( () -> ViewerFixture.onPage( canvas, 1, 1 ).x > ViewerFixture.onPage( canvas, 0, 0 ).x ) );
        // the first views fit the page to the window
        Point corner;
        do
        {
            corner = ViewerFixture.onPage( canvas, 1, 1 );
            Thread.sleep( 300 );
        }
        while ( !corner.equals( ViewerFixture.onPage( canvas, 1, 1 ) ) );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
    }

    private static String square( String name, String rect, String title, String text )
    {
        return "<square name=\"" + name + "\"" + DATES + " page=\"0\" rect=\"" + rect + "\" subject=\"Rectangle\" title=\"" + title
                + "\" color=\"#FF0000\"><contents-richtext><body><p>" + text + "</p></body></contents-richtext>" + POPUP + "</square>";
    }

    @Test( timeout = 60000 )
    public void reviewStatusIsSavedAsStatusReply() throws Exception
    {
        AnnotationFrame2 popup = select( "status1" );
        // the popup's review status button opens the status menu on release
        ViewerFixture.mouse( ViewerFixture.button( popup, "AnnReviewStatus" ), MouseEvent.MOUSE_RELEASED, new Point( 2, 2 ), 0 );
        JMenuItem accepted = ViewerFixture.menuItem( "AnnStatusAccepted" );
        assertNotNull( accepted );
        SwingUtilities.invokeAndWait( accepted::doClick );
        // the status closes the popup; the toolbar's Update button saves
        update();

        Element reply = saved( "inreplyto", "status1" );
        assertEquals( "Review", reply.getAttribute( "statemodel" ) );
        assertEquals( "Accepted", reply.getAttribute( "state" ) );
        assertEquals( user, reply.getAttribute( "title" ) );
        assertEquals( "Accepted", named( "status1" ).getStatusOf( user ) );
    }

    @Test( timeout = 60000 )
    public void replyKeepAndDeleteAreSaved() throws Exception
    {
        AnnotationFrame2 popup = select( "reply1" );
        AbstractButton reply = ViewerFixture.button( popup, "AnnReplyTT" );
        ViewerFixture.mouse( reply, MouseEvent.MOUSE_PRESSED, new Point( 2, 2 ), 0 );
        ViewerFixture.mouse( reply, MouseEvent.MOUSE_RELEASED, new Point( 2, 2 ), 0 );
        // the reply is shown in its root's popup
        assertEquals( 2, popup.annotations.size() );
        assertEquals( 1, popup.index );
        assertTrue( popup.isVisible() );
        SwingUtilities.invokeAndWait( () -> {
            popup.textPane.selectAll();
            popup.textPane.replaceSelection( "Agreed" );
        } );
        SwingUtilities.invokeAndWait( popup.lockButton::doClick );

        // a circle is selected by its outline too
        assertEquals( named( "delete1" ).getBounds().getWidth(), named( "delete1" ).getBounds().getHeight(), 0 );
        select( "delete1" );
        AnnotationToolbar tools = ViewerFixture.find( (Container) applet.parentFrame, AnnotationToolbar.class );
        ViewerFixture.MessageBoxWatcher confirm = ViewerFixture.watchMessageBoxes();
        try
        {
            SwingUtilities.invokeAndWait( ViewerFixture.button( tools, "AnnDeleteTT2" )::doClick );
        }
        finally
        {
            confirm.stop();
        }
        assertEquals( Messages.getMessage( "AnnDelete" ), confirm.message.get() );
        update();

        Element saved = saved( "inreplyto", "reply1" );
        assertTrue( saved.getTextContent().contains( "Agreed" ) );
        assertEquals( "yes", ( (Element) saved( "name", "reply1" ).getElementsByTagName( "popup" ).item( 0 ) ).getAttribute( "open" ) );
        assertNull( savedOrNull( "name", "delete1" ) );
        assertNull( named( "delete1" ) );
    }

    @Test( timeout = 60000 )
    public void textToolsFormatTheSavedText() throws Exception
    {
        AnnotationFrame2 popup = select( "text1" );
        JTextPane text = popup.textPane;
        SwingUtilities.invokeAndWait( () -> {
            text.requestFocusInWindow();
            text.selectAll();
            text.replaceSelection( "Hello big world" );
        } );
        assertTrue( ViewerFixture.waitFor( text::isFocusOwner ) );
        format( popup, "Hello", "AnnSubscriptTT" );
        format( popup, "world", "AnnBoldTT" );
        format( popup, "world", "AnnItalicTT" );
        format( popup, "world", "AnnSuperscriptTT" );
        format( popup, "world", "AnnStrikethroughTT" );
        String formatted = text.getText();
        SwingUtilities.invokeAndWait( popup.undoButton::doClick );
        assertFalse( text.getText().contains( "<strike>" ) );
        SwingUtilities.invokeAndWait( popup.redoButton::doClick );
        assertEquals( formatted, text.getText() );

        // cut "big " and paste it at the end, as Ctrl+X and Ctrl+V do
        int from = plain( text ).indexOf( "big" );
        SwingUtilities.invokeAndWait( () -> {
            text.select( from, from + 4 );
            text.getActionMap().get( "cut" ).actionPerformed( new ActionEvent( text, ActionEvent.ACTION_PERFORMED, "cut" ) );
            text.setCaretPosition( text.getDocument().getLength() );
            text.getActionMap().get( "paste" ).actionPerformed( new ActionEvent( text, ActionEvent.ACTION_PERFORMED, "paste" ) );
        } );
        assertEquals( "Helloworldbig", plain( text ).replaceAll( "\\s", "" ) );
        SwingUtilities.invokeAndWait( ViewerFixture.button( popup, "AnnSave" )::doClick );

        Element saved = saved( "name", "text1" );
        assertEquals( "Helloworldbig", saved.getElementsByTagName( "body" ).item( 0 ).getTextContent().replaceAll( "\\s", "" ) );
        String xml = Files.readString( xfdf.toPath() );
        String contents = xml.substring( xml.indexOf( "name=\"text1\"" ) );
        contents = contents.substring( 0, contents.indexOf( "</contents-richtext>" ) );
        for ( String tag : new String[] { "<sub>Hello", "<b>", "<i>", "<sup>", "<strike>" } )
            assertTrue( tag + " in " + contents, contents.contains( tag ) );
    }

    @Test( timeout = 60000 )
    public void filterShowsOnlyTheChosenAuthorOrState() throws Exception
    {
        AnnotationListPanel list = openList();
        try
        {
            choose( list, new UserFilter( "alice" ) );
            assertEquals( "[alice]", authors( session.getAnnotations( true, false, true ) ) );
            assertEquals( 2, list.table.getTable().getRowCount() );

            choose( list, new StatusFilter( "Rejected" ) );
            Vector shown = session.getAnnotations( true, false, true );
            assertEquals( 1, shown.size() );
            assertEquals( "bob1", ( (Annotation) shown.get( 0 ) ).name );

            // both authors' as the custom filter builds it, and that filter written and read back as the next start does
            FilterExpression both = new CompoundFilter( new UserFilter( "alice" ), new UserFilter( "bob" ), 2, true, true );
            List<String> names = new ArrayList<>();
            for ( FilterExpression filter : new FilterExpression[] { both, FilterExpression.parse( both.toXml() ) } )
            {
                ViewerFixture.onEdt( () -> session.applyFilter( filter, true ) );
                for ( Object a : session.getAnnotations( false, true, true ) )
                    names.add( ( (Annotation) a ).name );
            }
            assertTrue( names.contains( "bob1s" ) );
            assertEquals( names.subList( 0, names.size() / 2 ), names.subList( names.size() / 2, names.size() ) );
        }
        finally
        {
            SwingUtilities.invokeAndWait( () -> {
                list.filterCombo.setSelectedIndex( 0 );
                list.onClose();
            } );
        }
        assertNull( session.getCurrentFilter() );
    }

    @Test( timeout = 60000 )
    public void reviewSourceButtonsShowTheSourcesAnnotations() throws Exception
    {
        AnnotationListPanel list = openList();
        ReviewSourcePanel sources = ViewerFixture.find( list, ReviewSourcePanel.class );
        assertNotNull( "sources shown", sources );
        AbstractButton barcode = ViewerFixture.button( sources, "AnnSourceBarcodeTT" );
        assertTrue( barcode.isEnabled() );
        assertFalse( ViewerFixture.button( sources, "AnnSourceBrailleTT" ).isEnabled() );
        try
        {
            SwingUtilities.invokeAndWait( barcode::doClick );
            Vector shown = session.getAnnotations( true, false, true );
            assertEquals( 1, shown.size() );
            assertEquals( "barcode1", ( (Annotation) shown.get( 0 ) ).name );
            assertTrue( barcode.isSelected() );
        }
        finally
        {
            SwingUtilities.invokeAndWait( () -> {
                ViewerFixture.button( sources, "AnnSourceUserTT" ).doClick();
                list.onClose();
            } );
        }
        assertEquals( 0, session.getAnnotIndex() );
        assertNotNull( named( "status1" ) );
        assertNull( named( "barcode1" ) );
    }

    @Test( timeout = 60000 )
    public void showNoneHidesTheAnnotationsAndShowCurrentBringsThemBack() throws Exception
    {
        AnnotationModePanel modes = ViewerFixture.find( (Container) applet.parentFrame, AnnotationModePanel.class );
        SwingUtilities.invokeAndWait( ViewerFixture.button( modes, "AnnShowNoneTT" )::doClick );
        assertEquals( 0, session.getAnnotMode() );
        assertTrue( session.getAnnotations( true, false, true ).isEmpty() );
        assertFalse( canvas.canShowLayer( canvas.viewState ) );

        SwingUtilities.invokeAndWait( ViewerFixture.button( modes, "AnnShowCurrentTT" )::doClick );
        assertEquals( 1, session.getAnnotMode() );
        assertFalse( session.getAnnotations( true, false, true ).isEmpty() );
        assertTrue( canvas.canShowLayer( canvas.viewState ) );
    }

    @Test( timeout = 60000 )
    public void emptyNoteOpensAsOneEmptyParagraph() throws Exception
    {
        Annotation note = named( "empty1" );
        assertEquals( "<html><body><p></p></body></html>", note.getPlainText() );
        AnnotationFrame2 popup = select( "empty1" );
        assertEquals( "", plain( popup.textPane ).trim() );
        assertTrue( popup.textPane.isEditable() );
    }

    /** Opens the annotation list as the header's annotations button does (main() starts with no header). */
    private static AnnotationListPanel openList() throws Exception
    {
        SwingUtilities.invokeAndWait( () -> session.setAnnotationsVisible( true ) );
        AnnotationListPanel list = ViewerFixture.find( (Container) applet.parentFrame, AnnotationListPanel.class );
        assertNotNull( "annotation list shown", list );
        return list;
    }

    /** Clicks the annotation's outline on the canvas; returns its popup. */
    private static AnnotationFrame2 select( String name ) throws Exception
    {
        Annotation annotation = named( name );
        Point edge = new Point();
        // where the outline is when the press arrives: the view may still be moving
        SwingUtilities.invokeAndWait( () -> {
            PointRect r = canvas.viewState.toScreenRect( annotation.getBounds() );
            r.normalize();
            edge.setLocation( annotation.kind == 2 ? new Point( r.topLeft.x + 4, r.topLeft.y + 4 )
                    : new Point( r.topLeft.x, ( r.topLeft.y + r.bottomRight.y ) / 2 ) );
            canvas.dispatchEvent( new MouseEvent( canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON1_DOWN_MASK, edge.x, edge.y, 1, false, MouseEvent.BUTTON1 ) );
        } );
        ViewerFixture.mouse( canvas, MouseEvent.MOUSE_RELEASED, edge, 0 );
        assertEquals( annotation, session.getSelected() );
        assertTrue( "popup of " + name, ViewerFixture.waitFor( () -> annotation.dialog != null && annotation.dialog.isVisible() ) );
        return annotation.dialog;
    }

    private static Annotation named( String name )
    {
        for ( Object o : session.getAnnotations( false, true, false ) )
            if ( name.equals( ( (Annotation) o ).name ) )
                return (Annotation) o;
        return null;
    }

    private static void format( AnnotationFrame2 popup, String word, String key ) throws Exception
    {
        int at = plain( popup.textPane ).indexOf( word );
        SwingUtilities.invokeAndWait( () -> popup.textPane.select( at, at + word.length() ) );
        SwingUtilities.invokeAndWait( ViewerFixture.button( popup, key )::doClick );
    }

    private static String plain( JTextPane text ) throws Exception
    {
        return text.getDocument().getText( 0, text.getDocument().getLength() );
    }

    private static void choose( AnnotationListPanel list, FilterExpression filter ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> list.filterCombo.setSelectedItem( filter ) );
        assertEquals( filter, session.getCurrentFilter() );
    }

    private static String authors( Vector annotations )
    {
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        for ( Object o : annotations )
            names.add( ( (Annotation) o ).getLabel() );
        return names.toString();
    }

    /** The annotation toolbar's Update button: saves and reloads. */
    private static void update() throws Exception
    {
        AnnotationToolbar tools = ViewerFixture.find( (Container) applet.parentFrame, AnnotationToolbar.class );
        SwingUtilities.invokeAndWait( ViewerFixture.button( tools, "AnnUpdateTT" )::doClick );
    }

    private static Element saved( String attribute, String value ) throws Exception
    {
        Element e = savedOrNull( attribute, value );
        assertNotNull( attribute + "=" + value + " in the XFDF", e );
        return e;
    }

    private static Element savedOrNull( String attribute, String value ) throws Exception
    {
        NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( xfdf )
                .getElementsByTagName( "annots" ).item( 0 ).getChildNodes();
        for ( int i = 0; i < all.getLength(); i++ )
            if ( all.item( i ) instanceof Element && value.equals( ( (Element) all.item( i ) ).getAttribute( attribute ) ) )
                return (Element) all.item( i );
        return null;
    }
}
