/*
 * Writes blank JPEGs of chosen sizes to external storage and decodes them with
 * Bimp.revitionImageSize. It checks the decoded sizes, then checks that no open descriptor of the
 * process still points at the decoded file.
 */
package com.dravitec.qitupp.qitu.data;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Bimp.revitionImageSize: a picked photo is sampled down until both sides are at most 1000, and the photo's file is closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BimpTest {

    /**
     * Returns the path of a blank w×h JPEG named after its size, so each size gets its own file.
     */
    private static String photo(int w, int h) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), w + "x" + h + ".jpg");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        return f.getPath();
    }

    /**
     * Resolves one /proc/self/fd entry to the file it refers to. An entry that vanished or is not
     * a link yields an empty string, which matches no canonical path.
     */
    private static String readLink(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void largePhotoIsSampledByAPowerOfTwoAndSmallOneKept() throws Exception {
        // 3000x2200 is halved to 1500x1100, which still has a side above 1000. Halving again gives
        // 750x550, so the sample factor is 4.
        Bitmap big = Bimp.revitionImageSize(photo(3000, 2200));
        assertEquals(750, big.getWidth());
        assertEquals(550, big.getHeight());
        String path = photo(1000, 600);
        // 1000x600 already has both sides at most 1000, so it is decoded at full size.
        Bitmap small = Bimp.revitionImageSize(path);
        assertEquals(1000, small.getWidth());
        // Each entry in /proc/self/fd is a link to a file this process has open. The canonical
        // path is compared because those links hold resolved paths.
        try (Stream<Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
            String open = new File(path).getCanonicalPath();
            assertEquals(0, fds.filter(fd -> readLink(fd).equals(open)).count());
        }
    }
}
