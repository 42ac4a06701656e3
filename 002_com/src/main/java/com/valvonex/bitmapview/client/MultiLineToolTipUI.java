/*
 * Draws a tooltip's text as several lines. getPreferredSize splits the tip text at its line
 * breaks, keeps the lines in strs and sizes the tip from the widest line and the line count. paint
 * then draws whatever strs holds, so it shows the lines from the most recent size computation.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalToolTipUI;

/*
 * UI for our MultiLineToolTip.
 */

public final class MultiLineToolTipUI extends MetalToolTipUI {

    /**
     * Lines of the last measured tip text, or null when that text had no lines.
     */
    private String[] strs;

    @Override
    public final void paint(Graphics g, JComponent c) {
        FontMetrics metrics = g.getFontMetrics();
        Dimension size = c.getSize();

        g.setColor(c.getBackground());
        g.fillRect(0, 0, size.width, size.height);

        g.setColor(c.getForeground());
        if (strs != null) {
            for (int i = 0; i < strs.length; i++) {
                // Each baseline sits one font height below the previous one, starting one height
                // from the top and 3 pixels in from the left.
                g.drawString(strs[i], 3, (metrics.getHeight()) * (i + 1));
            }
        }
    }

    @Override
    public final Dimension getPreferredSize(JComponent c) {
        FontMetrics metrics = c.getFontMetrics(c.getFont());
        String tipText = ((JToolTip)c).getTipText();

        if (tipText == null) {
            tipText = "";
        }

        BufferedReader br = new BufferedReader(new StringReader(tipText));
        String line;
        int maxWidth = 0;
        Vector vector = new Vector();

        try {
            while ((line = br.readLine()) != null) {
                int width = SwingUtilities.computeStringWidth(metrics, line);
                maxWidth = (maxWidth < width) ? width : maxWidth;
                vector.addElement(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        int lines = vector.size();

        // Empty or null text still reserves one line of height so the tip is never zero-tall,
        // while paint draws no text.
        if (lines < 1) {
            strs = null;
            lines = 1;
        } else {
            strs = new String[lines];
            int i = 0;
            for (Enumeration e = vector.elements(); e.hasMoreElements(); i++) {
                strs[i] = (String)e.nextElement();
            }
        }
        int height = metrics.getHeight() * lines;

        return new Dimension(maxWidth + 6, height + 4);
    }
}
