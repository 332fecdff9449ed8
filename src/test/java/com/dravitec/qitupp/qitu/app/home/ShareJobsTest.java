/*
 * Robolectric tests that run the share flow end to end. Each test writes a work to the local
 * SQLite store and copies its template onto external storage, presses the work area's share button
 * to upload it to the local backend, then starts the resulting ShareImageActivity intent and taps
 * its platform buttons. The helpers are used in order: xmlWork or jsonWork builds the data, share
 * opens the screen, tap sets one platform's result and waits for its toast, and stored reads the
 * backend's state.json until the edit arrives. Asynchronous steps are awaited through
 * Backend.waitfor conditions rather than fixed delays, and static Bimp state is reset before each
 * test.
 */
package com.dravitec.qitupp.qitu.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.QtmakeimageActivity;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.app.production.JsonWorkAreaActivity;
import com.dravitec.qitupp.qitu.app.production.WorkAreaActivity;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Jsonzpimg;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Qt_userdata;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.onekeyshare.share.AccessTokenKeeper;
import com.dravitec.qitupp.qitu.tool.view.UploadShareprocessdialog;
import com.dravitec.qitupp.qitu.tool.yxapi.AppRegister;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Callable;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;

/** Issue 12: sharing a work (XML or JSON leaflet) or a one-picture poster through ShareImageActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * Links are checked against this address: XML works under /q/<uploadimagesid>, JSON works
     * under /h/<uploadimagesid>, and posters get the bare address.
     */
    private static final String WEB = "http://127.0.0.1:18765";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * External storage root, read in setUp; every fixture path (templates, photos, covers) is
     * resolved under it.
     */
    private File sd;

    @Before
    public void setUp() throws Exception {
        // Started before each test, since share uploads to it and stored reads its state.json.
        Backend.start();
        sd = Environment.getExternalStorageDirectory();
        // Bimp fields are static and survive between tests in one run, so a poster test's user or
        // page jump would otherwise leak into the next test.
        Bimp.userdata = null;
        Bimp.gotopage = -1;
    }

    /** A small one-colour image at f (PNG, or JPEG for a .jpg), as the makers write theirs. */
    static String image(File f, int color) throws Exception {
        // Creating the parent first lets callers pass folders that don't exist yet, such as
        // qt_images/<id>/ right after the row is inserted.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The format follows the name, so "cover.jpg" is written as JPEG at quality 90 and
            // "k<id>mask.png" as PNG; Android ignores the quality value for PNG.
            b.compress(f.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        }
        // The path is returned so callers can store it straight into a row's image field.
        return f.getPath();
    }

    /** The work's row as the work areas insert it, and its page 0 image in ext/qitu/qt_images/<id>/. */
    private Worksdata work(SqliteHelper sql, int model) throws Exception {
        Worksdata w = new Worksdata();
        // Both fields take the model number, so model 1 or 2 matches the template copied to
        // Models/1 or Models/2.
        w.usemodel = model;
        w.html5num = model;
        w.userid = -1;
        w.date = "2024-05-01-10:00:00";
        w.sharetitle = "开业传单";
        w.sharetext = "欢迎光临";
        // The id returned by the insert becomes myid and names the image folder, so the insert has
        // to come before the cover path is built.
        w.myid = sql.insertnewworksdata(w).intValue();
        OneWorksdata page = new OneWorksdata();
        page.inWorks = w;
        page.imgseting = "photo.jpg◆";
        // The cover is 0xff3366cc; the Yixin test traces this colour to the thumbnail's centre,
        // expecting red near 0x33 and blue near 0xcc.
        page.bigimg = image(new File(sd, "qitu/qt_images/" + w.myid + "/cover.jpg"), 0xff3366cc);
        sql.insertonework(page);
        return w;
    }

    /**
     * A flat copy of from's direct files only, with no subfolders; REPLACE_EXISTING lets a second
     * copy into the same folder succeed. listFiles returns null for a missing folder, so a missing
     * stubs path throws here.
     */
    static void copy(Path from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.toFile().listFiles()) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A saved XML leaflet of model 1: its template where CreatLeafletActivity unzips it, one page. */
    private int xmlWork() throws Exception {
        // The template is copied before the row exists, so the work area finds it when it opens
        // the work.
        copy(Paths.get("stubs/server/data/models/1"), new File(sd, "qitu/Models/1"));
        return work(new SqliteHelper(app), 1).myid;
    }

    /** A saved JSON leaflet of model 2: the template, copied into the work's folder, its cover and images' rows. */
    private int jsonWork() throws Exception {
        SqliteHelper sql = new SqliteHelper(app);
        Worksdata w = work(sql, 2);
        File dir = new File(sd, "qitu/qt_images/" + w.myid);
        copy(Paths.get("stubs/server/data/models/2"), new File(sd, "qitu/Models/2"));
        // The template goes in twice: once as the model, and once into the work's own folder,
        // whose json.txt the last test deletes to make the upload fail.
        copy(Paths.get("stubs/server/data/models/2"), dir);
        Jsonzpimg z = new Jsonzpimg();
        z.zpid = w.myid;
        z.masksetting = image(new File(dir, "k" + w.myid + "mask.png"), 0xffcc6633);
        // These two paths point into the copied template folder; no image is written for them
        // here.
        z.tietusetting = dir + "/deco.png";
        z.back = dir + "/back_cover.png";
        sql.insertonework(z);
        return w.myid;
    }

    /** The work's share button: the upload, then the share screen it opens. */
    private ShareImageActivity share(Class<? extends Activity> area, int zp) throws Exception {
        Intent open = new Intent(app, area).putExtra("zp", zp).putExtra("usemodel", 2);
        // setup() runs create, start and resume, so the share button is laid out and clickable.
        final Activity a = Robolectric.buildActivity(area, open).setup().get();
        a.findViewById(R.id.imageButton2).performClick();
        // The upload finishes asynchronously. peekNextStartedActivity leaves the intent queued, so
        // the getNextStartedActivity call below takes that same intent.
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(a).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(ShareImageActivity.class.getName());
            }
        });
        return Robolectric.buildActivity(ShareImageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** The backend's stored work id, once its sharetitle is title. */
    static JSONObject stored(final int id, final String title) throws Exception {
        // A one-element array lets the anonymous Callable hand back its result, since captured
        // locals must be final.
        final JSONObject[] found = new JSONObject[1];
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The file is read afresh on each check, because the backend rewrites it after the
                // share edits arrive.
                byte[] b = Files.readAllBytes(Backend.store.resolve("state.json"));
                JSONArray works = new JSONObject(new String(b, StandardCharsets.UTF_8)).getJSONArray("works");
                for (int i = 0; i < works.length(); i++) {
                    JSONObject w = works.getJSONObject(i);
                    // Both id and title must match, so an entry still holding the old title
                    // doesn't end the wait; with duplicates, the last match wins.
                    if (w.getInt("id") == id && title.equals(w.optString("sharetitle"))) found[0] = w;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Taps a platform whose stand-in answers result; waits for the toast; the params it was handed. */
    static Platform.ShareParams tap(ShareImageActivity s, int view, String name, int result, final String toast) throws Exception {
        Platform p = ShareSDK.getPlatform(s, name);
        p.setResult(result);
        // The count is taken before the click, so an earlier toast with the same text, such as a
        // second success, isn't mistaken for this one.
        final int before = ShadowToast.shownToastCount();
        s.findViewById(view).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > before && toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Setting the result back to complete means later taps and tests start from success unless
        // they set otherwise.
        p.setResult(Platform.RESULT_COMPLETE);
        return p.getLastShare();
    }

    @Test
    public void xmlWorkOpensWithItsTextsAndItsSmsStoresTheEditsWithTheLink() throws Exception {
        int id = xmlWork();
        ShareImageActivity s = share(WorkAreaActivity.class, id);
        EditText title = (EditText) s.findViewById(R.id.editText5);
        EditText text = (EditText) s.findViewById(R.id.editText6);
        assertEquals("开业传单", title.getText().toString());
        assertEquals("欢迎光临", text.getText().toString());

        // The texts are edited before tapping SMS, so the stored row, the backend entry and the
        // sms_body must all carry the new title rather than the saved one.
        title.setText("周末特惠");
        text.setText("全场八折");
        s.findViewById(R.id.imageView39).performClick();
        // The row is read after the click because the click writes the edited texts and the upload
        // id into it.
        Worksdata w = new SqliteHelper(app).getworksfromzpid(id);
        String link = WEB + "/q/" + w.uploadimagesid;
        Intent sms = shadowOf(s).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("【周末特惠】@来自企图——您的自媒体营销管家：" + link, sms.getStringExtra("sms_body"));
        assertEquals("周末特惠", w.sharetitle);
        assertEquals("全场八折", w.sharetext);
        JSONObject onBackend = stored(w.uploadimagesid, "周末特惠");
        assertEquals("全场八折", onBackend.getString("sharetext"));
        assertEquals(link, onBackend.getString("shareUrl"));
    }

    @Test
    public void jsonWorkGoesToEachPlatformWithItsLinkAndImageAndShowsTheResult() throws Exception {
        int id = jsonWork();
        ShareImageActivity s = share(JsonWorkAreaActivity.class, id);
        // A JSON work gets an /h/ link, saved into the row's shareurl during the upload.
        Worksdata w = new SqliteHelper(app).getworksfromzpid(id);
        String link = WEB + "/h/" + w.uploadimagesid;
        assertEquals(link, w.shareurl);

        // Each tap uses a different result to cover the failure, success and cancel toasts.
        // Moments receives sharetext as its title, while QQ receives sharetitle as title and
        // sharetext as text.
        Platform.ShareParams moments = tap(s, R.id.imageView6, "WechatMoments", Platform.RESULT_ERROR, "分享失败！");
        assertEquals("欢迎光临", moments.title);
        assertEquals(link, moments.url);
        assertEquals(w.coverimg, moments.imagePath);
        Platform.ShareParams qq = tap(s, R.id.imageView3, "QQ", Platform.RESULT_COMPLETE, "分享成功！");
        assertEquals("开业传单", qq.title);
        assertEquals("欢迎光临", qq.text);
        assertEquals(link, qq.titleUrl);
        assertEquals(w.coverimg, qq.imagePath);
        assertEquals(link, tap(s, R.id.imageView2, "Wechat", Platform.RESULT_CANCEL, "分享取消了！").url);
        assertEquals(link, tap(s, R.id.imageView5, "QZone", Platform.RESULT_COMPLETE, "分享成功！").url);
        assertEquals(link, stored(w.uploadimagesid, "开业传单").getString("shareUrl"));
    }

    @Test
    public void weiboGetsTheLinkAndKeepsTheTokenItsSignInIssued() throws Exception {
        // Clearing the stored token makes the first share go through sign-in, which produces the
        // token checked below.
        app.getSharedPreferences("weibo_access_token", 0).edit().clear().commit();
        int id = xmlWork();
        ShareImageActivity s = share(WorkAreaActivity.class, id);
        s.findViewById(R.id.imageView7).performClick();
        WebpageObject page = WeiboShareSDK.getLastRequest().multiMessage.mediaObject;
        assertEquals(WEB + "/q/" + new SqliteHelper(app).getworksfromzpid(id).uploadimagesid, page.actionUrl);
        String token = AccessTokenKeeper.readAccessToken(app).getToken();
        assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());
        assertTrue(ShadowToast.showedToast("onAuthorizeComplete token = " + token));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // a second share signs in no more: the kept token stays; a failed share shows why
        WeiboShareSDK.setResult(2, "网络错误");
        s.findViewById(R.id.imageView7).performClick();
        WeiboShareSDK.setResult(0, "");
        assertEquals(token, AccessTokenKeeper.readAccessToken(app).getToken());
        assertEquals("分享失败Error Message: 网络错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yixinRegisteredByAppRegisterGetsTheLinkAndAThumbnailForFriendsAndMoments() throws Exception {
        // the Yixin app's start broadcast reaches the declared receiver, which registers the app id
        Intent start = new Intent().setClassName(app, AppRegister.class.getName());
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(start, 0).size());
        // Reflection empties YXAPIFactory's static registered set, so sendRequest fails before the
        // broadcast; success afterwards shows that the AppRegister receiver did the registering.
        java.lang.reflect.Field ids = YXAPIFactory.class.getDeclaredField("registered");
        ids.setAccessible(true);
        ((Set<?>) ids.get(null)).clear();
        assertFalse(YXAPIFactory.createYXAPI(app, "YOUR_YIXIN_APP_ID").sendRequest(new SendMessageToYX.Req()));
        app.sendBroadcast(start);
        // Idling the main looper delivers the queued broadcast before the second sendRequest.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(YXAPIFactory.createYXAPI(app, "YOUR_YIXIN_APP_ID").sendRequest(new SendMessageToYX.Req()));

        int id = xmlWork();
        ShareImageActivity s = share(WorkAreaActivity.class, id);
        String link = WEB + "/q/" + new SqliteHelper(app).getworksfromzpid(id).uploadimagesid;
        s.findViewById(R.id.imageView37).performClick();
        SendMessageToYX.Req moments = YXAPIFactory.getLastRequest();
        // imageView37 sends with scene 1 and imageView38 with scene 0, both carrying the same
        // link.
        assertEquals(1, moments.scene);
        assertEquals(link, moments.message.messageData.webPageUrl);
        assertEquals("开业传单", moments.message.title);
        Bitmap thumb = BitmapFactory.decodeByteArray(moments.message.thumbData, 0, moments.message.thumbData.length);
        int px = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        // The tolerance of 6 allows for colour drift from JPEG compression of the cover and from
        // scaling the thumbnail.
        assertEquals(0x33, Color.red(px), 6);
        assertEquals(0xcc, Color.blue(px), 6);
        s.findViewById(R.id.imageView38).performClick();
        assertEquals(0, YXAPIFactory.getLastRequest().scene);
        assertEquals(link, YXAPIFactory.getLastRequest().message.messageData.webPageUrl);
    }

    @Test
    public void onePictureSaveSharesThePosterAndOneMoreGoesBackToTheHomeTab() throws Exception {
        // Marking first install as done in both places lets Qitu_Main start on its tabs instead of
        // a first-run path.
        new SqliteHelper(app).exeonece("firstinstall");
        MyInfo.getInstance().setIsFirstInstall(false);
        ActivityController<Qitu_Main> main = Robolectric.buildActivity(Qitu_Main.class).setup();
        // Tab 1 is selected first, so that ending on the "home" tag shows the return actually
        // changed it.
        main.get().mTabHost.setCurrentTab(1);

        // This template goes under Models/101 at the storage root, not under qitu/ like the
        // leaflet models.
        copy(Paths.get("stubs/server/data/models/101"), new File(sd, "Models/101"));
        HashMap<String, String> photos = new HashMap<String, String>();
        String photo = image(new File(sd, "DCIM/Camera/p1.jpg"), 0xff33aa55);
        // The photo map uses the same path as both key and value.
        photos.put(photo, photo);
        Bimp.userdata = new Qt_userdata();
        Bimp.userdata.id = 1;
        Intent make = new Intent(app, QtmakeimageActivity.class).putExtra("modelid", 101).putExtra("qzzzimage", photos);
        QtmakeimageActivity maker = Robolectric.buildActivity(QtmakeimageActivity.class, make).setup().get();
        // Idling lets the maker finish loading the template and photo before its save button is
        // pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        maker.findViewById(R.id.textView2).performClick();
        // The first saved picture row is the poster just written; the share params are checked
        // only for a matching path ending.
        String saved = new SqliteHelper(app).getzpimages().get(0).imagePath;
        Intent toShare = shadowOf(maker).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), toShare.getComponent().getClassName());
        ShareImageActivity s = Robolectric.buildActivity(ShareImageActivity.class, toShare).setup().get();

        Platform.ShareParams qzone = tap(s, R.id.imageView5, "QZone", Platform.RESULT_COMPLETE, "分享成功！");
        // a poster has no link of its own nor a title: the site and the defaults go
        assertTrue(saved.endsWith(qzone.imagePath));
        assertEquals(WEB, qzone.titleUrl);
        assertEquals("企图分享", qzone.title);
        assertEquals("来自企图——您的自媒体营销管家", qzone.text);
        // This button finishes the share screen. Pausing and resuming main lets it react on
        // return, which must leave it on the home tab.
        s.findViewById(R.id.button).performClick();
        assertTrue(s.isFinishing());
        main.pause().resume();
        assertEquals("home", main.get().mTabHost.getCurrentTabTag());
    }

    @Test
    public void aJsonWorkWhoseTemplateCopyIsGoneSaysSoAndSharesNothing() throws Exception {
        int id = jsonWork();
        Intent open = new Intent(app, JsonWorkAreaActivity.class).putExtra("zp", id).putExtra("usemodel", 2);
        Activity a = Robolectric.buildActivity(JsonWorkAreaActivity.class, open).setup().get();
        // json.txt is deleted after the work area has opened but before sharing, so only the
        // upload step meets the missing file.
        assertTrue(new File(sd, "qitu/qt_images/" + id + "/json.txt").delete());
        a.findViewById(R.id.imageButton2).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                return "请求出错！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The progress dialog must have been shown and then dismissed, with no share screen
        // started.
        assertTrue(ShadowDialog.getLatestDialog() instanceof UploadShareprocessdialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The share screen of a one-picture poster: its image only, no link. */
    private ShareImageActivity poster() throws Exception {
        // A poster screen gets only the imagename extra: no zp, so it has no work row or upload
        // link.
        String path = image(new File(sd, "qt_images/poster.jpg"), 0xff3366cc);
        return Robolectric.buildActivity(ShareImageActivity.class, new Intent(app, ShareImageActivity.class).putExtra("imagename", path)).setup().get();
    }

    @Test
    public void aPosterGoesToYixinAndSmsWithTheSitesLink() throws Exception {
        ShareImageActivity s = poster();
        s.findViewById(R.id.imageView37).performClick();
        assertEquals(WEB, YXAPIFactory.getLastRequest().message.messageData.webPageUrl);
        s.findViewById(R.id.imageView39).performClick();
        // With no title of its own, the SMS body uses the default title and the site address.
        assertEquals("【企图分享】@来自企图——您的自媒体营销管家：" + WEB, shadowOf(s).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void aFailedShareLeavesNoThreadWaiting() throws Exception {
        // After a failed QQ share, the test waits until no thread has a ShareImageActivity onError
        // frame on its stack. The class-name prefix also matches its inner and anonymous classes.
        tap(poster(), R.id.imageView3, "QQ", Platform.RESULT_ERROR, "分享失败！");
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement at : stack) {
                        if (at.getClassName().startsWith(ShareImageActivity.class.getName()) && at.getMethodName().equals("onError")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }
}
