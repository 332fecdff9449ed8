/*
 * Launcher activity. On create it reads the stored user into Bimp.userdata, saves the screen size,
 * checks for a first install, and requests fonts and menus from the backend. The three tabs are
 * added only after the menu request returns, whether it succeeded or failed, so the home tab sees
 * a refreshed Bimp.mymenu whenever the request worked. Bimp.gotopage lets other screens ask for a
 * tab: onResume applies and clears it, and any tab change also clears it. Activity results are
 * forwarded to every attached fragment.
 */
package com.dravitec.qitupp.qitu.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.home.homeactivity;
import com.dravitec.qitupp.qitu.app.mine.menu4activity;
import com.dravitec.qitupp.qitu.app.production.menu3activity;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Menuclass;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.MySharedPreference;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: three tabs (home, works, mine) and the make button that opens the camera.
 */
public class Qitu_Main extends FragmentActivity {
    /**
     * Holds no tabs until addtabs runs after the menu answer.
     */
    public FragmentTabHost mTabHost;
    private SqliteHelper sql;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        sql = new SqliteHelper(this);
        Bimp.userdata = sql.getuser();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        MySharedPreference.saveInfo(this, dm.widthPixels, dm.heightPixels);
        // When this returns true, the install is flagged as first through MyInfo for other
        // screens.
        if (sql.exeonece("firstinstall")) {
            MyInfo.getInstance().setIsFirstInstall(true);
        }
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab or setCurrentTab call.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // a tab switched while this screen is in front (the mine tab's logout) consumes gotopage, as onResume does
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Bimp.gotopage = -1;
            }
        });
        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Qitu_Main.this, MyCameraActivity.class));
            }
        });
        loadfonts();
        loadmenus();
    }

    /** The home tab builds its group buttons from the stored menus, so the tabs come after the answer. */
    private void loadmenus() {
        QT_RestClient.get("menu.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // If "menus" or "menus2" is missing, the exception skips the remaining steps,
                    // leaving the stored menus and Bimp.mymenu as they were.
                    sql.renewmenu(readmenus(response.getJSONArray("menus")));
                    sql.renewmenu2(readmenus(response.getJSONArray("menus2")));
                    Bimp.mymenu = sql.getmenus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so a malformed answer still produces the tabs.
                addtabs();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads add the tabs; without them, a failed request would leave
                // the screen without any tab.
                addtabs();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                addtabs();
            }
        });
    }

    private List<Menuclass> readmenus(JSONArray arr) throws JSONException {
        List<Menuclass> menus = new ArrayList<Menuclass>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jb = arr.getJSONObject(i);
            Menuclass onemenu = new Menuclass();
            onemenu.id = jb.getInt("Id");
            onemenu.name = jb.getString("Name");
            // Id and Name are required and a missing one throws, dropping the whole list; groupid
            // defaults to 0, so {"Id":4,"Name":"x"} gives id 4, groupid 0.
            onemenu.groupid = jb.optInt("groupid");
            menus.add(onemenu);
        }
        return menus;
    }

    private void loadfonts() {
        QT_RestClient.get("fonts.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray arr = response.getJSONArray("fonts");
                    List<String> fonts = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        fonts.add(arr.getString(i));
                    }
                    // Fonts are stored only on success; with no failure handler, a failed request
                    // leaves the stored fonts unchanged.
                    sql.insertfont(fonts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addtabs() {
        // The answer can arrive after the activity began finishing, and then no tabs are added.
        if (isFinishing()) {
            return;
        }
        addtab("home", R.string.home, R.drawable.menu1icon, homeactivity.class);
        addtab("works", R.string.zpj, R.drawable.menu2icon, menu3activity.class);
        addtab("mine", R.string.me, R.drawable.menu3icon, menu4activity.class);
        // open on the home tab
        mTabHost.setCurrentTab(0);
    }

    private void addtab(String tag, int label, int icon, Class<?> fragment) {
        View indicator = getLayoutInflater().inflate(R.layout.menu1, null);
        ((ImageView) indicator.findViewById(R.id.imageView)).setImageResource(icon);
        ((TextView) indicator.findViewById(R.id.tabText)).setText(label);
        // The tag identifies the tab, and the custom indicator view replaces the default label.
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator), fragment, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // -1 means no request; a value of 1 selects the works tab once and is then reset.
        if (Bimp.gotopage != -1) {
            mTabHost.setCurrentTab(Bimp.gotopage);
            Bimp.gotopage = -1;
        }
    }

    /** Results of activities started on the activity itself (Weibo sign-in) reach the fragments too. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment receives the same codes, so each one must check requestCode before acting
        // on the result.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
