/*
 * Runs the download and unzip on a new thread, splitting one progress scale so the download fills
 * 0 to 90 and the unzip 90 to 100. The finish callback is posted to the main thread.
 */
package com.dravitec.qitupp.qitu.tool.http;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dravitec.qitupp.qitu.tool.filehelper.ZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * Leaflet templates: downloads ext/qitu/Models/<id>.zip and unzips it into ext/qitu/Models/<id>/,
 * reporting progress (what=2, arg1=percent) on the way.
 */
public class QT_networks {

    /**
     * The share of the progress bar given to the download; the rest goes to unzipping.
     */
    private static final int DOWNLOAD_PERCENT = 90;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void getZip(final String box, final int id, final Handler progress, final ZipCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String dir = Environment.getExternalStorageDirectory().getPath() + "/qitu/Models/";
                File zip = new File(dir + id + ".zip");
                try {
                    QT_network.download(box, zip, progress, DOWNLOAD_PERCENT);
                    // Unlike QT_network.getZip, this keeps the zip file after unzipping.
                    ZipUtils.upZipFile(zip, dir + id, DOWNLOAD_PERCENT, progress);
                } catch (IOException e) {
                    Log.e("QT_networks", "getZip " + box, e);
                    // On error only a log line is written; neither the callback nor a final
                    // progress message comes.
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

    public interface ZipCallback {
        public void zipLoaded(int id);
    }
}
