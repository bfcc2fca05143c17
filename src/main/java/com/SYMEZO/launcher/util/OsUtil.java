/*
 * Works out the platform from the os.name system property and caches the result in a static field.
 */
package com.SYMEZO.launcher.util;

public class OsUtil {
    private static OS os = null;

    /**
     * @return the os
     */
    public static OS getOS() {
        if (os != null) {
            return os;
        }

        String osName = getOsName();

        // A name matching none of the prefixes leaves os null, so getOS returns null and checks
        // again on the next call.
        if (osName.toLowerCase().startsWith("mac os")) {
            os = OS.MAC_OS;
        } else if (osName.toLowerCase().startsWith("windows")) {
            os = OS.WINDOWS;
        } else if (osName.toLowerCase().startsWith("linux")) {
            os = OS.LINUX;
        }

        return os;
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    // Enum for OS
    public enum OS {
        WINDOWS, LINUX, MAC_OS
    }
}
