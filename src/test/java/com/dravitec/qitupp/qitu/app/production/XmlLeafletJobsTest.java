/*
 * Walks the XML leaflet, template 1, through its screens under Robolectric, using a fake media
 * store and the local test backend. setUp writes eight single-coloured photos to DCIM/Camera and
 * registers Media under the media authority, so the album screens list them as one Camera folder.
 * album and confirm carry a photo pick through AlbumActivity and Album2layerActivity and hand each
 * result back by hand; they keep the intents in fields between the two calls. compose uses them to
 * build a four-page work and records its id in zpid, and the checks compare pages through
 * pagenums, which reduces each page to its number and the name of its first photo.
 */
package com.dravitec.qitupp.qitu.app.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.EditMTextActivity;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.app.home.ShareImageActivity;
import com.dravitec.qitupp.qitu.app.home.qtwebbrowser;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Onemodel;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.http.QT_networks;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.testimagezoom;
import com.dravitec.qitupp.qitu.tool.view.tietutimagezoom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 7: the XML leaflet (model 1) from the home list to composed pages, edited, deleted, reordered, added to, with music, saved, previewed and shared. */
@RunWith(RobolectricTestRunner.class)
public class XmlLeafletJobsTest {
    /**
     * One colour per photo: photo i is a 400×300 JPEG filled with COLOURS[i], so an index from 0
     * to 7 names both the file and the colour the page checks look for.
     */
    static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.BLACK, Color.GRAY};
    /**
     * Static because Media is built by Robolectric without a reference to the test instance, and
     * it reaches the folder through photo.
     */
    static File camera;

    /** The device's media store: the photos the test made in DCIM/Camera, one folder. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "bucket_id", "bucket_display_name"});
            for (int i = 0; i < COLOURS.length; i++) {
                c.addRow(new Object[]{i, photo(i), 1, "Camera"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File models;
    private WorkAreaActivity area;
    private int zpid;
    /**
     * album keeps the two intents and the AlbumActivity it opened here, so confirm can route the
     * results back along the same path.
     */
    private Intent albumIntent;
    private Intent folderIntent;
    private AlbumActivity album;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        models = new File(Environment.getExternalStorageDirectory(), "qitu/Models");
        // Bimp holds static picking state that would carry over from an earlier test, so it is
        // reset and gotopage set to -1 before each test.
        Bimp.resetvalue();
        Bimp.gotopage = -1;
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < COLOURS.length; i++) {
            Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            photo.eraseColor(COLOURS[i]);
            // Saved at quality 95 so the decoded colours stay within the tolerance near allows.
            FileOutputStream out = new FileOutputStream(photo(i));
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        }
        // MediaStore content URIs use the media authority, so the album's queries land on Media.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    static String photo(int i) {
        return new File(camera, i + ".jpg").getPath();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, including delayed
     * posts.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each poll first moves the clock 100 ms, so work the app posts with a delay or hands back to
     * the main thread can finish between checks.
     */
    private static void waitfor(final Callable<Boolean> done) throws Exception {
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                idle(100);
                return done.call();
            }
        });
    }

    /**
     * confirm resets the toasts before a pick, so only a toast raised after that can match here,
     * not one left from an earlier compose.
     */
    private static void waitfortoast(final String text) throws Exception {
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Colours match when red, green and blue each differ by under 40, which absorbs JPEG and
     * scaling changes; for example 0xffff0000 and 0xfff01010 differ by 15, 16 and 16 and match.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    /**
     * Scans the box from x to x+w-1 and from y to y+h-1, one column at a time, and stops at the
     * first matching pixel; a box reaching past the bitmap's edge makes getPixel throw.
     */
    private static boolean hascolour(Bitmap img, int x, int y, int w, int h, int colour) {
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (near(colour, img.getPixel(i, j))) return true;
        return false;
    }

    private List<OneWorksdata> pages(int work) {
        return new SqliteHelper(app).getoneworks(app, work);
    }

    /** The work's pages in order: pagenum and, for a composed page, its first photo. */
    private String pagenums(int work) {
        List<String> nums = new ArrayList<String>();
        for (OneWorksdata one : pages(work)) {
            // For page 2 with imgseting "…/3.jpg◆…/4.jpg◆", the first entry gives 2:3.jpg; a page
            // with a null imgseting shows only its number, as the other work in the delete test
            // does.
            String first = one.imgseting == null ? "" : ":" + new File(one.imgseting.split("◆")[0]).getName();
            nums.add(one.pagenum + first);
        }
        return nums.toString();
    }

    /** The album as the caller opened it (AlbumActivity, its folder → Album2layerActivity) with photos from..to-1 tapped. */
    private Album2layerActivity album(Activity caller, int from, int to) {
        // The caller must have just started AlbumActivity, and getNextStartedActivity consumes
        // that intent.
        albumIntent = shadowOf(caller).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
        album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        ((GridView) album.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        folderIntent = shadowOf(album).getNextStartedActivity();
        Album2layerActivity photos = Robolectric.buildActivity(Album2layerActivity.class, folderIntent).setup().get();
        tap(photos, from, to);
        return photos;
    }

    private static void tap(Album2layerActivity photos, int from, int to) {
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        // populateItems creates the grid's cells without a layout pass, so getChildAt(i) finds
        // photo i.
        shadowOf(grid).populateItems();
        for (int i = from; i < to; i++) {
            grid.getChildAt(i).findViewById(R.id.image).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 确定, and the picked photos handed back through AlbumActivity to the caller. */
    private void confirm(Activity caller, Album2layerActivity photos) {
        // Clearing the toasts first means a waitfortoast after this call sees only toasts raised
        // by this pick.
        ShadowToast.reset();
        photos.findViewById(R.id.wyfx).performClick();
        // wyfx accepts the pick only by finishing the photo screen; when too few photos are
        // picked, the screen stays open.
        assertTrue(photos.isFinishing());
        // Robolectric does not pass results between activities, so the photo screen's result goes
        // to AlbumActivity and AlbumActivity's result then goes to the caller, each through
        // onActivityResult.
        shadowOf(album).receiveResult(folderIntent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        shadowOf(caller).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    /** The work area of a new work of model 1, its template in place as CreatLeafletActivity leaves it; it opens the album. */
    private void newwork() throws Exception {
        final boolean[] loaded = {false};
        // The template zip is fetched and unpacked through QT_networks before the work area needs
        // Models/1.
        new QT_networks().getZip(QT_RestClient.BASE_URL + "/box/1.zip", 1, null, new QT_networks.ZipCallback() {
            public void zipLoaded(int id) {
                loaded[0] = true;
            }
        });
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0];
            }
        });
        // Only the id and mimages are set; the title and text travel as the extras stitle and
        // stext.
        Modeldata model = new Modeldata();
        model.setId(1);
        model.mimages = 3;
        Intent intent = new Intent(app, WorkAreaActivity.class).putExtra("modeldata", model)
                .putExtra("stitle", "春季新品").putExtra("stext", "全场八折");
        // After setup, the work area has started AlbumActivity, which album then reads.
        area = Robolectric.buildActivity(WorkAreaActivity.class, intent).setup().get();
    }

    /** A new work composed from photos 0-5: cover, two content pages, ending. */
    private void compose() throws Exception {
        // Photos 0 to 5 give a cover, two content pages and an ending, four pages in all.
        newwork();
        confirm(area, album(area, 0, 6));
        waitfortoast("合成完毕！");
        // getallworks(-1) lists works that still have no owner, and the newly composed work is the
        // first of them.
        zpid = new SqliteHelper(app).getallworks(-1).get(0).myid;
    }

    private GridView grid() {
        GridView grid = (GridView) area.findViewById(R.id.zpgridView);
        // Without a layout pass the grid has no children; populateItems makes them so cells can be
        // clicked by position.
        shadowOf(grid).populateItems();
        return grid;
    }

    /**
     * Searches depth-first through view groups and returns the first Onemodel whose data has the
     * id; an Onemodel with another id is not searched inside.
     */
    private static Onemodel find(View view, int id) {
        if (view instanceof Onemodel) {
            return ((Onemodel) view).mydata.getId() == id ? (Onemodel) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Onemodel one = find(((ViewGroup) view).getChildAt(i), id);
                if (one != null) return one;
            }
        }
        return null;
    }

    @Test
    public void homeModelDownloadsWithProgressThenOpensTheWorkArea() throws Exception {
        // First install is marked done, as in the works tests, so Qitu_Main goes straight to its
        // home list.
        new SqliteHelper(app).exeonece("firstinstall");
        MyInfo.getInstance().setIsFirstInstall(false);
        final Qitu_Main main = Robolectric.buildActivity(Qitu_Main.class).setup().get();
        final Onemodel[] cell = {null};
        // The home list fills from the backend after setup, so this polls until the cell of model
        // 1 exists.
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                View list = main.findViewById(R.id.myscrollView);
                cell[0] = list == null ? null : find(list, 1);
                return cell[0] != null;
            }
        });
        cell[0].performClick();
        qtwebbrowser web = Robolectric.buildActivity(qtwebbrowser.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView make = (TextView) web.findViewById(R.id.textView3);
        assertEquals("开始制作", make.getText().toString());
        make.performClick();
        Intent creat = shadowOf(web).getNextStartedActivity();
        final CreatLeafletActivity leaflet = Robolectric.buildActivity(CreatLeafletActivity.class, creat).setup().get();
        ((EditText) leaflet.findViewById(R.id.editText)).setText("春季新品");
        ((EditText) leaflet.findViewById(R.id.editText2)).setText("全场八折");

        leaflet.findViewById(R.id.button3).performClick();
        // The latest dialog right after the tap is the download's progress dialog, kept to check
        // it once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(leaflet).peekNextStartedActivity() != null;
            }
        });
        Intent work = shadowOf(leaflet).getNextStartedActivity();
        // The progress text reaches 100% and the dialog closes before the work area starts.
        assertEquals("100%", ((TextView) progress.findViewById(R.id.per)).getText().toString());
        assertFalse(progress.isShowing());
        assertTrue(new File(models, "1.zip").exists());
        assertTrue(new File(models, "1/Template.xml").exists());
        assertEquals(WorkAreaActivity.class.getName(), work.getComponent().getClassName());
        assertEquals(1, ((Modeldata) work.getSerializableExtra("modeldata")).getId());
        assertEquals("春季新品", work.getStringExtra("stitle"));
        assertEquals("全场八折", work.getStringExtra("stext"));
        // The iurl from the creation intent is passed through unchanged.
        assertEquals(creat.getStringExtra("iurl"), work.getStringExtra("iurl"));

        // zip and folder there: opened at once, no dialog
        leaflet.findViewById(R.id.button3).performClick();
        assertEquals(WorkAreaActivity.class.getName(), shadowOf(leaflet).getNextStartedActivity().getComponent().getClassName());
        // No new dialog: the latest one is still the download's.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        // only the zip: unzipped first
        for (File f : new File(models, "1").listFiles()) f.delete();
        leaflet.findViewById(R.id.button3).performClick();
        assertEquals(WorkAreaActivity.class.getName(), shadowOf(leaflet).getNextStartedActivity().getComponent().getClassName());
        // Template.xml is restored from the zip left in Models.
        assertTrue(new File(models, "1/Template.xml").exists());
    }

    @Test
    public void tooFewPhotosAreRefusedAndThePickedOnesComposedIntoCoverContentAndEnding() throws Exception {
        newwork();
        // Two photos are below the minimum, so 确定 is refused with a toast and the screen stays
        // open.
        Album2layerActivity photos = album(area, 0, 2);
        photos.findViewById(R.id.wyfx).performClick();
        assertEquals("至少需要选择3张哦", ShadowToast.getTextOfLatestToast());
        assertFalse(photos.isFinishing());
        // Photos 2 to 5 join the two already picked, six in all.
        tap(photos, 2, 6);
        confirm(area, photos);
        waitfortoast("合成完毕！");
        zpid = new SqliteHelper(app).getallworks(-1).get(0).myid;

        // Page 0 takes photo 0, page 1 takes photos 1 and 2, page 2 takes photos 3 and 4, and the
        // ending takes photo 5; their templates are 0, 1, 1 and 2 in that order.
        assertEquals("[0:0.jpg, 1:1.jpg, 2:3.jpg, 1888:5.jpg]", pagenums(zpid));
        List<OneWorksdata> pages = pages(zpid);
        // Each used photo path is followed by ◆, so a two-photo page's imgseting holds two
        // entries.
        String[] used = {photo(0) + "◆", photo(1) + "◆" + photo(2) + "◆", photo(3) + "◆" + photo(4) + "◆", photo(5) + "◆"};
        int[] templates = {0, 1, 1, 2};
        for (int i = 0; i < 4; i++) {
            OneWorksdata page = pages.get(i);
            assertEquals(used[i], page.imgseting);
            assertEquals(templates[i], page.usemodel);
            File folder = new File(Environment.getExternalStorageDirectory(), "qitu/qt_images/" + zpid);
            assertEquals(folder, new File(page.bigimg).getParentFile());
            Bitmap img = BitmapFactory.decodeFile(page.bigimg);
            // Every rendered page is 720 by 1068 pixels, whatever the size of the 400×300 photos.
            assertEquals(720, img.getWidth());
            assertEquals(1068, img.getHeight());
        }
        Bitmap cover = BitmapFactory.decodeFile(pages.get(0).bigimg);
        // A fixed point near the cover's top right must carry the cover background's colour, not a
        // photo's.
        assertTrue(near(0xff8e44ad, cover.getPixel(620, 120)));
        // the title 我的传单 in white, rendered by zhi.php, on the red cover
        assertTrue(hascolour(cover, 200, 720, 500, 100, Color.WHITE));
        // The grid has one cell per page.
        assertEquals(4, grid().getChildCount());
    }

    /**
     * Only direct children of maincontent count: photos are testimagezoom layers and texts are
     * tietutimagezoom layers.
     */
    private List<View> layers(PhotoEditorActivity editor, Class<?> type) {
        ViewGroup content = (ViewGroup) editor.findViewById(R.id.maincontent);
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) out.add(content.getChildAt(i));
        }
        return out;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, and dispatching to the view itself bypasses the
        // parents' touch handling.
        MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void aPageIsEditedPhotoTextAndPlaceThenSavedAndRendered() throws Exception {
        compose();
        // Page 1 is the first content page, with two photos and two texts; its image bytes are
        // kept to show that the save re-renders it.
        OneWorksdata page = pages(zpid).get(1);
        byte[] before = Files.readAllBytes(new File(page.bigimg).toPath());
        grid().getChildAt(1).findViewById(R.id.imageView).performClick();
        idle(10);
        Intent open = shadowOf(area).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), open.getComponent().getClassName());
        final PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, open).setup().get();
        // The text layers are added after setup, so the test waits until both are present.
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return layers(editor, tietutimagezoom.class).size() == 2;
            }
        });
        assertEquals(2, layers(editor, testimagezoom.class).size());

        // a tap on the first photo shows 换图; the album gives one photo
        testimagezoom first = (testimagezoom) layers(editor, testimagezoom.class).get(0);
        touch(first, MotionEvent.ACTION_DOWN, 20, 20);
        touch(first, MotionEvent.ACTION_UP, 20, 20);
        View change = editor.findViewById(R.id.button6);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        // When a single image is replaced, the album is limited to one photo.
        assertEquals(1, Bimp.maxnum);
        confirm(editor, album(editor, 7, 8));
        // The chosen photo becomes the first layer's image path.
        assertEquals(photo(7), first.imagepath);

        // drag the text 内容标题 by 60,40 px
        tietutimagezoom title = null, body = null;
        for (View v : layers(editor, tietutimagezoom.class)) {
            if (((tietutimagezoom) v).mytypeface.mytext.equals("内容标题")) {
                title = (tietutimagezoom) v;
            } else {
                body = (tietutimagezoom) v;
            }
        }
        RelativeLayout.LayoutParams was = (RelativeLayout.LayoutParams) title.getLayoutParams();
        int left = was.leftMargin, top = was.topMargin;
        touch(title, MotionEvent.ACTION_DOWN, 100, 100);
        // The first move at the down point sets the start; the second moves 60 right and 40 down,
        // and because this is a drag, no text editor opens.
        touch(title, MotionEvent.ACTION_MOVE, 100, 100);
        touch(title, MotionEvent.ACTION_MOVE, 160, 140);
        touch(title, MotionEvent.ACTION_UP, 160, 140);
        assertNull(shadowOf(editor).peekNextStartedActivity());
        RelativeLayout.LayoutParams now = (RelativeLayout.LayoutParams) title.getLayoutParams();
        assertEquals(left + 60, now.leftMargin);
        assertEquals(top + 40, now.topMargin);

        // a tap on the other text opens its editor
        touch(body, MotionEvent.ACTION_DOWN, 10, 10);
        touch(body, MotionEvent.ACTION_UP, 10, 10);
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditMTextActivity.class.getName(), edit.getComponent().getClassName());
        // The second text's current content is handed to the editor in mytext.
        assertEquals("在这里介绍产品", edit.getStringExtra("mytext"));
        EditMTextActivity texts = Robolectric.buildActivity(EditMTextActivity.class, edit).setup().get();
        ((EditText) texts.findViewById(R.id.editText)).setText("新品八折");
        texts.findViewById(R.id.textView2).performClick();
        // The text editor's result is handed back by hand, and the layer's text updates
        // afterwards, so the test waits for it.
        shadowOf(editor).receiveResult(edit, shadowOf(texts).getResultCode(), shadowOf(texts).getResultIntent());
        final tietutimagezoom edited = body;
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return "新品八折".equals(edited.mytypeface.mytext);
            }
        });

        ((TextView) editor.findViewById(R.id.textView23)).performClick();
        // textView23 saves, and the editor finishes only once the page has been rendered and
        // stored.
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        OneWorksdata saved = new SqliteHelper(app).getoneworksfromid(page.myid);
        assertEquals(page.bigimg, saved.bigimg);
        // imgseting keeps each photo path followed by ◇ and its settings, with entries joined by
        // ◆: photo 7 is now first and photo 2 is still second.
        assertTrue(saved.imgseting.startsWith(photo(7) + "◇"));
        assertTrue(saved.imgseting.contains("◆" + photo(2) + "◇"));
        String[] texts2 = saved.textsetting.split("◆");
        // Positions are saved in 720-wide page units, and bili is the page view's width over 720;
        // for example a width of 360 gives 0.5, so a left margin of 80 is saved as 160.
        float bili = (float) ((View) title.getParent()).getLayoutParams().width / 720;
        assertEquals("内容标题◇" + (int) ((left + 60) / bili) + "◇" + (int) ((top + 40) / bili), texts2[0]);
        assertTrue(texts2[1].startsWith("新品八折◇"));
        // The page file keeps its path but is rewritten with new content.
        assertFalse(Arrays.equals(before, Files.readAllBytes(new File(page.bigimg).toPath())));
    }

    @Test
    public void aMarkedPageIsDeletedAndOnlyThisWorksLaterPagesMoveUp() throws Exception {
        // A second work with pages 0, 1, 2 and 1888 is stored first, to show that a delete
        // renumbers only its own work's pages.
        SqliteHelper sql = new SqliteHelper(app);
        Worksdata other = new Worksdata();
        other.myid = sql.insertnewworksdata(other).intValue();
        for (int p : new int[]{0, 1, 2, 1888}) {
            OneWorksdata one = new OneWorksdata();
            one.inWorks = other;
            one.bigimg = "p" + p;
            one.pagenum = p;
            sql.insertonework(one);
        }
        compose();
        ((ImageButton) area.findViewById(R.id.imageButton4)).performClick();
        // imageButton4 turns on delete mode, in which each page cell shows its mark.
        View mark = grid().getChildAt(1).findViewById(R.id.imageView2);
        assertEquals(View.VISIBLE, mark.getVisibility());
        mark.performClick();
        // Deleting page 1, which holds photos 1 and 2, leaves page 0 alone and moves page 2 up to
        // 1; 1888 stays.
        assertEquals("[0:0.jpg, 1:3.jpg, 1888:5.jpg]", pagenums(zpid));
        assertEquals("[0, 1, 2, 1888]", pagenums(other.myid));
        assertEquals(3, grid().getChildCount());
    }

    @Test
    public void aDraggedPageTakesItsNewPlaceAndTheLastPageStays1888ThenADeleteFollowsTheNewOrder() throws Exception {
        compose();
        GridView grid = grid();
        View from = grid.getChildAt(0), to = grid.getChildAt(2);
        // These are the centres of the first and third cells, in grid coordinates.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        float tx = to.getLeft() + to.getWidth() / 2f, ty = to.getTop() + to.getHeight() / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout starts the drag before any move.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(grid, MotionEvent.ACTION_MOVE, (x + tx) / 2, ty);
        touch(grid, MotionEvent.ACTION_MOVE, tx, ty);
        touch(grid, MotionEvent.ACTION_UP, tx, ty);
        // The first page moves to third place: the pages now read 1, 3, 0, renumbered 0, 1, 2 by
        // place, while the ending keeps 1888.
        assertEquals("[0:1.jpg, 1:3.jpg, 2:0.jpg, 1888:5.jpg]", pagenums(zpid));
        // deleting the new first page moves up the pages after it in the new order
        ((ImageButton) area.findViewById(R.id.imageButton4)).performClick();
        grid().getChildAt(0).findViewById(R.id.imageView2).performClick();
        assertEquals("[0:3.jpg, 1:0.jpg, 1888:5.jpg]", pagenums(zpid));
    }

    @Test
    public void addedPhotosBecomeNewContentPagesBeforeTheEnding() throws Exception {
        compose();
        ((ImageButton) area.findViewById(R.id.imageButton3)).performClick();
        // imageButton3 adds pages through the album.
        Album2layerActivity photos = album(area, 5, 8);
        // Three photos are tapped but only two are allowed, so the third tap is refused with a
        // toast.
        assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
        confirm(area, photos);
        waitfortoast("合成完毕！");
        // The new content page 3 takes photos 5 and 6 and goes before 1888; the ending also starts
        // with photo 5, left from the compose.
        assertEquals("[0:0.jpg, 1:1.jpg, 2:3.jpg, 3:5.jpg, 1888:5.jpg]", pagenums(zpid));
        OneWorksdata added = pages(zpid).get(3);
        assertEquals(photo(5) + "◆" + photo(6) + "◆", added.imgseting);
        assertEquals(720, BitmapFactory.decodeFile(added.bigimg).getWidth());
        assertEquals(5, grid().getChildCount());
    }

    @Test
    public void aReopenedWorkAsksForThePhotosOfTheTemplateItsNextPageUses() throws Exception {
        compose();
        // the template gets a second content template, of one mask, before its ending
        File xml = new File(Environment.getExternalStorageDirectory(), "qitu/Models/1/Template.xml");
        String ending = "<Template name=\"ending\">";
        String one = "<Template name=\"content2\"><Background path=\"bg_content.png\"/>"
                + "<Masks><Mask path=\"mask_round.png\">210,160</Mask></Masks></Template>";
        String template = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The extra content2 template goes just before the ending, so it becomes template index 2
        // and the ending moves to index 3.
        Files.write(xml.toPath(), template.replace(ending, one + ending).getBytes(StandardCharsets.UTF_8));
        // Reopened from its id in zp, the work area reads the stored pages and the changed
        // template.
        area = Robolectric.buildActivity(WorkAreaActivity.class, new Intent(app, WorkAreaActivity.class).putExtra("zp", zpid)).setup().get();
        ((ImageButton) area.findViewById(R.id.imageButton3)).performClick();
        // both content pages came from the first content template, so 加页 makes one of the second
        assertEquals(1, Bimp.maxnum);
        confirm(area, album(area, 6, 7));
        waitfortoast("合成完毕！");
        assertEquals("[0:0.jpg, 1:1.jpg, 2:3.jpg, 3:6.jpg, 1888:5.jpg]", pagenums(zpid));
        // usemodel 2 is the index of content2.
        assertEquals(2, pages(zpid).get(3).usemodel);
        // that last content page deleted, 加页 asks again for the second template's one photo and places it
        ((ImageButton) area.findViewById(R.id.imageButton4)).performClick();
        grid().getChildAt(3).findViewById(R.id.imageView2).performClick();
        ((ImageButton) area.findViewById(R.id.imageButton3)).performClick();
        // After the delete, the next page again uses content2, so the album again asks for one
        // photo.
        assertEquals(1, Bimp.maxnum);
        confirm(area, album(area, 7, 8));
        waitfortoast("合成完毕！");
        assertEquals("[0:0.jpg, 1:1.jpg, 2:3.jpg, 3:7.jpg, 1888:5.jpg]", pagenums(zpid));
        assertEquals(2, pages(zpid).get(3).usemodel);
    }

    @Test
    public void musicIsPickedFromTheBackendsTracksWithAPreview() throws Exception {
        compose();
        ImageButton music = (ImageButton) area.findViewById(R.id.imageButton5);
        music.performClick();
        Intent open = shadowOf(area).getNextStartedActivity();
        final SelectMusic select = Robolectric.buildActivity(SelectMusic.class, open).setup().get();
        // The track list comes from the backend, so the test waits for its adapter.
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) select.findViewById(R.id.list)).getAdapter() != null;
            }
        });
        ListView list = (ListView) select.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // 无音乐 comes first, then the backend's two tracks.
        assertEquals(3, list.getChildCount());
        assertEquals("无音乐", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("轻快", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        String url = QT_RestClient.BASE_URL + "/music/m1.wav";
        // the stream takes 500 ms to prepare: the tap does not wait for it, the preview starts once it is ready
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 500));
        long tapped = SystemClock.uptimeMillis();
        shadowOf(list).performItemClick(1);
        // The clock has not moved, so the tap returned without waiting for the stream to prepare.
        assertEquals(tapped, SystemClock.uptimeMillis());
        assertFalse(select.mediaPlayer.isPlaying());
        idle(500);
        // After 500 ms, preparation completes and the preview plays.
        assertTrue(select.mediaPlayer.isPlaying());
        select.findViewById(R.id.textView2).performClick();
        // textView2 confirms, with result code 1, the track id in mid and its URL in url.
        assertEquals(1, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(1, result.getIntExtra("mid", 0));
        assertEquals(url, result.getStringExtra("url"));
        shadowOf(area).receiveResult(open, 1, result);
        // Once a track is chosen, the area's music button shows zz_music_2.
        assertEquals(R.drawable.zz_music_2, shadowOf(((BitmapDrawable) music.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void theMusicScreenStillPreviewsAfterItStopsAndNoMusicReturnsNoTrack() throws Exception {
        String url = QT_RestClient.BASE_URL + "/music/m1.wav";
        // This track prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<SelectMusic> screen = Robolectric.buildActivity(SelectMusic.class, new Intent(app, SelectMusic.class)).setup();
        final SelectMusic select = screen.get();
        // as on a device: a call on a released player throws
        shadowOf(select.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) select.findViewById(R.id.list)).getAdapter() != null;
            }
        });
        ListView list = (ListView) select.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // home and back, then a track is tapped
        screen.pause().stop().restart().resume();
        shadowOf(list).performItemClick(1);
        idle(10);
        // The preview still plays after the lifecycle round trip, so the player is still usable
        // after onStop.
        assertTrue(select.mediaPlayer.isPlaying());
        // 无音乐 after it: no track, no URL
        shadowOf(list).performItemClick(0);
        // 无音乐 stops the preview.
        assertFalse(select.mediaPlayer.isPlaying());
        select.findViewById(R.id.textView2).performClick();
        Intent result = shadowOf(select).getResultIntent();
        // mid -1 and an empty url mean no track was chosen.
        assertEquals(-1, result.getIntExtra("mid", 0));
        assertEquals("", result.getStringExtra("url"));
    }

    @Test
    public void aReopenedWorkWhoseTemplateHasAPageWithoutMasksOpensAndAddsPastIt() throws Exception {
        compose();
        // a text-only content template (no Masks element) before the ending
        File xml = new File(models, "1/Template.xml");
        String ending = "<Template name=\"ending\">";
        String template = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The new template has only a background and no masks, so it takes no photos.
        Files.write(xml.toPath(), template.replace(ending, "<Template name=\"text\"><Background path=\"bg_content.png\"/></Template>"
                + ending).getBytes(StandardCharsets.UTF_8));
        area = Robolectric.buildActivity(WorkAreaActivity.class, new Intent(app, WorkAreaActivity.class).putExtra("zp", zpid)).setup().get();
        // The reopened work still shows its four pages.
        assertEquals(4, grid().getChildCount());
        // the next page's template takes no photos: 加页 asks for the one after it, as composing uses it
        ((ImageButton) area.findViewById(R.id.imageButton3)).performClick();
        // The count is two because the text template next in line takes no photos, so it comes
        // from the template after that one.
        assertEquals(2, Bimp.maxnum);
        confirm(area, album(area, 6, 8));
        waitfortoast("合成完毕！");
        assertEquals("[0:0.jpg, 1:1.jpg, 2:3.jpg, 3:6.jpg, 1888:5.jpg]", pagenums(zpid));
    }

    @Test
    public void aTemplateZipThatFailsToUnzipOpensNothingAndIsDownloadedAgain() throws Exception {
        models.mkdirs();
        // A text file takes the place of 1.zip, so unzipping it must fail.
        Files.write(new File(models, "1.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        Modeldata model = new Modeldata();
        model.setId(1);
        // box gives the URL the zip is downloaded from.
        model.box = QT_RestClient.BASE_URL + "/box/1.zip";
        final CreatLeafletActivity leaflet = Robolectric.buildActivity(CreatLeafletActivity.class,
                new Intent(app, CreatLeafletActivity.class).putExtra("modeldata", model)).setup().get();
        leaflet.findViewById(R.id.button3).performClick();
        // The failed unzip starts nothing and shows 模板解压失败.
        assertNull(shadowOf(leaflet).getNextStartedActivity());
        assertEquals("模板解压失败", ShadowToast.getTextOfLatestToast());
        // The second click downloads the zip again and unzips it.
        leaflet.findViewById(R.id.button3).performClick();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(leaflet).peekNextStartedActivity() != null;
            }
        });
        assertTrue(new File(models, "1/Template.xml").exists());
    }

    @Test
    public void saveStoresTheWorkForTheGuestAndLandsOnTheWorksTab() throws Exception {
        new SqliteHelper(app).exeonece("firstinstall");
        MyInfo.getInstance().setIsFirstInstall(false);
        // Qitu_Main and CreatLeafletActivity are set up first so they lie under the work area, as
        // on a device.
        final ActivityController<Qitu_Main> main = Robolectric.buildActivity(Qitu_Main.class).setup();
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return main.get().mTabHost.getCurrentTabTag() != null;
            }
        });
        Modeldata model = new Modeldata();
        model.setId(1);
        ActivityController<CreatLeafletActivity> leaflet = Robolectric.buildActivity(CreatLeafletActivity.class,
                new Intent(app, CreatLeafletActivity.class).putExtra("modeldata", model)).setup();
        compose();
        // imageButton saves the work and closes the area.
        area.findViewById(R.id.imageButton).performClick();
        assertTrue(area.isFinishing());
        Worksdata saved = new SqliteHelper(app).getworksfromzpid(zpid);
        // The saved work belongs to owner 0, the guest, and its cover is the first page's image.
        assertEquals(0, saved.userid);
        assertEquals(pages(zpid).get(0).bigimg, saved.coverimg);
        // the screens under it close as they come back, and the main screen shows the works tab with it
        leaflet.pause().resume();
        assertTrue(leaflet.get().isFinishing());
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen has switched to the works tab, which lists the one saved work.
        assertEquals("works", main.get().mTabHost.getCurrentTabTag());
        assertEquals(1, ((GridView) main.get().findViewById(R.id.zpjgridView)).getCount());
    }

    private Intent preview() throws Exception {
        // textView21 previews: the upload runs first, so the next activity starts only after it
        // ends.
        area.findViewById(R.id.textView21).performClick();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(area).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(area).getNextStartedActivity();
    }

    @Test
    public void previewUploadsThePagesAndShowsTheirPageThenShareReusesTheUpload() throws Exception {
        compose();
        Intent open = preview();
        assertEquals(qtwebbrowser.class.getName(), open.getComponent().getClassName());
        Worksdata w = new SqliteHelper(app).getworksfromzpid(zpid);
        // The preview URL is showa.php with the backend id of the upload, and the same URL is
        // stored as the work's shareurl.
        String url = QT_RestClient.BASE_URL + "/showa.php?ld=" + w.uploadimagesid;
        assertEquals(url, open.getStringExtra("web_url"));
        assertEquals(url, w.shareurl);
        qtwebbrowser web = Robolectric.buildActivity(qtwebbrowser.class, open).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // the backend's page shows the work's texts and its four uploaded page images in order
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h2>春季新品</h2><p>全场八折</p>"));
        // The regex takes each image name after /u/ in page order; each name must end with _ plus
        // that page's file name and must exist in the backend's uploads folder.
        Matcher img = Pattern.compile("<img src=\"[^\"]*/u/([^\"]+)\"").matcher(html);
        for (OneWorksdata page : pages(zpid)) {
            assertTrue(img.find());
            String name = URLDecoder.decode(img.group(1), "UTF-8");
            assertTrue(name.endsWith("_" + new File(page.bigimg).getName()));
            assertTrue(Files.exists(Backend.store.resolve("uploads").resolve(name)));
        }
        // No images appear beyond the work's four pages.
        assertFalse(img.find());

        // uploaded: share opens its screen at once with that upload
        area.findViewById(R.id.imageButton2).performClick();
        Intent share = shadowOf(area).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        // The work is already uploaded, so share starts at once with the same upload id.
        assertEquals(w.uploadimagesid, share.getIntExtra("uploadimagesid", 0));
        // a page opened for editing: the next preview uploads again into the same backend work
        grid().getChildAt(1).findViewById(R.id.imageView).performClick();
        idle(10);
        // The editor is not built here; the started intent is only consumed.
        shadowOf(area).getNextStartedActivity();
        // The new preview uploads again but reuses the backend work, so the URL is unchanged.
        assertEquals(url, preview().getStringExtra("web_url"));
    }

    /** The editor of the work's page 1 (content, two texts), once both texts are shown. */
    private PhotoEditorActivity editpage1() throws Exception {
        grid().getChildAt(1).findViewById(R.id.imageView).performClick();
        // idle(10) lets the tap start the editor.
        idle(10);
        final PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, shadowOf(area).getNextStartedActivity()).setup().get();
        waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return layers(editor, tietutimagezoom.class).size() == 2;
            }
        });
        return editor;
    }

    /**
     * The qualifiers give a 360 by 800 dp screen, taller than the page's 720:1068 ratio needs, so
     * the width sets the page size.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void onATallScreenTheEditorsPageTakesTheScreensWidth() throws Exception {
        compose();
        PhotoEditorActivity editor = editpage1();
        RelativeLayout.LayoutParams page = (RelativeLayout.LayoutParams) editor.findViewById(R.id.maincontent).getLayoutParams();
        assertEquals(editor.getResources().getDisplayMetrics().widthPixels, page.width);
        // The height scales with the width by 1068/720; for example a width of 360 px gives 534.
        assertEquals(page.width * 1068 / 720, page.height);
    }

    @Test
    public void aTextTheBackendCannotRenderEndsTheSaveAfterAFewTries() throws Exception {
        compose();
        PhotoEditorActivity editor = editpage1();
        // failing makes the backend reject rendering of 内容标题 and returns a counter of those
        // requests; back, in finally, restores normal rendering for later tests.
        AtomicInteger asked = Backend.failing("内容标题");
        try {
            ((TextView) editor.findViewById(R.id.textView23)).performClick();
            // After 1.5 s the tries are counted, and 0.5 s more must add none, so the retries have
            // stopped.
            Backend.settle(1500);
            int n = asked.get();
            Backend.settle(500);
            assertEquals(n, asked.get());
            // A save that failed leaves the editor open.
            assertFalse(editor.isFinishing());
        } finally {
            Backend.back();
        }
    }
}
