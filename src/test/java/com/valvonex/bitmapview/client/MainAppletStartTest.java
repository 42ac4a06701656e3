package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * The server-mode start of {@link MainApplet#main}, without the modal server dialog: connect to the
 * view server stand-in, build the main panel, open the document given as argument.
 */
public class MainAppletStartTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test( timeout = 60000 )
    public void startReachesMainPanelWithDocument() throws Exception
    {
        File docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "page.png" ) );
        MainApplet applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "page.png" );
        try
        {
            assertTrue( applet.mainPanel.session.checkLicense( applet.parentFrame, false ) );

            AnnotationSource session = applet.mainPanel.session;
            // the page's parameters (its channels) are read on a thread of their own
            ViewerFixture.waitFor( () -> session.getAnnotationList() != null );
            assertEquals( "page.png", session.getCurrentPage().getImageFile() );
            Vector channels = session.getAnnotationList();
            assertNotNull( "channels of the page", channels );
            String[] names = { "Cyan", "Magenta", "Yellow", "Black" };
            assertEquals( names.length, channels.size() );
            for ( int i = 0; i < names.length; i++ )
                assertEquals( names[i], ( (ColorChannel) channels.get( i ) ).getDisplayName() );
        }
        finally
        {
            ViewerFixture.stop( applet );
        }
    }

    @Test( timeout = 60000 )
    public void wrongHostGivesConnectionError() throws Exception
    {
        MainApplet applet = ViewerFixture.newApplet( "nohost.invalid", 8080 );
        // the last attempt of connectWithProxyFallback reports the failure in a message box
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        try
        {
            assertFalse( MainApplet.connectWithProxyFallback( applet, false, false ) );
        }
        finally
        {
            box.stop();
            ViewerFixture.stop( applet );
        }
        assertEquals( Messages.format( "ConnectionError", new Object[] { "nohost.invalid" } ), box.message.get() );
    }
}
