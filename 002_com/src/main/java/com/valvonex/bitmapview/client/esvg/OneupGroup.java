/*
 * Groups oneup layers and caches the union of the bounds of their contents. These come from path
 * elements and from text positions nested in font styles.
 */
package com.valvonex.bitmapview.client.esvg;

import java.awt.geom.Rectangle2D;
import java.util.Enumeration;

import org.xml.sax.Attributes;

/**
 * Top item in oneup layer list
 * 
 */

public final class OneupGroup extends SvgNode {
  private String name;
  /**
   * Stays null until computeBounds meets at least one path or text position, and remains null for
   * a group without any.
   */
  Rectangle2D bounds =
    null;

  public OneupGroup(Attributes attributes) {
    name = attributes.getValue( "name" );
  }

  /**
   * The first rectangle is cloned, so later unions write into the group's own copy and not into a
   * child's bounds.
   */
  private void extendBounds(Rectangle2D r) {
    if( bounds == null ) {
      bounds = (Rectangle2D) r.clone();
    } else {
      Rectangle2D.union( r, bounds, bounds );
    } // if
  }

  /**
   * Computed lazily; for a group with no contents it recomputes on every call and returns null.
   */
  public final Rectangle2D getBounds() {
    if( bounds == null ) {
      computeBounds();
    } // if

    return bounds;
  }

  public final String getName() {
    return name;
  }

  /**
   * Every child must be a OneupLayer or the cast throws; other element kinds inside a layer are
   * skipped. A second call unions into the existing bounds.
   */
  final void computeBounds() {
    // Compute bounds from the paths and text of all child layers

    Enumeration le = children.elements();
    while( le.hasMoreElements() ) {
      OneupLayer o = (OneupLayer) le.nextElement();
      Enumeration ae = o.children.elements();
      while( ae.hasMoreElements() ) {
        Object elem = ae.nextElement();
        if( elem instanceof PathElement ) {
          extendBounds( ((PathElement) elem).bounds );
        } else if( elem instanceof FontStyle ) {
          Enumeration me = ((FontStyle) elem).children.elements();
          while( me.hasMoreElements() ) {
            extendBounds(
              ((TextPosition) me.nextElement()).bounds );
          } // while
        } // if
      } // while
    } // while
  }

}
