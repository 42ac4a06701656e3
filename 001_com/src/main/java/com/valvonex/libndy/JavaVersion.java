/*
 * Parses the running JVM's java.version property into major, minor, patch and build numbers,
 * compares it with fixed thresholds once at class load, and exposes the results as boolean flags.
 * Static initializers run in textual order, so javaVersion is read before any threshold is
 * computed.
 */
package com.valvonex.libndy;

public final class JavaVersion {
    private static boolean versionLogged = false;

    public static String javaVersion = System.getProperty("java.version");

    public static final boolean atLeastJava12 = isVersionAtLeast(1, 2, 0, 0);
    public static final boolean atLeastJava14 = isVersionAtLeast(1, 4, 0, 0);
    public static final boolean atLeastJava141 = isVersionAtLeast(1, 4, 1, 0);
    public static boolean legacyFlagE = false;
    public static final boolean atLeastJava16;
    public static boolean legacyFlagG = false;
    public static boolean legacyFlagH = false;
    public static boolean legacyFlagI = false;
    public static final boolean atLeastJava17;

    static {
        isVersionAtLeast(1, 5, 0, 0);
        atLeastJava16 = isVersionAtLeast(1, 6, 0, 0);
        isVersionAtLeast(1, 5, 0, 28);
        isVersionAtLeast(1, 6, 0, 24);
        isVersionAtLeast(1, 6, 0, 22);
        atLeastJava17 = isVersionAtLeast(1, 7, 0, 7);
    }

    private static boolean isVersionAtLeast(int pMajor, int pMinor, int pPatch, int pBuild) {
        int major, minor, patch, build;
        // A version with no dot, such as 11 or 17-ea, is handled by reading its leading digits
        // only.
        int firstDot = javaVersion.indexOf(".");
        if (firstDot == -1) {
            int digits = 0;
            while (digits < javaVersion.length() && Character.isDigit(javaVersion.charAt(digits)))
                digits++;
            major = Integer.parseInt(javaVersion.substring(0, digits));
            // For such a version an older requested major always passes, and the same major passes
            // only for a request of major.0.0 with build at most 1; for 17 against (17,0,0,1) that
            // gives true.
            return pMajor < major || (pMajor == major && pMinor == 0 && pPatch == 0 && pBuild <= 1);
        }
        int secondDot = javaVersion.indexOf(".", firstDot + 1);
        // The underscore marks the build, as in 1.6.0_24; without it, patch ends at the first dash
        // after the second dot or at the end of the string.
        int secondDash = javaVersion.indexOf("_", secondDot + 1);
        int end = javaVersion.length();
        int firstDash = javaVersion.indexOf("-", secondDot + 1);
        if (secondDash == -1) {
            if (firstDash != -1)
                end = firstDash;
            secondDash = end;
        }
        major = Integer.parseInt(javaVersion.substring(0, firstDot));
        minor = Integer.parseInt(javaVersion.substring(firstDot + 1, secondDot));
        patch = Integer.parseInt(javaVersion.substring(secondDot + 1, secondDash));

        // Build defaults to 1 when no build part follows, so 1.7.0 meets (1,7,0,1) but not
        // (1,7,0,7).
        build = 1;
        if (secondDash < end - 1)
            try {
                if ((firstDash = javaVersion.indexOf("-", secondDash + 1)) != -1 && firstDash > secondDash + 1)
                    end = firstDash;
                build = Integer.parseInt(javaVersion.substring(secondDash + 1, end));
            } catch (NumberFormatException e) {
                // A build part that does not parse as a number is logged and leaves build at 1.
                DebugLog.log("Failed to find build number in: " + javaVersion.substring(secondDash + 1, end));
            }

        // Only the first parse made while debugging is on logs the split fields; later calls stay
        // silent.
        if (!versionLogged && DebugLog.debugEnabled) {
            DebugLog.log("Java version " + javaVersion + " (" + major + ", " + minor + ", " + patch + ", " + build + ")");
            versionLogged = true;
        }

        // Compares field by field from major down; the first unequal field decides, and equal
        // fields fall through to build, so 1.6.0_24 against (1,6,0,22) reaches build and 22 <= 24
        // gives true.
        if (pMajor < major)
            return true;

        if (pMajor > major)
            return false;

        if (pMinor < minor)
            return true;
        if (pMinor > minor)
            return false;

        if (pPatch < patch)
            return true;
        if (pPatch > patch)
            return false;

        if (pBuild <= build)
            return true;

        return false;
    }
}
