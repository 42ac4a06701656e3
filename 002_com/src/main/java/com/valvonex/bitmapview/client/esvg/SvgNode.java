/*
 * Base of the parsed tree. Each node keeps a parent link and an ordered child list that merges
 * adjacent text. Static helpers read SAX attributes as numbers or colours, with fallbacks for
 * missing values.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.Color;
import java.util.Vector;

import org.xml.sax.Attributes;

public abstract class SvgNode {

    public Vector children = new Vector();
    /**
     * Set by SvgParser when a node is created under the current node; endElement follows it to
     * step back up.
     */
    SvgNode parent;

    /**
     * Consecutive strings are concatenated, so text delivered over several characters callbacks
     * becomes one child. For example "Hel" then "lo" gives "Hello"; a string after a non-string
     * starts a new entry.
     */
    final void addChild( Object child ) {
        if( child instanceof String
            && children.size() > 0
            && children.lastElement() instanceof String ) {
            // Merge two strings into one

            children
              .setElementAt(
                (String)children.lastElement() + (String)child,
                children.size() - 1 );
        } else {
            children.add( child );
        } // if
    }

    static double getDoubleAttr(
        Attributes attributes, String attrName ) {
        String valueStr;
        if( (valueStr = attributes.getValue( attrName )) == null ) {
            return 0;
        } else {
            return Double.parseDouble( valueStr );
        } // if
    }

    static int getIntAttr(
        Attributes attributes, String attrName ) {
        String valueStr;
        if( (valueStr = attributes.getValue( attrName )) == null ) {
            return 0;
        } else {
            return Integer.parseInt( valueStr );
        } // if
    }

    /**
     * Expects a form like "#RRGGBB": the first character is ignored and the next six are read as
     * hex pairs, for example "#FF8000" gives (255,128,0). Absent, "NONE" or fewer than 7
     * characters give null; non-hex digits throw NumberFormatException.
     */
    static Color getColorAttr(
        Attributes attributes, String attrName ) {
        String valueStr;
        if( (valueStr = attributes.getValue( attrName )) == null ) {
            return null;
        } else if( valueStr.equals( "NONE" ) ) {
            return null;
        } else if( valueStr.length() < 7 ) {
            return null;
        } else {
            int red = Integer.parseInt( valueStr.substring( 1, 3 ), 16 );
            int green = Integer.parseInt( valueStr.substring( 3, 5 ), 16 );
            int blue = Integer.parseInt( valueStr.substring( 5, 7 ), 16 );
            return new Color( red, green, blue );
        } // if colorStr
    }

}
