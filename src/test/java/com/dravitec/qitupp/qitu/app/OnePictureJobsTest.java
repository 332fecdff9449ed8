/*
 * Drives the one-photo poster flow under Robolectric on a phone-sized screen. A local backend is
 * started, Qitu_Main is opened once its fonts and menus are stored, and its make button leads to
 * MyCameraActivity. Either the camera's shutter or its album result starts QtmakeimageActivity
 * with a template id and a map of photo paths. Helpers build solid-colour JPEGs, walk view trees,
 * send touches and compare colours within a tolerance, so the tests can check frames, filters,
 * stickers, text renders, template changes and saving by their pixels and layout. State shared
 * through statics (Bimp's maps, Backend.server, MyInfo) links the steps, so openmaker's order
 * matters: backend up, first-install flag cleared, main screen, camera, album result. Three tests
 * take the backend's port with a socket that answers nothing, to check how failed template-text
 * renders are asked for again.
 */
package com.dravitec.qitupp.qitu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.home.GroupModels;
import com.dravitec.qitupp.qitu.app.home.ShareImageActivity;
import com.dravitec.qitupp.qitu.app.mine.loginbox;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.Onemodel;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.testimagezoom;
import com.dravitec.qitupp.qitu.tool.view.tietutimagezoom;

import im.yixin.sdk.api.YXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The one-picture maker: Qitu_Main's make button, MyCameraActivity, QtmakeimageActivity on the backend's
 * one-picture templates (101 for one photo, 102 for two), ShareImageActivity. A phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OnePictureJobsTest {
    /** A JPEG photo of one colour on the device's storage (ShadowCamera's shots are empty JPEGs). */
    static String photo(String name, int color) throws Exception {
        // The file goes under DCIM on the test's external storage, and reusing a name reuses the
        // path, so two calls to photo("red", ...) write the same file. mkdirs makes DCIM on first
        // use; its false result on later calls is ignored.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".jpg");
        file.getParentFile().mkdirs();
        // A 300x400 bitmap filled with one colour. JPEG at quality 90 can shift the channels a
        // little, so colour checks go through near() and its per-channel tolerance rather than
        // exact equality.
        Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    /** The children of type in the screen's view id. */
    static <T extends View> List<T> views(Activity screen, int id, Class<T> type) {
        // Only direct children are scanned, in child order, so get(0) is the first child of that
        // type that was added. isInstance also matches subclasses of type. An id whose view is not
        // a ViewGroup fails the cast, and an id that is not found fails on null.
        ViewGroup group = (ViewGroup) screen.findViewById(id);
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) found.add(type.cast(group.getChildAt(i)));
        }
        return found;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event goes straight to this view
        // with no parent offset, so x and y are read both as local and as raw coordinates. Callers
        // therefore pass screen positions where a view reads raw ones, as the drag test does with
        // centre().
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(View view, float x, float y) {
        // A DOWN followed by an UP at the same point, with no MOVE between, so the view sees a
        // press that did not move.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The view's centre on screen, as raw touch coordinates. */
    static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // getLocationOnScreen writes the top-left corner into at. For example, a 300x300 frame at
        // (60,120) gives (210,270); integer division drops the half pixel of odd sizes.
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    static int colour(Bitmap bmp) {
        // Samples a single pixel at the centre, for example (150,200) for a 300x400 photo.
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    static boolean near(int expected, int actual) {
        // Each RGB channel must differ by less than 40, and alpha is not compared. For example,
        // RED (255,0,0) against a decoded (250,3,1) passes, but against (200,0,0) it fails on red
        // by 55.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    static boolean shows(Bitmap bmp, int colour) {
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                // Scans column by column and stops at the first pixel that is nearly opaque (alpha
                // above 200) and near the colour. Half-transparent edge pixels are skipped, so a
                // faint blend cannot match. It costs one getPixel per pixel in the worst case.
                if (Color.alpha(bmp.getPixel(x, y)) > 200 && near(colour, bmp.getPixel(x, y))) return true;
            }
        }
        return false;
    }

    static List<Onemodel> onemodels(View view) {
        List<Onemodel> found = new ArrayList<Onemodel>();
        // Depth-first walk of the view tree. An Onemodel is collected without descending into its
        // own children, and every other ViewGroup is recursed into.
        if (view instanceof Onemodel) {
            found.add((Onemodel) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(onemodels(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    static void waitfor(Callable<Boolean> done) throws Exception {
        // A thin wrapper so the tests here can call waitfor unqualified; the polling is
        // Backend.waitfor's.
        Backend.waitfor(done);
    }

    /** Waits until the maker shows its photo frames and the template's text sticker. */
    static QtmakeimageActivity maker(Intent intent) throws Exception {
        // setup() runs the lifecycle up to resume, but the frames and the template's text sticker
        // arrive later. The maker is returned only once there is at least one testimagezoom and
        // exactly one tietutimagezoom. A template that adds a second sticker before this point
        // would keep the condition false.
        final QtmakeimageActivity maker = Robolectric.buildActivity(QtmakeimageActivity.class, intent).setup().get();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return views(maker, R.id.cccontent, testimagezoom.class).size() > 0
                        && views(maker, R.id.cccontent, tietutimagezoom.class).size() == 1;
            }
        });
        return maker;
    }

    /** Qitu_Main's make button opens the camera screen, once the fonts and menus are stored and the default templates known. */
    static MyCameraActivity opencamera() throws Exception {
        // The backend must answer before Qitu_Main asks for anything. The first-install record in
        // the database and the flag in MyInfo are both set, so the main screen starts without its
        // first-run guide.
        Backend.start();
        final SqliteHelper sql = new SqliteHelper(RuntimeEnvironment.getApplication());
        sql.exeonece("firstinstall");
        MyInfo.getInstance().setIsFirstInstall(false);
        Qitu_Main main = Robolectric.buildActivity(Qitu_Main.class).setup().get();
        // The fonts and menus arrive asynchronously and are stored in SQLite. The maker's font
        // spinner later reads the fonts back from there, so this wait must come before any maker
        // opens.
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return !sql.getfonts().isEmpty() && !sql.getmenus().isEmpty();
            }
        });
        // Robolectric only records the activity that the make button starts. Its intent is taken
        // from the shadow and built by hand below.
        main.findViewById(R.id.imageView).performClick();
        // Camera 0 is registered with ShadowCamera before MyCameraActivity is created, so the
        // camera screen finds a device to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MyCameraActivity camera = Robolectric.buildActivity(MyCameraActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                // Bimp.dfmodels is filled asynchronously with two entries. The makeintent path
                // relies on them being there, since the maker is then opened on the default
                // template (101 for one photo, 102 for two).
                return Bimp.dfmodels.size() == 2;
            }
        });
        return camera;
    }

    static Intent started(final Activity screen) throws Exception {
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                // The start happens after background work, so it is polled with peek, which leaves
                // the intent queued. getNextStartedActivity then takes the intent off the queue,
                // so a later call sees only newer starts.
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The camera screen's album with these photos: what opens the maker on the default template. */
    static Intent makeintent(String... photos) throws Exception {
        MyCameraActivity camera = opencamera();
        // cloudbutton starts the album screen, which is never built. The test fills Bimp.drr
        // itself and replays the result instead.
        camera.findViewById(R.id.cloudbutton).performClick();
        Intent album = shadowOf(camera).getNextStartedActivity();
        // what the album's photo grid hands back
        for (String p : photos) Bimp.drr.put(p, p);
        // The result intent is empty and the photos travel through the static Bimp.drr. On
        // RESULT_OK the camera starts the maker with modelid and qzzzimage, and started() waits
        // for that start.
        shadowOf(camera).receiveResult(album, Activity.RESULT_OK, new Intent());
        return started(camera);
    }

    /** The camera screen's album with these photos, then the maker on the default template. */
    static QtmakeimageActivity openmaker(String... photos) throws Exception {
        // With one photo the maker opens on template 101, and with two on template 102, as the
        // tests below assert.
        return maker(makeintent(photos));
    }

    /** Stops the backend (the next Backend.start starts it again) and puts on its port one that drops each request, counting zhi.php's. */
    static ServerSocket failingrender(final AtomicInteger asked) throws Exception {
        // Stopping the server and clearing the field frees the port and lets the next
        // Backend.start build a new server. The new ServerSocket must bind only after the stop, or
        // the bind fails.
        Backend.server.stop();
        Backend.server = null;
        final ServerSocket port = new ServerSocket(18765);
        // Accept loop on a plain thread. It reads only the request line, counts the lines that
        // name /zhi.php, and closes the socket without writing anything, so every client sees a
        // dropped connection. The loop ends only when closing the port makes accept throw, which
        // is why callers close it in a finally block.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = port.accept();
                    // readLine gives null when a client closes before sending a line.
                    // String.valueOf turns that into "null", so contains does not throw.
                    if (String.valueOf(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine()).contains("/zhi.php")) {
                        asked.incrementAndGet();
                    }
                    s.close();
                }
            } catch (IOException e) {
                // the port is closed
            }
        }).start();
        return port;
    }

    @Test
    public void theShutterKeepsTheShotAndAsksForTheMakerOnTheOnePhotoTemplate() throws Exception {
        MyCameraActivity camera = opencamera();
        camera.findViewById(R.id.camera_shutter).performClick();
        // The shutter saves the shot and starts the maker, which happens after the picture
        // callback, so this waits for the start.
        Intent make = started(camera);
        assertEquals(QtmakeimageActivity.class.getName(), make.getComponent().getClassName());
        assertEquals(101, make.getIntExtra("modelid", 0));
        Map<?, ?> shots = (Map<?, ?>) make.getSerializableExtra("qzzzimage");
        // qzzzimage is a map keyed by photo path; its only key is the saved shot.
        File shot = new File((String) shots.keySet().iterator().next());
        assertEquals(1, shots.size());
        // ShadowCamera's JPEG has no bytes, so no test can open the maker on it
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/qt_images", shot.getParent());
        // The shot file is written to disk, and the camera screen finishes itself after starting
        // the maker.
        assertTrue(shot.exists() && camera.isFinishing());
    }

    @Test
    public void aPickedPhotoOpensInTheDefaultTemplatesMaskWithItsMapsBackgroundAndTexts() throws Exception {
        QtmakeimageActivity maker = openmaker(photo("red", Color.RED));
        assertEquals(101, maker.getIntent().getIntExtra("modelid", 0));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Models/101/mask.png").exists());
        View content = maker.findViewById(R.id.cccontent);
        // template 101 is 720 wide: mask 560x560 at (80,100), map 200x80 at (480,40), text 美好时光
        float bili = content.getLayoutParams().width / 720f;
        testimagezoom frame = views(maker, R.id.cccontent, testimagezoom.class).get(0);
        assertTrue(near(Color.RED, colour(frame.mainBmp)));
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals((int) (560 * bili), at.width);
        assertEquals((int) (100 * bili), at.topMargin);
        // Index 1 among the ImageView children of cccontent is expected to be the map, so this
        // depends on the order in which the maker adds its views.
        ImageView map = views(maker, R.id.cccontent, ImageView.class).get(1);
        assertEquals((int) (480 * bili), ((RelativeLayout.LayoutParams) map.getLayoutParams()).leftMargin);
        assertEquals((int) (80 * bili), map.getLayoutParams().height);
        assertNotNull(((ImageView) maker.findViewById(R.id.imageView5)).getDrawable());
        tietutimagezoom text = views(maker, R.id.cccontent, tietutimagezoom.class).get(0);
        assertEquals("美好时光", text.mytypeface.mytext);
        // The rendered template text is wider than it is tall.
        assertTrue(text.mainBmp.getWidth() > text.mainBmp.getHeight());
    }

    @Test
    public void aTapOnThePhotoOffersTheOriginalAndAllTwentyFilters() throws Exception {
        QtmakeimageActivity maker = openmaker(photo("grey", Color.rgb(100, 110, 140)));
        final testimagezoom frame = views(maker, R.id.cccontent, testimagezoom.class).get(0);
        // A tap at (20,20) inside the frame opens a popup. Its content is read through the
        // application shadow's latest popup window.
        tap(frame, 20, 20);
        View strip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup entries = (ViewGroup) strip.findViewById(R.id.contentfilter);
        // Entry 0 is labelled 原图 and entries 1 to 20 are labelled F1 to F20, each with a preview
        // drawable.
        assertEquals(21, entries.getChildCount());
        for (int i = 0; i < 21; i++) {
            View entry = entries.getChildAt(i);
            assertEquals(i == 0 ? "原图" : "F" + i, ((TextView) entry.findViewById(R.id.wyfx)).getText().toString());
            assertNotNull(((ImageView) entry.findViewById(R.id.imageView)).getDrawable());
        }
        // backupBmp holds the unfiltered bitmap. After choosing entry 0, mainBmp must be that very
        // object again; the check at the end compares references, not pixels.
        final Bitmap original = frame.backupBmp;
        entries.getChildAt(20).performClick();
        // The filter result arrives asynchronously, so the wait watches for mainBmp to become a
        // different object.
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return frame.mainBmp != original;
            }
        });
        // F20 is night vision: green
        int c = colour(frame.mainBmp);
        // The source grey (100,110,140) is strongest in blue, so a green channel above both red
        // and blue can only come from the filter.
        assertTrue(Color.green(c) > Color.red(c) && Color.green(c) > Color.blue(c));
        entries.getChildAt(0).performClick();
        assertTrue(frame.mainBmp == original);
    }

    @Test
    public void aPhotoDraggedOntoTheOtherFrameSwapsWithIt() throws Exception {
        QtmakeimageActivity maker = openmaker(photo("red", Color.RED), photo("blue", Color.BLUE));
        assertEquals(102, maker.getIntent().getIntExtra("modelid", 0));
        List<testimagezoom> frames = views(maker, R.id.cccontent, testimagezoom.class);
        assertEquals(2, frames.size());
        int[] from = centre(frames.get(0));
        int[] to = centre(frames.get(1));
        touch(frames.get(0), MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= 12; i++) {
            // Twelve MOVE steps carry x from the first centre to the second; for example, i=6 is
            // halfway. y jumps straight to the target's row. Every event is sent to the first
            // frame, so any drop target it finds comes from the coordinates it reads.
            touch(frames.get(0), MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 12, to[1]);
        }
        // imageView6 is shown while the drag is in progress and is gone again after the UP.
        assertEquals(View.VISIBLE, maker.findViewById(R.id.imageView6).getVisibility());
        touch(frames.get(0), MotionEvent.ACTION_UP, to[0], to[1]);
        // The drop swaps the bitmaps: frame 0 now shows blue and frame 1 shows red.
        assertTrue(near(Color.BLUE, colour(frames.get(0).mainBmp)));
        assertTrue(near(Color.RED, colour(frames.get(1).mainBmp)));
        assertEquals(View.GONE, maker.findViewById(R.id.imageView6).getVisibility());
    }

    @Test
    public void aStickerFromThePanelMovesAndDeletes() throws Exception {
        QtmakeimageActivity maker = openmaker(photo("red", Color.RED));
        // linearLayout2 opens the sticker panel tietuv with 18 thumbnails. Thumbnail 4 adds a
        // second tietutimagezoom after the template-text one, so stickers.get(1) is the new
        // sticker.
        maker.findViewById(R.id.linearLayout2).performClick();
        assertEquals(View.VISIBLE, maker.findViewById(R.id.tietuv).getVisibility());
        List<ImageView> thumbs = views(maker, R.id.tietucontent, ImageView.class);
        assertEquals(18, thumbs.size());
        for (ImageView thumb : thumbs) assertNotNull(thumb.getDrawable());
        thumbs.get(4).performClick();
        List<tietutimagezoom> stickers = views(maker, R.id.cccontent, tietutimagezoom.class);
        assertEquals(2, stickers.size());
        tietutimagezoom sticker = stickers.get(1);
        RelativeLayout.LayoutParams was = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
        int left = was.leftMargin, top = was.topMargin;
        // The press is at the sticker's own centre, in local coordinates, away from the top-left
        // corner that deletes.
        int x = sticker.getLayoutParams().width / 2, y = sticker.getLayoutParams().height / 2;
        touch(sticker, MotionEvent.ACTION_DOWN, x, y);
        // The first MOVE is at the press point and the next is 30 right and 20 down. The margins
        // must shift by exactly that delta: left+30 and top+20.
        touch(sticker, MotionEvent.ACTION_MOVE, x, y);
        touch(sticker, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(sticker, MotionEvent.ACTION_UP, x + 30, y + 20);
        RelativeLayout.LayoutParams now = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
        assertEquals(left + 30, now.leftMargin);
        assertEquals(top + 20, now.topMargin);
        // the delete handle sits at the top-left corner
        tap(sticker, 5, 5);
        assertEquals(1, views(maker, R.id.cccontent, tietutimagezoom.class).size());
    }

    @Test
    public void typedTextRendersAndReRendersWithFontBoldShadowAndColourAndComesBackOnATap() throws Exception {
        final QtmakeimageActivity maker = openmaker(photo("red", Color.RED));
        maker.findViewById(R.id.imageView5).performClick();
        maker.findViewById(R.id.linearLayout).performClick();
        final View panel = maker.findViewById(R.id.wenzhi);
        assertEquals(View.VISIBLE, panel.getVisibility());
        final Spinner fonts = (Spinner) maker.findViewById(R.id.spinner);
        // the backend's fonts, as Qitu_Main stored them
        List<String> names = new SqliteHelper(maker).getfonts();
        assertEquals(4, names.size());
        assertEquals(names.size(), fonts.getAdapter().getCount());
        assertEquals(names.get(1), fonts.getAdapter().getItem(1));
        ((EditText) maker.findViewById(R.id.editText)).setText("Qitu");
        // Setting the text starts a render request, and its sticker is added when the answer comes
        // back.
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return views(maker, R.id.cccontent, tietutimagezoom.class).size() == 2;
            }
        });
        final tietutimagezoom text = views(maker, R.id.cccontent, tietutimagezoom.class).get(1);
        // A one-element array lets the anonymous Callable remember the bitmap seen last. Each
        // waitfor(rerendered) returns once mainBmp is a new object since the previous wait, so
        // every action must be followed by its own wait, or the next wait would see the earlier
        // change.
        final Bitmap[] last = {text.mainBmp};
        Callable<Boolean> rerendered = new Callable<Boolean>() {
            public Boolean call() {
                boolean changed = text.mainBmp != last[0];
                last[0] = text.mainBmp;
                return changed;
            }
        };
        // The width of the plain render. After the font, cuti, yy and colour changes it must
        // differ (checked last).
        int plainwidth = text.mainBmp.getWidth();
        fonts.setSelection(1);
        waitfor(rerendered);
        assertEquals(1, text.mytypeface.ziti);
        // button and button2 each trigger a re-render; afterwards both cuti and yy are set on the
        // text's mytypeface.
        maker.findViewById(R.id.button).performClick();
        waitfor(rerendered);
        maker.findViewById(R.id.button2).performClick();
        waitfor(rerendered);
        assertTrue(text.mytypeface.cuti && text.mytypeface.yy);
        View strip = maker.findViewById(R.id.imageView7);
        // A MOVE then an UP at (10,10) on the imageView7 strip picks a colour. button3's tag holds
        // the picked colour, which must equal mycolor and appear somewhere in the rendered bitmap.
        touch(strip, MotionEvent.ACTION_MOVE, 10, 10);
        touch(strip, MotionEvent.ACTION_UP, 10, 10);
        waitfor(rerendered);
        int picked = (Integer) maker.findViewById(R.id.button3).getTag();
        assertEquals(picked, text.mytypeface.mycolor);
        assertTrue(shows(text.mainBmp, picked));
        assertTrue(plainwidth != text.mainBmp.getWidth());

        // A second click on imageView5 hides the panel as INVISIBLE, not GONE.
        maker.findViewById(R.id.imageView5).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        ((EditText) maker.findViewById(R.id.editText)).setText("");
        // Tapping the text sticker reopens the panel with that sticker's settings: its text, font
        // position 1, and button's background in R.color.blue.
        tap(text, text.getWidth() / 2, text.getHeight() / 2);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Qitu", ((EditText) maker.findViewById(R.id.editText)).getText().toString());
        assertEquals(1, fonts.getSelectedItemPosition());
        assertEquals(maker.getResources().getColor(R.color.blue),
                ((ColorDrawable) maker.findViewById(R.id.button).getBackground()).getColor());
    }

    @Test
    public void anotherTemplateFromGroupModelsTakesAsManyPhotosAndReopensTheMakerWithThem() throws Exception {
        QtmakeimageActivity maker = openmaker(photo("red", Color.RED));
        // linearLayout4 starts GroupModels with key -1.
        maker.findViewById(R.id.linearLayout4).performClick();
        Intent choose = shadowOf(maker).getNextStartedActivity();
        assertEquals(-1, choose.getIntExtra("key", 0));
        final GroupModels groups = Robolectric.buildActivity(GroupModels.class, choose).setup().get();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return onemodels(groups.findViewById(R.id.myscrollView2)).size() > 0;
            }
        });
        // one photo: the two-photo sub-menu offers nothing, the one-photo one 单图海报 alone
        ViewGroup submenus = (ViewGroup) groups.findViewById(R.id.menucontent);
        // Sub-menu 1 has nothing to wait for, so the main looper is idled 20 times with 50 ms
        // sleeps between, about one second, before the list is checked to be empty.
        submenus.getChildAt(1).performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(onemodels(groups.findViewById(R.id.myscrollView2)).isEmpty());
        submenus.getChildAt(0).performClick();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return onemodels(groups.findViewById(R.id.myscrollView2)).size() > 0;
            }
        });
        List<Onemodel> offered = onemodels(groups.findViewById(R.id.myscrollView2));
        assertEquals(1, offered.size());
        assertEquals(101, offered.get(0).mydata.getId());
        offered.get(0).performClick();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return groups.isFinishing();
            }
        });
        // GroupModels' result is handed back to the maker by hand. The maker then finishes and
        // starts a new maker with the chosen model id and the same one-photo map.
        shadowOf(maker).receiveResult(choose, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        assertTrue(maker.isFinishing());
        Intent again = shadowOf(maker).getNextStartedActivity();
        assertEquals(101, again.getIntExtra("modelid", 0));
        assertEquals(1, ((Map<?, ?>) again.getSerializableExtra("qzzzimage")).size());
        QtmakeimageActivity other = maker(again);
        List<testimagezoom> frames = views(other, R.id.cccontent, testimagezoom.class);
        assertEquals(1, frames.size());
        assertTrue(near(Color.RED, colour(frames.get(0).mainBmp)));
    }

    @Test
    public void savingAsksAGuestToLogInThenWritesTheJpegAndSharesItsPath() throws Exception {
        QtmakeimageActivity maker = openmaker(photo("red", Color.RED));
        // textView2 saves; a guest (no Bimp.userdata) is sent to loginbox first.
        maker.findViewById(R.id.textView2).performClick();
        Intent login = shadowOf(maker).getNextStartedActivity();
        assertEquals(loginbox.class.getName(), login.getComponent().getClassName());
        loginbox box = Robolectric.buildActivity(loginbox.class, login).setup().get();
        ((EditText) box.findViewById(R.id.editText)).setText("13900000000");
        ((EditText) box.findViewById(R.id.editText2)).setText("123456");
        box.findViewById(R.id.button).performClick();
        // A successful login sets the static Bimp.userdata, which the maker checks on the next
        // click.
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return Bimp.userdata != null;
            }
        });

        // Signed in, the same click writes the JPEG and starts ShareImageActivity with its path
        // under imagename.
        maker.findViewById(R.id.textView2).performClick();
        Intent share = shadowOf(maker).getNextStartedActivity();
        String saved = share.getStringExtra("imagename");
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/qt_images", new File(saved).getParent());
        // the 1080 px wide poster is scaled down to 676
        assertEquals(676, BitmapFactory.decodeFile(saved).getWidth());
        // The saved path is also recorded in the database's image list.
        assertEquals(saved, new SqliteHelper(maker).getzpimages().get(0).imagePath);
        ShareImageActivity sharing = Robolectric.buildActivity(ShareImageActivity.class, share).setup().get();
        // imageView37 shares through the Yixin API with a thumbnail, and imageView3 shares the
        // file path through ShareSDK's QQ platform.
        sharing.findViewById(R.id.imageView37).performClick();
        assertNotNull(YXAPIFactory.getLastRequest().message.thumbData);
        sharing.findViewById(R.id.imageView3).performClick();
        assertEquals(saved, ShareSDK.getPlatform(sharing, QQ.NAME).getLastShare().imagePath);
    }

    /** What a sticker draws, placed as the maker places one (a RelativeLayout child, then resetbitmap). */
    static Bitmap drawn(tietutimagezoom sticker, boolean selected) {
        // The layout params are sized to the sticker's bitmap. The sticker gets a RelativeLayout
        // parent before resetbitmap, as in the maker; setChacked then chooses whether the selected
        // state is drawn, and draw renders into a bitmap of the same size.
        RelativeLayout.LayoutParams at = new RelativeLayout.LayoutParams(sticker.mainBmp.getWidth(), sticker.mainBmp.getHeight());
        new RelativeLayout(sticker.getContext()).addView(sticker, at);
        sticker.resetbitmap();
        sticker.setChacked(selected);
        Bitmap shown = Bitmap.createBitmap(at.width, at.height, Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(shown));
        return shown;
    }

    static Bitmap blue(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        return bmp;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSelectedStickerShowsTheDeleteHandleWhereAPressDeletesIt() {
        tietutimagezoom sticker = new tietutimagezoom(RuntimeEnvironment.getApplication(), blue(300), 300, 300, 1f);
        // The delete icon's pixel sampled at (width/2, height/8) must appear within the top-left
        // 30x30 of the selected sticker's drawing.
        Bitmap icon = sticker.deleteBmp;
        // the red of the delete icon, in the corner that aStickerFromThePanelMovesAndDeletes taps to delete
        assertTrue(shows(Bitmap.createBitmap(drawn(sticker, true), 0, 0, 30, 30), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 8)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStickerBuiltFromAttributesShowsItsImageAtItsOwnSize() {
        // Built with a null second argument and a 60 px blue bitmap, then drawn unselected: the
        // centre pixel is blue.
        assertTrue(near(Color.BLUE, colour(drawn(new tietutimagezoom(RuntimeEnvironment.getApplication(), null, blue(60)), false))));
    }

    @Test
    public void aTemplateTextWhoseRenderKeepsFailingIsAskedForAFewTimesOnly() throws Exception {
        // The intent is made against the working backend, and then failingrender takes the port
        // before the maker is built, so only the maker's requests reach the dropping socket.
        Intent make = makeintent(photo("red", Color.RED));
        AtomicInteger asked = new AtomicInteger();
        ServerSocket render = failingrender(asked);
        try {
            QtmakeimageActivity maker = Robolectric.buildActivity(QtmakeimageActivity.class, make).setup().get();
            // After at least three zhi.php requests, and 400 ms to settle, a snapshot n must stay
            // unchanged over another 400 ms: the requests have stopped. n ≤ 4 allows one request
            // left over from an earlier maker, and no text sticker is added.
            waitfor(() -> asked.get() >= 3);
            Backend.settle(400);
            // asked three times (an earlier test's maker may still have had one request on its way), then no more
            int n = asked.get();
            Backend.settle(400);
            assertEquals(n, asked.get());
            assertTrue(n <= 4);
            assertTrue(views(maker, R.id.cccontent, tietutimagezoom.class).isEmpty());
        } finally {
            // Closing ends the accept thread and frees the port for the next Backend.start.
            render.close();
        }
    }

    @Test
    public void typedTextWhoseRenderFailsLeavesTheMakerAsItWas() throws Exception {
        Intent make = makeintent(photo("red", Color.RED));
        AtomicInteger asked = new AtomicInteger();
        ServerSocket render = failingrender(asked);
        try {
            QtmakeimageActivity maker = Robolectric.buildActivity(QtmakeimageActivity.class, make).setup().get();
            // The template's own retries are let run out first, so any request counted after n
            // comes from the typed text.
            waitfor(() -> asked.get() >= 3);
            Backend.settle(400);
            int n = asked.get();
            maker.findViewById(R.id.linearLayout).performClick();
            ((EditText) maker.findViewById(R.id.editText)).setText("Qitu");
            waitfor(() -> asked.get() > n);
            Backend.settle(200);
            // The failed render adds no sticker and leaves the text panel wenzhi open.
            assertTrue(views(maker, R.id.cccontent, tietutimagezoom.class).isEmpty());
            assertEquals(View.VISIBLE, maker.findViewById(R.id.wenzhi).getVisibility());
        } finally {
            render.close();
        }
    }

    @Test
    public void aTemplateTextRenderThatFailsAfterTheMakerIsGoneIsNotAskedAgain() throws Exception {
        Intent make = makeintent(photo("red", Color.RED));
        Backend.server.stop();
        Backend.server = null;
        // takes the render request and answers nothing until it is closed
        ServerSocket render = new ServerSocket(18765);
        try {
            // The controller is kept so the screen can be paused, stopped and destroyed while its
            // request is still waiting.
            ActivityController<QtmakeimageActivity> screen = Robolectric.buildActivity(QtmakeimageActivity.class, make).setup();
            // the map is placed, so the template text is asked for
            waitfor(() -> views(screen.get(), R.id.cccontent, ImageView.class).size() == 2);
            // The screen is destroyed while the socket holds the request unanswered. Closing the
            // socket in finally makes that request fail only after the screen is gone.
            screen.pause().stop().destroy();
        } finally {
            render.close();
        }
        // the request fails now: asking again through the loader onDestroy dropped would throw here
        Backend.settle(400);
    }

    @Test
    public void aMissingTemplateClosesTheMaker() throws Exception {
        Backend.start(); // the test's own external storage, where no template 999 is
        Intent make = new Intent(RuntimeEnvironment.getApplication(), QtmakeimageActivity.class);
        make.putExtra("modelid", 999);
        String red = photo("red", Color.RED);
        HashMap<String, String> photos = new HashMap<String, String>();
        photos.put(red, red);
        make.putExtra("qzzzimage", photos);
        // Only create() runs; the maker finishes during onCreate when template 999 is not on the
        // device.
        assertTrue(Robolectric.buildActivity(QtmakeimageActivity.class, make).create().get().isFinishing());
    }
}
