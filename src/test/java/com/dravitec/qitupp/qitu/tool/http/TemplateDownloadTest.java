/*
 * Starts the Backend stub before each test and drives both template downloaders against it. Each
 * wait is a Callable condition passed to Backend.waitfor. The first test calls Bimp.loadModeldata,
 * waits for two default templates, and fetches the first one's box with QT_network.getZip. The
 * second test fetches a leaflet with QT_networks.getZip and a Handler that records progress. Both
 * tests share the loaded list and the static Bimp.dfmodels.
 */
package com.dravitec.qitupp.qitu.tool.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dravitec.qitupp.qitu.Backend;
import com.dravitec.qitupp.qitu.data.Bimp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Templates from the backend: the default one-picture templates and a leaflet's, with progress. */
@RunWith(RobolectricTestRunner.class)
public class TemplateDownloadTest {
    /**
     * Ids reported by either downloader's callback. JUnit makes a new instance for each test, so
     * the list starts empty each time.
     */
    private final List<Integer> loaded = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Bimp.dfmodels is static and outlives a test, so it is emptied here; the size wait below
        // then counts only this test's load.
        Bimp.dfmodels.clear();
    }

    /**
     * True once any callback has added an id.
     */
    private Callable<Boolean> zipLoaded() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !loaded.isEmpty();
            }
        };
    }

    @Test
    public void defaultTemplateLandsWhereTheOnePictureMakerReadsIt() throws Exception {
        Bimp.loadModeldata();
        Backend.waitfor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only when the list holds exactly two templates.
                return Bimp.dfmodels.size() == 2;
            }
        });
        int id = Bimp.dfmodels.get(0).getId();
        new QT_network().getZip(Bimp.dfmodels.get(0).box, id, new QT_network.ZipCallback() {
            public void zipLoaded(int myid) {
                loaded.add(myid);
            }
        });
        Backend.waitfor(zipLoaded());
        assertEquals(Integer.valueOf(id), loaded.get(0));
        // The one-picture template unpacks to Models/<id>/Template.xml directly under external
        // storage, not under qitu/ like the leaflet below.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Models/" + id + "/Template.xml").exists());
    }

    @Test
    public void leafletTemplateIsKeptAsZipAndFolderWithProgressTo100() throws Exception {
        final List<Integer> percents = new ArrayList<Integer>();
        Handler progress = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // Only messages with what == 2 count as progress, and arg1 carries the percent.
                if (msg.what == 2) percents.add(msg.arg1);
            }
        };
        new QT_networks().getZip(QT_RestClient.BASE_URL + "/box/2.zip", 2, progress, new QT_networks.ZipCallback() {
            public void zipLoaded(int myid) {
                loaded.add(myid);
            }
        });
        Backend.waitfor(zipLoaded());
        File models = new File(Environment.getExternalStorageDirectory(), "qitu/Models");
        // The leaflet keeps both the downloaded 2.zip and its unpacked folder 2.
        assertTrue(new File(models, "2.zip").exists());
        assertTrue(new File(models, "2/Default.json").exists());
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        // Each percent must be no lower than the one before it. With a single message the loop
        // does not run.
        for (int i = 1; i < percents.size(); i++) assertTrue(percents.get(i) >= percents.get(i - 1));
    }
}
