/*
 * Checks the operating system from the os.name and os.version system properties. ensureLoaded has
 * an empty body, so calling it only makes the JVM load and initialize this class.
 */
package com.valvonex.bitmapview.client;

public final class PlatformUtil {
    static void ensureLoaded()
    {
    }

    private static boolean isMacOs()
    {
        String s = System.getProperty("os.name");
        return s.startsWith("Mac OS X");
    }

    /**
     * "10.6.8" splits into ["10","6","8"], and 6 >= 6 gives true. "10.5" gives false, "11.0" gives
     * false because the major part is not "10", and a non-numeric minor part also gives false.
     */
    private static boolean isMacOsXAtLeast10_6()
    {
        System.getProperty("os.name");
        if(!System.getProperty("os.name").startsWith("Mac OS X"))
            return false;

        String s1 = System.getProperty("os.version");
        String as[];
        if(!(as = s1.split("\\."))[0].equals("10"))
            return false;

        if(as.length < 2)
            return false;
        try
        {
            int i = Integer.parseInt(as[1]);
            if(i >= 6)
                return true;
        }
        catch(NumberFormatException numberformatexception)
        {
        }

        return false;
    }
}
