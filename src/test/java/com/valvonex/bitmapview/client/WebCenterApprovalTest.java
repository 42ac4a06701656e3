package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;

import standin.hosts.AppletHost;
import standin.viewserver.ViewServer;

/**
 * A WebCenter approval session: the applet started with a sessionid against the view server
 * stand-in (user alice, password "secret"); approve and reject with comment and password, the
 * approval history, the version change in the document list and the session keep-alive.
 */
public class WebCenterApprovalTest
{
    private static final String APPROVE = "00001_0000000003";
    private static final String REJECT = "00001_0000000001";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static int port;
    private static MainApplet applet;
    private static AnnotationSource viewer;

    @BeforeClass
    public static void startSession() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        File brochure = new File( docs, "brochure" );
        assertTrue( brochure.mkdir() );
        for ( int i = 1; i <= 3; i++ )
            ViewerFixture.writePng( ViewerFixture.samplePage(), new File( brochure, "page" + i + ".png" ) );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "label.v1.png" ) );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "flyer.png" ) );
        for ( int v = 1; v <= 2; v++ )
        {
            File catalog = new File( docs, "catalog.v" + v );
            assertTrue( catalog.mkdir() );
            for ( int i = 1; i <= 2; i++ )
                ViewerFixture.writePng( ViewerFixture.samplePage(), new File( catalog, "p" + i + ".png" ) );
        }
        BufferedImage second = ViewerFixture.samplePage();
        Graphics2D g = second.createGraphics();
        g.setColor( Color.yellow );
        g.fillRect( 210, 10, 80, 90 );
        g.dispose();
        ViewerFixture.writePng( second, new File( docs, "label.v2.png" ) );
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        ViewServer.main( new String[] { docs.getPath(), Integer.toString( port ), "alice:secret" } );
        applet = startApplet( "S1", "brochure" );
        viewer = applet.mainPanel.session;
        // the history panel is open while the approvals are made
        onEdt( () -> button( applet.mainPanel, Messages.getMessage( "DocumentHistoryTT" ) ).doClick() );
        assertNotNull( ViewerFixture.find( applet.mainPanel, DocumentVersionPanel.class ) );
        onEdt( () -> ViewerFixture.find( applet.mainPanel, DocumentVersionPanel.class ).historyCombo.setSelectedIndex( 1 ) );
    }

    @AfterClass
    public static void stopSession() throws Exception
    {
        viewer.session.cancel();
        SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( applet )::dispose );
    }

    /** The applet in the applet host example, with the parameters of a WebCenter approval session. */
    private static MainApplet startApplet( String session, String docid ) throws Exception
    {
        return startApplet( session, docid, "loginid=alice", "username=alice" );
    }

    private static MainApplet startApplet( String session, String docid, String... user ) throws Exception
    {
        MainApplet.runningAsApplication = false;
        MainApplet started = new MainApplet();
        List<String> params = new ArrayList<>( List.of( user ) );
        params.addAll( List.of( "sessionid=" + session, "userlang=en", "projectid=proj", "docid=" + docid ) );
        new AppletHost( started, new URL( "http://localhost:" + port + "/WebCenter_Inst/" ), params.toArray( new String[0] ) ).run();
        assertTrue( "main panel", ViewerFixture.waitFor( () -> started.mainPanel != null ) );
        assertTrue( "approval states", ViewerFixture.waitFor( () -> started.mainPanel.session.session.states.size() > 1 ) );
        assertTrue( "approval tools", ViewerFixture.waitFor( () -> approvalTools( started ) != null ) );
        return started;
    }

    /** The approval tools shown in the applet's tools panel, or null. */
    private static ApprovalPanel approvalTools( MainApplet applet )
    {
        ToolsPanel tools = ViewerFixture.find( applet.mainPanel, ToolsPanel.class );
        return tools != null ? ViewerFixture.find( tools, ApprovalPanel.class ) : null;
    }

    private static void onEdt( Runnable r ) throws Exception
    {
        SwingUtilities.invokeAndWait( r );
    }

    private static <T> List<T> findAll( Container root, Class<T> type )
    {
        List<T> found = new ArrayList<>();
        for ( Component c : root.getComponents() )
        {
            if ( type.isInstance( c ) && c.isShowing() )
                found.add( type.cast( c ) );
            if ( c instanceof Container )
                found.addAll( findAll( (Container) c, type ) );
        }
        return found;
    }

    private static AbstractButton button( Container root, String text )
    {
        for ( AbstractButton b : findAll( root, AbstractButton.class ) )
            if ( text.equals( b.getToolTipText() ) || text.equals( b.getText() ) )
                return b;
        throw new AssertionError( "no button " + text );
    }

    /** Opens the document list with the toolbar's button, which reacts to a mouse click, and shows all versions. */
    private static DocumentListPanel openDocumentList( MainApplet viewer ) throws Exception
    {
        onEdt( () -> {
            AbstractButton list = button( viewer.mainPanel, Messages.getMessage( "DocumentListShortTT" ) );
            for ( int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED } )
                list.dispatchEvent( new MouseEvent( list, id, System.currentTimeMillis(), 0, 5, 5, 1, false,
                        MouseEvent.BUTTON1 ) );
        } );
        DocumentListPanel documents = ViewerFixture.find( viewer.mainPanel, DocumentListPanel.class );
        assertNotNull( "document list", documents );
        onEdt( () -> button( documents, Messages.getMessage( "DocumentListShowAll" ) ).doClick() );
        return documents;
    }

    /** The message box shown in one of these windows, or null. */
    private static JOptionPane shownBox( Window[] windows )
    {
        JOptionPane box = null;
        for ( Window w : windows )
            if ( w.isShowing() && w instanceof JDialog && ViewerFixture.find( (JDialog) w, JOptionPane.class ) != null )
                box = ViewerFixture.find( (JDialog) w, JOptionPane.class );
        return box;
    }

    private static CommitDialog openDialog()
    {
        for ( Window w : Window.getWindows() )
            if ( w instanceof CommitDialog && w.isShowing() )
                return (CommitDialog) w;
        return null;
    }

    /** Clicks an action of the approval tools (its modal dialog opens); returns the dialog. */
    private static CommitDialog clickApprovalTool( String actionKey ) throws Exception
    {
        return clickApprovalTool( applet, actionKey );
    }

    private static CommitDialog clickApprovalTool( MainApplet applet, String actionKey ) throws Exception
    {
        ApprovalPanel[] tools = new ApprovalPanel[1];
        assertTrue( "approval tools", ViewerFixture.waitFor( () -> ( tools[0] = approvalTools( applet ) ) != null ) );
        AbstractButton action = button( tools[0], Messages.getMessage( actionKey ) );
        SwingUtilities.invokeLater( action::doClick );
        assertTrue( "approval dialog", ViewerFixture.waitFor( () -> openDialog() != null ) );
        return openDialog();
    }

    /** Fills the dialog (null leaves a field as it is) and clicks its commit button. */
    private static void commit( CommitDialog dialog, String comment, String pages, boolean allPages, String password )
            throws Exception
    {
        onEdt( () -> {
            if ( comment != null )
                dialog.panel.commentPane.setText( comment );
            if ( pages != null )
            {
                button( dialog.panel, Messages.getMessage( "AppPagesSelectedPages" ) ).doClick();
                dialog.panel.pageRangeField.setText( pages );
            }
            if ( allPages )
                for ( AbstractButton b : findAll( dialog.panel, AbstractButton.class ) )
                    if ( b.getText().equals( Messages.getMessage( "AppPagesAllPages" ) )
                            || b.getText().equals( Messages.getMessage( "AppPagesRemPages" ) ) )
                        b.doClick();
            ViewerFixture.find( dialog.panel, JPasswordField.class ).setText( password );
        } );
        SwingUtilities.invokeLater( button( dialog, Messages.getMessage( "AppDialogCommit" ) )::doClick );
    }

    /** A page of the stand-in, asked as the session's user. */
    private static String standIn( String page, String query ) throws Exception
    {
        URL url = new URL( "http://localhost:" + port + "/WebCenter_Inst/" + page + ";jsessionid=S1?loginid=alice&"
                + query );
        try ( InputStream in = url.openStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    /** The texts of the history entries now shown in the history panel. */
    private static List<String> historyTexts() throws Exception
    {
        List<String> texts = new ArrayList<>();
        onEdt( () -> {
            ApprovalHistoryPanel history = ViewerFixture.find( applet.mainPanel, ApprovalHistoryPanel.class );
            if ( history == null )
                return;
            for ( JLabel l : findAll( history, JLabel.class ) )
                texts.add( l.getText() );
            for ( JTextComponent t : findAll( history, JTextComponent.class ) )
                texts.add( t.getText() );
        } );
        return texts;
    }

    @Test( timeout = 60000 )
    public void approvePageRangeWithCommentIsStoredAndShownInHistory() throws Exception
    {
        commit( clickApprovalTool( "AppActApprove" ), "Range ok", "1-2", false, "secret" );
        assertTrue( "dialog closed", ViewerFixture.waitFor( () -> openDialog() == null ) );

        assertTrue( standIn( "getapprovalstate.jsp", "docid=brochure&pageindex=0" ).contains( "<approvalstate>" + APPROVE ) );
        assertTrue( standIn( "getapprovalstate.jsp", "docid=brochure&pageindex=1" ).contains( "<approvalcomment>Range ok" ) );
        assertFalse( standIn( "getapprovalstate.jsp", "docid=brochure&pageindex=2" ).contains( "Range ok" ) );
        // the page shown (page 1) carries the user's approval, as the page list and document list read it
        assertEquals( APPROVE, ( (DocumentPage) viewer.currentPage ).getUserApprovalCode() );

        assertTrue( ViewerFixture.waitFor( () -> {
            try
            {
                return historyTexts().contains( "Range ok" );
            }
            catch ( Exception e )
            {
                return false;
            }
        } ) );
        List<String> texts = historyTexts();
        assertTrue( texts.toString(), texts.contains( "Approve" ) );
        // the dates come as milliseconds (dateformat=1) and are shown as dates
        DateFormat format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, Messages.getLocale() );
        int dates = 0;
        for ( String t : texts )
        {
            assertFalse( t, t.matches( "\\d{10,}" ) );
            try
            {
                long age = System.currentTimeMillis() - format.parse( t ).getTime();
                assertTrue( t, age >= 0 && age < 3600000 );
                dates++;
            }
            catch ( ParseException notADate )
            {
                // other labels of the entry
            }
        }
        assertTrue( texts.toString(), dates > 0 );
    }

    @Test( timeout = 60000 )
    public void rejectRemainingPagesWithCommentIsStoredAndShownInHistory() throws Exception
    {
        commit( clickApprovalTool( "AppActApprove" ), "Range ok", "1-2", false, "secret" );
        assertTrue( "dialog closed", ViewerFixture.waitFor( () -> openDialog() == null ) );
        // the pages choice offers the remaining pages, those not decided yet
        commit( clickApprovalTool( "AppActReject" ), "Colours off", null, true, "secret" );
        assertTrue( "dialog closed", ViewerFixture.waitFor( () -> openDialog() == null ) );

        for ( int page = 0; page < 3; page++ )
        {
            String state = standIn( "getapprovalstate.jsp", "docid=brochure&pageindex=" + page );
            assertTrue( state, state.contains( "<approvalstate>" + ( page < 2 ? APPROVE : REJECT ) ) );
            assertTrue( state, state.contains( page < 2 ? "Range ok" : "Colours off" ) );
        }
        assertTrue( ViewerFixture.waitFor( () -> {
            try
            {
                return historyTexts().contains( "Colours off" ) && historyTexts().contains( "Reject" );
            }
            catch ( Exception e )
            {
                return false;
            }
        } ) );
    }

    @Test( timeout = 60000 )
    public void historyOpenedAfterDecisionsShowsThem() throws Exception
    {
        // a page that gives the login only: the toolbar names the user by it (a document of its own: all its pages are decided)
        MainApplet started = startApplet( "S4", "flyer.png", "loginid=alice" );
        try
        {
            List<String> texts = new ArrayList<>();
            onEdt( () -> findAll( ViewerFixture.find( started.mainPanel, DocumentToolbar.class ), JTextComponent.class )
                    .forEach( t -> texts.add( t.getText() ) ) );
            assertTrue( texts.toString(), texts.contains( "alice" ) );
            commit( clickApprovalTool( started, "AppActApprove" ), "First look ok", null, true, "secret" );
            assertTrue( "dialog closed", ViewerFixture.waitFor( () -> openDialog() == null ) );
            commit( clickApprovalTool( started, "AppActReject" ), "Second look not", null, true, "secret" );
            assertTrue( "dialog closed", ViewerFixture.waitFor( () -> openDialog() == null ) );

            // the history opened now shows both decisions, without its refresh button
            texts.clear();
            texts.addAll( openHistory( started ) );
            assertTrue( texts.toString(), texts.containsAll( List.of( "First look ok", "Second look not", "Approve", "Reject" ) ) );
            assertTrue( texts.toString(), texts.contains( "Rejected" ) && !texts.contains( "Pending" ) );
            // each entry names its user, the version its author (the owner of its file)
            assertTrue( texts.toString(), texts.contains( "alice" ) && !texts.contains( "User not defined" ) );
            assertTrue( texts.toString(), texts.contains( System.getProperty( "user.name" ) ) && !texts.contains( "null" ) );
        }
        finally
        {
            started.mainPanel.session.session.cancel();
            SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( started )::dispose );
        }
        // the next session lists them at the history's first open (from the document info it keeps)
        MainApplet next = startApplet( "S5", "flyer.png", "loginid=alice" );
        try
        {
            List<String> texts = openHistory( next );
            assertTrue( texts.toString(), texts.containsAll( List.of( "First look ok", "Second look not", "Approve", "Reject" ) ) );
        }
        finally
        {
            next.mainPanel.session.session.cancel();
            SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( next )::dispose );
        }
    }

    /** Opens the applet's document history panel, details by approver, and returns the texts it shows. */
    private static List<String> openHistory( MainApplet applet ) throws Exception
    {
        List<String> texts = new ArrayList<>();
        onEdt( () -> {
            button( applet.mainPanel, Messages.getMessage( "DocumentHistoryTT" ) ).doClick();
            DocumentVersionPanel history = ViewerFixture.find( applet.mainPanel, DocumentVersionPanel.class );
            history.historyCombo.setSelectedIndex( 1 );
            findAll( history, JLabel.class ).forEach( l -> texts.add( l.getText() ) );
            findAll( history, JTextComponent.class ).forEach( t -> texts.add( t.getText() ) );
        } );
        return texts;
    }

    @Test( timeout = 60000 )
    public void wrongPasswordIsRefused() throws Exception
    {
        // UiUtils shows one error at a time: close message boxes left open by viewers of earlier tests
        onEdt( () -> {
            for ( Window w : Window.getWindows() )
                if ( w.isShowing() && w instanceof JDialog && ViewerFixture.find( (JDialog) w, JOptionPane.class ) != null )
                    ViewerFixture.find( (JDialog) w, JOptionPane.class ).setValue( JOptionPane.CLOSED_OPTION );
        } );
        CommitDialog dialog = clickApprovalTool( "AppActApprove" );
        commit( dialog, "Wrong password", null, false, "guess" );
        // the error is shown over the dialog, which stays open for another try
        JOptionPane[] error = new JOptionPane[1];
        assertTrue( "error shown", ViewerFixture.waitFor( () -> ( error[0] = shownBox( dialog.getOwnedWindows() ) ) != null ) );
        String message = String.valueOf( error[0].getMessage() );
        onEdt( () -> error[0].setValue( JOptionPane.OK_OPTION ) );
        assertTrue( message, message.contains( Messages.getMessage( "AppUpdateError" ) ) && message.contains( "Invalid password" ) );
        assertTrue( dialog.isShowing() );
        // nothing was stored
        assertFalse( standIn( "GetDocumentHistory.jsp", "docid=brochure&dateformat=1" ).contains( "Wrong password" ) );
        onEdt( dialog::dispose );
    }

    @Test( timeout = 60000 )
    public void commentPromptLeftInPlaceIsNotStoredAsComment() throws Exception
    {
        // a document without a comment yet, so the dialog offers the prompt
        MainApplet label = startApplet( "S3", "label" );
        try
        {
            CommitDialog dialog = clickApprovalTool( label, "AppActApprove" );
            String[] shown = new String[1];
            onEdt( () -> shown[0] = dialog.panel.commentPane.getText() );
            assertEquals( Messages.getMessage( "AppPromptForComment" ), shown[0] );
            commit( dialog, null, null, false, "secret" );
            assertTrue( "dialog closed", ViewerFixture.waitFor( () -> openDialog() == null ) );
        }
        finally
        {
            label.mainPanel.session.session.cancel();
            SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( label )::dispose );
        }
        String state = standIn( "getapprovalstate.jsp", "docversionid=label.v2.png&pageindex=0" );
        assertTrue( state, state.contains( "<approvalstate>" + APPROVE ) );
        assertTrue( state, state.contains( "<approvalcomment></approvalcomment>" ) );
    }

    @Test( timeout = 60000 )
    public void versionChosenInDocumentListIsLoaded() throws Exception
    {
        MainApplet label = startApplet( "S2", "label" );
        try
        {
            AnnotationSource session = label.mainPanel.session;
            DocumentPage page = (DocumentPage) session.currentPage;
            assertEquals( "latest version opened", "2", page.getDocVersion() );
            assertTrue( page.hasMultipleVersions() );

            DocumentListPanel documents = openDocumentList( label );
            assertEquals( 2, documents.diffList.getModel().getSize() );
            onEdt( () -> documents.diffList.setSelectedIndex( 1 ) );

            assertEquals( "1", page.getDiffVersion() );
            assertEquals( "label.v1.png", page.resolveDiffFile( true ) );
            assertTrue( "channels of version 1 loaded", ViewerFixture.waitFor( () -> {
                if ( session.getAnnotationList() == null )
                    return false;
                for ( Object channel : session.getAnnotationList() )
                    if ( "label.v1.png".equals( ( (ColorChannel) channel ).filePath ) )
                        return true;
                return false;
            } ) );
        }
        finally
        {
            label.mainPanel.session.session.cancel();
            SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( label )::dispose );
        }
    }

    @Test( timeout = 60000 )
    public void cancelledCloseKeepsTheCompareOfAMultiPageDocument() throws Exception
    {
        MainApplet catalog = startApplet( "S3", "catalog" );
        try
        {
            DocumentPage page = (DocumentPage) catalog.mainPanel.session.currentPage;
            assertTrue( page.isMultiPage() );
            DocumentListPanel documents = openDocumentList( catalog );
            onEdt( () -> documents.diffList.setSelectedIndex( 1 ) );
            assertEquals( "1", page.getDiffVersion() );

            // closing it asks whether to close it on all pages: Cancel keeps it, No closes it on this page
            for ( int answer : new int[] { JOptionPane.CANCEL_OPTION, JOptionPane.NO_OPTION } )
            {
                SwingUtilities.invokeLater( documents::closeCurrentDocument );
                JOptionPane[] box = new JOptionPane[1];
                assertTrue( "asked", ViewerFixture.waitFor( () -> ( box[0] = shownBox( Window.getWindows() ) ) != null ) );
                onEdt( () -> box[0].setValue( answer ) );
                onEdt( () -> {} );
                assertEquals( answer == JOptionPane.CANCEL_OPTION ? "1" : null, page.getDiffVersion() );
            }
        }
        finally
        {
            catalog.mainPanel.session.session.cancel();
            SwingUtilities.invokeAndWait( SwingUtilities.getWindowAncestor( catalog )::dispose );
        }
    }

    @Test( timeout = 60000 )
    public void sessionIsKeptAliveAndALostSessionFails() throws Exception
    {
        assertTrue( viewer.session.worker instanceof SessionAliveThread );
        assertTrue( viewer.session.worker.isAlive() );
        viewer.session.keepSessionAlive();

        ApprovalController lost = new ApprovalController( (ServerConnection) viewer.server, "WebCenter_Inst", "S9",
                "http", "localhost", port, applet );
        try
        {
            lost.keepSessionAlive();
            fail( "a session no request has opened is not alive" );
        }
        catch ( MessageException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "S9" ) );
        }
        finally
        {
            lost.cancel();
        }
    }
}
