/*
 * Each test gets a new SqliteHelper and one work with usemodel 1 and userid 7. Helpers add pages
 * to that work and read them back as "bigimg@pagenum" strings in load order, so one assertion
 * checks both order and numbers. The tests cover renumbering after a delete, reordering, a page
 * with an empty image blocking the whole load, opening a version-4 database, and Jsonzpimg rows
 * that follow their pages.
 */
package com.dravitec.qitupp.qitu.tool.localdata;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Jsonzpimg;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Qt_userdata;
import com.dravitec.qitupp.qitu.data.Worksdata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** SqliteHelper keeping a work and its pages as the work areas do: insert, delete and renumber, reorder; its upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {
    private SqliteHelper sql;
    private Worksdata work;

    @Before
    public void setUp() {
        sql = new SqliteHelper(RuntimeEnvironment.getApplication());
        work = new Worksdata();
        work.usemodel = 1;
        work.userid = 7;
        // The returned row id is what links the pages to this work.
        work.myid = sql.insertnewworksdata(work).intValue();
    }

    private List<String> pages() {
        List<String> out = new ArrayList<String>();
        for (OneWorksdata one : sql.getoneworks(RuntimeEnvironment.getApplication(), work.myid)) {
            out.add(one.bigimg + "@" + one.pagenum);
        }
        return out;
    }

    /**
     * Inserts a page of the setUp work and returns its row id.
     */
    private int addPage(String name, int pagenum) {
        OneWorksdata one = new OneWorksdata();
        one.inWorks = work;
        one.bigimg = name;
        one.pagenum = pagenum;
        return sql.insertonework(one).intValue();
    }

    @Test
    public void pagesAreRenumberedAfterADeleteAndTheLastReorderedPageIs1888() {
        // A second work with its own page 2 shows that renumbering stays within the work it is
        // given.
        Worksdata other = new Worksdata();
        other.myid = sql.insertnewworksdata(other).intValue();
        OneWorksdata otherPage = new OneWorksdata();
        otherPage.inWorks = other;
        otherPage.bigimg = "other";
        otherPage.pagenum = 2;
        sql.insertonework(otherPage);
        addPage("cover", 0);
        int content = addPage("content", 1);
        addPage("more", 2);
        // The page numbered 1888 stays last and keeps that number through both the delete and the
        // reorder.
        addPage("end", 1888);
        assertEquals(Arrays.asList("cover@0", "content@1", "more@2", "end@1888"), pages());

        sql.deleteonework(content);
        // With arguments 1, the work and 4, "more" moves from 2 to 1, while cover keeps 0 and end
        // keeps 1888.
        sql.updatepagenum(1, work.myid, 4);
        assertEquals(Arrays.asList("cover@0", "more@1", "end@1888"), pages());
        assertEquals(2, sql.getoneworks(RuntimeEnvironment.getApplication(), other.myid).get(0).pagenum);

        List<OneWorksdata> order = sql.getoneworks(RuntimeEnvironment.getApplication(), work.myid);
        // Moves cover from the front to the end. updateworksindex then numbers the pages by
        // position, except the last, which gets 1888: more 0, end 1, cover 1888.
        order.add(order.remove(0));
        sql.updateworksindex(order);
        assertEquals(Arrays.asList("more@0", "end@1", "cover@1888"), pages());
        // Only the setUp work is found for user 7; the other work was inserted without a userid.
        assertEquals(1, sql.getallworks(7).size());
        assertEquals(Integer.valueOf(1), sql.getWorkType(work.myid).get("usemodel"));
    }

    @Test
    public void aPageWhoseCompositionFailedLoadsNoPagesAndSaysSo() {
        addPage("cover", 0);
        // With one page whose bigimg is empty, getoneworks returns no pages at all, not even the
        // cover, and shows the toast.
        addPage("", 1);
        assertEquals(Collections.emptyList(), pages());
        assertEquals("合成失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUpgradeFromVersion4KeepsTheNewMessageFlag() {
        // The helper is closed and qitudb deleted so that the hand-built old schema below is what
        // SqliteHelper opens.
        sql.close();
        RuntimeEnvironment.getApplication().deleteDatabase("qitudb");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("qitudb"), null);
        old.execSQL("CREATE TABLE qt_user (id integer primary key,name varchar,phonenumber varchar)");
        old.execSQL("CREATE TABLE qt_havemessage (id integer primary key autoincrement,havemsg int)");
        // Stored version 4 with only the qt_user and qt_havemessage tables; SQLiteOpenHelper runs
        // its upgrade when the new helper opens this file.
        old.setVersion(4);
        old.close();
        // Bimp.userdata is static, so it is cleared in finally to keep this id 5 from leaking into
        // other tests.
        Bimp.userdata = new Qt_userdata();
        Bimp.userdata.id = 5;
        try {
            sql = new SqliteHelper(RuntimeEnvironment.getApplication());
            sql.sethavemessage(1);
            assertEquals(1, sql.gethavemessage());
        } finally {
            Bimp.userdata = null;
        }
    }

    @Test
    public void jsonPageImagesFollowTheirPages() {
        List<Integer> ids = new ArrayList<Integer>();
        // Adds images for pages 0, 1 and 2 of the work and keeps their ids in that order.
        for (int p : new int[]{0, 1, 2}) {
            Jsonzpimg img = new Jsonzpimg();
            img.zpid = work.myid;
            img.pagenum = p;
            img.back = "back" + p;
            ids.add(sql.insertonework(img).intValue());
        }
        // After page 0 is deleted and the rest renumbered, the two remaining ids are still listed
        // in page order.
        sql.deletezpimg(work.myid, 0);
        sql.updatezpimgpagenum(0, work.myid, 3);
        assertEquals(Arrays.asList(ids.get(1), ids.get(2)), sql.getimgIdfromzpid(work.myid));

        // The ids are passed in their new order, and the reversed list reads back reversed, so
        // each image's page follows its list position.
        sql.updatezppagenum(Arrays.asList(ids.get(2), ids.get(1)));
        assertEquals(Arrays.asList(ids.get(2), ids.get(1)), sql.getimgIdfromzpid(work.myid));
    }
}
