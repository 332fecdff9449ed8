/*
 * Uploads the chosen images on a worker thread once the dialog is shown, and shows a percentage
 * while it runs. Each upload sends a what=2 message to mHandler, and a final what=1 message
 * carries the list of returned names. On the main thread that final message triggers one of two
 * posts. The JSON path uses getJsonStr, run on the worker. It loads the saved template and swaps
 * the upload names, links, texts and mask images into each page. The plain path sends the name
 * list. A successful response hands its integer "id" to the listener.
 */
package com.dravitec.qitupp.qitu.tool.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.http.QT_network;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress dialog that starts uploading when it is shown. Progress and completion go
 * through mHandler; when uploads finish it posts either the rewritten work JSON (isJson) or the
 * plain list of uploaded names.
 */
public class UploadShareprocessdialog extends Dialog {

    public TextView process;
    private onuploadfinishListener mylistener;
    private String jsonStr;
    private Context mycontext;
    public int zpid;
    public String hotline;
    public String weburl;
    /**
     * Selects the saved work on the JSON path: its template folder under qt_images and its rows in
     * SqliteHelper.
     */
    public int myZpid;
    /**
     * Sent only in the JSON-path body, as "musicurl".
     */
    public String musicUrl = "";
    /**
     * Keys of Bimp.drr3 containing "mask", in key-set order; getJsonStr takes them in that same
     * order, one per masked image clip across all pages.
     */
    private List<String> maskKey = new ArrayList<>();
    private String firstimg;
    private boolean isJson;
    /**
     * Value 1 adds one extra image upload and one extra clip on the last page.
     */
    private int mType;
    /**
     * Started by show(); it reads myZpid, hotline, weburl and musicUrl indirectly, so these must
     * be set before show().
     */
    private Thread thread;

    public UploadShareprocessdialog(Context context, int width, int height, final boolean isJson, final int type) {
        super(context, R.style.Theme_dialog);
        this.isJson = isJson;
        setContentView(R.layout.layout_processdialog);
        ((TextView) findViewById(R.id.message)).setText("上传图片中...");
        process = (TextView) findViewById(R.id.per);
        process.setVisibility(View.VISIBLE);
        process.setText("0%");
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float density = getDensity(context);
        // Width and height are taken in dp; at density 2.0 the default 165 x 122 becomes 330 x 244
        // pixels.
        params.width = (int) (width * density);
        params.height = (int) (height * density);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        mycontext = context;
        mType = type;
        // The worker reads myZpid, hotline, weburl and mType, which the caller sets before show().
        thread = new Thread(new Runnable() {  //不能在主线程中请求HTTP请求

            @Override
            public void run() {
                List<String> imgnames = new ArrayList<>();
                // The JSON path uploads every value of Bimp.drr3, which is read right after
                // getImgFromZpid for myZpid.
                if (isJson) {
                    int i = 0;
                    SqliteHelper sql = new SqliteHelper(getContext());
                    sql.getImgFromZpid(myZpid);
                    int size = Bimp.drr3.size();
                    Set<String> keyset = Bimp.drr3.keySet();
                    Iterator<String> iterator = keyset.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.contains("mask"))
                            maskKey.add(key);
                    }
                    for (String pathh : Bimp.drr3.values()) {
                        String path1 = QT_network.uploadFile(this, pathh, context.getString(R.string.qituweburl) + "/uploadqtimages.php");
                        imgnames.add(path1);
                        i = i + 1;
                        Message msg = new Message();
                        msg.arg1 = i;
                        // With type 1 the total counts the extra upload after the loop, so for
                        // four images progress runs 1/5 to 4/5 and then 5/5.
                        if (type == 1) {
                            msg.arg2 = size + 1;
                            //VIP图
                        } else {
                            msg.arg2 = size;
                        }
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                    if (type == 1) {
                        // The extra image goes through a separate helper under a fixed file name,
                        // and getJsonStr finds it by that name.
                        String path1 = QT_network.uploadVipImgFile(context, this, "f8b43e4a51b7a3e80d6a8764307c75c4.png", context.getString(R.string.qituweburl) + "/uploadqtimages.php");
                        imgnames.add(path1);
                        i = i + 1;
                        Message msg = new Message();
                        msg.arg1 = i;
                        msg.arg2 = size + 1;
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                    // jsonStr stays null if the template cannot be read, and postjson() then shows
                    // an error instead of posting.
                    jsonStr = getJsonStr(myZpid, imgnames);
                } else {
                    // The plain path uploads the values of Bimp.drr, and its progress total is the
                    // drr size.
                    int i = 0;
                    for (String pathh : Bimp.drr.values()) {
                        String path1 = QT_network.uploadFile(this, pathh, context.getString(R.string.qituweburl) + "/uploadqtimages.php");
                        imgnames.add(path1);
                        i = i + 1;
                        Message msg = new Message();
                        msg.arg1 = i;
                        msg.arg2 = Bimp.drr.size();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                }
                for (String s : imgnames) {
                    Log.e("abc", s);
                }
                // Sent once every upload call in this run has returned; the handler then starts
                // the post on the main thread.
                Message message = new Message();
                message.what = 1;
                message.obj = imgnames;
                mHandler.sendMessage(message);
            }
        });
    }

    @Override
    public void show() {
        // A Thread can run only once, so showing the same dialog a second time throws
        // IllegalThreadStateException.
        super.show();
        thread.start();
    }

    public void setlistener(onuploadfinishListener ls) {
        mylistener = ls;
    }

    /**
     * Default size in dp, scaled by screen density in the main constructor.
     */
    private static int default_width = 165;// 默认宽度
    private static int default_height = 122;// 默认高度

    public UploadShareprocessdialog(Context context, boolean isJson, int type) {
        this(context, default_width, default_height, isJson, type);// 调用指定大小的构造方法
    }

    /**
     * Reads the saved template JSON for the work and rewrites every model's clips: links, images
     * and texts. The wrapper is then stripped, so the return value is a bare JSON array string.
     * Returns null if the template can't be read or any JSONException occurs.
     */
    private String getJsonStr(int zpid, List<String> imgnames) {
        String jsonstr = null;
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        // The template lives at <external storage>/qitu/qt_images/<zpid>/json.txt.
        String path = sdkpath + "/qitu/qt_images/" + String.valueOf(zpid) + "/json.txt";
        FileInputStream fis = null;
        String jsonStr = null;
        try {
            fis = new FileInputStream(path);
            // The whole file is read into a buffer sized by available() in a single read call.
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);

            jsonStr = EncodingUtils.getString(buffer, "UTF-8");
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            SqliteHelper sql = new SqliteHelper(getContext());
            List<OneWorksdata> works = sql.getoneworks(getContext(), myZpid);
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("Models");
            JSONArray finalJsonArray = new JSONArray();
            String[] texts;
            int sum = 0;
            // One output page per saved work: the i-th work uses the template model at index
            // usemodelList.get(i) of "Models", copied so the template itself is left unchanged.
            for (int i = 0; i < works.size(); i++) {
                OneWorksdata work = works.get(i);
                List<Integer> usemodelList = sql.getUsemodel(myZpid);
                JSONObject js1 = new JSONObject(jsonArray.getJSONObject(usemodelList.get(i)).toString());
                JSONArray ja = js1.getJSONArray("clips");
                js1.put("$$hashKey", "");
                // textsetting holds one record per text clip separated by ◆; each record is
                // text◇x◇y.
                if (work.textsetting != null)
                    texts = work.textsetting.split("\\◆");
                else
                    texts = null;
                int txtid = 0;
                int maskId = 0;
                for (int j = 0; j < ja.length(); j++) {
                    JSONObject js2 = ja.getJSONObject(j);
                    int type = js2.getInt("type");
                    String wr_link2 = "";
                    try {
                        // A clip without wr_link keeps "", which the rewrite below leaves as "".
                        wr_link2 = js2.getString("wr_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (wr_link2.equals("qitu_microweb")) {
                        if (weburl.equals("")) {
                            wr_link2 = "";
                        } else {
                            wr_link2 = "http://" + weburl;
                        }
                    } else if (wr_link2.equals("qitu_hotline")) {
                        if (hotline.equals("")) {
                            wr_link2 = "";
                        } else {
                            wr_link2 = "tel://" + hotline;
                        }
                    } else {
                        wr_link2 = "";
                    }
                    js2.put("wr_link", wr_link2);
                    if (type == 1) {
                        boolean ismask = false;
                        try {
                            ismask = js2.getBoolean("wr_ismask");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (ismask) {
                            //水印蒙版图片
                            for (String p : imgnames) {
                                // sum runs across all pages, so the n-th masked clip uses the n-th
                                // mask key; a drr3 path ".../mask_2.png" gives the stem "mask_2",
                                // and the first upload name containing it is used.
                                String key = maskKey.get(sum);
                                String s = Bimp.drr3.get(key);
                                s = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf("."));
                                if (p.contains(s)) {
                                    js2.put("wr_img", p);
                                    maskId++;
                                    sum++;
                                    break;
                                }
                            }
                        } else {
                            //替换图片
                            String img = js2.getString("wr_img");
                            // The template image name without its extension is matched against the
                            // upload names; with no match, the template name stays.
                            img = img.substring(0, img.lastIndexOf("."));
                            for (String p : imgnames) {

                                if (p.contains(img)) {
                                    js2.put("wr_img", p);
                                    break;
                                }
                            }
                        }
                    } else {
                        //替换文字
                        if (texts != null) {
                            // Text records are used in clip order; once they run out, later text
                            // clips keep their template values.
                            if (txtid != texts.length) {
                                String[] t = texts[txtid].split("\\◇");
                                // Straight double and single quotes become curly ones in the text
                                // that goes into the JSON.
                                if (t[0].contains("\"")) {
                                    t[0] = t[0].replaceAll("\"", "”");
                                }
                                if (t[0].contains("'")) {
                                    t[0] = t[0].replaceAll("'", "’");
                                }
                                js2.put("wr_text", t[0]);
                                js2.put("wr_x", t[1]);
                                js2.put("wr_y", t[2]);
                                txtid++;
                            }
                        } else {
                            // Without saved text settings, the template text is kept, with its
                            // quotes replaced in the same way.
                            String dText = js2.getString("wr_text");
                            if (dText.contains("\"")) {
                                dText = dText.replaceAll("\"", "”");
                            }
                            if (dText.contains("'")) {
                                dText = dText.replaceAll("'", "’");
                            }
                            js2.put("wr_text", dText);
                        }
                    }
                }
                // The last page of a type 1 work gets one extra fixed image clip, which points at
                // the extra uploaded image found by its fixed name.
                if (mType == 1 && i == works.size() - 1) {
                    String name = "";
                    for (String p : imgnames) {
                        if (p.contains("f8b43e4a51b7a3e80d6a8764307c75c4"))
                            name = p;
                    }
                    JSONObject js2 = new JSONObject("{\"type\":1,\"wr_effect\":\"fadeInNormal\",\"wr_opacity\":1,\"wr_speed\":0.1,\"wr_delay\":0.2,\"wr_width\":348.8967136150235,\"wr_height\":65.07511737089202,\"wr_x\":169,\"wr_y\":973,\"wr_background\":\"\",\"wr_z\":105,\"wr_img\":\"" + name + "\"," +
                            "\"wr_ismask\":false,\"wr_link\":\"http://www.wandoujia.com/apps/com.dravitec.qitupp.qitu\",\"$$hashKey\":\"\"}");
                    ja.put(js2);
                }
                // Only the first background entry is rewritten, and only when its wr_img is
                // non-empty and some upload name contains its stem.
                JSONArray bcJ = js1.getJSONArray("mybackground");
                JSONObject js3 = bcJ.getJSONObject(0);
                String wr_img = js3.getString("wr_img");
                Log.e("abc", "were：" + wr_img);
                for (String p : imgnames) {
                    if (!wr_img.equals("") && p.contains(wr_img.substring(0, wr_img.lastIndexOf(".")))) {
                        Log.e("abc", "适配的北京：" + p);
                        Log.e("abc", "带适配：" + wr_img);
                        js3.put("wr_img", p);
                        break;
                    }
                }
                finalJsonArray.put(js1);
            }
            JSONObject jo = new JSONObject();
            jo.put("zp", finalJsonArray);
            jsonstr = jo.toString();
            // Cutting from the first ':' to the last '}' turns {"zp":[...]} into the bare array
            // [...].
            jsonstr = jsonstr.substring(jsonstr.indexOf(":") + 1, jsonstr.lastIndexOf("}"));
            // A copy of the result is also written to json.txt at the root of external storage.
            saveFile(jsonstr, Environment.getExternalStorageDirectory().getPath() + "/json.txt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonstr;
    }

    /**
     * Returns the value stored under "zp"+zpid in the "zp.xml" preferences, or "" when it is
     * absent.
     */
    private String getshare(int zpid) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("zp.xml", Context.MODE_PRIVATE);
        String str1 = sharedPreferences.getString("zp" + zpid, "");
        return str1;
    }

    /**
     * Replaces any existing file and creates missing parent folders; I/O errors are only printed.
     */
    private void saveFile(String toSaveString, String filePath) {
        try {
            File saveFile = new File(filePath);
            if (saveFile.exists()) {
                saveFile.delete();
            }
            File dir = new File(saveFile.getParent());
            dir.mkdirs();
            saveFile.createNewFile();
            FileOutputStream outStream = new FileOutputStream(saveFile);
            outStream.write(toSaveString.getBytes());
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain path: obj is the name list from the what=1 message, sent as "imagearray" with the
     * model, music, share fields and user id, which is 0 when no user is set.
     */
    public void postjson(Object obj) {
        List<String> imgnames = (List<String>) obj;
        JSONArray arry = new JSONArray();
        for (int i = 0; i < imgnames.size(); i++) {
            String path1 = imgnames.get(i);
            arry.put(path1);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("modid", Bimp.modelid);
            jsonObject.put("musicid", Bimp.musicid);
            jsonObject.putOpt("imagearray", arry);
            if (Bimp.userdata == null)
                jsonObject.put("userid", 0);
            else
                jsonObject.put("userid", Bimp.userdata.id);
            jsonObject.put("sharetitle", Bimp.sharetitle);
            jsonObject.put("sharetext", Bimp.sharetext);
            // zpid is sent here only when positive.
            if (zpid > 0) {
                jsonObject.put("zpid", zpid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "postqtimages.php";
        QT_RestClient.request4Json(mycontext, url, jsonObject,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Toast.makeText(mycontext, "请求出错！", Toast.LENGTH_LONG).show();
                        dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response.toString() != null) {
                            try {
                                // The response's "id" string is parsed as an int for the listener;
                                // on success this handler itself does not dismiss the dialog.
                                int myid = Integer.parseInt(response.getString("id"));
                                if (mylistener != null)
                                    mylistener.onuploadfinish(myid);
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
     * JSON path: sends the jsondata string built by getJsonStr. zpid is always present, as 0 when
     * not positive. With no jsondata nothing is sent: the error is shown and the dialog closes.
     */
    public void postjson() {
        if (jsonStr == null) {
            Toast.makeText(mycontext, "请求出错！", Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sharetitle", Bimp.sharetitle);
            jsonObject.put("sharetext", Bimp.sharetext);
            if (zpid > 0) {
                jsonObject.put("zpid", zpid);
            } else {
                jsonObject.put("zpid", 0);
            }
            if (Bimp.userdata == null)
                jsonObject.put("userid", 0);
            else
                jsonObject.put("userid", Bimp.userdata.id);
            // The body carries the rewritten page array as the string "jsondata", together with
            // musicUrl.
            jsonObject.put("musicurl", musicUrl);
            jsonObject.put("jsondata", jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "a.php";
        QT_RestClient.request4Json(mycontext, url, jsonObject,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Toast.makeText(mycontext, "请求出错！", Toast.LENGTH_LONG).show();
                        dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response.toString() != null) {
                            try {
                                int myid = Integer.parseInt(response.getString("id"));
                                if (mylistener != null)
                                    mylistener.onuploadfinish(myid);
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

    private float getDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }

    /**
     * Messages come from the worker thread: what=2 updates the percentage and what=1 starts the
     * post matching isJson.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (isJson) {
                        postjson();
                    } else {
                        postjson(msg.obj);
                    }
                    break;
                case 2:
                    // Progress is arg1 of arg2, truncated: 2 of 3 shows 66%. The last upload shows
                    // 99% because the post is still pending.
                    if (msg.arg1 != msg.arg2) {
                        process.setText((int) (msg.arg1 / (float) msg.arg2 * 100f) + "%");
                    } else {
                        process.setText("99%");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the id returned by the server after a successful post.
     */
    public interface onuploadfinishListener {
        public void onuploadfinish(int uid);
    }
}
