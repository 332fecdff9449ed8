/*
 * Drives the JSON-template leaflet flow under Robolectric at xxhdpi: Qitu_Main's home list opens a
 * model's page in qtwebbrowser, CreatLeafletActivity takes two texts and starts
 * JsonWorkAreaActivity, and the album screens feed photos that the work area composes into pages.
 * Tests then check what SqliteHelper stores (page numbers, models used, mask files) and what the
 * composed page images show, comparing text areas pixel by pixel with what zhi.php renders. Setup
 * writes nine coloured photos into ext/DCIM, served by the Media provider, and loads model 2's
 * Default.json as the expected clips. The screens are separate activities, so create, pick,
 * openpage and editor pass intents and results between them by hand.
 */
package com.dravitec.qitupp.qitu.app.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.EditMTextActivity;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.app.home.ShareImageActivity;
import com.dravitec.qitupp.qitu.app.home.qtwebbrowser;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Onemodel;
import com.dravitec.qitupp.qitu.data.Qt_userdata;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.testimagezoom;
import com.dravitec.qitupp.qitu.tool.view.tietutimagezoom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 8: a leaflet from the backend's JSON template (model 2), made from the home list, edited, shared, reopened. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class JsonLeafletJobsTest {

    /** The device's media store: the photos the test made in ext/DCIM, one folder. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "bucket_id", "bucket_display_name"});
            // listFiles gives no order, so the files are sorted: rows run p0 to p8 and grid cell i
            // is photo pi; every row gets bucket 7, so there is one folder.
            File[] photos = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
            Arrays.sort(photos);
            for (int i = 0; i < photos.length; i++) {
                c.addRow(new Object[]{i + 1, photos[i].getPath(), 7, "DCIM"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SqliteHelper sql = new SqliteHelper(app);
    /**
     * Controllers are kept so the save test can replay the return through each screen under the
     * work area.
     */
    private ActivityController<Qitu_Main> home;
    private ActivityController<qtwebbrowser> browser;
    private ActivityController<CreatLeafletActivity> maker;
    private Qitu_Main main;
    /**
     * Model 2's templates as listed in its Default.json, indexed by a page's usemodel.
     */
    private JSONArray models;

    @Before
    public void start() throws Exception {
        Backend.start();
        // Bimp's picker state is static, so it is reset with gotopage set to -1 before each test.
        Bimp.resetvalue();
        Bimp.drr3.clear();
        Bimp.gotopage = -1;
        // Only firstinstall is marked, so the install guide is skipped.
        sql.exeonece("firstinstall");
        MyInfo.getInstance().setIsFirstInstall(false);
        Robolectric.setupContentProvider(Media.class, "media");
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // Nine 400 by 300 JPEGs with hues 0, 40 and on up to 320, so every photo has its own
        // colour.
        for (int i = 0; i < 9; i++) {
            Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.HSVToColor(new float[]{i * 40, 1, 1}));
            FileOutputStream out = new FileOutputStream(new File(dcim, "p" + i + ".jpg"));
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // The path is relative to the directory the tests run in.
        models = new JSONArray(new String(Files.readAllBytes(new File("stubs/server/data/models/2/Default.json").toPath()),
                StandardCharsets.UTF_8));
    }

    private static View find(View view, String model) {
        // Depth-first search for the first Onemodel whose data carries that name; null when none
        // is found.
        if (view instanceof Onemodel && ((Onemodel) view).mydata.getName().equals(model)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), model);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Home list → model 2's page (开始制作) → CreatLeafletActivity → its JSON work area, with the first n photos composed. */
    private JsonWorkAreaActivity create(int n) throws Exception {
        return create("清新传单", n);
    }

    private JsonWorkAreaActivity create(final String model, int n) throws Exception {
        home = Robolectric.buildActivity(Qitu_Main.class).setup();
        main = home.get();
        // The home list fills from the backend, so the model's view is awaited before it is
        // tapped.
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(main.findViewById(R.id.myscrollView), model) != null;
            }
        });
        find(main.findViewById(R.id.myscrollView), model).performClick();
        browser = Robolectric.buildActivity(qtwebbrowser.class, shadowOf(main).getNextStartedActivity()).setup();
        // textView3 on the browser page starts making; the next screen starts asynchronously, so
        // peekNextStartedActivity is polled without consuming the intent.
        browser.get().findViewById(R.id.textView3).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(browser.get()).peekNextStartedActivity() != null;
            }
        });
        maker = Robolectric.buildActivity(CreatLeafletActivity.class, shadowOf(browser.get()).getNextStartedActivity()).setup();
        final CreatLeafletActivity creat = maker.get();
        ((TextView) creat.findViewById(R.id.editText)).setText("新品上市");
        ((TextView) creat.findViewById(R.id.editText2)).setText("欢迎光临");
        // After button3 the looper runs 100 ms of delayed work, then the work area's intent is
        // polled for.
        creat.findViewById(R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(creat).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(creat).getNextStartedActivity();
        assertEquals(JsonWorkAreaActivity.class.getName(), next.getComponent().getClassName());
        JsonWorkAreaActivity area = Robolectric.buildActivity(JsonWorkAreaActivity.class, next).setup().get();
        // Cells 0 to n-1, so photos p0 up to p(n-1) are picked in order.
        int[] cells = new int[n];
        for (int i = 0; i < n; i++) {
            cells[i] = i;
        }
        pick(area, cells);
        composed();
        return area;
    }

    /** The album the activity asked for: its one folder, then these photo cells, 确定; the result goes back. */
    private static void pick(Activity from, int... cells) {
        // The for-result request is read and then drained from the plain started list too, so
        // later getNextStartedActivity calls see only newer starts.
        Intent ask = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, ask).setup().get();
        ((GridView) album.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        Intent open = shadowOf(album).getNextStartedActivity();
        Album2layerActivity layer = Robolectric.buildActivity(Album2layerActivity.class, open).setup().get();
        GridView grid = (GridView) layer.findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        for (int c : cells) {
            grid.getChildAt(c).findViewById(R.id.image).performClick();
        }
        layer.findViewById(R.id.wyfx).performClick();
        // Results go up by hand: the photo screen's to the album, then the album's to the caller
        // against the original request intent.
        shadowOf(album).receiveResult(open, shadowOf(layer).getResultCode(), shadowOf(layer).getResultIntent());
        // Toasts are reset before the caller gets its result, so composed sees only a completion
        // toast raised after this pick.
        ShadowToast.reset();
        shadowOf(from).receiveResult(ask, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    /** Waits for the work area's composing (started 100 ms after the album's result) to report 合成完毕. */
    private static void composed() throws Exception {
        // The 100 ms idle runs the delayed start; the rest finishes off the main looper, so the
        // toast is polled for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "合成完毕！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private List<Integer> pagenums(int work) {
        return column(work, false);
    }

    private List<Integer> usemodels(int work) {
        return column(work, true);
    }

    private List<Integer> column(int work, boolean usemodel) {
        List<Integer> nums = new ArrayList<Integer>();
        // One value per page, in the order getoneworks returns them: usemodel when asked,
        // otherwise pagenum.
        for (OneWorksdata page : sql.getoneworks(app, work)) {
            nums.add(usemodel ? page.usemodel : page.pagenum);
        }
        return nums;
    }

    /** Signed in earlier: the seed user (enterprise 1, with a hotline), as the login keeps it. */
    private void signin() {
        Qt_userdata user = new Qt_userdata();
        // Only id and qyid are set; the other fields keep their defaults.
        user.id = 1;
        user.qyid = 1;
        sql.insertuser(user);
    }

    private static Bitmap zhi(JSONObject clip, String text, double lineheight) throws Exception {
        // The clip's colour is split into channels, e.g. #7d6608 gives r 125, g 102, b 8; the text
        // is URL-encoded and ziti, bold and yy are sent as 0.
        int rgb = Color.parseColor(clip.getString("wr_textcolor"));
        String url = "http://127.0.0.1:18765/zhi.php?ziti=0&str=" + URLEncoder.encode(text, "utf-8") + "&fsize="
                + clip.getInt("wr_ftsize") + "&bold=0&yy=0&r=" + Color.red(rgb) + "&g=" + Color.green(rgb) + "&b="
                + Color.blue(rgb) + "&hangju=" + lineheight + "&align=" + clip.getInt("wr_textalign");
        try (InputStream in = new URL(url).openStream()) {
            // The answer is decoded with BitmapFactory as the expected text image, positioned at
            // the image's top-left corner.
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Pixels of page at x,y that disagree with the text image: its ink not in the text's colour, or the colour off its ink. */
    private static int misses(Bitmap page, int x, int y, Bitmap text, int color) {
        int misses = 0;
        for (int i = 0; i < text.getWidth(); i++) {
            for (int j = 0; j < text.getHeight(); j++) {
                // Only fully opaque or fully transparent text pixels are judged; edge pixels with
                // partial alpha never count.
                int a = Color.alpha(text.getPixel(i, j));
                boolean near = near(page.getPixel(x + i, y + j), color, 60);
                // Opaque text over a page pixel off the ink colour, or transparent text over a
                // pixel that matches it, is a miss.
                if (a == 255 && !near || a == 0 && near) {
                    misses++;
                }
            }
        }
        return misses;
    }

    private static boolean near(int c1, int c2, int d) {
        // Every channel must differ by less than d: with d 60, (180, 150, 60) is near #7d6608
        // since 55, 48 and 52 are all under 60.
        return Math.abs(Color.red(c1) - Color.red(c2)) < d && Math.abs(Color.green(c1) - Color.green(c2)) < d
                && Math.abs(Color.blue(c1) - Color.blue(c2)) < d;
    }

    /** Every text clip of the page's model is drawn where the model places it, as zhi.php renders it with its line height and alignment. */
    private void assertTexts(OneWorksdata page) throws Exception {
        Bitmap big = BitmapFactory.decodeFile(page.bigimg);
        JSONArray clips = models.getJSONObject(page.usemodel).getJSONArray("clips");
        for (int i = 0; i < clips.length(); i++) {
            JSONObject clip = clips.getJSONObject(i);
            // Type 2 clips are the texts; each is rendered with its own line height.
            if (clip.getInt("type") == 2) {
                Bitmap text = zhi(clip, clip.getString("wr_text"), clip.getDouble("wr_lineheight"));
                // Fewer than a fiftieth of the text image's pixels may miss, e.g. under 200 for a
                // 100 by 100 render.
                assertTrue(clip.getString("wr_text"), misses(big, clip.getInt("wr_x"), clip.getInt("wr_y"), text,
                        Color.parseColor(clip.getString("wr_textcolor"))) < text.getWidth() * text.getHeight() / 50);
            }
        }
    }

    @Test
    public void createsCoverContentPagesAndTailFromTheHomeModel() throws Exception {
        JsonWorkAreaActivity area = create(7);
        // Work 1's files go under qitu/qt_images/1, with the template, a mask image and json.txt
        // listing four models.
        File dir = new File(Environment.getExternalStorageDirectory(), "qitu/qt_images/1");
        assertTrue(new File(dir, "Default.json").exists());
        assertTrue(new File(dir, "mask_frame.png").exists());
        assertEquals(4, new JSONObject(new String(Files.readAllBytes(new File(dir, "json.txt").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("Models").length());
        // 7 photos: cover 1, content models 1 (2 masks), 2 (1), 1 (2) again, tail 1
        assertEquals(Arrays.asList(0, 1, 2, 3, 1888), pagenums(1));
        assertEquals(Arrays.asList(0, 1, 2, 1, 3), usemodels(1));
        assertEquals(Arrays.asList(0, 1, 2, 1, 3), sql.getUsemodel(1));
        // Mask counts per page, which add up to the 7 photos picked.
        int[] masks = {1, 2, 1, 2, 1};
        List<OneWorksdata> pages = sql.getoneworks(app, 1);
        for (int p = 0; p < pages.size(); p++) {
            OneWorksdata page = pages.get(p);
            // inJustDecodeBounds reads only the size, and every page is 720 by 1068.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(page.bigimg, o);
            assertEquals(720, o.outWidth);
            assertEquals(1068, o.outHeight);
            assertEquals((byte) 0xFF, Files.readAllBytes(new File(page.bigimg).toPath())[0]); // JPEG
            List<String> pagemasks = sql.getImgInPage(1, page.pagenum);
            assertEquals(masks[p], pagemasks.size());
            for (String mask : pagemasks) {
                assertEquals((byte) 0x89, Files.readAllBytes(new File(mask).toPath())[0]); // PNG
            }
            assertTexts(page);
        }
        // Pixel (5, 5) lies in the page background: the cover and the tail show their models'
        // colours within 8 per channel.
        assertTrue(near(BitmapFactory.decodeFile(pages.get(0).bigimg).getPixel(5, 5), Color.parseColor("#16a085"), 8));
        assertTrue(near(BitmapFactory.decodeFile(pages.get(4).bigimg).getPixel(5, 5), Color.parseColor("#2e4053"), 8));
        assertEquals(5, ((GridView) area.findViewById(R.id.zpgridView)).getAdapter().getCount());
    }

    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only direct children are checked, and the first of the type wins.
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    private static void touch(View view, int action, int x, int y) {
        // A single-pointer event at view-local x and y with times 0, recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the grid's page at position, then waits for the page editor it starts. */
    private static JsonPhotoEditorActivity openpage(final Activity area, int position) throws Exception {
        GridView grid = (GridView) area.findViewById(R.id.zpgridView);
        // populateItems creates the cells so the one at position can be clicked.
        shadowOf(grid).populateItems();
        grid.getChildAt(position).findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final JsonPhotoEditorActivity editor = Robolectric.buildActivity(JsonPhotoEditorActivity.class,
                shadowOf(area).getNextStartedActivity()).setup().get();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The editor is ready once a tietutimagezoom has been added to maincontent.
                return child((ViewGroup) editor.findViewById(R.id.maincontent), tietutimagezoom.class) != null;
            }
        });
        return editor;
    }

    /** In the open page editor: the photo changed to photo cell 8, the text retyped (EditMTextActivity) and dragged, then 保存. */
    private static void editpage(final JsonPhotoEditorActivity editor, final String newtext) throws Exception {
        ViewGroup content = (ViewGroup) editor.findViewById(R.id.maincontent);
        testimagezoom photo = child(content, testimagezoom.class);
        // A down and up on the photo selects it; button6 then asks the album for a replacement,
        // and cell 8 is p8.
        touch(photo, MotionEvent.ACTION_DOWN, 20, 20);
        touch(photo, MotionEvent.ACTION_UP, 20, 20);
        editor.findViewById(R.id.button6).performClick();
        pick(editor, 8);
        final tietutimagezoom text = child(content, tietutimagezoom.class);
        // The text is tapped at its centre to start EditMTextActivity for a result.
        int x = text.getWidth() / 2, y = text.getHeight() / 2;
        touch(text, MotionEvent.ACTION_DOWN, x, y);
        touch(text, MotionEvent.ACTION_UP, x, y);
        Intent ask = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditMTextActivity typing = Robolectric.buildActivity(EditMTextActivity.class, ask).setup().get();
        ((TextView) typing.findViewById(R.id.editText)).setText(newtext);
        typing.findViewById(R.id.textView2).performClick();
        shadowOf(editor).receiveResult(ask, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());
        // The new text reaches the view asynchronously, through mytypeface.mytext.
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.mytypeface.mytext.equals(newtext);
            }
        });
        touch(text, MotionEvent.ACTION_DOWN, x, y);
        // Five moves of 8 right and 4 down drag the text 40 by 20 before textView23 saves; the
        // editor finishes when the save is done.
        for (int i = 1; i <= 5; i++) {
            touch(text, MotionEvent.ACTION_MOVE, x + 8 * i, y + 4 * i);
        }
        touch(text, MotionEvent.ACTION_UP, x + 40, y + 20);
        editor.findViewById(R.id.textView23).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
    }

    @Test
    public void editsAPagesPhotoAndTextAndKeepsTheTextsAlignment() throws Exception {
        JsonWorkAreaActivity area = create(7);
        // Position 2 is content model 2's page; its row is reread by myid after the edit.
        OneWorksdata before = sql.getoneworks(app, 1).get(2);
        List<String> masks = sql.getImgInPage(1, 2);
        editpage(openpage(area, 2), "右对齐的文字\n短");
        OneWorksdata after = sql.getoneworksfromid(before.myid);
        String photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p8.jpg").getPath();
        // imgseting starts with the photo path and ◇; the first ◆ entry of textsetting is the
        // text, x and y joined by ◇.
        assertTrue(after.imgseting, after.imgseting.startsWith(photo + "◇"));
        String[] text = after.textsetting.split("◆")[0].split("◇");
        assertEquals("右对齐的文字\n短", text[0]);
        int x = Integer.parseInt(text[1]), y = Integer.parseInt(text[2]);
        // The dragged text must end past x 120 and y 820 on the 720 by 1068 page.
        assertTrue(x + "," + y, x > 120 && y > 820);
        // The page keeps its image path and mask list; the new render is checked at that same
        // path.
        assertEquals(before.bigimg, sql.getoneworks(app, 1).get(2).bigimg);
        assertEquals(masks, sql.getImgInPage(1, 2));
        // model 2's text is right-aligned (wr_textalign 2): the short second line ends under the first
        JSONObject clip = models.getJSONObject(2).getJSONArray("clips").getJSONObject(2);
        // Rendered with clip 2's settings at line height 1.2 and compared at the saved x and y in
        // #7d6608.
        Bitmap right = zhi(clip, text[0], 1.2);
        assertTrue(misses(BitmapFactory.decodeFile(after.bigimg), x, y, right, Color.parseColor("#7d6608"))
                < right.getWidth() * right.getHeight() / 50);
    }

    @Test
    public void deletesOnlyThatPageAndMovesLaterPagesUpInItsWorkAfterAReorder() throws Exception {
        // A first work of 5 photos gives pages 0, 1, 2 and the tail, and must be left alone by the
        // delete in work 2.
        create(5);
        List<String> first = sql.getImgInPage(1, 2);
        JsonWorkAreaActivity area = create(7);
        // gone holds the masks of the page that becomes first after the drag; kept gathers the
        // others in page order 0, 2, 3, tail, so kept[0] is the cover's single mask and kept[1]
        // page 2's.
        List<String> gone = sql.getImgInPage(2, 1), kept = new ArrayList<String>();
        for (int page : new int[]{0, 2, 3, 1888}) {
            kept.addAll(sql.getImgInPage(2, page));
        }
        GridView grid = (GridView) area.findViewById(R.id.zpgridView);
        // 100 ms of looper time runs before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the cover dragged behind page 2: pages 1, 2, 0, 3, tail; then the new first page deleted
        drag(grid, 0, 2);
        // imageButton4 is tapped first; the delete control on cell 0 then removes that page.
        area.findViewById(R.id.imageButton4).performClick();
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.imageView2).performClick();
        for (String mask : gone) {
            assertFalse(mask, new File(mask).exists());
        }
        for (String mask : kept) {
            assertTrue(mask, new File(mask).exists());
        }
        // The rest are renumbered 0, 1, 2 with the tail still at 1888; their models read 2, 0, 1,
        // 3 after the drag.
        assertEquals(Arrays.asList(0, 1, 2, 1888), pagenums(2));
        assertEquals(Arrays.asList(2, 0, 1, 3), usemodels(2));
        assertEquals(Arrays.asList(2, 0, 1, 3), sql.getUsemodel(2));
        // Page 2's mask now belongs to page 0 and the cover's to page 1.
        assertEquals(kept.subList(1, 2), sql.getImgInPage(2, 0));
        assertEquals(kept.subList(0, 1), sql.getImgInPage(2, 1));
        assertEquals(4, grid.getAdapter().getCount());
        // the other work keeps its pages
        assertEquals(Arrays.asList(0, 1, 2, 1888), pagenums(1));
        assertEquals(Arrays.asList(0, 1, 2, 3), sql.getUsemodel(1));
        assertEquals(first, sql.getImgInPage(1, 2));
    }

    /** Long-presses the grid's cell from and lets it go over cell to. */
    private static void drag(GridView grid, int from, int to) {
        View a = grid.getChildAt(from), b = grid.getChildAt(to);
        // Centres of both cells in grid coordinates; the down is held for a second of looper time,
        // then one move halfway and release over the target.
        int ax = a.getLeft() + a.getWidth() / 2, ay = a.getTop() + a.getHeight() / 2;
        int bx = b.getLeft() + b.getWidth() / 2, by = b.getTop() + b.getHeight() / 2;
        touch(grid, MotionEvent.ACTION_DOWN, ax, ay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(grid, MotionEvent.ACTION_MOVE, (ax + bx) / 2, (ay + by) / 2);
        touch(grid, MotionEvent.ACTION_UP, bx, by);
    }

    @Test
    public void reordersByDragAddsPhotosAndMusicThenBackSaves() throws Exception {
        final JsonWorkAreaActivity area = create(7);
        List<String> cover = sql.getImgInPage(1, 0);
        GridView grid = (GridView) area.findViewById(R.id.zpgridView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(grid, 0, 2);
        // Page numbers stay put while models move: the cover's model 0 and its mask now sit at
        // page 2.
        assertEquals(Arrays.asList(0, 1, 2, 3, 1888), pagenums(1));
        assertEquals(Arrays.asList(1, 2, 0, 1, 3), usemodels(1));
        assertEquals(Arrays.asList(1, 2, 0, 1, 3), sql.getUsemodel(1));
        assertEquals(cover, sql.getImgInPage(1, 2));

        // imageButton3 adds a page, and maxnum is set to the next content model's photo count.
        area.findViewById(R.id.imageButton3).performClick();
        assertEquals(1, Bimp.maxnum); // one more page of the next content model (2)
        // Cell 7 is p7; the new page is number 4, before the tail, on model 2 with one mask.
        pick(area, 7);
        composed();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 1888), pagenums(1));
        assertEquals(Arrays.asList(1, 2, 0, 1, 2, 3), usemodels(1));
        assertEquals(Arrays.asList(1, 2, 0, 1, 2, 3), sql.getUsemodel(1));
        String photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p7.jpg").getPath();
        assertTrue(sql.getoneworks(app, 1).get(4).imgseting.startsWith(photo));
        assertEquals(1, sql.getImgInPage(1, 4).size());
        assertEquals(6, grid.getAdapter().getCount());

        JSONObject track;
        // The first track of user 0's music list; ShadowMediaPlayer is told its URL lasts 1000 ms
        // with no preparation delay, so a player given it can prepare.
        try (InputStream in = new URL("http://127.0.0.1:18765/music.php?userid=0").openStream()) {
            track = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("musics").getJSONObject(0);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getString("iurl")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        area.findViewById(R.id.imageButton5).performClick();
        Intent ask = shadowOf(area).getNextStartedActivityForResult().intent;
        final SelectMusic music = Robolectric.buildActivity(SelectMusic.class, ask).setup().get();
        final ListView list = (ListView) music.findViewById(R.id.list);
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        shadowOf(list).populateItems();
        // Row 1 is chosen and confirmed with textView2; the saved musicid shows it holds that
        // first track.
        list.performItemClick(list.getChildAt(1), 1, 0);
        music.findViewById(R.id.textView2).performClick();
        shadowOf(area).receiveResult(ask, shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());

        // Nothing is listed for user 0 until linearLayout5 is tapped; then the area finishes and
        // one work is saved with the track's Id.
        assertEquals(0, sql.getallworks(0).size());
        area.findViewById(R.id.linearLayout5).performClick();
        assertTrue(area.isFinishing());
        List<Worksdata> works = sql.getallworks(0);
        assertEquals(1, works.size());
        assertEquals(track.getInt("Id"), works.get(0).musicid);
    }

    @Test
    public void saveLandsOnTheWorksTabWhichReopensTheWorkForAddingAndEditing() throws Exception {
        // cover, a page of content model 1, tail
        JsonWorkAreaActivity area = create(4);
        // imageButton saves and finishes the area.
        area.findViewById(R.id.imageButton).performClick();
        assertTrue(area.isFinishing());
        // the screens under it close as they come back, down to the main screen on its works tab
        maker.pause().resume();
        assertTrue(maker.get().isFinishing());
        browser.pause().resume();
        assertTrue(browser.get().isFinishing());
        home.pause().resume();
        // Index 1 is the works tab; its grid has one work, and tapping it starts
        // JsonWorkAreaActivity on it with the three pages.
        assertEquals(1, main.mTabHost.getCurrentTab());
        shadowOf(Looper.getMainLooper()).idle();
        GridView works = (GridView) main.findViewById(R.id.zpjgridView);
        shadowOf(works).populateItems();
        assertEquals(1, works.getChildCount());
        works.getChildAt(0).findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(JsonWorkAreaActivity.class.getName(), open.getComponent().getClassName());
        JsonWorkAreaActivity again = Robolectric.buildActivity(JsonWorkAreaActivity.class, open).setup().get();
        assertEquals(3, ((GridView) again.findViewById(R.id.zpgridView)).getAdapter().getCount());
        // 加页: the next page is content model 2's, one photo
        again.findViewById(R.id.imageButton3).performClick();
        assertEquals(1, Bimp.maxnum);
        pick(again, 7);
        composed();
        // The added page is number 2, before the tail, on model 2.
        assertEquals(Arrays.asList(0, 1, 2, 1888), pagenums(1));
        assertEquals(Arrays.asList(0, 1, 2, 3), usemodels(1));
        assertEquals(1, sql.getImgInPage(1, 2).size());
        assertEquals(4, ((GridView) again.findViewById(R.id.zpgridView)).getAdapter().getCount());
        editpage(openpage(again, 2), "再次编辑");
        OneWorksdata page = sql.getoneworks(app, 1).get(2);
        assertTrue(page.imgseting.startsWith(new File(Environment.getExternalStorageDirectory(), "DCIM/p8.jpg").getPath()));
        assertTrue(page.textsetting.startsWith("再次编辑◇"));
        // that last content page deleted, 加页 asks again for model 2's one photo and places it
        again.findViewById(R.id.imageButton4).performClick();
        GridView grid = (GridView) again.findViewById(R.id.zpgridView);
        shadowOf(grid).populateItems();
        // Cell 2 is that page; after it is deleted, the next added page takes model 2 and number 2
        // again, now with p6.
        grid.getChildAt(2).findViewById(R.id.imageView2).performClick();
        again.findViewById(R.id.imageButton3).performClick();
        assertEquals(1, Bimp.maxnum);
        pick(again, 6);
        composed();
        assertEquals(Arrays.asList(0, 1, 2, 3), usemodels(1));
        assertTrue(sql.getoneworks(app, 1).get(2).imgseting.startsWith(new File(Environment.getExternalStorageDirectory(), "DCIM/p6.jpg").getPath()));
    }

    @Test
    public void readsRgbColoursWithSpacesAndAWorkWhoseModelFileIsGoneClosesWithAMessage() throws Exception {
        // model 2's template already on the device, its background colour written with spaces
        File folder = new File(Environment.getExternalStorageDirectory(), "qitu/Models/2");
        // The template files are copied into qitu/Models/2 with an empty 2.zip beside the folder;
        // the only change is a space after each comma of one rgb colour.
        folder.mkdirs();
        for (File f : new File("stubs/server/data/models/2").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
        }
        new File(folder.getParent(), "2.zip").createNewFile();
        File json = new File(folder, "Default.json");
        Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)
                .replace("rgb(244,208,63)", "rgb(244, 208, 63)").getBytes(StandardCharsets.UTF_8));
        JsonWorkAreaActivity made = create(4);
        // With 4 photos the work has the cover, one content page and the tail.
        int work = sql.getallworks(-1).get(0).myid;
        assertEquals(Arrays.asList(0, 1, 1888), pagenums(work));
        // both page editors read it too
        editor(made, 1, JsonPhotoEditorActivity.class, 2);
        editor(made, 1, PhotoEditorActivity.class, 2);
        // Default.json gone: the saved work's area says so and closes
        json.delete();
        // The area is rebuilt from the saved work id in the zp extra.
        JsonWorkAreaActivity area = Robolectric.buildActivity(JsonWorkAreaActivity.class,
                new Intent(app, JsonWorkAreaActivity.class).putExtra("zp", work)).setup().get();
        assertTrue(area.isFinishing());
        assertEquals("模板读取失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThroughTheBackendsJsonPageThenPreviewsIt() throws Exception {
        // The seed user is stored before the work is made.
        signin();
        final JsonWorkAreaActivity area = create(5);
        // imageButton2 shares; the share screen's url extra is the backend's id for this upload.
        area.findViewById(R.id.imageButton2).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(area).peekNextStartedActivity() != null;
            }
        });
        Intent share = shadowOf(area).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        String id = share.getStringExtra("url");
        Worksdata work = sql.getworksfromzpid(1);
        // The work keeps the share URL, qituweburl plus /h/ plus the id, and the id as
        // uploadimagesid.
        assertEquals(app.getString(R.string.qituweburl) + "/h/" + id, work.shareurl);
        assertEquals(Integer.parseInt(id), work.uploadimagesid);
        String html;
        // The shared page must hold the model's texts, a tel link, two decoration image names and
        // each page's mask file name after an underscore.
        try (InputStream in = new URL(work.shareurl).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String text : new String[]{"清新传单", "产品介绍", "右对齐", "感谢观看", "tel://4008000000", "_back_cover.png", "_deco.png"}) {
            assertTrue(text, html.contains(text));
        }
        for (int page : new int[]{0, 1, 2, 1888}) {
            for (String mask : sql.getImgInPage(1, page)) {
                assertTrue(mask, html.contains("_" + new File(mask).getName()));
            }
        }
        // textView21 previews the work in qtwebbrowser with the share URL as web_url.
        area.findViewById(R.id.textView21).performClick();
        Intent preview = shadowOf(area).getNextStartedActivity();
        assertEquals(qtwebbrowser.class.getName(), preview.getComponent().getClassName());
        assertEquals(work.shareurl, preview.getStringExtra("web_url"));
    }

    @Test
    public void aBoughtPaidModelEndsAfterItsContentPagesWithoutTail() throws Exception {
        signin();
        // The backend grants the seed user the purchase before the paid model is used.
        Backend.server.grantPurchase(1, 3);
        create("尊享传单", 5);
        // cover 1, content 2 + 1; the next content page would need 2 photos, and no tail follows
        assertEquals(Arrays.asList(0, 1, 2), pagenums(1));
        assertEquals(Arrays.asList(0, 1, 2), sql.getUsemodel(1));
    }

    /** The page at position opened in the editor of that type (PhotoEditorActivity reads a JSON model too), once its texts are shown. */
    private static <T extends Activity> T editor(Activity area, int position, Class<T> type, final int texts) throws Exception {
        GridView grid = (GridView) area.findViewById(R.id.zpgridView);
        shadowOf(grid).populateItems();
        grid.getChildAt(position).findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is retargeted with setClass, so the same page opens in either editor
        // type.
        final T editor = Robolectric.buildActivity(type, shadowOf(area).getNextStartedActivity().setClass(area, type)).setup().get();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready when maincontent holds exactly texts tietutimagezoom children.
                ViewGroup content = (ViewGroup) editor.findViewById(R.id.maincontent);
                int n = 0;
                for (int i = 0; i < content.getChildCount(); i++) {
                    n += content.getChildAt(i) instanceof tietutimagezoom ? 1 : 0;
                }
                return n == texts;
            }
        });
        return editor;
    }

    /** Model 1's frame mask (its second clip) given key = value in the model folder's Default.json, which the editors read. */
    private void model1(String key, Object value) throws Exception {
        File json = new File(Environment.getExternalStorageDirectory(), "qitu/Models/2/Default.json");
        // The in-memory models change too, so later zhi calls use the edited clip; the whole list
        // is written back as compact JSON.
        models.getJSONObject(1).getJSONArray("clips").getJSONObject(1).put(key, value);
        Files.write(json.toPath(), models.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void twoEqualMasksGivenTheSamePhotoAreSavedBothInThePageEditor() throws Exception {
        JsonWorkAreaActivity area = create(7);
        // Model 1's second clip gets mask_circle.png, the case of two equal masks the test names.
        model1("wr_img", "mask_circle.png");
        final JsonPhotoEditorActivity editor = editor(area, 1, JsonPhotoEditorActivity.class, 2);
        ViewGroup content = (ViewGroup) editor.findViewById(R.id.maincontent);
        // Each photo view in turn is selected and given p8.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof testimagezoom) {
                touch(content.getChildAt(i), MotionEvent.ACTION_DOWN, 20, 20);
                touch(content.getChildAt(i), MotionEvent.ACTION_UP, 20, 20);
                editor.findViewById(R.id.button6).performClick();
                pick(editor, 8);
            }
        }
        editor.findViewById(R.id.textView23).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        String photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p8.jpg").getPath() + "◇";
        String[] saved = sql.getoneworks(app, 1).get(1).imgseting.split("◆");
        // imgseting holds one entry per photo, split on ◆; both start with p8's path and are
        // identical.
        assertEquals(2, saved.length);
        assertTrue(saved[0].startsWith(photo) && saved[1].equals(saved[0]));
    }

    @Test
    public void photoEditorActivitySavesAJsonPageOverItsOwnFilesWithItsTextsUnderAPhotoOnTop() throws Exception {
        JsonWorkAreaActivity area = create(7);
        // Clip 1 gets wr_z 105 before PhotoEditorActivity opens the page.
        model1("wr_z", 105);
        File dir = new File(Environment.getExternalStorageDirectory(), "qitu/qt_images/1");
        // File names before and after the save are compared sorted, so the save must reuse the
        // page's files without adding or removing any.
        List<String> files = Arrays.asList(dir.list());
        final PhotoEditorActivity editor = editor(area, 1, PhotoEditorActivity.class, 2);
        editor.findViewById(R.id.textView23).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        // Backend.settle(300) runs before the directory is listed again.
        Backend.settle(300);
        List<String> now = Arrays.asList(dir.list());
        files.sort(null);
        now.sort(null);
        assertEquals(files, now);
        OneWorksdata page = sql.getoneworks(app, 1).get(1);
        String[] title = page.textsetting.split("◆")[0].split("◇");
        // The title is still drawn at its saved position, rendered with model 1's clip 2 at line
        // height 1.2.
        Bitmap text = zhi(models.getJSONObject(1).getJSONArray("clips").getJSONObject(2), title[0], 1.2);
        assertTrue(misses(BitmapFactory.decodeFile(page.bigimg), Integer.parseInt(title[1]), Integer.parseInt(title[2]), text,
                Color.parseColor("#7d6608")) < text.getWidth() * text.getHeight() / 50);
    }

    @Test
    public void aTextTheBackendCannotRenderEndsEitherEditorsSaveAfterAFewTries() throws Exception {
        JsonWorkAreaActivity area = create(7);
        Activity[] editors = {editor(area, 1, JsonPhotoEditorActivity.class, 2), editor(area, 1, PhotoEditorActivity.class, 2)};
        // Backend.failing targets that text and returns a count of its requests; Backend.back in
        // finally restores the backend.
        AtomicInteger asked = Backend.failing("产品介绍");
        try {
            for (Activity editor : editors) {
                asked.set(0);
                editor.findViewById(R.id.textView23).performClick();
                // The count read after settle(1500) must not grow over a further 500, so the tries
                // have stopped, and the editor must still be open.
                Backend.settle(1500);
                int n = asked.get();
                Backend.settle(500);
                assertEquals(n, asked.get());
                assertFalse(editor.isFinishing());
            }
        } finally {
            Backend.back();
        }
    }
}
