package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recent files: the files opened are stored on the view server with the user settings when the
 * viewer closes, and the file list of the next start offers them; picking one opens it.
 */
public class RecentFilesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test( timeout = 120000 )
    public void openedFileIsOfferedAfterRestart() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        File recent = new File( docs, "recent.png" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), recent );
        int port = ViewerFixture.startServer( docs );
        MainApplet applet = ViewerFixture.start( port );
        ViewerFixture.openThroughHeader( applet, recent );
        applet = restart( applet, port );

        // listed after the empty page the viewer starts with; picking it opens it
        AnnotationSource session = applet.mainPanel.session;
        JComboBox files = applet.mainPanel.headerBar.fileCombo;
        assertEquals( "[, recent.png, " + HeaderBar.clearItemLabel + "]", items( files ) );
        ImageSource entry = (ImageSource) files.getItemAt( 1 );
        SwingUtilities.invokeAndWait( () -> files.setSelectedItem( entry ) );
        assertTrue( ViewerFixture.waitFor( () -> session.getCurrentPage() == entry
                && session.getAnnotationList() != null ) );

        // the empty page of that start is not kept as a recent file
        applet = restart( applet, port );
        assertEquals( "[, recent.png, " + HeaderBar.clearItemLabel + "]", items( applet.mainPanel.headerBar.fileCombo ) );

        // the CAD file chosen for it is kept, markup characters in its path too
        String cad = new File( docs, "R&D <1>.svg" ).getPath();
        ( (ImageSource) applet.mainPanel.headerBar.fileCombo.getItemAt( 1 ) ).setCadFile( cad );
        applet = restart( applet, port );
        assertEquals( cad, ( (ImageSource) applet.mainPanel.headerBar.fileCombo.getItemAt( 1 ) ).getCadFileName() );
        ViewerFixture.stop( applet );
    }

    /** Closes the viewer as its window does (the settings are written, opcode 8) and starts it again. */
    private static MainApplet restart( MainApplet applet, int port ) throws Exception
    {
        SwingUtilities.invokeAndWait( applet::destroy );
        ViewerFixture.stop( applet );
        return ViewerFixture.start( port );
    }

    private static String items( JComboBox files ) throws Exception
    {
        return ViewerFixture.onEdt( () -> {
            List<Object> items = new ArrayList<>();
            for ( int i = 0; i < files.getItemCount(); i++ )
                items.add( files.getItemAt( i ) );
            return items.toString();
        } );
    }
}
