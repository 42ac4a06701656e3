/*
 * Holds the process-wide locale and resource bundle that message lookups use. loadBundle must run
 * first: it builds the locale from a string such as "en_US", may set it as the JVM default, and
 * loads the named bundle from a code-base URL or the default class path. getMessage and format
 * then resolve keys against that bundle and fall back to the key itself on failure.
 */
package com.valvonex.core;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Handle locales and messages.
 */

public final class Messages {
	
	private static ResourceBundle bundle = null;
	private static Locale locale;
	
	public static void loadBundle(String locstr, String name, URL codeBase, boolean setLocale) {
		
		final String sep = "_";
		
		if (locstr == null) {
			Messages.locale = Locale.getDefault();	
		}
		else {
			
			// We have a string; make the locale with it
			String loc = locstr;
			// "en_US" splits into "en" and "US". Any parts past the second are ignored.
			String parts[] = loc.split(sep);
			
			if (setLocale) {
				if (parts.length > 1) {
					Locale.setDefault(new Locale(parts[0].toLowerCase(), parts[1]));
				}
				else {
					Locale.setDefault(new Locale(loc));
				}
			}
			
			if (parts.length > 1) {
				// The lookup locale always carries the extra "CU" field: as the variant for
				// "en_US", or as the country for a single part such as "fr".
				Messages.locale = new Locale(parts[0].toLowerCase(), parts[1], "CU");
			}
			else {
				Messages.locale = new Locale(loc.toLowerCase(), "CU");
			}
		}
		
		if (Log.enabled) {
			Log.log("Current Locale: " + Messages.locale.toString());		
		}
		
		if (codeBase != null) {
			
				// Load from the code base
				URLClassLoader loader1 =
					new URLClassLoader(new URL [] { codeBase });
				
				Messages.bundle =
					ResourceBundle.getBundle(name, Messages.locale, loader1);
		}
		else {
			Messages.bundle = ResourceBundle.getBundle(name, Messages.locale);
		}
	}

	public static int parseNumber(String str) throws ParseException {
		
		// Uses the bundle locale, so grouping and decimal separators follow it. intValue drops any
		// fraction.
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		return nf.parse(str).intValue();
	}
	
	public static String format(String key, Object[] params) {
		
		// Do not allow format to fail
		String sourcePattern;
		String targetPattern;
		MessageFormat format;

		try {
			format = new MessageFormat("");
			format.setLocale(Messages.locale);

			sourcePattern = getMessage(key);

			// Double single quotes so they are kept literally
			targetPattern = sourcePattern.replaceAll("'", "''");

			// The pattern is compiled only after the quote doubling, so {0}-style placeholders
			// still work while apostrophes print as typed.
			format.applyPattern(targetPattern);

			return format.format(params);
		}
		catch (Throwable t) {
			// Any failure, including a missing bundle or bad placeholders, gives back the bare key
			// so callers always receive text.
			return key;
		}
	}
	
	public static String getMessage(String key) {
	
		try {
			if (Messages.bundle == null) {
				// The lookup happens before loadBundle has run, so the key is returned with a
				// marker instead.
				return key + " (ResourceBundle not loaded)";
			}
			return Messages.bundle.getString(key);
		}
		catch (MissingResourceException mre)  {
			// A missing key is reported on standard error and the key itself is shown in its
			// place.
			mre.printStackTrace();
			return key;
		}
	}
	
	public static Locale getLocale() {
		return Messages.locale;
	}
}
