package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JComboBox;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * The settings menu of the file back-stage header (right click): merge similar inks, anti-aliasing
 * and the server choice are stored on the view server when the viewer closes, and are back after a
 * restart.
 */
public class SettingsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test( timeout = 90000 )
    public void changedSettingsAreBackAfterRestart() throws Exception
    {
        int port = ViewerFixture.startServer( folder.newFolder( "docs" ) );
        // the server dialog remembers the host typed in hosts.dat of the working directory
        Path hosts = Paths.get( "hosts.dat" );
        byte[] hostsBefore = Files.exists( hosts ) ? Files.readAllBytes( hosts ) : null;
        MainApplet applet = ViewerFixture.start( port );
        try
        {
            chooseInSettingsMenu( applet, "MergeSimilarInksOn" );
            chooseInSettingsMenu( applet, "AntiAliasingOff" );
            // the server choice asks for the server, here the same stand-in by its address
            chooseInSettingsMenu( applet, "PilotSelectServerReconnect" );
            ServerSelectDialog dialog = ViewerFixture.find( ServerSelectDialog.class, d -> true );
            SwingUtilities.invokeAndWait( () -> {
                ( (JComboBox) ViewerFixture.findIn( dialog, JComboBox.class, 0 ) ).getEditor().setItem( "127.0.0.1" );
                dialog.okButton.doClick();
            } );
            ServerConnection connection = (ServerConnection) applet.mainPanel.session.server;
            assertTrue( "switched", ViewerFixture.waitFor( () -> "127.0.0.1".equals( connection.getHost() ) ) );
            assertEquals( "&msi=1", applet.mainPanel.session.getMsiParam() );
            assertEquals( "&aa=0", applet.mainPanel.session.getAaParam() );
        }
        finally
        {
            // closing the window destroys the applet, which writes the settings (opcode 8)
            SwingUtilities.invokeAndWait( applet::destroy );
            ViewerFixture.stop( applet );
            if ( hostsBefore != null )
                Files.write( hosts, hostsBefore );
            else
                Files.deleteIfExists( hosts );
        }

        MainApplet again = ViewerFixture.start( port );
        try
        {
            PreferenceStore settings = again.settings;
            assertEquals( 1, settings.getOrPutInt( 62, -1 ) );
            assertEquals( 0, settings.getOrPutInt( 64, -1 ) );
            assertEquals( 1, settings.getOrPutInt( 66, 0 ) );
            assertEquals( "127.0.0.1", settings.getStringSetting( 67, null ) );
            // the menu shows the stored choices
            showSettingsMenu( again );
            for ( String key : new String[] { "MergeSimilarInksOn", "AntiAliasingOff" } )
                assertTrue( key, ViewerFixture.find( JRadioButtonMenuItem.class,
                        i -> i.getText().equals( Messages.getMessage( key ) ) ).isSelected() );
        }
        finally
        {
            ViewerFixture.stop( again );
        }
    }

    /** Right-clicks the header and chooses the menu item of the text key. */
    private static void chooseInSettingsMenu( MainApplet applet, String key ) throws Exception
    {
        showSettingsMenu( applet );
        ViewerFixture.click( Messages.getMessage( key ) );
    }

    private static void showSettingsMenu( MainApplet applet ) throws Exception
    {
        HeaderBar header = applet.mainPanel.headerBar;
        SwingUtilities.invokeAndWait( () -> {
            for ( int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED } )
                header.dispatchEvent( new MouseEvent( header, id, System.currentTimeMillis(),
                        InputEvent.META_DOWN_MASK, 5, 5, 1, id == MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3 ) );
        } );
    }
}
