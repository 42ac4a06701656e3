package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvonex.core.Messages;

/**
 * The viewing jobs of the main window in the server-mode start without a document: open files and
 * versions, pages, page list and thumbnails, zoom and pan, the view buttons. The document "book.tif" has
 * three pages whose left halves are cyan, magenta and yellow; "art.png" has two versions.
 */
public class ViewingJobsTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final Color[] PAGE_COLOURS = { Color.cyan, Color.magenta, Color.yellow };

    private static File docs;
    private static MainApplet applet;
    private static MainWindow2 window;
    private static AnnotationSource session;

    @BeforeClass
    public static void startViewer() throws Exception
    {
        docs = folder.newFolder( "docs" );
        ImageWriter tiff = ImageIO.getImageWritersByFormatName( "tiff" ).next();
        try ( ImageOutputStream out = ImageIO.createImageOutputStream( new File( docs, "book.tif" ) ) )
        {
            tiff.setOutput( out );
            tiff.prepareWriteSequence( null );
            for ( Color colour : PAGE_COLOURS )
                tiff.writeToSequence( new IIOImage( halfPage( colour ), null, null ), null );
            tiff.endWriteSequence();
        }
        // art.png and its versions
        File versions = new File( docs, ".view/art.png" );
        versions.mkdirs();
        ViewerFixture.writePng( halfPage( Color.cyan ), new File( versions, "1.png" ) );
        ViewerFixture.writePng( halfPage( Color.magenta ), new File( versions, "2.png" ) );
        ViewerFixture.writePng( halfPage( Color.magenta ), new File( docs, "art.png" ) );
        ViewerFixture.writePng( halfPage( Color.black ), new File( docs, "single.png" ) );
        applet = ViewerFixture.start( ViewerFixture.startServer( docs ) );
        window = applet.mainPanel;
        session = window.session;
        SwingUtilities.invokeAndWait( () -> {
            applet.parentFrame.setSize( 1200, 900 );
            applet.parentFrame.validate();
        } );
    }

    /** Each job starts from an empty file list. */
    @Before
    public void clearFiles() throws Exception
    {
        SwingUtilities.invokeAndWait( () -> header().clearFiles() );
        settle();
    }

    @AfterClass
    public static void stopViewer() throws Exception
    {
        ViewerFixture.stop( applet );
    }

    /** A page whose left half has the colour, the right half white. */
    static BufferedImage halfPage( Color colour )
    {
        BufferedImage image = new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.white );
        g.fillRect( 0, 0, 300, 200 );
        g.setColor( colour );
        g.fillRect( 0, 0, 150, 200 );
        g.dispose();
        return image;
    }

    // ---------------------------------------------------------------- open files, versions, drop

    @Test( timeout = 60000 )
    public void openButtonOpensEachPageOfDocument() throws Exception
    {
        open( "book.tif" );
        assertEquals( 3, pagesOf( "book.tif" ).size() );
        assertEquals( Integer.valueOf( 3 ), session.currentPage.getPageCount() );
        assertEquals( Integer.valueOf( 1 ), session.currentPage.getPageNo() );
        // the view is fitted to the new page and shows its image
        assertEquals( 300 / ( 72 / 25.4 ), canvas().viewState.getBounds().getWidth(), 0.01 );
        assertShows( Color.cyan, left() );
        assertShowsNot( Color.cyan, right() );
    }

    @Test( timeout = 60000 )
    public void openButtonOpensSeveralFilesAsPages() throws Exception
    {
        // the files before the last are added as one page each, the last is opened and shown
        open( "art.png", "book.tif" );
        assertEquals( 1, pagesOf( "art.png" ).size() );
        assertEquals( 3, pagesOf( "book.tif" ).size() );
        assertShows( Color.cyan, left() );
    }

    @Test( timeout = 60000 )
    public void fileNotServedIsRefused() throws Exception
    {
        open( "book.tif" );
        File elsewhere = folder.newFile( "elsewhere.png" );
        ViewerFixture.writePng( halfPage( Color.black ), elsewhere );
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        try
        {
            clickLater( (AbstractButton) field( header(), "openButton" ) );
            choose( elsewhere );
            assertTrue( ViewerFixture.waitFor( () -> box.message.get() != null ) );
        }
        finally
        {
            box.stop();
        }
        assertTrue( String.valueOf( box.message.get() ).startsWith(
                Messages.format( "FileOpenError", new Object[] { elsewhere.getName() } ) ) );
        assertTrue( pagesOf( "elsewhere.png" ).isEmpty() );
    }

    @Test( timeout = 60000 )
    public void versionComboShowsOtherVersion() throws Exception
    {
        open( "art.png" );
        assertShows( Color.magenta, left() );
        JComboBox versions = (JComboBox) field( header(), "fileVersionCombo" );
        assertTrue( ( (Component) field( header(), "fileVersionPanel" ) ).isVisible() );
        assertEquals( 2, versions.getItemCount() );
        int v1 = -1;
        for ( int i = 0; i < versions.getItemCount(); i++ )
            if ( "1".equals( ( (ViewSettings) versions.getItemAt( i ) ).version ) )
                v1 = i;
        int index = v1;
        SwingUtilities.invokeAndWait( () -> versions.setSelectedIndex( index ) );
        assertTrue( ViewerFixture.waitFor( () -> ".view/art.png/1.png".equals( session.currentPage.getImageFile() ) ) );
        assertShows( Color.cyan, left() );
    }

    @Test( timeout = 60000 )
    public void compareVersionComboReloadsCompareDocumentBesideSingleVersionDocument() throws Exception
    {
        open( "single.png" );
        clickLater( header().viewBothToggle );
        choose( new File( docs, "art.png" ) );
        assertTrue( ViewerFixture.waitFor( () -> session.isPageFlagged() && !AnnotationSource.isBusy() ) );
        for ( DiffModeBar bar : findAll( window, DiffModeBar.class ) )
            if ( bar.vertical )
                click( CompareModesTest.button( bar, "DiffPrevTT" ) );
        assertShows( Color.magenta, left() );
        JComboBox versions = (JComboBox) field( header(), "diffVersionCombo" );
        assertEquals( 2, versions.getItemCount() );
        int v1 = ( (ViewSettings) versions.getItemAt( 0 ) ).version.equals( "1" ) ? 0 : 1;
        // the document has a single version (no version list): the choice reloads the compare document,
        // and the view shows the version the combo then names
        SwingUtilities.invokeAndWait( () -> versions.setSelectedIndex( v1 ) );
        settle();
        String chosen = ( (ViewSettings) versions.getSelectedItem() ).version;
        assertEquals( chosen, session.currentPage.diffVersion() );
        assertShows( chosen.equals( "1" ) ? Color.cyan : Color.magenta, left() );
        assertEquals( "single.png", session.currentPage.getImageFile() );
    }

    @Test( timeout = 60000 )
    public void droppedFileIsOpened() throws Exception
    {
        open( "book.tif" );
        File dropped = new File( docs, "single.png" );
        DropTarget target = canvas().getDropTarget();
        SwingUtilities.invokeAndWait( () -> target.drop( new FileDrop( target, dropped ) ) );
        assertTrue( ViewerFixture.waitFor( () -> "single.png".equals( session.currentPage.getImageFile() ) ) );
        assertShows( Color.black, left() );
    }

    /** A drop of files, as the platform delivers it. */
    private static final class FileDrop extends DropTargetDropEvent
    {
        private final File file;

        FileDrop( DropTarget target, File file )
        {
            super( target.getDropTargetContext(), new Point( 10, 10 ), DnDConstants.ACTION_COPY,
                    DnDConstants.ACTION_COPY_OR_MOVE );
            this.file = file;
        }

        @Override
        public Transferable getTransferable()
        {
            return new Transferable()
            {
                public DataFlavor[] getTransferDataFlavors()
                {
                    return new DataFlavor[] { DataFlavor.javaFileListFlavor };
                }

                public boolean isDataFlavorSupported( DataFlavor flavor )
                {
                    return DataFlavor.javaFileListFlavor.equals( flavor );
                }

                public Object getTransferData( DataFlavor flavor )
                {
                    return Arrays.asList( file );
                }
            };
        }
    }

    // ---------------------------------------------------------------- pages, page list, thumbnails

    @Test( timeout = 60000 )
    public void pageNavigatorGoesToOtherPages() throws Exception
    {
        open( "book.tif" );
        PageNavigatorPanel navigator = (PageNavigatorPanel) field( header(), "navigator" );
        click( (AbstractButton) field( navigator, "nextButton" ) );
        assertTrue( ViewerFixture.waitFor( () -> pageNo() == 2 ) );
        assertShows( Color.magenta, left() );

        NavigationPanel tools = find( find( window, ToolsPanel.class ), NavigationPanel.class );
        click( tools.forwardButton );
        assertTrue( ViewerFixture.waitFor( () -> pageNo() == 3 ) );
        assertShows( Color.yellow, left() );
        assertFalse( tools.forwardButton.isEnabled() );
        click( tools.backButton );
        assertTrue( ViewerFixture.waitFor( () -> pageNo() == 2 ) );

        enterPage( navigator, "3" );
        assertTrue( ViewerFixture.waitFor( () -> pageNo() == 3 ) );
    }

    @Test( timeout = 60000 )
    public void pageNumberOutOfRangeIsRefused() throws Exception
    {
        open( "book.tif" );
        PageNavigatorPanel navigator = (PageNavigatorPanel) field( header(), "navigator" );
        int entries = ( (JComboBox) field( header(), "fileCombo" ) ).getItemCount() - 1;
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        try
        {
            enterPage( navigator, String.valueOf( entries + 1 ) );
            assertTrue( ViewerFixture.waitFor( () -> box.message.get() != null ) );
        }
        finally
        {
            box.stop();
        }
        assertEquals( Messages.format( "PagesNumberError2", new Object[] { Integer.valueOf( entries ) } ), box.message.get() );
        assertEquals( 1, pageNo() );
    }

    @Test( timeout = 60000 )
    public void markButtonMarksPage() throws Exception
    {
        open( "book.tif" );
        NavigationPanel tools = find( find( window, ToolsPanel.class ), NavigationPanel.class );
        assertTrue( tools.markButton.isVisible() );
        tap( tools.markButton );
        assertTrue( session.currentPage.isMarked() );
        tap( tools.markButton );
        assertFalse( session.currentPage.isMarked() );
    }

    @Test( timeout = 60000 )
    public void readerSpreadShowsFacingPages() throws Exception
    {
        open( "book.tif" );
        NavigationPanel tools = find( find( window, ToolsPanel.class ), NavigationPanel.class );
        click( tools.spreadButton );
        try
        {
            click( tools.forwardButton );
            assertTrue( ViewerFixture.waitFor( () -> pageNo() == 2 ) );
            double pageWidth = 300 / ( 72 / 25.4 );
            assertTrue( ViewerFixture.waitFor( () -> Math.abs( canvas().viewState.getBounds().getWidth() - 2 * pageWidth ) < 0.01 ) );
            Rectangle page = pageRect();
            // pages 2 and 3 side by side: magenta in the first quarter, yellow in the third
            assertShows( Color.magenta, new Rectangle( page.x, page.y, page.width / 4, page.height ) );
            assertShows( Color.yellow, new Rectangle( page.x + page.width / 2, page.y, page.width / 4, page.height ) );
        }
        finally
        {
            click( tools.spreadButton );
        }
    }

    @Test( timeout = 60000 )
    public void pageListShowsThumbnailPerPage() throws Exception
    {
        open( "book.tif" );
        tap( (AbstractButton) field( header(), "pagelistButton" ) );
        try
        {
            assertTrue( ViewerFixture.waitFor( () -> findAll( window, PageThumbnail.class ).size() == 3 ) );
            for ( PageThumbnail thumbnail : findAll( window, PageThumbnail.class ) )
            {
                BitmapComponent icon = find( thumbnail, BitmapComponent.class );
                Color colour = PAGE_COLOURS[thumbnail.page.getPageNo().intValue() - 1];
                assertTrue( "thumbnail of page " + thumbnail.page.getPageNo(), ViewerFixture.waitFor(
                        () -> share( snapshot( icon ), new Rectangle( 0, 0, icon.getWidth() / 2, icon.getHeight() ), colour ) > 0.5 ) );
            }
            PageThumbnail third = findAll( window, PageThumbnail.class ).stream()
                    .filter( t -> t.page.getPageNo().intValue() == 3 ).findFirst().get();
            SwingUtilities.invokeAndWait( () -> third.dispatchEvent( new MouseEvent( third, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1 ) ) );
            assertTrue( ViewerFixture.waitFor( () -> pageNo() == 3 ) );
            assertShows( Color.yellow, left() );
        }
        finally
        {
            tap( (AbstractButton) field( header(), "pagelistButton" ) );
        }
    }

    // ---------------------------------------------------------------- zoom and pan

    @Test( timeout = 60000 )
    public void zoomButtonsAndCanvasClickChangeScale() throws Exception
    {
        open( "book.tif" );
        ToolPanel tools = find( find( window, ToolsPanel.class ), ToolPanel.class );
        double fit = resolution();
        click( (AbstractButton) field( tools, "zoomOutButton" ) );
        assertEquals( fit / 2, resolution(), 1e-9 );
        // a click with the zoom tool zooms in around the point
        tap( canvas() );
        assertEquals( fit, resolution(), 1e-9 );
        tap( canvas() );
        assertEquals( fit * 2, resolution(), 1e-9 );
        click( (AbstractButton) field( tools, "zoomFitPageButton" ) );
        assertEquals( fit, resolution(), 1e-9 );
        // 1:1 shows the page at the screen resolution of the settings (72 dpi)
        tap( (AbstractButton) field( tools, "zoomOneToOneButton" ) );
        assertEquals( 72 / 25.4, resolution(), 1e-9 );
    }

    @Test( timeout = 60000 )
    public void zoomDialogSetsOneToOneResolution() throws Exception
    {
        open( "book.tif" );
        ToolPanel tools = find( find( window, ToolsPanel.class ), ToolPanel.class );
        longTap( tools.zoomToggle );
        JMenuItem adjust = null;
        for ( Window w : Window.getWindows() )
            for ( AbstractButton b : findAll( w, AbstractButton.class ) )
                if ( b instanceof JMenuItem && "12".equals( b.getActionCommand() ) )
                    adjust = (JMenuItem) b;
        assertNotNull( "zoom menu item to adjust the 1:1 resolution", adjust );
        clickLater( adjust );
        JDialog dialog = showingDialog( ZoomAdjustDialog.class );
        try
        {
            JTextField value = ( (ZoomAdjustDialog) dialog ).valueField;
            SwingUtilities.invokeAndWait( () -> value.setText( "8" ) );
            clickLater( buttonWithText( dialog, Messages.getMessage( "OkButton" ) ) );
            assertTrue( ViewerFixture.waitFor( () -> Math.abs( resolution() - 8 ) < 1e-9 ) );
        }
        finally
        {
            applet.settings.setDoubleSetting( 72, 72 / 25.4 );
        }
    }

    @Test( timeout = 60000 )
    public void panToolMovesView() throws Exception
    {
        open( "book.tif" );
        ToolPanel tools = find( find( window, ToolsPanel.class ), ToolPanel.class );
        tap( canvas() );
        tap( canvas() );
        click( tools.panToggle );
        try
        {
            double x = canvas().viewState.currentView.posX;
            double y = canvas().viewState.currentView.posY;
            drag( canvas(), new Point( 400, 300 ), new Point( 300, 250 ) );
            assertTrue( canvas().viewState.currentView.posX > x );
            assertTrue( canvas().viewState.currentView.posY > y );
        }
        finally
        {
            tap( tools.zoomToggle );
        }
    }

    @Test( timeout = 60000 )
    public void viewLargerThanTheWholeCacheIsShown() throws Exception
    {
        open( "book.tif" );
        int limit = session.renderer.maxBytes;
        session.renderer.maxBytes = 1;
        ViewerFixture.MessageBoxWatcher box = ViewerFixture.watchMessageBoxes();
        try
        {
            click( find( find( window, ToolsPanel.class ), NavigationPanel.class ).forwardButton );
            assertTrue( ViewerFixture.waitFor( () -> pageNo() == 2 ) );
            assertShows( Color.magenta, left() );
        }
        finally
        {
            session.renderer.maxBytes = limit;
            box.stop();
        }
        assertNull( box.message.get() );
    }

    // ---------------------------------------------------------------- view buttons

    @Test( timeout = 60000 )
    public void rotateMirrorAndViewFromBackTurnTheView() throws Exception
    {
        open( "book.tif" );
        ToolbarPanel view = viewButtons();
        click( (AbstractButton) field( view, "rotateButton" ) );
        // a quarter turn clockwise: the cyan left half comes on top
        Rectangle page = pageRect();
        assertShows( Color.cyan, new Rectangle( page.x, page.y, page.width, page.height / 2 ) );
        assertShowsNot( Color.cyan, new Rectangle( page.x, page.y + page.height / 2, page.width, page.height / 2 ) );
        for ( int i = 0; i < 3; i++ )
            click( (AbstractButton) field( view, "rotateButton" ) );
        assertShows( Color.cyan, left() );

        click( (AbstractButton) field( view, "flipButton" ) );
        assertShows( Color.cyan, right() );
        assertShowsNot( Color.cyan, left() );
        click( (AbstractButton) field( view, "flipButton" ) );

        click( (AbstractButton) field( view, "viewBackToggle" ) );
        assertShows( Color.cyan, right() );
        click( (AbstractButton) field( view, "viewBackToggle" ) );
        assertShows( Color.cyan, left() );
    }

    @Test( timeout = 60000 )
    public void viewOptionsRowStaysAfterOpeningFromTheHeader() throws Exception
    {
        for ( String name : new String[] { "book.tif", "single.png" } )
        {
            open( name );
            for ( String button : new String[] { "backgroundColorToggle", "marginsToggle", "viewBackToggle", "overprintToggle" } )
                assertTrue( button + " after " + name, ( (AbstractButton) field( viewButtons(), button ) ).isShowing() );
        }
        AbstractButton background = (AbstractButton) field( viewButtons(), "backgroundColorToggle" );
        tap( background );
        assertTrue( session.backgroundVisible );
        tap( background );
        assertFalse( session.backgroundVisible );
    }

    @Test( timeout = 60000 )
    public void invertButtonShowsNegative() throws Exception
    {
        open( "book.tif" );
        ToolbarPanel view = viewButtons();
        Rectangle left = left(), right = right();
        click( (AbstractButton) field( view, "invertButton" ) );
        try
        {
            assertShows( Color.red, left );
            assertShows( Color.black, right );
        }
        finally
        {
            click( (AbstractButton) field( view, "invertButton" ) );
        }
        assertShows( Color.cyan, left() );
    }

    @Test( timeout = 60000 )
    public void backgroundColoursPaintWindowAndPaper() throws Exception
    {
        open( "book.tif" );
        ToolbarPanel view = viewButtons();
        tap( (AbstractButton) field( view, "backgroundColorToggle" ) );
        try
        {
            assertTrue( session.backgroundVisible );
            // the window around the page, drawn by the canvas's panel
            clickLater( (AbstractButton) field( view, "backgroundWindowButton" ) );
            chooseColour( Color.orange );
            assertTrue( ViewerFixture.waitFor( () -> share( snapshot( canvas().getParent() ), new Rectangle( 0, 0, 20, 20 ), Color.orange ) > 0.9 ) );
            // the paper of the page, rendered by the server
            clickLater( (AbstractButton) field( view, "backgroundImageButton" ) );
            chooseColour( Color.green );
            assertShows( Color.green, right() );
            assertShows( Color.cyan, left() );
        }
        finally
        {
            // the reset restores the default colours and turns the background off
            click( (AbstractButton) field( view, "backgroundResetButton" ) );
        }
        assertFalse( session.backgroundVisible );
        assertShows( Color.white, right() );
    }

    @Test( timeout = 60000 )
    public void overprintShowsInksOnColouredSubstrate() throws Exception
    {
        open( "book.tif" );
        ToolbarPanel view = viewButtons();
        AbstractButton overprint = (AbstractButton) field( view, "overprintToggle" );
        tapLater( overprint );
        chooseColour( Color.yellow );
        try
        {
            // cyan printed over yellow gives green, the unprinted substrate stays yellow
            assertShows( Color.green, left() );
            assertShows( Color.yellow, right() );
        }
        finally
        {
            tap( overprint );
        }
        assertShows( Color.cyan, left() );
        assertShows( Color.white, right() );
    }

    @Test( timeout = 60000 )
    public void marginsButtonDrawsTrimBox() throws Exception
    {
        open( "book.tif" );
        ToolbarPanel view = viewButtons();
        AbstractButton margins = (AbstractButton) field( view, "marginsToggle" );
        assertTrue( margins.isEnabled() );
        Color line = session.getMarginColor();
        assertEquals( 0, share( snapshot( canvas() ), new Rectangle( 0, 0, canvas().getWidth(), canvas().getHeight() ), line ), 0 );
        tap( margins );
        try
        {
            assertTrue( session.showMargins );
            assertTrue( ViewerFixture.waitFor( () -> share( snapshot( canvas() ),
                    new Rectangle( 0, 0, canvas().getWidth(), canvas().getHeight() ), line ) > 0 ) );
        }
        finally
        {
            tap( margins );
        }
        assertFalse( session.showMargins );
    }

    @Test( timeout = 60000 )
    public void previousAndNextViewReturnToEarlierViews() throws Exception
    {
        open( "book.tif" );
        ToolbarPanel view = viewButtons();
        double fit = resolution();
        tap( canvas() );
        tap( canvas() );
        click( view.previousButton );
        assertEquals( fit * 2, resolution(), 1e-9 );
        click( view.previousButton );
        assertEquals( fit, resolution(), 1e-9 );
        click( (AbstractButton) field( view, "nextButton" ) );
        assertEquals( fit * 2, resolution(), 1e-9 );
    }

    // ---------------------------------------------------------------- helpers

    private static FileBackStageDialog header()
    {
        return (FileBackStageDialog) window.headerBar;
    }

    private static EditorCanvas canvas()
    {
        return window.navigator;
    }

    private static ToolbarPanel viewButtons()
    {
        return find( window.sideView, ToolbarPanel.class );
    }

    private static int pageNo()
    {
        Integer no = session.currentPage.getPageNo();
        return no == null ? 0 : no.intValue();
    }

    private static double resolution()
    {
        return canvas().viewState.currentView.resX;
    }

    /** Opens the files of the stand-in's folder, named in the chooser's order (by name), with the open button and its file chooser. */
    private static void open( String... names ) throws Exception
    {
        File[] files = new File[names.length];
        for ( int i = 0; i < names.length; i++ )
            files[i] = new File( docs, names[i] );
        clickLater( (AbstractButton) field( header(), "openButton" ) );
        choose( files );
        String last = names[names.length - 1];
        assertTrue( "opened " + last, ViewerFixture.waitFor(
                () -> session.currentPage.mainOverridePath() != null && session.currentPage.mainOverridePath().endsWith( last )
                        && session.getAnnotationList() != null && canvas().viewState.currentView != null
                        && !AnnotationSource.isBusy() ) );
        SwingUtilities.invokeAndWait( () -> { } );
    }

    private static void choose( File... files ) throws Exception
    {
        JFileChooser chooser = null;
        for ( int i = 0; i < 100 && chooser == null; i++ )
        {
            for ( Window w : Window.getWindows() )
                if ( w.isShowing() && w instanceof JDialog && chooser == null )
                    chooser = find( w, JFileChooser.class );
            if ( chooser == null )
                Thread.sleep( 100 );
        }
        assertNotNull( "file chooser", chooser );
        JFileChooser c = chooser;
        SwingUtilities.invokeAndWait( () -> c.setCurrentDirectory( files[0].getParentFile() ) );
        // once the folder is listed, the chooser gives the selected files in its list's order
        JList list = find( c, JList.class );
        assertTrue( ViewerFixture.waitFor( () -> {
            for ( int i = 0; i < list.getModel().getSize(); i++ )
                if ( files[0].equals( list.getModel().getElementAt( i ) ) )
                    return true;
            return false;
        } ) );
        SwingUtilities.invokeAndWait( () -> c.setSelectedFiles( files ) );
        SwingUtilities.invokeAndWait( c::approveSelection );
    }

    private static List<ImageSource> pagesOf( String name )
    {
        List<ImageSource> pages = new ArrayList<>();
        for ( Object o : session.pages )
            if ( o instanceof ImageSource && ( (ImageSource) o ).mainOverridePath() != null
                    && ( (ImageSource) o ).mainOverridePath().endsWith( File.separator + name ) )
                pages.add( (ImageSource) o );
        return pages;
    }

    private static void enterPage( PageNavigatorPanel navigator, String number ) throws Exception
    {
        JTextField field = (JTextField) field( navigator, "pageField" );
        SwingUtilities.invokeLater( () -> {
            field.setText( number );
            field.dispatchEvent( new KeyEvent( field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ENTER, '\n' ) );
        } );
        SwingUtilities.invokeAndWait( () -> { } );
    }

    /** Chooses the colour in the colour dialog the viewer shows and confirms it. */
    private static void chooseColour( Color colour ) throws Exception
    {
        JDialog dialog = null;
        JColorChooser chooser = null;
        for ( int i = 0; i < 100 && chooser == null; i++ )
        {
            for ( Window w : Window.getWindows() )
                if ( w.isShowing() && w instanceof JDialog && find( w, JColorChooser.class ) != null )
                {
                    dialog = (JDialog) w;
                    chooser = find( w, JColorChooser.class );
                }
            if ( chooser == null )
                Thread.sleep( 100 );
        }
        assertNotNull( "colour dialog", chooser );
        JColorChooser c = chooser;
        AbstractButton ok = buttonWithText( dialog, UIManager.getString( "ColorChooser.okText" ) );
        SwingUtilities.invokeAndWait( () -> c.setColor( colour ) );
        click( ok );
        JDialog d = dialog;
        assertTrue( ViewerFixture.waitFor( () -> !d.isShowing() && !AnnotationSource.isBusy() ) );
    }

    private static JDialog showingDialog( Class<? extends JDialog> type ) throws InterruptedException
    {
        JDialog[] found = new JDialog[1];
        assertTrue( ViewerFixture.waitFor( () -> {
            for ( Window w : Window.getWindows() )
                if ( w.isShowing() && type.isInstance( w ) )
                    found[0] = (JDialog) w;
            return found[0] != null;
        } ) );
        return found[0];
    }

    private static AbstractButton buttonWithText( Container root, String text )
    {
        for ( AbstractButton b : findAll( root, AbstractButton.class ) )
            if ( text.equals( b.getText() ) )
                return b;
        throw new AssertionError( "no button " + text );
    }

    private static void click( AbstractButton button ) throws Exception
    {
        SwingUtilities.invokeAndWait( button::doClick );
        settle();
    }

    private static void clickLater( AbstractButton button )
    {
        SwingUtilities.invokeLater( button::doClick );
    }

    /** A short press and release of the mouse on the component. */
    private static void tap( Component c ) throws Exception
    {
        SwingUtilities.invokeAndWait( press( c, 0 ) );
        settle();
    }

    private static void tapLater( Component c )
    {
        SwingUtilities.invokeLater( press( c, 0 ) );
    }

    /** A press and release with the meta key: the button's menu. */
    private static void longTap( Component c ) throws Exception
    {
        SwingUtilities.invokeAndWait( press( c, InputEvent.META_DOWN_MASK ) );
    }

    private static Runnable press( Component c, int modifiers )
    {
        return () -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, t, modifiers | InputEvent.BUTTON1_DOWN_MASK,
                    c.getWidth() / 2, c.getHeight() / 2, 1, false, MouseEvent.BUTTON1 ) );
            c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, t, modifiers, c.getWidth() / 2,
                    c.getHeight() / 2, 1, false, MouseEvent.BUTTON1 ) );
        };
    }

    private static void drag( Component c, Point from, Point to ) throws Exception
    {
        SwingUtilities.invokeAndWait( () -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, from.x,
                    from.y, 1, false, MouseEvent.BUTTON1 ) );
            for ( int i = 1; i <= 5; i++ )
                c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_DRAGGED, t + i, InputEvent.BUTTON1_DOWN_MASK,
                        from.x + ( to.x - from.x ) * i / 5, from.y + ( to.y - from.y ) * i / 5, 0, false, MouseEvent.BUTTON1 ) );
            c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, t + 10, 0, to.x, to.y, 1, false,
                    MouseEvent.BUTTON1 ) );
        } );
        settle();
    }

    /** Waits until the viewer is idle (no page or image requests pending on the event thread). */
    private static void settle() throws Exception
    {
        ViewerFixture.waitFor( () -> !AnnotationSource.isBusy() );
        SwingUtilities.invokeAndWait( () -> { } );
    }

    /** The page's rectangle in the canvas: where the canvas paints something other than its window colour. */
    private static Rectangle pageRect() throws Exception
    {
        Rectangle[] page = new Rectangle[1];
        assertTrue( "page drawn", ViewerFixture.waitFor( () -> !( page[0] = drawnRect( snapshot( canvas() ) ) ).isEmpty() ) );
        return page[0];
    }

    private static Rectangle drawnRect( BufferedImage image )
    {
        int window = image.getRGB( 1, 1 );
        int x0 = image.getWidth(), y0 = image.getHeight(), x1 = -1, y1 = -1;
        for ( int y = 0; y < image.getHeight(); y++ )
            for ( int x = 0; x < image.getWidth(); x++ )
                if ( image.getRGB( x, y ) != window )
                {
                    x0 = Math.min( x0, x );
                    y0 = Math.min( y0, y );
                    x1 = Math.max( x1, x );
                    y1 = Math.max( y1, y );
                }
        return new Rectangle( x0, y0, x1 - x0 + 1, y1 - y0 + 1 );
    }

    private static Rectangle left() throws Exception
    {
        Rectangle page = pageRect();
        return new Rectangle( page.x, page.y, page.width / 2, page.height );
    }

    private static Rectangle right() throws Exception
    {
        Rectangle page = pageRect();
        return new Rectangle( page.x + page.width / 2, page.y, page.width - page.width / 2, page.height );
    }

    /** Waits until most of the area of the canvas shows the colour. */
    private static void assertShows( Color colour, Rectangle area ) throws Exception
    {
        BooleanSupplier shown = () -> share( snapshot( canvas() ), area, colour ) > 0.8;
        assertTrue( colour + " in " + area, ViewerFixture.waitFor( shown ) );
    }

    private static void assertShowsNot( Color colour, Rectangle area ) throws Exception
    {
        assertTrue( colour + " not in " + area, share( snapshot( canvas() ), area, colour ) < 0.1 );
    }

    /** Share of the pixels of the area that have about the colour. */
    static double share( BufferedImage image, Rectangle area, Color colour )
    {
        Rectangle r = area.intersection( new Rectangle( 0, 0, image.getWidth(), image.getHeight() ) );
        if ( r.isEmpty() )
            return 0;
        int hits = 0;
        for ( int y = r.y; y < r.y + r.height; y++ )
            for ( int x = r.x; x < r.x + r.width; x++ )
            {
                Color c = new Color( image.getRGB( x, y ) );
                if ( Math.abs( c.getRed() - colour.getRed() ) + Math.abs( c.getGreen() - colour.getGreen() )
                        + Math.abs( c.getBlue() - colour.getBlue() ) < 40 )
                    hits++;
            }
        return hits / (double) ( r.width * r.height );
    }

    /** What the component paints. */
    static BufferedImage snapshot( Component c )
    {
        BufferedImage[] image = new BufferedImage[1];
        Runnable paint = () -> {
            image[0] = new BufferedImage( Math.max( 1, c.getWidth() ), Math.max( 1, c.getHeight() ), BufferedImage.TYPE_INT_RGB );
            Graphics2D g = image[0].createGraphics();
            c.paint( g );
            g.dispose();
        };
        try
        {
            if ( SwingUtilities.isEventDispatchThread() )
                paint.run();
            else
                SwingUtilities.invokeAndWait( paint );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( e );
        }
        return image[0];
    }

    static <T> T find( Component root, Class<T> type )
    {
        List<T> all = findAll( root, type );
        return all.isEmpty() ? null : all.get( 0 );
    }

    static <T> List<T> findAll( Component root, Class<T> type )
    {
        List<T> found = new ArrayList<>();
        if ( type.isInstance( root ) )
            found.add( type.cast( root ) );
        if ( root instanceof JMenu )
            for ( Component c : ( (JMenu) root ).getMenuComponents() )
                found.addAll( findAll( c, type ) );
        if ( root instanceof Container )
            for ( Component c : ( (Container) root ).getComponents() )
                found.addAll( findAll( c, type ) );
        return found;
    }

    /** A field of the program's own panels that holds one of their controls. */
    static Object field( Object owner, String name ) throws Exception
    {
        for ( Class<?> k = owner.getClass(); k != null; k = k.getSuperclass() )
            for ( Field f : k.getDeclaredFields() )
                if ( f.getName().equals( name ) )
                {
                    f.setAccessible( true );
                    return f.get( owner );
                }
        throw new NoSuchFieldException( name );
    }
}
