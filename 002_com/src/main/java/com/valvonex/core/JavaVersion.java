/*
 * Parses the java.version system property into major, minor, micro and build numbers and compares
 * them with requested versions. The public flags are computed once during class initialization.
 * Flags in field initializers are set before the static block runs, and all of them read version,
 * which is declared above them. The first parse logs the decoded version when logging is already
 * enabled.
 */
package com.valvonex.core;

public final class JavaVersion {

	private static boolean loggedVersion = false;

	/**
	 * Declared before the flags so that it is set before their initializers call the parser.
	 */
	public static String version = System.getProperty("java.version");
	
	public static final boolean isJava12 = 
		isJavaVersionAtLeast(1, 2, 0, 0);

	public static final boolean isJava14 = 
		isJavaVersionAtLeast(1, 4, 0, 0);

	public static final boolean isJava141 = 
		isJavaVersionAtLeast(1, 4, 1, 0);

	private static boolean java15Patch;

	public static final boolean isJava16;

	private static boolean java16Patch;
	private static boolean java16Patch2;
	private static boolean java16Patch3;

	public static final boolean isJava17;

	static {
		isJavaVersionAtLeast(1, 5, 0, 0);
		isJava16 = isJavaVersionAtLeast(1, 6, 0, 0);
		isJavaVersionAtLeast(1, 5, 0, 28);
		isJavaVersionAtLeast(1, 6, 0, 24);
		isJavaVersionAtLeast(1, 6, 0, 22);
		isJava17 = isJavaVersionAtLeast(1, 7, 0, 7);
	}
	
	private static boolean isJavaVersionAtLeast(int major, int minor1,	int minor2, int patch) {		
		
		// For "1.6.0_24" the periods are at 1 and 3 and the underscore at 5, which gives 1, 6, 0
		// and build 24.
		int firstPeriod = version.indexOf(".");
		int secondPeriod = version.indexOf(".", firstPeriod + 1);
		int underscore = version.indexOf("_", secondPeriod + 1);
		int dash;
		
		int major_java;
		int minor1_java;
		int minor2_java;
		int patch_java;
		
		int lastIndex = version.length();
		
		dash = version.indexOf("-", secondPeriod + 1);
		
		// With no underscore the micro part runs up to a dash or to the end. "1.7.0" takes micro
		// "0" and keeps the default build of 1.
		if (underscore == -1) {
			if (dash != -1) {
				lastIndex = dash;
			}
			underscore = lastIndex;
		}
		
		// A version with no period, such as "9", is read whole as the major number, with both
		// minors set to 0.
		if (firstPeriod == -1) {
			major_java = new Integer(version.substring(0,
				underscore)).intValue();
			minor1_java = 0;
			minor2_java = 0;
		}
		else {
		major_java = new Integer(version.substring(0,
			firstPeriod)).intValue();
		
		minor1_java = new Integer(
			version.substring(firstPeriod + 1, secondPeriod)).intValue();
						
		minor2_java =	new Integer(
			version.substring(secondPeriod + 1, underscore)).intValue();
		}
			
		patch_java = 1;
		
		// The build is parsed only if at least one character follows the underscore. A dash right
		// after the underscore is not treated as the end of the build.
		if (underscore < lastIndex - 1) {

			int lastIndex2 = lastIndex;
						
			try {

				if (((dash = version.indexOf("-", underscore + 1)) != -1)
					&& dash > (underscore + 1)) {
					lastIndex2 = dash;
				}
				
				patch_java = new Integer(
				version.substring(underscore + 1, lastIndex2)).intValue();

			}
			catch (NumberFormatException ex) {
				Log.log("Failed to find build number in: " + version.substring(underscore + 1, lastIndex2));
			}
		}
		
		// Logs only once for the whole class, on the first call made while logging is enabled.
		if (!loggedVersion && Log.enabled) {
			Log.log("Java version " + version 
				+ " (" 	+ major_java + ", " + minor1_java + ", " +
					minor2_java + ", " + patch_java + ")");
			loggedVersion = true;
		}
		
		// Compares field by field from the most significant. A greater running field gives true at
		// once and a smaller one gives false. Asking for (1,6,0,24) on "1.6.0_22" reaches the
		// build test and returns false because 24 > 22.
		if (major < major_java) {
			return true;
		}
		else if (major > major_java) {
			return false;
		}
		// major == major_java
		if (minor1 < minor1_java) {
			return true;
		}
		else if (minor1 > minor1_java) {
			return false;
		}
		// minor1 == minor1_java
		if (minor2 < minor2_java) {
			return true;
		}
		else if (minor2 > minor2_java) {
			return false;
		}
		// minor2 == minor2_java
		if (patch <= patch_java) {
			return true;
		}
		else {
			return false;
		}
	}
}
