// Stand-in for the maker's framework backup tool: only its switch for console progress.
package com.adventnet.mfw;

public class BackupDB {
    public static boolean SHOW_STATUS = false;
}
