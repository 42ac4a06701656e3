/*
 * Parses a tag-structured server response from a Reader into public fields that describe an image,
 * its colour channels, screens, layers, barcodes, braille checks, approval state, settings and
 * collaborators, and separately loads one or two SVG files and builds the transform that places
 * them on an image region. parseResponse is the entry point: it primes a MarkupReader kept in the
 * tokenizer field and hands the children of a status element to private readers. The readers share
 * that single cursor and follow one pattern: a start tag is stepped into, dispatched by name and
 * then skipped to its end tag, while a closing tag or end of input returns control to the caller.
 * Because the cursor is cleared when parseResponse finishes, the readers only run while a Reader
 * constructor is parsing. A non-zero status value followed by a message ends parsing with a
 * MessageException. loadVectorFile is static and shares no state with the parser.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;

/**
 * Instances hold results only: the Reader constructors fill the public fields during construction,
 * and the no-argument constructor leaves each field at its initializer.
 */
public final class CollaborationResponse
{
  /**
   * Stays -1 unless a userid element appears inside status, so -1 means the response carried no
   * user.
   */
  public int userId = -1;
  public String username;

  /**
   * Set from the value child of status and checked when a later message child arrives; if no value
   * is read it stays 0 and messages are ignored.
   */
  private int statusCode;

  public String fileName;

  /**
   * Written only by readPreview from a quality element; 0 when the response has no preview
   * section.
   */
  public int quality = 0;

  public boolean canceled = false;

  public ImageView extraInfo = null;

  /**
   * Filled by readCad from the data, ddata and style children of a cad element; each stays null
   * when its tag is missing.
   */
  public String cadData = null;
  public String cadDeltaData = null;
  public String cadStyle = null;

  /**
   * -1 until an imagetype element is read inside parameters.
   */
  public int imageType = -1;
  /**
   * Receives size, resolution and the channel list from parameters; each parameters element resets
   * posX and posY to 0 and replaces channels with a new empty Vector.
   */
  public PageState imageInfo = new PageState();
  /**
   * sizex and sizey are written here and to imageInfo.sizeX/sizeY by one chained assignment, so
   * the two always agree after parsing.
   */
  public Point2D.Double imageSize = new Point2D.Double();
  /**
   * These pairs stay null until their first axis tag is read; that first tag fills both
   * coordinates, so a response giving only one axis yields a square pair such as (300, 300).
   */
  public Point2D.Double diffResolution = null;
  public Point2D.Double distance = null;
  public Point2D.Double scale = null;
  public Point2D.Double diffDistance = null;
  public Point2D.Double diffScale = null;
  /**
   * Created lazily by the first of their four min/max tags; a missing edge keeps whatever
   * DoubleRect starts with. Each parameters element sets all four back to null first.
   */
  public DoubleRect fileBounds = null;
  public DoubleRect diffBounds = null;
  public DoubleRect fileMedianBounds = null;
  public DoubleRect diffMedianBounds = null;
  /**
   * Keyed by the text of a color child (null when the screen has no color) and holding a
   * ReadoutPosition; a later screen with the same colour replaces the earlier one.
   */
  public HashMap screenMap = new HashMap();
  /**
   * Colour to Vector. barcode elements append BarcodeInfo entries, while barcodegv elements store
   * or extend lists of VerificationResult, and may store null for a colour that had no barcodes.
   */
  public HashMap barcodeMap = new HashMap();
  /**
   * Colour to Vector whose items are whole region lists, one per braille element, each either a
   * Vector of TestResult or null.
   */
  public HashMap brailleMap = new HashMap();
  /**
   * Colour to the autoboxed Double read from dotvalue; only written when both colour and value
   * were present.
   */
  public HashMap dotPercentages = new HashMap();
  /**
   * Stays null unless an autoalign element reports found as non-zero.
   */
  public Point2D.Double autoAlignOffset = null;

  /**
   * Integer id to value, filled by settingint and settingchar; these two maps always exist,
   * possibly empty.
   */
  public HashMap intSettings = new HashMap();
  public HashMap charSettings = new HashMap();

  /**
   * Unlike the settings maps these stay null until the first configchar or configint element, so
   * callers must test for null.
   */
  public HashMap charConfig = null;
  public HashMap intConfig = null;

  /**
   * Set from the annotations child of parameters; any non-zero integer counts as true.
   */
  public boolean exists = false;
  public boolean existsExt = false;
  public boolean diffExists = false;
  public boolean diffExistsExt = false;

  /**
   * These defaults hold until useroptions or approval elements override them.
   */
  public boolean annotationsEnabled = true;
  public boolean approvalOption = true;
  public boolean compareEnabled = true;
  public boolean approvalEnabled = false;
  public boolean hideApprovals = true;
  public boolean conditionalApproval = false;
  public boolean validatePassword = false;
  /**
   * KeyValueItem entries from approvaltype elements; the parser only appends, so several approval
   * sections accumulate in one list.
   */
  public Vector approvalTypes = new Vector();
  public String approvalState = null;
  public String approvalComment = null;
  public boolean isApprover = false;
  public boolean approvalMaster = false;
  /**
   * Read as a plain integer, not a flag, from requirereview.
   */
  public int requireReview = 0;

  /**
   * Set from the found child of imageview.
   */
  public boolean found = false;
  public int viewId = 0;
  /**
   * Built by ViewSettings2 directly from the shared cursor, together with viewList.
   */
  ViewSettings2 view = null;
  int page = 0;
  public String selected = null;
  public boolean modified = false;

  /**
   * Only the two-argument constructor sets this; otherwise null is what ViewSettings2 receives.
   */
  private Vector viewList = null;

  /**
   * Null until a collaborationlist element is read; each such element replaces the list with a
   * fresh one.
   */
  public Vector collaborators = null;

  /**
   * White unless samplergb is present; Color(int) keeps the low 24 bits as RGB, so 16711680
   * (0xFF0000) gives opaque red.
   */
  public Color sampleColor = Color.white;

  /**
   * Built by ImageSource from the shared cursor when an imageid element is met.
   */
  public ImageSource imageId = null;

  /**
   * Null until the first mru setting; later entries are pushed, so the last mru in the document is
   * on top.
   */
  public Stack mru = null;

  /**
   * version and flags come from the server element and are parsed with Integer.parseInt, so
   * non-numeric text aborts parsing with NumberFormatException.
   */
  public int version = 0;
  public String build = null;

  public int flags = 0;

  /**
   * Set by readChannel when a channel carries cadinfo and reported through hasCad.
   */
  private boolean cadLoaded = false;

  /** Used by readScreenSets. */
  Vector screenSets = null;

  /** Used by readLayers. */
  Vector layers = null;

  /**
   * The one cursor shared by the readers; assigned at the start of parseResponse and set to null
   * when it ends normally.
   */
  private MarkupReader tokenizer;

  /**
   * Collects size and resolution pairs of an iminfo element into a ChannelHandler; an axis with no
   * tag keeps the handler's initial value.
   */
  private ChannelHandler readDimensions() throws IOException
  {
    ChannelHandler handler = new ChannelHandler();

    for (;;)
    {
      // token type 3 is a tag, 1 is the end of input
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return handler;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("sizex"))
            handler.size.x = tokenizer.readDouble();
          else if (tag.equals("sizey"))
            handler.size.y = tokenizer.readDouble();
          else if (tag.equals("resx"))
            handler.resolution.x = tokenizer.readDouble();
          else if (tag.equals("resy"))
            handler.resolution.y = tokenizer.readDouble();

          // Runs for recognised and unknown tags alike, so the loop continues from the element's
          // end whatever the branch consumed.
          tokenizer.skipToEndTag(tag);

          break;

        // End of input returns what was gathered so far, so a truncated response gives a partial
        // handler rather than an error.
        case 1:
          return handler;
      }
      tokenizer.next();
    }
  }

  /**
   * Builds a BitmapBuffer from a cadinfo element: count becomes the height and data is hex-decoded
   * into the pixel bytes.
   */
  private BitmapBuffer readHexBlock() throws IOException
  {
    BitmapBuffer buffer = new BitmapBuffer();

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return buffer;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("size"))
            Integer.parseInt(tokenizer.readText());  // size
          else if (tag.equals("count"))
            buffer.height = Integer.parseInt(tokenizer.readText());
          else if (tag.equals("data"))
          {
            String text = tokenizer.readText();
            byte[] ascii =  text.getBytes("US-ASCII");
            int nibble = 0;
            int hi = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Digits are taken in pairs, high then low, so "4a 6F" gives the bytes 0x4A and 0x6F;
            // NUL and whitespace between digits are skipped and a '>' ends decoding, ignoring any
            // text after it.
            for (int i = 0; i < ascii.length; i++)
            {
              int c = ascii[i] & 255;
              if (c == '>')
                break;
              if (c == 0 || c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == ' ')
                continue;

              // Maps a digit to 0-15: 'A' - 10 is 55, so 'C' (67) becomes 12, and lower case works
              // the same with 'a' - 10.
              if (c >= '0' && c <= '9')
                c -= '0';
              else if (c >= 'A' && c <= 'F')
                c -= 'A' - 10;
              else if (c >= 'a' && c <= 'f')
                c -= 'a' - 10;
              else
              {
                // Any other character, such as 'g' or '-', aborts the whole response with this
                // IOException.
                throw new java.io.IOException("Illegal character in readAsciiHexData.");
              }

              // nibble alternates 0 and 1; with hi = 4 and then c = 10 the byte written is (4 <<
              // 4) + 10 = 74, which is 0x4A.
              if (nibble == 0)
                hi = c;
              else
                bos.write((hi << 4) + c);
              nibble = (nibble == 0) ? 1 : 0;
            }

            // odd number of digits: the last high nibble is still pending
            if (nibble != 0)
              bos.write(hi << 4);

            // pixels is only replaced when a data element exists; the buffer is returned even
            // without one.
            buffer.pixels = bos.toByteArray();
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return buffer;
      }
      tokenizer.next();
    }
  }

  /**
   * Builds a ColorChannel from its child tags; it starts from the constructor values, so unnamed
   * or colourless channels keep those.
   */
  private ColorChannel readChannel() throws IOException
  {
    ColorChannel channel = new ColorChannel(null, 0, false, 0);

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return channel;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("name"))
            channel.defaultName = tokenizer.readText();
          else if (tag.equals("rgb"))
            channel.defaultColor = new Color(tokenizer.readInt());
          else if (tag.equals("opaque"))
            channel.defaultOpaque = tokenizer.readInt() != 0;
          else if (tag.equals("dmode"))
            channel.kind = tokenizer.readInt();
          else if (tag.equals("valid"))
            channel.status = tokenizer.readInt();
          else if (tag.equals("file"))
            channel.filePath = tokenizer.readText();
          else if (tag.equals("cadinfo"))
          {
            // readHexBlock always returns a new BitmapBuffer, so any cadinfo element sets
            // cadLoaded, even one with no data child.
            channel.owner = readHexBlock();
            if (channel.owner != null)
              cadLoaded = true;
          }
          else if (tag.equals("iminfo"))
            channel.handler = readDimensions();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return channel;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads a name and a packed RGB value into a NamedColor; missing tags keep the constructor
   * values.
   */
  private NamedColor readNamedColor() throws IOException
  {
    NamedColor color = new NamedColor(null, 0);

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return color;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("name"))
            color.name = tokenizer.readText();
          else if (tag.equals("rgb"))
            color.color = new Color(tokenizer.readInt());

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return color;
      }
      tokenizer.next();
    }
  }

  /**
   * Appends one NamedColor per screenset child in document order; other children are passed over.
   */
  private void readScreenSets(Vector screenSets) throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("screenset"))
          {
            NamedColor color = new NamedColor(null, 0);
            // The inner loop reads name and rgb like readNamedColor; breaking on the closing tag
            // leaves the cursor on it, so skipToEndTag(tag) below still sees the screenset end.
            screenSetLoop:
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    break screenSetLoop;
                  }
                  else
                  {
                    String tag2 = tokenizer.tagName;
                    tokenizer.next();

                    if (tag2.equals("name"))
                      color.name = tokenizer.readText();
                    else if (tag2.equals("rgb"))
                      color.color = new Color(tokenizer.readInt());

                    tokenizer.skipToEndTag(tag2);
                  }
                  break;

                case 1:
                  break screenSetLoop;
              }
              tokenizer.next();
            }

            // A set without a name gets a formatted default carrying its position: after two sets,
            // an unnamed third gets 3 as the argument.
            if (color.name.isEmpty())
            {
              color.name = Messages.format("ViewXScreenSetsDefaultName",
                  new Object[] { Integer.valueOf(screenSets.size() + 1) });
            }
            screenSets.add(color);
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads one LayerItem: name, psttype, pstgroup, print, id, parent and order map to name,
   * tooltip, description, enabled, iconName, altText and index.
   */
  private LayerItem readLayer() throws IOException
  {
    LayerItem layer = new LayerItem(null, null, null);

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return layer;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("name"))
            layer.name = tokenizer.readText();
          else if (tag.equals("psttype"))
            layer.tooltip = LayerItem.lookupLabel(tokenizer.readText());
          else if (tag.equals("pstgroup"))
            layer.description = LayerItem.lookupLabel(tokenizer.readText());
          else if (tag.equals("print"))
            layer.enabled = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("id"))
            layer.iconName = tokenizer.readText();
          else if (tag.equals("parent"))
            layer.altText = tokenizer.readText();
          else if (tag.equals("order"))
            layer.index = Integer.parseInt(tokenizer.readText());

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return layer;
      }
      tokenizer.next();
    }
  }

  /**
   * Appends one LayerItem per layer child in document order, using the same field mapping as
   * readLayer.
   */
  private void readLayers(Vector layers) throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("layer"))
          {
            LayerItem item = new LayerItem(null, null, null);
            layerLoop:
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    break layerLoop;
                  }
                  else
                  {
                    String tag2 = tokenizer.tagName;
                    tokenizer.next();

                    if (tag2.equals("name"))
                      item.name = tokenizer.readText();
                    else if (tag2.equals("psttype"))
                      item.tooltip = LayerItem.lookupLabel(tokenizer.readText());
                    else if (tag2.equals("pstgroup"))
                      item.description = LayerItem.lookupLabel(tokenizer.readText());
                    else if (tag2.equals("print"))
                      item.enabled = Integer.parseInt(tokenizer.readText()) != 0;
                    else if (tag2.equals("id"))
                      item.iconName = tokenizer.readText();
                    else if (tag2.equals("parent"))
                      item.altText = tokenizer.readText();
                    else if (tag2.equals("order"))
                      item.index = Integer.parseInt(tokenizer.readText());

                    tokenizer.skipToEndTag(tag2);
                  }
                  break;

                case 1:
                  break layerLoop;
              }
              tokenizer.next();
            }

            // The item is added once its closing tag or end of input is reached, even if no child
            // was recognised.
            layers.add(item);
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads the four annotation flags of parameters; any non-zero integer is true and tags that are
   * absent leave the fields as they were.
   */
  private void readAnnotationFlags() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("exists"))
            exists = Integer.parseInt(tokenizer.readText()) != 0;
          if (tag.equals("existsext"))
            existsExt = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("diffexists"))
            diffExists = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("diffexistsext"))
            diffExistsExt = Integer.parseInt(tokenizer.readText()) != 0;

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads one parameters element; it resets per-image state and then dispatches on the same tags
   * as the parameters branch inside parseResponse.
   */
  private void readParameters() throws IOException
  {
    // Clears per-image state first so values from an earlier parameters element do not survive;
    // scale, diffScale and diffResolution are not reset and keep earlier values.
    imageInfo.posX = 0.0;
    imageInfo.posY = 0.0;
    imageInfo.channels = new Vector();
    screenSets = new Vector();
    layers = new Vector();
    diffBounds = null;
    fileBounds = null;
    diffMedianBounds = null;
    fileMedianBounds = null;
    diffDistance = null;
    distance = null;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("imagetype"))
            imageType = tokenizer.readInt();
          else if (tag.equals("sizex"))
            imageSize.x = imageInfo.sizeX = tokenizer.readDouble();
          else if (tag.equals("sizey"))
            imageSize.y = imageInfo.sizeY = tokenizer.readDouble();
          else if (tag.equals("resolutionx"))
            imageInfo.resX = tokenizer.readDouble();
          else if (tag.equals("resolutiony"))
            imageInfo.resY = tokenizer.readDouble();
          else if (tag.equals("diffresx"))
          {
            // The first axis seen fills both coordinates: diffresx 300 alone gives (300, 300), and
            // a later diffresy 150 turns it into (300, 150); with both tags present the result is
            // the same in either order.
            double diffResX = tokenizer.readDouble();
            if (diffResolution == null)
              diffResolution = new Point2D.Double(diffResX, diffResX);
            else
              diffResolution.x = diffResX;
          }
          else if (tag.equals("diffresy"))
          {
            double diffResY = tokenizer.readDouble();
            if (diffResolution == null)
              diffResolution = new Point2D.Double(diffResY, diffResY);
            else
              diffResolution.y = diffResY;
          }
          else if (tag.equals("distx"))
          {
            double distX = tokenizer.readDouble();
            if (distance == null)
              distance = new Point2D.Double(distX, distX);
            else
              distance.x = distX;
          }
          else if (tag.equals("disty"))
          {
            double distY = tokenizer.readDouble();
            if (distance == null)
              distance = new Point2D.Double(distY, distY);
            else
              distance.y = distY;
          }
          else if (tag.equals("scalex"))
          {
            double scaleX = tokenizer.readDouble();
            if (scale == null)
              scale = new Point2D.Double(scaleX, scaleX);
            else
              scale.x = scaleX;
          }
          else if (tag.equals("scaley"))
          {
            double scaleY = tokenizer.readDouble();
            if (scale == null)
              scale = new Point2D.Double(scaleY, scaleY);
            else
              scale.y = scaleY;
          }
          else if (tag.equals("diffdistx"))
          {
            double distX = tokenizer.readDouble();
            if (diffDistance == null)
              diffDistance = new Point2D.Double(distX, distX);
            else
              diffDistance.x = distX;
          }
          else if (tag.equals("diffdisty"))
          {
            double distY = tokenizer.readDouble();
            if (diffDistance == null)
              diffDistance = new Point2D.Double(distY, distY);
            else
              diffDistance.y = distY;
          }
          else if (tag.equals("diffscalex"))
          {
            double scaleX = tokenizer.readDouble();
            if (diffScale == null)
              diffScale = new Point2D.Double(scaleX, scaleX);
            else
              diffScale.x = scaleX;
          }
          else if (tag.equals("diffscaley"))
          {
            double scaleY = tokenizer.readDouble();
            if (diffScale == null)
              diffScale = new Point2D.Double(scaleY, scaleY);
            else
              diffScale.y = scaleY;
          }
          else if (tag.equals("fileminx"))
          {
            // Bounds are created on their first edge tag; a response giving only fileminx and
            // filemaxx still yields a fileBounds whose y edges keep DoubleRect's initial values.
            if (fileBounds == null)
              fileBounds = new DoubleRect();
            fileBounds.min.x = tokenizer.readDouble();
          }
          else if (tag.equals("filemaxx"))
          {
            if (fileBounds == null)
              fileBounds = new DoubleRect();
            fileBounds.max.x = tokenizer.readDouble();
          }
          else if (tag.equals("fileminy"))
          {
            if (fileBounds == null)
              fileBounds = new DoubleRect();
            fileBounds.min.y = tokenizer.readDouble();
          }
          else if (tag.equals("filemaxy"))
          {
            if (fileBounds == null)
              fileBounds = new DoubleRect();
            fileBounds.max.y = tokenizer.readDouble();
          }
          else if (tag.equals("filemedminx"))
          {
            if (fileMedianBounds == null)
              fileMedianBounds = new DoubleRect();
            fileMedianBounds.min.x = tokenizer.readDouble();
          }
          else if (tag.equals("filemedmaxx"))
          {
            if (fileMedianBounds == null)
              fileMedianBounds = new DoubleRect();
            fileMedianBounds.max.x = tokenizer.readDouble();
          }
          else if (tag.equals("filemedminy"))
          {
            if (fileMedianBounds == null)
              fileMedianBounds = new DoubleRect();
            fileMedianBounds.min.y = tokenizer.readDouble();
          }
          else if (tag.equals("filemedmaxy"))
          {
            if (fileMedianBounds == null)
              fileMedianBounds = new DoubleRect();
            fileMedianBounds.max.y = tokenizer.readDouble();
          }
          else if (tag.equals("diffminx"))
          {
            if (diffBounds == null)
              diffBounds = new DoubleRect();
            diffBounds.min.x = tokenizer.readDouble();
          }
          else if (tag.equals("diffmaxx"))
          {
            if (diffBounds == null)
              diffBounds = new DoubleRect();
            diffBounds.max.x = tokenizer.readDouble();
          }
          else if (tag.equals("diffminy"))
          {
            if (diffBounds == null)
              diffBounds = new DoubleRect();
            diffBounds.min.y = tokenizer.readDouble();
          }
          else if (tag.equals("diffmaxy"))
          {
            if (diffBounds == null)
              diffBounds = new DoubleRect();
            diffBounds.max.y = tokenizer.readDouble();
          }
          else if (tag.equals("diffmedminx"))
          {
            if (diffMedianBounds == null)
              diffMedianBounds = new DoubleRect();
            diffMedianBounds.min.x = tokenizer.readDouble();
          }
          else if (tag.equals("diffmedmaxx"))
          {
            if (diffMedianBounds == null)
              diffMedianBounds = new DoubleRect();
            diffMedianBounds.max.x = tokenizer.readDouble();
          }
          else if (tag.equals("diffmedminy"))
          {
            if (diffMedianBounds == null)
              diffMedianBounds = new DoubleRect();
            diffMedianBounds.min.y = tokenizer.readDouble();
          }
          else if (tag.equals("diffmedmaxy"))
          {
            if (diffMedianBounds == null)
              diffMedianBounds = new DoubleRect();
            diffMedianBounds.max.y = tokenizer.readDouble();
          }
          else if (tag.equals("channel"))
            imageInfo.channels.add(readChannel());
          else if (tag.equals("screensets"))
            readScreenSets(screenSets);
          else if (tag.equals("layers"))
            readLayers(layers);
          else if (tag.equals("annotations"))
            readAnnotationFlags();
          else if (tag.equals("cad"))
            readCad();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads one screen: found, angle and ruling go to active, x and y of a ReadoutPosition, stored
   * under its colour at the closing tag; at end of input nothing is stored.
   */
  private void readScreenInfo() throws IOException
  {
    ReadoutPosition readout = new ReadoutPosition();
    String color = null;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
          {
            // The key is null when no color child was read, and a second screen of the same colour
            // overwrites the first.
            screenMap.put(color, readout);
            return;
          }
          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("found"))
            readout.active = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("angle"))
            readout.x = tokenizer.readDouble();
          else if (tag.equals("ruling"))
            readout.y = tokenizer.readDouble();
          else if (tag.equals("color"))
            color = tokenizer.readText();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads one barcode into a BarcodeInfo and appends it to the list kept for its colour; at end of
   * input the entry is dropped.
   */
  private void readBarcode() throws IOException
  {
    BarcodeInfo info = new BarcodeInfo();
    String color = null;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
          {
            Vector list;
            // The first barcode of a colour creates a Vector of capacity 1; later ones of that
            // colour append to it.
            if ((list = (Vector)barcodeMap.get(color)) == null)
            {
              list = new Vector(1);
              barcodeMap.put(color, list);
            }
            list.add(info);

            return;
          }
          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("codetype"))
            info.codeType = tokenizer.readText();
          else if (tag.equals("codevalue"))
            info.codeValue = tokenizer.readText();
          else if (tag.equals("magnification"))
            info.magnification = tokenizer.readDouble();
          else if (tag.equals("reduction"))
            info.reduction = tokenizer.readDouble();
          else if (tag.equals("color"))
            color = tokenizer.readText();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Builds a VerificationResult for one barcode, with type and status supplied by the caller, and
   * appends it to list at the element's closing tag.
   */
  private void readDecodeInfo(Vector list, String cls, String type, String status) throws java.io.IOException
  {
    VerificationResult vr = new VerificationResult();
    vr.codeType = type;
    vr.status = status;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          // A token that is both closing and an empty tag is handled as a child rather than as the
          // end, and for it the cursor is not advanced before the value is read.
          if (tokenizer.isClosing && !tokenizer.isEmptyTag)
          {
            list.add(vr);
            return;
          }

          String tag = tokenizer.tagName;

          if (!tokenizer.isEmptyTag)
            tokenizer.next();

          if (tag.equals("decoded"))
            vr.codeValue = tokenizer.readText();
          else if (tag.equals("decoded_reverse_dir"))
            vr.secondValue = tokenizer.readText();
          else if (tag.equals("magnification"))
          {
            double mag = tokenizer.readDouble();
            // A reading within 0.1 of 999 leaves hasMagnification false; any other value, e.g.
            // 105, sets it and stores 105 / 100 = 1.05.
            if (Math.abs(mag - 999.0) > 0.1)
            {
              vr.hasMagnification = true;
              vr.magnification = mag / 100.0;
            }
          }
          else if (tag.equals("bwr"))
          {
            double bwr = tokenizer.readDouble();
            // bwr follows the same 999 rule but is stored as read, without scaling.
            if (Math.abs(bwr - 999.0) > 0.1)
            {
              vr.hasBwr = true;
              vr.reduction = bwr;
            }
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads barcode children of a barcodes element into VerificationResults appended to list; Status
   * defaults to "OK" and Type to "Unknown" when the attributes are missing.
   */
  private void readBarcodes(Vector list, String cls) throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          // Attributes are taken before next() moves the cursor off the start tag that carries
          // them.
          SimpleAttributeSet attrs = tokenizer.readAttributes();
          tokenizer.next();

          if (tag.equals("barcode"))
          {
            String status = "OK";
            if (attrs.getAttribute("Status") != null)
              status = (String)attrs.getAttribute("Status");

            String type = "Unknown";
            if (attrs.getAttribute("Type") != null)
              type = (String)attrs.getAttribute("Type");

            String fstatus = status;
            String ftype = type;
            Vector flist = list;

            VerificationResult vr = new VerificationResult();
            vr.codeType = ftype;
            vr.status = fstatus;

            boolean doReturn = false;

            // Same child handling as readDecodeInfo; doReturn carries the exit out of the switch
            // once the result is appended or input ends.
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing && !tokenizer.isEmptyTag)
                  {
                    // The result is appended only at the barcode's own closing tag, so end of
                    // input drops it.
                    flist.add(vr);
                    doReturn = true;
                    break;
                  }

                  String tag2 = tokenizer.tagName;

                  if (!tokenizer.isEmptyTag)
                    tokenizer.next();

                  if (tag2.equals("decoded"))
                    vr.codeValue = tokenizer.readText();
                  else if (tag2.equals("decoded_reverse_dir"))
                    vr.secondValue = tokenizer.readText();
                  else if (tag2.equals("magnification"))
                  {
                    double mag = tokenizer.readDouble();
                    if (Math.abs(mag - 999.0) > 0.1)
                    {
                      vr.hasMagnification = true;
                      vr.magnification = mag / 100.0;
                    }
                  }
                  else if (tag2.equals("bwr"))
                  {
                    double bwr = tokenizer.readDouble();
                    if (Math.abs(bwr - 999.0) > 0.1)
                    {
                      vr.hasBwr = true;
                      vr.reduction = bwr;
                    }
                  }

                  tokenizer.skipToEndTag(tag2);

                  break;

                case 1:

                  doReturn = true;
                  break;
              }

              // A break inside the switch only leaves the switch; this test is what ends the inner
              // for loop.
              if (doReturn)
              {
                doReturn = true;
                break;
              }

              tokenizer.next();
            }
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Returns null when there is no barcodes child; otherwise the results of every barcodes child
   * are concatenated into one list.
   */
  private Vector readBarcodeList() throws IOException
  {
    Vector list = null;
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
        {
          if (tokenizer.isClosing)
            return list;

          String tag = tokenizer.tagName;
          SimpleAttributeSet attrs = tokenizer.readAttributes();
          tokenizer.next();

          if (tag.equals("barcodes"))
          {
            if (list == null)
              list = new Vector();

            String cls = "Unknown";
            if (attrs.getAttribute("Class") != null)
              cls = (String)attrs.getAttribute("Class");

            readBarcodes(list, cls);
          }

          tokenizer.skipToEndTag(tag);
        }
        break;
        case 1:
          return list;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads a barcodegv element: results from barcodes elements inside xml are collected, and at the
   * closing tag they are merged into barcodeMap under the element's colour.
   */
  private void readBarcodeGv() throws IOException
  {
    String color = null;
    Vector list = null;
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
        {
          if (tokenizer.isClosing)
          {
            Vector existing;
            // With no entry for the colour the list is stored as is, null included; with an entry,
            // a non-null list is appended, so two barcodegv elements for one colour with 2 and 3
            // results give one Vector of 5.
            if ((existing = (Vector)barcodeMap.get(color)) == null)
            {
              barcodeMap.put(color, list);
              return;
            }
            if (list != null)
              existing.addAll(list);
            return;
          }

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("xml"))
          {
            Vector result = null;
            xmlLoop:
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                {
                  if (tokenizer.isClosing)
                    break xmlLoop;

                  String tag2 = tokenizer.tagName;
                  SimpleAttributeSet attrs = tokenizer.readAttributes();
                  tokenizer.next();

                  if (tag2.equals("barcodes"))
                  {
                    if (result == null)
                      result = new Vector();

                    String cls = "Unknown";
                    if (attrs.getAttribute("Class") != null)
                      cls = (String)attrs.getAttribute("Class");

                    readBarcodes(result, cls);
                  }

                  tokenizer.skipToEndTag(tag2);
                }
                break;
                case 1:
                  break xmlLoop;
              }
              tokenizer.next();
            }
            // A second xml child replaces the results of the first within the same barcodegv.
            list = result;
          }
          else if (tag.equals("color"))
            color = tokenizer.readText();

          tokenizer.skipToEndTag(tag);
        }
        break;
        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Builds one TestResult with the given status and appends it at the closing tag; each line child
   * is converted by TestResult.toCamelCase.
   */
  private void readBrailleCode(Vector list, String status) throws IOException
  {
    TestResult testResult = new TestResult();
    testResult.result = status;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
          {
            list.add(testResult);
            return;
          }

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("line"))
          {
            // entries stays null for a result with no line children, so readers of TestResult must
            // expect null.
            if (testResult.entries == null)
              testResult.entries = new Vector();
            testResult.entries.add(TestResult.toCamelCase(tokenizer.readText()));
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Turns braille children into TestResults appended to list, with Status defaulting to "Unknown".
   */
  private void readBrailleEntries(Vector list) throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          SimpleAttributeSet attrs = tokenizer.readAttributes();
          tokenizer.next();

          if (tag.equals("braille"))
          {
            String status = "Unknown";
            if (attrs.getAttribute("Status") != null)
              status = (String)attrs.getAttribute("Status");

            String fstatus = status;
            Vector flist = list;

            TestResult testResult = new TestResult();
            testResult.result = fstatus;

            boolean doReturn = false;

            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    // Appended only at the braille element's closing tag; end of input drops the
                    // partly read result.
                    flist.add(testResult);
                    doReturn = true;
                    break;
                  }

                  String tag2 = tokenizer.tagName;
                  tokenizer.next();

                  if (tag2.equals("line"))
                  {
                    if (testResult.entries == null)
                      testResult.entries = new Vector();
                    testResult.entries.add(TestResult.toCamelCase(tokenizer.readText()));
                  }

                  tokenizer.skipToEndTag(tag2);

                  break;

                case 1:
                  doReturn = true;
                  break;
              }

              if (doReturn)
              {
                doReturn = true;
                break;
              }
              tokenizer.next();
            }
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Returns null when no regions child exists; several regions children all feed one list.
   */
  private Vector readRegions() throws IOException
  {
    Vector list = null;
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
        {
          if (tokenizer.isClosing)
            return list;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("regions"))
          {
            if (list == null)
              list = new Vector();
            readBrailleEntries(list);
          }

          tokenizer.skipToEndTag(tag);
        }
        break;
        case 1:
          return list;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads one braille element; at its closing tag the region list from xml is added as a single
   * item to the colour's Vector in brailleMap.
   */
  private void readBraille() throws IOException
  {
    String color = null;
    Vector list = null;
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
        {
          if (tokenizer.isClosing)
          {
            Vector existing;
            if ((existing = (Vector)brailleMap.get(color)) == null)
            {
              existing = new Vector(1);
              brailleMap.put(color, existing);
            }
            // The item may be null when xml was missing or held no regions, so brailleMap lists
            // can contain nulls.
            existing.add(list);
            return;
          }

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("xml"))
            list = readRegions();
          else if (tag.equals("color"))
            color = tokenizer.readText();

          tokenizer.skipToEndTag(tag);
        }
        break;
        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads an autoalign element; autoAlignOffset only changes when found is non-zero.
   */
  private void readAutoAlign() throws IOException
  {
    Point2D.Double offset = new Point2D.Double(0.0, 0.0);

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("found"))
          {
            // The field receives this same Point2D object, so dx or dy tags after found still
            // reach it; order of the children does not matter.
            if (tokenizer.readInt() != 0)
              autoAlignOffset = offset;
          }
          else if (tag.equals("dx"))
            offset.x = tokenizer.readDouble();
          else if (tag.equals("dy"))
            offset.y = tokenizer.readDouble();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads a dotpercentage element and records its value under its colour.
   */
  private void readDotPercentage() throws IOException
  {
    double dotValue = -1.0;
    String color = null;

    dotLoop:
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            break dotLoop;
          else
          {
            String tag = tokenizer.tagName;
            tokenizer.next();

            if (tag.equals("dotvalue"))
              dotValue = tokenizer.readDouble();
            else if (tag.equals("color"))
              color = tokenizer.readText();

            tokenizer.skipToEndTag(tag);
          }
          break;
        case 1:
          break dotLoop;
      }
      tokenizer.next();
    }

    // -1.0 marks a value that was never read, so a dotvalue of exactly -1.0 is not stored either;
    // the double is autoboxed to Double.
    if (dotValue != -1.0 && color != null)
      dotPercentages.put(color, dotValue);
  }

  /**
   * Dispatches the children of info: screen and barcode are read inline in the same way as
   * readScreenInfo and readBarcode, the rest by dedicated readers.
   */
  private void readInfo() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("screen"))
          {
            ReadoutPosition readout = new ReadoutPosition();
            String color = null;

            screenLoop:
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    // As in readScreenInfo, a null colour is a valid key and a repeated colour
                    // replaces the earlier readout.
                    screenMap.put(color, readout);
                    break screenLoop;
                  }
                  else
                  {
                    String tag2 = tokenizer.tagName;
                    tokenizer.next();

                    if (tag2.equals("found"))
                      readout.active = Integer.parseInt(tokenizer.readText()) != 0;
                    else if (tag2.equals("angle"))
                      readout.x = tokenizer.readDouble();
                    else if (tag2.equals("ruling"))
                      readout.y = tokenizer.readDouble();
                    else if (tag2.equals("color"))
                      color = tokenizer.readText();

                    tokenizer.skipToEndTag(tag2);
                  }
                  break;
                case 1:
                  break screenLoop;
              }
              tokenizer.next();
            }
          }
          else if (tag.equals("barcode"))
          {
            BarcodeInfo info = new BarcodeInfo();
            String color2 = null;

            barcodeLoop:
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    Vector list2;
                    if ((list2 = (Vector)barcodeMap.get(color2)) == null)
                    {
                      list2 = new Vector(1);
                      barcodeMap.put(color2, list2);
                    }
                    // The entry is appended only at the barcode's closing tag; end of input leaves
                    // it out.
                    list2.add(info);
                    break barcodeLoop;
                  }
                  else
                  {
                    String tag3 = tokenizer.tagName;
                    tokenizer.next();

                    if (tag3.equals("codetype"))
                      info.codeType = tokenizer.readText();
                    else if (tag3.equals("codevalue"))
                      info.codeValue = tokenizer.readText();
                    else if (tag3.equals("magnification"))
                      info.magnification = tokenizer.readDouble();
                    else if (tag3.equals("reduction"))
                      info.reduction = tokenizer.readDouble();
                    else if (tag3.equals("color"))
                      color2 = tokenizer.readText();

                    tokenizer.skipToEndTag(tag3);
                  }
                  break;
                case 1:
                  break barcodeLoop;
              }
              tokenizer.next();
            }
          }
          else if (tag.equals("barcodegv"))
            readBarcodeGv();
          else if (tag.equals("braille"))
            readBraille();
          else if (tag.equals("dotpercentage"))
            readDotPercentage();
          else if (tag.equals("samplergb"))
            sampleColor = new Color(tokenizer.readInt());
          else if (tag.equals("autoalign"))
            readAutoAlign();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads version, build and flags from the server element.
   */
  private void readServer() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("version"))
            version = Integer.parseInt(tokenizer.readText());
          else if (tag.equals("build"))
            build = tokenizer.readText();
          else if (tag.equals("flags"))
            flags = Integer.parseInt(tokenizer.readText());

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads the preview section: file name, integer quality and a non-zero canceled flag.
   */
  private void readPreview() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("file"))
            fileName = tokenizer.readText();
          else if (tag.equals("quality"))
            quality = Integer.parseInt(tokenizer.readText());
          else if (tag.equals("canceled"))
            canceled = Integer.parseInt(tokenizer.readText()) != 0;

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads the three user options; any non-zero integer enables, and non-numeric text throws
   * NumberFormatException.
   */
  private void readUserOptions() throws java.io.IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("annotation"))
            annotationsEnabled = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("approval"))
            approvalOption = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("compare"))
            compareEnabled = Integer.parseInt(tokenizer.readText()) != 0;

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads the approval section: approvaltypes is handled inline in the same way as
   * readApprovalTypes, the remaining children set the approval fields.
   */
  private void readApproval() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("approvaltypes"))
          {
            boolean doReturn = false;
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    doReturn = true;
                    break;
                  }

                  String tag2 = tokenizer.tagName;
                  tokenizer.next();

                  if (tag2.equals("approvaltype"))
                  {
                    String id = null;
                    String name = null;
                    approvalTypeLoop:
                    for (;;)
                    {
                      switch (tokenizer.tokenType)
                      {
                        case 3:
                        {
                          if (tokenizer.isClosing)
                          {
                            // Only a pair with both id and name is kept; ids are not checked for
                            // duplicates, so a repeated approvaltype adds a second item.
                            if (id != null && name != null)
                              approvalTypes.add(new KeyValueItem(id, name));

                            break approvalTypeLoop;
                          }

                          String tag3 = tokenizer.tagName;
                          tokenizer.next();

                          if (tag3.equals("approvalid"))
                            id = tokenizer.readText();
                          else if (tag3.equals("approvalname"))
                            name = tokenizer.readText();

                          tokenizer.skipToEndTag(tag3);
                        }
                        break;
                        case 1:
                          break approvalTypeLoop;
                      }
                      tokenizer.next();
                    }
                  }

                  tokenizer.skipToEndTag(tag2);

                  break;

                case 1:
                  doReturn = true;
              }

              // Carries the exit out of the switch so the approvaltypes loop stops at its closing
              // tag or at end of input.
              if (doReturn)
                break;
              tokenizer.next();
            }
          }
          else if (tag.equals("enabled"))
            approvalEnabled = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("hide"))
            hideApprovals = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("useconditionalapproval"))
            conditionalApproval = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("validatepassword"))
            validatePassword = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("approvalstate"))
            approvalState = tokenizer.readText();
          else if (tag.equals("approvalcomment"))
            approvalComment = tokenizer.readText();
          else if (tag.equals("approvalmaster"))
            approvalMaster = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("approver"))
            isApprover = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("requirereview"))
            requireReview = Integer.parseInt(tokenizer.readText());

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Appends one KeyValueItem per complete approvaltype child through readApprovalType.
   */
  private void readApprovalTypes() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("approvaltype"))
            readApprovalType();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Adds the id and name pair to approvalTypes at the closing tag, but only when both were read.
   */
  private void readApprovalType() throws IOException
  {
    String id = null;
    String name = null;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
          {
            if (id != null && name != null)
              approvalTypes.add(new KeyValueItem(id, name));

            return;
          }

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("approvalid"))
            id = tokenizer.readText();
          else if (tag.equals("approvalname"))
            name = tokenizer.readText();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads x and y children; a missing coordinate keeps 0.0 from the Point2D.Double constructor.
   */
  private Point2D.Double readPoint() throws IOException
  {
    Point2D.Double point = new Point2D.Double();

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return point;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("x"))
            point.x = tokenizer.readDouble();
          else if (tag.equals("y"))
            point.y = tokenizer.readDouble();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return point;
      }
      tokenizer.next();
    }
  }

  /**
   * Accepts both a point wrapper and bare x and y at the current level; the wrapper is only
   * entered when the cursor is on a tag named point.
   */
  private Point2D.Double readOptionalPoint() throws IOException
  {
    if (tokenizer.tokenType == 3)
    {
      String tag = tokenizer.tagName;
      if (tag.equals("point"))
      {
        tokenizer.next();
        Point2D.Double point = readPoint();
        tokenizer.skipToEndTag(tag);

        return point;
      }
    }

    return readPoint();
  }

  /**
   * Reads the data, ddata and style children of cad as raw text into the cad fields.
   */
  private void readCad() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("data"))
            cadData = tokenizer.readText();
          if (tag.equals("ddata"))
            cadDeltaData = tokenizer.readText();
          else if (tag.equals("style"))
            cadStyle = tokenizer.readText();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Stores one id and Integer pair in map at the closing tag; id -1 counts as missing, so id 7
   * with value 40 gives 7 to 40, and a repeated id overwrites the earlier value.
   */
  private void readIntSetting(HashMap map) throws IOException
  {
    int id = -1;
    Integer value = null;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
          {
            if (id != -1 && value != null)
              map.put(id, value);

            return;
          }

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("id"))
            id = tokenizer.readInt();
          else if (tag.equals("value"))
            value = new Integer(tokenizer.readInt());

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Same rules as readIntSetting but the value is kept as text.
   */
  private void readCharSetting(HashMap map) throws IOException
  {
    int id = -1;
    String value = null;

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
          {
            if (id != -1 && value != null)
              map.put(id, value);

            return;
          }

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("id"))
            id = tokenizer.readInt();
          else if (tag.equals("value"))
            value = tokenizer.readText();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Routes settings children: settingchar and settingint fill the always-present maps, configchar
   * and configint create their maps on first use, and mru builds an ImageSource.
   */
  private void readSettings() throws IOException, URISyntaxException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("settingchar"))
            readCharSetting(charSettings);
          else if (tag.equals("settingint"))
            readIntSetting(intSettings);
          else if (tag.equals("configchar"))
          {
            if (charConfig == null)
              charConfig = new HashMap();
            readCharSetting(charConfig);
          }
          else if (tag.equals("configint"))
          {
            if (intConfig == null)
              intConfig = new HashMap();
            readIntSetting(intConfig);
          }
          else if (tag.equals("mru"))
          {
            if (mru == null)
              mru = new Stack();
            // ImageSource is handed the shared cursor positioned inside the mru element; pushing
            // keeps document order, so peek returns the last mru.
            mru.push(new ImageSource(tokenizer));
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads the modified flag and the selected text of an annotation element.
   */
  private void readAnnotationState() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("modified"))
            modified = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("selected"))
            selected = tokenizer.readText();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads page, view and annotation children of a parameters element within imageview.
   */
  private void readImageViewParameters() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("page"))
            page = Integer.parseInt(tokenizer.readText());
          else if (tag.equals("view"))
            view = new ViewSettings2(viewList, tokenizer);
          else if (tag.equals("annotation"))
            readAnnotationState();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads imageview: found, id and a parameters block handled inline in the same way as
   * readImageViewParameters and readAnnotationState.
   */
  private void readImageView() throws IOException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("found"))
            found = Integer.parseInt(tokenizer.readText()) != 0;
          else if (tag.equals("parameters"))
          {
            boolean doReturn = false;
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    doReturn = true;
                    break;
                  }

                  String tag2 = tokenizer.tagName;
                  tokenizer.next();

                  if (tag2.equals("page"))
                    page = Integer.parseInt(tokenizer.readText());
                  else if (tag2.equals("view"))
                    view = new ViewSettings2(viewList, tokenizer);
                  else if (tag2.equals("annotation"))
                  {
                    // Nested annotation state: modified and selected are read until the
                    // annotation's closing tag or end of input.
                    boolean doReturn2 = false;
                    for (;;)
                    {
                      switch (tokenizer.tokenType)
                      {
                        case 3:
                          if (tokenizer.isClosing)
                          {
                            doReturn2 = true;
                            break;
                          }

                          String tag3 = tokenizer.tagName;
                          tokenizer.next();

                          if (tag3.equals("modified"))
                            modified = Integer.parseInt(tokenizer.readText()) != 0;
                          else if (tag3.equals("selected"))
                            selected = tokenizer.readText();

                          tokenizer.skipToEndTag(tag3);

                          break;

                        case 1:
                          doReturn2 = true;
                      }

                      if (doReturn2)
                        break;

                      tokenizer.next();
                    }
                  }

                  tokenizer.skipToEndTag(tag2);

                  break;

                case 1:
                  doReturn = true;
              }

              // Leaves the parameters loop once doReturn was set by its closing tag or by end of
              // input.
              if (doReturn)
                break;
              tokenizer.next();
            }
          }
          else if (tag.equals("id"))
            viewId = Integer.parseInt(tokenizer.readText());

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Reads one collaboration; it needs collaborators to be non-null, which readCollaborators
   * ensures before calling.
   */
  private void readCollaborator() throws IOException
  {
    Collaborator collab = new Collaborator();

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("id"))
          {
            collab.id = Integer.parseInt(tokenizer.readText());
            // The entry joins the list when its id is read, so a collaboration without id is never
            // listed, and fields read after id still land in the listed object.
            collaborators.add(collab);
          }
          else if (tag.equals("username"))
            collab.username = tokenizer.readText();
          else if (tag.equals("createddate"))
            collab.createdDate = tokenizer.readText();
          else if (tag.equals("modifieddate"))
          {
            String modifiedDate = tokenizer.readText();
          }

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Replaces collaborators with an empty Vector growing by one, then reads each collaboration
   * child.
   */
  private void readCollaborators() throws IOException
  {
    collaborators = new Vector(1, 1);

    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("collaboration"))
            readCollaborator();

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  /**
   * Handles status children as parseResponse does inline: value, message, parameters and the other
   * sections.
   */
  private void readResponse() throws MessageException, IOException, URISyntaxException
  {
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
            return;

          String tag = tokenizer.tagName;
          tokenizer.next();

          if (tag.equals("value"))
            statusCode = Integer.parseInt(tokenizer.readText());
          else if (tag.equals("message"))
          {
            // Order matters: value 5 followed by message "x" throws MessageException("x"); a
            // message read before any non-zero value is ignored.
            if (statusCode != 0)
              throw new MessageException(tokenizer.readText());
          }
          else if (tag.equals("parameters"))
          {
            // Same reset as readParameters, so repeated parameters blocks do not mix their bounds,
            // channels, screen sets or layers.
            imageInfo.posX = 0.0;
            imageInfo.posY = 0.0;
            imageInfo.channels = new Vector();
            screenSets = new Vector();
            layers = new Vector();
            diffBounds = null;
            fileBounds = null;
            diffMedianBounds = null;
            fileMedianBounds = null;
            diffDistance = null;
            distance = null;

            boolean doReturn = false;
            for (;;)
            {
              switch (tokenizer.tokenType)
              {
                case 3:
                  if (tokenizer.isClosing)
                  {
                    doReturn = true;
                    break;
                  }

                  String tag2 = tokenizer.tagName;
                  tokenizer.next();

                  if (tag2.equals("imagetype"))
                    imageType = tokenizer.readInt();
                  else if (tag2.equals("sizex"))
                    imageSize.x = imageInfo.sizeX = tokenizer.readDouble();
                  else if (tag2.equals("sizey"))
                    imageSize.y = imageInfo.sizeY = tokenizer.readDouble();
                  else if (tag2.equals("resolutionx"))
                    imageInfo.resX = tokenizer.readDouble();
                  else if (tag2.equals("resolutiony"))
                    imageInfo.resY = tokenizer.readDouble();
                  else if (tag2.equals("diffresx"))
                  {
                    double diffResX = tokenizer.readDouble();
                    if (diffResolution == null)
                      diffResolution = new Point2D.Double(diffResX, diffResX);
                    else
                      diffResolution.x = diffResX;
                  }
                  else if (tag2.equals("diffresy"))
                  {
                    double diffResY = tokenizer.readDouble();
                    if (diffResolution == null)
                      diffResolution = new Point2D.Double(diffResY, diffResY);
                    else
                      diffResolution.y = diffResY;
                  }
                  else if (tag2.equals("distx"))
                  {
                    double distX = tokenizer.readDouble();
                    if (distance == null)
                      distance = new Point2D.Double(distX, distX);
                    else
                      distance.x = distX;
                  }
                  else if (tag2.equals("disty"))
                  {
                    double distY = tokenizer.readDouble();
                    if (distance == null)
                      distance = new Point2D.Double(distY, distY);
                    else
                      distance.y = distY;
                  }
                  else if (tag2.equals("scalex"))
                  {
                    double scaleX = tokenizer.readDouble();
                    if (scale == null)
                      scale = new Point2D.Double(scaleX, scaleX);
                    else
                      scale.x = scaleX;
                  }
                  else if (tag2.equals("scaley"))
                  {
                    double scaleY = tokenizer.readDouble();
                    if (scale == null)
                      scale = new Point2D.Double(scaleY, scaleY);
                    else
                      scale.y = scaleY;
                  }
                  else if (tag2.equals("diffdistx"))
                  {
                    double distX = tokenizer.readDouble();
                    if (diffDistance == null)
                      diffDistance = new Point2D.Double(distX, distX);
                    else
                      diffDistance.x = distX;
                  }
                  else if (tag2.equals("diffdisty"))
                  {
                    double distY = tokenizer.readDouble();
                    if (diffDistance == null)
                      diffDistance = new Point2D.Double(distY, distY);
                    else
                      diffDistance.y = distY;
                  }
                  else if (tag2.equals("diffscalex"))
                  {
                    double scaleX = tokenizer.readDouble();
                    if (diffScale == null)
                      diffScale = new Point2D.Double(scaleX, scaleX);
                    else
                      diffScale.x = scaleX;
                  }
                  else if (tag2.equals("diffscaley"))
                  {
                    double scaleY = tokenizer.readDouble();
                    if (diffScale == null)
                      diffScale = new Point2D.Double(scaleY, scaleY);
                    else
                      diffScale.y = scaleY;
                  }
                  else if (tag2.equals("fileminx"))
                  {
                    if (fileBounds == null)
                      fileBounds = new DoubleRect();
                    fileBounds.min.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("filemaxx"))
                  {
                    if (fileBounds == null)
                      fileBounds = new DoubleRect();
                    fileBounds.max.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("fileminy"))
                  {
                    if (fileBounds == null)
                      fileBounds = new DoubleRect();
                    fileBounds.min.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("filemaxy"))
                  {
                    if (fileBounds == null)
                      fileBounds = new DoubleRect();
                    fileBounds.max.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("filemedminx"))
                  {
                    if (fileMedianBounds == null)
                      fileMedianBounds = new DoubleRect();
                    fileMedianBounds.min.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("filemedmaxx"))
                  {
                    if (fileMedianBounds == null)
                      fileMedianBounds = new DoubleRect();
                    fileMedianBounds.max.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("filemedminy"))
                  {
                    if (fileMedianBounds == null)
                      fileMedianBounds = new DoubleRect();
                    fileMedianBounds.min.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("filemedmaxy"))
                  {
                    if (fileMedianBounds == null)
                      fileMedianBounds = new DoubleRect();
                    fileMedianBounds.max.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffminx"))
                  {
                    if (diffBounds == null)
                      diffBounds = new DoubleRect();
                    diffBounds.min.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffmaxx"))
                  {
                    if (diffBounds == null)
                      diffBounds = new DoubleRect();
                    diffBounds.max.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffminy"))
                  {
                    if (diffBounds == null)
                      diffBounds = new DoubleRect();
                    diffBounds.min.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffmaxy"))
                  {
                    if (diffBounds == null)
                      diffBounds = new DoubleRect();
                    diffBounds.max.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffmedminx"))
                  {
                    if (diffMedianBounds == null)
                      diffMedianBounds = new DoubleRect();
                    diffMedianBounds.min.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffmedmaxx"))
                  {
                    if (diffMedianBounds == null)
                      diffMedianBounds = new DoubleRect();
                    diffMedianBounds.max.x = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffmedminy"))
                  {
                    if (diffMedianBounds == null)
                      diffMedianBounds = new DoubleRect();
                    diffMedianBounds.min.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("diffmedmaxy"))
                  {
                    if (diffMedianBounds == null)
                      diffMedianBounds = new DoubleRect();
                    diffMedianBounds.max.y = tokenizer.readDouble();
                  }
                  else if (tag2.equals("channel"))
                    imageInfo.channels.add(readChannel());
                  else if (tag2.equals("screensets"))
                    readScreenSets(screenSets);
                  else if (tag2.equals("layers"))
                    readLayers(layers);
                  else if (tag2.equals("annotations"))
                    readAnnotationFlags();
                  else if (tag2.equals("cad"))
                    readCad();

                  tokenizer.skipToEndTag(tag2);

                  break;

                case 1:
                  doReturn = true;
              }

              // Leaves the parameters loop at its closing tag or at end of input.
              if (doReturn)
                break;
              tokenizer.next();
            }
          }
          else if (tag.equals("preview"))
            readPreview();
          else if (tag.equals("server"))
            readServer();
          else if (tag.equals("info"))
            readInfo();
          else if (tag.equals("settings"))
            readSettings();
          else if (tag.equals("userid"))
            userId = tokenizer.readInt();
          else if (tag.equals("username"))
            username = tokenizer.readText();
          else if (tag.equals("useroptions"))
            readUserOptions();
          else if (tag.equals("approval"))
            readApproval();
          else if (tag.equals("imageview"))
            readImageView();
          else if (tag.equals("collaborationlist"))
            readCollaborators();
          else if (tag.equals("imageid"))
            imageId = new ImageSource(tokenizer);

          tokenizer.skipToEndTag(tag);

          break;

        case 1:
          return;
      }
      tokenizer.next();
    }
  }

  public CollaborationResponse()
  {
  }

  /**
   * Parses the whole response during construction; MessageException, IOException and parsing
   * failures propagate out of the constructor.
   */
  public CollaborationResponse(Reader reader) throws MessageException, IOException, URISyntaxException
  {
    parseResponse(new MarkupReader(reader));
  }

  /**
   * viewList must be assigned before parsing, because ViewSettings2 receives it while view
   * elements are read.
   */
  public CollaborationResponse(Reader reader, Vector viewList) throws MessageException, IOException, URISyntaxException
  {
    this.viewList = viewList;
    parseResponse(new MarkupReader(reader));
  }

  /**
   * Drives the parse: it walks top-level tokens, handles the children of status elements and
   * passes over any other top-level element.
   */
  private void parseResponse(MarkupReader markupReader) throws MessageException, IOException, URISyntaxException
  {
    tokenizer = markupReader;
    // Loads the first token so tokenType is meaningful before the loop's first test.
    tokenizer.next();

    parseLoop:
    for (;;)
    {
      switch (tokenizer.tokenType)
      {
        case 3:
          if (tokenizer.isClosing)
          {
            tokenizer.next();
          }
          else
          {
            String tag = tokenizer.tagName;
            tokenizer.next();

            // Only status is interpreted at the top level; other elements fall through to
            // skipToEndTag below.
            if (tag.equals("status"))
            {
              boolean done = false;
              for (;;)
              {
                switch (tokenizer.tokenType)
                {
                case 3:  
                  if (tokenizer.isClosing)
                  {
                    done = true;
                    break;
                  }
                  else
                  {
                    String tag2 = tokenizer.tagName;
                    tokenizer.next();

                    if (tag2.equals("value"))
                    {
                      statusCode = Integer.parseInt(tokenizer.readText());
                    }
                    else if (tag2.equals("message"))
                    {
                      // Throws only when an earlier value child set a non-zero status, which stops
                      // the whole parse.
                      if (statusCode != 0)
                        throw new com.valvonex.core.MessageException(tokenizer.readText());
                    }
                    else if (tag2.equals("parameters"))
                    {
                      // Same reset as readParameters: bounds and distances return to null and
                      // channels, screen sets and layers restart empty.
                      imageInfo.posX = 0.0;
                      imageInfo.posY = 0.0;
                      imageInfo.channels = new Vector();
                      screenSets = new Vector();
                      layers = new Vector();
                      diffBounds = null;
                      fileBounds = null;
                      diffMedianBounds = null;
                      fileMedianBounds = null;
                      diffDistance = null;
                      distance = null;

                      boolean doReturn = false;
                      for (;;)
                      {
                        switch (tokenizer.tokenType)
                        {
                          case 3:
                            if (tokenizer.isClosing)
                            {
                              doReturn = true;
                              break;
                            }

                            String tag3 = tokenizer.tagName;
                            tokenizer.next();

                            if (tag3.equals("imagetype"))
                              imageType = tokenizer.readInt();
                            else if (tag3.equals("sizex"))
                              imageSize.x = imageInfo.sizeX = tokenizer.readDouble();
                            else if (tag3.equals("sizey"))
                              imageSize.y = imageInfo.sizeY = tokenizer.readDouble();
                            else if (tag3.equals("resolutionx"))
                              imageInfo.resX = tokenizer.readDouble();
                            else if (tag3.equals("resolutiony"))
                              imageInfo.resY = tokenizer.readDouble();
                            else if (tag3.equals("diffresx"))
                            {
                              double diffResX = tokenizer.readDouble();
                              if (diffResolution == null)
                                diffResolution = new Point2D.Double(diffResX, diffResX);
                              else
                                diffResolution.x = diffResX;
                            }
                            else if (tag3.equals("diffresy"))
                            {
                              double diffResY = tokenizer.readDouble();
                              if (diffResolution == null)
                                diffResolution = new Point2D.Double(diffResY, diffResY);
                              else
                                diffResolution.y = diffResY;
                            }
                            else if (tag3.equals("distx"))
                            {
                              double distX = tokenizer.readDouble();
                              if (distance == null)
                                distance = new Point2D.Double(distX, distX);
                              else
                                distance.x = distX;
                            }
                            else if (tag3.equals("disty"))
                            {
                              double distY = tokenizer.readDouble();
                              if (distance == null)
                                distance = new Point2D.Double(distY, distY);
                              else
                                distance.y = distY;
                            }
                            else if (tag3.equals("scalex"))
                            {
                              double scaleX = tokenizer.readDouble();
                              if (scale == null)
                                scale = new Point2D.Double(scaleX, scaleX);
                              else
                                scale.x = scaleX;
                            }
                            else if (tag3.equals("scaley"))
                            {
                              double scaleY = tokenizer.readDouble();
                              if (scale == null)
                                scale = new Point2D.Double(scaleY, scaleY);
                              else
                                scale.y = scaleY;
                            }
                            else if (tag3.equals("diffdistx"))
                            {
                              double distX = tokenizer.readDouble();
                              if (diffDistance == null)
                                diffDistance = new Point2D.Double(distX, distX);
                              else
                                diffDistance.x = distX;
                            }
                            else if (tag3.equals("diffdisty"))
                            {
                              double distY = tokenizer.readDouble();
                              if (diffDistance == null)
                                diffDistance = new Point2D.Double(distY, distY);
                              else
                                diffDistance.y = distY;
                            }
                            else if (tag3.equals("diffscalex"))
                            {
                              double scaleX = tokenizer.readDouble();
                              if (diffScale == null)
                                diffScale = new Point2D.Double(scaleX, scaleX);
                              else
                                diffScale.x = scaleX;
                            }
                            else if (tag3.equals("diffscaley"))
                            {
                              double scaleY = tokenizer.readDouble();
                              if (diffScale == null)
                                diffScale = new Point2D.Double(scaleY, scaleY);
                              else
                                diffScale.y = scaleY;
                            }
                            else if (tag3.equals("fileminx"))
                            {
                              if (fileBounds == null)
                                fileBounds = new DoubleRect();
                              fileBounds.min.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("filemaxx"))
                            {
                              if (fileBounds == null)
                                fileBounds = new DoubleRect();
                              fileBounds.max.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("fileminy"))
                            {
                              if (fileBounds == null)
                                fileBounds = new DoubleRect();
                              fileBounds.min.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("filemaxy"))
                            {
                              if (fileBounds == null)
                                fileBounds = new DoubleRect();
                              fileBounds.max.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("filemedminx"))
                            {
                              if (fileMedianBounds == null)
                                fileMedianBounds = new DoubleRect();
                              fileMedianBounds.min.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("filemedmaxx"))
                            {
                              if (fileMedianBounds == null)
                                fileMedianBounds = new DoubleRect();
                              fileMedianBounds.max.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("filemedminy"))
                            {
                              if (fileMedianBounds == null)
                                fileMedianBounds = new DoubleRect();
                              fileMedianBounds.min.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("filemedmaxy"))
                            {
                              if (fileMedianBounds == null)
                                fileMedianBounds = new DoubleRect();
                              fileMedianBounds.max.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffminx"))
                            {
                              if (diffBounds == null)
                                diffBounds = new DoubleRect();
                              diffBounds.min.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffmaxx"))
                            {
                              if (diffBounds == null)
                                diffBounds = new DoubleRect();
                              diffBounds.max.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffminy"))
                            {
                              if (diffBounds == null)
                                diffBounds = new DoubleRect();
                              diffBounds.min.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffmaxy"))
                            {
                              if (diffBounds == null)
                                diffBounds = new DoubleRect();
                              diffBounds.max.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffmedminx"))
                            {
                              if (diffMedianBounds == null)
                                diffMedianBounds = new DoubleRect();
                              diffMedianBounds.min.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffmedmaxx"))
                            {
                              if (diffMedianBounds == null)
                                diffMedianBounds = new DoubleRect();
                              diffMedianBounds.max.x = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffmedminy"))
                            {
                              if (diffMedianBounds == null)
                                diffMedianBounds = new DoubleRect();
                              diffMedianBounds.min.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("diffmedmaxy"))
                            {
                              if (diffMedianBounds == null)
                                diffMedianBounds = new DoubleRect();
                              diffMedianBounds.max.y = tokenizer.readDouble();
                            }
                            else if (tag3.equals("channel"))
                              imageInfo.channels.add(readChannel());
                            else if (tag3.equals("screensets"))
                              readScreenSets(screenSets);
                            else if (tag3.equals("layers"))
                              readLayers(layers);
                            else if (tag3.equals("annotations"))
                              readAnnotationFlags();
                            else if (tag3.equals("cad"))
                              readCad();

                            tokenizer.skipToEndTag(tag3);

                            break;

                          case 1:
                            doReturn = true;
                        }

                        // Leaves the parameters loop at its closing tag or at end of input.
                        if (doReturn)
                          break;
                        tokenizer.next();
                      }
                    }
                    else if (tag2.equals("preview"))
                      readPreview();
                    else if (tag2.equals("server"))
                      readServer();
                    else if (tag2.equals("info"))
                      readInfo();
                    else if (tag2.equals("settings"))
                      readSettings();
                    else if (tag2.equals("userid"))
                      userId = tokenizer.readInt();
                    else if (tag2.equals("username"))
                      username = tokenizer.readText();
                    else if (tag2.equals("useroptions"))
                      readUserOptions();
                    else if (tag2.equals("approval"))
                      readApproval();
                    else if (tag2.equals("imageview"))
                      readImageView();
                    else if (tag2.equals("collaborationlist"))
                      readCollaborators();
                    else if (tag2.equals("imageid"))
                      imageId = new ImageSource(tokenizer);

                    tokenizer.skipToEndTag(tag2);
                  }
                  break;

                case 1:
                  done = true;
                  break;
                }

                // done ends the status loop at the status closing tag or at end of input.
                if (done)
                  break;
                tokenizer.next();
              }
            }

            tokenizer.skipToEndTag(tag);
          }
        break;
        case 1:
          // End of input is the only way out of the top-level loop.
          break parseLoop;
      }
      tokenizer.next();
    }

    tokenizer = null; // done parsing, allow GC
  }

  /**
   * Parses one or two SVG files into a document, fits the document to imageRegion (which it
   * modifies) and stores a pixel transform and its inverse on the returned document.
   */
  public static com.valvonex.bitmapview.client.esvg.SvgDocument loadVectorFile(ResourceLoader resourceLoader, String filePath, String filePath2, PageState imageRegion, Point2D.Double p, int orientation, boolean flag, int rotated, boolean mirrored, boolean autoFit, boolean flag2)
    throws MessageException, NoninvertibleTransformException, IOException, InterruptedException,
           ParserConfigurationException, SAXException
  {
    // A null path returns null without touching the loader or imageRegion.
    if (filePath == null)
      return null;

    if (Log.enabled)
      Log.log("readVectorFile: " + filePath + "; offset=" + (p != null ? String.valueOf(p.x) : "0") + ", " + (p != null ? String.valueOf(p.y) : "0") + "; alignment=" + orientation + "; alignToTrim=" + flag + "; mirror=" + mirrored + "; rotation=" + rotated);

    com.valvonex.bitmapview.client.esvg.SvgParser svgParser = new com.valvonex.bitmapview.client.esvg.SvgParser();
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // no external entities or external DTDs are loaded while parsing vector files
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxPareer = factory.newSAXParser();

    // the first file is read while holding the loader's lock
    synchronized (resourceLoader)
    {
      saxPareer.parse(resourceLoader.openInputSource(filePath), svgParser);
    }
    try 
    {
      // The stream returned is discarded; any Throwable is only logged, so this call cannot stop
      // the load.
      resourceLoader.openStream(4, "url=" + filePath);
    } catch (Throwable e) {
      if (Log.enabled) Log.log(e.toString());
    }
    // The second file is parsed with the same SAXParser into the same SvgParser handler, after the
    // locked block.
    if (filePath2 != null)
    {
      saxPareer.parse(resourceLoader.openInputSource(filePath2), svgParser);
      try 
      {
        // flag2 only controls this openStream call for the second file, not its parsing.
        if (flag2)
          resourceLoader.openStream(4, "url=" + filePath2);
      } catch (Throwable e) {
        if (Log.enabled) Log.log(e.toString());
      }
    }

    com.valvonex.bitmapview.client.esvg.SvgDocument result = svgParser.document;
    // dim1 is the extent needed along x and dim0 along y; each case fills both with the document's
    // bounds measured from p.
    double offsetX = 0.0, offsetY = 0.0, dim0 = 0.0, dim1 = 0.0;

    if (p != null)
    { // given offset
      switch (rotated)
      {
      // Unrotated example: bounds x 10-110, y 20-220, p (5, 300), no mirror gives offsetY 80, dim0
      // 280, offsetX 5 and dim1 105.
      case 0:
        offsetY = p.y - result.maxY;
        dim0 = p.y - result.minY;
        if (!mirrored)
        {
          offsetX = result.minX - p.x;
          dim1 = result.maxX - p.x;
        }
        else
        {
          offsetX = imageRegion.sizeX - result.maxX + p.x;
          dim1 = (imageRegion.sizeX - result.minX) + p.x;
        }
        break;
      // For odd rotations the roles swap: the document's y range drives x offsets and its x range
      // drives y offsets.
      case 1:
        offsetX = p.y - result.maxY;
        dim1 = p.y - result.minY;
        if (mirrored)
        {
          offsetY = (result.minX - p.x);
          dim0 = (result.maxX - p.x);
        }
        else
        {
          offsetY = (imageRegion.sizeY + p.x) - result.maxX;
          dim0 = (imageRegion.sizeY + p.x) - result.minX;
        }
        break;
      case 2:
        offsetY = imageRegion.sizeY - p.y + result.minY;
        dim0 = imageRegion.sizeY - p.y + result.maxY;
        if (mirrored)
        {
          offsetX = (result.minX - p.x);
          dim1 = (result.maxX - p.x);
        }
        else
        {
          offsetX = (imageRegion.sizeX - result.maxX) + p.x;
          dim1 = (imageRegion.sizeX - result.minX) + p.x;
        }
        break;
      case 3:
        offsetX = (result.minY - (p.y - imageRegion.sizeX));
        dim1 = (result.maxY - (p.y - imageRegion.sizeX));
        if (mirrored)
        {
          offsetY = (imageRegion.sizeY - result.maxX) + p.x;
          dim0 = (imageRegion.sizeY - result.minX) + p.x;
        }
        else
        {
          offsetY = (result.minX - p.x);
          dim0 = (result.maxX - p.x);
        }
        break;
      }
      // The region grows to cover negative offsets: with offsetX -10 and dim1 90 on a width of
      // 200, posX becomes -10 and sizeX max(200, 90) + 10 = 210.
      imageRegion.posX = Math.min(offsetX, 0.0d);
      imageRegion.posY = Math.min(offsetY, 0.0d);
      imageRegion.sizeX = Math.max(imageRegion.sizeX, dim1) - imageRegion.posX;
      imageRegion.sizeY = Math.max(imageRegion.sizeY, dim0) - imageRegion.posY;
    }
    else if (autoFit)
    { // no given, autofit
      double diff;
      // Odd rotations turn the document a quarter turn, so its height is compared with the region
      // width and its width with the height.
      boolean swapped = (rotated & 1) != 0;

      // A wider document widens the region evenly: width 140 on a region of 100 at 0 moves posX to
      // -20, sets sizeX 140 and offsetX -20; width 60 is centred with offsetX 20.
      if ((diff = swapped ? (result.maxY - result.minY) : (result.maxX - result.minX)) > imageRegion.sizeX)
      {
        imageRegion.posX -= (diff - imageRegion.sizeX) / 2.0d;
        imageRegion.sizeX = diff;
        offsetX = imageRegion.posX;
      }
      else
        offsetX = (imageRegion.sizeX - diff) / 2.0d;

      if ((diff = swapped ? (result.maxX - result.minX) : (result.maxY - result.minY)) > imageRegion.sizeY)
      {
        imageRegion.posY -= (diff - imageRegion.sizeY) / 2.0d;
        imageRegion.sizeY = diff;
        offsetY = imageRegion.posY;
      }
      else
        offsetY = (imageRegion.sizeY - diff) / 2.0d;
    }
    else
    { // no given, no autofit
      // Without offset or autofit the region becomes exactly the document's extent at the origin.
      imageRegion.posX = 0.0;
      imageRegion.posY = 0.0;
      imageRegion.sizeX = result.maxX - result.minX;
      imageRegion.sizeY = result.maxY - result.minY;

      offsetX = offsetY = 0.0;
    }

    // Translation by the computed offsets; the orientation matrix is concatenated onto it below.
    AffineTransform toPixel = new AffineTransform(1.0d, 0.0d, 0.0d, 1.0d, offsetX, offsetY);
    AffineTransform itIdeallyWillBeIdentity = null;

    // these transforms map the inverted y (e.g. postscript coordinates) from containing box to browser coord inorder
    // (that is the (xmin,ymin) should be at top left corner of containing box)
    switch (rotated)
    {
    // For rotation 0 a point maps to (x - minX, maxY - y), so the corner (minX, maxY) lands on (0,
    // 0) before the offset.
    case 0 : itIdeallyWillBeIdentity = new AffineTransform(1.0d, 0.0d, 0.0d, -1.0d, -result.minX, result.maxY); break;
    // Rotation 1 maps (x, y) to (maxY - y, maxX - x); rotation 2 to (maxX - x, y - minY); rotation
    // 3 to (y - minY, x - minX).
    case 1 : itIdeallyWillBeIdentity = new AffineTransform(0.0d, -1.0d, -1.0d, 0.0d, result.maxY, result.maxX);  break;
    case 2 : itIdeallyWillBeIdentity = new AffineTransform(-1.0d, 0.0d, 0.0d, 1.0d, result.maxX, -result.minY);  break;
    case 3 : itIdeallyWillBeIdentity = new AffineTransform(0.0d, 1.0d, 1.0d, 0.0d, -result.minY, -result.minX);  break;
    }

    // Concatenation applies the orientation matrix to coordinates before the translation; rotated
    // must be 0 to 3, since any other value leaves itIdeallyWillBeIdentity null here.
    toPixel.concatenate(itIdeallyWillBeIdentity);
    if (mirrored)
      toPixel.concatenate(new AffineTransform(-1.0d, 0.0d, 0.0d, 1.0d, result.maxX + result.minX, 0.0d));
 
    result.scaleTransform = toPixel;
    // Each of these matrices has determinant 1 or -1, so createInverse succeeds.
    result.inverseTransform = toPixel.createInverse();

    return result;
  }

  /**
   * True once any parsed channel carried a cadinfo element.
   */
  public final boolean hasCad()
  {
    return cadLoaded;
  }
}
