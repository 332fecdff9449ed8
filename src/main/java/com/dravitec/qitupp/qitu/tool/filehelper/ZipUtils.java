/*
 * Walks every entry of the archive, creating folders and copying file bytes under folderPath
 * through one 8 KB buffer, and posts a progress message after each entry, folders included.
 */
package com.dravitec.qitupp.qitu.tool.filehelper;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a template's zip, reporting progress to a handler (what=2, arg1=percent).
 */
public class ZipUtils {

    /**
     * Unzips zipFile into folderPath. Progress runs from startPercent (what was reached before,
     * e.g. by the download) to 100.
     */
    public static void upZipFile(File zipFile, String folderPath, int startPercent, Handler handler) throws IOException {
        new File(folderPath).mkdirs();
        // The ZipFile is closed in finally even when an entry fails, but the exception still
        // reaches the caller.
        ZipFile zf = new ZipFile(zipFile);
        try {
            int total = zf.size();
            int done = 0;
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File dest = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    dest.mkdirs();
                } else {
                    // Parent folders are created for files whose folder entry comes later or is
                    // absent.
                    dest.getParentFile().mkdirs();
                    InputStream in = zf.getInputStream(entry);
                    OutputStream out = new FileOutputStream(dest);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    in.close();
                    out.close();
                }
                done++;
                // With a null handler the unzip runs silently.
                if (handler != null) {
                    Message msg = handler.obtainMessage(2);
                    // Progress is spread over the entries by count, not by size: starting at 90
                    // with 4 entries, the first gives 90 + 10·1/4 = 92, and the last gives exactly
                    // 100.
                    msg.arg1 = startPercent + (100 - startPercent) * done / total;
                    handler.sendMessage(msg);
                }
            }
        } finally {
            zf.close();
        }
    }
}
