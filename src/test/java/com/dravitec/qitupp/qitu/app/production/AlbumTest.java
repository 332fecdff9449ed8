/*
 * Exercises the two-step photo picker under Robolectric: AlbumActivity groups the media store's
 * images into folders, a folder tap starts Album2layerActivity with that folder's photos as a
 * serializable list, and taps there fill the static Bimp.drr up to Bimp.maxnum. Because each
 * screen is built separately, the test hands results back with receiveResult and reads them with
 * getResultCode.
 */
package com.dravitec.qitupp.qitu.app.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The photo picker: MediaStore folders (AlbumActivity), then photos into Bimp.drr (Album2layerActivity). */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /** The device's media store, holding three images in two folders. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Columns are named like MediaStore's image columns; bucket ids run 11, 22, 11, so
            // grouping must put a.jpg and c.jpg together under Camera and b.jpg alone under
            // Pictures.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "bucket_id", "bucket_display_name"});
            c.addRow(new Object[]{1, "/sdcard/DCIM/Camera/a.jpg", 11, "Camera"});
            c.addRow(new Object[]{2, "/sdcard/Pictures/b.jpg", 22, "Pictures"});
            c.addRow(new Object[]{3, "/sdcard/DCIM/Camera/c.jpg", 11, "Camera"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void reset() {
        // Bimp.drr is static and outlives a test, so it is emptied before each one.
        Bimp.drr.clear();
    }

    @Test
    public void foldersOpenTheirPhotosAndPassTheResultOn() {
        // Registered under the media authority that MediaStore URIs use.
        Robolectric.setupContentProvider(Media.class, "media");
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        GridView folders = (GridView) album.findViewById(R.id.gridview);
        // Three rows in two buckets give two folders.
        assertEquals(2, folders.getAdapter().getCount());

        // Position 0 is Camera; its photos keep row order, a.jpg then c.jpg, in the xiangcelujing
        // extra.
        folders.performItemClick(null, 0, 0);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(Album2layerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Camera", open.getStringExtra("foldername"));
        List<ImageItem> photos = (List<ImageItem>) open.getSerializableExtra("xiangcelujing");
        assertEquals("/sdcard/DCIM/Camera/a.jpg", photos.get(0).imagePath);
        assertEquals("/sdcard/DCIM/Camera/c.jpg", photos.get(1).imagePath);

        // When the photo screen answers RESULT_OK, AlbumActivity passes the same code on and
        // finishes.
        shadowOf(album).receiveResult(open, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertTrue(album.isFinishing());
    }

    @Test
    public void tapsSelectPhotosUpToMaxnum() {
        // Static limits the photo screen reads, so they are set before it is built.
        Bimp.maxnum = 2;
        Bimp.minnum = 1;
        ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
        for (String name : new String[]{"a", "b", "c"}) {
            ImageItem one = new ImageItem();
            one.imagePath = "/sdcard/DCIM/" + name + ".jpg";
            photos.add(one);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Album2layerActivity.class)
                .putExtra("xiangcelujing", photos).putExtra("foldername", "DCIM");
        Album2layerActivity act = Robolectric.buildActivity(Album2layerActivity.class, intent).setup().get();
        GridView grid = (GridView) act.findViewById(R.id.gridview);
        // populateItems creates the grid's child views without a real layout pass, so cells can be
        // clicked.
        shadowOf(grid).populateItems();

        grid.getChildAt(0).findViewById(R.id.image).performClick();
        grid.getChildAt(1).findViewById(R.id.image).performClick();
        // The third tap would exceed maxnum 2: it is refused with a toast and drr keeps a and b in
        // tap order.
        grid.getChildAt(2).findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"),
                new ArrayList<String>(Bimp.drr.values()));

        // Tapping a again deselects it, leaving b alone, and wyfx shows the count 1 in its text.
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        assertEquals("[/sdcard/DCIM/b.jpg]", Bimp.drr.keySet().toString());
        assertEquals("确定(1)", ((TextView) act.findViewById(R.id.wyfx)).getText().toString());

        // Confirming with one photo, at least minnum, returns RESULT_OK and finishes.
        act.findViewById(R.id.wyfx).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }
}
