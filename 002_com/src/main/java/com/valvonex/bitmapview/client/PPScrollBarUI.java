package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

/**
 * A themed ScrollBarUI for MetalScrollBars.
 */
public class PPScrollBarUI extends MetalScrollBarUI {

    private Color thumbFill;
    private Color thumbBorder;
    private TexturePaint thumbTexture = null;
    
	/**
	 *
	 * @param  jc  {@link JComponent}
	 */
	private static ComponentUI createWithBackground(final JComponent jc) {
		jc.setBackground(background);
		return new PPScrollBarUI();
	}
	
	/**
	 * Read once at class load. new Color(int) ignores the alpha byte, so the background is always
	 * opaque.
	 */
	private static Color background = new Color(Theme.getScrollBarBackground().getRGB());
	
	/**
	 * Creates a themed ScrollBarUI
	 */
	public PPScrollBarUI() {
		this(Theme.getThumbColor(), Theme.getThumbBorderColor());
	}

	/**
	 * @param  tc  Thumb color
	 * @param  tbc Thumb border color
	 */
	private PPScrollBarUI(final Color tc, final Color tbc) {
		thumbFill = tc;
		thumbBorder = tbc;

		// On any load failure the trace is printed and thumbTexture stays null, so the thumb is
		// painted in plain thumbFill.
		try {
            URL tUrl = this.getClass().getResource("images/ThumbTexture4.png");
            // The image is scaled into a 4x4 pixel tile, repeated from the thumb origin after the
            // translate below.
            this.thumbTexture = new TexturePaint(  ImageIO.read(tUrl), new Rectangle2D.Double(0,0,4,4));
            
            
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
        
	/**
	 * @param  c  A component
	 * @return  true if the given component resides in an environment where the orientation of text and other sequences
         * is left to right.
	 */
	private static boolean isLeftToRightOf(final Component c) {
		return c.getComponentOrientation().isLeftToRight();
	}

	/**
	 * Paints the scrollbar thumb with a textured fill and a border
	 * @param  g  {@link Graphics}
	 * @param  c the JComponent to paint
	 * @param  r Rectangle describing the dimmensions of the thumb to paint
	 */
	protected void paintThumb(final Graphics g, final JComponent c, Rectangle r) {
		// Disabled scroll bars get no thumb.
		if (!c.isEnabled()) {
			return;
		}
		final JComponent sb = c;
		final boolean rtl = sb.getComponentOrientation().isLeftToRight();
		// Paints in thumb-relative coordinates. The translate at the end undoes this.
		g.translate(r.x, r.y);
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// r belongs to the caller, so each width change here is reversed after painting.
			if (!isFreeStanding) {
				if (!rtl) {
					r.width++;
					g.translate(-1, 0);
				} else {
					r.width += 2;
				}
			} else {
				r.width--;
			}
			g.setColor(thumbFill);
		    // setPaint replaces the color just set, so the texture wins whenever it loaded.
		    if (this.thumbTexture != null)
                        ((Graphics2D)g).setPaint(this.thumbTexture);
			// The fill is inset 1 px so the border drawn next frames it.
			g.fillRect(1, 1, r.width - 2, r.height - 2);
			g.setColor(thumbBorder);
			g.drawRect(0, 0, r.width - 1, r.height - 1);
			if (!isFreeStanding) {
				if (!rtl) {
					r.width--;
					g.translate(1, 0);
				} else {
					r.width -= 2;
				}
			} else {
				r.width++;
			}
		} else {
			if (!isFreeStanding) {
				r.height += 2;    // Paint right and bottom edges.
			} else {
				r.height--;
			}
			g.setColor(thumbFill);
			if (thumbTexture != null)
                ((Graphics2D)g).setPaint(this.thumbTexture);           
			g.fillRect(1, 1, r.width - 2, r.height - 2);
			g.setColor(thumbBorder);
			g.drawRect(0, 0, r.width - 1, r.height - 1);
			if (!isFreeStanding) {
				r.height -= 2;
			} else {
				r.height++;
			}
		}
		g.translate(-r.x, -r.y);
	}
}
