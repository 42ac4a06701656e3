/*
 * Abstract source of client resources. Subclasses open readers, localized readers, XML input
 * sources and items by type and path; they also list items, report a name, show a selection dialog
 * and accept a preference store. openStream is the one concrete method and wraps openReader in a
 * CollaborationResponse.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.Vector;

import org.xml.sax.InputSource;

import com.valvonex.core.MessageException;

public abstract class ResourceLoader {
  /**
   * Holds this loader's lock while the reader is opened and wrapped, so concurrent openStream
   * calls on one loader run one at a time. Direct calls to openReader are not covered by this
   * lock.
   */
  public final CollaborationResponse openStream(int type, String path) throws MessageException, IOException, InterruptedException, URISyntaxException {
    synchronized(this) {
      return new CollaborationResponse(this.openReader(type, path));
    }
  }

  public abstract Reader openReader(int type, String path) throws MessageException, IOException, InterruptedException;

  public abstract Reader openLocalizedReader(int type, String path, String locale) throws MessageException, IOException, InterruptedException;

  public abstract InputSource openInputSource(String path) throws MessageException, IOException, InterruptedException;

  public abstract CollaborationResponse openItem(PageState state, String path) throws MessageException, IOException;

  public abstract Vector listItems();

  public abstract String getName();

  public abstract int showDialog(Vector items, Frame frame, Component component, boolean option1, boolean option2, boolean option3);

  public abstract void setHandler(PreferenceStore handler);

  /**
   * Private integer codes, each equal to its numeric suffix, from 1 to 18.
   */
  private static int CODE_1 = 1;
  private static int CODE_2 = 2;
  private static int CODE_3 = 3;
  private static int CODE_4 = 4;
  private static int CODE_5 = 5;
  private static int CODE_6 = 6;
  private static int CODE_7 = 7;
  private static int CODE_8 = 8;
  private static int CODE_9 = 9;
  private static int CODE_10 = 10;
  private static int CODE_11 = 11;
  private static int CODE_12 = 12;
  private static int CODE_13 = 13;
  private static int CODE_14 = 14;
  private static int CODE_15 = 15;
  private static int CODE_16 = 16;
  private static int CODE_17 = 17;
  private static int CODE_18 = 18;
}
