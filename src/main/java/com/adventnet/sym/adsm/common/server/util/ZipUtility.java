package com.adventnet.sym.adsm.common.server.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Zips the files of a folder into a zip of the given name in that folder. */
public class ZipUtility {

    public static void addtoZip(String dir, String zipName) throws Exception {
        CommonUtil.zip(dir);
        Files.move(new File(dir + ".zip").toPath(), new File(dir, zipName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
