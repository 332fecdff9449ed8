/*
 * Builds and edits a multi-page work from a template read from Default.json in the template's
 * folder on external storage, and lets the user reorder, delete, preview and share its pages.
 * onCreate either loads a saved work named by the "zp" extra and fills the drag grid, or opens the
 * album picker for a new work. When the album returns RESULT_OK, a delayed runnable composes pages
 * through chained JsonPhotoEditorActivity listeners: a cover at page 0, content pages from 1, and
 * for a new work whose template price is 0, a tail page numbered 1888. Each finished page writes
 * two database rows and then starts the next page from its own callback, so index, nextpagenum,
 * contentpages, havepages and sum carry the state from page to page. Content pages cycle through
 * the models between the first and the last, and static Bimp fields carry chosen images, limits
 * and share data between screens.
 */
package com.dravitec.qitupp.qitu.app.production;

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
import android.view.KeyEvent;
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
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.data.ModelsData;
import com.dravitec.qitupp.qitu.data.MyBackground;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.MySharedPreference;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;
import com.dravitec.qitupp.qitu.tool.view.DragGridView;
import com.dravitec.qitupp.qitu.tool.view.UploadShareprocessdialog;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWorkAreaActivity extends ActBase {
    /**
     * The work being edited. It stays null until onCreate loads a saved work or the runnable
     * inserts a new one, so most buttons test it before doing anything.
     */
    private Worksdata newworks;
    private DragGridView gridView;
    /**
     * The adapter and the works list share the same page rows; initGridView reloads the list from
     * the database and either hands it to a new adapter or swaps it into the existing one.
     */
    LeafleGridAdapter adapter;
    List<OneWorksdata> works;
    private String sharetitle, sharetext;
    private ImageButton musicbutton;
    private LinearLayout rootLayout;
    /**
     * Template handed in through the intent; it is set only in the new-work branch of onCreate,
     * and readers such as the price check run only on that path.
     */
    public Modeldata modeldata;
    /**
     * Template id from the "usemodel" extra or from modeldata, passed to startCountService when
     * sharing.
     */
    private int useModel;
    /**
     * Progress dialog shared by all composing steps; onActivityResult creates a fresh one, and
     * initGridView creates one only if none exists.
     */
    private Customprocessdialog myprod;

    /**
     * This is a running counter, not a list position: every use maps it through (index - 1) %
     * (models - 2) + 1 onto a content model.
     */
    private int index;//加载第几个模板
    /**
     * Value of the "iurl" extra, written into the work on every save.
     */
    private String myUrl;
    private int picNum;
    /**
     * Image ids kept in the same order as works; changeJson swaps both lists together so row i of
     * each still belongs to the same page.
     */
    List<Integer> imgIdList;
    /**
     * 1 when MySharedPreference.getType for the template is positive, otherwise 0; handed to the
     * grid adapter and to the upload dialogs.
     */
    private int type;
    /**
     * Cover image of the work: the first page's bigimg after a grid load, or the cover composer's
     * bigimg right after a new cover is made; saved into the work and sent to the share screen.
     */
    private String coverimg;

    public final String TAG = "JsonWorkAreaActivity";
    /**
     * Last wrapped JSON text read by readJsonObejct.
     */
    private String Json = "";

    /**
     * Number of chosen images, taken once at construction and again when composing starts.
     */
    private int length = Bimp.drr.size();
    /**
     * Page number the next content page will get; composing and initGridView move it forward.
     */
    private int nextpagenum;

    /**
     * Parsed template models in file order; position 0 is the cover and the last position is the
     * tail, with content models in between.
     */
    private List<Integer> usemodelList= new ArrayList<Integer>();
    private List<ModelsData> modelList= new ArrayList<ModelsData>();

    /**
     * Both are filled by the getusermessage response and are empty strings until it arrives; the
     * upload dialogs receive whatever value they hold when opened.
     */
    String weburl="";
    String hotphone="";

    /**
     * Seconds since the epoch at the moment a new work starts composing.
     */
    public static double t1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workarea);
        // JELLY_BEAN_MR2 is API 18, so only API 19 and later pad the root layout by stagebar at
        // the top and paint it white.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        // Sends the request without waiting; weburl and hotphone are set when the callback
        // arrives.
        getusermessage();
        LinearLayout backbutton = (LinearLayout) findViewById(R.id.linearLayout5);
        backbutton.setOnClickListener(new View.OnClickListener() {
            //保存之后再返回
            @Override
            public void onClick(View v) {
                // Saving first stores the cover, user id and iurl in the work row, so they are
                // kept after the screen closes.
                savezp();
                finish();
            }
        });

        ImageButton sharebutton = (ImageButton) findViewById(R.id.imageButton2);
        sharebutton.setOnClickListener(new View.OnClickListener() {
            //分享合成的作品
            @Override
            public void onClick(View view) {
                startCountService(useModel, 3);
                if (newworks != null) {
                    // The Bimp share fields are cleared and refilled from this work before another
                    // screen reads them.
                    Bimp.resetvalue();
                    SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity.this);
                    sql.getoneworks(getBaseContext(), newworks.myid);
                    Bimp.modelid=newworks.html5num;
                    Bimp.sharetitle=newworks.sharetitle;
                    Bimp.sharetext=newworks.sharetext;
                    Bimp.musicid = newworks.musicid;
                    // A non-empty shareurl means the current pages are already uploaded; each edit
                    // in this screen clears it, so a changed work is uploaded again before
                    // sharing.
                    if (newworks.shareurl != null && newworks.shareurl.length() > 0) {
                        Intent intent = new Intent(JsonWorkAreaActivity.this,
                                ShareImageActivity.class);
                        // "url" carries the upload id as text, not a web address.
                        intent.putExtra("url", Integer.toString(newworks.uploadimagesid));
                        intent.putExtra("imagename", coverimg);
                        intent.putExtra("sharetitle", newworks.sharetitle);
                        intent.putExtra("sharetext", newworks.sharetext);
                        intent.putExtra("worksid", newworks.myid);
                        intent.putExtra("uploadimagesid", newworks.uploadimagesid);
                        intent.putExtra("isJson", true);
                        intent.putExtra("iurl", newworks.iurl);
                        startActivity(intent);
                        Bimp.resetvalue();
                    } else {
                        // 显示上传提示框
                        final UploadShareprocessdialog myprod = new UploadShareprocessdialog(JsonWorkAreaActivity.this, true, type);
                        // The dialog receives the music URL, the site link and the hotline; the
                        // two ids are set only when positive, so 0 leaves them unset here.
                        myprod.musicUrl=newworks.musicUrl;
                        myprod.weburl = weburl;
                        myprod.hotline = hotphone;
                        if (newworks.uploadimagesid > 0) {
                            myprod.zpid = newworks.uploadimagesid;
                        }
                        if (newworks.myid > 0) {
                            myprod.myZpid = newworks.myid;
                        }
                        myprod.setlistener(new UploadShareprocessdialog.onuploadfinishListener() {
                            @Override
                            public void onuploadfinish(int id) {
                                // id is the upload id; shareurl becomes the qituweburl resource
                                // plus "/h/" plus id, for example id 42 gives ".../h/42", and
                                // savezp stores both before the share screen opens.
                                myprod.dismiss();

                                Intent intent = new Intent(
                                        JsonWorkAreaActivity.this,
                                        ShareImageActivity.class);
                                intent.putExtra("url", Integer.toString(id));
                                String shareurl = getString(R.string.qituweburl) + "/h/" + Integer.toString(id);
                                newworks.uploadimagesid = id;
                                newworks.shareurl = shareurl;
                                savezp();
                                intent.putExtra("imagename", coverimg);
                                intent.putExtra("sharetitle", newworks.sharetitle);
                                intent.putExtra("sharetext", newworks.sharetext);
                                intent.putExtra("worksid", newworks.myid);
                                intent.putExtra("uploadimagesid",newworks.uploadimagesid);
                                intent.putExtra("isJson", true);
                                intent.putExtra("iurl", newworks.iurl);
                                Bimp.resetvalue();
                                startActivity(intent);
                            }
                        });
                        myprod.show();
                    }
                } else {
                    Toast.makeText(JsonWorkAreaActivity.this, "请先添加图片",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView preview = (TextView) findViewById(R.id.textView21);
        preview.setOnClickListener(new View.OnClickListener() {
            // 浏览器预览
            @Override
            public void onClick(View view) {
                // Same path as sharing, but an uploaded work opens its shareurl in the in-app
                // browser instead of the share screen.
                if (newworks != null) {
                    Bimp.resetvalue();
                    SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity.this);
                    sql.getoneworks(getBaseContext(), newworks.myid);
                    Bimp.modelid=newworks.html5num;
                    Bimp.sharetitle=newworks.sharetitle;
                    Bimp.sharetext=newworks.sharetext;
                    Bimp.musicid = newworks.musicid;
                    if (newworks.shareurl != null && newworks.shareurl.length() > 0) {
                        Intent intent = new Intent(JsonWorkAreaActivity.this, qtwebbrowser.class);
                        intent.putExtra("web_url", newworks.shareurl);
                        intent.putExtra("title", "企图预览");
                        startActivity(intent);
                        Bimp.resetvalue();
                    } else {
                        final UploadShareprocessdialog myprod = new UploadShareprocessdialog(
                                JsonWorkAreaActivity.this, true, type);
                        myprod.musicUrl=newworks.musicUrl;
                        myprod.hotline = hotphone;
                        myprod.weburl = weburl;
                        if (newworks.uploadimagesid > 0) {
                            myprod.zpid = newworks.uploadimagesid;
                        }
                        if (newworks.myid > 0) {
                            myprod.myZpid = newworks.myid;
                        }
                        myprod.setlistener(new UploadShareprocessdialog.onuploadfinishListener() {
                            @Override
                            public void onuploadfinish(int id) {
                                // The dialog shows 100% just before it closes, then the new link
                                // is saved and opened.
                                myprod.process.setText("100%");
                                myprod.dismiss();
                                Intent intent = new Intent(
                                        JsonWorkAreaActivity.this,
                                        qtwebbrowser.class);
                                String shareurl = getString(R.string.qituweburl) + "/h/" + Integer.toString(id);
                                newworks.shareurl = shareurl;
                                newworks.uploadimagesid = id;
                                savezp();
                                intent.putExtra("web_url", shareurl);
                                intent.putExtra("title", "企图预览");
                                Bimp.resetvalue();
                                startActivity(intent);
                            }
                        });
                        myprod.show();
                    }
                } else {
                    Toast.makeText(JsonWorkAreaActivity.this, "请先添加图片",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton savebutton = (ImageButton) findViewById(R.id.imageButton);
        savebutton.setOnClickListener(new View.OnClickListener() {
            //保存并返回
            @Override
            public void onClick(View view) {
                savezp();
                // onResume finishes this screen whenever gotopage is not -1, and setting it here
                // is a signal that other screens can also read.
                Bimp.gotopage = 1;
                finish();
            }
        });
        ImageButton editbutton = (ImageButton) findViewById(R.id.imageButton4);
        editbutton.setOnClickListener(new View.OnClickListener() {
            //修改作品界面，显示删除等按钮，可以改变作品排列顺序
            @Override
            public void onClick(View view) {
                if (newworks != null) {
                    adapter.showxx();
                } else {
                    Toast.makeText(JsonWorkAreaActivity.this, "请先添加图片",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageButton addimagebutton = (ImageButton) findViewById(R.id.imageButton3);
        addimagebutton.setOnClickListener(new View.OnClickListener() {
            //添加新的图片，进入照片选择界面，选择要添加图片的张数
            @Override
            public void onClick(View view) {
                if (newworks != null) {
                    // Clearing shareurl makes the next share or preview upload the pages again,
                    // because they are about to change.
                    newworks.shareurl = "";
                    Intent inw = new Intent(JsonWorkAreaActivity.this, AlbumActivity.class);
                    // With no models loaded, nothing is adjusted. Once nextpagenum has passed the
                    // content models, the counter skips models without masks, so the album asks for a
                    // count that fits one content page.
                    if(modelList==null||modelList.size()==0){
                    }else if(nextpagenum>=modelList.size()-1) {
                        while (contentpages == 0) {
                            index++;
                            int usemodelid = (index - 1) % (modelList.size() - 2) + 1;
                            ModelsData towxml = modelList.get(usemodelid);
                            contentpages = towxml.maskSize;
                        }
                    }
                    // Minimum and maximum are equal, so the album asks for exactly as many images
                    // as the next content model has masks; with contentpages 3 the user picks
                    // exactly 3.
                    Bimp.minnum=contentpages;
                    Bimp.maxnum=contentpages;
                    startActivityForResult(inw, 0);
                } else {
                    Intent inw = new Intent(JsonWorkAreaActivity.this, AlbumActivity.class);
                    // Before a work exists, the album needs at least the template's mimages images
                    // and allows up to 15.
                    Bimp.minnum=modeldata.mimages;
                    Bimp.maxnum=15;
                    startActivityForResult(inw, 0);
                }
            }
        });

        musicbutton = (ImageButton) findViewById(R.id.imageButton5);
        musicbutton.setOnClickListener(new View.OnClickListener() {
            //点击进入音乐界面
            @Override
            public void onClick(View view) {
                if (newworks != null) {
                    // Changing the music also makes the next share upload again.
                    newworks.shareurl = "";
                    Intent intent = new Intent(JsonWorkAreaActivity.this,
                            SelectMusic.class);
                    // The current music id is sent so that screen can mark it; the result comes
                    // back with code 1 and is handled in onActivityResult.
                    intent.putExtra("mid", newworks.musicid);
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(JsonWorkAreaActivity.this, "请先添加图片",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // A positive "zp" opens that saved work; 0 starts a new work from the template in
        // "modeldata".
        int zpid = getIntent().getIntExtra("zp", 0);
        int usemodel = getIntent().getIntExtra("usemodel", 0);
        myUrl = getIntent().getStringExtra("iurl");
        if (zpid > 0) {
            useModel = usemodel;
            SqliteHelper sql = new SqliteHelper(this);
            // Loads the work row, then the image map for that work, then sets the music icon from
            // the loaded musicid.
            newworks = sql.getworksfromzpid(zpid);
            sql.getImgFromZpid(zpid);
            chackmusicbutton();

            // Models are read by the work's own template id and kept in modelList, which the
            // add-image button and initGridView use to pick the next content model.
            List<ModelsData> modelsDataList=readJsonObejct(newworks.usemodel);
            modelList =modelsDataList;
            if (modelsDataList == null) {
                Toast.makeText(this, "模板读取失败", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            for (int i=0;i<modelsDataList.size();i++){
                ModelsData modelsData = modelsDataList.get(i);
                countpages = modelsData.maskSize;
                // Position 0 is the cover model and the last position is the tail model; the
                // content page's mask count is set once the grid gives the next model.
                if (i ==0){
                    firstpages =modelsData.maskSize;
                }
                if (i == modelsDataList.size()-1){
                    lastpages =modelsData.maskSize;
                }
            }

            // type becomes 1 when the stored setting for this template is positive, otherwise 0.
            if (MySharedPreference.getType(getBaseContext(), usemodel) > 0) {
                type = 1;
            } else {
                type = 0;
            }
            initGridView(type);
        } else {
            // New work: nothing is saved yet; the share texts are kept and the album opens, and
            // composing waits for the album's result.
            modeldata = (Modeldata) getIntent().getSerializableExtra(
                    "modeldata");
            useModel = modeldata.getId();
            if (MySharedPreference.getType(getBaseContext(), modeldata.getId()) > 0) {
                type = 1;
            } else {
                type = 0;
            }
            sharetitle = (String) getIntent().getSerializableExtra("stitle");
            sharetext = (String) getIntent().getSerializableExtra("stext");
            Intent inw = new Intent(this, AlbumActivity.class);
            Bimp.minnum=modeldata.mimages;
            Bimp.maxnum=15;
            startActivityForResult(inw, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//如果是返回键，则保存作品
            savezp();
        }
        // After saving, the default handling runs, which for back closes the screen.
        return super.onKeyDown(keyCode, event);
    }

    private void getusermessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Without a logged-in user the request is not sent, so weburl and hotphone stay empty.
            if(Bimp.userdata==null){return;}
            jsonObject.put("id", Bimp.userdata.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "getusermessage.php";
        // The reply arrives later through the handler; a failure only shows a toast and leaves
        // both values empty.
        QT_RestClient.request4Json(this, url,jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {

                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(JsonWorkAreaActivity.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {

                super.onSuccess(statusCode, headers, response);
                if (response.toString() != null) {
                    try {
                        // getString throws when a key is missing; the catch leaves any value not
                        // yet assigned unchanged.
                        weburl = response.getString("weburl");
                        hotphone = response.getString("hotphone");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("response", response.toString());
                } else {
                    Log.i("response", "请求错误");
                }
            }
        });
    }
    /**
     * Stores str in the private "zp.xml" preferences under the key "zp" plus the work id; commit
     * writes the change before returning.
     */
    private void setshare(int zpid, String str) {
        SharedPreferences shared;
        shared = getSharedPreferences("zp.xml", MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putString("zp" + zpid, str);
        e.commit();
    }

    /**
     * Reads the value stored by setshare for this work, or "" when nothing was stored.
     */
    private String getshare(int zpid) {
        SharedPreferences shared;
        shared = getSharedPreferences("zp.xml", MODE_PRIVATE);
        return shared.getString("zp" + zpid, "");
    }

    /**
     * Sum of the mask counts of the models; in onCreate's loop it is overwritten and ends as the
     * last model's count.
     */
    int countpages = 0;
    int firstpages = 0;
    /**
     * Mask count of the model the next content page uses, which is also the number of images that
     * page takes.
     */
    int contentpages = 0;
    int lastpages = 0;
    /**
     * Images not yet given to a page; composing subtracts each page's mask count from it.
     */
    int havepages = 0;
    /**
     * Images used so far, divided by the total to get the progress percentage.
     */
    int sum = 0;
    int progress = 0;
    /**
     * Lists the files in this work's image folder; File.listFiles returns null when that path is
     * not a folder.
     */
    private File[] getClips(int myId) {
        File path = new File(Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" +myId);
        return path.listFiles();
    }
    /**
     * Rebuilds the grid from the database and derives nextpagenum, index and contentpages, so the
     * next added page continues the numbering and the model cycle.
     */
    private void initGridView(int type) {
        SqliteHelper sql = new SqliteHelper(this);
        if (works != null)
            works.clear();
        works = sql.getoneworks(getBaseContext(), newworks.myid);

        // 封面图片
        if (works.size() != 0) {
            // The last row is taken as the highest page number, which relies on getoneworks
            // returning pages in page order.
            int lastPageNum = works.get(works.size() - 1).pagenum;
            coverimg = works.get(0).bigimg;
            // 1888 is the page number composing gives the tail page; for pages 0, 1, 2 and 1888
            // the next page becomes 3 and the counter follows page 2's model.
            if (lastPageNum == 1888) {
                // 最后一页是尾页时，从倒数第二页继续编号
                nextpagenum = works.get(works.size() - 2).pagenum + 1;
                // usemodel stores the model position, so adding 1 moves on to the next model; with
                // 5 models, a last page on model 3 gives index 4, and (4 - 1) % 3 + 1 wraps to
                // model 1.
                index = works.get(works.size() - 2).usemodel + 1;
            } else {
                nextpagenum = works.get(works.size() - 1).pagenum + 1;
                index = works.get(works.size() - 1).usemodel + 1;
            }
            // 加页 asks for the masks of the model the next page uses, as the composing code picks it
            contentpages = modelList.get((index - 1) % (modelList.size() - 2) + 1).maskSize;
        }

        if (myprod == null) {
            myprod = new Customprocessdialog(this, 165,
                    122, "合成中");
        }
        myprod.setProcess(100);

        // The image ids are reloaded on each call so they match the freshly read works list.
        imgIdList = sql.getimgIdfromzpid(newworks.myid);
        // The first call creates the adapter and both listeners; later calls only swap the data
        // list and refresh.
        if (gridView == null) {
            gridView = (DragGridView)findViewById(R.id.zpgridView);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 设置点击gridview的item时背景透明
            // mHandler lets the adapter ask this screen to open the page editor (what 1) or to
            // update the dialog's progress (what 2).
            adapter = new LeafleGridAdapter(this, works, type, mHandler);
            gridView.setAdapter(adapter);
            adapter.setlistener(new LeafleGridAdapter.onpressxxListener() {
                @Override
                public void onpressxx(int imageid, int pagenum, int usemodel) {
                    newworks.shareurl = "";
                    SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity.this);
                    sql.deleteonework(imageid);
                    sql.updatepagenum(pagenum, newworks.myid, works.size());
                    Set<String> set = Bimp.drr3.keySet();
                    Iterator<String> itx = set.iterator();
                    while (itx.hasNext()) {
                        String ss = itx.next();
                        // Files recorded in Bimp.drr3 under "mask<page>-<slot>" keys of this
                        // page are deleted along with the page.
                        if (ss.startsWith("mask" + pagenum + "-")) {
                            File file = new File(Bimp.drr3.get(ss));
                            file.delete();
                        }
                    }
                    sql.deletezpimg(newworks.myid, pagenum);
                    sql.updatezpimgpagenum(pagenum, newworks.myid,
                            works.size());
                    sql.getImgFromZpid(newworks.myid);
                    initGridView(type);
                }

            });
            gridView.setOnChangeListener(new DragGridView.OnChanageListener() {

                @Override
                public void onChange(int from, int to) {
                    // Positions outside the list, for example a drop past the last page, are
                    // ignored.
                    if (from <= works.size() - 1&&to <= works.size() - 1&&from>=0&&to>=0){
                        changeJson(from,to);
                        // read again, so each page carries the number the new order gave it
                        initGridView(type);
                        newworks.shareurl = "";
                    }
                }

            });
        } else {
            adapter.dataList = works;
            adapter.notifyDataSetChanged();
        }
    }

    // 拖动切换图片
    private void changeJson(int from, int to) {
        // Moves the dragged page by adjacent swaps; from 1 to 3, swaps (1,2) and (2,3) bring the
        // page to 3 and shift pages 2 and 3 down by one.
        OneWorksdata temp = works.get(from); // 获取拖动对象
        int tempId = imgIdList.get(from);
        // 正向拖动
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(works, i, i + 1); // 直接交换list列表中的两个对象
                Collections.swap(imgIdList, i, i + 1);
            }
            // 反向拖动
        } else if (from > to) {
            for (int i = from; i > to; i--) {
                Collections.swap(works, i, i - 1);
                Collections.swap(imgIdList, i, i - 1);
            }
        }
        // The swaps have already brought the dragged page to position to; these writes store it
        // and its image id there.
        works.set(to, temp);
        imgIdList.set(to, tempId);
        SqliteHelper sql = new SqliteHelper(this);
        // The new order is written for both the page rows and the image rows, and then the image
        // map is reloaded.
        sql.updateworksindex(works);
        sql.updatezppagenum(imgIdList);
        // the mask files' keys follow the new page numbers
        sql.getImgFromZpid(newworks.myid);
    }

    /**
     * The first argument is the destination and the second the source; the copy runs in 5 KB
     * chunks, and errors are only printed, never thrown.
     */
    private void copyFile(File proF, File modF) {

        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(
                    modF));
            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(
                    proF));
            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭流
            try {
                if (inBuff != null)
                    inBuff.close();
                if (outBuff != null)
                    outBuff.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Copies the template's top-level files into the work's own folder, creating the folder first;
     * subfolders are only logged and are not copied.
     */
    private void copyModel(int myid) {
        // 新建路径
        File proDir = new File(Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + myid);
        if (!proDir.exists()) {
            proDir.mkdirs();
        }
        // 模板路径
        String modelDir = Environment.getExternalStorageDirectory().getPath()
                + "/qitu/Models/" + modeldata.getId();
        File modelDirs = new File(modelDir);

        // 遍历模板文件夹
        File[] file = modelDirs.listFiles();
        for (File f : file) {
            if (f.isDirectory()) {
                Log.e(TAG, f.getAbsolutePath() + "是文件夹");
            } else {
                // 生成新的路径
                File newFile = new File(
                        proDir.getAbsolutePath() + "/" + f.getName());
                copyFile(newFile, f);
            }
        }
    }

    /**
     * Writes the current user, cover and iurl into the work row; without a work there is nothing
     * to save and only a toast is shown.
     */
    private void savezp() {
        if (newworks != null) {
            SqliteHelper sql = new SqliteHelper(this);
            if(Bimp.userdata==null){
                // Without a login the owner becomes 0, replacing the -1 a new work starts with.
                newworks.userid=0;
            }else{
                newworks.userid=Bimp.userdata.id;
            }
            newworks.coverimg = coverimg;
            newworks.iurl=myUrl;
            sql.updatenewworkstouser(newworks);
        } else {
            Toast.makeText(JsonWorkAreaActivity.this, "请先添加图片",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes one page row whose bigimg is the full path under qt_images/<work id>/, together with
     * its page number, model position and image settings.
     */
    private void insertonework(final int pagenum, Worksdata inwork, int usemodel, String imgsetting, String bigimg) {
        OneWorksdata onework = new OneWorksdata();
        onework.bigimg = Environment.getExternalStorageDirectory()
                .getPath()
                + "/qitu/qt_images/"
                + String.valueOf(inwork.myid)
                + "/" + bigimg;
        onework.inWorks = inwork;
        onework.pagenum = pagenum;
        onework.usemodel = usemodel;
        onework.imgseting = imgsetting;
        SqliteHelper sql = new SqliteHelper(this);
        sql.insertonework(onework);

    }

    /**
     * Writes the JSON settings row for a page; composing calls it with the same page number and
     * model position as insertonework, so each page has both rows.
     */
    private void insertjsononework(int zpid, int usemodel, int pagenum, String masksetting, String tietusetting,String back){
        Jsonzpimg onework = new Jsonzpimg();
        onework.zpid=zpid;
        onework.pagenum = pagenum;
        onework.usemodel = usemodel;
        onework.masksetting = masksetting;
        onework.tietusetting = tietusetting;
        onework.back = back;
        SqliteHelper sql = new SqliteHelper(this);
        sql.insertonework(onework);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the grid when returning from a screen that may have changed the pages.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Any value other than -1, such as the 1 set by the save button, closes this screen on
        // return.
        if (Bimp.gotopage != -1) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is returned by the album after images are chosen. 1 comes
        // from the music screen with "mid" and "url". Other codes are ignored.
        switch (resultCode) {
            case RESULT_OK:
                // A new dialog is shown and composing runs 100 ms later on the main thread, after
                // this callback has returned.
                myprod = new Customprocessdialog(this, 165, 122, "合成中");
                myprod.show();
                Handler handler = new Handler();
                handler.postDelayed(runnable, 100);
                break;
            case 1:
                // Code 1 comes with an Intent carrying the music id and URL; the icon is redrawn
                // to match.
                newworks.musicid = data.getIntExtra("mid", 0);
                newworks.musicUrl = data.getStringExtra("url");
                chackmusicbutton();
                break;
        }
    }

    /**
     * Starts composing: an existing work gets content pages only, while a new work is created,
     * given a copy of the template and then built from its cover onward.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!myprod.isShowing()) {
                myprod.show();
            }
            myprod.setProcess(0);
            // A work that already exists gets the new images as content pages only, continuing
            // from the current nextpagenum and index. No cover or tail is made.
            if (newworks != null) {
                // For an existing work every chosen image goes to content pages, so havepages
                // starts at the full image count.
                final int pagecount = Bimp.drr.size();
                length = Bimp.drr.size();
                havepages = pagecount;
                sum = 0;
                myprod.setProcess(10);
                final Iterator<String> imageIterator = Bimp.drr.values().iterator();
                // The models are read again by the work's template id; a failed read stops
                // composing and closes only the dialog.
                List<ModelsData> mps=readJsonObejct(newworks.usemodel);
                if (mps == null) {
                    Toast.makeText(JsonWorkAreaActivity.this, "模板读取失败", Toast.LENGTH_SHORT).show();
                    myprod.dismiss();
                    return;
                }
                // isadd true means content pages only, starting from the current nextpagenum and
                // index, with no tail page.
                addcontentimg(mps,newworks.myid,imageIterator,true);
            } else {
                final int pagecount = Bimp.drr.size();
                length = Bimp.drr.size();
                havepages = pagecount;
                sum = 0;
                myprod.setProcess(10);
                final Iterator<String> imageIterator = Bimp.drr.values().iterator();
                length = Bimp.drr.size();
                SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity.this);
                // The new work is inserted first so it gets a database id, which names its image
                // folder and keys all its page rows.
                newworks = new Worksdata();
                newworks.sharetitle = sharetitle;
                newworks.sharetext = sharetext;
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd-HH:mm:ss");
                newworks.date = formatter.format(new Date());
                newworks.html5num = modeldata.html5num;
                // -1 marks a work not yet saved under a user; savezp replaces it.
                newworks.userid = -1;
                newworks.usemodel = modeldata.getId();
                newworks.myid = sql.insertnewworksdata(newworks).intValue();
                int zpid=newworks.myid;

                t1 = System.currentTimeMillis() / 1000;

                List<ModelsData> modelsDataList=readJsonObejct(modeldata.getId());
                modelList = modelsDataList;
                if (modelsDataList == null) {
                    Toast.makeText(JsonWorkAreaActivity.this, "模板读取失败", Toast.LENGTH_SHORT).show();
                    myprod.dismiss();
                    finish();
                    return;
                }
                // The template files must be in the work's folder before any page is composed.
                copyModel(newworks.myid);

                // Models without clips are skipped; this loop sets firstpages, lastpages,
                // contentpages from position 1 and countpages as the sum of the mask counts.
                for (int i=0;i<modelsDataList.size();i++){
                    ModelsData modelsData = modelsDataList.get(i);
                    if(modelsData.clips==null){continue;}
                    countpages += modelsData.maskSize;
                    if (i ==0){
                        firstpages =modelsData.maskSize;
                    }
                    if(i ==1){
                        contentpages = modelsData.maskSize;
                    }
                    if (i == modelsDataList.size()-1){
                        lastpages =modelsData.maskSize;
                    }
                }

                // 首页模板
                ModelsData onemodel = modelsDataList.get(0);
                JsonPhotoEditorActivity twophoto = new JsonPhotoEditorActivity();
                // Both start at 1, so the first content page is page 1 and uses model (1 - 1) % (n
                // - 2) + 1 = 1.
                nextpagenum=1;
                index = nextpagenum;
                twophoto.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting, String bigimg,String masksetting, String tietusetting, String back) {
                        int pagecount = Bimp.drr.size();
                        // Images left after the cover and tail take theirs; with 10 images and one
                        // mask each on the cover and tail, havepages is 8.
                        havepages = pagecount - firstpages - lastpages;
                        sum =firstpages;
                        // Progress here is held between 51 and 57; 1 of 10 images is 10%, which
                        // becomes 51.
                        progress = (int) (((float)sum / pagecount) * 100);
                        if (progress > 57) {
                            progress = 57;
                        } else if (progress < 51) {
                            progress = 51;
                        }
                        myprod.setProcess(progress);
                        // The cover is page 0 on model 0, and its big image becomes the work's
                        // cover.
                        insertonework(0, newworks,
                                0, imgsetting, bigimg);
                        coverimg = bigimg;
                        insertjsononework(newworks.myid, 0,0, masksetting,tietusetting,back);
                        Bimp.usemodel.add(0);
                        // Content pages start only after the cover's rows are written, which keeps
                        // page 0 first in the database.
                        addcontentimg(modelsDataList,zpid,imageIterator,false);
                    }
                });
                // Starts composing the cover; the listener above runs when it is done and chains
                // on to the content pages.
                twophoto.creadText(onemodel,zpid,0,imageIterator);
            }
        }
    };

    /**
     * Shows the second music icon when a music id is set and the first one otherwise.
     */
    private void chackmusicbutton() {
        if (newworks.musicid > 0) {
            Bitmap musicimg1 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.zz_music_2);
            musicbutton.setImageBitmap(musicimg1);
        } else {
            Bitmap musicimg1 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.zz_music_1);
            musicbutton.setImageBitmap(musicimg1);
        }
    }
    /**
     * Reads the template's Default.json into models with clips, mask and text counts and a
     * background, then saves the parsed JSON as json.txt in the current work's folder; returns
     * null when parsing fails.
     */
    private List<ModelsData> readJsonObejct(int mymodelid) {
        List<ModelsData> modelsDataList=new ArrayList<ModelsData> ();
        String sdkpath=Environment.getExternalStorageDirectory().getPath();
        String path=sdkpath+"/qitu/Models/"+String.valueOf(mymodelid)+"/Default.json";
        String jsonStr = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            // available() is used as the file size, so the whole file is read into one buffer in a
            // single read.
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);

            // The file holds a bare array; wrapping it as {"Models": ...} lets it be parsed as a
            // JSONObject.
            jsonStr = "{\"Models\":"+EncodingUtils.getString(buffer, "UTF-8")+"}";
            Json = jsonStr;
            fis.close();
        }catch (IOException e){
            e.printStackTrace();
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("Models");

            for (int i=0;i<jsonArray.length();i++){
                JSONObject js1 = jsonArray.getJSONObject(i);
                ModelsData modelsData = new ModelsData();
                modelsData.myId = mymodelid;
                modelsData.id=js1.getInt("id");
                JSONArray ja=js1.getJSONArray("clips");
                List<Clips> clipsList = new ArrayList<Clips>();
                JSONObject js;
                int maskSize=0,textSize=0;
                //对json中的clips数组进行冒泡排序
                for(int j=0;j<ja.length();j++){
                    for(int k=0;k<ja.length()-j-1;k++){
                        js= ja.getJSONObject(k);
                        JSONObject jss= ja.getJSONObject(k+1);
                        if(js.getInt("wr_z")>jss.getInt("wr_z")){
                            // put replaces items inside the same array that jsonObject holds, so
                            // json.txt is written with the sorted clips.
                            ja.put(k,jss);
                            ja.put(k+1,js);
                        }
                    }
                }

                for(int j=0;j<ja.length();j++){
                    js=ja.getJSONObject(j);
                    Clips clips = new Clips();
                    // Type 1 is an image clip; any other type is read as a text clip.
                    clips.type = js.getInt("type");

                    clips.wr_effect = js.getString("wr_effect");
                    clips.wr_opacity = js.getInt("wr_opacity");
                    clips.wr_speed = js.getDouble("wr_speed");
                    clips.wr_delay = js.getDouble("wr_delay");
                    clips.wr_x = js.getInt("wr_x");
                    clips.wr_y = js.getInt("wr_y");
                    clips.wr_background = js.getString("wr_background");
                    clips.wr_z = js.getInt("wr_z");
                    clips.$$hashKey = js.getString("$$hashKey");
                    try {
                        // A clip without wr_link gets an empty link rather than failing the whole
                        // read.
                        clips.wr_link =js.getString("wr_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        clips.wr_link = "";
                    }
                    if (clips.type == 1) {
                        clips.wr_width = js.getInt("wr_width");
                        clips.wr_height = js.getInt("wr_height");
                        clips.wr_img = js.getString("wr_img");
                        try {
                            clips.wr_ismask =js.getBoolean("wr_ismask");
                        } catch (JSONException e) {
                            clips.wr_ismask = false;
                        }
                        // Only image clips marked wr_ismask are counted, and maskSize decides how
                        // many photos a page of this model takes.
                        if (clips.wr_ismask) {
                            maskSize += 1;
                        }
                    }else {
                        clips.wr_text = js.getString("wr_text");
                        clips.wr_textColor = js.getString("wr_textcolor");
                        clips.wr_ftsize=js.getInt("wr_ftsize");
                        clips.wr_lineheight = js.getDouble("wr_lineheight");
                        clips.wr_font = js.getInt("wr_font");
                        clips.point = new Point(clips.wr_x, clips.wr_y);
                        try {
                            clips.textAlign = js.getInt("wr_textalign");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            clips.textAlign = 0;
                        }
                        textSize += 1;
                    }
                    clipsList.add(clips);
                }
                modelsData.clips = clipsList;
                modelsData.maskSize = maskSize;
                modelsData.textSize = textSize;

                // Only the first entry of mybackground is used.
                JSONArray bcJ = js1.getJSONArray("mybackground");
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

                // A missing wr_color falls back to white. A value such as "rgb(255, 0, 0)" is split
                // on commas (and the spaces around them) between the brackets into 255, 0 and 0.
                // Any other value goes to Color.parseColor, which takes forms like "#rrggbb".
                String color;
                try {
                    color = js3.getString("wr_color");
                } catch (JSONException e) {
                    color = "#ffffff";
                }
                if(color.contains("rgb")){
                    String rgbStr=color.substring(color.indexOf("(")+1,color.lastIndexOf(")")).trim();
                    String strs[]=rgbStr.split("\\s*,\\s*");

                    myBackground.wr_color = Color.rgb(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2]));
                }else{
                    myBackground.wr_color =Color.parseColor(color);
                }

                modelsData.myBackgrounds =myBackground;

                modelsData.$$hashKey = js1.getString("$$hashKey");
                modelsDataList.add(modelsData);
            }
            String json = jsonObject.toString();
            // The copy goes into the current work's folder, so newworks must already be set when
            // this runs.
            String paths=Environment.getExternalStorageDirectory().getPath()+ "/qitu/qt_images/" + newworks.myid+"/json.txt";
            FileDoHelper.saveFile(json,paths);
        }catch (JSONException  e){
            // a missing key or a broken file: no models rather than some of them
            e.printStackTrace();return null;
        }catch (NullPointerException e){
            e.printStackTrace();return null;
        }
        return modelsDataList;
    }
    /**
     * Composes one content page per call and calls itself from the page's finish listener until
     * the images run out; isadd selects between adding to an existing work and building a new one
     * that may end with a tail.
     */
    private void addcontentimg(final List<ModelsData> mps, final int zpid,Iterator<String> imageIterator,Boolean isadd) {
        if(isadd){
            // Maps the counter onto content models only: with 5 models, index 1, 2, 3, 4 gives 1,
            // 2, 3, 1, so the cover and tail are never picked.
            int usemodelid = (index - 1) % (mps.size() - 2) + 1;
            ModelsData one = mps.get(usemodelid);
            contentpages = one.maskSize;
            // Models without masks are skipped here, so every added page takes at least one image.
            while (contentpages == 0) {
                index++;
                usemodelid = (index - 1) % (mps.size() - 2) + 1;
                ModelsData towxml = mps.get(usemodelid);
                contentpages = towxml.maskSize;
            }
            // The mask count is subtracted before the test: with 3 images left and 2 masks the
            // page is made with 1 left, and the next 2-mask page gives -1 and ends composing.
            havepages -= contentpages;
            if (havepages >= 0) {
                usemodelid = (index - 1) % (mps.size() - 2) + 1;
                ModelsData onemodel = mps.get(usemodelid);
                JsonPhotoEditorActivity twophoto = new JsonPhotoEditorActivity();
                twophoto.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting, String bigimg,String masksetting, String tietusetting, String back) {
                        // Progress here is held between 10 and 90.
                        sum += contentpages;
                        progress = (int) (((float)sum / Bimp.drr.size()) * 100);
                        if (progress < 10) {
                            progress = 10;
                        } else if (progress > 90) {
                            progress = 90;
                        }
                        myprod.setProcess(progress);
                        int usemodelid = (index - 1) % (mps.size() - 2) + 1;
                        insertonework(nextpagenum, newworks,usemodelid, imgsetting, bigimg);
                        insertjsononework(newworks.myid, usemodelid,nextpagenum, masksetting,tietusetting,back);
                        // nextpagenum is the number of the next page and index the model counter.
                        // Both advance only after the rows for this page are written, because those
                        // rows use their current values.
                        nextpagenum++;
                        index++;
                        usemodelid = (index - 1) % (mps.size() - 2) + 1;
                        ModelsData modelsData = mps.get(usemodelid);
                        contentpages = modelsData.maskSize;
                        addcontentimg(mps, zpid, imageIterator,true);
                    }
                });
                twophoto.creadText(onemodel,zpid,nextpagenum,imageIterator);
            } else {
                Toast.makeText(JsonWorkAreaActivity.this, "合成完毕！",
                        Toast.LENGTH_SHORT).show();
                Bimp.resetvalue();
                initGridView(type);
                myprod.dismiss();
            }
        }else{
            Log.e("abc","nextpagenum="+nextpagenum);
            Log.e("abc","尺寸:"+mps.size());
            boolean flag=false;
            // During the first pass, while nextpagenum is below the last model position, a content
            // model without masks still produces a page with no photos. Only later passes skip such
            // models. The skip is capped at 20 tries; after that, flag ends the content pages and
            // moves on to the tail.
            if (nextpagenum >= mps.size() - 1) {
                int x=0;
                while (contentpages == 0) {
                    if (x>=20){
                        flag=true;break;}
                    index++;
                    int usemodelid = (index - 1) % (mps.size() - 2) + 1;
                    ModelsData towxml = mps.get(usemodelid);
                    contentpages = towxml.maskSize;
                    x++;
                }
            }
            Log.e("abc","havepages="+havepages);
            Log.e("abc","contentpages="+contentpages);
            // The test comes before subtracting: with 8 images left and 3 masks per page, pages
            // take 3 and 3, then 2 is below 3 and composing moves to the tail.
            if (havepages >= contentpages&&!flag) {
                havepages -= contentpages;
                int usemodelid = (index - 1) % (mps.size() - 2) + 1;
                ModelsData onemodel = mps.get(usemodelid);
                JsonPhotoEditorActivity twophoto = new JsonPhotoEditorActivity();
                twophoto.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting, String bigimg,String masksetting, String tietusetting, String back) {
                        sum += contentpages;
                        progress = (int) (((float)sum / Bimp.drr.size()) * 100);
                        // Progress here is held between 57 and 92.
                        if (progress < 57) {
                            progress = 57;
                        } else if (progress > 92) {
                            progress = 92;
                        }
                        myprod.setProcess(progress);
                        int usemodelid = (index - 1) % (mps.size() - 2) + 1;
                        insertonework(nextpagenum, newworks,usemodelid, imgsetting, bigimg);
                        insertjsononework(newworks.myid, usemodelid,nextpagenum, masksetting,tietusetting,back);
                        // Bimp.usemodel gets each model position in page order, starting with the
                        // cover's 0.
                        Bimp.usemodel.add(usemodelid);
                        nextpagenum++;
                        index++;
                        usemodelid = (index - 1) % (mps.size() - 2) + 1;
                        ModelsData modelsData = mps.get(usemodelid);
                        contentpages = modelsData.maskSize;
                        addcontentimg(mps, zpid, imageIterator,false);
                    }
                });
                twophoto.creadText(onemodel,zpid,nextpagenum,imageIterator);
            } else {
                // modeldata is set here, because this branch runs only while a new work is being
                // built.
                if(modeldata.price!=0){
                    // 收费模板不添加尾页
                    Toast.makeText(JsonWorkAreaActivity.this, "合成完毕！",
                            Toast.LENGTH_SHORT).show();
                    Bimp.resetvalue();
                    initGridView(type);
                    myprod.dismiss();
                }else {
                    // The tail uses the last model and is numbered 1888, the number initGridView
                    // looks for when continuing the page numbering.
                    ModelsData modelsData = mps.get(mps.size()-1);
                    JsonPhotoEditorActivity threephoto = new JsonPhotoEditorActivity();
                    threephoto.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                        @Override
                        public void onmakefinish(String imgsetting, String bigimg, String masksetting, String tietusetting, String back) {
                            // 98% is shown while the tail's rows are written, then the dialog
                            // closes.
                            myprod.setProcess(98);
                            insertonework(1888, newworks,mps.size()-1, imgsetting, bigimg);
                            insertjsononework(newworks.myid, mps.size()-1,1888, masksetting,tietusetting,back);
                            Bimp.usemodel.add(mps.size()-1);
                            Toast.makeText(JsonWorkAreaActivity.this, "合成完毕！",
                                    Toast.LENGTH_SHORT).show();
                            Bimp.resetvalue();
                            initGridView(type);
                            myprod.dismiss();
                        }
                    });
                    threephoto.creadText(modelsData, zpid,1888,imageIterator);
                }
            }
        }

    }

    /**
     * Receives messages from the grid adapter: what 1 opens the page editor, what 2 sets the
     * dialog's progress to arg1.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the photo id and arg2 the page number; opening the editor clears
                // shareurl, so the next share uploads again.
                case 1:
                    newworks.shareurl = "";
                    Intent inw = new Intent(JsonWorkAreaActivity.this, JsonPhotoEditorActivity.class);
                    inw.putExtra("photoid", msg.arg1);
                    inw.putExtra("pagenum", msg.arg2);
                    inw.putExtra("myId", newworks.myid);
                    inw.putExtra("modelid", newworks.usemodel);
                    startActivity(inw);
                    break;
                case 2:
                    myprod.setProcess(msg.arg1);
                    break;
            }
        }
    };
}
