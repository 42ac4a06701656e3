package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * The standalone start of {@link MainApplet#main} (first argument {@code ?}) on the native
 * ImageListStandalone stand-in, found through java.library.path: the licence server check asks
 * for a licence server and refuses the one typed, at the start and from the licence setup button.
 */
public class StandaloneLicenseTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static MainApplet applet;

    @BeforeClass
    public static void startStandalone() throws Exception
    {
        File page = folder.newFile( "page.png" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), page );
        applet = ViewerFixture.newApplet( null, 0 );
        applet.standalone = true;
        Field args = MainApplet.class.getDeclaredField( "args" );
        args.setAccessible( true );
        args.set( applet, new Vector<>( Arrays.asList( page.getPath() ) ) );
        // the library stores no settings: the start reports "ServerSettingsReadError" and goes on
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        try
        {
            applet.initialize();
        }
        finally
        {
            box.stop();
        }
        assertNotNull( "main panel", applet.mainPanel );
        JFrame frame = (JFrame) applet.parentFrame;
        frame.setSize( applet.settings.getWindowSize() );
        frame.setVisible( true );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
    }

    @Test( timeout = 60000 )
    public void startCheckRefusesTypedServerAndEndsOnCancel() throws Exception
    {
        AtomicBoolean passed = new AtomicBoolean( true );
        Thread check = new Thread( () -> passed.set( applet.mainPanel.session.checkLicense( applet.parentFrame, false ) ) );
        check.start();
        assertEquals( Messages.getMessage( "LicenseCheckError" ), refuseTypedServer() );
        check.join( 20000 );
        assertFalse( "check still running", check.isAlive() );
        assertFalse( "licence check passed", passed.get() );
    }

    /** The tools edition ({@code /compare} among the arguments) is checked like the others. */
    @Test( timeout = 60000 )
    public void compareStartIsCheckedToo() throws Exception
    {
        MainApplet.compareRequested = true;
        try
        {
            startCheckRefusesTypedServerAndEndsOnCancel();
        }
        finally
        {
            MainApplet.compareRequested = false;
        }
    }

    @Test( timeout = 60000 )
    public void licenseSetupButtonRefusesTypedServer() throws Exception
    {
        Field field = FilePanel.class.getDeclaredField( "licenseButton" );
        field.setAccessible( true );
        JButton button = (JButton) field.get( applet.mainPanel.headerBar );
        SwingUtilities.invokeLater( button::doClick );
        assertEquals( Messages.getMessage( "LicenseCheckError" ), refuseTypedServer() );
    }

    /**
     * Types a server name into the licence server dialog and confirms it; returns the message then
     * shown, and cancels the dialog shown again with the name typed.
     */
    private static Object refuseTypedServer() throws Exception
    {
        LicenseServerDialog first = waitForDialog( null );
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        try
        {
            SwingUtilities.invokeAndWait( () -> {
                first.serverField.setText( "licence.example" );
                first.okButton.doClick();
            } );
            LicenseServerDialog again = waitForDialog( first );
            assertEquals( "licence.example", again.serverField.getText() );
            SwingUtilities.invokeAndWait( again::cancel );
            assertTrue( "dialog closed", ViewerFixture.waitFor( () -> !again.isShowing() ) );
        }
        finally
        {
            box.stop();
        }
        return box.message.get();
    }

    /** Waits for a licence server dialog other than the given one to show. */
    private static LicenseServerDialog waitForDialog( LicenseServerDialog other ) throws InterruptedException
    {
        LicenseServerDialog[] found = new LicenseServerDialog[1];
        assertTrue( "licence server dialog shown", ViewerFixture.waitFor( () -> {
            for ( Window w : Window.getWindows() )
                if ( w instanceof LicenseServerDialog && w != other && w.isShowing() )
                    found[0] = (LicenseServerDialog) w;
            return found[0] != null;
        } ) );
        return found[0];
    }
}
