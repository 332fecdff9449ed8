/*
 * Checks the home tab's flows from Qitu_Main against a local HTTP backend at BASE: the model list,
 * the ad banner, the group buttons with GroupModels, the first-run guide, and qtwebbrowser's
 * preview with its make and share actions. Expected lists come from QituMainTest.names called with
 * the same request path the screen uses, so assertions compare what is shown with what the backend
 * serves. Helpers collect Onemodel cells from view trees, poll until a list matches, and take the
 * intents an activity started. Sign-in state lives in the static Bimp.userdata and carries across
 * screens within a test, so a test that needs a signed-in home tab calls login before startmain.
 */
package com.dravitec.qitupp.qitu.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.QituMainTest;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.app.mine.loginbox;
import com.dravitec.qitupp.qitu.app.mine.registbox;
import com.dravitec.qitupp.qitu.app.production.CreatLeafletActivity;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.Onemodel;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.HomeScrollView;

/** The home tab's jobs (issue 6), from Qitu_Main against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The backend's address; the preview URLs and image URLs asserted below start with it.
     */
    static final String BASE = "http://127.0.0.1:18765/";

    /** The model cells under view. */
    static List<Onemodel> cells(View view, List<Onemodel> into) {
        // Depth-first walk that appends each Onemodel found, without descending into it, to the
        // caller's list, and returns that same list.
        if (view instanceof Onemodel) {
            into.add((Onemodel) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    static List<String> names(View list) {
        List<String> names = new ArrayList<String>();
        for (Onemodel cell : cells(list, new ArrayList<Onemodel>())) {
            // The names come in the walk's order, which is the order of the list on screen.
            names.add(cell.mydata.getName());
        }
        return names;
    }

    /** Waits until the list shows the backend's models of request. */
    static void waitlist(final View list, String request) throws Exception {
        // The expected names are read once, up front. The wait then polls until the shown names
        // equal them in both order and count, so an extra or missing cell keeps it waiting.
        final List<String> expected = QituMainTest.names(request, "models", "name");
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(list).equals(expected);
            }
        });
    }

    static Callable<Boolean> listcame(final Qitu_Main main) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // myscrollView can be null until the home tab is inflated, which happens only
                // after the menus' answer.
                View list = main.findViewById(R.id.myscrollView);
                return list != null && !names(list).isEmpty();
            }
        };
    }

    /** Qitu_Main on a run after the first (no guide) once its home list has come. */
    static ActivityController<Qitu_Main> startmain() throws Exception {
        Backend.start();
        // The first-install record and the flag are set, so Qitu_Main starts without its guide.
        new SqliteHelper(RuntimeEnvironment.getApplication()).exeonece("firstinstall");
        MyInfo.getInstance().setIsFirstInstall(false);
        ActivityController<Qitu_Main> main = Robolectric.buildActivity(Qitu_Main.class).setup();
        // the home tab comes with the menus' answer, its list with the models'
        Backend.waitfor(listcame(main.get()));
        // A guest's home list is requested with userid=0 and qyid=0.
        assertEquals(QituMainTest.names("models.php?groupid=0&userid=0&qyid=0", "models", "name"),
                names(main.get().findViewById(R.id.myscrollView)));
        return main;
    }

    /** Signs in as the seed user through loginbox. */
    static void login() throws Exception {
        Backend.start();
        // Built without an intent. Its finishing is the sign that sign-in succeeded and
        // Bimp.userdata is filled.
        final loginbox box = Robolectric.buildActivity(loginbox.class).setup().get();
        ((EditText) box.findViewById(R.id.editText)).setText("13900000000");
        ((EditText) box.findViewById(R.id.editText2)).setText("123456");
        box.findViewById(R.id.button).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.isFinishing();
            }
        });
    }

    static Onemodel cell(Activity activity, int list, String name) {
        for (Onemodel cell : cells(activity.findViewById(list), new ArrayList<Onemodel>())) {
            if (cell.mydata.getName().equals(name)) {
                return cell;
            }
        }
        // Fails with the missing name as the message when no cell matches.
        throw new AssertionError(name);
    }

    /** The activity that activity started, of type type. */
    static Intent started(Activity activity, Class<?> type) {
        // getNextStartedActivity takes the intent off the queue, so each call uses up one start. A
        // null result means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The preview of the home model called name. */
    static qtwebbrowser preview(Qitu_Main main, String name) {
        // The click only records the start of qtwebbrowser; the screen is built from that intent.
        cell(main, R.id.myscrollView, name).performClick();
        return Robolectric.buildActivity(qtwebbrowser.class, started(main, qtwebbrowser.class)).setup().get();
    }

    @Test
    public void homeListShowsTheModelsAndRefillsWhenTheTabComesBack() throws Exception {
        ActivityController<Qitu_Main> main = startmain();
        final View list = main.get().findViewById(R.id.myscrollView);
        // The first cell is kept before the pause, because pausing empties the list.
        final Onemodel first = cells(list, new ArrayList<Onemodel>()).get(0);
        for (Onemodel cell : cells(list, new ArrayList<Onemodel>())) {
            assertEquals(cell.mydata.getName(), ((TextView) cell.findViewById(R.id.wyfx)).getText().toString());
            assertEquals("" + cell.mydata.getLikenum(), ((TextView) cell.findViewById(R.id.textView3)).getText());
            // The vip badge is VISIBLE only when price > 0, and INVISIBLE otherwise, so it keeps
            // its space.
            assertEquals(cell.mydata.price > 0 ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.vip).getVisibility());
        }
        // the first cell's thumbnail is the backend's 200 px picture
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((BitmapDrawable) ((ImageView) first.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth() == 200;
            }
        });
        // Pausing clears the cells, and resuming asks for the same guest request again and refills
        // them.
        main.pause();
        assertTrue(names(list).isEmpty());
        main.resume();
        waitlist(list, "models.php?groupid=0&userid=0&qyid=0");
    }

    @Test
    public void adBannerTurnsByTimerAndSwipeAndStopsOnPause() throws Exception {
        ActivityController<Qitu_Main> main = startmain();
        final ViewPager pager = (ViewPager) main.get().findViewById(R.id.adv_pager);
        final ViewGroup dots = (ViewGroup) main.get().findViewById(R.id.viewGroup);
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        assertEquals(QituMainTest.names("ads.php", "ads", "link").size(), pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        // Four seconds of looper time fire the rotation timer, which turns to item 1 and moves the
        // focus drawable to dot 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.banner_dian_focus, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.banner_dian_blur, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // a swipe to the right goes back to the first ad
        swipe(pager, 0.2f, 0.8f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.banner_dian_focus, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        main.pause();
        // After the pause, ten seconds of looper time pass with no turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, pager.getCurrentItem());
    }

    static void swipe(View view, float from, float to) {
        // All events share the down time t. There are ten MOVE steps 10 ms apart and an UP at
        // t+110; for example, on a 1000 px pager, from 0.2 to 0.8 moves x from 200 to 800 in 60 px
        // steps. A final second of looper time lets the pager finish settling.
        long t = SystemClock.uptimeMillis();
        int w = view.getWidth(), y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / 10), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void groupButtonsOpenTheirGroupsSubMenusAndModels() throws Exception {
        login();
        Qitu_Main main = startmain().get();
        List<String> buttons = QituMainTest.names("menu.php", "menus", "Name");
        // When signed in, a button with the user's company name comes first, before the backend's
        // groups.
        buttons.add(0, Bimp.userdata.qyname);
        ViewGroup row = (ViewGroup) main.findViewById(R.id.menucontent);
        assertEquals(buttons, QituMainTest.shown(row, new ArrayList<String>()));
        // the second backend group: its sub-menus 生日 and 感谢
        row.getChildAt(2).performClick();
        Intent intent = started(main, GroupModels.class);
        // The second backend group's button passes key 2.
        assertEquals(2, intent.getIntExtra("key", 0));
        GroupModels group = Robolectric.buildActivity(GroupModels.class, intent).setup().get();
        View list = group.findViewById(R.id.myscrollView2);
        ViewGroup submenus = (ViewGroup) group.findViewById(R.id.menucontent);
        assertEquals("[生日, 感谢]", QituMainTest.shown(submenus, new ArrayList<String>()).toString());
        assertEquals("生日", ((TextView) group.findViewById(R.id.wyfx)).getText().toString());
        // Sub-menu 生日 asks for group 21 and 感谢 for group 22, both with the signed-in user's
        // userid=1 and qyid=1.
        waitlist(list, "models.php?groupid=21&userid=1&qyid=1");
        submenus.getChildAt(1).performClick();
        assertEquals("感谢", ((TextView) group.findViewById(R.id.wyfx)).getText().toString());
        waitlist(list, "models.php?groupid=22&userid=1&qyid=1");
        // the enterprise group under the user's company name
        row.getChildAt(0).performClick();
        group = Robolectric.buildActivity(GroupModels.class, started(main, GroupModels.class)).setup().get();
        assertEquals(Bimp.userdata.qyname, ((TextView) group.findViewById(R.id.wyfx)).getText().toString());
        waitlist(group.findViewById(R.id.myscrollView2), "models.php?groupid=199999&userid=1&qyid=1");
        // a user data without the company's name: the group still opens with its models
        String qyname = Bimp.userdata.qyname;
        // The name is cleared only for this step and put back afterwards, so the static user data
        // is as before for the rest of the test.
        Bimp.userdata.qyname = null;
        group = Robolectric.buildActivity(GroupModels.class, new Intent().putExtra("key", 199999)).setup().get();
        waitlist(group.findViewById(R.id.myscrollView2), "models.php?groupid=199999&userid=1&qyid=1");
        Bimp.userdata.qyname = qyname;
        // a group without sub-menus
        Robolectric.buildActivity(GroupModels.class, new Intent().putExtra("key", 9)).setup();
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyModelListIsAskedForOncePerLoad() throws Exception {
        Backend.start();
        final AtomicInteger asked = new AtomicInteger();
        // a front on another port that counts the models.php requests it hands to the backend
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestURI().getPath().equals("/models.php")) {
                    asked.incrementAndGet();
                }
                Backend.server.handle(ex);
            }
        });
        front.start();
        // Pointing QT_RestClient at the front routes the app's requests through the counter.
        QT_RestClient.BASE_URL = "http://127.0.0.1:" + front.getAddress().getPort();
        try {
            // a guest's enterprise group: no models
            GroupModels group = Robolectric.buildActivity(GroupModels.class, new Intent().putExtra("key", 199999)).setup().get();
            HomeScrollView list = (HomeScrollView) group.findViewById(R.id.myscrollView2);
            // Each load is given about two seconds (one second of sleep, then ten rounds of 100 ms
            // looper time and 50 ms sleep). The count must equal the load number, so an empty
            // answer is asked for once per load and not repeated; reloaddata starts the next load.
            for (int load = 1; load <= 2; load++) {
                Thread.sleep(1000);
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                }
                assertEquals(load, asked.get());
                assertTrue(names(list).isEmpty());
                list.reloaddata();
            }
        } finally {
            front.stop(0);
        }
    }

    /** Like Backend.waitfor, but moving the clock on by a few frames at a time (for a paused Choreographer). */
    static void waitframes(Callable<Boolean> done) throws Exception {
        // A wall-clock deadline of 10 seconds. Each round sleeps 10 ms of real time and moves the
        // looper 50 ms, since with the Choreographer paused, frames come only as the clock
        // advances.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // and the frames that the last answer asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void firstInstallGuideShowsOnTheFirstRunOnly() throws Exception {
        // No first-install step is taken here, unlike in startmain, so this run shows the guide.
        Backend.start();
        // frames come only as the clock moves: the hand slides without end
        ShadowChoreographer.setPaused(true);
        Qitu_Main main = Robolectric.buildActivity(Qitu_Main.class).setup().get();
        waitframes(listcame(main));
        View guide = main.findViewById(R.id.fisrthelp);
        View viewss = main.findViewById(R.id.viewss);
        ViewGroup row = (ViewGroup) main.findViewById(R.id.menucontent);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.VISIBLE, viewss.getVisibility());
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(QituMainTest.names("menu.php", "menus", "Name"),
                QituMainTest.shown(main.findViewById(R.id.menus), new ArrayList<String>()));
        // The ivs animation has started while the guide is shown.
        assertTrue(main.findViewById(R.id.ivs).getAnimation().hasStarted());
        // Dismissing the guide hides fisrthelp and viewss, shows the group row, and empties the
        // guide's menus.
        viewss.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(View.GONE, viewss.getVisibility());
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.menus)).getChildCount());
        row.getChildAt(0).performClick();
        started(main, GroupModels.class);
        // a second run
        main = Robolectric.buildActivity(Qitu_Main.class).setup().get();
        waitframes(listcame(main));
        assertEquals(View.GONE, main.findViewById(R.id.fisrthelp).getVisibility());
    }

    @Test
    public void aHomeModelsPreviewShowsItsPageDialsTelLinksAndClosesOnBack() throws Exception {
        Qitu_Main main = startmain().get();
        cell(main, R.id.myscrollView, "经典传单").performClick();
        Intent intent = started(main, qtwebbrowser.class);
        qtwebbrowser web = Robolectric.buildActivity(qtwebbrowser.class, intent).setup().get();
        WebView page = (WebView) web.findViewById(R.id.webView);
        assertEquals(BASE + "model.php?id=1", shadowOf(page).getLastLoadedUrl());
        TextView title = (TextView) web.findViewById(R.id.textView2);
        assertEquals("经典传单", title.getText().toString());
        // the window gains focus once the title has its width
        web.onWindowFocusChanged(true);
        // A title that fits gets no animation; the long title at the end gets one.
        assertNull(title.getAnimation());
        // tel URLs, in both forms, return true and start ACTION_DIAL with the URL unchanged. A
        // model.php URL returns false, so the WebView loads it itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel://4008000000"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://4008000000", dial.getDataString());
        // the standard form, without the slashes
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:4008000000"));
        assertEquals("tel:4008000000", shadowOf(web).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, BASE + "model.php?id=2"));
        web.findViewById(R.id.mback).performClick();
        assertTrue(web.isFinishing());
        // a title wider than the screen scrolls (without end, so the looper is left alone)
        intent.putExtra("title", new String(new char[100]).replace("\0", "经典传单"));
        web = Robolectric.buildActivity(qtwebbrowser.class, intent).setup().get();
        web.onWindowFocusChanged(true);
        assertNotNull(web.findViewById(R.id.textView2).getAnimation());
    }

    @Test
    public void startMakingOpensFreeModelsAndAsksAboutPaidOnes() throws Exception {
        Qitu_Main main = startmain().get();
        qtwebbrowser web = preview(main, "经典传单");
        TextView make = (TextView) web.findViewById(R.id.textView3);
        assertEquals("开始制作", make.getText().toString());
        make.performClick();
        Intent intent = started(web, CreatLeafletActivity.class);
        // The free model passes its Modeldata (id 1) and its image URL img/t1.png to
        // CreatLeafletActivity.
        assertEquals(1, ((Modeldata) intent.getSerializableExtra("modeldata")).getId());
        assertEquals(BASE + "img/t1.png", intent.getStringExtra("iurl"));
        Robolectric.buildActivity(CreatLeafletActivity.class, intent).setup();

        // a paid model: a guest signs in first, as a new user who has bought nothing
        web = preview(main, "尊享传单");
        make = (TextView) web.findViewById(R.id.textView3);
        make.performClick();
        // For a guest, tapping the paid model's make action starts loginbox, whose textView leads
        // on to registbox.
        loginbox box = Robolectric.buildActivity(loginbox.class, started(web, loginbox.class)).setup().get();
        box.findViewById(R.id.textView).performClick();
        final registbox regist = Robolectric.buildActivity(registbox.class, started(box, registbox.class)).setup().get();
        ((EditText) regist.findViewById(R.id.editText)).setText("137" + System.currentTimeMillis() % 100000000);
        ((EditText) regist.findViewById(R.id.editText2)).setText("123456");
        ((EditText) regist.findViewById(R.id.editText3)).setText("新用户");
        // The number typed above is 137 followed by the clock's last eight digits, so repeated
        // runs register a new user each time.
        regist.findViewById(R.id.button).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return regist.isFinishing();
            }
        });
        // not bought: the confirm dialog, then the purchase, which the stand-in leaves unpaid
        make.performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Nothing is started before the dialog is confirmed.
        assertNull(shadowOf(web).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("积分或余额不足,请充值后购买。", ShadowToast.getTextOfLatestToast());
        // bought: the model opens
        Backend.server.grantPurchase(Bimp.userdata.id, 3);
        make.performClick();
        final qtwebbrowser paid = web;
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(paid).peekNextStartedActivity() != null;
            }
        });
        assertEquals(3, ((Modeldata) started(web, CreatLeafletActivity.class).getSerializableExtra("modeldata")).getId());
        // signed in, a free model opens without asking
        web = preview(main, "经典传单");
        web.findViewById(R.id.textView3).performClick();
        started(web, CreatLeafletActivity.class);
    }

    @Test
    public void aShareOnlyModelIsShared() throws Exception {
        Qitu_Main main = startmain().get();
        qtwebbrowser web = preview(main, "齐图介绍");
        TextView share = (TextView) web.findViewById(R.id.textView3);
        assertEquals("分享", share.getText().toString());
        share.performClick();
        Intent intent = started(web, ShareImageActivity.class);
        // The share extras carry model 4's page URL, its image URL, and its title.
        assertEquals(BASE + "model.php?id=4", intent.getStringExtra("furl"));
        assertEquals(BASE + "img/t4.png", intent.getStringExtra("fimagename"));
        assertEquals("齐图介绍", intent.getStringExtra("sharetitle"));
        Robolectric.buildActivity(ShareImageActivity.class, intent).setup();
    }
}
