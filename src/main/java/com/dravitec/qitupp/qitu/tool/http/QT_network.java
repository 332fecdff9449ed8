/*
 * Image loading works in two layers: ImageLoader's shared memory cache answers at once, and
 * otherwise a worker thread reads a disk copy named by the URL's hash, or downloads and stores
 * one, then posts the result to the main thread. Template zips are downloaded to a temporary file,
 * unzipped and deleted before the callback. Uploads send a single file as a multipart POST and
 * return the reply as text. The handler is bound to the main looper, so the image and zip
 * callbacks run on the UI thread.
 */
package com.dravitec.qitupp.qitu.tool.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;

import com.dravitec.qitupp.qitu.tool.ImageLoader;
import com.dravitec.qitupp.qitu.tool.filehelper.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pictures from the web (kept in ImageLoader's memory cache and ext/qt_PhotoWallFalls while sfhc
 * is on), template zips into ext/Models/<id>/, and multipart uploads.
 */
public class QT_network {

    private static final String TAG = "QT_network";

    //是否缓存
    public boolean sfhc = true;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns the cached picture, or null and then hands the picture (null on failure) to
     * imageCallback on the UI thread.
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        final LruCache<String, Bitmap> memory = ImageLoader.getInstance().imageCache;
        // sfhc is copied once, so the worker thread uses the setting in force when the call was
        // made.
        final boolean cache = sfhc;
        if (cache) {
            Bitmap bm = memory.get(imageUrl);
            if (bm != null && !bm.isRecycled()) {
                // A memory hit returns at once and the callback is never called; callers must
                // handle both a non-null return and a later callback.
                return new BitmapDrawable(bm);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                // The disk name is the URL's hashCode in hex, so the same URL always maps to the
                // same file.
                File cacheFile = new File(Environment.getExternalStorageDirectory().getPath()
                        + "/qt_PhotoWallFalls/" + Integer.toHexString(imageUrl.hashCode()));
                try {
                    // With caching off, the disk copy is neither read nor written, and the picture
                    // is always fetched.
                    if (cache && cacheFile.exists()) {
                        bm = BitmapFactory.decodeFile(cacheFile.getPath());
                    } else {
                        byte[] data = readAll(new URL(imageUrl).openStream());
                        bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Only bytes that decoded to a picture are stored, and they are the raw
                        // downloaded data rather than a re-encoded bitmap.
                        if (cache && bm != null) {
                            cacheFile.getParentFile().mkdirs();
                            OutputStream out = new FileOutputStream(cacheFile);
                            out.write(data);
                            out.close();
                        }
                    }
                } catch (IOException e) {
                    // An I/O error is only logged; if it came while writing the disk copy, the
                    // decoded bitmap is still cached and delivered.
                    Log.e(TAG, "loadDrawable " + imageUrl, e);
                }
                if (cache && bm != null) {
                    memory.put(imageUrl, bm);
                }
                final Drawable drawable = bm == null ? null : new BitmapDrawable(bm);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageCallback.imageLoaded(drawable);
                    }
                });
            }
        }).start();
        return null;
    }

    //下载模板并解压到 ext/Models/<id>/，完成后回调
    public void getZip(final String box, final int id, final ZipCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String dir = Environment.getExternalStorageDirectory().getPath() + "/Models/";
                File zip = new File(dir + id + ".zip");
                try {
                    download(box, zip, null, 0);
                    // Unzips with no handler, so no progress is reported, then removes the zip.
                    ZipUtils.upZipFile(zip, dir + id, 0, null);
                    zip.delete();
                } catch (IOException e) {
                    Log.e(TAG, "getZip " + box, e);
                    // On any failure the error is only logged and the callback is never called.
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.zipLoaded(id);
                    }
                });
            }
        }).start();
    }

    /**
     * Saves url into dest; with a handler, reports what=2 arg1=percent up to maxPercent. A failed
     * download leaves no file.
     */
    static void download(String url, File dest, Handler progress, int maxPercent) throws IOException {
        dest.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getContentLength is -1 when the server gives no length, and then no progress is
            // sent.
            long length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            long done = 0;
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                done += len;
                if (progress != null && length > 0) {
                    Message msg = progress.obtainMessage(2);
                    // done·maxPercent is computed as a long before dividing: 450 KB of 1000 KB
                    // with maxPercent 90 gives 40.
                    msg.arg1 = (int) (done * maxPercent / length);
                    progress.sendMessage(msg);
                }
            }
            in.close();
            out.close();
        } catch (IOException e) {
            // The partial file is removed before the error goes on to the caller; disconnect still
            // runs in finally.
            dest.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    //同步上传，返回服务器保存的文件名
    public static String uploadFile(Object caller, String path, String url) {
        // Blocks the calling thread for the whole upload; on Android a network call on the main
        // thread throws, so call it from a worker.
        try {
            return upload(new FileInputStream(path), new File(path).getName(), url);
        } catch (IOException e) {
            Log.e(TAG, "uploadFile " + path, e);
            // Failures are logged and reported as an empty string instead of throwing.
            return "";
        }
    }

    public static String uploadVipImgFile(Context context, Object caller, String assetName, String url) {
        try {
            return upload(context.getAssets().open(assetName), assetName, url);
        } catch (IOException e) {
            Log.e(TAG, "uploadVipImgFile " + assetName, e);
            return "";
        }
    }

    private static String upload(InputStream in, String fileName, String url) throws IOException {
        // The boundary is built from the current time; it opens the single part with a leading --
        // and ends the body with a trailing --.
        String boundary = "----qitu" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // The whole file is read into memory before it is written, so its size is bounded by
            // the heap.
            out.write(readAll(in));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // The server's reply body, trimmed of whitespace, is the return value; getInputStream
            // throws on an error status, which reaches the callers' catch.
            return new String(readAll(conn.getInputStream()), "UTF-8").trim();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads to the end of the stream and closes the stream it was given.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable);
    }

    public interface ZipCallback {
        public void zipLoaded(int id);
    }
}
