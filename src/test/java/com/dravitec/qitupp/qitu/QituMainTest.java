package com.dravitec.qitupp.qitu;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.Onemodel;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;

@RunWith(RobolectricTestRunner.class)
public class QituMainTest {
    /** The names in one list of the backend's answer, asked for directly. */
    public static List<String> names(String request, String list, String key) throws Exception {
        // Needs Backend.start to have run. The whole response body is read and parsed as one JSON
        // object.
        try (InputStream in = new URL("http://127.0.0.1:18765/" + request).openStream()) {
            JSONArray arr = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(list);
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                names.add(arr.getJSONObject(i).getString(key));
            }
            return names;
        }
    }

    /** The texts of the TextViews and the names of the model cells under view. */
    public static List<String> shown(View view, List<String> into) {
        // A model cell adds its name and is not descended into. Children are visited in order, so
        // cells come out left then right, row by row.
        if (view instanceof Onemodel) {
            into.add(((Onemodel) view).mydata.getName());
        } else if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    static void waitforview(final Qitu_Main main, final int id) throws Exception {
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checked on each looper pass until the tab's layout has put the view in the
                // hierarchy.
                return main.findViewById(id) != null;
            }
        });
    }

    @Test
    public void startsOnHomeWithTheBackendsGroupsAndModelsAndSwitchesTabs() throws Exception {
        Backend.start();
        // a start after the first: the first one's guide animates without end, which Robolectric's
        // looper never gets past
        new SqliteHelper(RuntimeEnvironment.getApplication()).exeonece("firstinstall");
        // The in-memory flag is cleared as well as the stored one before the activity is built.
        MyInfo.getInstance().setIsFirstInstall(false);
        final Qitu_Main main = Robolectric.buildActivity(Qitu_Main.class).setup().get();
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View models = main.findViewById(R.id.myscrollView);
                // An empty list means models.php has not answered yet.
                return models != null && !shown(models, new ArrayList<String>()).isEmpty();
            }
        });
        assertEquals("home", main.mTabHost.getCurrentTabTag());
        // The query matches what loadmodels sends for group 0 with no user, so equal lists mean
        // every model arrived in the backend's order.
        assertEquals(names("models.php?groupid=0&userid=0&qyid=0", "models", "name"),
                shown(main.findViewById(R.id.myscrollView), new ArrayList<String>()));
        assertEquals(names("menu.php", "menus", "Name"), shown(main.findViewById(R.id.menucontent), new ArrayList<String>()));

        main.mTabHost.setCurrentTab(1);
        // Each tab switch waits for one view of that tab before asserting on another.
        waitforview(main, R.id.zpjgridView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView23).getVisibility());
        main.mTabHost.setCurrentTab(2);
        waitforview(main, R.id.button5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
    }
}
