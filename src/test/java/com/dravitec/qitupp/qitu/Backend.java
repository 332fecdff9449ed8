package com.dravitec.qitupp.qitu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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
}
