package com.valvonex.bitmapview.client;

import eg.imagebean.b;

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

/** 
 * ImageList is a Java wrapper around the native ImageListStandalone library,
 * with helpers for annotations and the color palette.
 */

public class ImageList 
{
    // Palette colors, kept ordered by name
    public Vector entries = new Vector(0, 50);

    // Keep track of palette colors using a HashMap for fast lookup...
    private HashMap paletteByName = new HashMap();

    private boolean paletteDirty;
    private Boolean paletteFlag = new Boolean(true);

    public ImageList() 
    {
        paletteDirty = false;
    }

    private static String nativePath;

    // Loads the native library from the given directory, falling back to
    // the standard library path.
    public static void loadNative(String serverPath) {
        // Load failures are only printed, so a later native call throws UnsatisfiedLinkError
        // instead.
        boolean servletLibraryLoaded = false;

        try {
            if (serverPath != null) {
                try {
                    // Builds a Windows-style path; the fallback below searches java.library.path.
                    System.load(serverPath + "\\ImageListStandalone.dll");
                    servletLibraryLoaded = true;
                }
                catch(UnsatisfiedLinkError err) {
                    System.out.println("Error loading ImageListStandalone from: " + serverPath);
                    System.out.println(err);
                }
            }
            if (!servletLibraryLoaded)
                System.loadLibrary("ImageListStandalone");
        }
        catch(UnsatisfiedLinkError link) {
            System.out.println("Error loading ImageListStandalone in general");
            System.out.println(link);
        }
    }

    // The following native methods are implemented in C++ using JNI.

    // Sets the URL root
    public native void SetURLRoot(String urlRoot);

    // Returns image file parameters given a file name and desired page
    public native String GetImageParams(String imageName, int pageNumber);

    // Closes the image file
    public native String CloseFile(String imagName);

    // For a viewer-like file information screen
    public native String GetImageInfo(String imageName);

    // "Global" server info
    public native String GetServerInfo(String type);

    // Gets a preview URL
    public native String GetPreviewURL(String uri);

    // Delete a specific preview image given the preview filename
    public native String DeletePreviewImage(String previewName);

    // Reads the annotation file for an image
    public native String GetAnnotationFile(String imageFileName);

    /**
     * Returns null on success, otherwise the exception message. The annotation output goes to
     * writer.
     */
    public static String getAnnotations(String fileName, Integer regions, java.io.Writer writer)
    {
        System.out.println("GetAnnotations called! " + fileName);
        // Get an instance of the annotation bean for a particular existing annotation file
        try {
            b bean = new b(fileName);
            bean.a();
            bean.a(regions.intValue(), writer);
        }
        catch(Exception e) {
            System.out.println("GetAnnotations exception: " + e.getMessage());
            return e.getMessage();
        }
        return null;
    }

    public final String getAnnotations(String fileName, Integer regions)
    {
        StringWriter writer = new StringWriter(1024);
        String error;

        if ((error = getAnnotations(fileName, regions, writer)) == null) {
            return writer.toString();
        }
        else return "<status><value>-1</value><message>" + error + "</message></status>";
    }

    /**
     * Reads the existing file, applies deletions, then merges the parsed additions, in that order.
     * Returns null on success or the error text.
     */
    public static String changeAnnotations(String fileName, Collection deletables, InputSource source, Integer regions, Writer writer)
    {
        System.out.println("ChangeAnnotations called! " + fileName);
        try {
            b bean = new b(fileName);
            try {
                // An IOException from any call in this block, not only from reading, takes the
                // new-file path below.
                bean.a();
                if (deletables != null)
                    bean.a(deletables);
                if (source != null) {
                    b bean2 = new b(null);
                    bean2.a(source);
                    bean.a(bean2);
                    System.out.println("ChangeAnnotations: annotations added/modified");
                }
            }
            catch(IOException ioe) {
                // no existing annotation file: start a new one from the source
                if (source != null) {
                    bean.a(source);
                    bean.a(0);
                    System.out.println("ChangeAnnotations: annotations added to new file");
                }
            }
            // The file is written only when something was deleted or added.
            if (deletables != null || source != null) {
                bean.b();
                System.out.println("ChangeAnnotations: annotations serialized");
            }
            // regions is unboxed only here, so it may be null when writer is null.
            if (writer != null)
                bean.a(regions.intValue(), writer);
        }
        catch(Exception e) {
            String error = "ChangeAnnotations exception: " + e.getMessage();
            System.out.println(error);
            return error;
        }
        return null;
    }

    /**
     * With response false, success gives a status document with value 0 instead of the annotation
     * output.
     */
    public final String changeAnnotations(String fileName, Collection deletables, String newAnnotations, Integer regions, boolean response)
    {
        InputSource source = null;
        StringWriter writer = null;
        String error;
        
        if (newAnnotations != null)
            source = new InputSource(new StringReader(newAnnotations));
        if (response)
            writer = new StringWriter(1024);
        if ((error = changeAnnotations(fileName, deletables, source, regions, writer)) == null) {
            if (writer != null)
                return writer.toString();
            else return "<status><value>0</value><message></message></status>";
        }
        else return "<status><value>-1</value><message>" + error + "</message></status>";
    }

    public native String GetSettings(String key);
    public native String SetSettings(String key, String value);
    
    public native String CancelPreviewImage(String previewUrl);

    // Returns the preview pixel data for a file
    public native int[] GetPreviewData(String fileName);

    public native boolean GetColorPalette(int flags, Boolean init);
    public native boolean SetColorPaletteEntry(String colorName,
        int red, int green, int blue, int alpha, int isDisplayedFlag,
        int valueCode);

    public final boolean loadColorPalette()
    {
        return GetColorPalette(1, paletteFlag);
    }

    /**
     * Stops at the first entry the native call rejects and returns false. That entry, the later
     * entries and paletteDirty stay dirty, so a retry resends them; earlier entries are already
     * cleared.
     */
    public final boolean saveColorPalette()
    {
        boolean result = true;
        if (paletteDirty) {
            for (int i = 0; i < entries.size(); i++) {
                PaletteColor pc = (PaletteColor)entries.get(i);
                if (pc.dirty) {
                    // The trimmed name is sent, while paletteByName stays keyed by the untrimmed
                    // name.
                    String name = pc.name.trim();
                    // Note: the PaletteColor member "flag" is passed as "IsDisplayed"
                    int flag = pc.flag ? 1 : 0;
                    if (!SetColorPaletteEntry(name, pc.color.getRed(), 
                            pc.color.getGreen(), pc.color.getBlue(),
                            0, flag, 3)) {
                        return false;
                    }
                    pc.dirty = false;
                }
            }
            paletteDirty = false;
        }
        return result;
    }

    // The following native methods are used to implement a pop-up dialog box
    // showing "image file info"
    public native boolean ShowFileInfoInit(Component component);
    public native boolean ShowFileInfoPaint(Component component, String title);
    public native boolean ShowFileInfoExit(Component component);
    
    // The following native methods give the user access to the
    // "License Server Name" dialog box and license checking.
    public native boolean ShowLicenseSetupPaint(Component component);
    public native String GetLicenseServerName();
    public native boolean CheckLicense(String action);

    // Determines if the current proposed color update requires a server call
    public final boolean needsUpdate(String colorName, int color, boolean useB)
    {
        PaletteColor pc = (PaletteColor)paletteByName.get(colorName);
        if (pc == null)
            return true; // don't know about it
        // getRGB includes alpha, and setPaletteColor stores colors through Color(int), which is
        // opaque. Pass 0xFF alpha (0xFFFF0000, not 0x00FF0000), or the comparison always differs.
        if (pc.color.getRGB() != color)
            return true; // color is new
        if (pc.flag != useB)
            return true; // flag is new
        return false;
    }

    // Retrieves a PaletteColor object given a color name
    public final PaletteColor getPaletteColor(String colorName)
    {
        return (PaletteColor)paletteByName.get(colorName);
    }

    // Creates or updates a color entry in the color palette hash table,
    // ensuring that the "dirty" flag is set if it was created or changed.
    public final void setPaletteColor(String colorName, int color, boolean useB)
    {
        PaletteColor pc = (PaletteColor)paletteByName.get(colorName);
        if (pc == null) {
            pc = new PaletteColor(colorName, color, useB, 3);
            pc.dirty = true;
            paletteByName.put(colorName, pc);
            entries.add(pc);
        }
        else {
            // The same alpha rule as needsUpdate applies here; without 0xFF alpha the entry is
            // marked dirty on every call.
            if (pc.color.getRGB() != color) {
                pc.color = new Color(color);
                pc.dirty = true;
            }
            if (pc.flag != useB) {
                pc.flag = useB;
                pc.dirty = true;
            }
        }
        if (pc.dirty)
            paletteDirty = true;
    }

    /**
     * Entries added here are not marked dirty, so saveColorPalette does not send them. A repeated
     * name replaces the map entry, but its old entry stays in entries.
     */
    public void addPaletteColor(String colorName, int color, int useBackground, int isDisplayed)
    {
        PaletteColor pc = new PaletteColor(colorName, color, useBackground != 0, isDisplayed);
        paletteByName.put(colorName, pc);
        
        // keep the colors ordered by name so that the UI will show them nicer...
        int i;
        // Scans back to the last name that sorts below the new one, ignoring case, so equal names
        // go after existing ones. With Blue and Red present, green stops at Blue and is inserted
        // at index 1.
        for (i = entries.size() - 1; i >= 0; i--) {
            PaletteColor pc2 = (PaletteColor)entries.get(i);
            if (pc2.name.compareToIgnoreCase(pc.name) < 0) {
                break;
            }
        }
        entries.insertElementAt(pc, i + 1);
    }
}
