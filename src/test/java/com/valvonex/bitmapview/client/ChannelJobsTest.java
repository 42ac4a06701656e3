package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.valvonex.bitmapview.client.ViewerFixture.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * The separation jobs of the main window against the view server stand-in, whose channels are the
 * process separations of the page: show and hide, solo, single separation, split, reorder by drag,
 * colour edit, ink book, channel matching, closing channels and the palette update dialog.
 */
public class ChannelJobsTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final int CYAN = 0, MAGENTA = 1, YELLOW = 2, BLACK = 3;

    /** Centres of the sample page's areas, in pixels of the 72 dpi page. */
    private static final Point CYAN_AREA = new Point( 55, 55 ), MAGENTA_AREA = new Point( 155, 55 ),
            GREEN_AREA = new Point( 250, 55 );

    private static File docs;
    private static MainApplet applet;
    private static BitmapViewPanel panel;

    @BeforeClass
    public static void start() throws Exception
    {
        docs = folder.newFolder( "docs" );
        ViewerFixture.writePng( pageWithGreen(), new File( docs, "page.png" ) );
        applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "page.png" );
        panel = applet.mainPanel.sideView.channels;
        assertTrue( "page shown", ViewerFixture.waitFor( () -> near( colourAt( applet, CYAN_AREA ), Color.cyan ) ) );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ViewerFixture.stop( applet );
    }

    /** Closes what a failed test left open: editor frames and dialogs. */
    @After
    public void closeLeftOvers() throws Exception
    {
        SwingUtilities.invokeAndWait( () -> {
            for ( JInternalFrame f : applet.mainPanel.session.getFrame().getAllFrames() )
                if ( f instanceof ChannelEditor && f.isShowing() )
                    ( (ChannelEditor) f ).onCancel();
            for ( Window w : Window.getWindows() )
                if ( w instanceof JDialog && w.isShowing() )
                    w.dispose();
        } );
    }

    /** The sample page with a green (cyan and yellow) square beside the magenta one. */
    private static BufferedImage pageWithGreen()
    {
        BufferedImage image = ViewerFixture.samplePage();
        Graphics2D g = image.createGraphics();
        g.setColor( Color.green );
        g.fillRect( 210, 10, 80, 90 );
        g.dispose();
        return image;
    }

    @Test( timeout = 60000 )
    public void turningASeparationOffChangesThePreview() throws Exception
    {
        SwingUtilities.invokeAndWait( panel.channelBoxes[CYAN]::doClick );
        assertTrue( "cyan left out", ViewerFixture.waitFor( () -> near( colourAt( applet, CYAN_AREA ), Color.white ) ) );
        assertTrue( near( colourAt( applet, GREEN_AREA ), Color.yellow ) );
        assertEquals( 14L, panel.model.getViewId() );

        SwingUtilities.invokeAndWait( panel.channelBoxes[CYAN]::doClick );
        assertTrue( "cyan back", ViewerFixture.waitFor( () -> near( colourAt( applet, CYAN_AREA ), Color.cyan ) ) );
    }

    @Test( timeout = 60000 )
    public void soloShowsOneSeparationAndSingleShowsItInBlack() throws Exception
    {
        try
        {
            popup( panel.channelBoxes[MAGENTA] );
            assertTrue( "magenta alone", ViewerFixture.waitFor( () -> near( colourAt( applet, CYAN_AREA ), Color.white )
                    && near( colourAt( applet, MAGENTA_AREA ), Color.magenta ) ) );

            click( panel.singleButton );
            assertTrue( "single separation in black",
                    ViewerFixture.waitFor( () -> near( colourAt( applet, MAGENTA_AREA ), Color.black ) ) );
            click( panel.singleButton );
            assertTrue( ViewerFixture.waitFor( () -> near( colourAt( applet, MAGENTA_AREA ), Color.magenta ) ) );
        }
        finally
        {
            SwingUtilities.invokeAndWait( panel.allBox::doClick );
        }
        assertTrue( "all back", ViewerFixture.waitFor( () -> near( colourAt( applet, CYAN_AREA ), Color.cyan ) ) );
    }

    @Test( timeout = 60000 )
    public void splitShowsAFramePerSeparation() throws Exception
    {
        click( panel.splitButton );
        List<String> titles = new ArrayList<>();
        assertTrue( "split", ViewerFixture.waitFor( () -> {
            titles.clear();
            for ( Object frame : applet.mainPanel.internalFrames )
                if ( ( (JInternalFrame) frame ).isVisible() )
                    titles.add( ( (JInternalFrame) frame ).getTitle() );
            return titles.size() == 5;
        } ) );
        assertEquals( List.of( "Cyan", "Magenta", "Yellow", "Black" ), titles.subList( 1, 5 ) );
        // each channel's view asks for its separation alone
        List<Long> shown = new ArrayList<>();
        for ( Object frame : applet.mainPanel.internalFrames )
            if ( ( (JInternalFrame) frame ).isVisible() )
                shown.add( ( (DocumentFrame) frame ).view.getViewId() );
        assertEquals( List.of( 1L, 2L, 4L, 8L ), shown.subList( 1, 5 ) );

        click( panel.splitButton );
        assertTrue( "one view again", ViewerFixture.waitFor( () -> applet.mainPanel.session.getWindowMode() == 0 ) );
    }

    @Test( timeout = 60000 )
    public void dragReordersThePrintingOfAnOpaqueInk() throws Exception
    {
        // an opaque yellow printed after cyan covers it
        ChannelEditor editor = openEditor( YELLOW );
        SwingUtilities.invokeAndWait( editor.opaqueBox::doClick );
        finishEditor( editor );
        assertTrue( "opaque yellow on top", ViewerFixture.waitFor( () -> near( colourAt( applet, GREEN_AREA ), Color.yellow ) ) );

        // dropped on cyan it prints first, and cyan filters it
        drop( YELLOW, CYAN );
        assertTrue( "yellow below cyan", ViewerFixture.waitFor( () -> near( colourAt( applet, GREEN_AREA ), Color.green ) ) );
        assertEquals( "Yellow", ( (ColorChannel) panel.getChannels( false, false, false, false ).get( 0 ) ).name );

        click( panel.resetButton );
        assertTrue( ViewerFixture.waitFor( () -> ( (ColorChannel) panel.getChannels( false, false, false, false ).get( 0 ) ).name.equals( "Cyan" ) ) );
        assertFalse( panel.channels.stream().anyMatch( c -> ( (ColorChannel) c ).opaque ) );
    }

    @Test( timeout = 60000 )
    public void colourEditShowsInTheChannelListAndTheView() throws Exception
    {
        ChannelEditor editor = openEditor( MAGENTA );
        setFields( editor, "0", "128", "255" );
        finishEditor( editor );

        Color edited = new Color( 0, 128, 255 );
        assertTrue( "view", ViewerFixture.waitFor( () -> near( colourAt( applet, MAGENTA_AREA ), edited ) ) );
        assertEquals( edited, panel.channelButtons[MAGENTA].model.color );
        assertTrue( panel.channelButtons[MAGENTA].getText().endsWith( "*" ) );

        click( panel.resetButton );
        assertTrue( "reset", ViewerFixture.waitFor( () -> near( colourAt( applet, MAGENTA_AREA ), Color.magenta ) ) );
        assertFalse( panel.channelButtons[MAGENTA].getText().endsWith( "*" ) );
    }

    @Test( timeout = 60000 )
    public void presetInkChosenInTheColourBoxRecoloursTheChannel() throws Exception
    {
        ChannelEditor editor = openEditor( MAGENTA );
        // the preset inks follow the channels, after a separator
        int yellow = onEdt( () -> {
            for ( int i = editor.colorCombo.getItemCount() - 1; i >= 0; i-- )
                if ( editor.colorCombo.getItemAt( i ) != null && "Yellow".equals( editor.colorCombo.getItemAt( i ).toString() ) )
                    return i;
            return -1;
        } );
        assertTrue( yellow > editor.originalChannels.size() );
        SwingUtilities.invokeAndWait( () -> editor.colorCombo.setSelectedIndex( yellow ) );
        finishEditor( editor );

        assertTrue( "view", ViewerFixture.waitFor( () -> near( colourAt( applet, MAGENTA_AREA ), Color.yellow ) ) );
        assertEquals( Color.yellow, panel.channelButtons[MAGENTA].model.color );
        assertEquals( "Yellow", panel.channelButtons[MAGENTA].model.name );

        click( panel.resetButton );
        assertTrue( "reset", ViewerFixture.waitFor( () -> near( colourAt( applet, MAGENTA_AREA ), Color.magenta ) ) );
    }

    @Test( timeout = 60000 )
    public void inkBookListsItsInksAndAppliesThePickedOne() throws Exception
    {
        File book = new File( docs, "inks.txt" );
        writeBook( book, "PANTONE Warm Red\t1\t0\t0\t75\t90\t0\t246\t64\t52",
                "PANTONE Reflex Blue\t2\t0\t100\t73\t0\t2\t16\t6\t159",
                "Opaque Silver\t3\t1\t0\t0\t0\t30\t170\t170\t175" );
        File broken = new File( docs, "broken.txt" );
        writeBook( broken, "PANTONE Warm Red\t1\t0\t0\t75\t90\t0\t246\t64\t52",
                "PANTONE Reflex Blue\t2\t0\t100",
                "Opaque Silver\t3\t1\t0\t0\t0\t30\t170\t170\t175" );

        ChannelEditor editor = openEditor( YELLOW );
        ViewController inks = openInkBook( editor );
        loadBook( inks, book );
        assertTrue( "inks listed", ViewerFixture.waitFor( () -> inks.entryList.getModel().getSize() == 3 ) );
        assertEquals( "PANTONE Reflex Blue", ( (BaseChannel) inks.entryList.getModel().getElementAt( 1 ) ).name );

        // a line without its colour values leaves fewer inks than the header announces
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        try
        {
            loadBook( inks, broken );
            assertTrue( ViewerFixture.waitFor( () -> box.message.get() != null ) );
        }
        finally
        {
            box.stop();
        }
        assertTrue( box.message.get().toString().startsWith( Messages.getMessage( "InkBookReadError" ) + " " + broken.getPath() ) );
        assertTrue( box.message.get().toString().contains( "not all ink data could be read" ) );

        SwingUtilities.invokeAndWait( () -> inks.entryList.setSelectedIndex( 2 ) );
        SwingUtilities.invokeAndWait( find( inks, JButton.class, b -> b.getText().equals( Messages.getMessage( "InkBookApply" ) ) )::doClick );
        assertTrue( ViewerFixture.waitFor( () -> !inks.isShowing() ) );
        finishEditor( editor );

        assertTrue( "silver over cyan", ViewerFixture.waitFor( () -> near( colourAt( applet, GREEN_AREA ), new Color( 170, 170, 175 ) ) ) );
        ColorChannel yellow = panel.channelButtons[YELLOW].model;
        assertEquals( "Opaque Silver", yellow.name );
        assertTrue( yellow.opaque );
        assertTrue( panel.channelButtons[YELLOW].getText().startsWith( "Opaque Silver" ) );

        click( panel.resetButton );
        assertTrue( ViewerFixture.waitFor( () -> near( colourAt( applet, GREEN_AREA ), Color.green ) ) );
    }

    @Test( timeout = 60000 )
    public void channelMatchingAppliesTheChosenMode() throws Exception
    {
        File docs = folder.newFolder( "compare" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "new.png" ) );
        ViewerFixture.writePng( pageWithGreen(), new File( docs, "old.png" ) );
        MainApplet applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "new.png", "old.png" );
        try
        {
            AnnotationSource session = applet.mainPanel.session;
            assertTrue( ViewerFixture.waitFor( () -> session.getAnnotationList() != null && session.getChannels().size() == 8 ) );
            ColorChannel cyan = (ColorChannel) session.getChannels().get( 0 );
            assertEquals( 1L, cyan.mask );

            // the compare tools' mode menu
            DiffModeBar compare = find( ( (javax.swing.JFrame) applet.parentFrame ).getContentPane(), DiffModeBar.class, bar -> bar.isShowing() );
            // of both, highlight and difference the button of the current sub-mode is shown
            for ( AbstractButton mode : new AbstractButton[] { compare.bothButton, compare.highlightButton, compare.differenceButton } )
                if ( mode.isShowing() )
                    popup( mode );
            assertTrue( ViewerFixture.waitFor( () -> compare.popupMenu != null && compare.popupMenu.isShowing() ) );
            JMenuItem item = find( compare.popupMenu, JMenuItem.class,
                    i -> i.getText().equals( Messages.getMessage( "MapChanTitle" ) + "..." ) );
            SwingUtilities.invokeLater( item::doClick );
            ChannelMatchDialog dialog = (ChannelMatchDialog) waitForWindow( w -> w instanceof ChannelMatchDialog );
            assertEquals( 4, dialog.leftList.getModel().getSize() );
            SwingUtilities.invokeAndWait( dialog.radioModeZero::doClick );
            SwingUtilities.invokeAndWait( find( dialog, JButton.class, b -> b.getText().equals( Messages.getMessage( "OkButton" ) ) )::doClick );

            assertTrue( ViewerFixture.waitFor( () -> session.getColorMatchDepth() == 0 ) );
            // cyan of the new file and cyan of the old file are one pair now
            assertEquals( 1L | 16L, cyan.mask );
            assertEquals( 2, cyan.kind & 2 );
            assertEquals( 1L | 16L, ( (ColorChannel) session.getChannels().get( 4 ) ).mask );
        }
        finally
        {
            ViewerFixture.stop( applet );
        }
    }

    /**
     * Closing channels is offered by the file panel of the standalone start only (the stand-in's
     * licence refusal ends that start), so the panel is made here on the server-mode session.
     */
    @Test( timeout = 60000 )
    public void closingTheChannelsOfAMergedFileReloadsWithoutIt() throws Exception
    {
        File docs = folder.newFolder( "merged" );
        ViewerFixture.writePng( ViewerFixture.samplePage(), new File( docs, "a.png" ) );
        ViewerFixture.writePng( pageWithGreen(), new File( docs, "b.png" ) );
        MainApplet applet = ViewerFixture.start( ViewerFixture.startServer( docs ), "a.png|b.png" );
        try
        {
            AnnotationSource session = applet.mainPanel.session;
            assertTrue( ViewerFixture.waitFor( () -> session.getAnnotationList() != null && session.getChannels().size() == 8 ) );
            assertTrue( ViewerFixture.waitFor( () -> near( colourAt( applet, GREEN_AREA ), Color.green ) ) );

            AtomicReference<FilePanel> files = new AtomicReference<>();
            SwingUtilities.invokeAndWait( () -> files.set( new FilePanel( session, applet.mainPanel.navigator, applet.mainPanel.mainFrame, true ) ) );
            SwingUtilities.invokeLater( () -> files.get().chooseDifferenceFiles( true, false, false, true ) );
            CloseChannelsDialog dialog = (CloseChannelsDialog) waitForWindow( w -> w instanceof CloseChannelsDialog );
            assertEquals( 8, dialog.channelList.getModel().getSize() );
            SwingUtilities.invokeAndWait( () -> dialog.channelList.setSelectedIndices( new int[] { 4, 5, 6, 7 } ) );
            SwingUtilities.invokeAndWait( find( dialog, JButton.class, b -> b.getText().equals( Messages.getMessage( "OkButton" ) ) )::doClick );

            assertTrue( "reloaded", ViewerFixture.waitFor( () -> session.getChannels().size() == 4 ) );
            assertEquals( "a.png", session.getCurrentPage().getImageFile() );
            assertTrue( ViewerFixture.waitFor( () -> near( colourAt( applet, GREEN_AREA ), Color.white ) ) );
        }
        finally
        {
            ViewerFixture.stop( applet );
        }
    }

    /**
     * The palette is the standalone start's (its native library keeps it), so its update dialog is
     * shown here as that start's local server shows it.
     */
    @Test( timeout = 60000 )
    public void paletteUpdateKeepsTheEntriesChosen() throws Exception
    {
        Vector<ColorChannel> changed = new Vector<>();
        changed.add( new ColorChannel( "Cyan", 0x00FFFF, false, 0 ) );
        changed.add( new ColorChannel( "Spot Orange", 0xFF8000, true, 0 ) );
        AtomicReference<PaletteUpdateDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait( () -> dialog.set( new PaletteUpdateDialog( changed, new ImageList(), null, true, true ) ) );
        SwingUtilities.invokeLater( () -> dialog.get().setVisible( true ) );
        assertTrue( ViewerFixture.waitFor( () -> dialog.get().isShowing() ) );
        assertEquals( 2, dialog.get().colorList.getSelectedIndices().length );

        SwingUtilities.invokeAndWait( () -> dialog.get().colorList.setSelectedIndex( 1 ) );
        SwingUtilities.invokeAndWait( find( dialog.get(), JButton.class, b -> b.getText().equals( Messages.getMessage( "UsePaletteButton" ) ) )::doClick );
        assertFalse( dialog.get().isShowing() );
        assertTrue( dialog.get().usePaletteChosen );
        assertEquals( 1, dialog.get().selectedValues.length );
        assertEquals( "Spot Orange", ( (ColorChannel) dialog.get().selectedValues[0] ).name );
    }

    // helpers

    /** Colour the main view shows at a point of the 72 dpi sample page. */
    private static Color colourAt( MainApplet applet, Point pagePixel )
    {
        try
        {
            return onEdt( () -> {
                EditorCanvas canvas = applet.mainPanel.navigator;
                double mm = 25.4 / 72;
                Point p = canvas.viewState.toScreenPoint( new Point2D.Double( pagePixel.x * mm, pagePixel.y * mm ) );
                BufferedImage image = new BufferedImage( canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB );
                Graphics2D g = image.createGraphics();
                canvas.paint( g );
                g.dispose();
                return p.x >= 0 && p.y >= 0 && p.x < image.getWidth() && p.y < image.getHeight()
                        ? new Color( image.getRGB( p.x, p.y ) ) : null;
            } );
        }
        catch ( Exception e )
        {
            throw new AssertionError( e );
        }
    }

    private static boolean near( Color a, Color b )
    {
        return a != null && Math.abs( a.getRed() - b.getRed() ) <= 8 && Math.abs( a.getGreen() - b.getGreen() ) <= 8
                && Math.abs( a.getBlue() - b.getBlue() ) <= 8;
    }

    /** A click of the left button, through the system event queue as the mouse gives it. */
    private static void click( Component c )
    {
        post( c, 0, MouseEvent.BUTTON1, true );
    }

    /** A press and release of the right button (meta down). */
    private static void popup( Component c )
    {
        post( c, InputEvent.META_DOWN_MASK, MouseEvent.BUTTON3, false );
    }

    private static void post( Component c, int modifiers, int button, boolean click )
    {
        long t = System.currentTimeMillis();
        int down = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        java.awt.EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        queue.postEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, t, modifiers | down, 4, 4, 1, false, button ) );
        queue.postEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, t, modifiers, 4, 4, 1, false, button ) );
        if ( click )
            queue.postEvent( new MouseEvent( c, MouseEvent.MOUSE_CLICKED, t, modifiers, 4, 4, 1, false, button ) );
    }

    private static <T extends Component> T find( Container root, Class<T> type, Predicate<T> test )
    {
        for ( Component c : root instanceof javax.swing.JMenu ? ( (javax.swing.JMenu) root ).getMenuComponents() : root.getComponents() )
        {
            if ( type.isInstance( c ) && test.test( type.cast( c ) ) )
                return type.cast( c );
            if ( c instanceof Container )
            {
                T found = find( (Container) c, type, test );
                if ( found != null )
                    return found;
            }
        }
        return null;
    }

    private static Window waitForWindow( Predicate<Window> test ) throws InterruptedException
    {
        AtomicReference<Window> found = new AtomicReference<>();
        ViewerFixture.waitFor( () -> {
            for ( Window w : Window.getWindows() )
                if ( w.isShowing() && test.test( w ) )
                    found.set( w );
            return found.get() != null;
        } );
        assertNotNull( "window", found.get() );
        return found.get();
    }

    /** Clicks a channel's swatch in the channel list: the channel editor opens on it. */
    private static ChannelEditor openEditor( int channel ) throws Exception
    {
        click( panel.channelButtons[channel] );
        AtomicReference<ChannelEditor> editor = new AtomicReference<>();
        assertTrue( "editor", ViewerFixture.waitFor( () -> {
            for ( JInternalFrame f : applet.mainPanel.session.getFrame().getAllFrames() )
                if ( f instanceof ChannelEditor && f.isShowing() )
                    editor.set( (ChannelEditor) f );
            return editor.get() != null;
        } ) );
        assertEquals( panel.channelButtons[channel].model.name, editor.get().current.name );
        return editor.get();
    }

    /** Types the red, green and blue values of the shown channel, each committed with Enter. */
    private static void setFields( ChannelEditor editor, String... rgb ) throws Exception
    {
        List<SelectAllTextField> fields = new ArrayList<>();
        collect( editor.getContentPane(), fields );
        for ( int i = 0; i < 3; i++ )
        {
            SelectAllTextField field = fields.get( i );
            String value = rgb[i];
            SwingUtilities.invokeAndWait( () -> {
                field.setText( value );
                field.dispatchEvent( new KeyEvent( field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_ENTER, '\n' ) );
            } );
        }
    }

    private static void collect( Container root, List<SelectAllTextField> fields )
    {
        for ( Component c : root.getComponents() )
        {
            if ( c instanceof SelectAllTextField )
                fields.add( (SelectAllTextField) c );
            else if ( c instanceof Container )
                collect( (Container) c, fields );
        }
    }

    /** Presses OK until the editor has shown every channel it was opened on and closes. */
    private static void finishEditor( ChannelEditor editor ) throws Exception
    {
        JButton ok = find( editor.getContentPane(), JButton.class, b -> Messages.getMessage( "OkButton" ).equals( b.getText() ) );
        for ( int i = 0; i < 8 && editor.isShowing(); i++ )
            SwingUtilities.invokeAndWait( ok::doClick );
        assertFalse( "editor closed", editor.isShowing() );
    }

    /** Shift-clicks the editor's colour patch: the ink book opens. */
    private static ViewController openInkBook( ChannelEditor editor ) throws Exception
    {
        AbstractButton patch = find( editor.getContentPane(), JButton.class,
                b -> Messages.getMessage( "ChanColorPatchTT" ).equals( b.getToolTipText() ) );
        java.awt.EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // a click can be lost while the editor settles: click again then
        for ( int i = 0; i < 3; i++ )
        {
            long t = System.currentTimeMillis();
            queue.postEvent( new MouseEvent( patch, MouseEvent.MOUSE_PRESSED, t, InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 4, 4, 1, false, MouseEvent.BUTTON1 ) );
            queue.postEvent( new MouseEvent( patch, MouseEvent.MOUSE_RELEASED, t, InputEvent.SHIFT_DOWN_MASK, 4, 4, 1, false, MouseEvent.BUTTON1 ) );
            if ( ViewerFixture.waitFor( () -> Arrays.stream( Window.getWindows() ).anyMatch( w -> w instanceof ViewController && w.isShowing() ) ) )
                break;
        }
        return (ViewController) waitForWindow( w -> w instanceof ViewController );
    }

    /** Loads an ink book with the dialog's load button and its file chooser. */
    private static void loadBook( ViewController inks, File book ) throws Exception
    {
        JButton load = find( inks.getContentPane(), JButton.class, b -> b.getText().equals( Messages.getMessage( "InkBookLoad" ) ) );
        SwingUtilities.invokeLater( load::doClick );
        JDialog chooserDialog = (JDialog) waitForWindow( w -> w instanceof JDialog && find( (JDialog) w, JFileChooser.class, f -> true ) != null );
        JFileChooser chooser = find( chooserDialog, JFileChooser.class, f -> true );
        SwingUtilities.invokeAndWait( () -> {
            chooser.setSelectedFile( book );
            chooser.approveSelection();
        } );
        assertTrue( ViewerFixture.waitFor( () -> !chooserDialog.isShowing() ) );
    }

    /** An ink book: the Artpro ink table header with CMYK and RGB values, then one line per ink. */
    private static void writeBook( File file, String... inks ) throws Exception
    {
        StringBuilder sb = new StringBuilder( "Artpro Ink Table File v1.0\nName\tTest Inks\n#Colors\t" + inks.length
                + "\nCMYK\nRGB\n\tend of header\n" );
        for ( String ink : inks )
            sb.append( ink ).append( '\n' );
        Files.write( file.toPath(), sb.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /** Drops one channel's swatch on another's, as a drag in the channel list ends. */
    private static void drop( int source, int target ) throws Exception
    {
        DraggableColorCheckBox box = panel.channelButtons[target];
        String dragged = String.valueOf( panel.channelButtons[source].model.getSavedIndex() );
        DropTargetDropEvent event = new DropTargetDropEvent( box.getDropTarget().getDropTargetContext(), new Point( 4, 4 ),
                DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE )
        {
            @Override
            public Transferable getTransferable()
            {
                return new StringSelection( dragged );
            }
        };
        SwingUtilities.invokeAndWait( () -> box.drop( event ) );
    }
}
