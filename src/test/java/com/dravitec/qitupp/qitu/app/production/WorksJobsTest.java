/*
 * Drives Qitu_Main's works tab under Robolectric against the local test backend, with works
 * written straight into the app database and external storage. makework builds each work in two
 * steps: it inserts the work unowned, then updates it with its owner, cover and upload id, and it
 * copies real page images into the work's folder under qitu/qt_images. worksTab starts the
 * activity and switches to tab 1 only once the tab host reports a current tab. The grid helpers
 * then read the laid-out cells of the works GridView by position. The tests cover the listing for
 * a guest and for a logged-in user, the opening of each kind of work, the edit marks and the
 * confirmed delete.
 */
package com.dravitec.qitupp.qitu.app.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.data.Jsonzpimg;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Qt_userdata;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.http.QT_networks;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 10: Qitu_Main's works tab lists, counts, opens, marks and deletes the user's works. */
@RunWith(RobolectricTestRunner.class)
public class WorksJobsTest {
    /**
     * Test-side handle on the app database, opened on the same application context the activities
     * use; makework writes through it and the delete test reads back through it.
     */
    private SqliteHelper sql;
    /**
     * Parent of the per-work image folders: each work's files sit in a subfolder named by its
     * myid, and the delete test checks that this subfolder is removed.
     */
    private File images;

    @Before
    public void setUp() throws Exception {
        // Started before any activity so that requests to QT_RestClient.BASE_URL, from the call
        // helper and from the app, have a server to reach.
        Backend.start();
        sql = new SqliteHelper(RuntimeEnvironment.getApplication());
        // Both the database flag and MyInfo are set, so Qitu_Main starts as it would after its
        // first install instead of running that step.
        sql.exeonece("firstinstall");
        MyInfo.getInstance().setIsFirstInstall(false);
        images = new File(Environment.getExternalStorageDirectory(), "qitu/qt_images");
    }

    /**
     * A saved work as the work areas leave it: its row, pages 0, 1 and 1888 with their images in
     * qt_images/id, a JSON work's page settings and its template's Default.json beside them, then
     * savezp's owner, cover and upload id.
     */
    private Worksdata makework(int userid, boolean json, String date, int uploadid) throws Exception {
        Worksdata work = new Worksdata();
        work.date = date;
        work.usemodel = json ? 2 : 1;
        // Inserted with owner -1 as an unsaved work; the real owner, cover and upload id arrive
        // only in the update at the end, the order savezp uses.
        work.userid = -1;
        work.myid = sql.insertnewworksdata(work).intValue();
        File dir = new File(images, String.valueOf(work.myid));
        dir.mkdirs();
        // Only JSON works get the template's Default.json, so a JSON work's folder ends with four
        // files: the three pages plus this one.
        if (json) {
            Files.copy(Paths.get("stubs/server/data/models/2/Default.json"), new File(dir, "Default.json").toPath());
        }
        // The last page is numbered 1888 rather than 2, and the page rows and the settings rows
        // share these numbers.
        int[] pages = {0, 1, 1888};
        for (int i = 0; i < pages.length; i++) {
            OneWorksdata page = new OneWorksdata();
            page.bigimg = new File(dir, "page" + i + ".png").getPath();
            // Page i is a copy of big(i+1).png, so page0.png exists before it is set as the cover.
            Files.copy(Paths.get("stubs/server/data/img/big" + (i + 1) + ".png"), Paths.get(page.bigimg));
            page.inWorks = work;
            page.pagenum = pages[i];
            // Each page gets template index i, 0 to 2, and the JSON settings row repeats the same
            // index.
            page.usemodel = i;
            page.imgseting = "";
            sql.insertonework(page);
            // For a JSON work, every page also gets a Jsonzpimg row keyed by the work id and the
            // same page number, with empty mask, sticker and background settings.
            if (json) {
                Jsonzpimg settings = new Jsonzpimg();
                settings.zpid = work.myid;
                settings.pagenum = pages[i];
                settings.usemodel = i;
                settings.masksetting = "";
                settings.tietusetting = "";
                settings.back = "";
                sql.insertonework(settings);
            }
        }
        work.userid = userid;
        // The cover lies in the work's folder, so assertShowsPages can take its parent as the
        // folder of the pages.
        work.coverimg = new File(dir, "page0.png").getPath();
        // An upload id of 0 marks a work never uploaded; the tab then shows 0 views and 未上传.
        work.uploadimagesid = uploadid;
        sql.updatenewworkstouser(work);
        return work;
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock, so posted UI
        // updates land before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Qitu_Main started, on its works tab once the tabs are there. */
    private static Qitu_Main worksTab() throws Exception {
        final Qitu_Main main = Robolectric.buildActivity(Qitu_Main.class).setup().get();
        // The tabs exist only some time after setup returns, so waitfor polls until the tab host
        // has a current tab before tab 1 is chosen.
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return main.mTabHost.getCurrentTabTag() != null;
            }
        });
        main.mTabHost.setCurrentTab(1);
        idle();
        return main;
    }

    private static GridView grid(Activity main) {
        return (GridView) main.findViewById(R.id.zpjgridView);
    }

    /**
     * These helpers use getChildAt, so they only see cells the grid has laid out; position 0 is
     * the newest work.
     */
    private static String text(GridView grid, int position, int id) {
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static View cover(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.imageView);
    }

    private static View mark(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.imageView2);
    }

    /**
     * Sends a POST with a JSON body when body is given, otherwise a GET, and returns the whole
     * response as UTF-8 text; an error status makes getInputStream throw and fails the test.
     */
    private static String call(String request, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(QT_RestClient.BASE_URL + "/" + request).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void listsTheGuestsWorksNewestFirstWithCoverAndDateOrTheEmptyPicture() throws Exception {
        Qitu_Main main = worksTab();
        // With no works the grid is empty, the empty picture imageView23 shows and the edit button
        // textView25 is hidden.
        assertEquals(0, grid(main).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView23).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textView25).getVisibility());

        // Of the three works, only the two owned by 0, the guest, should be listed; the one owned
        // by user 1 is left out.
        makework(0, false, "2024-05-01-09:00:00", 0);
        makework(1, false, "2024-05-02-09:00:00", 0);
        makework(0, true, "2024-05-03-09:00:00", 0);
        // The tab loaded its list when first shown; leaving it and coming back makes it read the
        // new works.
        main.mTabHost.setCurrentTab(0);
        main.mTabHost.setCurrentTab(1);
        idle();
        GridView grid = grid(main);
        // Newest first: the later-dated JSON work comes before the plain one, so both kinds of
        // work are listed.
        assertEquals(2, grid.getCount());
        assertEquals("2024-05-03-09:00:00", text(grid, 0, R.id.textView));
        assertEquals("2024-05-01-09:00:00", text(grid, 1, R.id.textView));
        assertTrue(((ImageView) cover(grid, 1)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, main.findViewById(R.id.imageView23).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView25).getVisibility());
    }

    @Test
    public void fillsTheUploadedWorksClicksAndUploadTimeFromTheBackend() throws Exception {
        // Logs in on the backend to get a real user id and stores that user locally, so the works
        // tab lists that user's works instead of the guest's.
        JSONObject user = new JSONObject(call("login.php", "{\"phone\":\"13900000000\",\"password\":\"123456\"}")).getJSONObject("user");
        Qt_userdata one = new Qt_userdata();
        one.id = user.getInt("id");
        one.name = user.getString("name");
        sql.insertuser(one);
        // An upload with no images yields a backend work id; each of the two showa.php requests
        // that follow counts as a view, so the count should read 2.
        int uploaded = new JSONObject(call("postqtimages.php", "{\"modid\":1,\"musicid\":0,\"imagearray\":[],\"userid\":"
                + one.id + ",\"sharetitle\":\"t\",\"sharetext\":\"s\"}")).getInt("id");
        call("showa.php?ld=" + uploaded, null);
        call("showa.php?ld=" + uploaded, null);
        // Only the older work is uploaded, so it sits at position 1, and the newer one, never
        // uploaded, sits at position 0.
        makework(one.id, false, "2024-05-01-09:00:00", uploaded);
        makework(one.id, false, "2024-05-02-09:00:00", 0);

        final GridView grid = grid(worksTab());
        // The counts arrive from the backend after the grid is shown, so each poll runs the looper
        // until position 1 shows 浏览量: 2.
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                idle();
                return text(grid, 1, R.id.textView2).equals("浏览量: 2");
            }
        });
        // The upload time is set by the backend at upload, so only its prefix is checked.
        assertTrue(text(grid, 1, R.id.textView3).startsWith("上传于 20"));
        assertEquals("浏览量: 0", text(grid, 0, R.id.textView2));
        assertEquals("未上传", text(grid, 0, R.id.textView3));
    }

    /** The started work area shows the work's saved pages. */
    private static void assertShowsPages(Activity area, Worksdata work) {
        idle();
        GridView pages = (GridView) area.findViewById(R.id.zpgridView);
        // Three pages each, 0, 1 and 1888 from makework, in page order, with a bitmap loaded into
        // every cell.
        assertEquals(3, pages.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(new File(work.coverimg).getParent() + "/page" + i + ".png", ((OneWorksdata) pages.getItemAtPosition(i)).bigimg);
            assertNotNull(((ImageView) pages.getChildAt(i).findViewById(R.id.imageView)).getDrawable());
        }
    }

    @Test
    public void opensAJsonWorkInTheJsonWorkAreaAndAnotherInTheWorkArea() throws Exception {
        // Templates 1 and 2 are downloaded and unzipped first, and the test waits until both
        // callbacks have run, so each work area finds its template when built.
        final List<Integer> loaded = new ArrayList<Integer>();
        for (int model = 1; model <= 2; model++) {
            new QT_networks().getZip(QT_RestClient.BASE_URL + "/box/" + model + ".zip", model, null, new QT_networks.ZipCallback() {
                public void zipLoaded(int myid) {
                    loaded.add(myid);
                }
            });
        }
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded.size() == 2;
            }
        });
        Worksdata xml = makework(0, false, "2024-05-01-09:00:00", 0);
        Worksdata json = makework(0, true, "2024-05-02-09:00:00", 0);
        Qitu_Main main = worksTab();

        // Position 0 holds the later-dated JSON work; a tap on its cover must start
        // JsonWorkAreaActivity with the work id in zp and usemodel 2.
        cover(grid(main), 0).performClick();
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(JsonWorkAreaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(json.myid, open.getIntExtra("zp", 0));
        assertEquals(2, open.getIntExtra("usemodel", 0));
        // Robolectric only records the started intent, so the test builds the activity from it to
        // check the pages it shows.
        assertShowsPages(Robolectric.buildActivity(JsonWorkAreaActivity.class, open).setup().get(), json);

        // The older plain work opens WorkAreaActivity, and only its id is passed on and checked.
        cover(grid(main), 1).performClick();
        idle();
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkAreaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(xml.myid, open.getIntExtra("zp", 0));
        assertShowsPages(Robolectric.buildActivity(WorkAreaActivity.class, open).setup().get(), xml);
    }

    @Test
    public void editTogglesTheDeleteMarksAndATapWhileMarkedLeavesTheMode() throws Exception {
        makework(0, false, "2024-05-01-09:00:00", 0);
        makework(0, false, "2024-05-02-09:00:00", 0);
        Qitu_Main main = worksTab();
        View edit = main.findViewById(R.id.textView25);
        GridView grid = grid(main);

        // Each tap on textView25 flips every cell's delete mark between shown and hidden.
        edit.performClick();
        idle();
        assertEquals(View.VISIBLE, mark(grid, 0).getVisibility());
        assertEquals(View.VISIBLE, mark(grid, 1).getVisibility());
        edit.performClick();
        idle();
        assertEquals(View.GONE, mark(grid, 0).getVisibility());

        edit.performClick();
        idle();
        // With the marks shown, a tap on a cover only leaves edit mode: the marks hide and no
        // activity is started.
        cover(grid, 1).performClick();
        idle();
        assertEquals(View.GONE, mark(grid, 1).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        edit.performClick();
        idle();
        // A tap on the grid item itself, not on its cover, also leaves edit mode.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals(View.GONE, mark(grid, 0).getVisibility());
    }

    @Test
    public void deleteAfterConfirmRemovesTheWorksRowsAndFilesAndReloadsTheGrid() throws Exception {
        Worksdata keep = makework(0, true, "2024-05-01-09:00:00", 0);
        Worksdata gone = makework(0, true, "2024-05-02-09:00:00", 0);
        Qitu_Main main = worksTab();
        main.findViewById(R.id.textView25).performClick();
        idle();
        // Tapping a mark asks for confirmation in an AlertDialog; the later-dated work, at
        // position 0, is the one to delete.
        mark(grid(main), 0).performClick();
        idle();
        // cancelled first: the work stays
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After cancel, the row and both grid entries remain.
        assertNotNull(sql.getworksfromzpid(gone.myid));
        assertEquals(2, grid(main).getCount());
        mark(grid(main), 0).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After confirm, the work's row, image ids, page rows and folder are all gone, while the
        // other work keeps its three image ids and four files, three pages plus Default.json.
        assertNull(sql.getworksfromzpid(gone.myid));
        assertTrue(sql.getimgIdfromzpid(gone.myid).isEmpty());
        assertTrue(sql.getoneworks(RuntimeEnvironment.getApplication(), gone.myid).isEmpty());
        assertTrue(!new File(images, String.valueOf(gone.myid)).exists());
        assertEquals(3, sql.getimgIdfromzpid(keep.myid).size());
        assertEquals(4, new File(images, String.valueOf(keep.myid)).list().length);
        GridView grid = grid(main);
        // The grid reloads to show only the remaining work.
        assertEquals(1, grid.getCount());
        assertEquals("2024-05-01-09:00:00", text(grid, 0, R.id.textView));
    }
}
