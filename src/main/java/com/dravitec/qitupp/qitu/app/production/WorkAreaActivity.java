package com.dravitec.qitupp.qitu.app.production;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.adapter.LeafleGridAdapter;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.app.home.ShareImageActivity;
import com.dravitec.qitupp.qitu.app.home.qtwebbrowser;
import com.dravitec.qitupp.qitu.data.Active;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Clips;
import com.dravitec.qitupp.qitu.data.Jsonzpimg;
import com.dravitec.qitupp.qitu.data.Lvjing;
import com.dravitec.qitupp.qitu.data.Mmap;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.data.ModelsData;
import com.dravitec.qitupp.qitu.data.Modelxml;
import com.dravitec.qitupp.qitu.data.Mtext;
import com.dravitec.qitupp.qitu.data.MyBackground;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;
import com.dravitec.qitupp.qitu.tool.view.DragGridView;
import com.dravitec.qitupp.qitu.tool.view.UploadShareprocessdialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WorkAreaActivity extends ActBase {
    
    /**
     * Holds the wrapped JSON text from the last readJsonObejct call.
     */
    private String Json="";

    /**
     * Template chosen before this screen, read from the modeldata extra; it stays null when a
     * saved work is opened by its zp id.
     */
    public Modeldata modeldata;
    /**
     * Taken from the iurl extra and written into the work by savezp.
     */
    private String myUrl;
    private LinearLayout rootLayout;

    private int picNum;
    private DragGridView gridView;

    /**
     * The work being edited; null until onCreate loads a saved one or the runnable creates one,
     * and while it is null most buttons only show the add-pictures toast.
     */
    private Worksdata newworks;
    private ImageButton musicbutton;
    /**
     * Filled from Bimp.drr when the activity object is built and refreshed each time the runnable
     * starts.
     */
    private int length=Bimp.drr.size();

    List<Integer> imgIdList;
    private List<Integer> usemodelList=new ArrayList<Integer>();
    /**
     * Filled by getusermessage and handed to the upload dialog; they stay empty when no user is
     * logged in or the reply has not arrived yet.
     */
    String weburl="";
    String hotphone="";

    /**
     * Main-thread handler given to the grid adapter: what 1 opens a page in PhotoEditorActivity
     * with the photo id in arg1 and the page number in arg2, and what 2 moves the progress dialog
     * to arg1.
     */
    Handler mHandler=new Handler()
    {
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1:
                    // Editing a page makes the uploaded link outdated, so the next share uploads
                    // again.
                    newworks.shareurl = "";
                    Intent intent=new Intent(WorkAreaActivity.this, PhotoEditorActivity.class);
                    int id=msg.arg1;
                    int pagenum=msg.arg2;
                    intent.putExtra("photoid",id);
                    intent.putExtra("pagenum",pagenum);
                    intent.putExtra("myId",newworks.myid);
                    intent.putExtra("modelid",newworks.usemodel);
                    startActivity(intent);
                    break;
                case 2:
                    myprod.setProcess(msg.arg1);
                    break;
            }

        }
    };
    List<OneWorksdata> works;
    private Customprocessdialog myprod;
    /**
     * Photo slot counts of the cover template, the next content template and the ending template,
     * each taken from the size of that template's mask list.
     */
    int firstpages=0;
    int contentpages=0;
    int lastpages=0;
    private String sharetitle;
    private String sharetext;
    /**
     * Photos still to be placed during composition; sum counts those already placed and drives the
     * progress percentage.
     */
    int havepages=0;
    int sum=0;
    /**
     * Asks the server for the logged-in user's weburl and hotphone; returns before any request
     * when Bimp.userdata is null.
     */
    private void getusermessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            if(Bimp.userdata==null) {
                return;
            }
            jsonObject.put("id",Bimp.userdata.id);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = "getusermessage.php";

        // The request and its callbacks run asynchronously, so weburl and hotphone can still be
        // empty when a share or preview dialog is built.
        QT_RestClient.request4Json(this, url, jsonObject, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(response.toString()!=null) {
                    try {
                        // A missing key throws JSONException, which is only logged; weburl keeps
                        // its new value if only hotphone is missing.
                        weburl = response.getString("weburl");
                        hotphone = response.getString("hotphone");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("response", response.toString());
                }
                else
                {
                    Log.i("response","请求错误");
                }
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(WorkAreaActivity.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workarea);
        // Above API 18 the root gets a top padding of stagebar from the base class and a white
        // background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        getusermessage();

        LinearLayout backbutton=(LinearLayout)findViewById(R.id.linearLayout5);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton sharebutton=(ImageButton)findViewById(R.id.imageButton2);
        sharebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开已保存作品时没有modeldata，改用作品记录的模板id
                startCountService(modeldata != null ? modeldata.getId() : newworks.usemodel,3);
                if(newworks!=null) {
                    // Bimp is cleared and then refilled from the database with every page image of
                    // this work, keyed and valued by its path, plus the model number, share texts
                    // and music id.
                    Bimp.resetvalue();
                    SqliteHelper sql = new SqliteHelper(WorkAreaActivity.this);
                    List<OneWorksdata> works = sql.getoneworks(getBaseContext(), newworks.myid);
                    for (int i = 0; i < works.size(); i++) {
                        OneWorksdata one = works.get(i);
                        Bimp.drr.put(one.bigimg, one.bigimg);
                    }
                    Bimp.modelid=newworks.html5num;
                    Bimp.sharetitle=newworks.sharetitle;
                    Bimp.sharetext=newworks.sharetext;
                    Bimp.musicid=newworks.musicid;

                    // A non-empty shareurl means the current pages were already uploaded, so the
                    // share screen opens at once with the stored upload id.
                    if (newworks.shareurl != null && newworks.shareurl.length() > 0) {
                        Intent intent = new Intent(WorkAreaActivity.this, ShareImageActivity.class);
                        intent.putExtra("url", Integer.toString(newworks.uploadimagesid));
                        intent.putExtra("imagename", coverimg);
                        intent.putExtra("sharetitle", newworks.sharetitle);
                        intent.putExtra("sharetext", newworks.sharetext);
                        intent.putExtra("worksid", newworks.myid);
                        intent.putExtra("uploadimagesid", newworks.uploadimagesid);
                        intent.putExtra("isJson",false);
                        startActivity(intent);
                        Bimp.resetvalue();
                    } else {

                        // Otherwise the work is uploaded first; upload and local ids above zero
                        // are passed to the dialog, zero ones leave its own values in place.
                        final UploadShareprocessdialog myprod = new UploadShareprocessdialog(WorkAreaActivity.this,false,1);
                        myprod.musicUrl=newworks.musicUrl;
                        myprod.weburl=weburl;
                        myprod.hotline=hotphone;
                        if (newworks.uploadimagesid > 0) {
                            myprod.zpid = newworks.uploadimagesid;
                        }
                        if (newworks.myid > 0) {
                            myprod.myZpid = newworks.myid;
                        }
                        myprod.setlistener(new UploadShareprocessdialog.onuploadfinishListener() {
                            @Override
                            public void onuploadfinish(int id) {
                                myprod.dismiss();
                                Intent intent = new Intent(WorkAreaActivity.this, ShareImageActivity.class);
                                intent.putExtra("url", Integer.toString(id));
                                // The link is the qituweburl string plus /showa.php?ld= and the
                                // upload id, so id 57 ends in /showa.php?ld=57; it is saved with
                                // the work so the next share skips the upload.
                                String shareurl=getString(R.string.qituweburl)+"/showa.php?ld="+Integer.toString(id);
                                newworks.uploadimagesid=id;
                                newworks.shareurl=shareurl;
                                savezp();
                                intent.putExtra("imagename", coverimg);
                                intent.putExtra("sharetitle", newworks.sharetitle);
                                intent.putExtra("sharetext", newworks.sharetext);
                                intent.putExtra("worksid", newworks.myid);
                                intent.putExtra("uploadimagesid", newworks.uploadimagesid);
                                intent.putExtra("isJson",false);
                                Bimp.resetvalue();
                                startActivity(intent);
                            }
                        });
                        myprod.show();
                    }
                }
                else
                {
                    Toast.makeText(WorkAreaActivity.this, "请先添加图片", Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView preview=(TextView)findViewById(R.id.textView21);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same Bimp refill and upload rule as the share button, but the result opens in
                // qtwebbrowser with the share link.
                if(newworks!=null) {
                    Bimp.resetvalue();
                    SqliteHelper sql = new SqliteHelper(WorkAreaActivity.this);
                    List<OneWorksdata> works = sql.getoneworks(getBaseContext(), newworks.myid);
                    for (int i = 0; i < works.size(); i++) {
                        OneWorksdata one = works.get(i);
                        Bimp.drr.put(one.bigimg, one.bigimg);
                    }
                    Bimp.modelid=newworks.html5num;
                    Bimp.sharetitle=newworks.sharetitle;
                    Bimp.sharetext=newworks.sharetext;
                    Bimp.musicid=newworks.musicid;

                    if (newworks.shareurl != null && newworks.shareurl.length() > 0) {
                        // The stored link opens directly as a preview titled 企图预览.
                        Intent intent = new Intent(WorkAreaActivity.this, qtwebbrowser.class);
                        intent.putExtra("web_url", newworks.shareurl);
                        intent.putExtra("title", "企图预览");
                        startActivity(intent);
                        Bimp.resetvalue();
                    } else {
                        final UploadShareprocessdialog myprod = new UploadShareprocessdialog(WorkAreaActivity.this,false,1);
                        myprod.musicUrl=newworks.musicUrl;
                        myprod.hotline=hotphone;
                        myprod.weburl=weburl;
                        if (newworks.uploadimagesid > 0) {
                            myprod.zpid = newworks.uploadimagesid;
                        }
                        if (newworks.myid > 0) {
                            myprod.myZpid = newworks.myid;
                        }
                        myprod.setlistener(new UploadShareprocessdialog.onuploadfinishListener() {
                            @Override
                            public void onuploadfinish(int id) {
                                myprod.process.setText("100%");
                                myprod.dismiss();
                                Intent intent = new Intent(WorkAreaActivity.this, qtwebbrowser.class);
                                String shareurl=getString(R.string.qituweburl)+"/showa.php?ld="+Integer.toString(id);
                                newworks.shareurl=shareurl;
                                newworks.uploadimagesid=id;
                                savezp();
                                intent.putExtra("web_url", shareurl);
                                intent.putExtra("title", "企图预览");
                                Bimp.resetvalue();
                                startActivity(intent);
                            }
                        });
                        myprod.show();
                    }
                }
                else
                {
                    Toast.makeText(WorkAreaActivity.this, "请先添加图片", Toast.LENGTH_LONG).show();
                }
            }

        });

        //保存按钮
        ImageButton savebutton=(ImageButton)findViewById(R.id.imageButton);
        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves, then leaves Bimp.gotopage at 1, the value that makes onResume finish this
                // activity, before closing.
                savezp();
                Bimp.gotopage=1;
                finish();
            }
        });
        ImageButton editbutton=(ImageButton)findViewById(R.id.imageButton4);
        editbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(newworks!=null) {
                    adapter.showxx();
                }
                else
                {
                    Toast.makeText(WorkAreaActivity.this,"请先添加图片",Toast.LENGTH_LONG).show();
                }

            }
        });
        ImageButton addimagebutton=(ImageButton)findViewById(R.id.imageButton3);
        addimagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // For an existing work the album is told to return exactly contentpages photos,
                // the slot count of the next content template worked out in initGridView; a new
                // work needs at least modeldata.mimages and at most 15.
                if(newworks!=null) {
                    newworks.shareurl = "";
                    Intent intent=new Intent(WorkAreaActivity.this, AlbumActivity.class);
                    Bimp.minnum=contentpages;
                    Bimp.maxnum=contentpages;
                    startActivityForResult(intent, 0);
                }
                else
                {
                    Intent intent=new Intent(WorkAreaActivity.this, AlbumActivity.class);
                    Bimp.minnum=modeldata.mimages;
                    Bimp.maxnum=15;
                    startActivityForResult(intent, 0);
                }
            }
        });

        musicbutton=(ImageButton)findViewById(R.id.imageButton5);
        musicbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(newworks!=null) {
                    newworks.shareurl = "";
                    // SelectMusic gets the current music id and answers with result code 1, which
                    // onActivityResult handles.
                    Intent intent=new Intent(WorkAreaActivity.this, SelectMusic.class);
                    intent.putExtra("mid",newworks.musicid);
                    startActivityForResult(intent,0);
                }
                else
                {
                    Toast.makeText(WorkAreaActivity.this,"请先添加图片",Toast.LENGTH_LONG).show();
                }
            }
        });

        // A zp extra above 0 opens a saved work from the database; otherwise a new work starts
        // from the template in the modeldata extra and the album opens straight away.
        int zpid=getIntent().getIntExtra("zp",0);
        myUrl=getIntent().getStringExtra("iurl");
        if(zpid>0)
        {
            SqliteHelper sql=new SqliteHelper(this);
            newworks=sql.getworksfromzpid(zpid);
            sql.getImgFromZpid(zpid);
            chackmusicbutton();
            // Only the slot counts are needed here; a missing or malformed Template.xml is logged
            // and leaves them at their previous values.
            try {
                List<Modelxml> tps = readxml(newworks.usemodel);
                // Page slot counts come from the template order: index 0 is the cover, the last
                // index the ending.
                for(int i=0;i<tps.size();i++)
                {
                    Modelxml onexml=tps.get(i);
                    countpages+=onexml.Lvjings.size();
                    if(i==0)
                    {
                        firstpages=onexml.Lvjings.size();
                    }
                    if(i==tps.size()-1)
                    {
                        lastpages=onexml.Lvjings.size();
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            initGridView();
        }
        else
        {
            modeldata=(Modeldata)getIntent().getSerializableExtra("modeldata");
            // Share title and text given with the template, copied into the new work when the
            // runnable creates it.
            sharetitle=(String)getIntent().getSerializableExtra("stitle");
            sharetext=(String)getIntent().getSerializableExtra("stext");
            Intent intent=new Intent(this, AlbumActivity.class);
            // The album's limits are placed in Bimp.minnum and Bimp.maxnum before it starts.
            Bimp.minnum=modeldata.mimages;
            Bimp.maxnum=15;
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Formats the current time as yyyy-MM-dd hh:mm:ss with the China locale, where hh is the
     * 12-hour clock field.
     */
    private String getClickTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * Stores a string under the key zp plus the work id in the private zp.xml preferences, so work
     * 12 uses key zp12; commit writes synchronously.
     */
    private void setshare(int zpid,String str)
    {
        SharedPreferences sharedPreferences= getSharedPreferences("zp.xml", Context.MODE_PRIVATE);
        //实例化SharedPreferences.Editor对象
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //用putString的方法保存数据
        editor.putString("zp"+zpid,str);
        //提交当前数据
        editor.commit();
    }
    /**
     * Reads the value setshare stored for the work id, or an empty string when there is none.
     */
    private String getshare(int zpid)
    {
        SharedPreferences sharedPreferences= getSharedPreferences("zp.xml", Context.MODE_PRIVATE);
        //使用getString方法获得value，注意第2个参数是value的默认值
        return sharedPreferences.getString("zp"+zpid,"");
    }




    /**
     * Lists the files in the work's folder under qitu/qt_images on external storage;
     * File.listFiles returns null when that folder does not exist.
     */
    private File[] getClips(int myId)
    {
        File path = new File(Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + myId);// 取得image-path下的所有图片
        return path.listFiles();
    }



    /**
     * Page number the next composed page gets; addcontentimg raises it by one after each insert.
     */
    private int nextpagenum=0;
    /**
     * Image path of the first page row returned for the work; savezp stores it as the cover and
     * the share screen receives it.
     */
    private String coverimg;
    LeafleGridAdapter adapter;
    /**
     * Counter mapped onto the content templates by (index-1)%(tps.size()-2)+1, which skips the
     * cover at 0 and the ending at size-1; with five templates index 1, 2, 3, 4 gives 1, 2, 3, 1.
     */
    private int index=0;

    /**
     * Reloads the work's pages from the database, works out where added pages continue, then
     * creates or refreshes the grid. It runs after composition, deletes and drags, so the list it
     * builds replaces the one the adapter held.
     */
    private void initGridView() {

        SqliteHelper sql=new SqliteHelper(this);
        if(works!=null)
        {
            // The old list is the adapter's data, so it is emptied before the new query result
            // takes its place.
            works.clear();
        }
        // A work with no pages leaves nextpagenum, index, coverimg and contentpages unchanged.
        works= sql.getoneworks(getBaseContext(), newworks.myid);
        if(works.size()!=0)
        {
            int lastPageNum=works.get(works.size()-1).pagenum;
            coverimg=works.get(0).bigimg;
            // 1888 is the page number the ending page is stored with, so when it is last the
            // numbering continues from the page before it: pages 0, 1, 2, 1888 give nextpagenum 3
            // and index one past page 2's template.
            if(lastPageNum==1888)
            {
                nextpagenum=works.get(works.size()-2).pagenum+1;
                index=works.get(works.size()-2).usemodel+1;
            }
            else
            {
                nextpagenum=lastPageNum+1;
                index=works.get(works.size()-1).usemodel+1;
            }
            // 加页 asks for the masks of the template the next page uses, as addcontentimg picks it
            try {
                List<Modelxml> tps = readxml(newworks.usemodel);
                // a template without masks takes no photos: addcontentimg moves past it, so 加页 does too
                while(tps.get((index-1)%(tps.size()-2)+1).Lvjings.size()==0) index++;
                contentpages=tps.get((index-1)%(tps.size()-2)+1).Lvjings.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The dialog is kept across reloads and set to 100 after each one.
        if(myprod==null)
        {
            myprod = new Customprocessdialog(this, 165, 122, "合成中");
        }
        myprod.setProcess(100);
        // The grid, adapter and listeners are set up on the first call; later calls only swap the
        // adapter's data.
        if(gridView==null)
        {
            gridView = (DragGridView) findViewById(R.id.zpgridView);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		  /* 为GridView设置适配器 */
            adapter= new LeafleGridAdapter(this, works, 1,mHandler);
            gridView.setAdapter(adapter);

            adapter.setlistener(new LeafleGridAdapter.onpressxxListener() {
                @Override
                public void onpressxx(int imageid, int pagenum,int usemodel) {
                    // Deletes the page row, lets updatepagenum renumber pages from the removed
                    // page number using the old count, then reloads.
                    newworks.shareurl = "";
                    SqliteHelper sql = new SqliteHelper(WorkAreaActivity.this);

                    sql.deleteonework(imageid);

                    sql.updatepagenum(pagenum, newworks.myid, works.size());

                    initGridView();
                }
            });
            gridView.setOnChangeListener(new DragGridView.OnChanageListener() {
                @Override
                public void onChange(int from, int to) {
                    // Both positions must fall inside the current list; drops outside it are
                    // ignored.
                    if (from <= works.size() - 1 && to <= works.size() - 1 && from >= 0 && to >= 0) {
                        changeXml(from, to);
                        // read again, so each page carries the number the new order gave it
                        initGridView();
                        newworks.shareurl = "";
                    }
                }
            });

        }
        else {
            adapter.dataList = works;
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Moves the page at from to to by adjacent swaps, shifting the pages between by one step: from
     * 0 to 2 turns A, B, C into B, C, A. The final set puts back the element already at to, and
     * updateworksindex then stores the new order.
     */
    private void changeXml(int from,int to)
    {
        OneWorksdata temp=works.get(from);
        if(from<to){
            for(int i=from;i<to;i++){
                Collections.swap(works, i, i+ 1);
            }
        }else if(from>to){
            for(int i=from;i>to;i--){
                Collections.swap(works, i, i-1);
            }
        }
        works.set(to, temp);
        SqliteHelper sql=new SqliteHelper(this);
        sql.updateworksindex(works);
    }

    /**
     * Writes the work back with the logged-in user's id, or 0 without a login, together with the
     * cover image and iurl; without a work it only shows the add-pictures toast.
     */
    private void savezp()
    {
        if(newworks!=null)
        {
            SqliteHelper sql=new SqliteHelper(this);
            if(Bimp.userdata==null)
            {
                newworks.userid=0;
            }
            else
            {
                newworks.userid=Bimp.userdata.id;
            }

            newworks.coverimg=coverimg;
            newworks.iurl=myUrl;
            sql.updatenewworkstouser(newworks);
        }
        else
        {
            Toast.makeText(WorkAreaActivity.this,"请先添加图片",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records one composed page; bigimg is a file name stored as a full path inside the work's
     * folder, so work 7 and a.jpg give a path ending in qitu/qt_images/7/a.jpg.
     */
    private void insertonework(int pagenum,Worksdata inwork,int usemodel,String imgsetting,String bigimg)
    {
        OneWorksdata onework=new OneWorksdata();
        onework.bigimg=Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + String.valueOf(inwork.myid) +"/"+ bigimg;
        onework.inWorks=inwork;
        onework.pagenum=pagenum;
        onework.usemodel=usemodel;
        onework.imgseting=imgsetting;
        SqliteHelper sql=new SqliteHelper(this);
        sql.insertonework(onework);
    }
    /**
     * Builds a Jsonzpimg page row holding mask, tietu and background settings and hands it to
     * SqliteHelper.insertonework.
     */
    private void insertjsononework(int zpid,int usemodel,int pagenum,String masksetting,String tietusetting,String back)
    {
        Jsonzpimg onework=new Jsonzpimg();

        onework.zpid=zpid;
        onework.pagenum=pagenum;
        onework.usemodel=usemodel;
        onework.masksetting=masksetting;
        onework.tietusetting=tietusetting;
        onework.back=back;
        SqliteHelper sql=new SqliteHelper(this);
        sql.insertonework(onework);
    }
    /**
     * Total photo slots summed over all templates of the work.
     */
    int countpages=0;

    /**
     * Composes content pages one at a time: each PhotoEditorActivity finish callback stores the
     * page, advances nextpagenum and index and calls this method again, so the chain moves on only
     * as callbacks arrive. isadd true appends photos to an existing work and ends without an
     * ending page; false follows the cover of a new work and finishes with the ending template.
     */
    private void addcontentimg(final List<Modelxml> tps,final int zpid,final  Iterator<String> imageIterator,Boolean isadd)
    {
        if(isadd) {
            // Templates with no masks are passed over by raising index until one with slots is
            // found.
            int usemodelid=(index-1)%(tps.size()-2)+1;
            contentpages=tps.get(usemodelid).Lvjings.size();
            while(contentpages==0)
            {
                index++;
                usemodelid=(index-1)%(tps.size()-2)+1;
                Modelxml towxml =tps.get(usemodelid);
                contentpages=towxml.Lvjings.size();
            }
            // The slots are taken before the check, so a page is composed only if enough photos
            // remain for all of them: 4 photos with 2-slot templates go 4 to 2, 2 to 0, then 0 to
            // -2 stops.
            havepages-=contentpages;
            if(havepages>=0) {
                usemodelid = (index-1)%(tps.size()-2)+1;
                final Modelxml towxml = tps.get(usemodelid);
                PhotoEditorActivity twophoto = new PhotoEditorActivity();
                twophoto.setlistener(new PhotoEditorActivity.onmakefinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting, String bigimg) {
                        sum+=contentpages;
                        // Progress is photos placed over photos selected, held between 10 and 90;
                        // 3 of 10 gives 30.
                        progress=(int)((float)sum/Bimp.drr.size()*100);
                        if(progress<10)
                        {
                            progress=10;
                        }
                        else if(progress>90)
                        {
                            progress=90;
                        }
                        myprod.setProcess(progress);
                        // The template index is computed again from index, which has not moved
                        // since this page was started.
                        int usemodelid = (index-1)%(tps.size()-2)+1;
                        // nextpagenum is written with the page, so page order
                        // in the database follows composition order.
                        insertonework(nextpagenum, newworks,usemodelid, imgsetting, bigimg);
                        nextpagenum++;
                        index++;
                        usemodelid = (index-1)%(tps.size()-2)+1;
                        Modelxml onexml=tps.get(usemodelid);
                        contentpages=onexml.Lvjings.size();
                        addcontentimg(tps, zpid, imageIterator, true);
                    }
                });
                // The same imageIterator is handed to every page call of the chain.
                twophoto.creadpicture(towxml, zpid, nextpagenum, imageIterator);
            }
            else {
                // End of the add path: resets Bimp, reloads the grid and closes the dialog.
                Toast.makeText(WorkAreaActivity.this, "合成完毕！", Toast.LENGTH_SHORT).show();
                Bimp.resetvalue();
                initGridView();
                myprod.dismiss();
            }
        }
        else {
            // On the new-work path empty templates are skipped only once nextpagenum reaches
            // tps.size()-1.
            if(nextpagenum>=tps.size()-1) {
                while(contentpages==0) {
                    index++;
                    int usemodelid = (index-1)%(tps.size()-2)+1;
                    Modelxml twoxml = tps.get(usemodelid);
                    contentpages = twoxml.Lvjings.size();
                }
            }
            // Here the check comes before subtracting: with 6 photos left and 2-slot templates
            // pages are composed at 6, 4 and 2, and at 0 the ending page follows.
            if(havepages>=contentpages) {
                havepages-=contentpages;
                int usemodelid = (index-1)%(tps.size()-2)+1;
                final Modelxml towxml = tps.get(usemodelid);
                PhotoEditorActivity twophoto = new PhotoEditorActivity();
                twophoto.setlistener(new PhotoEditorActivity.onmakefinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting, String bigimg) {
                        sum+=contentpages;
                        // Same progress rule as the add path, held between 7 and 92.
                        progress=(int)((float)sum/Bimp.drr.size()*100);
                        if(progress<7)
                        {
                            progress=7;
                        }
                        else if(progress>92)
                        {
                            progress=92;
                        }
                        myprod.setProcess(progress);
                        int usemodelid = (index-1)%(tps.size()-2)+1;
                        insertonework(nextpagenum, newworks,usemodelid, imgsetting, bigimg);
                        nextpagenum++;
                        index++;
                        usemodelid = (index-1)%(tps.size()-2)+1;
                        Modelxml onexml=tps.get(usemodelid);
                        contentpages=onexml.Lvjings.size();
                        addcontentimg(tps, zpid, imageIterator, false);
                    }
                });
                twophoto.creadpicture(towxml, zpid, nextpagenum, imageIterator);
            }
            else {
                // When fewer photos remain than the next content template needs, the last template
                // is composed as the ending page.
                Modelxml threexml = tps.get(tps.size() - 1);
                PhotoEditorActivity threephoto = new PhotoEditorActivity();
                threephoto.setlistener(new PhotoEditorActivity.onmakefinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting, String bigimg) {
                        myprod.setProcess(98);
                        // The ending page is stored with page number 1888 and template index
                        // tps.size()-1, which initGridView looks for when continuing the
                        // numbering.
                        insertonework(1888, newworks, tps.size()-1, imgsetting, bigimg);
                        Toast.makeText(WorkAreaActivity.this, "合成完毕！", Toast.LENGTH_SHORT).show();
                        Bimp.resetvalue();
                        initGridView();
                        myprod.dismiss();
                    }
                });
                threephoto.creadpicture(threexml, zpid, 1888, imageIterator);
            }
        }

    }



    /**
     * Last percentage sent to the progress dialog.
     */
    int progress = 0;
    /**
     * Posted from onActivityResult after the album returns; it runs on the main thread because the
     * posting Handler was created there.
     */
    Runnable runnable = new Runnable() {

        @Override

        public void run() {

            if(!myprod.isShowing())
            {
                myprod.show();
            }
            myprod.setProcess(0);
            // An existing work gets the selected photos appended as content pages, continuing from
            // the nextpagenum and index set by initGridView.
            if(newworks!=null)
            {
                try {
                    // Photos come from the Bimp.drr values in that map's iteration order.
                    Iterator<String> imageIterator = Bimp.drr.values().iterator();
                    int zpid=newworks.myid;
                    int pagecount=Bimp.drr.size();
                    length=Bimp.drr.size();
                    havepages=pagecount;
                    sum=0;
                    myprod.setProcess(10);
                    // The template is read by the work's usemodel id, since modeldata is null for
                    // a reopened work.
                    final List<Modelxml> tps = readxml(newworks.usemodel);
                    addcontentimg(tps, zpid, imageIterator, true);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            }
            else  {
                // A new work: its row is inserted first so its id names the image folder and every
                // page row.
                try {
                    final Iterator<String> imageIterator = Bimp.drr.values().iterator();
                    length = Bimp.drr.size();

                    SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
                    newworks= new Worksdata();
                    newworks.sharetitle=sharetitle;
                    newworks.sharetext=sharetext;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                    newworks.date = format.format(new Date());
                    newworks.html5num =  modeldata.html5num;
                    // Starts with userid -1; savezp later replaces it with 0 or the user's id.
                    newworks.userid=-1;
                    newworks.usemodel = modeldata.getId();
                    newworks.myid=sql.insertnewworksdata(newworks).intValue();
                    final int zpid=newworks.myid;
                    // Seconds since the epoch when composition started, kept in a static field.
                    t1= (System.currentTimeMillis()/1000);

                    final List<Modelxml> tps = readxml(modeldata.getId());
                    for(int i=0;i<tps.size();i++)
                    {
                        Modelxml onexml=tps.get(i);
                        // Templates without a Masks element have an empty Lvjings and add nothing to
                        // the counts.
                        if(onexml.Lvjings!=null) {
                            countpages += onexml.Lvjings.size();
                            if(i==0)
                            {
                                firstpages=onexml.Lvjings.size();
                            }
                            // contentpages starts as the slot count of template 1, the first
                            // content template.
                            if(i==1)
                            {
                                contentpages=onexml.Lvjings.size();
                            }
                            if(i==tps.size()-1)
                            {
                                lastpages=onexml.Lvjings.size();
                            }
                        }
                    }


                    final Modelxml onexml = tps.get(0);
                    PhotoEditorActivity onephoto = new PhotoEditorActivity();
                    // Both counters start at 1 so the first content page gets page number 1 and
                    // template 1; the cover is stored as page 0.
                    nextpagenum = 1;
                    index=nextpagenum;
                    onephoto.setlistener(new PhotoEditorActivity.onmakefinishListener() {
                        @Override
                        public void onmakefinish(String imgsetting, String bigimg) {
                            int pagecount = Bimp.drr.size();
                            // After the cover, the photos left for content pages exclude both the
                            // cover and ending slots: 10 photos with 1 cover slot and 2 ending
                            // slots leave 7.
                            havepages = pagecount - firstpages-lastpages;
                            sum=firstpages;
                            // Cover progress is held between 51 and 57, so 1 of 10 photos, which
                            // gives 10, shows 51.
                            progress = (int) ((float)sum / pagecount * 100);
                            if (progress > 57) {
                                progress = 57;
                            } else if (progress < 51) {
                                progress = 51;
                            }
                            myprod.setProcess(progress);
                            // Cover row: page 0, template 0; its image also becomes coverimg.
                            insertonework(0, newworks, 0, imgsetting, bigimg);
                            coverimg = bigimg;
                            addcontentimg(tps, zpid, imageIterator, false);
                        }
                    });
                    onephoto.creadpicture(onexml, zpid, 0, imageIterator);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }

            }
        }

    };
    public static double t1;

    @Override
    protected void onResume() {
        super.onResume();
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        // Any Bimp.gotopage other than -1, such as the 1 set by the save button, closes this
        // screen when it comes back to the front.
        if(Bimp.gotopage!=-1)
        {
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // RESULT_OK is the album's result and starts composition. 1 comes from SelectMusic and carries
        // the music id and URL. The request code is ignored because both screens are started with
        // 0.
        switch (resultCode) {
            case RESULT_OK:
                // A fresh dialog is shown and the runnable is posted 100 ms later through a
                // handler on this thread.
                myprod = new Customprocessdialog(this, 165, 122, "合成中");
                myprod.show();

                Handler handler = new Handler();

                handler.postDelayed(runnable, 100);

                break;
            case 1:
                // The music id defaults to 0 when absent, which chackmusicbutton shows as no
                // music.
                newworks.musicid=data.getIntExtra("mid",0);
                newworks.musicUrl=data.getStringExtra("url");
                chackmusicbutton();
                break;

            default:
                break;
        }
    }

    /**
     * Shows the zz_music_2 icon when the work has a music id above 0 and zz_music_1 otherwise.
     */
    private void chackmusicbutton() {
        if(newworks.musicid>0) {
            Bitmap musicimg1 = BitmapFactory.decodeResource(getResources(), R.drawable.zz_music_2);
            musicbutton.setImageBitmap(musicimg1);
        }
        else {
            Bitmap musicimg1 = BitmapFactory.decodeResource(getResources(), R.drawable.zz_music_1);
            musicbutton.setImageBitmap(musicimg1);
        }
    }

    /**
     * Parses the given model's Template.xml into one Modelxml per element child of the root, in
     * document order; callers treat the first as the cover and the last as the ending. The stream
     * is closed whether or not parsing succeeds.
     */
    private List readxml(int mymodelid) throws IOException,
            SAXException, ParserConfigurationException {


        String sdkpath=Environment.getExternalStorageDirectory().getPath();
        String path=sdkpath+"/qitu/Models/"+String.valueOf(mymodelid)+"/Template.xml";
        // 创建一个解析xml的工厂对象
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // 解析xml
        DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
        FileInputStream fin = new FileInputStream(path);
        Document doc;
        try {
            doc = dbBuilder.parse(fin);
        } finally {
            fin.close();
        }
        Element rootElement = doc.getDocumentElement();
        NodeList items = rootElement.getChildNodes();

        List<Modelxml> templatexmls=new ArrayList<Modelxml>();
        for (int i = 0; i < items.getLength(); i++) {
            Node subNode = items.item(i);
            // Text and comment nodes between templates are ignored, so only elements count toward
            // template indexes.
            if (subNode.getNodeType() == Node.ELEMENT_NODE) {
                Element onetemplatexml=(Element)items.item(i);
                Modelxml onetemplate=new Modelxml();
                onetemplate.myid=mymodelid;
                // a template without a Masks element takes no photos
                onetemplate.Lvjings=new ArrayList<Lvjing>();

                NodeList nodeitems=onetemplatexml.getChildNodes();
                for(int y=0;y<nodeitems.getLength();y++)
                {
                    if (nodeitems.item(y).getNodeType()==Node.ELEMENT_NODE) {
                        Element childElement=(Element)nodeitems.item(y);
                        //添加背景
                        if(childElement.getNodeName().equals("Background"))
                        {
                            onetemplate.Backgroundimage=childElement.getAttribute("path");
                        }
                        //添加滤境
                        if(childElement.getNodeName().equals("Masks"))
                        {
                            // getElementsByTagName matches Mask elements at any depth under Masks.
                            NodeList masks = childElement.getElementsByTagName("Mask");
                            List<Lvjing> lvjing=new ArrayList<Lvjing>();
                            for(int z=0;z<masks.getLength();z++)
                            {
                                if (masks.item(z).getNodeType()==Node.ELEMENT_NODE) {
                                    Element mask=(Element)masks.item(z);
                                    Lvjing onlj=new Lvjing();
                                    onlj.background=mask.getAttribute("path");
                                    // The element's first child holds the position as x,y text, so
                                    // 120,45 becomes Point(120, 45).
                                    String point=mask.getFirstChild().getNodeValue();
                                    String [] chaifen=point.split(",");
                                    onlj.position=new Point(Integer.parseInt(chaifen[0]),Integer.parseInt(chaifen[1]));
                                    lvjing.add(onlj);
                                }
                            }
                            onetemplate.Lvjings=lvjing;
                        }
                        //添加贴图
                        if(childElement.getNodeName().equals("Maps"))
                        {
                            NodeList maps = childElement.getElementsByTagName("Map");
                            List<Mmap> mmaps=new ArrayList<Mmap>();
                            for(int z=0;z<maps.getLength();z++)
                            {
                                if (maps.item(z).getNodeType()==Node.ELEMENT_NODE) {
                                    Element map=(Element)maps.item(z);
                                    Mmap onlj=new Mmap();
                                    onlj.background=map.getAttribute("path");
                                    String point=map.getFirstChild().getNodeValue();
                                    String [] chaifen=point.split(",");
                                    onlj.position=new Point(Integer.parseInt(chaifen[0]),Integer.parseInt(chaifen[1]));
                                    mmaps.add(onlj);
                                }
                            }
                            onetemplate.Mmaps=mmaps;
                        }
                        //添加文字
                        if(childElement.getNodeName().equals("Texts"))
                        {
                            NodeList maps = childElement.getElementsByTagName("Text");
                            List<Mtext> texts=new ArrayList<Mtext>();
                            for(int z=0;z<maps.getLength();z++)
                            {
                                if (maps.item(z).getNodeType()==Node.ELEMENT_NODE) {
                                    Element map=(Element)maps.item(z);
                                    Mtext onlj=new Mtext();
                                    onlj.mytext=map.getAttribute("str");
                                    onlj.Moveablce=map.getAttribute("Moveable").equals("true")?true:false;
                                    onlj.Typeface=Integer.parseInt(map.getAttribute("Typeface"));
                                    // Size is scaled by 72/96 in integer arithmetic: 24 becomes 18
                                    // and 20 becomes 15.
                                    onlj.Msize=Integer.parseInt(map.getAttribute("size"))*72/96;
                                    // Six-character hex values get a # prefix, so ff0000 is red;
                                    // any other length falls back to white.
                                    if(map.getAttribute("color").length()==6)onlj.Mcolor= Color.parseColor("#"+map.getAttribute("color"));
                                    else onlj.Mcolor= Color.parseColor("#ffffff");
                                    onlj.bold=map.getAttribute("bold").equals("true")?true:false;
                                    onlj.shadow=map.getAttribute("shadow").equals("true")?true:false;
                                    String point=map.getFirstChild().getNodeValue();
                                    String [] chaifen=point.split(",");
                                    onlj.position=new Point(Integer.parseInt(chaifen[0]),Integer.parseInt(chaifen[1]));
                                    texts.add(onlj);
                                }
                            }
                            onetemplate.Mtexts=texts;
                        }
                    }

                }
                templatexmls.add(onetemplate);
            }
        }

        return templatexmls;
    }
    /**
     * Reads the given model's Default.json into one ModelsData per array entry, then writes the
     * parsed JSON to json.txt in the current work's image folder.
     */
    private List<ModelsData> readJsonObejct(int mymodelid){

        List<ModelsData> modelsDataList = new ArrayList<ModelsData>();
        String sdkpath=Environment.getExternalStorageDirectory().getPath();
        String path=sdkpath+"/qitu/Models/"+String.valueOf(mymodelid)+"/Default.json";
        String jsonStr = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            int length = fis.available();
            byte [] buffer = new byte[length];
            fis.read(buffer);
            // The file holds a bare array, so it is wrapped as the Models field of an object
            // before parsing.
            jsonStr = "{\"Models\":"+EncodingUtils.getString(buffer, "UTF-8")+"}";
            Json=jsonStr;
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("Models");
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject js1 = jsonArray.getJSONObject(i);
                ModelsData modelsData = new ModelsData();
                modelsData.myId = mymodelid;
                modelsData.id = js1.getInt("id");

                JSONArray ja = js1.getJSONArray("clips");
                List<Clips> clipsList = new ArrayList<Clips>();
                int maskSum = 0; //滤镜 模板
                int textSize = 0; //文字

                // Bubble sort by wr_z ascending, swapping entries in place with put; z values 3,
                // 1, 2 end as 1, 2, 3, so clips become objects from lowest z to highest.
                for (int j = 0; j < ja.length(); j++) { //将json中的数据先按照z序排序，然后对象化
                    for (int k = 0; k < ja.length() - j - 1; k++) {
                        JSONObject js2 = ja.getJSONObject(k);
                        JSONObject jss = ja.getJSONObject(k + 1);
                        if (js2.getInt("wr_z") > jss.getInt("wr_z")) {
                            ja.put(k, jss);
                            ja.put(k + 1, js2);
                        }
                    }
                }

                for (int j = 0; j < ja.length(); j++) {
                    JSONObject js2 = ja.getJSONObject(j);
                    Clips clips = new Clips();

                    clips.type = js2.getInt("type");
                    clips.wr_effect = js2.getString("wr_effect");
                    clips.wr_opacity= js2.getInt("wr_opacity");
                    clips.wr_speed =js2.getDouble("wr_speed");
                    clips.wr_delay = js2.getDouble("wr_delay");
                    clips.wr_x = js2.getInt("wr_x");
                    clips.wr_y = js2.getInt("wr_y");
                    clips.wr_background = js2.getString("wr_background");
                    clips.wr_z = js2.getInt("wr_z");

                    clips.$$hashKey = js2.getString("$$hashKey");

                    // wr_link is optional and becomes empty when missing.
                    try {
                        clips.wr_link = js2.getString("wr_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        clips.wr_link = "";
                    }


                    // Any type other than 1 is read as a text clip with font fields and a point
                    // from wr_x and wr_y; type 1 is read as an image clip.
                    if (clips.type !=1){ //文字
                        clips.wr_text = js2.getString("wr_text");
                        clips.wr_textColor = js2.getString("wr_textcolor");
                        clips.wr_ftsize = js2.getInt("wr_ftsize");
                        clips.wr_lineheight = js2.getDouble("wr_lineheight");
                        clips.wr_font = js2.getInt("wr_font");
                        clips.point = new Point(clips.wr_x,clips.wr_y);
                        textSize++;
                        clipsList.add(clips);
                    } else {
                        clips.wr_width = js2.getInt("wr_width");
                        clips.wr_height = js2.getInt("wr_height");
                        clips.wr_img = js2.getString("wr_img");
                        clips.$$hashKey = js2.getString("$$hashKey");
                        try {
                            // wr_ismask defaults to false, and only true masks count toward
                            // maskSize.
                            clips.wr_ismask = js2.getBoolean("wr_ismask");
                        } catch (JSONException e) {
                            clips.wr_ismask = false;
                        }
                        if(clips.wr_ismask) maskSum++;
                        clipsList.add(clips);
                    }
                }
                modelsData.clips = clipsList;
                modelsData.maskSize = maskSum;
                modelsData.textSize = textSize;

                JSONArray bcJ = js1.getJSONArray("mybackground");
                // Only the first mybackground entry is read.
                JSONObject js3 = bcJ.getJSONObject(0);
                MyBackground myBackground = new MyBackground();
                myBackground.wr_opacity = js3.getString("wr_opacity");
                JSONObject activeJ = js3.getJSONObject("wr_active");
                Active active = new Active();
                active.name = activeJ.getString("name");
                active.shade = activeJ.getString("shade");
                active.$$hashKey = activeJ.getString("$$hashKey");
                myBackground.actives = active;
                myBackground.wr_img = js3.getString("wr_img");
                try {
                    myBackground.webPage = js3.getString("wr_webpage");
                } catch (JSONException e) {
                    myBackground.webPage = "";
                }
                String colorStr = "#ffffff";
                try {
                    colorStr = js3.getString("wr_color");
                } catch (JSONException e) {
                    // 没有颜色时使用默认白色
                }
                // Accepts "rgb(r,g,b)" or any form Color.parseColor takes. For example,
                // "rgb(255,0,0)" or "rgb(255, 0, 0)" gives red, and a missing wr_color means white.
                if (colorStr.contains("rgb")){
                    colorStr = colorStr.substring(colorStr.indexOf("(") + 1, colorStr.lastIndexOf(")")).trim();
                    String[] strs = colorStr.split("\\s*,\\s*");
                    myBackground.wr_color = Color.rgb(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2]));
                } else {
                    myBackground.wr_color = Color.parseColor(colorStr);
                }

                modelsData.myBackgrounds = myBackground;
                modelsData.$$hashKey = js1.getString("$$hashKey");

                modelsDataList.add(modelsData);

            }
            // The save path uses newworks.myid; a NullPointerException here or during parsing
            // makes the method return null, while a JSONException is logged and the models parsed
            // so far are returned.
            String path1= Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + newworks.myid +"/json.txt";
            FileDoHelper.saveFile(jsonObject.toString(),path1);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
            return null;
        }
        return modelsDataList;
    }
}
