package com.valvonex.bitmapview.client;

/**
 * Checks the Mac OS X version of the underlying operating system.
 */
public final class MacOsVersion {

	/**
	 * Does nothing.
	 */
	static void init() {
	}

	/**
	 * Returns whether the underlying operating system is Mac OS or not.
	 * Result depends on the "os.name" property.
	 * @return <code>true</code> when running on Mac OS.
	 */
	private static boolean isMacOs() {
		// Throws NullPointerException if os.name is not set.
		return (System.getProperty("os.name")).startsWith("Mac OS X");
	}

	/**
	 * Returns <code>true</code> when the operating system is MacOS X, version 10.6 or later.
	 * 
	 * @return <code>true</code> when the operating system is MacOS X, version
	 * 10.6 or later.
	 */
	private static boolean isMacOsTenSixOrLater() {
		final String property = System.getProperty("os.name");

		if (!isMacOs()) {
			return false;

		} else {
			// Only a major version of 10 can pass. "10.6.8" gives true, while "10.5" or a
			// non-numeric minor part gives false.
			final String[] split = (System.getProperty("os.version")).split("\\.");

			if (split[0].equals("10")) {
				if (split.length > 1) {
					try {
						if (Integer.parseInt(split[1]) >= 6) return true;

					} catch (final java.lang.NumberFormatException numberformatexception) {
						// empty
					}
				}
			}
		}

		return false;
	}
}
