package com.valvonex.bitmapview.client.esvg;

import java.awt.Color;
import java.awt.Shape;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for parsing an SVG file
 *
 */

public final class SvgParser extends DefaultHandler {

  /**
   * This is the node that receives new children. It stays null until the ESVG tag is read, so
   * container tags before that are dropped.
   */
  private SvgNode currentNode = null;

  public SvgDocument document = new SvgDocument();

  private static final int TAG_ESVG = 1;
  private static final int TAG_LAYER = 2;
  private static final int TAG_TEXT_GROUP = 3;
  private static final int TAG_TEXT = 4;
  private static final int TAG_TSPAN = 5;
  private static final int TAG_PATH = 6;
  private static final int TAG_COLOR = 7;
  private static final int TAG_NAME = 8;
  private static final int TAG_STYLE = 9;
  private static final int TAG_ONEUP = 10;
  private static final int TAG_ONEUP_LAYER = 11;
  private static final int TAG_NICKS = 12;

  /**
   * Unknown tags map to 0 and are ignored at both start and end.
   */
  private HashMap tagIds = new HashMap();

  public SvgParser() {
    // Init Dictionary of tag name -> binary tag value

    tagIds.put( "ESVG", new Integer( TAG_ESVG ) );
    tagIds.put( "Layer", new Integer( TAG_LAYER ) );
    tagIds.put( "TextGroup", new Integer( TAG_TEXT_GROUP ) );
    tagIds.put( "Text", new Integer( TAG_TEXT ) );
    tagIds.put( "Tspan", new Integer( TAG_TSPAN ) );
    tagIds.put( "Path", new Integer( TAG_PATH ) );
    tagIds.put( "Style", new Integer( TAG_STYLE ) );
    tagIds.put( "Name", new Integer( TAG_NAME ) );
    tagIds.put( "Color", new Integer( TAG_COLOR ) );
    tagIds.put( "Oneup", new Integer( TAG_ONEUP ) );
    tagIds.put( "OneupLayer", new Integer( TAG_ONEUP_LAYER ) );
    tagIds.put( "Nicks", new Integer( TAG_NICKS ) );
  }

  private int tagId( String tagName ) {
    Integer id;
    if( (id = (Integer) tagIds.get( tagName )) == null ) {
      return 0;
    } else {
      return id.intValue();
    }
  }

  private static String stripControlChars( String text ) {
    // Strip all control chars below ' ' and return the rest

    StringBuffer buf = new StringBuffer( text );
    // The loop walks backwards so that a deletion never shifts characters that have not been
    // visited yet.
    for( int i = buf.length() - 1; i >= 0; i-- ) {
      if( (char) buf.charAt( i ) < ' ' ) {
        buf.deleteCharAt( i );
      } // if
    } // for

    return buf.toString();
  }

  //***********************************************************************
  //  SAX2 event handlers
  //***********************************************************************

  //************************************
  // DTDHandler interface
  //************************************

  public final void notationDecl( String name, String pubid, String sysid ) {
    return;
  }

  public final void unparsedEntityDecl(
    String name, String pubid, String sysid, String notation ) {
    return;
  }

  //************************************
  // ErrorHandler interface
  //************************************

  public final void error(SAXParseException param1)
    {
    // Not interested in errors in our interpretation of the XML

    return;
  }

  public final void fatalError(SAXParseException param1)
  {
    // Not interested in fatal errors in our interpretation of the XML

    return;
  }

  public final void warning(SAXParseException param1)
  {
    // Not interested in warnings in our interpretation of the XML

    return;
  }

  //************************************
  // ContentHandler interface
  //************************************

  public final void endElement(String str1, String str2, String str3)
  {
    // Handle end tag

    // Exit current node, except for leaf nodes

    if( currentNode == null ) {
      return;
    } // if

    switch( tagId( str3 ) ) {
      case TAG_ONEUP_LAYER:
      case TAG_ESVG:
      case TAG_LAYER:
      case TAG_TEXT:
      case TAG_TSPAN:
        // Container elements: step back to parent

        currentNode = currentNode.parent;
        break;

      // Every child of the group must be a FontStyle whose children are TextPositions. The first
      // pass finds the horizontal extent of all spans. For spans at x=10 (length 20) and x=15
      // (length 5), minX is 10 and maxX is 30, which gives baseLength values of 20 and 10. An
      // empty group leaves both at 0.
      case TAG_TEXT_GROUP:
        // Pick up boundaries for centered text elements

        double maxX = 0;
        double minX = 0;
        boolean firstTime = true;

        Enumeration le = currentNode.children.elements();
        while( le.hasMoreElements() ) {
          FontStyle f = (FontStyle) le.nextElement();
          Enumeration fe = f.children.elements();
          while( fe.hasMoreElements() ) {
            TextPosition p = (TextPosition) fe.nextElement();
            double x1 = p.position.getX();
            if( firstTime || (x1 < minX) ) {
              minX = x1;
            } // if

            double x2 = x1 + p.textLength;
            if( firstTime || (x2 > maxX) ) {
              maxX = x2;
            } // if

            firstTime = false;
          }
        }

        // Second pass: set offsets

        le = currentNode.children.elements();
        while( le.hasMoreElements() ) {
          FontStyle f = (FontStyle) le.nextElement();
          Enumeration fe = f.children.elements();
          while( fe.hasMoreElements() ) {
            TextPosition p = (TextPosition) fe.nextElement();

            p.baseLength = minX + maxX - (2 * p.position.getX());
          }

          // Pull FontElements up to parent

          currentNode.parent.addChild( f );
        }
        currentNode.parent.children.remove( currentNode );
        currentNode = currentNode.parent;
        break;

      case TAG_ONEUP:
        // Compute bounds, drop the group if it has none

        OneupGroup g = (OneupGroup) currentNode;

        g.computeBounds();

        // currentNode must step up before the empty group is removed from its parent.
        currentNode = currentNode.parent;
        if( g.bounds == null ) {
          currentNode.children.removeElement( g );
        } // if

        break;
    } // switch
  }

  public final void endDocument()
  {
    // End of document

    return;
  }

  public final void startDocument()
  {
    // Start of document

    return;
  }

  public final void characters(char[] chars, int start, int len)
  {
    // Text element

    // Exit if null string

    if( len == 0 ) {
      return;
    } // if

    // only a text span's text is kept
    if( !(currentNode instanceof TextPosition) ) {
      return;
    } // if

    if( len == 1 ) {
      // Check for control characters

      if( chars[start] < ' ' ) {
        return;
      } // if
    } // if

    String string = new String( chars, start, len );

    // Discard control characters such as CR-LF

    string = stripControlChars( string );

    currentNode.addChild( string );
  }

  public final void endPrefixMapping(String string)
  {
    return;
  }

  public final void ignorableWhitespace( char[] chars, int start, int len ) {
    return;
  }

  public final void processingInstruction(String str1, String str2)
  {
    // XML processing instruction

    return;
  }

  public final void setDocumentLocator(Locator locator)
  {
    return;
  }

  public final void skippedEntity(String string)
  {
    return;
  }

  public final void startElement(
    String string1, String string2, String string3, Attributes attributes ) {
    // Start of a tag

    try {
      // Any exception thrown while handling one element is printed and only that element is
      // skipped; parsing continues.
      int tagId = tagId( string3 );
      // While document is null, every tag except ESVG is skipped.
      if( tagId != TAG_ESVG && document == null ) {
        return;
      } // if

      switch( tagId ) {
        case TAG_ESVG:
          // Document header: read check parameters

          document.readBounds( attributes );

          // Set root note from document

          currentNode = document;
          break;

        case TAG_LAYER:
          // Start new layer block

          Layer layer = new Layer( attributes );
          // A container read before ESVG is not attached and currentNode stays null. Its later
          // children then throw and are dropped by the catch.
          if( currentNode == null ) {
            break;
          } // if

          layer.parent = currentNode;
          currentNode.addChild( layer );
          currentNode = layer;
          break;

        case TAG_COLOR:
          // Start of color declaration: register color

          Integer colorId =
            new Integer( SvgNode.getIntAttr( attributes, "color" ) );

          // Components must lie between 0 and 255, or Color throws and the color is not
          // registered.
          Color colorValue = new Color(
            SvgNode.getIntAttr( attributes, "red" ),
            SvgNode.getIntAttr( attributes, "green" ),
            SvgNode.getIntAttr( attributes, "blue" ) );

          document.colors.put( colorId, colorValue );

          // Nothing to do on 'endElement', no child nodes allowed

          break;

        case TAG_TEXT_GROUP:
          // Group for merging tspans with the same x position

          TextElement group = new TextElement();
          if( currentNode == null ) {
            break;
          } // if

          group.parent = currentNode;
          currentNode.addChild( group );
          currentNode = group;

          break;

        case TAG_TEXT:
          // Definition of text block for inserted text

          FontStyle text = new FontStyle( attributes );
          if( currentNode == null ) {
            break;
          } // if

          text.parent = currentNode;
          currentNode.addChild( text );
          currentNode = text;

          break;

        case TAG_NICKS:
          // List of coordinates for nick cuts, don't need to indulge in
          // the details

          // Construct temporary coordinate structure

          String coordinates = attributes.getValue( "d" );

          PathParser nickParser =
            new PathParser( new StringReader( coordinates ) );

          // Each nick adds two children: the cut path and then its rotation label as a text block.
          for( Shape s = nickParser.parsePath();
            s != null;
            s = nickParser.parsePath()) {
            // Parse nick cut path elements to TextLabels

            TextLabel n = new TextLabel( s, nickParser );
            currentNode.addChild( n );
            currentNode.addChild( n.toTextBlock() );
          } // for

          break;

        case TAG_TSPAN:
          // Tspan element, itself one text string

          TextPosition span = new TextPosition(
            attributes, (FontStyle) currentNode );
          if( currentNode == null ) {
            break;
          } // if

          span.parent = currentNode;
          currentNode.addChild( span );
          currentNode = span;

          break;

        case TAG_PATH:
          // Shape element: read path and style

          PathElement pathElement = new PathElement( attributes );
          // Any path whose bounding box has zero width is not added.
          if( pathElement.bounds.getWidth() == 0 ) {
            // 0 width paths are invisible!
          } else {
            currentNode.addChild( pathElement );
          } // if

          break;

        // Style and Name share one Pen per type, so either tag may come first. Each Style tag
        // overwrites color, width and style, and missing attributes reset them to 0. A color of 0
        // makes applyStyle return -1.
        case TAG_STYLE:
          // Definition of style: merge attributes

          String name = attributes.getValue( "type" );
          Object defaultStyle;
          if( (defaultStyle = document.styles.get( name )) == null ) {
            defaultStyle = new Pen();
            document.styles.put( name, defaultStyle );
          } // if

          Pen style = (Pen) defaultStyle;

          style.color = new Integer( SvgNode.getIntAttr( attributes, "color" ) );
          style.width = SvgNode.getDoubleAttr( attributes, "width" );
          style.style = SvgNode.getIntAttr( attributes, "style" );
          SvgNode.getIntAttr( attributes, "tool" );

          break;

        // This only makes sure a Pen exists for the type.
        case TAG_NAME:
          // Style name declaration: create style if missing

          name = attributes.getValue( "type" );
          if( (defaultStyle = document.styles.get( name )) == null ) {
            defaultStyle = new Pen();
            document.styles.put( name, defaultStyle );
          } // if

          style = (Pen) defaultStyle;

          attributes.getValue( "name" );

          break;

        case TAG_ONEUP:
          // Root for oneup layer list

          OneupGroup og = new OneupGroup( attributes );
          if( currentNode == null ) {
            break;
          } // if

          og.parent = currentNode;
          currentNode.addChild( og );
          currentNode = og;

          break;

        case TAG_ONEUP_LAYER:
          // Layer element, class referenced, total area etc.
          // Create class groups if they don't exist

          OneupLayer ol = new OneupLayer(
            attributes, document.layers );
          if( currentNode == null ) {
            break;
          } // if

          ol.parent = currentNode;
          currentNode.addChild( ol );
          currentNode = ol;

          break;
      } // switch
    } catch( Throwable exception ) {
      // Print for debugging purposes, then ignore element

      exception.printStackTrace();
    } // try
  }

  public final void startPrefixMapping(String string, String string1)
  {
    // XML prefix

    return;
  }

  /**
   * Every external entity resolves to empty input, so nothing is fetched.
   */
  public final InputSource resolveEntity(String string1, String string2)
  {
    // Don't resolve external DTDs or entities, we don't need them

    return new InputSource( new StringReader( "" ) );
  }

  //***********************************************************************
  //  End of class
  //***********************************************************************
}
