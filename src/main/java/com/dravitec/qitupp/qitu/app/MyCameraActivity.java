/*
 * Shows a camera preview and turns either a captured photo or an album selection into an ordered
 * path map for gotomodel. The camera opens in onResume and is released in onPause. The preview
 * needs both an open camera and a created surface, so startpreview checks both and either event
 * can start it. gotomodel takes the default template for the photo count from Bimp.dfmodels and
 * downloads its zip before starting QtmakeimageActivity. Failure paths re-enable the shutter and
 * restart the preview.
 */
package com.dravitec.qitupp.qitu.app;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.production.AlbumActivity;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;
import com.dravitec.qitupp.qitu.tool.http.QT_network;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Start of the one-picture maker: takes a photo (or picks photos from the album), fetches the
 * default template for that number of photos and opens QtmakeimageActivity with them.
 */
public class MyCameraActivity extends ActBase {

    /**
     * Null while closed or after a failed open; every method that uses it checks for null first.
     */
    private Camera camera;
    private int cameraid = 0;
    private boolean flashon = false;
    private SurfaceHolder holder;
    /**
     * Set by the surface callbacks and checked together with camera by startpreview.
     */
    private boolean surfaceready = false;
    private View flashbutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycamera);
        // the default templates, index n-1 for n photos
        Bimp.loadModeldata();

        SurfaceView surface = (SurfaceView) findViewById(R.id.camera_surface);
        holder = surface.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                surfaceready = true;
                startpreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                surfaceready = false;
                // The surface the preview draws to is going away; the camera itself stays open
                // until onPause.
                if (camera != null) camera.stopPreview();
            }
        });

        findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera == null) return;
                // Blocks a second takePicture before the first returns; it is re-enabled only on
                // the failure paths in savephoto and gotomodel.
                v.setEnabled(false);
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera c) {
                        savephoto(data);
                    }
                });
            }
        });

        findViewById(R.id.camera_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = Camera.getNumberOfCameras();
                // With a single camera there is nothing to switch to.
                if (num < 2) return;
                closecamera();
                // With 2 cameras the index cycles 0 → 1 → 0.
                cameraid = (cameraid + 1) % num;
                opencamera();
            }
        });

        flashbutton = findViewById(R.id.imageButton);
        // An alpha of 0.4 marks flash off, and each tap flips the flag and the alpha together.
        flashbutton.setAlpha(0.4f);
        flashbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashon = !flashon;
                v.setAlpha(flashon ? 1f : 0.4f);
                setflash();
            }
        });

        // 相册：选 1 到默认模板个数张照片
        findViewById(R.id.cloudbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The album starts with an empty selection. The limits allow 1 up to the number of
                // default templates, so every count has a template at index n-1. With no templates
                // loaded, maxnum is still 1 and gotomodel asks the user to retry.
                Bimp.drr.clear();
                Bimp.minnum = 1;
                Bimp.maxnum = Math.max(1, Bimp.dfmodels.size());
                startActivityForResult(new Intent(MyCameraActivity.this, AlbumActivity.class), 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopened on each resume because onPause released it; cameraid keeps the last chosen
        // camera.
        opencamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closecamera();
    }

    private void opencamera() {
        try {
            // On failure camera stays null, so the shutter, flash and preview calls do nothing.
            camera = Camera.open(cameraid);
        } catch (RuntimeException e) {
            // no camera, or no permission to use it: the album remains
            camera = null;
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraid, info);
        // preview and saved photo upright on the portrait screen; the front camera is mirrored
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A back camera reporting 90 displays at 90; a front camera reporting 270 gives (360 -
        // 270) % 360 = 90.
        camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
        Camera.Parameters params = camera.getParameters();
        // setRotation applies to the JPEG the camera returns, so the saved file matches the
        // upright preview.
        params.setRotation(info.orientation);
        camera.setParameters(params);
        // A newly opened camera starts with its own parameters, so the current flash choice is
        // applied again.
        setflash();
        startpreview();
    }

    private void closecamera() {
        if (camera != null) {
            // Preview is stopped before release, and the field is nulled so later calls see the
            // camera as closed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startpreview() {
        // surfaceCreated and opencamera can come in either order; whichever arrives second starts
        // the preview.
        if (camera == null || !surfaceready) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setflash() {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        String mode = flashon ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        // Null means the camera has no flash; an unsupported mode is left unset even though the
        // button shows the toggled state.
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    /**
     * Writes the shot JPEG to ext/qt_images and goes on with it as the one photo.
     */
    private void savephoto(byte[] data) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/qt_images");
        // The mkdirs result is not checked; a missing directory surfaces as an IOException on
        // write.
        dir.mkdirs();
        // A random 17-character name gives each shot its own file in the shared folder.
        File file = new File(dir, FileDoHelper.getRandomString(17) + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "照片保存失败", Toast.LENGTH_SHORT).show();
            findViewById(R.id.camera_shutter).setEnabled(true);
            startpreview();
            return;
        }
        Map<String, String> images = new LinkedHashMap<String, String>();
        // Path as both key and value, the same shape as Bimp.drr, so both sources reach gotomodel
        // as the same kind of map.
        images.put(file.getPath(), file.getPath());
        gotomodel(images);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Copies the selection into a LinkedHashMap, keeping its iteration order and
            // separating it from later changes to Bimp.drr.
            gotomodel(new LinkedHashMap<String, String>(Bimp.drr));
        }
    }

    /**
     * Downloads the default template for images.size() photos, then opens the maker with them.
     */
    private void gotomodel(final Map<String, String> images) {
        final int num = images.size();
        // Three photos need at least 3 templates; with fewer, the list is reloaded and the user is
        // asked to try again.
        if (Bimp.dfmodels.size() < num) {
            Bimp.loadModeldata();
            Toast.makeText(this, "模板加载中，请稍后再试", Toast.LENGTH_SHORT).show();
            findViewById(R.id.camera_shutter).setEnabled(true);
            startpreview();
            return;
        }
        // One photo uses entry 0, two photos use entry 1, and so on.
        final Modeldata one = Bimp.dfmodels.get(num - 1);
        final Customprocessdialog myprod = new Customprocessdialog(this, 165, 122, "下载中...");
        myprod.show();
        // Only the success callback is given, and it dismisses the dialog, opens the maker and
        // finishes this screen.
        new QT_network().getZip(one.box, one.getId(), new QT_network.ZipCallback() {
            @Override
            public void zipLoaded(int myid) {
                myprod.dismiss();
                Intent intent = new Intent(MyCameraActivity.this, QtmakeimageActivity.class);
                intent.putExtra("modelid", one.getId());
                intent.putExtra("qzzzimage", (Serializable) images);
                startActivity(intent);
                finish();
            }
        });
    }
}
