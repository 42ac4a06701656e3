/*
 * Links an element to the ShapeClass for its class attribute. The ShapeClass is taken from the
 * document-wide table and created there on first use, so every element with that id shares one
 * ShapeClass and its visibility flag.
 */
package com.valvonex.bitmapview.client.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public final class OneupLayerElement extends Element2
{

    public ShapeClass shapeClass;

    public OneupLayerElement(Attributes atts, Hashtable classes)
    {
        int id = Element2.getIntAttribute(atts, "class");
        Integer intKey = new Integer(id);
        shapeClass = (ShapeClass) classes.get(intKey);
        if (shapeClass == null) {
            shapeClass = new ShapeClass(id);
            classes.put(intKey, shapeClass);
        }
    } // ctor(Attributes,Hashtable)



    public final boolean isTextElement()
    {
        return shapeClass.isText();
    } // isTextElement

}
