/*
 * Root of the parsed tree and home of the document-wide tables: styles by type string, colours by
 * integer id, and shape classes by id. It also keeps the view box and doc type read from the ESVG
 * tag. applyStyle resolves a style for a drawing call and sets a Graphics2D's colour and stroke
 * from it.
 */
package com.valvonex.bitmapview.client.xml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import org.xml.sax.Attributes;

public final class SvgDocument extends Element2
{
    public Hashtable styles = new Hashtable();
    public Hashtable colors = new Hashtable();
    public Hashtable classes = new Hashtable();
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
    public AffineTransform transform;
    public AffineTransform inverseTransform;

    int docType;

    public static Color redColor;
    public static Color blueColor;
    public static final int DEFAULT_DOCTYPE = 0;
    public static final int NO_STYLE = -1;

    static {
        // Half-transparent colours, with alpha 128 of 255.
        redColor = new Color(255, 50, 0, 128);
        blueColor = new Color(0, 50, 255, 128);
    }


    /**
     * Falls back to the entry stored under "*" when the id is unknown, and returns null if neither
     * exists.
     */
    public final StyleDef findStyle(String id)
    {
        StyleDef styleDef = (StyleDef) (styles.get(id));
        if (styleDef == null)
            styleDef = (StyleDef) (styles.get("*"));
        return styleDef;
    } // findStyle


    /**
     * With no style found, it sets g's colour to c if c is given and returns DEFAULT_DOCTYPE. With
     * no colour or colour id 0, it returns NO_STYLE and leaves g untouched. Otherwise it returns
     * the style number, which is also 0 for a solid line. A non-null c overrides the style's table
     * colour.
     */
    public final int applyStyle(String id, Graphics2D g, Color c)
    {
        StyleDef styleDef = findStyle(id);
        if (styleDef == null) {
            if (c != null) g.setColor(c);
            return DEFAULT_DOCTYPE;
        }
        if (styleDef.color == null || "0".equals(styleDef.color.toString())) return NO_STYLE;

        int style = styleDef.style;
        g.setColor(c == null ? (Color) colors.get(styleDef.color) : c);

        // Example: width 8 gives a 2-unit stroke, and style 3 then scales its dash {3,3} to {6,6}.
        // Widths up to 1 keep the dash lengths unscaled.
        double width = styleDef.width / 4;
        if (style == 0) {
            g.setStroke(new BasicStroke((float) width));
        } else {
            BasicStroke stroke = null;
            float dash[] = null;
            switch (style) {
            case 3:
                dash = new float[] { 3, 3 };
                break;

            case 10:
                dash = new float[] { 11, 3, 3, 3, 3, 3 };
                break;

            case 1:
                dash = new float[] { 6, 6 };
                break;

            case 2:
                dash = new float[] { 6, 3, 3, 3 };
                break;

            case 60:
                dash = new float[] { 11, 3, 3, 3, 3, 3, 3, 3 };
                break;

            case 50:
                dash = new float[] { 14, 7 };
                break;

            case 20:
                dash = new float[] { 11, 11 };
                break;
            // Unlisted style numbers draw a solid line of the same width.
            default:
                    stroke = new BasicStroke((float) width);
                break;
            } // switch
            if (dash != null) {
                if (width > 1.0) {
                    for (int j = 0; j < dash.length; j++)
                        dash[j] *= width;
                }
                stroke = new BasicStroke((float) width,
                                         BasicStroke.CAP_SQUARE,
                                         BasicStroke.JOIN_MITER,
                                         1.0f,
                                         dash,
                                         0.0f);
            }
            g.setStroke(stroke);
        }
        return style;
    } // applyStyle



    final void readViewBox(Attributes atts)
    {
        minX = getDoubleAttribute(atts, "minx");
        minY = getDoubleAttribute(atts, "miny");
        maxX = getDoubleAttribute(atts, "maxx");
        maxY = getDoubleAttribute(atts, "maxy");
        docType = getIntAttribute(atts, "doctype");
    } // readViewBox



    public final int getDocType()
    {
        return docType;
    } // getDocType

}
