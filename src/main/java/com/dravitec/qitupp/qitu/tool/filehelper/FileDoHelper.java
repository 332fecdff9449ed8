/*
 * Static file helpers; the picture and text savers all create missing parent folders, write the
 * whole content, and log rather than throw an IOException.
 */
package com.dravitec.qitupp.qitu.tool.filehelper;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * File helpers: recursive delete, random names, saving pictures and text under external storage.
 */
public class FileDoHelper {

    //删除文件或整个文件夹
    public static void delete(String path) {
        deleteFile(new File(path));
    }

    /**
     * Children are removed first, since File.delete fails on a non-empty folder; listFiles is null
     * for a plain file or an unreadable path, which ends the recursion.
     */
    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The result of delete is ignored, so a missing path does nothing.
        file.delete();
    }

    public static String getRandomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        // Each of the length characters is drawn uniformly from the 36 lowercase letters and
        // digits, using a fresh Random.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(base.charAt(random.nextInt(base.length())));
        }
        return sb.toString();
    }

    //ext/qt_images/name
    public static void saveCroppedImage(Bitmap bmp, String name) {
        saveBitmap(bmp, Environment.getExternalStorageDirectory().getPath() + "/qt_images/" + name,
                Bitmap.CompressFormat.JPEG);
    }

    //ext/qitu/qt_images/<zpid>/name
    public static void saveZpImage(Bitmap bmp, String name, int zpid) {
        saveBitmap(bmp, Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + zpid + "/" + name,
                Bitmap.CompressFormat.JPEG);
    }

    //蒙版存为PNG，保留透明
    public static void saveMask1(Bitmap bmp, int zpid, String path) {
        saveBitmap(bmp, path, Bitmap.CompressFormat.PNG);
    }

    public static void saveFile(String text, String path) {
        try {
            File file = new File(path);
            // path needs a parent folder, because for a bare name getParentFile returns null.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // Text is stored as UTF-8 and replaces any existing file.
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void saveBitmap(Bitmap bmp, String path, Bitmap.CompressFormat format) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality; PNG ignores it.
            bmp.compress(format, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
