/*
 * Abstract base holding a parent link and an untyped child list, plus private helpers that read
 * SAX attributes as numbers and return 0 when an attribute is absent.
 */
package com.valvonex.bitmapview.client.esvg;

import java.util.Vector;

import org.xml.sax.Attributes;

public abstract class AbstractNode {

    private AbstractNode parent;

    private Vector children = new Vector();

    private void addChild( Object child ) 
    {
    	
        children.add( child );
    }

    /**
     * A present but non-numeric value makes Double.parseDouble throw NumberFormatException, and
     * nothing here catches it.
     */
    private static double getDoubleAttr(
        Attributes attributes, String attrName )  
    {
        String valueStr;
        
        if( (valueStr = attributes.getValue( attrName )) == null ) 
        {
            return 0;
        } 
        else 
        {
            return Double.parseDouble( valueStr );
        }
    }

    private static int getIntAttr(
        Attributes attributes, String attrName ) 
    {
        String valueStr;
        
        if( (valueStr = attributes.getValue( attrName )) == null ) 
        {
            return 0;
        } 
        else 
        {
            return Integer.parseInt( valueStr );
        }
    }

}
