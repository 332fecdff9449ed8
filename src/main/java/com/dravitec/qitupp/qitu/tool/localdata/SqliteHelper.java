/*
 * Keeps the app's local state in one SQLite database: photo folders and their images, saved works
 * with their per-page image and layout rows, menus, the signed-in user, push and message flags,
 * cached font names, run-once keys and a download quota. Each public method gets the database
 * through getWritableDatabase, which the helper caches, and runs one query or a short series of
 * writes. It then maps rows to or from the data classes. Several methods read or write shared
 * static state in Bimp, such as the current user and the drr3 map. Pages of a work are ordered by
 * pagenum, and the reorder methods store 1888 for the last page so ascending sorts keep it at the
 * end.
 */
package com.dravitec.qitupp.qitu.tool.localdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.ImageBucket;
import com.dravitec.qitupp.qitu.data.ImageItem;
import com.dravitec.qitupp.qitu.data.Jsonzpimg;
import com.dravitec.qitupp.qitu.data.Menuclass;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Qt_userdata;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper, so the platform compares DATABASE_VERSION with the version stored in
 * the qitudb file and calls onCreate for a new file or onUpgrade for an older one.
 */
public class SqliteHelper extends SQLiteOpenHelper {
    private long row;
    private static final String DATABASE_NAME = "qitudb";
    /**
     * Written into the database file once onCreate or onUpgrade completes; on a later raise,
     * onUpgrade receives the stored value as oldVersion and picks its first step from it.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * Only records the name and version; the file is created or upgraded on the first
     * getWritableDatabase call made by any method below.
     */
    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New installs get the final schema directly and never pass through onUpgrade. Every table
        // or column an upgrade step adds must also appear here, as iurl and type do in qt_worksdata.
        String sql = "CREATE TABLE IF NOT EXISTS qt_xiangce (id integer primary key autoincrement,Foldername varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_photos (id integer primary key autoincrement,Folder int,path varchar,thumbnailPath varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_zpphotos (id integer primary key autoincrement,path varchar,thumbnailPath varchar,userid int)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_menu (id integer primary key autoincrement,name varchar,menuid int)";
        db.execSQL(sql);
        // id has no autoincrement, so insertuser supplies it from Qt_userdata.id; getuser and the
        // per-user queries elsewhere read that same value.
        sql = "CREATE TABLE IF NOT EXISTS qt_user (id integer primary key,name varchar,phonenumber varchar,qyid int,downloadnum int,qyname varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_pushcode (id integer primary key autoincrement,codename varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_havemessage (id integer primary key autoincrement,havemsg int,userid int)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_typeface (id integer primary key autoincrement,fname varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_exeonece (id integer primary key autoincrement,mkey varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_menu2 (id integer primary key autoincrement,name varchar,menuid int,groupid int)";
        db.execSQL(sql);
        // id is the work's key; it is stored as zpid in qt_zpimg and as inWorks in
        // qt_oneworksdata, and date and sharedate are plain text.
        sql = "CREATE TABLE IF NOT EXISTS qt_worksdata (id integer primary key autoincrement,usemodel int,userid int,musicid int,html5num int,uploadimagesid int,date varchar,sharedate varchar,coverimg varchar,shareurl varchar,sharetitle varchar,sharetext varchar,iurl varchar,type int)";
        db.execSQL(sql);
        // One row per page of a work: inWorks holds the qt_worksdata id and pagenum orders the
        // pages, with 1888 marking the last one after a reorder.
        sql = "CREATE TABLE IF NOT EXISTS qt_oneworksdata (id integer primary key autoincrement,inWorks int,usemodel int,bigimg varchar,imgseting varchar,textsetting varchar,pagenum int)";
        db.execSQL(sql);
        // maskimg and tietuimg each hold several image entries joined by the ◆ character, which
        // getImgFromZpid and getImgInPage split again.
        sql = "CREATE TABLE IF NOT EXISTS qt_zpimg (id integer primary key autoincrement,zpid int,usemodel int,pagenum int,maskimg varchar,tietuimg varchar,back varchar)";
        db.execSQL(sql);
        // downloadqymodel keeps a single row here as a rolling download counter; lastdate is
        // written as text in yyyy-MM-dd HH:mm:ss form.
        sql = "CREATE TABLE IF NOT EXISTS qt_download_qy (id integer primary key autoincrement,downloadnum int,lastdate date)";
        db.execSQL(sql);
        // Each successful downloadqymodel call appends one mid, so the same template can appear on
        // several rows.
        sql = "CREATE TABLE IF NOT EXISTS qt_downloadmodel (id integer primary key autoincrement,mid int)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = null;
        // No case breaks before the last one, so a database at version N runs its own step and
        // every later step. Upgrading from 9 adds the qt_user columns, then creates the tables of
        // 10, 11 and 12, then adds iurl and type. When DATABASE_VERSION is raised, the new step goes
        // after case 14 and the break moves below it.
        switch (oldVersion) {
            // Tables a version-3 database lacks; IF NOT EXISTS keeps each step harmless if the
            // table was already made.
            case 3:
                sql = "CREATE TABLE IF NOT EXISTS qt_pushcode (id integer primary key autoincrement,codename varchar)";
                db.execSQL(sql);
                sql = "CREATE TABLE IF NOT EXISTS qt_havemessage (id integer primary key autoincrement,havemsg int,userid int)";
                db.execSQL(sql);
            case 4:
                // Dropping and recreating qt_havemessage discards any message flags stored before
                // the upgrade.
                sql = "DROP TABLE IF EXISTS qt_havemessage";
                db.execSQL(sql);
                sql = "CREATE TABLE IF NOT EXISTS qt_havemessage (id integer primary key autoincrement,havemsg int,userid int)";
                db.execSQL(sql);
            case 6:
                sql = "CREATE TABLE IF NOT EXISTS qt_typeface (id integer primary key autoincrement,fname varchar)";
                db.execSQL(sql);
            case 7:
                sql = "CREATE TABLE IF NOT EXISTS qt_exeonece (id integer primary key autoincrement,mkey varchar)";
                db.execSQL(sql);
            case 8:
                sql = "CREATE TABLE IF NOT EXISTS qt_menu2 (id integer primary key autoincrement,name varchar,menuid int,groupid int)";
                db.execSQL(sql);
            case 9:
                // ALTER TABLE ADD leaves the new columns null on existing user rows until
                // insertuser replaces the row; unlike the CREATE steps, adding a column that
                // already exists raises an error, so this step must run only once per database.
                sql = "alter table qt_user add qyid int";
                db.execSQL(sql);
                sql = "alter table qt_user add downloadnum int";
                db.execSQL(sql);
                sql = "alter table qt_user add qyname varchar";
                db.execSQL(sql);
            case 10:
                // Created here without iurl and type; cases 13 and 14 add them, giving the same
                // columns as onCreate.
                sql = "CREATE TABLE IF NOT EXISTS qt_worksdata (id integer primary key autoincrement,usemodel int,userid int,musicid int,html5num int,uploadimagesid int,date varchar,sharedate varchar,coverimg varchar,shareurl varchar,sharetitle varchar,sharetext varchar)";
                db.execSQL(sql);
                sql = "CREATE TABLE IF NOT EXISTS qt_oneworksdata (id integer primary key autoincrement,inWorks int,usemodel int,bigimg varchar,imgseting varchar,textsetting varchar,pagenum int)";
                db.execSQL(sql);
            case 11:
                sql = "CREATE TABLE IF NOT EXISTS qt_download_qy (id integer primary key autoincrement,downloadnum int,lastdate date)";
                db.execSQL(sql);
                sql = "CREATE TABLE IF NOT EXISTS qt_downloadmodel (id integer primary key autoincrement,mid int)";
                db.execSQL(sql);
            case 12:
                // 为作品增加掩码,贴图,背景
                sql = "CREATE TABLE IF NOT EXISTS qt_zpimg (id integer primary key autoincrement,zpid int,usemodel int,pagenum int,maskimg varchar,tietuimg varchar,back varchar)";
                db.execSQL(sql);
            case 13:
                // Works saved before this step get a null iurl, which getworksfromzpid then reads
                // back as null.
                sql = "alter table qt_worksdata add iurl varchar";
                db.execSQL(sql);
            case 14:
                // getWorkType reads the work's type
                sql = "alter table qt_worksdata add type int";
                db.execSQL(sql);
                break;
        }
    }

    // 检查所选模板是否下载过
    public Boolean chackdownloadedmodel(int modelid) {
        // Any row with this mid counts, so duplicates from repeated downloads still give true; an
        // id never recorded gives false.
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_downloadmodel where mid=" + Integer.toString(modelid), null);
        if (cursor.getCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * 检查是否可下载
     * @parms  modelid 预下载模板id
     * @return 1：可下载
     *         100：不可下载
     */
    public int downloadqymodel(int modelid) {
        // Result codes: 1 means the download is allowed and already recorded through
        // adddownloadrecord, 100 means the quota for the current window is used up, and 0 remains
        // when the stored lastdate cannot be parsed. Only the first row of qt_download_qy is
        // consulted.
        int succ = 0;
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_download_qy", null);
        // First download ever: the counter row is created with count 1 and the current time as the
        // start of the window.
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("downloadnum", 1);
            // 获取当前系统时间
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            values.put("lastdate", dateFormat.format(curDate));
            sqliteDatabase.insert("qt_download_qy", null, values);
            adddownloadrecord(modelid);
            succ = 1;
        }
        // succ is still 0 only when the counter row already existed, so this branch reads it and
        // is skipped after the insert above.
        if (succ == 0) {
            if (cursor.moveToNext()) {
                int idid = cursor.getInt(cursor.getColumnIndex("id"));
                int downnum = cursor.getInt(cursor.getColumnIndex("downloadnum"));
                String lasttimestr = cursor.getString(cursor.getColumnIndex("lastdate"));
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // Must use the same pattern lastdate was written with; a mismatch throws
                    // ParseException and the method returns 0 without counting.
                    Date date = dateFormat.parse(lasttimestr);
                    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                    Calendar cal0 = Calendar.getInstance();
                    cal0.setTime(curDate);
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(date);
                    long time0 = cal0.getTimeInMillis();
                    long time1 = cal1.getTimeInMillis();
                    // Difference in units of ten seconds; 259200 such units are 2,592,000 seconds,
                    // which is 30 days, so the window ends once more than 30 days have passed
                    // since lastdate.
                    long rl = (time0 - time1) / 10000;
                    // Example: a window started 31 days ago gives about 267840 units, so the
                    // counter restarts at 1 and lastdate moves to now.
                    if (rl > 259200) {
                        // 已经过了30天
                        ContentValues values = new ContentValues();
                        values.put("downloadnum", 1);
                        values.put("lastdate", dateFormat.format(curDate));
                        sqliteDatabase.update("qt_download_qy", values, "id=" + Integer.toString(idid), null);
                        adddownloadrecord(modelid);
                        succ = 1;
                    } else {
                        // 没过30天
                        if (downnum < Bimp.userdata.downloadnum) {
                            ContentValues values = new ContentValues();
                            values.put("downloadnum", downnum + 1);
                            sqliteDatabase.update("qt_download_qy", values, "id=" + Integer.toString(idid), null);
                            adddownloadrecord(modelid);
                            succ = 1;
                        } else {
                            succ = 100;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cursor.close();
            }
        }

        return succ;
    }

    public long adddownloadrecord(int modelid) {
        // Appends a row even when mid is already present; returns the new row id, or -1 when the
        // insert fails.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mid", modelid);
        Long id = db.insert("qt_downloadmodel", null, values);
        return id;
    }

    // 获取所有作品
    public List<Worksdata> getallworks(int userid) {
        // Newest works first, since autoincrement ids grow with each insert; empty list when the
        // user has none. iurl and type are not read here, while getworksfromzpid and getWorkType
        // read them.
        List<Worksdata> allworks = new ArrayList<Worksdata>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_worksdata where userid=" + Integer.toString(userid) + " order by id desc", null);
        while (cursor.moveToNext()) {
            Worksdata one = new Worksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.musicid = cursor.getInt(cursor.getColumnIndex("musicid"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.userid = cursor.getInt(cursor.getColumnIndex("userid"));
            one.html5num = cursor.getInt(cursor.getColumnIndex("html5num"));
            one.date = cursor.getString(cursor.getColumnIndex("date"));
            one.sharedate = cursor.getString(cursor.getColumnIndex("sharedate"));
            one.sharetitle = cursor.getString(cursor.getColumnIndex("sharetitle"));
            one.sharetext = cursor.getString(cursor.getColumnIndex("sharetext"));
            one.uploadimagesid = cursor.getInt(cursor.getColumnIndex("uploadimagesid"));
            one.coverimg = cursor.getString(cursor.getColumnIndex("coverimg"));
            one.shareurl = cursor.getString(cursor.getColumnIndex("shareurl"));
            allworks.add(one);
        }
        cursor.close();
        return allworks;
    }

    // 查看作品类型和所用模板
    public Map<String, Integer> getWorkType(int myid) {
        // The map stays empty when no work has this id, so callers must handle missing keys;
        // otherwise it holds the type column added in version 14 and the template id.
        Map<String, Integer> map = new HashMap<>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_worksdata where id=" + myid, null);
        if (cursor.moveToNext()) {
            map.put("type", cursor.getInt(cursor.getColumnIndex("type")));
            map.put("usemodel", cursor.getInt(cursor.getColumnIndex("usemodel")));
        }
        cursor.close();
        return map;
    }

    // 通过作品唯一标识获取数据
    public Worksdata getworksfromzpid(int zpid) {
        // Returns null when the id has no row; unlike getallworks this also fills iurl.
        Worksdata one = null;
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_worksdata where id=" + Integer.toString(zpid) + " order by id asc", null);
        if (cursor.moveToNext()) {
            one = new Worksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.musicid = cursor.getInt(cursor.getColumnIndex("musicid"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.userid = cursor.getInt(cursor.getColumnIndex("userid"));
            one.html5num = cursor.getInt(cursor.getColumnIndex("html5num"));
            one.date = cursor.getString(cursor.getColumnIndex("date"));
            one.sharedate = cursor.getString(cursor.getColumnIndex("sharedate"));
            one.sharetitle = cursor.getString(cursor.getColumnIndex("sharetitle"));
            one.sharetext = cursor.getString(cursor.getColumnIndex("sharetext"));
            one.uploadimagesid = cursor.getInt(cursor.getColumnIndex("uploadimagesid"));
            one.coverimg = cursor.getString(cursor.getColumnIndex("coverimg"));
            one.shareurl = cursor.getString(cursor.getColumnIndex("shareurl"));
            one.iurl = cursor.getString(cursor.getColumnIndex("iurl"));
        }
        cursor.close();
        return one;
    }

    // 通过作品唯一标识获取图片数据
    public void getImgFromZpid(int zpid) {
        // Loads every page of the work into Bimp.drr3 instead of returning it; rows are read in
        // pagenum order, and each key embeds the page number so entries from different pages do
        // not collide.
        String sql = "select * from qt_zpimg where zpid = " + zpid + " order by pagenum asc";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        // Both shared collections are emptied first, so no entry from a previously loaded work
        // remains.
        Bimp.drr3.clear();
        Bimp.usemodel.clear();
        while (cursor.moveToNext()) {
            String maskimg = cursor.getString(cursor.getColumnIndex("maskimg"));
            String tietuimg = cursor.getString(cursor.getColumnIndex("tietuimg"));
            String back = cursor.getString(cursor.getColumnIndex("back"));
            int usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            int pagenum = cursor.getInt(cursor.getColumnIndex("pagenum"));
            // maskimg must be non-null. Example: "a◆◆b" on page 2 splits into a, empty, b and
            // yields mask2-0=a and mask2-2=b; the index still advances past the empty slot, so
            // each image keeps its position. String.split drops trailing empty slots.
            String[] masks = maskimg.split("◆");
            int maskIndex = 0;
            for (String s : masks) {
                if (!s.equals("")) {
                    Bimp.drr3.put("mask" + pagenum + "-" + maskIndex, s);
                }
                maskIndex++;
            }
            // Same slot rule for the overlay images, stored under map<page>-<slot>; tietuimg must
            // be non-null.
            String[] tietus = tietuimg.split("◆");
            int j = 0;
            for (String t : tietus) {
                if (!t.equals("")) {
                    Bimp.drr3.put("map" + pagenum + "-" + j, t);
                }
                j++;
            }
            // One background per page, stored under back<page> only when non-empty; back must not
            // be null.
            if (!back.equals("")) {
                Bimp.drr3.put("back" + pagenum, back);
            }
        }
        cursor.close();
    }

    // 获得某页图片
    public List<String> getImgInPage(int zpid, int pagenum) {
        // Reads only the mask column of one page; empty slots are dropped, so list positions can
        // differ from the slot numbers used as keys in drr3.
        String sql = "select maskimg from qt_zpimg where zpid = " + zpid +
                " and pagenum=" + pagenum + " order by pagenum asc";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        List<String> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            String maskimg = cursor.getString(cursor.getColumnIndex("maskimg"));
            String[] masks = maskimg.split("◆");
            for (String s : masks) {
                if (!s.equals("")) {
                    list.add(s);
                }
            }
        }
        cursor.close();
        return list;
    }

    // 获得每页所应用的模板
    public List<Integer> getUsemodel(int zpid){
        List<Integer> usemodelList = new ArrayList<>();
        // One template id per qt_zpimg row in page order; the method also empties Bimp.usemodel
        // but returns the values rather than storing them there.
        String sql = "select usemodel from qt_zpimg where zpid = " + zpid + " order by pagenum asc";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        Bimp.usemodel.clear();
        while (cursor.moveToNext()) {
            int usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            usemodelList.add(usemodel);
        }
        cursor.close();
        return usemodelList;
    }

    // 更新标题和文本
    public int updatenewworksshare(String sharetitle, String sharetext, int worksid) {
        // Returns the number of rows changed, which is 0 when worksid does not exist.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sharetitle", sharetitle);
        values.put("sharetext", sharetext);
        int rid = db.update("qt_worksdata", values, "id=" + Integer.toString(worksid), null);
        return rid;
    }

    // 更新新作品属于某个用户
    public int updatenewworkstouser(Worksdata myworksdata) {
        // Writes the fields that updatenewworkstouser receives for the row matching myid;
        // usemodel, dates and share text keep their stored values.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userid", myworksdata.userid);
        values.put("musicid", myworksdata.musicid);
        values.put("coverimg", myworksdata.coverimg);
        values.put("shareurl", myworksdata.shareurl);
        values.put("uploadimagesid", myworksdata.uploadimagesid);
        values.put("iurl", myworksdata.iurl);
        int rid = db.update("qt_worksdata", values, "id=" + Integer.toString(myworksdata.myid), null);
        return rid;
    }

    //添加新作品数据
    public Long insertnewworksdata(Worksdata myworksdata) {
        // Creates the work row; musicid, coverimg, shareurl, uploadimagesid and iurl stay null
        // until updatenewworkstouser. The returned id, -1 on failure, is the key later used as
        // zpid and inWorks.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("usemodel", myworksdata.usemodel);
        values.put("userid", myworksdata.userid);
        values.put("html5num", myworksdata.html5num);
        values.put("date", myworksdata.date);
        values.put("sharedate", myworksdata.sharedate);
        values.put("sharetitle", myworksdata.sharetitle);
        values.put("sharetext", myworksdata.sharetext);
        Long id = db.insert("qt_worksdata", null, values);
        return id;
    }

    //更新原始信息
    public int updateoneworks(OneWorksdata onework) {
        // Only the two setting strings change; the page's order, template and image are kept.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("imgseting", onework.imgseting);
        values.put("textsetting", onework.textsetting);
        int rid = db.update("qt_oneworksdata", values, "id=" + Integer.toString(onework.myid), null);
        return rid;
    }

    // 插入图片叠加数据
    public Long insertonework(Jsonzpimg onework) {
        // masksetting and tietusetting go into maskimg and tietuimg, so they must be in the
        // ◆-joined form that getImgFromZpid splits.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("zpid", onework.zpid);
        values.put("pagenum", onework.pagenum);
        values.put("maskimg", onework.masksetting);
        values.put("usemodel", onework.usemodel);
        values.put("tietuimg", onework.tietusetting);
        values.put("back", onework.back);
        Long id = db.insert("qt_zpimg", null, values);
        return id;
    }

    //插入原始信息
    public Long insertonework(OneWorksdata onework) {
        // onework.inWorks must be non-null, and only its myid is stored.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("inWorks", onework.inWorks.myid);
        values.put("pagenum", onework.pagenum);
        values.put("bigimg", onework.bigimg);
        values.put("usemodel", onework.usemodel);
        values.put("imgseting", onework.imgseting);
        values.put("textsetting", onework.textsetting);
        Long id = db.insert("qt_oneworksdata", null, values);
        return id;
    }

    // 根据作品id删除作品
    public void deleteworks(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the work row; its page rows are removed separately with deleteworkszpimg
        // and deleteoneworks.
        db.delete("qt_worksdata", "id=" + Integer.toString(id), null);
    }

    // 删除作品的图片数据
    public void deleteworkszpimg(int zpid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("qt_zpimg", "zpid=" + zpid, null);
    }

    public void deleteoneworks(int zpid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every page row whose inWorks equals the given work id.
        db.delete("qt_oneworksdata", "inWorks=" + zpid, null);
    }

    //删除某一页
    public void deletezpimg(int zpid, int pagenum) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every qt_zpimg row at that page; updatezpimgpagenum can then close the gap in
        // numbering.
        String sql = "delete from qt_zpimg where zpid=" + zpid + " and pagenum=" + pagenum;
        db.execSQL(sql);
    }

    //删除原始信息
    public void deleteonework(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("qt_oneworksdata", "id=" + Integer.toString(id), null);
    }

    //更新pagenum
    public void updatepagenum(int pagenum, int zpid, int size) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Shifts the pages after a removed page down by one, from lowest to highest. Example:
        // pagenum 2 and size 5 move page 3 to 2 and then page 4 to 3; going downward instead would
        // move the same row twice. A last page stored as 1888 is left as is while size does not
        // exceed 1888.
        for (int i = pagenum + 1; i < size; i++) {
            ContentValues values = new ContentValues();
            values.put("pagenum", i - 1);
            db.update("qt_oneworksdata", values, "pagenum=" + i + " and inWorks=?", new String[]{Integer.toString(zpid)});
        }
    }

    // 更新removepage
    public void updatezpimgpagenum(int pagenum, int zpid, int size) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same upward shift as updatepagenum, applied to the qt_zpimg rows of the given zpid.
        for (int i = pagenum + 1; i < size; i++) {
            ContentValues values = new ContentValues();
            values.put("pagenum", i - 1);
            String sql = "update qt_zpimg set pagenum=" + (i - 1) +
                    " where pagenum=" + i + " and zpid=" + zpid;
            db.execSQL(sql);
        }
    }

    // 保存页
    public void updatezppagenum(List<Integer> imgIdList) {
        // Renumbers rows by their position in imgIdList. Example: ids 7, 3 and 9 get pagenum 0, 1
        // and 1888. One ContentValues is reused because each put replaces the previous pagenum; an
        // empty list changes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        for (int i = 0; i < imgIdList.size(); i++) {
            if (i == imgIdList.size() - 1) {
                // 最后一页的pagenum固定为1888
                values.put("pagenum", 1888);
            } else {
                values.put("pagenum", i);
            }
            db.update("qt_zpimg", values, "id=" + String.valueOf(imgIdList.get(i)), null);
        }
    }

    //根据原始信息ID获取数据
    public OneWorksdata getoneworksfromid(int photoid) {
        OneWorksdata one = null;
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        // Returns null when no page has this id. inWorks becomes a new Worksdata holding only the
        // work id, with its other fields at their defaults.
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_oneworksdata where id=" + Integer.toString(photoid) + " order by pagenum", null);
        if (cursor.moveToNext()) {
            one = new OneWorksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.bigimg = cursor.getString(cursor.getColumnIndex("bigimg"));
            one.pagenum = cursor.getInt(cursor.getColumnIndex("pagenum"));
            one.imgseting = cursor.getString(cursor.getColumnIndex("imgseting"));
            Worksdata inwork = new Worksdata();
            inwork.myid = cursor.getInt(cursor.getColumnIndex("inWorks"));
            one.inWorks = inwork;
            one.textsetting = cursor.getString(cursor.getColumnIndex("textsetting"));
        }
        cursor.close();
        return one;
    }

    //更新作品顺序
    public void updateworksindex(List<OneWorksdata> wlist) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same numbering as updatezppagenum, keyed by each page's myid; a single-element list
        // gives that one page 1888.
        for (int i = 0; i < wlist.size(); i++) {
            OneWorksdata one = wlist.get(i);
            ContentValues values = new ContentValues();
            if (i == (wlist.size() - 1)) {
                // 最后一页的pagenum固定为1888
                values.put("pagenum", 1888);
            } else {
                values.put("pagenum", i);
            }
            db.update("qt_oneworksdata", values, "id=" + Integer.toString(one.myid), null);
        }
    }

    //根据作品库的索引获取作品库里面的所有作品
    public List<OneWorksdata> getoneworks(Context context, int inworks) {
        List<OneWorksdata> wroks = new ArrayList<OneWorksdata>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        // Pages come back in pagenum order, so a last page stored as 1888 follows the others.
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_oneworksdata where inWorks=" + Integer.toString(inworks) + " order by pagenum asc", null);
        while (cursor.moveToNext()) {
            OneWorksdata one = new OneWorksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.bigimg = cursor.getString(cursor.getColumnIndex("bigimg"));
            one.pagenum = cursor.getInt(cursor.getColumnIndex("pagenum"));
            one.imgseting = cursor.getString(cursor.getColumnIndex("imgseting"));
            // An empty bigimg discards the pages collected so far, shows a failure toast and ends
            // the read, so no page is returned. bigimg must not be null at this point.
            if (one.bigimg.equals("")) {
                wroks.clear();
                Toast.makeText(context, "合成失败", Toast.LENGTH_SHORT).show();
                break;
            }
            one.textsetting = cursor.getString(cursor.getColumnIndex("textsetting"));
            wroks.add(one);
        }
        cursor.close();
        return wroks;
    }

    // 获取改作品所有imgId
    public List<Integer> getimgIdfromzpid(int zpid) {
        List<Integer> imgIdList = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        // Row ids in page order, the form updatezppagenum takes once the list is reordered.
        Cursor cursor = sqliteDatabase.rawQuery("select id from qt_zpimg where zpid=" + zpid + " order by pagenum;", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            imgIdList.add(id);
        }
        cursor.close();
        return imgIdList;
    }

    //判断应该执行的代码是否执行过，true是没执行过，false是执行过了
    public Boolean exeonece(String key) {
        // The first call for a key records it and returns true; each later call finds the row and
        // returns false. The key is bound as a query argument, so any text works.
        Boolean b = true;
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        String sql = "select * from qt_exeonece where mkey=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{String.valueOf(key)});
        // The loop only tests whether at least one row exists.
        while (cursor.moveToNext()) {
            b = false;
            break;
        }
        cursor.close();
        if (b == false) {
            return b;
        } else {
            ContentValues values = new ContentValues();
            values.put("mkey", key);
            sqliteDatabase.insert("qt_exeonece", null, values);
            return true;
        }
    }

    //获取缓存的字体
    public List<String> getfonts() {
        // Names in the order insertfont stored them; empty list when nothing is cached.
        List<String> fonts = new ArrayList<String>();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "select * from qt_typeface";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String str = cursor.getString(cursor.getColumnIndex("fname"));
            fonts.add(str);
        }
        cursor.close();
        return fonts;
    }

    //将缓存字体信息插入sqlite
    public int insertfont(List<String> zrr) {
        SQLiteDatabase db = this.getWritableDatabase();
        // id>-1 matches every autoincrement row, so the stored list is replaced by zrr; the method
        // always returns 1.
        db.delete("qt_typeface", "id>-1", null);
        for (int i = 0; i < zrr.size(); i++) {
            String str = zrr.get(i);
            ContentValues values = new ContentValues();
            values.put("fname", str);
            db.insert("qt_typeface", null, values);
        }
        return 1;
    }

    //获取是否有新消息
    public int gethavemessage() {
        // 0 when no user is signed in or the user has no row; otherwise the flag from the first
        // matching row.
        int i = 0;
        if (Bimp.userdata != null) {
            SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
            Cursor cursor = sqliteDatabase.rawQuery("select * from qt_havemessage where userid=" + Bimp.userdata.id, null);
            while (cursor.moveToNext()) {
                i = cursor.getInt(cursor.getColumnIndex("havemsg"));
                break;
            }
            cursor.close();
        }


        return i;
    }

    //存储是否有新消息
    public long sethavemessage(int have) {
        if (Bimp.userdata == null) {
            return 0;
        } else {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deleting before the insert keeps at most one flag row per user. Returns 0 without a
            // user, otherwise the new row id or -1.
            db.delete("qt_havemessage", "userid=" + Bimp.userdata.id, null);
            ContentValues values = new ContentValues();
            values.put("havemsg", have);
            values.put("userid", Bimp.userdata.id);
            Long id = db.insert("qt_havemessage", null, values);
            return id;
        }

    }

    //获取推送的code
    public String getpushcode() {
        // null when no code has been stored; insertpushcode keeps at most one row, so the first
        // row is the latest code.
        String pushcode = null;
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        String sql = "select * from qt_pushcode";
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            pushcode = cursor.getString(cursor.getColumnIndex("codename"));
            break;
        }
        cursor.close();
        return pushcode;
    }

    //插入推送的code
    public Long insertpushcode(String code) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears any previous code so only the newest one remains.
        db.delete("qt_pushcode", "id>-1", null);
        ContentValues values = new ContentValues();
        values.put("codename", code);
        Long id = db.insert("qt_pushcode", null, values);
        return id;
    }

    //删除用户
    public void deleteuser() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes each user row whose id is above -1.
        db.delete("qt_user", "id>-1", null);
    }

    //添加用户
    public Long insertuser(Qt_userdata one) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Keeps a single signed-in user by clearing those rows first; phonenumber is not written
        // and stays null.
        db.delete("qt_user", "id>-1", null);
        ContentValues values = new ContentValues();
        values.put("id", one.id);
        values.put("name", one.name);
        values.put("qyid", one.qyid);
        values.put("downloadnum", one.downloadnum);
        values.put("qyname", one.qyname);
        Long id = db.insert("qt_user", null, values);
        return id;
    }

    //获取用户
    public Qt_userdata getuser() {
        Qt_userdata one = null;
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        String sql = "select * from qt_user";
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        // If several rows exist the last one read wins; null when the table is empty.
        while (cursor.moveToNext()) {
            one = new Qt_userdata();
            one.id = cursor.getInt(cursor.getColumnIndex("id"));
            one.name = cursor.getString(cursor.getColumnIndex("name"));
            one.qyid = cursor.getInt(cursor.getColumnIndex("qyid"));
            one.downloadnum = cursor.getInt(cursor.getColumnIndex("downloadnum"));
            one.qyname = cursor.getString(cursor.getColumnIndex("qyname"));
        }
        cursor.close();
        return one;
    }

    //清除当前菜单表后插入菜单
    public void renewmenu(List<Menuclass> menus) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Replaces the whole first-level menu; one ContentValues is reused, each put overwriting
        // the previous entry's values.
        db.delete("qt_menu", "id>-1", null);
        ContentValues values = new ContentValues();
        for (int i = 0; i < menus.size(); i++) {
            Menuclass onemenu = menus.get(i);
            values.put("name", onemenu.name);
            values.put("menuid", onemenu.id);
            db.insert("qt_menu", null, values);
        }
    }

    //清除当前菜单表后插入菜单
    public void renewmenu2(List<Menuclass> menus) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same replacement for the second-level menu; groupid is what getmenus2 filters on.
        db.delete("qt_menu2", "id>-1", null);
        ContentValues values = new ContentValues();
        for (int i = 0; i < menus.size(); i++) {
            Menuclass onemenu = menus.get(i);
            values.put("name", onemenu.name);
            values.put("menuid", onemenu.id);
            values.put("groupid", onemenu.groupid);
            db.insert("qt_menu2", null, values);
        }
    }

    //根据分组id获取二级菜单
    public List<Menuclass> getmenus2(int groupid) {
        List<Menuclass> tmpmenus = new ArrayList<Menuclass>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        // Only entries stored with this groupid; empty list for a group with none.
        String sql = "select * from qt_menu2 where groupid=" + Integer.toString(groupid);
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Menuclass onemenu = new Menuclass();
            onemenu.name = cursor.getString(cursor.getColumnIndex("name"));
            onemenu.id = cursor.getInt(cursor.getColumnIndex("menuid"));
            onemenu.groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
            tmpmenus.add(onemenu);
        }
        cursor.close();
        return tmpmenus;
    }

    //获取一级菜单
    public List<Menuclass> getmenus() {
        List<Menuclass> tmpmenus = new ArrayList<Menuclass>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        // Rows come back without a sort clause, in the table's own order.
        String sql = "select * from qt_menu";
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Menuclass onemenu = new Menuclass();
            onemenu.name = cursor.getString(cursor.getColumnIndex("name"));
            onemenu.id = cursor.getInt(cursor.getColumnIndex("menuid"));
            tmpmenus.add(onemenu);
        }
        cursor.close();
        return tmpmenus;
    }

    // 将图片插入数据库
    public Long insertonezp(String Path) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", Path);
        // Bimp.userdata must be set; tagging the image with the current user id lets getzpimages
        // filter by it.
        values.put("userid", Bimp.userdata.id);
        Long id = db.insert("qt_zpphotos", null, values);
        return id;
    }

    // sql中获取zp图片
    public List<ImageItem> getzpimages() {
        List<ImageItem> tmpList = new ArrayList<ImageItem>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        // Without a signed-in user the query uses userid 0. Images come back newest first.
        int idid = 0;
        if (Bimp.userdata != null) {
            idid = Bimp.userdata.id;
        }
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_zpphotos where userid=" + idid + " order by id desc", null);
        while (cursor.moveToNext()) {
            ImageItem oneimage = new ImageItem();
            oneimage.imageId = cursor.getString(cursor.getColumnIndex("id"));
            oneimage.imagePath = cursor.getString(cursor.getColumnIndex("path"));
            tmpList.add(oneimage);
        }
        cursor.close();
        return tmpList;
    }

    //删除一个文件夹
    public void deleteonefolder(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Files are deleted while the rows still hold their paths; the photo rows and then the
        // folder row are removed afterward.
        Cursor cursor = db.rawQuery("select * from qt_photos where Folder=" + Integer.toString(id), null);
        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(cursor.getColumnIndex("path"));
            String thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailPath"));
            FileDoHelper.delete(imagePath);
            FileDoHelper.delete(thumbnailPath);
        }
        cursor.close();
        db.delete("qt_photos", "Folder=" + Integer.toString(id), null);
        db.delete("qt_xiangce", "id=" + Integer.toString(id), null);
    }

    //删除一张zp图片
    public void deleteonezpimage(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The path is read before the row is deleted so the file on disk is removed too.
        Cursor cursor = db.rawQuery("select * from qt_zpphotos where id=" + Integer.toString(id), null);
        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(cursor.getColumnIndex("path"));
            FileDoHelper.delete(imagePath);
        }
        cursor.close();
        db.delete("qt_zpphotos", "id=" + Integer.toString(id), null);
    }

    //删除一张图片
    public void deleteoneimage(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes both the image file and its thumbnail before deleting the row that names them.
        Cursor cursor = db.rawQuery("select * from qt_photos where id=" + Integer.toString(id), null);
        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(cursor.getColumnIndex("path"));
            String thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailPath"));
            FileDoHelper.delete(imagePath);
            FileDoHelper.delete(thumbnailPath);
        }
        cursor.close();
        db.delete("qt_photos", "id=" + Integer.toString(id), null);
    }

    // 插入一张图片
    public Long insertoneimage(String Path, String thumbnailPath, int folderid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // folderid links the image to a qt_xiangce row; deleteonefolder and getfolderimages select
        // by it.
        ContentValues values = new ContentValues();
        values.put("path", Path);
        values.put("thumbnailPath", thumbnailPath);
        values.put("Folder", folderid);
        Long id = db.insert("qt_photos", null, values);
        return id;
    }

    // 插入文件夹
    public Long insertonefolder(String foldername) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the new folder id, which insertoneimage takes as folderid, or -1 when the insert
        // fails.
        ContentValues values = new ContentValues();
        values.put("Foldername", foldername);
        Long id = db.insert("qt_xiangce", null, values);
        return id;
    }

    //获取相册里面的文件夹
    public List<ImageBucket> getAllFolders() {
        List<ImageBucket> arrayList = new ArrayList<ImageBucket>();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "select * from qt_xiangce";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        cursor.moveToFirst();
        // On an empty table isAfterLast is true at once, so the loop runs zero times and the list
        // stays empty.
        while (!cursor.isAfterLast()) {
            ImageBucket bucket = new ImageBucket();
            // Column 0 is id because select * returns columns in table order and id is declared
            // first.
            bucket.id = cursor.getInt(0);
            bucket.bucketName = cursor.getString(cursor.getColumnIndex("Foldername"));
            // One extra query per folder fills its image list, and count is that list's size.
            bucket.imageList = getfolderimages(cursor.getInt(0));
            bucket.count = bucket.imageList.size();
            arrayList.add(bucket);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return arrayList;
    }

    // 获取文件夹里的图片
    public List<ImageItem> getfolderimages(int id) {
        List<ImageItem> tmpList = new ArrayList<ImageItem>();
        SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
        // Images of one folder in table order; imageId holds the row id read as text.
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_photos where Folder=" + Integer.toString(id), null);
        while (cursor.moveToNext()) {
            ImageItem oneimage = new ImageItem();
            oneimage.imageId = cursor.getString(cursor.getColumnIndex("id"));
            oneimage.imagePath = cursor.getString(cursor.getColumnIndex("path"));
            oneimage.thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailPath"));
            tmpList.add(oneimage);
        }
        cursor.close();
        return tmpList;
    }
}
