/*
 * Shows the template groups for one group id and lets the user pick a template to download.
 * onCreate reads three intent extras: "key" (group id), "key2" (optional subgroup filter) and
 * "imagenum". Every onResume rebuilds the screen: the title, a row of coloured sub-menu buttons
 * loaded from SQLite, and the group that myscroll should list. A button tap changes
 * myscroll.modelgroup and reloads the list. Picking a model downloads its zip through QT_network,
 * returns RESULT_OK with "modelid" to the caller and finishes. The views are looked up in
 * onCreate, so onResume relies on that having run first.
 */
package com.dravitec.qitupp.qitu.app.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.app.MyCameraActivity;
import com.dravitec.qitupp.qitu.app.QtmakeimageActivity;
import com.dravitec.qitupp.qitu.app.qitu;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Menuclass;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.http.QT_network;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;
import com.dravitec.qitupp.qitu.tool.view.HomeScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupModels extends ActBase {
    private LinearLayout menucontent;
    private TextView mytitle;
    private RelativeLayout rootLayout;
    /**
     * Taken from the "key" extra, and -2 when that extra is missing. The value 199999 selects the
     * user's own group, which skips the database.
     */
    private int mygroupid;
    /**
     * Taken from the "key2" extra. Unless it is -2, loadgroupdata keeps only the menu whose id
     * equals it.
     */
    private int myGroup2Id;
    private int myIndex;
    /**
     * Replaced on each loadgroupdata. Its entry at index 0 supplies both the title and the initial
     * modelgroup.
     */
    private List<Menuclass> mymenu = new ArrayList<>();
    private HomeScrollView myscroll;
    private qitu qituApp;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Don't forget to call the super method
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupmodel);
        // Only above API 18 is the root padded down by the inherited stagebar height and given a
        // white background. On older devices rootLayout stays null.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        LinearLayout back = (LinearLayout) findViewById(R.id.mback);
        back.setOnClickListener(new ClickEvent());
        myscroll = (HomeScrollView) findViewById(R.id.myscrollView2);
        qituApp = (qitu) getApplication();
        myscroll.setApplication(qituApp);
        mygroupid = getIntent().getIntExtra("key", -2);
        myGroup2Id = getIntent().getIntExtra("key2", -2);
        // the one-picture maker's photo count: only templates that take that many are listed
        myscroll.imagenum = getIntent().getIntExtra("imagenum", 0);
        menucontent = (LinearLayout) findViewById(R.id.menucontent);
        mytitle = (TextView) findViewById(R.id.wyfx);
    }

    /**
     * Sets the title from the menu at position id, so id must be below mymenu.size(). An empty
     * list shows a "no data yet" toast instead of the title.
     */
    private void getmenuname(int id) {
        if (mymenu.size() == 0){
            Toast.makeText(getBaseContext(),"暂无数据",Toast.LENGTH_SHORT).show();
        }
        else {
            Menuclass onemenu = mymenu.get(id);
            mytitle.setText(onemenu.name);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        // The switch is on resultCode alone and requestCode is ignored. Any RESULT_OK opens
        // MyCameraActivity and closes this screen; other codes do nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                intent = new Intent(GroupModels.this, MyCameraActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }


    private void loadgroupdata(int groupid) {
        mymenu = new SqliteHelper(this).getmenus2(groupid);
        // Removing through the Iterator avoids a ConcurrentModificationException. With key2 = 7,
        // only the menu whose id is 7 survives, and none survive if no menu has that id.
        if(myGroup2Id!=-2) {
            Iterator<Menuclass> iterator = mymenu.iterator();
            while (iterator.hasNext()) {
                Menuclass onemenu = iterator.next();
                if(onemenu.id!=myGroup2Id){
                    iterator.remove();
                }
            }
        }

        // Rebuilt on every resume, so drop the buttons of the previous pass
        menucontent.removeAllViews();
        for (int i = 0; i < mymenu.size(); i++) {
            Menuclass onemenu = mymenu.get(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    elseclass.dip2px(this,100),elseclass.dip2px(this,45));
            TextView text=new TextView(this);
            // Yields 2, 3, 4, 1, 2, … for i = 0, 1, 2, 3, 4, so the first button takes menucolor2.
            // The colours cycle through menucolor1 to menucolor4.
            int colornum = (i+1) % 4+1;
            // Looks the colour up by name at run time. It resolves to 0 if no such colour resource
            // exists.
            int resID=getResources().getIdentifier("menucolor" + String.valueOf(colornum), "color", getPackageName());
            text.setBackgroundColor(getResources().getColor(resID));
            text.setTextColor(Color.WHITE);
            text.setText(onemenu.name);
            // The menu id is stored on the view so the shared click handler can read it back.
            text.setTag(Integer.valueOf(onemenu.id));
            text.setTextSize(15);
            text.setGravity(Gravity.CENTER);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    TextView tv = (TextView) view;
                    mytitle.setText(tv.getText());
                    // modelgroup must be set before reloaddata, because reloaddata loads whichever
                    // group it holds.
                    myscroll.modelgroup= (Integer)view.getTag();
                    myscroll.reloaddata();
                }
            });
            menucontent.addView(text, param);
        }
    }

    @Override
    public void onResume() {
        // 199999 is the tag homeactivity gives the user's own group. No database query is made;
        // the title comes from Bimp.userdata.qyname. A null userdata lands in the catch, and a
        // null qyname leaves the title as it is.
        if (mygroupid == 199999) {
            try {
                if(Bimp.userdata.qyname!=null){
                    mytitle.setText(Bimp.userdata.qyname);
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        else {
            loadgroupdata(mygroupid);
            // Runs after loadgroupdata, so index 0 refers to the freshly loaded list.
            getmenuname(0);
        }
        if (mygroupid == 199999) {
            myscroll.modelgroup = 199999;
        }
        else{
            // With an empty list, this toast comes on top of the one from getmenuname, so two "no
            // data yet" toasts appear and modelgroup keeps its previous value.
            if(mymenu.size()==0){
                Toast.makeText(getBaseContext(),"暂无数据",Toast.LENGTH_SHORT).show();
            }
            else {
                Menuclass onemenu = mymenu.get(0);
                myscroll.modelgroup = onemenu.id;
            }
        }
        // The listener is replaced on every resume. id is a position in array, not a model id.
        myscroll.setlistener(new HomeScrollView.clickonemodelListener() {
            @Override
            public void onclickonemodel(ArrayList<Modeldata> array,int id) {
                final Modeldata onemodel = array.get(id);
                final Customprocessdialog myprod = new Customprocessdialog(GroupModels.this,165,122,"下载中...");
                myprod.show();
                // Downloads the model's zip using its box and id. A progress dialog titled
                // "downloading…" stays up until zipLoaded dismisses it.
                new QT_network().getZip(onemodel.box,onemodel.getId(),new QT_network.ZipCallback(){
                    @Override
                    public void zipLoaded(int param) {
                        myprod.dismiss();
                        Toast.makeText(GroupModels.this,"下载并解压完成！", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(GroupModels.this, QtmakeimageActivity.class);
                        intent.putExtra("modelid", onemodel.getId());
                        // The chosen model id goes back to whichever activity started this one for
                        // a result.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
        myscroll.clearall();
        super.onResume();
        // Any Bimp.gotopage value other than -1 closes the screen right after resuming, so
        // checkVisibility is not called.
        if (Bimp.gotopage != -1) {
            finish();
        }
        else {
            myscroll.checkVisibility();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    // Capture button clicks
    class ClickEvent implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mback:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

}
