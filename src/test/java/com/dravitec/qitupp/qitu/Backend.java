package com.dravitec.qitupp.qitu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import qituserver.QituServer;

/** Test helper: the backend stand-in on port 18765, started once per JVM, each test's own external storage, and a wait for loopj's callbacks. */
public class Backend {
    public static QituServer server;
    /** Where the server keeps what it stores (state.json, uploads). */
    public static Path store;

    public static synchronized QituServer start() throws Exception {
        // each test its own external storage: a thread an earlier test left running (an image loader)
        // may have fixed the shadow's path to that test's folder after its reset
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache"));
        if (server == null) {
            store = Files.createTempDirectory("qitustore");
            server = QituServer.start(18765, Paths.get("stubs/server/data"), store);
        }
        return server;
    }

    /** Runs the main looper until done answers true (loopj answers from its threads), at most 30 s (a loaded machine is slow). */
    public static void waitfor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out waiting for the backend", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static HttpServer down;

    /** Until back(), in the backend's place: zhi.php answers a PNG for every text but this one (a 500); counts what it is asked. */
    public static AtomicInteger failing(final String text) throws Exception {
        server.stop();
        final AtomicInteger asked = new AtomicInteger();
        final byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/models/2/deco.png"));
        down = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        down.createContext("/", ex -> {
            asked.incrementAndGet();
            boolean bad = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8").contains("str=" + text + "&");
            ex.sendResponseHeaders(bad ? 500 : 200, bad ? -1 : png.length);
            if (!bad) ex.getResponseBody().write(png);
            ex.close();
        });
        down.start();
        return asked;
    }

    /** The backend again, with what it stored. */
    public static void back() throws Exception {
        down.stop(0);
        server = QituServer.start(18765, Paths.get("stubs/server/data"), store);
    }

    /** Lets loopj's and the image loaders' threads answer for ms milliseconds of real time. */
    public static void settle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
