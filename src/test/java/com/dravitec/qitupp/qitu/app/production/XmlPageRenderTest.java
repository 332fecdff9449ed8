/*
 * Composes one page through PhotoEditorActivity.creadpicture on Robolectric's native graphics and
 * checks the pixels of the page it writes. The test copies the template's two PNGs into the model
 * folder, writes a solid blue photo as a JPEG, and describes the page as a Modelxml holding one
 * Lvjing frame. The listener's two strings are captured so the output file can be found and
 * decoded. Samples inside the frame must be blue, and a sample at its corner must match the
 * background.
 */
package com.dravitec.qitupp.qitu.app.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;

import com.dravitec.qitupp.qitu.data.Lvjing;
import com.dravitec.qitupp.qitu.data.Modelxml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** An XML page as PhotoEditorActivity.creadpicture composes it, on real graphics: the photo fills its mask frame, only inside the mask. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XmlPageRenderTest {

    /**
     * Colours match when red, green and blue each differ by less than 40, since JPEG compression
     * and scaling shift channel values, and alpha is ignored. For example, (0,0,255) against
     * (10,5,230) passes.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    @Test
    public void thePhotoCoversItsMaskFrameAndTheBackgroundShowsOutsideTheMask() throws Exception {
        // The model folder's name 1 is the same id that cover.myid is given below.
        File ext = Environment.getExternalStorageDirectory();
        File model = new File(ext, "qitu/Models/1");
        model.mkdirs();
        for (String name : new String[]{"bg_cover.png", "mask_oval.png"}) {
            // Files.copy without REPLACE_EXISTING fails if the target exists, so the model folder
            // must start without these files. The source path is relative to the test's working
            // directory.
            Files.copy(Paths.get("stubs/server/data/models/1", name), new File(model, name).toPath());
        }
        File photo = new File(ext, "blue.jpg");
        Bitmap blue = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        blue.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        Modelxml cover = new Modelxml();
        cover.myid = 1;
        cover.Backgroundimage = "bg_cover.png";
        Lvjing frame = new Lvjing();
        frame.background = "mask_oval.png";
        frame.position = new Point(160, 220);
        cover.Lvjings = Arrays.asList(frame);

        // Holds imageSetting and imageName from the callback. Both stay null if it never fires,
        // and then the assertions below fail.
        final String[] made = new String[2];
        PhotoEditorActivity maker = new PhotoEditorActivity();
        maker.setlistener(new PhotoEditorActivity.onmakefinishListener() {
            public void onmakefinish(String imageSetting, String imageName) {
                made[0] = imageSetting;
                made[1] = imageName;
            }
        });
        // The 5 passed here reappears below as the output folder qt_images/5.
        maker.creadpicture(cover, 5, 0, Arrays.asList(photo.getPath()).iterator());

        // The setting string is the used photo's path followed by the ◆ separator.
        assertEquals(photo.getPath() + "◆", made[0]);
        Bitmap page = BitmapFactory.decodeFile(new File(ext, "qitu/qt_images/5/" + made[1]).getPath());
        assertEquals(720, page.getWidth());
        assertEquals(1068, page.getHeight());
        // the 400x300 photo is scaled to the 400x400 frame's height: its centre, top and bottom are blue
        assertTrue(near(Color.BLUE, page.getPixel(360, 420)));
        // Rows 235 and 605 lie 15 px inside the frame's top (220) and bottom (620). They are blue
        // only if the photo spans the full height. Fitting the 400x300 photo by width would leave
        // 50 px bands there instead.
        assertTrue(near(Color.BLUE, page.getPixel(360, 235)));
        assertTrue(near(Color.BLUE, page.getPixel(360, 605)));
        // the frame's corner lies outside the oval: the red background
        assertTrue(near(0xffe74c3c, page.getPixel(170, 230)));
    }
}
