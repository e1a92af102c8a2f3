// Stand-in for the maker's persistence framework: tells the host operating system.
package com.adventnet.persistence.util;

import java.util.Locale;

public class OSCheckUtil {
    public static final int WINDOWS = 1;
    public static final int OTHER = 2;

    public static int getOS() {
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows") ? WINDOWS : OTHER;
    }

    public static boolean isWindows(int os) {
        return os == WINDOWS;
    }
}
