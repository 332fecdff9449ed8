package com.dravitec.qitupp.qitu.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.app.home.GroupModels;
import com.dravitec.qitupp.qitu.app.home.qtwebbrowser;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.service.CountService;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.http.QT_network;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.onekeyshare.share.AccessTokenKeeper;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;
import com.dravitec.qitupp.qitu.tool.yzf.MainActivity;

/** Issue 11: the mine tab's jobs, from Qitu_Main through the screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    /**
     * Controller of the main activity built by openmine; back replays a return to the tab through
     * it, and the weibo test tears it down to rebuild the tab from stored state.
     */
    private ActivityController<Qitu_Main> mc;
    private Qitu_Main main;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the backend answers to a request (its JSON requests take their fields as a query too). */
    static String ask(String request) throws Exception {
        // The host and port are fixed, so this reaches only the backend that Backend.start listens
        // with; the whole body is read and decoded as UTF-8, so callers get the raw JSON or HTML
        // text.
        try (InputStream in = new URL("http://127.0.0.1:18765/" + request).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** One list of what the backend keeps (state.json). */
    static JSONArray stored(String list) throws Exception {
        // Reads the backend's state file from disk under Backend.store instead of asking over
        // HTTP, so lists the backend never echoes, such as feedback and counts, can still be
        // checked; getJSONArray throws if the list is absent.
        return new JSONObject(new String(Files.readAllBytes(Backend.store.resolve("state.json")), StandardCharsets.UTF_8))
                .getJSONArray(list);
    }

    /** A new user on the backend; answers its id. */
    static int newuser(String phone, String password) throws Exception {
        // Started here as well as in openmine so an account can exist before any activity does;
        // the name is u plus the phone, e.g. 13911110003 gives u13911110003, which the profile
        // test expects prefilled.
        Backend.start();
        return new JSONObject(ask("regist.php?phone=" + phone + "&password=" + password + "&name=u" + phone))
                .getJSONObject("user").getInt("id");
    }

    /** Qitu_Main after its first start, on the mine tab; guide: the next login is the first one. */
    private void openmine(boolean guide) throws Exception {
        Backend.start();
        // Marking firstinstall skips the install guide; firstlogin is marked too unless guide is
        // true, so only openmine(true) leaves the next login counted as the first one.
        SqliteHelper sql = new SqliteHelper(app());
        sql.exeonece("firstinstall");
        if (!guide) {
            sql.exeonece("firstlogin");
        }
        // The same two flags are cleared on the MyInfo singleton whatever guide is.
        MyInfo.getInstance().setIsFirstInstall(false);
        MyInfo.getInstance().setIsFirstLogin(false);
        // setup runs create, start, resume and makes the window visible, so the home tab is laid
        // out before the wait below.
        mc = Robolectric.buildActivity(Qitu_Main.class).setup();
        main = mc.get();
        // the home tab comes first; its thumbnails are cached in ext/qt_PhotoWallFalls/: wait for them
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Not ready while any thread has a frame from QT_network on its stack; the prefix
                // match also catches its nested and anonymous classes.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement at : stack) {
                        if (at.getClassName().startsWith(QT_network.class.getName())) {
                            return false;
                        }
                    }
                }
                // Ready once the home scroll view's first child has at least one entry.
                ViewGroup home = (ViewGroup) main.findViewById(R.id.myscrollView);
                return home != null && ((ViewGroup) home.getChildAt(0)).getChildCount() > 0;
            }
        });
        // Index 2 is the mine tab; idling the main looper runs the tab change's posted work before
        // any view is read.
        main.mTabHost.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back on the tab from the screen it opened (opening loginbox sends the app home when it comes back). */
    private void back() {
        // Pausing and resuming reruns onResume, which is how the tab sees a return from a screen
        // that was built as a separate activity.
        mc.pause().resume();
        main.mTabHost.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the tab's login button and loginbox. */
    private void login(String phone, String password) throws Exception {
        // loginbox reads the phone from editText and the password from editText2; finished waits
        // until loginbox finishes itself, which the first test shows happens only after a correct
        // password.
        send(main, R.id.login);
        loginbox box = next(loginbox.class);
        type(box, R.id.editText, phone);
        type(box, R.id.editText2, password);
        send(box, R.id.button);
        finished(box);
    }

    static void ok(AlertDialog dialog) {
        // The looper is idled after the click so work the button posts runs before the caller goes
        // on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    /** The screen the app opened last, built from its intent. */
    private <T extends Activity> T next(Class<T> screen) {
        // getNextStartedActivity consumes the recorded intent, so each start can be fetched once;
        // with no start recorded the intent is null and getComponent throws.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built anew from that intent with full setup, so it sees the same extras
        // the app sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void send(Activity screen, int button) {
        // Idling runs only posted main-thread work; anything the click hands to a background
        // thread still needs a waitfor.
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void finished(final Activity screen) throws Exception {
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until the screen has called finish.
                return screen.isFinishing();
            }
        });
    }

    static void toast(final String text) throws Exception {
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares with the latest toast only, so an earlier toast with the same text
                // keeps matching until a newer one replaces it.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for a new dialog showing message. */
    static AlertDialog dialog(final AlertDialog before, final String message) throws Exception {
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // A dialog counts only if it is not before and is showing, so passing the previous
                // dialog tells a repeated message, like the second unpaid answer in the recharge
                // test, apart from the first.
                return d != null && d != before && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
            }
        });
        // Read again after the wait; this is the dialog that met the condition unless another was
        // shown in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void logsInShowingNamePointsAndButtons_wrongPasswordOrEmptyFieldLogsNobodyIn() throws Exception {
        openmine(false);
        // No user is stored yet, so the name row shows the logged-out text.
        assertEquals("游客", text(R.id.textView5));
        send(main, R.id.login);
        loginbox box = next(loginbox.class);
        type(box, R.id.editText, "13900000000");
        // With only the phone typed, the screen answers with the toast below and does not log in.
        send(box, R.id.button);
        toast("请输入手机号和密码");
        type(box, R.id.editText2, "654321");
        send(box, R.id.button);
        // The expected message is whatever the backend answers for the same wrong pair, so its
        // wording is not fixed in the test.
        toast(new JSONObject(ask("login.php?phone=13900000000&password=654321")).getString("msg"));
        assertFalse(box.isFinishing());
        // A failed login leaves no user row in SqliteHelper.
        assertNull(new SqliteHelper(app()).getuser());

        // 123456 is the seed account's password; its name is both shown on the tab and kept in the
        // local user row.
        type(box, R.id.editText2, "123456");
        send(box, R.id.button);
        finished(box);
        back();
        assertEquals("齐图企业", text(R.id.textView5));
        assertEquals("齐图企业", new SqliteHelper(app()).getuser().name);
        // The points text is polled for rather than read once.
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.textView27).equals("积分:100");
            }
        });
        // These four views show only for a logged-in user, while the login button is gone.
        for (int id : new int[]{R.id.messimageView, R.id.textView14, R.id.button5, R.id.userInfo}) {
            assertEquals(View.VISIBLE, shown(id));
        }
        assertEquals(View.GONE, shown(R.id.login));
    }

    @Test
    public void registersThenChangesThePasswordOnTheBackend_andLogsInWithTheNewOne() throws Exception {
        openmine(false);
        send(main, R.id.login);
        loginbox box = next(loginbox.class);
        // textView on loginbox starts registbox.
        send(box, R.id.textView);
        registbox reg = next(registbox.class);
        type(reg, R.id.editText, "13911110002");
        type(reg, R.id.editText2, "abc");
        type(reg, R.id.editText3, "小明");
        send(reg, R.id.button);
        finished(reg);
        // The activities are built separately, so registbox's result is handed to loginbox by
        // hand; loginbox then finishes as well.
        shadowOf(box).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
        assertTrue(box.isFinishing());
        back();
        assertEquals("小明", text(R.id.textView5));

        // A second registration of the same phone, on a registbox built without an intent, is
        // refused with a toast.
        registbox again = Robolectric.buildActivity(registbox.class).setup().get();
        type(again, R.id.editText, "13911110002");
        type(again, R.id.editText2, "abc");
        type(again, R.id.editText3, "小红");
        send(again, R.id.button);
        toast("该手机号已注册");

        // relativeLayout12 starts registbox again, this time titled with the xgzhmm string and
        // with the name field hidden.
        send(main, R.id.relativeLayout12);
        registbox pass = next(registbox.class);
        assertEquals(app().getString(R.string.xgzhmm), ((TextView) pass.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, pass.findViewById(R.id.editText3).getVisibility());
        type(pass, R.id.editText, "13911110002");
        type(pass, R.id.editText2, "xyz");
        send(pass, R.id.button);
        toast("密码修改成功");
        finished(pass);

        // Deleting the local user makes loginbox start logged out; the old password must now fail
        // and the new one pass, which shows the change reached the backend.
        new SqliteHelper(app()).deleteuser();
        loginbox relogin = Robolectric.buildActivity(loginbox.class).setup().get();
        type(relogin, R.id.editText, "13911110002");
        type(relogin, R.id.editText2, "abc");
        send(relogin, R.id.button);
        toast("手机号或密码错误");
        type(relogin, R.id.editText2, "xyz");
        send(relogin, R.id.button);
        finished(relogin);
        // The name from registration comes back, so the password change kept the same account.
        assertEquals("小明", new SqliteHelper(app()).getuser().name);
    }

    @Test
    public void profileRenamesTheUserOnTheBackendAndInTheTab() throws Exception {
        // newuser registers on the backend first, so the login uses a known account and id.
        int id = newuser("13911110003", "pw");
        openmine(false);
        login("13911110003", "pw");
        back();
        send(main, R.id.bjyhzlbutton);
        Setusermessagebox box = next(Setusermessagebox.class);
        // The editor is prefilled with the backend's name, u plus the phone.
        assertEquals("u13911110003", ((EditText) box.findViewById(R.id.editText)).getText().toString());
        type(box, R.id.editText, "新名字");
        send(box, R.id.button);
        finished(box);
        back();
        assertEquals("新名字", text(R.id.textView5));
        // A fresh login over HTTP shows the rename stored on the backend, and the local id still
        // matches the registered one.
        assertEquals("新名字", new JSONObject(ask("login.php?phone=13911110003&password=pw")).getJSONObject("user").getString("name"));
        assertEquals(id, new SqliteHelper(app()).getuser().id);
    }

    @Test
    public void messagesListsTheUsersMessagesFromTheBackend() throws Exception {
        int id = newuser("13911110004", "pw");
        openmine(false);
        login("13911110004", "pw");
        back();
        send(main, R.id.messimageView);
        Messagesbox box = next(Messagesbox.class);
        final ListView list = (ListView) box.findViewById(R.id.list);
        // The adapter is set only once the backend's answer arrives, so its presence is awaited.
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // A new user has exactly one message; list rows are HashMaps keyed by field name, and the
        // first row's title matches the backend's.
        JSONArray messages = new JSONObject(ask("messages.php?userid=" + id)).getJSONArray("messages");
        assertEquals(1, messages.length());
        assertEquals(messages.length(), list.getAdapter().getCount());
        assertEquals(messages.getJSONObject(0).getString("title"), ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("title"));
    }

    @Test
    public void feedbackReachesTheBackend_anEmptyTextIsRefused() throws Exception {
        openmine(false);
        login("13900000000", "123456");
        back();
        send(main, R.id.relativeLayout4);
        Feedbackbox box = next(Feedbackbox.class);
        // Counted before sending, so the new entry sits at index before.
        int before = stored("feedback").length();
        // An empty text is refused with a toast and the screen stays open.
        send(box, R.id.button);
        toast("请输入反馈内容");
        assertFalse(box.isFinishing());
        type(box, R.id.editText, "模板再多一些");
        send(box, R.id.button);
        finished(box);
        JSONArray feedback = stored("feedback");
        assertEquals(before + 1, feedback.length());
        assertEquals("模板再多一些", feedback.getJSONObject(before).getString("text"));
        // userid 1 is the seed account logged in above.
        assertEquals(1, feedback.getJSONObject(before).getInt("userid"));
    }

    @Test
    public void logoutDeletesTheLocalUserShowsTheGuestAndGoesHome() throws Exception {
        openmine(false);
        login("13900000000", "123456");
        back();
        send(main, R.id.button5);
        // Passing null accepts any showing dialog with this message.
        AlertDialog confirm = dialog(null, "确定退出当前账号吗?");
        ok(confirm);
        assertNull(new SqliteHelper(app()).getuser());
        // After confirming, the local user row is gone and the tab host is on its home tab.
        assertEquals("home", main.mTabHost.getCurrentTabTag());
        // the next screen opened stays open
        assertFalse(Robolectric.buildActivity(GroupModels.class, new Intent().putExtra("key", 1)).setup().get().isFinishing());
        // Back on tab 2 the logged-out state shows: login visible, logout button gone.
        main.mTabHost.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("游客", text(R.id.textView5));
        assertEquals(View.VISIBLE, shown(R.id.login));
        assertEquals(View.GONE, shown(R.id.button5));
    }

    @Test
    public void weiboBindingIsStoredAndShown_tencentRowFollowsShareSdk() throws Exception {
        openmine(false);
        // checkBox114 reflects the weibo binding and starts unchecked, with no token stored.
        assertFalse(((CheckBox) main.findViewById(R.id.checkBox114)).isChecked());
        // Tapping relativeLayout130 authorizes and stores a token that AccessTokenKeeper reads
        // back as a valid session.
        send(main, R.id.relativeLayout130);
        toast("授权成功");
        assertTrue(AccessTokenKeeper.readAccessToken(app()).isSessionValid());

        Platform tencent = ShareSDK.getPlatform(app(), TencentWeibo.NAME);
        // The tencent row mirrors ShareSDK's own isValid, whatever it is at this point.
        assertEquals(tencent.isValid(), ((CheckBox) main.findViewById(R.id.checkBox4)).isChecked());
        send(main, R.id.relativeLayout13);
        // The first tap on relativeLayout13 fails authorization with a toast.
        toast("授权失败");
        tencent.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
            }

            public void onError(Platform plat, int action, Throwable t) {
            }

            public void onCancel(Platform plat, int action) {
            }
        });
        // A share with empty params is sent while a listener that ignores every callback is set,
        // then the test waits until the platform reports valid and removes the listener.
        tencent.share(new Platform.ShareParams());
        final Platform shared = tencent;
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shared.isValid();
            }
        });
        tencent.setPlatformActionListener(null);

        // The activity is torn down and a fresh one built, so both checkboxes are read from stored
        // state rather than from the views the taps changed.
        mc.pause().stop().destroy();
        openmine(false);
        assertTrue(((CheckBox) main.findViewById(R.id.checkBox114)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.checkBox4)).isChecked());
    }

    @Test
    public void clearCacheShowsTheSizeDeletesTheFolderAndSaysWhenThereIsNone() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "qt_PhotoWallFalls");
        assertTrue(new File(dir, "a").mkdirs());
        // 1048576 bytes in a subfolder plus 2097152 at the top give 3145728, which the row shows
        // as 3.0MB; the total counts nested files, and a few KB of thumbnails do not move the
        // single decimal.
        Files.write(new File(dir, "a/1").toPath(), new byte[1048576]);
        Files.write(new File(dir, "2").toPath(), new byte[2097152]);
        // with the home tab's few KB of thumbnails
        openmine(false);
        // textView19 shows the cache size once the tab opens.
        assertEquals("3.0MB", text(R.id.textView19));
        send(main, R.id.relativeLayout14);
        AlertDialog confirm = dialog(null, "将清理企图的网络缓存文件(3.0MB)，确定删除吗？");
        ok(confirm);
        // The success message comes in a new dialog after confirm, and the folder itself is gone,
        // not just emptied.
        AlertDialog done = dialog(confirm, "成功删除了缓存，手机更快活了！");
        assertFalse(dir.exists());
        assertEquals("(无缓存文件)", text(R.id.textView19));
        send(main, R.id.relativeLayout14);
        // With nothing left, the same row answers with the no-cache dialog instead of asking to
        // confirm.
        dialog(done, "没有缓存文件了，手机很快活了！");
    }

    @Test
    public void versionCheckComparesWithTheBackendsVersion() throws Exception {
        openmine(false);
        // The row shows V plus the package versionName, 1.0.0 here, which equals the backend's
        // version, so the check answers that the app is up to date.
        assertEquals("V1.0.0", text(R.id.textView18));
        send(main, R.id.relativeLayout15);
        AlertDialog latest = dialog(null, "当前已经是最新版本了，感谢您的支持！");
        // an older build of the app is installed
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.12";
        // back reruns onResume, which reads the version again, now V0.9.12.
        back();
        assertEquals("V0.9.12", text(R.id.textView18));
        send(main, R.id.relativeLayout15);
        // modelgroup.php answers the newest version's text and download link; the update dialog
        // shows that text and its positive button starts ACTION_VIEW on the link.
        JSONObject server = new JSONObject(ask("modelgroup.php"));
        AlertDialog update = dialog(latest, server.getString("text"));
        ok(update);
        Intent download = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.getString("download"), download.getDataString());
    }

    @Test
    public void versionCheckClosesItsWaitWhenTheAnswerIsNoVersion() throws Exception {
        openmine(false);
        // a server that answers an array
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("[]".getBytes(StandardCharsets.UTF_8));
                ex.close();
            }
        });
        front.start();
        // Setting the static QT_RestClient.BASE_URL sends the app's requests to this server.
        QT_RestClient.BASE_URL = "http://127.0.0.1:" + front.getAddress().getPort();
        try {
            send(main, R.id.relativeLayout15);
            // Right after the click the latest dialog is the wait dialog; the test passes once the
            // array answer makes it close.
            final Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait instanceof Customprocessdialog);
            Backend.waitfor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !wait.isShowing();
                }
            });
        } finally {
            // Stopped in finally so the port is released even when the wait fails.
            front.stop(0);
        }
    }

    @Test
    public void aboutOpensTheBackendsPageForThisVersion() throws Exception {
        openmine(false);
        send(main, R.id.relativeLayout5);
        qtwebbrowser page = next(qtwebbrowser.class);
        // getLastLoadedUrl gives the URL the WebView was told to load: the qituweburl string plus
        // the about page with version=1.0.0.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(app().getString(R.string.qituweburl) + "/qitu/about_qitu.php?version=1.0.0", url);
        // The path from qitu/ onward is fetched from the local backend, whose page must name the
        // same version.
        assertTrue(ask(url.substring(url.indexOf("qitu/"))).contains("当前版本 1.0.0"));
    }

    @Test
    public void rechargeCountsTheClickShowsTheBalanceAndBillingAnswersUnpaid() throws Exception {
        openmine(false);
        login("13900000000", "123456");
        back();
        // textView14 starts CountService and then the payment screen.
        send(main, R.id.textView14);
        Intent count = shadowOf(app()).getNextStartedService();
        // Robolectric does not run a started service on its own, so CountService is built and
        // started with the recorded intent.
        Robolectric.buildService(CountService.class, count).create().startCommand(0, 1);
        final String dt = count.getStringExtra("dt");
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray counts = stored("counts");
                // With no counts yet an empty object is used, so the poll does not index -1; it
                // ends when the last entry has the intent's dt and action 4.
                JSONObject last = counts.length() == 0 ? new JSONObject() : counts.getJSONObject(counts.length() - 1);
                return dt.equals(last.optString("dt")) && last.getInt("action") == 4;
            }
        });

        // The payment screen shows the seed account's balance once the backend answers.
        PaymentActivity pay = next(PaymentActivity.class);
        final TextView balance = (TextView) pay.findViewById(R.id.textView);
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance.getText().toString().equals("账户余额: ¥50.0");
            }
        });
        send(pay, R.id.imageView);
        MainActivity bestpay = next(MainActivity.class);
        type(bestpay, R.id.amount, "10.00");
        // Ordering 10.00 fails with a toast; each recharge button then answers with the unpaid
        // dialog, the second being a new dialog after the first.
        send(bestpay, R.id.button);
        toast("下单失败");
        send(bestpay, R.id.client_recharge_button);
        AlertDialog first = dialog(null, "充值失败：未支付");
        send(bestpay, R.id.user_recharge_button);
        assertNotNull(dialog(first, "充值失败：未支付"));
    }

    /** Back on the tab; the guide's hand animates without end, so frames (and the looper, held by their
     *  traversal's barrier) run only within a bounded idleFor. */
    private void backpaused() {
        // Pausing the choreographer before back keeps frames out of back's plain idle.
        ShadowChoreographer.setPaused(true);
        back();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void guideShowsAfterTheFirstLoginOnlyAndATapRemovesIt() throws Exception {
        // openmine(true) leaves firstlogin unmarked, so this login is the first one.
        openmine(true);
        login("13900000000", "123456");
        backpaused();
        assertEquals(View.VISIBLE, shown(R.id.help_view));
        assertEquals(View.VISIBLE, shown(R.id.viewss));
        // help_la carries the guide's endless animation.
        assertNotNull(main.findViewById(R.id.help_la).getAnimation());
        send(main, R.id.help_view);
        assertEquals(View.GONE, shown(R.id.help_view));
        assertEquals(View.GONE, shown(R.id.viewss));
        // The animation is cleared and frames resumed after the tap, so later idles are no longer
        // held by it.
        main.findViewById(R.id.help_la).clearAnimation();
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // After deleting the user and logging in again, the first login is already recorded, so
        // the guide stays hidden.
        new SqliteHelper(app()).deleteuser();
        back();
        login("13900000000", "123456");
        backpaused();
        assertEquals(View.GONE, shown(R.id.help_view));
    }
}
