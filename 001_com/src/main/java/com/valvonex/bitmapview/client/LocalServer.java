/*
 * Answers client requests without a remote server by routing numbered opcodes to an
 * ImageListLibrary loaded from a given path, wrapping each string reply, mostly status XML, in a
 * StringReader. It also builds preview data, loads the color palette once, and reconciles channel
 * colors with that palette, optionally through a PaletteUpdateDialog. applyConfig must run before
 * opcode 5 for the license check to take effect.
 */
package com.valvonex.bitmapview.client;

import View.FPLic;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;

import java.awt.Component;
import java.awt.Frame;
import java.io.FileInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.InputSource;

public final class LocalServer extends ClientConfig
{
  private ImageListLibrary server;
  /**
   * Static, so each confirmChannelSave call sets these flags for every instance.
   */
  static boolean autoSave = false;
  static boolean noPrompt = false;
  /**
   * Set after the first load attempt even when it failed, so this instance never retries the load.
   */
  private boolean paletteLoaded = false;
  private String licenseInfo = null;

  public LocalServer(String s)
  {
    // The library is loaded from s before any ImageListLibrary object is created.
    ImageListLibrary.loadLibrary(s);
    server = new ImageListLibrary();
  }

  @Override
  public final String getServerName() {
    return "local server";
  }
  @Override
  public final Reader readOpcode(int i, String arg) throws Exception {
    String s2 = "";
    int port;
    String userid;
    String username;
    switch (i) {
    case 4:
      s2 = server.handleOpcode4(arg);
      break;
    case 7:
      s2 = server.handleOpcode7(arg);
      // Opcode 7's library output is wrapped in a status with value 0.
      s2 = "<status><value>0</value>" + s2 + "</status>";
      break;
    case 6:
      userid = "1";
      username = System.getProperty("user.name");
      // & is replaced first so the entities produced for < and > are not escaped a second time.
      if (username != null)
        username = username.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      s2 = "<status><value>0</value><userid>" + userid + "</userid><username>" + username + "</username>" + "<useroptions><approval>0</approval></useroptions></status>";
      break;
    case 14:
      s2 = server.handleOpcode14(arg);
      break;
    case 9:
      s2 = server.handleOpcode9(arg);
      break;
    case 5:
      // Port is 8111 by default, 24333 when run as an application in tools mode, and 32444 only
      // when license info is set and passes checkLicense; a failing license throws. The library
      // gets port + 3, e.g. 8114 by default.
      port = 8111;
      if ((MainApplet.runAsApplication) && (MainApplet.toolsMode))
        port = 24333;
      else if (licenseInfo != null)
      {
        FPLic license = new FPLic(licenseInfo, ".gui.lic", ".gui.def");
        if (!license.checkLicense()) {
          throw new Exception("No valid license found");
        }
        port = 32444;
      }

      s2 = server.handleOpcode5(arg, port + 3);
      break;
    case 10:
      s2 = server.handleOpcode10(arg);
      break;
    case 18:
      s2 = server.handleOpcode18(arg);
      break;
    case 11:
      // The revision holder starts at -1; a null or empty file name yields a -1 status reply
      // instead of an exception.
      Integer revision = new Integer(-1);
      String name = server.getAnnotationFileName(arg);
      if ((name != null) && (name.length() > 0))
        s2 = server.loadAnnotations(name, revision);
      else
        s2 = "<status><value>-1</value><message>Failed to retrieve annotation file name!</message></status>";
      break;
    case 13:
      s2 = server.handleOpcode13(arg);
      break;
    // Opcodes 8 and 12 need a second argument and are rejected here; they are served by
    // readOpcodeWithArg.
    case 8:
    case 12:
    default:
      throw new FormattedException(Messages.format("ServerOpcodeError", new Object[] { new Integer(i) }));
    }
    return new StringReader(s2);
  }
  @Override
  public final Reader readOpcodeWithArg(int i, String arg1, String arg2) throws Exception {
    String s2 = "";
    switch (i) {
    case 8:
      s2 = server.handleOpcode8(arg1, arg2);
      break;
    case 12:
      int pos = -1;
      String s = arg1;
      Vector rem = null;
      Integer revision = new Integer(-1);
      // Reload stays on unless the query contains reload=0.
      boolean refresh = arg1.indexOf("reload=0") == -1;

      // Each pass cuts s after the next remove= and keeps the text up to the following & or the
      // end; "id=4&remove=a&remove=b" gives [a, b]. rem stays null when no remove= appears.
      while ((pos = s.indexOf("remove=")) != -1) {
        if (rem == null)
          rem = new Vector(1);
        s = s.substring(pos + 7);
        int i2 = s.indexOf("&");
        if (i2 == -1)
          i2 = s.length();
        String v = s.substring(0, i2);
        rem.add(v);
      }

      String name = server.getAnnotationFileName(arg1);
      if ((name != null) && (name.length() > 0))
        s2 = server.saveAnnotations(name, rem, arg2, revision, refresh);
      else
        s2 = "<status><value>-1</value><message>Failed to retrieve annotation file name!</message></status>";
      break;
    default:
      throw new FormattedException(Messages.format("ServerOpcodeError", new Object[] { new Integer(i) }));
    }
    return new StringReader(s2);
  }

  @Override
  public final ServerResponseParser loadPreview(BitmapSettings bitmapSettings, String args)
    throws Exception
  {
    ServerResponseParser pvd = new ServerResponseParser();
    pvd.fileName = null;
    int[] result = server.getPreviewData(args);
    // result[0] is a status: 0 means success, any nonzero value marks the preview canceled, and
    // values above 1 also throw, with the code appended above 2, e.g. 3 adds " (3)".
    if (result != null) {
      if (result.length < 1)
        throw new FormattedException(Messages.format("ServerPreviewDataError", new Object[] { new Integer(result.length) }));

      pvd.canceled = (result[0] != 0);

      if (!pvd.canceled) {
        // A non-canceled reply needs six entries: index 1 is the quality, and indexes 2, 3, 5 and
        // 4 go to PageImage in that order along with the whole array.
        if (result.length < 6) {
          throw new FormattedException(Messages.format("ServerPreviewDataError", new Object[] { new Integer(result.length) }));
        }

        pvd.previewQuality = result[1];

        pvd.imageMetrics = new PageImage(bitmapSettings, result[2], result[3], result[5], result[4], result, pvd.previewQuality);
      }

      if (result[0] > 1) {
        throw new FormattedException(Messages.getString("ServerPreviewError") + (result[0] > 2 ? " (" + result[0] + ")" : ""));
      }
    }
    else
    {
      throw new FormattedException(Messages.getString("ServerPreviewNullError"));
    }
    return pvd;
  }

  @Override
  public final Vector getColorPalette()
    throws Exception
  {
    if (!paletteLoaded) {
      boolean result = server.loadPalette();
      if (result) {
        if (DebugLog.debugEnabled) {
          DebugLog.log("Color palette loaded!");
        }
      } else {
        DebugLog.log("Color palette load failed!");
      }
      paletteLoaded = true;
    }
    return server.channels;
  }

  @Override
  public final int confirmChannelSave(Vector channels, Frame father, Component childComponent, boolean prompt, boolean auto, boolean alwaysOfferLoadChoice)
    throws Exception
  {
    noPrompt = prompt;
    autoSave = auto;

    boolean paletteConfirmed = false;
    ColorChannel tmpChannel = null;

    // With noPrompt set, 2 is returned before any palette work.
    if (noPrompt) {
      return 2;
    }
    getColorPalette();

    Vector toUpdate = new Vector();
    int idx = 0;

    // Mono and unknown-name channels are skipped. A channel is queued only when flag bit 0 is set,
    // its color differs from the palette, and it is still fresh; fresh is then cleared so it is
    // not offered again.
    for (idx = 0; idx < channels.size(); idx++) {
      tmpChannel = (ColorChannel)channels.get(idx);
      if ((tmpChannel.isMono()) || (tmpChannel.getName2().equals(Messages.getString("UnknownChannelName")))) {
        continue;
      }

      if (((tmpChannel.flags & 0x1) == 0) || 
        (!server.isPaletteColorChanged(tmpChannel.getName2(), tmpChannel.color.getRGB(), tmpChannel.paletteData)) || 
        (!tmpChannel.fresh)) {
        continue;
      }
      tmpChannel.fresh = false;

      boolean skip = false;

      // Channels sharing a name are queued once; with autoSave the first one's color is written to
      // the palette at once.
      for (int i = 0; i < toUpdate.size(); i++) {
        ColorChannel tmp2 = (ColorChannel)toUpdate.get(i);
        if (!tmpChannel.getName2().equals(tmp2.getName2())) continue;
        skip = true;
        break;
      }

      if (!skip) {
        toUpdate.add(tmpChannel);
        if (autoSave)
          server.setPaletteColor(tmpChannel.getName2(), tmpChannel.color.getRGB(), tmpChannel.paletteData);
      }
    }
    if (toUpdate.size() > 0) {
      if (autoSave) {
        server.savePalette();
      } else {
        PaletteUpdateDialog updateDialog = new PaletteUpdateDialog(toUpdate, server, father, true, alwaysOfferLoadChoice);
        updateDialog.setLocationRelativeTo(childComponent);
        updateDialog.setVisible(true);
        // A null selection leaves the palette unsaved. With usePalette, selected channels copy the
        // palette color, skipping names missing from it; otherwise their colors are written to the
        // palette before saving.
        if (updateDialog.selectedValues != null) {
          for (idx = 0; idx < updateDialog.selectedValues.length; idx++) {
            tmpChannel = (ColorChannel)updateDialog.selectedValues[idx];
            if (updateDialog.usePalette) {
              NamedColor nc = server.getPaletteColor(tmpChannel.getName2());
              if (nc == null) continue;
              paletteConfirmed = true;
              tmpChannel.copyFrom(nc); continue;
            }
            server.setPaletteColor(tmpChannel.getName2(), tmpChannel.color.getRGB(), tmpChannel.paletteData);
          }

          server.savePalette();
        }
      }

    }

    if (noPrompt) {
      return 2;
    }
    if (autoSave) {
      return 1;
    }
    // Codes: 2 for noPrompt, 1 for autoSave, 3 when any channel took a palette color, otherwise 0.
    return paletteConfirmed ? 3 : 0;
  }

  @Override
  public final InputSource openInputSource(String name) throws Exception
  {
    return new InputSource(new FileInputStream(name));
  }

  @Override
  public final void applyConfig(Settings config) {
    // Setting 401 holds the license info used by opcode 5; null leaves the license check off.
    licenseInfo = config.getValue(401, (String)null);
  }
}
