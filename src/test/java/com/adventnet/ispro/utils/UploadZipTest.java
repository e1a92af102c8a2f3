/*
 * Runs UploadZip.main on a temporary logs folder. It checks that the program gzips a zip of the
 * folder's own .txt and .log files into logs/support, and uploads it through the proxy named by
 * upload.proxy.host to a local receiver. It also checks that the file is kept when the upload does
 * not happen. Each test builds its own folder, and the intermediate supportlogs.zip is made in the
 * working directory, so it is deleted after each test.
 */
package com.adventnet.ispro.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import host.upload.UploadReceiver;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs with -Dswing.defaultlaf=host.windows.ShellTypeLookAndFeel (pom), the Windows shell's file types.
class UploadZipTest
{
    @TempDir
    File dir;

    @AfterEach
    void removeIntermediateZip()
    {
        // The zip is created relative to the working directory, outside the TempDir, so removing
        // the TempDir does not remove it.
        new File("supportlogs.zip").delete();
    }

    /**
     * Holds two files that should be zipped, one file with another extension and one inside a
     * subfolder, which should not be zipped. The folder old is made first so that older.log can be
     * written into it.
     */
    private File logs() throws Exception
    {
        File logs = new File(dir, "logs");
        new File(logs, "old").mkdirs();
        Files.write(new File(logs, "server.txt").toPath(), "started".getBytes());
        Files.write(new File(logs, "access.log").toPath(), "GET /".getBytes());
        Files.write(new File(logs, "core.dat").toPath(), "binary".getBytes());
        Files.write(new File(logs, "old/older.log").toPath(), "skipped".getBytes());
        return logs;
    }

    /**
     * Reads every entry into a map of name to text, sorted by name, so whole archives compare with
     * one assertEquals.
     */
    private static Map<String, String> unzip(InputStream in) throws Exception
    {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(in))
        {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            {
                entries.put(e.getName(), new String(readAll(zip)));
            }
        }
        return entries;
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read returns 0 or -1. A return of 0 happens only for an empty buffer, which
        // this 4096-byte one is not.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    void zipsTheTextAndLogFilesAndUploadsThemThroughTheProxy() throws Exception
    {
        File logs = logs();
        File received = new File(dir, "received");
        // The receiver listens on port 80 and stores the upload and its form fields under
        // received. upload.proxy.host points the upload at it.
        HttpServer receiver = UploadReceiver.start(80, received);
        System.setProperty("upload.proxy.host", "localhost");
        try
        {
            // The arguments are the archive name, the sender address sent as the fromAddress
            // field, and the logs folder.
            UploadZip.main(new String[] {"supportlogs", "admin@example.com", logs.getPath()});
        }
        finally
        {
            // Cleared and stopped in finally, so a failed upload does not leave the proxy set for
            // later tests.
            System.clearProperty("upload.proxy.host");
            receiver.stop(0);
        }
        // Entry names are full paths under the canonical logs/support folder rather than the
        // files' real folder, so the expected keys are built the same way.
        File support = new File(logs, "support").getCanonicalFile();
        Map<String, String> expected = new TreeMap<>();
        expected.put(new File(support, "server.txt").getPath(), "started");
        expected.put(new File(support, "access.log").getPath(), "GET /");
        File uploaded = new File(received, "supportlogs.zip.gz");
        assertEquals(expected, unzip(new GZIPInputStream(new FileInputStream(uploaded))));
        // The uploaded bytes must equal the copy kept in the support folder.
        assertArrayEquals(Files.readAllBytes(new File(support, "supportlogs.zip.gz").toPath()),
            Files.readAllBytes(uploaded.toPath()));
        // The receiver saves the form fields sent with the file as a properties file.
        String fields = new String(Files.readAllBytes(new File(received, "fields.properties").toPath()));
        assertTrue(fields.contains("fromAddress=admin@example.com"), fields);
        assertTrue(fields.contains("todo=upload"), fields);
    }

    @Test
    void withoutAConnectionTheSupportFileIsKeptAndNothingIsSent() throws Exception
    {
        File logs = logs();
        // No receiver and no proxy property are set here, so nothing is sent and the archive stays
        // in logs/support.
        UploadZip.main(new String[] {"supportlogs", "admin@example.com", logs.getPath()});
        File gz = new File(logs, "support/supportlogs.zip.gz");
        assertEquals(2, unzip(new GZIPInputStream(new FileInputStream(gz))).size());
        assertFalse(UploadZip.CheckUploadAccess());
        UploadZip.main(new String[] {"supportlogs", "admin@example.com", logs.getPath()});
        // The earlier archive is a .gz in the support subfolder, so a second run still finds only
        // the two files.
        assertEquals(2, unzip(new GZIPInputStream(new FileInputStream(gz))).size(), "a second run zips no earlier archive");
        assertFalse(new File("supportlogs.zip").exists(), "the intermediate zip is removed");
    }
}
