/*
 * Sums file lengths depth-first, and turns a byte count into text with one decimal place in
 * 1024-based units.
 */
package com.dravitec.qitupp.qitu.tool.filehelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;

/**
 * Size of a file or folder (recursive) and its text, e.g. "12.3KB".
 */
public class GetFileSizeUtil {

    public long getFileSize(File f) throws Exception {
        if (!f.exists()) {
            throw new FileNotFoundException(f.getPath());
        }
        File[] children = f.listFiles();
        // listFiles is null for a plain file, whose own length is the answer.
        if (children == null) {
            return f.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /**
     * 1536 bytes gives 1.5KB; each unit starts at the next power of 1024.
     */
    public String FormetFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (fileS < 1024) {
            return fileS + "B";
        } else if (fileS < 1048576) {
            return df.format(fileS / 1024.0) + "KB";
        } else if (fileS < 1073741824) {
            return df.format(fileS / 1048576.0) + "MB";
        }
        return df.format(fileS / 1073741824.0) + "GB";
    }
}
