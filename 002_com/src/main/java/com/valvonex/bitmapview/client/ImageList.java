/*
 * Connects Java callers to the native library ImageListStandalone and handles XFDF annotation
 * files in plain Java. The package-private wrappers pass their arguments unchanged to native
 * overloads and return the native result. getAnnotations and changeAnnotations report failure as a
 * returned message, not an exception, and the Xml variants turn that message into a status
 * element. BaseChannel entries are kept both in a list and in a name map, and changes are
 * dirty-flagged until flushChanges pushes them to native code. loadLibrary has to succeed before
 * any native call, or that call raises UnsatisfiedLinkError.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.InputSource;

import app.xfdf.XfdfAnnotations;

public final class ImageList
{

    public ImageList()
    {
        // Starts with no capacity and grows by 50 elements at a time.
        entries = new Vector(0, 50);
        entriesByName = new HashMap();
        dirty = false;
        enabled = Boolean.TRUE;
    }

    /**
     * Tries the directory first, so a directory d becomes d\ImageListStandalone.dll. It falls back
     * to System.loadLibrary when path is null or that load fails. Link errors are only printed, so
     * the caller gets no failure signal here.
     */
    public static void loadLibrary(String path)
    {
        try
        {
            boolean rc = false;
            if(path != null)
                try
                {
                    System.load(path + "\\" + "ImageListStandalone" + ".dll");
                    rc = true;
                }
                catch(UnsatisfiedLinkError ue)
                {
                    System.out.println("Error loading " + "ImageListStandalone" + " from: " + path);
                    System.out.println(ue);
                }
            if(!rc)
                System.loadLibrary("ImageListStandalone");
        }
        catch(UnsatisfiedLinkError ue)
        {
            System.out.println("Error loading " + "ImageListStandalone" + " in general");
            System.out.println(ue);
        }
    }

    private native void m(String s);

    public final native String a(String s, int i);

    public final native String b(String s);

    public final native String c(String s);

    public final native String d(String s);

    public final native String e(String s);

    public final native String f(String s);

    public final native String g(String s);

    /**
     * Merges every file in a |-separated list into one XfdfAnnotations and writes the annotations
     * for pageIndex to out. Example: "a.xfdf||b.xfdf" splits into three parts, and the empty
     * middle part is skipped. The accumulator is created only once a non-empty name appears, so an
     * all-empty list writes nothing. Returns null on success, otherwise the exception message.
     */
    public static String getAnnotations(String fileNames, Integer pageIndex, Writer out)
    {
        System.out.println("GetAnnotations called! " + fileNames);
        try
        {
            if(fileNames != null && fileNames.length() > 0)
            {
                String files[] = fileNames.split("\\|");
                XfdfAnnotations xa = null;
                for(int j = 0; j < files.length; j++)
                {
                    if(files[j].length() <= 0)
                        continue;
                    XfdfAnnotations xanew = new XfdfAnnotations(files[j]);
                    xanew.loadFile();
                    if(xa == null)
                        xa = new XfdfAnnotations(null);
                    xa.addAnnotations(xanew, false);
                }

                if(xa != null)
                    xa.writeAnnotations(pageIndex.intValue(), out);
            }
            return null;
        }
        catch(Exception x)
        {
            System.out.println("GetAnnotations exception: " + x.getMessage());
            return x.getMessage();
        }
    }

    public final native String h(String s);

    public final native String a(String s, String s1);

    public final native String i(String s);

    public final native int[] j(String s);

    private native boolean a(int i, Boolean boolean1);

    private native boolean a(String s, int i, int j, int k, int l, int i1, int j1);

    public final boolean isEnabled()
    {
        // The result comes entirely from native code, which is given the constant 1 and the
        // enabled flag.
        return a(1, enabled);
    }

    /**
     * Sends each dirty entry to native code as its trimmed name, red, green, blue, 0, opaque as 1
     * or 0, and 3, clearing its flag on success. The first refused entry returns false and leaves
     * the list dirty, so a later call retries from there. A clean list returns true without any
     * native call.
     */
    public final boolean flushChanges()
    {
        if(!dirty)
            return true;
        for(int i = 0; i < entries.size(); i++)
        {
            BaseChannel e;
            if((e = (BaseChannel)entries.get(i)).dirty)
                if(!a(e.name.trim(), e.color.getRed(), e.color.getGreen(), e.color.getBlue(), 0, e.opaque ? 1 : 0, 3))
                    return false;
                else
                    e.dirty = false;
        }

        dirty = false;
        return true;
    }

    public final native boolean a(Component canvas);

    public final native boolean a(Component canvas, String s);

    public final native boolean b(Component canvas);

    private native boolean c(Component canvas);

    public final native String c();

    public final native boolean k(String s);

    public final String getAnnotationsXml(String fileNames, Integer pageIndex)
    {
        StringWriter os = new StringWriter(1024);
        String err = null;
        // Returns the annotation XML, or a status element with value -1 that carries the error
        // text.
        if((err = getAnnotations(fileNames, pageIndex, os)) != null)
            return "<status><value>-1</value><message>" + err + "</message></status>";
        else
            return os.toString();
    }

    /**
     * Loads the file at output, removes the annotations named in deleteNames, and merges the
     * parsed modifyXml with the flag true. If this block throws IOException, modifyXml is parsed
     * straight into xa and enumerated from 0, and the deletion step is not repeated. The file is
     * saved only when a deletion or change was requested.
     */
    public static String changeAnnotations(String output, Collection deleteNames, InputSource modifyXml, Integer pageIndex, Writer out)
    {
        System.out.println("ChangeAnnotations called! " + output);
        try
        {
            XfdfAnnotations xa = new XfdfAnnotations(output);
            try
            {
                xa.loadFile();
                if(deleteNames != null)
                    xa.removeAnnotations(deleteNames);
                if(modifyXml != null)
                {
                    XfdfAnnotations m = new XfdfAnnotations(null);
                    m.parseStream(modifyXml);
                    xa.addAnnotations(m, true);
                    System.out.println("ChangeAnnotations: annotations added/modified");
                }
            }
            catch(IOException x)
            {
                if(modifyXml != null)
                {
                    xa.parseStream(modifyXml);
                    xa.enumerateAnnotations(0);
                    System.out.println("ChangeAnnotations: annotations added to new file");
                }
            }
            if(deleteNames != null || modifyXml != null)
            {
                xa.saveFile();
                System.out.println("ChangeAnnotations: annotations serialized");
            }
            if(out != null)
                xa.writeAnnotations(pageIndex.intValue(), out);
            return null;
        }
        catch(Exception x)
        {
            String err = "ChangeAnnotations exception: " + x.getMessage();
            System.out.println(err);
            return err;
        }
    }

    /**
     * needOutput decides whether a writer exists. Without one, success yields a status element
     * with value 0 instead of XML.
     */
    public final String changeAnnotationsXml(String output, Collection deleteNames, String modifyXml, Integer pageIndex, boolean needOutput)
    {
        InputSource modifyStream = null;
        StringWriter outstream = null;
        if(modifyXml != null)
            modifyStream = new InputSource(new StringReader(modifyXml));
        if(needOutput)
            outstream = new StringWriter(1024);
        String err;
        if((err = changeAnnotations(output, deleteNames, modifyStream, pageIndex, outstream)) != null)
            return "<status><value>-1</value><message>" + err + "</message></status>";
        if(outstream != null)
            return outstream.toString();
        else
            return "<status><value>0</value><message></message></status>";
    }

    /**
     * True when channelName has no entry, or when its colour's getRGB value or its opaque flag
     * differs from RGB or overprint.
     */
    public final boolean needsUpdate(String channelName, int RGB, boolean overprint)
    {
        BaseChannel curEntry;
        return (curEntry = (BaseChannel)entriesByName.get(channelName)) == null || curEntry.color.getRGB() != RGB || curEntry.opaque != overprint;
    }

    public final BaseChannel getEntry(String channelName)
    {
        return (BaseChannel)entriesByName.get(channelName);
    }

    /**
     * A new name gets a dirty BaseChannel, appended at the end of the list. For an existing name,
     * only the fields that changed are replaced and flagged. new Color(RGB) fixes alpha at 255 for
     * later getRGB comparisons. The list turns dirty whenever the entry is dirty.
     */
    public final void setEntry(String channelName, int RGB, boolean overprint)
    {
        BaseChannel curEntry;
        if((curEntry = (BaseChannel)entriesByName.get(channelName)) == null)
        {
            curEntry = new BaseChannel(channelName, RGB, overprint, 3);
            curEntry.dirty = true;
            entriesByName.put(channelName, curEntry);
            entries.add(curEntry);
        } else
        {
            if(curEntry.color.getRGB() != RGB)
            {
                curEntry.color = new Color(RGB);
                curEntry.dirty = true;
            }
            if(curEntry.opaque != overprint)
            {
                curEntry.opaque = overprint;
                curEntry.dirty = true;
            }
        }
        if(curEntry.dirty)
            dirty = true;
    }

    /**
     * Inserts by case-insensitive name order, scanning from the end. Example: with Black, Cyan,
     * Yellow, adding magenta skips Yellow and inserts after Cyan at index 2, while zinc is
     * appended. A duplicate name replaces the map entry but adds a second list element.
     */
    private void addEntry(String name, int CBctm, int O, int TMSPfilNum)
    {
        BaseChannel entry = new BaseChannel(name, CBctm, O != 0, TMSPfilNum);
        entriesByName.put(name, entry);
        int i;
        for(i = entries.size() - 1; i >= 0; i--)
        {
            if(((BaseChannel)entries.get(i)).name.compareToIgnoreCase(entry.name) >= 0)
                continue;
            if(i != entries.size() - 1)
            {
                entries.insertElementAt(entry, i + 1);
                return;
            }
            break;
        }

        // no entry sorts before the new one: it goes first
        if(i < 0)
            entries.insertElementAt(entry, 0);
        else
            entries.add(entry);
    }

    String getImageParams(String imageName, int port)
    {
        return a(imageName, port);
    }

    String getPreview(String imageName)
    {
        return b(imageName);
    }

    String getScanInfo(String imageName)
    {
        return c(imageName);
    }

    String getStatistics(String type)
    {
        return d(type);
    }

    String checkAnnotations(String uri)
    {
        return e(uri);
    }

    String findAnnotations(String previewName)
    {
        return f(previewName);
    }

    String getAnnotationFileName(String imageFileName)
    {
        return g(imageFileName);
    }

    String createAnnotationFileName(String key)
    {
        return h(key);
    }

    String setAnnotationData(String key, String value)
    {
        return a(key, value);
    }

    String getItemInfo(String previewUrl)
    {
        return i(previewUrl);
    }

    int[] loadPreview(String fileName)
    {
        return j(fileName);
    }

    boolean prepare(Component component)
    {
        return a(component);
    }

    boolean open(Component component, String title)
    {
        return a(component, title);
    }

    boolean display(Component component)
    {
        return b(component);
    }

    private static String libraryPath = null;
    /**
     * BaseChannel entries in the order that flushChanges walks.
     */
    public Vector entries;
    private HashMap entriesByName;
    /**
     * Lets flushChanges return at once when nothing changed.
     */
    private boolean dirty;
    private Boolean enabled;

}
