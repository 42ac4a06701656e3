/*
 * Bridges to a native library and keeps a list of named colour entries, alongside helpers for
 * annotation files. loadLibrary must succeed before any native method is called. Named colours
 * live in two places, the ordered channels vector and the channelsByName map, and putChannel and
 * insertSorted update both. putChannel marks changed entries locked and the object modified;
 * saveModified pushes the locked entries through a native call and clears those marks. The
 * annotation methods read, merge, edit and save files through XfdfDocument and return XML text:
 * either the annotations or a status element.
 */
package com.valvonex.bitmapview.client;

public final class ImageListLibrary {

    private static String  lastPath;
    
    /**
     * insertSorted keeps this vector in case-insensitive name order, while putChannel appends new
     * names at the end.
     */
    public java.util.Vector channels = new java.util.Vector(0, 50);
    private java.util.HashMap channelsByName = new java.util.HashMap();
    /**
     * Set by putChannel whenever an entry ends up locked; cleared only when saveModified pushes
     * every locked entry successfully.
     */
    private boolean modified = false;
    private Boolean enabled = new Boolean(true);

    public static void loadLibrary(String path) {
        boolean b = false;
        try {
            if (path != null) {
                try {
                    // System.load needs a full file path, so a backslash and the file name are
                    // appended: a directory D becomes D\ImageListStandalone.dll.
                    System.load(path+"\\ImageListStandalone.dll");
                    b = true;
                }
                catch(UnsatisfiedLinkError er) {
                    System.out.println("Error loading ImageListStandalone from: "+path);
                    System.out.println(er);
                }
            }
            if (!b) {
                // The fallback searches java.library.path for the platform-mapped library name.
                // Link failures in both steps are printed, not thrown, so the caller gets no
                // signal that loading failed.
                System.loadLibrary("ImageListStandalone");
            }
        }
        catch(UnsatisfiedLinkError ule) {
            System.out.println("Error loading ImageListStandalone in general");
            System.out.println(ule);
        }
    }
    
    private native void m(String mode);
    public final native String a(String filePath, int labelMode);
    public final native String b(String filePath);
    public final native String c(String filePath);
    public final native String d(String filePath);
    public final native String e(String filePath);
    public final native String f(String filePath);
    public final native String g(String filePath);
    public final native String h(String filePath);
    public final native String a(String filePath, String pageCode);
    public final native String      i(String filePath);
    public final native int[]       j(String filePath);
    private native boolean        a(int option, Boolean flag);
    private native boolean        a(String filePath, int r, int g, int b, int f, int i, int m);
    public final boolean saveSettings() {
        return a(1, enabled);
    }
    /**
     * Returns true at once when nothing is modified. Otherwise it walks channels in order and
     * pushes each locked entry with its trimmed name, colour components and enabled flag as 1 or
     * 0. The first false result stops the walk, leaving that entry and every later one still
     * locked and modified still true, so a later call retries them. Entries pushed before the
     * failure have locked cleared.
     */
    public final boolean saveModified() {
        boolean result = true;
        if (modified) {
            int i = 0;
            // push changed entries to the native side
            for (i = 0; i < channels.size(); i++) {
                NamedColor c = (NamedColor)channels.get(i);
                if (c.locked) {
                    String name = c.name.trim();
                    result = a(name, c.color.getRed(), c.color.getGreen(), c.color.getBlue(), 0, c.enabled ? 1 : 0, 3);
                    if (!result) {
                        break;
                    }
                    c.locked = false;
                }
            }
        }
        if (result) {
            this.modified = false;
        }
        return result;
    }
    public final native boolean     a(java.awt.Component component);
    public final native boolean     a(java.awt.Component component, String componentName);
    public final native boolean     b(java.awt.Component component);
    private native boolean        c(java.awt.Component component);
    public final native  String      c();
    public final native boolean     k(String filePath);


    // returns null upon success or the exception message
    private static String writeAnnotations(String filePaths, Integer planeIndex, java.io.Writer writer) {
        System.out.println("GetAnnotations called! "+filePaths);
        String errorMessage = null;
        try {
            // filePaths is a list separated by '|', and empty pieces are skipped. Example:
            // a.xfdf||b.xfdf parses a.xfdf and b.xfdf and merges both into one document.
            if (filePaths != null && filePaths.length() > 0) {
                String files[] = filePaths.split("\\|");
                eg.imagebean.XfdfDocument aggregateXfdf = null;
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].length() > 0) {
                        eg.imagebean.XfdfDocument newXfdf = new eg.imagebean.XfdfDocument(files[i]);
                        newXfdf.parseFile();
                        if (aggregateXfdf == null) {
                            // The aggregate is created lazily, so a list without any non-empty
                            // path writes nothing and still reports success with a null message.
                            aggregateXfdf = new eg.imagebean.XfdfDocument(null);
                        }
                        aggregateXfdf.addAnnotations(newXfdf, false);
                    }
                }

                if (aggregateXfdf != null) { // At least one file found
                    // planeIndex is unboxed only here, so it may be null when no file is named.
                    aggregateXfdf.writeAnnotations(planeIndex.intValue(), writer);
                }
            }
        }
        catch (Exception e) {
            System.out.println("GetAnnotations exception: "+e.getMessage());
            // Any failure, such as a parse error in one file, abandons the whole merge and returns
            // the exception message.
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }
    
    public final String getAnnotations(String filePaths, Integer planeIndex) {
        String result = null;
        // Collects output in memory and returns it on success; on failure it returns a status
        // element with value -1 and the error message.
        java.io.StringWriter sw = new java.io.StringWriter(1024);
        String err = writeAnnotations(filePaths, planeIndex, sw);
        if (err == null) {
            result = sw.toString();
        }
        else {
            result = "<status>"+
                             "<value>-1</value>"+
                             "<message>"+err+"</message>"+
                             "</status>";
        }
        return result;
    }

    private static String applyChanges(String filePath, java.util.Collection planesToRemove, org.xml.sax.InputSource annosToAdd, Integer planeIndex, java.io.Writer writer) {
        System.out.println("ChangeAnnotations called! "+filePath);
        String errorMessage = null;
        try {
            eg.imagebean.XfdfDocument annos = new eg.imagebean.XfdfDocument(filePath);
            try {
                annos.parseFile();
                if (planesToRemove != null) {
                    annos.removeAnnotations(planesToRemove);
                }
                if (annosToAdd != null) {
                    eg.imagebean.XfdfDocument newAnnos = new eg.imagebean.XfdfDocument(null);
                    newAnnos.parseStream(annosToAdd);
                    annos.addAnnotations(newAnnos, true);
                    System.out.println("ChangeAnnotations: annotations added/modified");
                }
            }
            catch (java.io.IOException e) {
                // If reading the existing file throws an IOException, the document is built from
                // the new annotations alone and numbered from 0. In that case planesToRemove is
                // not applied, and with nothing to add the document stays empty.
                if (annosToAdd != null) {
                    annos.parseStream(annosToAdd);
                    annos.numberAnnotations(0);
                    System.out.println("ChangeAnnotations: annotations added to new file");
                }
            }
            // Saves only when a change was requested, so a call with both arguments null just
            // reads and returns the remaining annotations.
            if (planesToRemove != null || annosToAdd != null) {
                annos.save();
                System.out.println("ChangeAnnotations: annotations serialized");
            }
            // writer is non-null only when the caller asked for the remaining annotations, and
            // planeIndex is unboxed only in that case.
            if (writer != null) {
                annos.writeAnnotations(planeIndex.intValue(), writer);
            }
        }
        catch (Exception e) {
            errorMessage = "ChangeAnnotations exception: "+e.getMessage();
            System.out.println(errorMessage);
        }
        return errorMessage;
    }

    public final String changeAnnotations(String filePath, java.util.Collection planesToRemove, String annosToAdd, Integer planeIndex, boolean getRemaining) {
        String result = null;
        // The XML text to add is wrapped as a SAX input source; null means nothing is added.
        org.xml.sax.InputSource annotations = annosToAdd != null ?
            new org.xml.sax.InputSource(new java.io.StringReader(annosToAdd)) : null;
        java.io.StringWriter sw = getRemaining ?
            new java.io.StringWriter(1024) : null;
        String err = applyChanges(filePath, planesToRemove, annotations, planeIndex, sw);
        // On success the result is the remaining annotations when getRemaining is true, else a
        // status with value 0 and an empty message. On failure the result is a status with value
        // -1 and the prefixed error.
        if (err == null) {
            result = sw != null ? sw.toString() :
                "<status>"+
                        "<value>0</value>"+
                        "<message></message>"+
                        "</status>";
        }
        else {
            result = "<status>"+
                             "<value>-1</value>"+
                             "<message>"+err+"</message>"+
                             "</status>";
        }
        return result;
    }

    /**
     * Reports whether putChannel with the same arguments would alter anything. An unknown name, a
     * different packed RGB value or a different enabled flag counts as a change.
     */
    public final boolean hasChanged(String chName, int rgb, boolean checked) {
        boolean changed = false;
        NamedColor c = (NamedColor)channelsByName.get(chName);
        if (c == null) {
            changed = true;
        }
        else if (c.color.getRGB() != rgb) {
            changed = true;
        }
        else if (c.enabled != checked) {
            changed = true;
        }
        return changed;
    }

    public final NamedColor getChannel(String chName) {
        NamedColor result = (NamedColor)channelsByName.get(chName);
        return result;
    }

    /**
     * A new name becomes a locked entry with mode 3, appended to channels and added to the map.
     * For an existing name, the colour and enabled flag are replaced only when they differ, and
     * each difference marks the entry locked. modified is raised whenever the entry ends up
     * locked, including an entry still locked from an earlier unsaved call.
     */
    public final void putChannel(String chName, int rgb, boolean checked) {
        NamedColor c = (NamedColor)channelsByName.get(chName);
        if (c == null) {
            c = new NamedColor(chName, rgb, checked, 3);
            c.locked = true;
            channelsByName.put(chName, c);
            channels.add(c);
        }
        else {
            if (c.color.getRGB() != rgb) {
                c.color = new java.awt.Color(rgb);
                c.locked = true;
            }
            if (c.enabled != checked) {
                c.enabled = checked;
                c.locked = true;
            }
        }
        if (c.locked) {
            this.modified = true;
        }
    }

    /**
     * Scans from the end for the last name that is smaller ignoring case and inserts just after
     * it, so the new entry lands before any equal names. With no smaller name it goes to index 0.
     * Example: apple, Cherry plus banana gives apple, banana, Cherry; zebra is appended; Aa goes
     * first. Unlike putChannel, it sets neither locked nor modified.
     */
    private void insertSorted(String chName, int rgb, int checked, int mode) {
        NamedColor c = new NamedColor(chName, rgb, checked != 0, mode);
        channelsByName.put(chName, c);
        boolean inserted = false;
        for (int i = channels.size() - 1; i >= 0; i--) {
            NamedColor c2 = (NamedColor)channels.get(i);
            if (c2.name.compareToIgnoreCase(c.name) < 0) {
                if (i != channels.size() - 1) {
                    channels.insertElementAt(c, i + 1);
                }
                else {
                    channels.add(c);
                }
                inserted = true;
                break;
            }
        }
        // no smaller name found: the new entry goes first
        if (!inserted) {
            channels.insertElementAt(c, 0);
        }
    }

}
