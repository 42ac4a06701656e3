/*
 * Root of the parsed tree and home of the lookup tables the other nodes consult. These are styles
 * by name, colours by number, and the class register of oneup layers. It also keeps the drawing
 * extents and document type read from the root element. applyStyle turns a named Pen into a colour
 * and a solid or dashed stroke on a Graphics2D.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Document root for SVG element tree
 *
 */

public final class SvgDocument extends SvgNode {

    /**
     * Maps a style name to its Pen; the key "*" is the fallback used by getStyle.
     */
    public Hashtable styles = new Hashtable();
    /**
     * Maps a colour number to its Color; a Pen's color value is a key into this table.
     */
    public Hashtable colors = new Hashtable();
    /**
     * Maps a class number to a StyleItem shared by every OneupLayer of that class.
     */
    public Hashtable layers = new Hashtable();

    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    public AffineTransform scaleTransform;
    public AffineTransform inverseTransform;

    /**
     * This is 0 when the attribute is missing, and Layer.getLabel tests it for 1.
     */
    int docType;

    private static Color defaultLineColor;
    private static Color highlightColor;
    private static int lastStyleIndex = -1;
    private static int defaultStyleIndex = 0;

    static {
        new Color( 255, 50, 0, 128 );
        new Color( 0, 50, 255, 128 );
    }

    /**
     * Tries the exact key, then "*"; the result is null if neither is registered.
     */
    public final Pen getStyle( String key ) {
        // Get style for type or default style

        Pen style;
        if( (style = (Pen) styles.get( key )) == null ) {
            style = (Pen) styles.get( "*" );
        } // if

        return style;
    }

    /**
     * Returns 0 if no style exists, leaving the stroke unchanged and setting the colour only when
     * one is forced. Returns -1 if the pen's colour key is null or 0. Otherwise it sets colour and
     * stroke and returns the pen's style code.
     */
    public final int applyStyle(
        String key, Graphics2D gr, Color forcedColor ) {
        // Apply style identified with key to the graphics context

        Pen style;
        if( (style = getStyle( key )) == null ) {
            // Missing style, use a default color

            if( forcedColor != null ) {
                gr.setColor( forcedColor );
            } // if

            return 0;
        }

        if( style.color == null || style.color.toString().equals( "0" ) ) {
            return -1;
        } else {
            // Set color

            gr.setColor(
                (forcedColor != null)
                ? forcedColor : (Color) colors.get( style.color ) );

            // Apply line style

            BasicStroke lineStyle;
            // Pen width is quartered, for example width 2 gives a 0.5 stroke.
            double strokeWidth = style.width / 4.0;
            if( style.style == 0 ) {
                // Solid line

                lineStyle = new BasicStroke( (float) strokeWidth );
            } else {
                // Dashed line, need arrays of stroke lengths

                lineStyle = null;
                float[] dashPattern = null;
                // Each pattern alternates dash and gap lengths. Unknown codes get a solid stroke
                // but their code is still returned.
                switch( style.style ) {
                case 1:
                    dashPattern = new float[] { 6, 6 };

                    break;
                case 2:
                    dashPattern = new float[] { 6, 3, 3, 3 };

                    break;
                case 3:
                    dashPattern = new float[] { 3, 3 };

                    break;
                case 10:
                    dashPattern = new float[] { 11, 3, 3, 3, 3, 3 };

                    break;
                case 20:
                    dashPattern = new float[] { 11, 11 };

                    break;
                case 50:
                    dashPattern = new float[] { 14, 7 };

                    break;
                case 60:
                    dashPattern = new float[] { 11, 3, 3, 3, 3, 3, 3, 3 };

                    break;
                case 70:
                    dashPattern = new float[] { 9, 3 };

                    break;
                default:
                    lineStyle = new BasicStroke( (float) strokeWidth );
                } // switch

                // Patterns scale only for strokes wider than 1. For example, style 1 at pen width
                // 8 gives stroke 2 and dashes {12, 12}; thinner strokes keep the base lengths.
                if( dashPattern != null ) {
                    // Adjust pattern for stroke width

                    if( strokeWidth > 1 ) {
                        for( int i = 0; i < dashPattern.length; i++ ) {
                            dashPattern[i] =
                            (float) (dashPattern[i] * strokeWidth);
                        } // for
                    } // if

                    // Dash phase 0 starts every line at the beginning of the pattern.
                    lineStyle = new BasicStroke(
                        (float) strokeWidth,
                        BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_MITER,
                        1,
                        dashPattern, 0 );
                } // if
            } // if

            gr.setStroke( lineStyle );

            return style.style;
        } // if
    }

    /**
     * @param attributes
     *  The set of attributes sent to this XML element
     */

    final void readBounds( Attributes attributes ) {
        // Missing attributes become 0. Non-numeric ones throw NumberFormatException, which
        // SvgParser.startElement catches and prints.
        minX = getDoubleAttr( attributes, "minx" );
        minY = getDoubleAttr( attributes, "miny" );
        maxX = getDoubleAttr( attributes, "maxx" );
        maxY = getDoubleAttr( attributes, "maxy" );
        docType = getIntAttr( attributes, "doctype" );
    }

    public final int getDocType() {
        return docType;
    }

}
