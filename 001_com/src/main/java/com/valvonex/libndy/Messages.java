/*
 * Holds one global resource bundle and locale for looking up and formatting user-visible text.
 * load must run first: until then getString returns the key with a not-loaded note, and format and
 * parseInt use the locale it sets.
 */
package com.valvonex.libndy;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

    public static void load(String resName, String localesClassName, URL url, boolean isDefault) throws Exception {
        Locale currentLocale;
        if (resName == null)
            currentLocale = Locale.getDefault();
        else {
            // A name like en_US splits into language and country; the language is lowercased and
            // the variant CU is added, giving en_US_CU.
            String[] p = resName.split("_");
            if (isDefault) {
                // With isDefault the JVM default locale also changes, without the CU variant.
                Locale.setDefault(p.length > 1 ? new Locale(p[0].toLowerCase(), p[1]) : new Locale(resName));
            }
            currentLocale = p.length > 1 ? new Locale(p[0].toLowerCase(), p[1], "CU") : new Locale(resName.toLowerCase(), "CU");
        }

        locale = currentLocale;
        if (DebugLog.debugEnabled)
            DebugLog.log("Current Locale: " + locale.toString());

        if (url == null) {
            bundle = ResourceBundle.getBundle(localesClassName, locale);
        } else {
            // A URL makes the bundle load through a new class loader rooted at that location;
            // otherwise the caller's class loader is searched.
            URLClassLoader loader = new URLClassLoader(new URL[] {url});
            bundle = ResourceBundle.getBundle(localesClassName, locale, loader);
        }
    }

    public static int parseInt(String val) throws ParseException {
        return NumberFormat.getNumberInstance(locale).parse(val).intValue();
    }

    public static String format(String key, Object[] args) {
        try {
            MessageFormat msg = new MessageFormat("");
            msg.setLocale(locale);

            String pattern = getString(key);
            // Doubling every single quote stops MessageFormat from treating apostrophes as
            // quoting, so text like don't {0} still substitutes; bundle patterns therefore cannot
            // use quoting themselves.
            pattern = pattern.replaceAll("'", "''");

            msg.applyPattern(pattern);
            String result = msg.format(args);
            return result;
        }
        catch (Throwable e) {
            // Any failure, including a bad pattern, yields the bare key instead of an exception.
            return key;
        }
    }

    public static String getString(String key) {
        try {
            if (bundle == null)
                return key + " (ResourceBundle not loaded)";
            return (String)bundle.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key prints a stack trace and the key itself is returned as the text.
            e.printStackTrace();
            return key;
        }
    }

    public static Locale getLocale() {
        return locale;
    }

    private static ResourceBundle bundle = null;
    private static Locale locale;
}
