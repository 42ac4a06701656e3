package com.valvonex.bitmapview.client;

import java.io.IOException;

import com.valvonex.core.MarkupReader;

/** Stores the state of the document view. */
public final class ViewState
{
  /** Values for the view mode. */
  private static int VIEW_0 = 0, VIEW_1 = 1, VIEW_2 = 2;
  /** View mode. */
  public int viewMode;
  public boolean sonFlag;
  /** Values for the bitmap mode. */
  private static int MODE_0 = 0, MODE_1 = 1, MODE_2 = 2;
  public boolean sbFlag;
  public int bitmapMode;
  public int lineMode;
  public int caliperMode;
  /** Returns true if the sb flag is set and the bitmap mode is not 1. */
  public final boolean isPartial()
    { return sbFlag && bitmapMode != MODE_1; }
  /** Returns true if the sb flag is set and the bitmap mode is not 0. */
  public final boolean isComplete()
    { return sbFlag && bitmapMode != MODE_0; }
  
  /** Initializes default state. */
  public ViewState()
  {
    // The defaults are view mode 2, bitmap mode 0, and -1 for the line and caliper modes.
    viewMode = VIEW_2;
    sonFlag = false;
    sbFlag = false;
    bitmapMode = MODE_0;
    lineMode = -1;
    caliperMode = -1;
  }
  
  /** Loads the state from a serialized version. */
  public ViewState(MarkupReader mr) throws IOException
    { readFrom(mr); }
  
  /** Returns a copy of the object. */
  public final ViewState copy()
  {
    // The copy starts from the defaults and then overwrites every field, so new fields must be
    // added here too.
    final ViewState v = new ViewState();
    v.viewMode = viewMode;
    v.sonFlag = sonFlag;
    v.sbFlag = sbFlag;
    v.bitmapMode = bitmapMode;
    v.lineMode = lineMode;
    v.caliperMode = caliperMode;
    return v;
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if(o == null)
    return false;
    if(!(o instanceof ViewState))
    return false;
    final ViewState v = (ViewState)o;
    if(viewMode != v.viewMode)
    return false;
    if(sonFlag != v.sonFlag)
    return false;
    if(sbFlag != v.sbFlag)
    return false;
    if(bitmapMode != v.bitmapMode)
    return false;
    if(lineMode != v.lineMode)
    return false;
    if(caliperMode != v.caliperMode)
    return false;
    return true;
  }
  
  /** Returns an XML serialization of the object. */
  public final String toXml()
  {
    final StringBuffer sb = new StringBuffer();
    // The output has no enclosing element. The tag names must match those read in readFrom.
    sb.append("<vm>"+viewMode+"</vm>");
    sb.append("<son>"+(sonFlag?"1":"0")+"</son>");
    sb.append("<sb>"+(sbFlag?"1":"0")+"</sb>");
    sb.append("<bm>"+bitmapMode+"</bm>");
    sb.append("<lm>"+lineMode+"</lm>");
    sb.append("<cm>"+caliperMode+"</cm>");
    return sb.toString();
  }
  
  /** Reads the object from a serialized form. */
  private void readFrom(MarkupReader mr) throws IOException
  {
    // Reading stops at token type 1 or at any closing tag, and unknown tags are skipped. Missing
    // tags leave Java defaults rather than the no-argument constructor's, so lineMode becomes 0,
    // not -1.
    while(true)
    {
      switch(mr.tokenType)
      {
        case 1: return;
        case 3: // tag
          {
              if(mr.isClosing) return;
              final String tagName = mr.tagName;
              // This advances past the opening tag so readText sees the element's content.
              mr.next();
              // Text that is not an integer throws NumberFormatException, not IOException.
              if(tagName.equals("vm")) viewMode = Integer.parseInt(mr.readText());
              else if(tagName.equals("son")) sonFlag = Integer.parseInt(mr.readText())!=0;
              else if(tagName.equals("sb")) sbFlag = Integer.parseInt(mr.readText())!=0;
              else if(tagName.equals("bm")) bitmapMode = Integer.parseInt(mr.readText());
              else if(tagName.equals("lm")) lineMode = Integer.parseInt(mr.readText());
              else if(tagName.equals("cm")) caliperMode = Integer.parseInt(mr.readText());
              // This consumes the rest of the element so the loop resumes after its end tag.
              mr.skipToEndTag(tagName);
              break;
          }
        default: break;
      }
      mr.next();
    }
  }
}
