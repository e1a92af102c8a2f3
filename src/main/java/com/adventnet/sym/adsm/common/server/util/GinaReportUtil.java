package com.adventnet.sym.adsm.common.server.util;

/**
 * Names of the operating systems reported for the computers of a domain.
 */
public class GinaReportUtil {

    public static final int MAC_OS_TYPE = 2;

    private static final String[] MAC_OS_X_NAMES = { "Mac OS X Cheetah", "Mac OS X Puma", "Mac OS X Jaguar",
            "Mac OS X Panther", "Mac OS X Tiger", "Mac OS X Leopard", "Mac OS X Snow Leopard", "Mac OS X Lion",
            "OS X Mountain Lion", "OS X Mavericks", "OS X Yosemite", "OS X El Capitan", "macOS Sierra",
            "macOS High Sierra", "macOS Mojave", "macOS Catalina" };

    private static final String[] MAC_OS_NAMES = { "macOS Big Sur", "macOS Monterey", "macOS Ventura",
            "macOS Sonoma", "macOS Sequoia" };

    /**
     * Release name of a version ("10.15" gives "macOS Catalina", "12.1" gives "macOS Monterey");
     * "" for an unknown version or type.
     */
    public static String getOSName(int osType, String version) {
        try {
            String[] parts = version.split("\\.");
            int major = Integer.parseInt(parts[0]);
            if (osType == MAC_OS_TYPE && major == 10) {
                return MAC_OS_X_NAMES[Integer.parseInt(parts[1])];
            }
            if (osType == MAC_OS_TYPE && major > 10) {
                return MAC_OS_NAMES[major - 11];
            }
        } catch (RuntimeException e) {
            // unknown version
        }
        return "";
    }
}
