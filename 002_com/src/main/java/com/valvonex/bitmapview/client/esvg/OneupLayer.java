/*
 * Layer inside a oneup group, tied to a StyleItem shared per class number.
 */
package com.valvonex.bitmapview.client.esvg;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public final class OneupLayer extends SvgNode {
  public StyleItem classGroup;

  /**
   * The first layer with a class creates and registers its StyleItem; later layers with that class
   * reuse it.
   */
  public OneupLayer(Attributes attributes, Hashtable classRegister) {
    int classId = getIntAttr( attributes, "class" );
    Integer classKey = new Integer( classId );

    classGroup = (StyleItem) classRegister.get( classKey );
    if( classGroup == null ) {
      classGroup = new StyleItem( classId );
      classRegister.put( classKey, classGroup );
    } // if
  }

  public final boolean isPrintable() {
    return classGroup.isCurved();
  }

}
