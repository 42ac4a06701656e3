package com.valvonex.bitmapview.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.valvonex.core.Messages;

/**
 * Test helper: what a view canvas shows, read back from its painting at page points (millimetres),
 * and the main window's controls, found and clicked as a user does.
 */
final class ViewProbe
{
    private ViewProbe()
    {
    }

    /** The view's painted pixels over a page area: w by h points from (x, y), step millimetres apart. */
    static int[] pixels( EditorCanvas view, double x, double y, int w, int h, double step ) throws Exception
    {
        int[] pixels = new int[w * h];
        SwingUtilities.invokeAndWait( () -> {
            BufferedImage image = new BufferedImage( view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB );
            Graphics2D g = image.createGraphics();
            g.setClip( 0, 0, image.getWidth(), image.getHeight() );
            view.paint( g );
            g.dispose();
            for ( int j = 0; j < h; j++ )
                for ( int i = 0; i < w; i++ )
                {
                    Point2D p = view.viewState.buildTransform( null )
                            .transform( new Point2D.Double( x + ( i + 0.5 ) * step, y + ( j + 0.5 ) * step ), null );
                    int px = (int) Math.floor( p.getX() );
                    int py = (int) Math.floor( p.getY() );
                    pixels[j * w + i] = px >= 0 && py >= 0 && px < image.getWidth() && py < image.getHeight()
                            ? image.getRGB( px, py ) & 0xFFFFFF : -1;
                }
        } );
        return pixels;
    }

    /** The colour the view shows at the page point (millimetres). */
    static Color color( EditorCanvas view, double x, double y ) throws Exception
    {
        return new Color( pixels( view, x, y, 1, 1, 0 )[0] );
    }

    /** Waits up to 20 s for the view to show about the colour at the page point; returns whether it did. */
    static boolean waitForColor( EditorCanvas view, double x, double y, Color expected ) throws InterruptedException
    {
        AtomicReference<Color> seen = new AtomicReference<>();
        boolean ok = ViewerFixture.waitFor( () -> {
            seen.set( unchecked( () -> color( view, x, y ) ) );
            Color c = seen.get();
            return Math.abs( c.getRed() - expected.getRed() ) <= 3 && Math.abs( c.getGreen() - expected.getGreen() ) <= 3
                    && Math.abs( c.getBlue() - expected.getBlue() ) <= 3;
        } );
        if ( !ok )
            System.out.println( "view at " + x + "," + y + " is " + seen.get() + ", expected " + expected );
        return ok;
    }

    /** Waits until the pixels the supplier reads differ from the given ones; returns the new ones. */
    static int[] waitForChange( int[] before, Callable<int[]> read ) throws InterruptedException
    {
        AtomicReference<int[]> now = new AtomicReference<>();
        assertTrue( "view changed", ViewerFixture.waitFor( () -> {
            now.set( unchecked( read ) );
            return !Arrays.equals( before, now.get() );
        } ) );
        return now.get();
    }

    private static <T> T unchecked( Callable<T> c )
    {
        try
        {
            return c.call();
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** The button whose tool tip is the message of the key, once it shows (panels hide while a page loads). */
    static AbstractButton button( String tipKey ) throws InterruptedException
    {
        String tip = Messages.getMessage( tipKey );
        return (AbstractButton) waitFor( () -> find( c -> c instanceof AbstractButton && c.isShowing()
                && tip.equals( ( (JComponent) c ).getToolTipText() ) ) );
    }

    /** The button with the text in the container. */
    static AbstractButton button( Container in, String text )
    {
        for ( Component c : all( in ) )
            if ( c instanceof AbstractButton && text.equals( ( (AbstractButton) c ).getText() ) )
                return (AbstractButton) c;
        return null;
    }

    /** A click of the mouse on the button: press, release, click. */
    static void click( AbstractButton b ) throws Exception
    {
        mouse( b, true );
    }

    /** A press and release of the mouse on the button (the toggles acting on release). */
    static void press( AbstractButton b ) throws Exception
    {
        mouse( b, false );
    }

    private static void mouse( AbstractButton b, boolean clicked ) throws Exception
    {
        assertNotNull( "button", b );
        SwingUtilities.invokeAndWait( () -> {
            long t = System.currentTimeMillis();
            int x = b.getWidth() / 2;
            int y = b.getHeight() / 2;
            b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                    MouseEvent.BUTTON1 ) );
            b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1 ) );
            if ( clicked )
                b.dispatchEvent( new MouseEvent( b, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false, MouseEvent.BUTTON1 ) );
        } );
    }

    /** The first component of the showing windows that passes the test. */
    static Component find( Predicate<Component> test )
    {
        for ( Window w : Window.getWindows() )
            if ( w.isShowing() )
                for ( Component c : all( w ) )
                    if ( test.test( c ) )
                        return c;
        return null;
    }

    static Component first( Container in, Class<?> type )
    {
        for ( Component c : all( in ) )
            if ( type.isInstance( c ) )
                return c;
        return null;
    }

    static List<Component> all( Container root )
    {
        List<Component> out = new ArrayList<>();
        out.add( root );
        for ( Component c : root.getComponents() )
            if ( c instanceof Container )
                out.addAll( all( (Container) c ) );
            else
                out.add( c );
        return out;
    }

    static Window waitForWindow( Predicate<Window> test ) throws InterruptedException
    {
        return (Window) waitFor( () -> {
            for ( Window w : Window.getWindows() )
                if ( w.isShowing() && test.test( w ) )
                    return w;
            return null;
        } );
    }

    /** Waits up to 20 s for the supplier to give something; returns it. */
    static Object waitFor( Supplier<Object> what ) throws InterruptedException
    {
        Object[] found = new Object[1];
        assertTrue( ViewerFixture.waitFor( () -> ( found[0] = what.get() ) != null ) );
        return found[0];
    }
}
