/*
 * Lets the user rearrange the photos and texts of one template page on screen, then redraws the
 * page as a 720x1068 image and saves it. onCreate reads the page from the JSON template through
 * readJsonObejct, or from the XML template through readxml when that returns null. It scales every
 * layer by bili to fit the screen and restores stored photo and text positions from the SQLite
 * works row. Masked photos become testimagezoom layers in onezoomimageList, and texts are fetched
 * as rendered images from zhi.php and become tietutimagezoom layers in onettzoomimageList. The
 * save button turns layer positions back into template units, stores them and calls the matching
 * creadpicture, which draws the background, photos and overlays at once and each text when its
 * image arrives. Whichever text arrives last, or creadpicture itself when a page has no texts,
 * saves the JPEG and calls the registered listener or finishes the activity.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.app.EditMTextActivity;
import com.dravitec.qitupp.qitu.data.Active;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Clips;
import com.dravitec.qitupp.qitu.data.Lvjing;
import com.dravitec.qitupp.qitu.data.Mmap;
import com.dravitec.qitupp.qitu.data.ModelsData;
import com.dravitec.qitupp.qitu.data.Modelxml;
import com.dravitec.qitupp.qitu.data.Mtext;
import com.dravitec.qitupp.qitu.data.MyBackground;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.data.Typeface;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.http.QT_network;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.testimagezoom;
import com.dravitec.qitupp.qitu.tool.view.tietutimagezoom;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

public class PhotoEditorActivity extends ActBase {
    /**
     * Only looked up on API 19 and higher, where it receives the status bar padding.
     */
    private   LinearLayout rootLayout;//根布局
    /**
     * File path of the page's current composite, read from the works row in onCreate. While isEdit
     * is set, the save code keeps only the part after the last '/', so the new composite is
     * written under the same file name.
     */
    private String bigimgpath;
      /**
       * Created at 720x1068 by creadpicture, drawn on by the text callbacks and set to null right
       * after saving, so each composite needs a fresh creadpicture call.
       */
      Bitmap resultimg;//最终合成的图片
   /**
    * Number of text images the current composite waits for; addtietu or addJsonTietu saves the
    * image when havetext reaches it.
    */
   int textcount;
 int havetext;//已处理的文字
 /**
  * Shared by all texts of one composite: the retry test textfailed++ < 3 passes for the values 0,
  * 1 and 2, so at most three failed loads are retried in total, whichever texts they belong to.
  */
 int textfailed;//本次合成中取文字图片失败的次数
  /**
   * Sorted by myid before saving, because layers are appended as their text images arrive and can
   * end up out of template order.
   */
  private List<tietutimagezoom> onettzoomimageList = new ArrayList<tietutimagezoom>();//填充区域文字的图层
  /**
   * Filled in mask order while the page is built, so index i matches the i-th photo entry of the
   * stored setting and the i-th mask clip.
   */
  private List<testimagezoom> onezoomimageList = new ArrayList<testimagezoom>();//填充区域图图片的图层

    /**
     * Built by creadpicture as one 'entry◆' per masked photo, in the order the iterator yields
     * them, and passed to the finish listener.
     */
    private String imagesetting;
    /**
     * File name of the last saved composite, handed to the finish listener.
     */
    private  String bigimg="";
private RelativeLayout imagecontent;
    /**
     * Photo layer picked by a tap; onActivityResult replaces its picture. It is assigned only in
     * the tap handler that also shows changeimagebutton, so the album can be opened only after it
     * is set.
     */
    private testimagezoom current; //当前选中的图层
    /**
     * Text layer being edited: the newest one added by viewaddtietu or the last one touched. The
     * Enter key handler and onActivityResult copy its style, and setcurrentziti writes the style
     * onto it.
     */
    private tietutimagezoom currenttextzoom;
    /**
     * Hidden text box. hideKeyBoard hides it and uses its window token to close the keyboard, and
     * touching a text layer fills it with that layer's text.
     */
    private EditText wenzhiv;
    /**
     * modelid selects the template folder under qitu/Models; photoid selects the works row that
     * onCreate reads and the save button updates.
     */
    private int modelid,photoid;
     /**
      * bili maps template pixels (720 wide) to screen pixels. On-screen sizes and margins are
      * multiplied by it, and the save code divides by it. Example: a 1080 px wide container gives
      * 1.5.
      */
     float  bili,bili2;
  /**
   * Index of the page inside the template file, taken from the works row's usemodel and used to
   * pick one entry from the parsed list.
   */
  private   int dijiz;
  /**
   * Taken from the works row's inWorks.myid. It names the qt_images subfolder used by
   * getJsonFullpath and the JSON composite, and it is passed to creadpicture.
   */
  private   int zpid;
    /**
     * Copies of the creadpicture arguments; myzpid is the folder id given to
     * FileDoHelper.saveZpImage.
     */
    int mypageindex,myzpid;
    /**
     * Called after the composite is saved; when none is set, the activity finishes instead.
     * mylistener serves the XML flow, jsonListener the JSON flow.
     */
    private onmakefinishListener mylistener;
    private  onmakeJsonfinishListener jsonListener;
/**
 * Drag detection for photo layers: movenum counts MOVE events since the last DOWN, and more than
 * 10 marks the gesture as a drag, so its release does not toggle the change button.
 */
private Boolean moved;
private int movenum;
  /**
   * Drag flag for text layers. It is set when the finger has moved more than 10 px from where it
   * went down, which stops the release from opening the text editor.
   */
  private boolean djwzyd=false;

    /**
     * Set by the save button. While it is true, the composite reuses bigimgpath's file name and
     * each mask reuses the path stored in maskList; the save code clears it once the name is
     * chosen.
     */
    private boolean isEdit;//是否修改图集
    private boolean isText = false;//是否有文本
    private  boolean isFin = false;
    private Button changeimagebutton;
    private int pagenum;
    /**
     * pagenum and myId come from the intent and select this page's mask paths through
     * getImgInPage. The JSON composite reads maskList in mask order while isEdit is set.
     */
    private List<String> maskList;
    private  int myId;
    /**
     * Builds the editor. It sizes the container to the 720:1068 ratio and computes bili, then adds
     * background, photo, overlay and text views in layer order, so later views draw above earlier
     * ones. bili must be set before any layer, because every size and margin uses it, and
     * syncImageLoader must exist before the first text request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoeditor);

        // 处理sdk>=19 沉浸式通知栏的问题
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }

      // Every layer view is added to this container with margins in screen pixels.
      imagecontent  = (RelativeLayout) findViewById(R.id.maincontent);
      LinearLayout backbutton = (LinearLayout) findViewById(R.id.linearLayout6);
        backbutton.setOnClickListener(new View.OnClickListener() {  //退出设计界面

            @Override
            public void onClick(View v) {
PhotoEditorActivity.this.finish();
            }
        });
        TextView savebutton = (TextView) findViewById(R.id.textView23);
        // Saving turns every layer back into template units, stores the result in the works row
        // and starts a new composite. The template is read again from its file, so the bili-scaled
        // font sizes set in onCreate do not reach the composite.
        savebutton.setOnClickListener(new View.OnClickListener() { //保存图片

            @Override
            public void onClick(View view) {
                isEdit = true;
                List<ModelsData> modelsDatas = null;
                List<Modelxml> templatexmls = null;
                try {
                    // JSON is tried first, and only a null result selects the XML template, as in
                    // onCreate. If readxml throws, the error is printed and templatexmls stays
                    // null.
                    modelsDatas = readJsonObejct(modelid);
                    templatexmls = readxml(modelid);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                if (modelsDatas==null) {
                    Modelxml onetemplate = templatexmls.get(dijiz);
                    String textsetting = "";
                    Map<String, String> thisdrr = new LinkedHashMap<String, String>();
                    // Orders text layers by myid, which viewaddtietu sets to the text's index in
                    // the template, so layer i lines up with template text i.
                    Comparator comp = new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            tietutimagezoom p1 = (tietutimagezoom) o1;
                            tietutimagezoom p2 = (tietutimagezoom) o2;
                            return p1.myid < p2.myid ? -1
                                    : (p1.myid == p2.myid ? 0 : 1);
                        }
                    };
                    Collections.sort(onettzoomimageList, comp);//文字图层按序列值排序
                                     /* 取得内容图层中文字的位置*/
                    for (int i = 0; i < onettzoomimageList.size(); i++) {
                        tietutimagezoom onezi = onettzoomimageList.get(i);

                        String textt = onezi.mytypeface.mytext;
                        RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) onezi.getLayoutParams();
                        // Margins are in screen pixels, and dividing by bili gives template
                        // pixels. Example: with bili 1.5, a leftMargin of 132 is stored as x 88.
                        int xx = (int) (param1.leftMargin / bili);
                        int yy = (int) (param1.topMargin / bili);
                        // Each text entry is 'text◇x◇y', and each entry is followed by '◆';
                        // onCreate splits on the same two characters to restore them.
                        String onetextsetting = textt + "◇" + Integer.toString(xx) + "◇" + Integer.toString(yy);
                        textsetting = textsetting + onetextsetting + "◆";
                        // Writes the same values into the template object in the same order, so
                        // the composite draws the edited text at the edited place.
                        onetemplate.Mtexts.get(i).mytext = textt;
                        onetemplate.Mtexts.get(i).position.x = xx;
                        onetemplate.Mtexts.get(i).position.y = yy;
                    }
                    /* 取得绘图图层中图片的位置*/
                    String imgsetting = "";

                    for (int i = 0; i < onezoomimageList.size(); i++) {
                        testimagezoom oneimg = onezoomimageList.get(i);
                        Point pp = oneimg.getposition();
                        float sz = oneimg.getscale();
                        // Each photo entry is 'path◇x◇y◇scale'. With four fields, onCreate and
                        // creadpicture use the stored offset and scale instead of centring the
                        // photo again.
                        String tpstr = oneimg.imagepath + "◇" + Integer.toString((int) (pp.x / bili)) + "◇" + Integer.toString((int) (pp.y / bili)) + "◇" + Float.toString(sz);
                        imgsetting = imgsetting + tpstr + "◆";
                        // The LinkedHashMap keeps insertion order, so the iterator handed to
                        // creadpicture yields photos in layer order. It is keyed by the layer
                        // index, so two layers with the same entry string keep one item each.
                        thisdrr.put(String.valueOf(i), tpstr);
                    }
                   // Stores both settings on the works row photoid, so reopening the editor
                   // restores the same layout.
                   SqliteHelper sql = new SqliteHelper(PhotoEditorActivity.this);

                    OneWorksdata thisworks = new OneWorksdata();
                  thisworks.myid = photoid;
                    thisworks.imgseting = imgsetting;
                    thisworks.textsetting = textsetting;
                    sql.updateoneworks(thisworks);
                    isEdit = true;
                    // Passes the photo entries in layer order; the XML creadpicture reads one
                    // entry per Lvjing.
                    creadpicture(onetemplate, zpid,pagenum, thisdrr.values().iterator());
                }else{
                    ModelsData modelsData = modelsDatas.get(dijiz);
                    String textsetting = "";
                    Map<String, String> thisdrr = new LinkedHashMap<String, String>();
                    Comparator comp = new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            tietutimagezoom p1 = (tietutimagezoom) o1;
                            tietutimagezoom p2 = (tietutimagezoom) o2;
                            return p1.myid < p2.myid ? -1
                                    : (p1.myid == p2.myid ? 0 : 1);
                        }
                    };
                    Collections.sort(onettzoomimageList, comp);//文字图层按序列值排序
                    // The number of text layers must equal the JSON page's text count. Otherwise a
                    // toast reports failure and nothing is stored or drawn.
                    if (modelsData.textSize != onettzoomimageList.size()) {
                        Toast.makeText(PhotoEditorActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    } else{
                        /* 取得内容图层中文字的位置*/
                        int z=0;
                        for (int i = 0; i < onettzoomimageList.size(); i++) {
                            tietutimagezoom onezi = onettzoomimageList.get(i);

                            String textt = onezi.mytypeface.mytext;
                            RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) onezi.getLayoutParams();
                            int xx = (int) (param1.leftMargin / bili);
                            int yy = (int) (param1.topMargin / bili);
                            String onetextsetting = textt + "◇" + Integer.toString(xx) + "◇" + Integer.toString(yy);
                            textsetting = textsetting + onetextsetting + "◆";
                            // z carries on from the previous text, so the i-th sorted text layer
                            // fills the i-th clip of type 2 in z order.
                            while (modelsData.clips.get(z).type!=2){
                                z++;
                            }
                            modelsData.clips.get(z).wr_text=textt;
                            modelsData.clips.get(z).point.x = xx;
                            modelsData.clips.get(z).point.y = yy;
                            z++;

                        }
                    /* 取得绘图图层中图片的位置*/
                        String imgsetting = "";

                        for (int i = 0; i < onezoomimageList.size(); i++) {
                            testimagezoom oneimg = onezoomimageList.get(i);
                            Point pp = oneimg.getposition();
                            float sz = oneimg.getscale();
                            String tpstr = oneimg.imagepath + "◇" + Integer.toString((int) (pp.x / bili)) + "◇" + Integer.toString((int) (pp.y / bili)) + "◇" + Float.toString(sz);
                            imgsetting = imgsetting + tpstr + "◆";
                            thisdrr.put(String.valueOf(i), tpstr);
                    }
                        SqliteHelper sql = new SqliteHelper(PhotoEditorActivity.this);
                        OneWorksdata thisworks = new OneWorksdata();
                        thisworks.myid = photoid;
                        thisworks.imgseting = imgsetting;
                        thisworks.textsetting = textsetting;
                        sql.updateoneworks(thisworks);
                        isEdit = true;
                        // Photo entries go in layer order; the JSON creadpicture takes one per
                        // mask clip.
                        creadpicture(modelsData, zpid, pagenum, thisdrr.values().iterator());
                    }
                }
            }
        });
       changeimagebutton =(Button) findViewById(R.id.button6);
        changeimagebutton.setVisibility(View.GONE);
        changeimagebutton.setOnClickListener(new View.OnClickListener() {  //重新选择图片

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(PhotoEditorActivity.this,
                        AlbumActivity.class);
                // Both limits are set to 1, so the album is asked for a single photo for the
                // selected layer; the pick is handled in onActivityResult under RESULT_OK.
                Bimp.minnum=1;
                Bimp.maxnum=1;
                startActivityForResult(intent, 0);
            }
        });

        // Missing extras default to 0.
        modelid =getIntent().getIntExtra("modelid", 0);
        photoid= getIntent().getIntExtra("photoid", 0);
        pagenum = getIntent().getIntExtra("pagenum",0);// 页码
        myId = getIntent().getIntExtra("myId", 0);//图集ID
      SqliteHelper sql=new SqliteHelper(PhotoEditorActivity.this);
        OneWorksdata thisworks;
        // The works row supplies the stored composite path, the page index (usemodel), the album
        // id and the photo and text settings restored below.
        thisworks=   sql.getoneworksfromid(photoid);
        maskList = sql.getImgInPage(myId,pagenum);

        bigimgpath= thisworks.bigimg;
        dijiz=thisworks.usemodel;
        zpid=thisworks.inWorks.myid;
        /*加载设计界面*/
        List<ModelsData> modelsDatas = null;
        try {
            modelsDatas = readJsonObejct(modelid);
            DisplayMetrics dm = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(dm);

            int zoomwidth = dm.widthPixels;//获取屏幕宽度
            int stagebar = elseclass.getStatusBarHeight(this);
            // Usable height is the screen height minus 50 dp and minus the status bar.
            int zoomheight = dm.heightPixels - elseclass.dip2px(this, 50) - stagebar;//获取可用高度

                     /*把内容容器按720x1068的比例显示*/
            int contentvw, contentvh;

            // 0.6741573 is 720/1068. A screen narrower than that ratio fits the container to its
            // width and centres it vertically; otherwise the container fits the height and is
            // centred horizontally. Example: 1080x1800 gives 0.6, so the container is 1080x1602
            // with a top margin of (1800 - 1602) / 2 = 99.
            if (0.6741573F > (float) zoomwidth / zoomheight) {
                contentvw = zoomwidth;
                contentvh = zoomwidth * 1068 / 720;
                int margin = (zoomheight - contentvh) / 2;
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(contentvw, contentvh);
                param.topMargin = margin;
                imagecontent.setLayoutParams(param);

            } else {
                contentvh = zoomheight;
                contentvw = zoomheight * 720 / 1068;
                int margin = (zoomwidth - contentvw) / 2;
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(contentvw, contentvh);
                param.leftMargin = margin;
                imagecontent.setLayoutParams(param);

            }
            // Example: a 1080 px wide container gives bili 1.5; bili2 is the same ratio measured
            // on the height.
            bili = (float) contentvw / (float) 720;
            bili2 = (float) contentvh / (float) 1068;
            if(modelsDatas!=null) {
                 ModelsData modelsData = modelsDatas.get(dijiz);
                if (modelsData.myBackgrounds!=null){
                    // The background path is resolved in the template folder. A file that does not
                    // decode leaves the view filled with wr_color.
                    String url = getfullpath(modelsData.myId, modelsData.myBackgrounds.wr_img);
                    Bitmap backimg = getBitmapByWidth(url, contentvw, contentvh);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(contentvw, contentvh);
                    ImageView onett = new ImageView(PhotoEditorActivity.this);
                    if (backimg == null) {
                        onett.setBackgroundColor(modelsData.myBackgrounds.wr_color);
                    } else {
                        onett.setImageBitmap(backimg);}
                    imagecontent.addView(onett, param);
                    onett.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            hideKeyBoard();

                        }
                    });
                    // A page with a web link shows the works row's stored composite, stretched
                    // over the whole container (FIT_XY) on a blue background, above the background
                    // view.
                    if(!modelsData.myBackgrounds.webPage.equals("")){
                            ImageView msgView = new ImageView(this);
                            msgView.setScaleType(ImageView.ScaleType.FIT_XY);
                            Bitmap msgBmp = getBitmapByWidth(thisworks.bigimg, contentvw, contentvh);
                            msgView.setImageBitmap(msgBmp);
                            msgView.setBackgroundColor(Color.BLUE);
                        imagecontent.addView(msgView);
                    }
                    onett.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            hideKeyBoard();

                        }
                    });
                }
                if (modelsData.clips!=null){
                    String imgsetingstr = thisworks.imgseting;
                    // Photo entries are stored in mask order. maskIndex advances only on mask
                    // clips, so it picks the entry for each mask.
                    String[] imgarr = imgsetingstr.split("◆");
                    syncImageLoader= new QT_network();
                    syncImageLoader.sfhc = false;
                    String textsetting = thisworks.textsetting;
                    String[] textarr = null;
                    // Without stored text settings, the template's own texts and positions are
                    // used.
                    if (textsetting != null) {
                         textarr = textsetting.split("◆");
                    }
                    int maskIndex = 0;
                    int textIndex = 0;
                    for (int i = 0; i < modelsData.clips.size(); i++) {
                        Clips clip = modelsData.clips.get(i);
                        // Type 1 clips are images: masks become movable photo layers and the
                        // others become fixed pictures. Any other type is treated as text.
                        if (clip.type == 1) {
                            if (clip.wr_ismask) {
                                String ljpath =  getfullpath( modelsData.myId, clip.wr_img);
                                BitmapFactory.Options options = new BitmapFactory.Options();

                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(ljpath, options);

                                // A bounds-only decode gives the mask's natural size, and
                                // multiplying by bili gives the layer's size on screen.
                                int outWidth = (int) (options.outWidth*bili),
                                        outHeight = (int) (options.outHeight*bili);
                                Bitmap ljimg = getBitmapByWidth(ljpath, outWidth, outHeight);
                                String[] tpwzsf = imgarr[maskIndex].split("◇");

                                // The same options object is reused, so this bounds decode
                                // overwrites outWidth and outHeight with the photo's size.
                                BitmapFactory.decodeFile(tpwzsf[0], options);

                                int bimgwidth = (int) (options.outWidth*bili),
                                        bimgheight = (int) (options.outHeight*bili);
                                int resultwidth, resultheight, resultx, resulty;
                                // Cover fit: the photo is scaled to fill the frame, and the
                                // overflow is split evenly. Example: a frame of 300x200 (ratio
                                // 1.5) and a photo of 400x400 (ratio 1) take the first branch. The
                                // photo becomes 300x300 at y = (200 - 300) / 2 = -50, so 50 px are
                                // cut at top and bottom.
                                if ((float) outWidth / outHeight > (float) bimgwidth / bimgheight) {
                                    resultwidth = outWidth;
                                    resultheight = bimgheight * outWidth / bimgwidth;
                                    resultx = 0;
                                    resulty = (outHeight - resultheight) / 2;
                                } else {
                                    resultheight = outHeight;
                                    resultwidth = bimgwidth * outHeight / bimgheight;
                                    resulty = 0;
                                    resultx = (outWidth - resultwidth) / 2;

                                }
                                Point tpwz;
                                float tpsize;
                                // A stored entry has four fields, and its offset is in template
                                // pixels, so it is multiplied by bili. An entry holding only a
                                // path uses the centred fit and scale 1.
                                if (tpwzsf.length == 4) {
                                    tpwz = new Point((int) (Integer.valueOf(tpwzsf[1]) * bili), (int) (Integer.valueOf(tpwzsf[2])*bili));
                                    tpsize = Float.valueOf(tpwzsf[3]);
                                } else {
                                    tpwz = new Point(resultx, resulty);
                                    tpsize = 1;
                                }

                                Bitmap smimg = getBitmapByWidth(tpwzsf[0], resultwidth, resultheight);

                                // The layer receives the fitted photo, the mask and the frame
                                // size; imagepath is what the save button writes back.
                                testimagezoom ts = new testimagezoom(this, smimg, ljimg, outWidth, outHeight);
                                ts.setpositionandsize(tpwz, tpsize);
                                ts.imagepath = tpwzsf[0];
                                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(outWidth, outHeight);
                                param2.setMargins((int) (clip.wr_x*bili), (int) (clip.wr_y*bili), 0, 0);
                                // myid starts at 1 for the first mask.
                                ts.myid = maskIndex + 1;
                                imagecontent.addView(ts, param2);
                                onezoomimageList.add(ts);

                                // DOWN resets the drag state and closes the keyboard. A release
                                // after no more than 10 move events selects this layer and toggles
                                // changeimagebutton, which slides in when it appears.
                                ts.setlistener(new testimagezoom.onimagezoomclickListener() {
                                    @Override
                                    public void onimagezoomclick(MotionEvent event, testimagezoom obj) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN:
                                                moved = false;
                                                hideKeyBoard();
                                                movenum = 0;
                                                break;
                                            case MotionEvent.ACTION_MOVE:

                                                movenum++;
                                                if (movenum > 10) {
                                                    moved = true;

                                                }
                                                break;
                                            case MotionEvent.ACTION_UP:
                                                if (!moved) {

                                                    current = obj;
                                                    int x = obj.getLeft() + obj.getWidth() / 2;
                                                    int y = obj.getTop() + 8 * obj.getHeight() / 9;

                                                    if (changeimagebutton.getVisibility() != View.VISIBLE) {
                                                        changeimagebutton.setVisibility(View.VISIBLE);
                                                        Animation operatingAnim = AnimationUtils.loadAnimation(PhotoEditorActivity.this, R.anim.push_bottom_in);
                                                        changeimagebutton.startAnimation(operatingAnim);
                                                    } else {
                                                        changeimagebutton.setVisibility(View.GONE);
                                                    }

                                                }
                                                break;
                                        }
                                    }
                                });
                                maskIndex++;
                            } else {

                                // Images without a mask are fixed pictures. A positive wr_width or
                                // wr_height replaces the file's own size before scaling by bili.
                                String ttpath = getfullpath(modelsData.myId, clip.wr_img);
                                BitmapFactory.Options options = new BitmapFactory.Options();

                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(ttpath, options);

                                int outWidth, outHeight;
                                if (clip.wr_width > 0) {
                                    outWidth = (int) (clip.wr_width * bili);
                                } else
                                    outWidth = (int) (options.outWidth * bili);
                                if (clip.wr_height > 0) {
                                    outHeight = (int) (clip.wr_height * bili);
                                } else {
                                    outHeight = (int) (options.outHeight * bili);
                                }
                                Bitmap ttimg = getBitmapByWidth(ttpath, outWidth, outHeight);

                                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(outWidth, outHeight);
                                param.setMargins((int) (clip.wr_x*bili), (int) (clip.wr_y*bili), 0, 0);
                                ImageView onett = new ImageView(PhotoEditorActivity.this);
                                onett.setImageBitmap(ttimg);
                                imagecontent.addView(onett, param);

                            }
                        } else {
                            if (textsetting!=null) {
                                // The i-th text entry belongs to the i-th text clip, matching the
                                // order the save button writes them in.
                                String[] xxyy = textarr[textIndex].split("◇");
                                clip.wr_text = xxyy[0];
                                clip.point.x = Integer.valueOf(xxyy[1]);
                                clip.point.y = Integer.valueOf(xxyy[2]);
                            }
                            // The font size is scaled to the screen and rounded up; for example,
                            // 25 with bili 1.5 becomes 38. Only this in-memory clip changes.
                            clip.wr_ftsize=(int)Math.ceil(clip.wr_ftsize*bili);
                            // textIndex becomes the layer's myid, which the save button sorts on.
                            viewaddtextzoom(clip,false,textIndex);
                            textIndex++;
                        }
                    }
                    /* 编辑文字的界面*/
                    wenzhiv=(EditText) findViewById(R.id.editText7);
                    wenzhiv.setVisibility(View.GONE);

                    wenzhiv.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {

                            // Enter re-renders the current text layer with the typed text in that
                            // layer's current style.
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                Mtext onetext = new Mtext();
                                onetext.mytext = wenzhiv.getText().toString();
                                onetext.Mcolor = currenttextzoom.mytypeface.mycolor;
                                onetext.bold = currenttextzoom.mytypeface.cuti;
                                onetext.Typeface = currenttextzoom.mytypeface.ziti;
                                onetext.shadow = currenttextzoom.mytypeface.yy;
                                onetext.Msize = currenttextzoom.mytypeface.Msize;
                                viewaddtextzoom(onetext,true,0);
                                hideKeyBoard();

                            }
                            return false; // 注意了，这里一定要返回false，否则后续的EditText接收不到ENTER事件了
                        }
                    });
                    imagecontent.setOnClickListener(new View.OnClickListener() { //点击空白处隐藏键盘

                        @Override
                        public void onClick(View view) {
                            hideKeyBoard();
                        }
                    });
                }

            }else{

            // XML template: the same kinds of layers, read from Template.xml.
            List<Modelxml> templatexmls = readxml(modelid);
            Modelxml onetemplate = templatexmls.get(dijiz);



            if (onetemplate.Backgroundimage != null) {
                String url = getfullpath( onetemplate.myid, onetemplate.Backgroundimage);
                Bitmap backimg = getBitmapByWidth(url, contentvw, contentvh);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(contentvw, contentvh);
                ImageView onett = new ImageView(PhotoEditorActivity.this);
                onett.setImageBitmap(backimg);
                imagecontent.addView(onett, param);
                onett.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                      hideKeyBoard();

                    }
                });
            }

            // One stored photo entry per Lvjing, in list order. Fitting and stored entries follow
            // the same rules as the JSON masks above, with positions taken from the Lvjing.
            if (onetemplate.Lvjings != null) {
                String imgsetingstr = thisworks.imgseting;
                String[] imgarr = imgsetingstr.split("◆");
                for (int i = 0; i < onetemplate.Lvjings.size(); i++) {

                    Lvjing onezz = onetemplate.Lvjings.get(i);
                   String ljpath =  getfullpath( onetemplate.myid, onezz.background);
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(ljpath, options);

                    int outWidth = (int) (options.outWidth*bili),
                            outHeight = (int) (options.outHeight*bili);

                    Bitmap ljimg = getBitmapByWidth(ljpath, outWidth, outHeight);


                    String[] tpwzsf = imgarr[i].split("◇");

                    BitmapFactory.decodeFile(tpwzsf[0], options);

                    int bimgwidth = (int) (options.outWidth*bili),
                            bimgheight = (int) (options.outHeight*bili);
                    int resultwidth, resultheight, resultx, resulty;
                    if ((float) outWidth / outHeight > (float) bimgwidth / bimgheight)

                    {
                        resultwidth = outWidth;
                        resultheight = bimgheight * outWidth / bimgwidth;
                        resultx = 0;
                        resulty = (outHeight - resultheight) / 2;
                    } else {
                        resultheight = outHeight;
                        resultwidth = bimgwidth * outHeight / bimgheight;
                        resulty = 0;
                        resultx = (outWidth - resultwidth) / 2;

                    }
                    Point tpwz;
                    float tpsize;
                    if (tpwzsf.length == 4) {
                        tpwz = new Point((int) (Integer.valueOf(tpwzsf[1]) * bili), (int) (Integer.valueOf(tpwzsf[2])*bili));
                        tpsize = Float.valueOf(tpwzsf[3]);
                    } else {
                        tpwz = new Point(resultx, resulty);
                        tpsize = 1;
                    }

                    Bitmap smimg = getBitmapByWidth(tpwzsf[0], resultwidth, resultheight);

                   testimagezoom ts = new testimagezoom(this, smimg, ljimg, outWidth, outHeight);
                    ts.setpositionandsize(tpwz, tpsize);
                    ts.imagepath = tpwzsf[0];
                    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(outWidth, outHeight);
                    param2.setMargins((int) (onezz.position.x*bili), (int) (onezz.position.y*bili), 0, 0);
                    ts.myid = i + 1;
                    imagecontent.addView(ts, param2);
                    onezoomimageList.add(ts);

                    ts.setlistener(new testimagezoom.onimagezoomclickListener() {
                        @Override
                        public void onimagezoomclick(MotionEvent event, testimagezoom obj) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    moved = false;
                                    hideKeyBoard();
                                    movenum = 0;
                                    break;
                                case MotionEvent.ACTION_MOVE:

                                    movenum++;
                                    if (movenum > 10) {
                                        moved = true;

                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if (!moved) {

                                        current = obj;
                                        int x = obj.getLeft() + obj.getWidth() / 2;
                                        int y = obj.getTop() + 8 * obj.getHeight() / 9;

                                        if (changeimagebutton.getVisibility() != View.VISIBLE) {
                                            changeimagebutton.setVisibility(View.VISIBLE);
                                            Animation operatingAnim = AnimationUtils.loadAnimation(PhotoEditorActivity.this, R.anim.push_bottom_in);
                                            changeimagebutton.startAnimation(operatingAnim);
                                        } else {
                                            changeimagebutton.setVisibility(View.GONE);
                                        }

                                    }
                                    break;
                            }
                        }
                    });
                }
            }

            // Overlays are shown at their natural size times bili and cannot be moved.
            if (onetemplate.Mmaps != null) {

                for (int i = 0; i < onetemplate.Mmaps.size(); i++) {

                    Mmap onemap = onetemplate.Mmaps.get(i);
                    String ttpath = getfullpath( onetemplate.myid, onemap.background);
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(ttpath, options);

                    int outWidth,outHeight;
                    outWidth = (int) (options.outWidth*bili);
                    outHeight =(int) (options.outHeight*bili);

                    Bitmap ttimg = getBitmapByWidth(ttpath, outWidth, outHeight);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(outWidth, outHeight);
                    param.setMargins((int) (onemap.position.x*bili), (int) (onemap.position.y*bili), 0, 0);
                    ImageView onett = new ImageView(PhotoEditorActivity.this);
                    onett.setImageBitmap(ttimg);
                    imagecontent.addView(onett, param);

                }
            }
            if (onetemplate.Mtexts != null) {
                syncImageLoader= new QT_network();
                syncImageLoader.sfhc = false;
                String textsetting = thisworks.textsetting;
                String[] textarr = null;
                if (textsetting != null) {
                    textarr = textsetting.split("◆");
                }

                for (int i = 0; i < onetemplate.Mtexts.size(); i++) {
           Mtext onetext=onetemplate.Mtexts.get(i);
                        if (textsetting != null) {
                            // textarr[i] belongs to Mtexts[i], as written by the save button.
                            String[] xxyy = textarr[i].split("◇");
                            onetext.mytext = xxyy[0];
                            onetext.position.x = Integer.valueOf(xxyy[1]);
                            onetext.position.y = Integer.valueOf(xxyy[2]);
                        }
                    onetext.Msize=(int)Math.ceil(onetext.Msize*bili);
                    viewaddtextzoom(onetext,false,i);
                }
            }
            /* 编辑文字的界面*/
                wenzhiv=(EditText) findViewById(R.id.editText7);
                wenzhiv.setVisibility(View.GONE);

                wenzhiv.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {

                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            Mtext onetext = new Mtext();
                            onetext.mytext = wenzhiv.getText().toString();
                            onetext.Mcolor = currenttextzoom.mytypeface.mycolor;
                            onetext.bold = currenttextzoom.mytypeface.cuti;
                            onetext.Typeface = currenttextzoom.mytypeface.ziti;
                            onetext.shadow = currenttextzoom.mytypeface.yy;
                            onetext.Msize = currenttextzoom.mytypeface.Msize;
                            viewaddtextzoom(onetext,true,0);
                            hideKeyBoard();

                        }
                        return false; // 注意了，这里一定要返回false，否则后续的EditText接收不到ENTER事件了
                    }
                });
                imagecontent.setOnClickListener(new View.OnClickListener() { //点击空白处隐藏键盘

                    @Override
                    public void onClick(View view) {
                            hideKeyBoard();
                    }
               });

}
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

    }
    /**
     * Dispatches on resultCode, not requestCode. RESULT_OK is an album pick for the selected photo
     * layer, and 2 carries new text in the 'mytext' extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:


                for (Iterator iterator = Bimp.drr.values().iterator(); iterator
                        .hasNext(); ) {
                    String fpath = (String) iterator.next();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fpath, options);

                    // The layout size is already in screen pixels, so the cover fit below, the
                    // same rule as in onCreate, applies no bili.
                    RelativeLayout.LayoutParams ly = (RelativeLayout.LayoutParams) current.getLayoutParams();

                    int  outWidth = ly.width,
                            outHeight =ly.height;

                    int bimgwidth = options.outWidth,
                            bimgheight = options.outHeight,
                            resultwidth,resultheight,resultx,resulty;
                    if((float)outWidth/outHeight>(float)bimgwidth/bimgheight) {
                        resultwidth =outWidth;
                        resultheight =bimgheight*outWidth/bimgwidth;
                        resultx=0;
                        resulty=(outHeight-resultheight)/2;

                    }else{
                        resultheight =outHeight;
                        resultwidth =bimgwidth*outHeight/bimgheight;
                        resulty=0;
                        resultx=(outWidth-resultwidth)/2;
                    }

                    Bitmap smimg=getBitmapByWidth(fpath,resultwidth,resultheight);
                    current.imagepath = fpath;
                    System.gc();
                    current.mainBmp = null;
                    current.mainBmp =smimg;
                    // The new photo starts centred at scale 1, and its path is what the next save
                    // stores.
                    current.setpositionandsize(new Point(resultx, resulty),1);
                    current.invalidate();
                    changeimagebutton.setVisibility(View.GONE);


                }
Bimp.resetvalue();
                break;
            case 2:
                // Re-renders the current text layer with the returned text, keeping that layer's
                // colour, weight, font, shadow and size.
                String mytext=data.getStringExtra("mytext");
                Mtext onetext=new Mtext();
                onetext.mytext=mytext;
                onetext.Mcolor= currenttextzoom.mytypeface.mycolor;
                onetext.bold= currenttextzoom.mytypeface.cuti;
                onetext.Typeface= currenttextzoom.mytypeface.ziti;
                onetext.shadow= currenttextzoom.mytypeface.yy;
                onetext.Msize=currenttextzoom.mytypeface.Msize;
                viewaddtextzoom(onetext,true,0);
                break;
            default:
                break;
        }
    }

    /**
     * Needs wenzhiv, which onCreate assigns after the layers are built.
     */
    private void hideKeyBoard() {
        wenzhiv.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
//强制隐藏键盘
        imm.hideSoftInputFromWindow(wenzhiv.getWindowToken(), 0);
    }

    private QT_network syncImageLoader ;
    /**
     * Requests the rendered image of a JSON text clip. The text is URL-encoded as UTF-8, and
     * colour parameters are added only when the colour int is non-zero. Example: '#000000' parses
     * to 0xFF000000 and is sent as r=0&g=0&b=0, while a colour int of 0 sends no colour. With
     * isediting, the current text layer's bitmap is replaced; otherwise a new layer is added at
     * textClip.point.
     */
    private void viewaddtextzoom(final Clips textClip, final boolean isediting, final int iindex) {
        String strr = textClip.wr_text;

        try {
            strr = URLEncoder.encode(strr, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        int rgb = Color.parseColor(textClip.wr_textColor);//文字颜色
        int red = Color.red(rgb);
        int green =Color.green(rgb);
        int blue= Color.blue(rgb);
        String rgbstr ="";
        if (rgb!=0){
            rgbstr="&r="+red+"&g="+green+"&b="+blue;
        }
        final String url = QT_RestClient.BASE_URL + "/zhi.php?ziti="+textClip.wr_font+"&str="+strr+"&fsize="+textClip.wr_ftsize+"&bold="+0+"&yy="+0+rgbstr;
        // The loader returns a cached drawable at once, handled below, or calls back with a
        // downloaded one; both paths do the same work.
        Drawable cacheImage =syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                if (imageDrawable != null) {
                    BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                    Bitmap bm = bd.getBitmap();
                    if (isediting){
                        System.gc();
                        currenttextzoom.mainBmp = null;
                        currenttextzoom.mainBmp = bm;



                        currenttextzoom.resettext();
                        currenttextzoom.invalidate();}
                    else
                    {   viewaddtietu(bm,textClip.point,iindex);
                    }
// Runs after viewaddtietu, which has just made the new layer current, so the style is stored on
// that layer.
setcurrentziti(textClip);
                }

            }
        });
        if (cacheImage != null) {
            BitmapDrawable bd = (BitmapDrawable) cacheImage;
            Bitmap bm = bd.getBitmap();
            if (isediting){
                System.gc();
                currenttextzoom.mainBmp = null;
                currenttextzoom.mainBmp =bm;
                currenttextzoom.resettext();
                currenttextzoom.invalidate();}
            else
            {viewaddtietu(bm,textClip.point,iindex);
            }
            setcurrentziti(textClip);

        }

    }

    /**
     * Same as the clip version, for XML texts; bold and shadow are sent as 1 or 0.
     */
    private void viewaddtextzoom(final Mtext onetext,final boolean isediting,final int iindex) {
        String strr = onetext.mytext;

        try {
            strr = URLEncoder.encode(strr, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String onetextcuti;
        if (onetext.bold){

            onetextcuti= "1";
        }
        else
        {onetextcuti="0";
        }
        String onetextyy;
        if (onetext.shadow ){

            onetextyy= "1";
        }
        else
        {onetextyy="0";
        }
        int rgb = onetext.Mcolor;//文字颜色
        int red = Color.red(rgb);
        int green =Color.green(rgb);
        int blue= Color.blue(rgb);
        String rgbstr ="";
        if (rgb!=0){
            rgbstr="&r="+red+"&g="+green+"&b="+blue;
        }
        final String url = QT_RestClient.BASE_URL + "/zhi.php?ziti="+onetext.Typeface+"&str="+strr+"&fsize="+onetext.Msize+"&bold="+onetextcuti+"&yy="+onetextyy+rgbstr;
        Drawable cacheImage =syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                if (imageDrawable != null) {
                    BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                    Bitmap bm = bd.getBitmap();
                    if (isediting){
                        System.gc();
                        currenttextzoom.mainBmp = null;
                        currenttextzoom.mainBmp = bm;

                        currenttextzoom.resettext();
                        currenttextzoom.invalidate();}
                    else
                    {   viewaddtietu(bm,onetext.position,iindex);
                    }
                    setcurrentziti(onetext);
                }

            }
        });
        if (cacheImage != null) {
            BitmapDrawable bd = (BitmapDrawable) cacheImage;
            Bitmap bm = bd.getBitmap();
            if (isediting){
                System.gc();
                currenttextzoom.mainBmp = null;
                currenttextzoom.mainBmp =bm;
                currenttextzoom.resettext();
                currenttextzoom.invalidate();}
            else
            {viewaddtietu(bm,onetext.position,iindex);
            }
            setcurrentziti(onetext);

        }

    }
    /**
     * Copies the text and style into a new Typeface on the current text layer. The save button
     * reads the text from it, and the edit paths copy the style from it.
     */
    private void setcurrentziti(Mtext onetext){
        Typeface mytypeface = new Typeface();
        mytypeface.mytext = onetext.mytext;
        mytypeface.mycolor=onetext.Mcolor;
        mytypeface.cuti=onetext.bold;
        mytypeface.ziti=onetext.Typeface;
        mytypeface.yy=onetext.shadow;
        mytypeface.Msize=onetext.Msize;
        currenttextzoom.mytypeface = mytypeface;
    }
    /**
     * Clip texts are requested without bold or shadow, so both flags are stored as false to match.
     */
    private void setcurrentziti(Clips textClip){
        Typeface mytypeface = new Typeface();
        mytypeface.mytext = textClip.wr_text;
        mytypeface.mycolor=Color.parseColor(textClip.wr_textColor);
        mytypeface.cuti=false;
        mytypeface.ziti=textClip.wr_font;
        mytypeface.yy=false;
        mytypeface.Msize=textClip.wr_ftsize;
        currenttextzoom.mytypeface = mytypeface;
    }
    /**
     * Adds a movable text layer the size of the rendered bitmap, at a template position scaled by
     * bili; a null position falls back to (88, 272). The new layer becomes currenttextzoom and is
     * marked as checked.
     */
    public void viewaddtietu(Bitmap bimp, Point position,int iindex) {

        tietutimagezoom  ts= new tietutimagezoom(this, bimp, bimp.getWidth(), bimp.getHeight(),1);
        ts.myid=iindex;
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(bimp.getWidth(), bimp.getHeight());
        ts.istext=true;
        ts.moveable=true;
        int xx = 88;
        int yy = 272;
        if (position!=null) {
            xx = position.x;
            yy = position.y;
        }

        param2.setMargins((int) (xx * bili), (int) (yy * bili), 0, 0);
        imagecontent.addView(ts, param2);
        ts.resetbitmap();
        onettzoomimageList.add(ts);
        currenttextzoom = ts;
        ts.setChacked(true);


        ts.setlistener(new tietutimagezoom.onttimagezoomclickListener() {
            int lastX, lastY; // 记录按下时的位置


            @Override
            public void onttimagezoomclick(MotionEvent event, tietutimagezoom obj) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_MOVE:

                        // Raw screen coordinates are used, so the distance does not shift as the
                        // layer itself moves. Example: a move of 6 and 8 px gives 36 + 64 = 100,
                        // which is not a drag; 6 and 9 gives 117, which is.
                        int dx = (int) event.getRawX();
                        int dy = (int) event.getRawY();
                        // 移动距离超过10像素视为拖动
                        if ((Math.abs(lastX-dx)*Math.abs(lastX-dx)+Math.abs(lastY-dy)*Math.abs(lastY-dy))>100)
                            djwzyd=true;

                        break;


                    case MotionEvent.ACTION_UP:

                        // A tap without a drag opens EditMTextActivity with the text box content,
                        // which the DOWN handler has set to this layer's text.
                        if(!djwzyd) {

                            Intent intent = new Intent(PhotoEditorActivity.this, EditMTextActivity.class);

                            intent.putExtra("mytext", wenzhiv.getText().toString());

                            startActivityForResult(intent, 0);

                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        djwzyd=false;
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams) obj.getLayoutParams();
                        // Removing the view and adding it back with its own params moves it to the
                        // end of the child list, so it draws above the other layers.
                        imagecontent.removeView(obj);
                        imagecontent.addView(obj, param3);
                        currenttextzoom = obj;


                                        /* 让编辑文字框显示出正在编辑的文字*/
                        Typeface tp = obj.mytypeface;
                        wenzhiv.setText(tp.mytext);

                        break;


                }

            }

            @Override
            public void onttdelclick(tietutimagezoom obj) {
            }
        });


    }

    /**
     * Parses Template.xml into one Modelxml per element child of the root, each child being a
     * page. Inside a page, Background gives the image path, Masks/Mask and Maps/Map give a path
     * attribute and an 'x,y' text body, and Texts/Text adds string, font, size, colour, bold,
     * shadow and movable attributes. A missing file and parse errors are thrown to the caller.
     */
    private List readxml(int mymodelid) throws IOException, SAXException, ParserConfigurationException {
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String path = sdkpath + "/qitu/Models/" +String.valueOf(mymodelid) + "/Template.xml";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 禁止DOCTYPE，防止外部实体注入；不支持该特性的解析器忽略
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        FileInputStream fin;
        fin = new FileInputStream(path);
        Document doc;
        // The stream is closed in finally, even when parsing fails.
        try {
            doc = builder.parse(fin);
        } finally {
            fin.close();
        }
        Element rootElement = doc.getDocumentElement();
        NodeList items = rootElement.getChildNodes();
        List<Modelxml> templatexmls = new ArrayList<Modelxml>();
        for (int i = 0; i < items.getLength(); i++) {
            Node subNode = items.item(i);
            if (subNode.getNodeType() == Node.ELEMENT_NODE) {
                Element onetemplatexml = (Element) subNode;
                Modelxml onetemplate = new Modelxml();
                onetemplate.myid=mymodelid;
                NodeList nodeitems = onetemplatexml.getChildNodes();
                for (int y = 0; y < nodeitems.getLength(); y++) {
                    Node bgnode = nodeitems.item(y);
                    if (bgnode.getNodeType() == Node.ELEMENT_NODE) {
                        Element childElement = (Element) bgnode;
                        if (childElement.getNodeName().equals("Background")) {
                            onetemplate.Backgroundimage = childElement.getAttribute("path");
                        }
                        if (childElement.getNodeName().equals("Masks")) {   //读取滤镜
                            NodeList masks = childElement.getElementsByTagName("Mask");
                            List<Lvjing> lvjing = new ArrayList<Lvjing>();
                            for (int z = 0; z < masks.getLength(); z++) {
                                Node mynode = masks.item(z);
                                if (mynode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element mask = (Element)mynode ;
                                    Lvjing onlj = new Lvjing();
                                    onlj.background = mask.getAttribute("path");
                                    // The element's first child must be a text node of the form
                                    // 'x,y', e.g. '120,340'.
                                    String point = mask.getFirstChild().getNodeValue();
                                    String[] chaifen = point.split(",");
                                    onlj.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
                                    lvjing.add(onlj);

                                }
                            }
                            onetemplate.Lvjings = lvjing;
                        }
                        if (childElement.getNodeName().equals("Maps")) {  //读取贴图
                            NodeList maps = childElement.getElementsByTagName("Map");
                            List<Mmap> mmaps = new ArrayList<Mmap>();
                            for (int z = 0; z < maps.getLength(); z++) {
                                Node mynode = maps.item(z);
                                if (mynode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element map = (Element) mynode;
                                    Mmap onlj = new Mmap();
                                    onlj.background = map.getAttribute("path");
                                    String point = map.getFirstChild().getNodeValue();
                                    String[] chaifen = point.split(",");
                                    onlj.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
                                    mmaps.add(onlj);
                                }
                            }
                            onetemplate.Mmaps = mmaps;
                        }
                        if (childElement.getNodeName().equals("Texts")) { //读取文字

                            NodeList maps = childElement.getElementsByTagName("Text");
                            List<Mtext> texts = new ArrayList<Mtext>();
                            for (int z = 0; z < maps.getLength(); z++) {
                                Node mynode = maps.item(z);
                                if (mynode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element map = (Element) mynode;
                                    Mtext onlj = new Mtext();
                                    onlj.mytext = map.getAttribute("str");
                                    onlj.Moveablce = (map.getAttribute("Moveable").equals("true"));
                                    onlj.Typeface = Integer.parseInt(map.getAttribute("Typeface"));
                                    // Converts the size by 72/96 in integer arithmetic; for
                                    // example, 32 becomes 24.
                                    onlj.Msize = Integer.parseInt(map.getAttribute("size"))*72/96;
                                    // Only a six-digit hex colour such as 'ff0000' is used;
                                    // anything else becomes white.
                                    if (map.getAttribute("color").length() == 6) {
                                        onlj.Mcolor = Color.parseColor("#" + map.getAttribute("color"));
                                    } else {
                                        onlj.Mcolor = Color.parseColor("#ffffff");
                                    }
                                    onlj.bold = (map.getAttribute("bold").equals("true"));
                                    onlj.shadow = (map.getAttribute("shadow").equals("true"));
                                    String point = map.getFirstChild().getNodeValue();
                                    String[] chaifen = point.split(",");
                                    onlj.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
                                    texts.add(onlj);
                                }
                            }
                            onetemplate.Mtexts = texts;

                        }
                    }
                }
                templatexmls.add(onetemplate);
            }
        }
        return templatexmls;

    }


    /**
     * Reads Default.json, a top-level array of pages, into ModelsData. A JSONException stops
     * parsing and returns the pages built so far, which can be an empty list. A
     * NullPointerException returns null, which the callers take as the signal to use the XML
     * template.
     */
    private List<ModelsData> readJsonObejct(int mymodelid) {
        JSONArray jsonArray;

        List<ModelsData> modelsDataList = new ArrayList<ModelsData>();
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String path = sdkpath + "/qitu/Models/" + String.valueOf(mymodelid) + "/Default.json";
        String jsonStr = null;
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
            // available() is taken as the whole file length, and the file is read in one call.
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            jsonStr = EncodingUtils.getString(buffer, "UTF-8");
            // Wrapping the array in an object lets it be read through JSONObject.getJSONArray.
            jsonStr ="{\"Models\":"+jsonStr+"}";
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            jsonArray = jsonObject.getJSONArray("Models");

            for (int i=0;i<jsonArray.length();i++){
                JSONObject js1 = jsonArray.getJSONObject(i);
                ModelsData modelsData = new ModelsData();
                modelsData.myId = mymodelid;
                modelsData.id = js1.getInt("id");
               JSONArray ja = js1.getJSONArray("clips");
                List<Clips> clipsList = new ArrayList<Clips>();

               //冒泡排序  根据wr_z从小到大确定图片的图层
                for (int j=0;j<ja.length();j++){
                    for (int k=0;k<ja.length()-j-1;k++) {
                        JSONObject js2 = ja.getJSONObject(k);
                        JSONObject jss = ja.getJSONObject(k+1);
                        if (js2.getInt("wr_z")>jss.getInt("wr_z")){
                            ja.put(k,jss);
                            ja.put(k+1,js2);
                        }
                    }
                }

                int maskSum = 0;
                // textSize counts text clips and maskSum counts mask clips; the save button
                // compares textSize with the number of text layers.
                int textSize = 0;

                for (int j=0;j<ja.length();j++){
                    JSONObject js2 = ja.getJSONObject(j);
                    Clips clips = new Clips();
                    clips.type = js2.getInt("type");
                    clips.wr_effect = js2.getString("wr_effect");
                    clips.wr_opacity = js2.getInt("wr_opacity");
                    clips.wr_speed = js2.getDouble("wr_speed");
                    clips.wr_delay = js2.getDouble("wr_delay");
                    clips.wr_x = js2.getInt("wr_x");
                    clips.wr_y = js2.getInt("wr_y");
                    clips.wr_background = js2.getString("wr_background");
                    clips.wr_z = js2.getInt("wr_z");
                    clips.$$hashKey = js2.getString("$$hashKey");
                    try {
                        clips.wr_link = js2.getString("wr_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        clips.wr_link="";
                    }
                // Every clip whose type is not 1 is read as text and counted in textSize; type 1
                // is an image.
                if (clips.type!=1) { //文字
                    clips.wr_text = js2.getString("wr_text");
                    clips.wr_textColor = js2.getString("wr_textcolor");
                    clips.wr_ftsize = js2.getInt("wr_ftsize");
                    clips.wr_lineheight = js2.getDouble("wr_lineheight");
                    clips.wr_font = js2.getInt("wr_font");
                    clips.point = new Point(clips.wr_x, clips.wr_y);
                    textSize++;
                    clipsList.add(clips);
                }else { //照片
                    clips.wr_width = js2.getInt("wr_width");
                    clips.wr_height = js2.getInt("wr_height");
                    clips.wr_img = js2.getString("wr_img");
                    clips.$$hashKey = js2.getString("$$hashKey");
                    try {
                        // wr_ismask is optional and defaults to false; only masks are counted in
                        // maskSize.
                        clips.wr_ismask = js2.getBoolean("wr_ismask");
                    } catch (JSONException e) {
                        clips.wr_ismask=false;
                    }
                    if (clips.wr_ismask)
                        maskSum++;
                    clipsList.add(clips);
                    }

                }

                modelsData.clips = clipsList;
                modelsData.maskSize = maskSum;
                modelsData.textSize = textSize;
                // Only the first entry of mybackground is read.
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
                myBackground.wr_img = js3.getString("wr_img");   //背景图片
                try {
                    // wr_webpage is optional; an empty string means the page has no web link.
                    myBackground.webPage = js3.getString("wr_webpage");
                } catch (JSONException e) {
                    myBackground.webPage = "";
                }
                String colorStr = "#ffffff"; //没有背景色时使用白色
                try {
                    colorStr = js3.getString("wr_color");
                } catch (JSONException e) {
                }
                // Accepts "rgb(r,g,b)", e.g. "rgb(255,0,0)" or "rgb(255, 0, 0)" gives opaque red, or
                // any string Color.parseColor takes. A missing wr_color keeps white.
                if (colorStr.contains("rgb")) {
                    colorStr = colorStr.substring(colorStr.indexOf("(") + 1, colorStr.lastIndexOf(")")).trim();
                    String[] strs = colorStr.split("\\s*,\\s*");
                    myBackground.wr_color = Color.rgb(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2]));
                }else
                    myBackground.wr_color = Color.parseColor(colorStr);
                modelsData.myBackgrounds = myBackground;

                modelsData.$$hashKey = js1.getString("$$hashKey");
                modelsDataList.add(modelsData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        return modelsDataList;
    }

    /**
     * Registers the XML finish callback; without one, the activity finishes after saving.
     */
    public void setlistener(onmakefinishListener ls){
        mylistener = ls;
    }
    /**
     * Registers the JSON finish callback, which also receives the mask paths, overlay paths and
     * background path.
     */
    public void setJsonlistener(onmakeJsonfinishListener js){
        jsonListener=js;
    }
    /**
     * Builds the 720x1068 composite for an XML template: background, masked photos, then overlays.
     * Texts are fetched and drawn asynchronously, and addtietu saves once the last one arrives;
     * without texts the image is saved here at once. imageIterator must yield one photo entry per
     * Lvjing.
     */
    public void creadpicture(Modelxml modelxml, int zpid,int pageindex, Iterator<String> imageIterator){
        mypageindex=pageindex;
        myzpid = zpid;
        syncImageLoader = new QT_network();
        syncImageLoader.sfhc = false;
        // The canvas is in template pixels, so stored positions are used without bili.
        resultimg = Bitmap.createBitmap(720, 1068, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultimg);
        Paint paint = new Paint();
        if (modelxml.Backgroundimage != null) {  //背景图层
            Bitmap backimg ;

            String  url = getfullpath(modelxml.myid,modelxml.Backgroundimage);
            backimg = getImageBitmap(url);
            canvas.drawBitmap(backimg, 0, 0, paint);

        }
        imagesetting = "";
        if (modelxml.Lvjings != null) {
            for (int i = 0; i < modelxml.Lvjings.size(); i++) {    //绘制照片层
                Lvjing onezz = modelxml.Lvjings.get(i);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

              // The mask file's size sets the size of the photo layer.
              BitmapFactory.decodeFile(getfullpath(modelxml.myid,onezz.background),options);

                int outWidth = options.outWidth,
                        outHeight = options.outHeight;
                Bitmap zzlayer = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                // Each Lvjing consumes one entry, so the iterator must hold at least as many
                // entries as there are Lvjings.
                String imagepath = imageIterator.next();

                String[] tpwzsf = imagepath.split("◇");

                // The entry is kept as given, so the listener receives the settings as they were
                // saved.
                imagesetting = imagesetting + imagepath + "◆";//取得图片配置信息
                BitmapFactory.decodeFile(tpwzsf[0], options);

                int bimgwidth = options.outWidth,
                        bimgheight = options.outHeight;
                int resultwidth, resultheight, resultx, resulty;
                // Same cover fit as in onCreate, at template size.
                if ((float) outWidth / outHeight > (float) bimgwidth / bimgheight)

                {
                    resultwidth = outWidth;
                    resultheight = bimgheight * outWidth / bimgwidth;
                    resultx = 0;
                    resulty = -(resultheight - outHeight) / 2;
                } else {
                    resultheight = outHeight;
                    resultwidth = bimgwidth * outHeight / bimgheight;
                    resulty = 0;
                    resultx = -(resultwidth - outWidth) / 2;

                }
                Point tpwz;
                float tpsize;
                // Stored offsets are already in template pixels; the scale enlarges the decoded
                // photo.
                if (tpwzsf.length == 4) {
                    tpwz = new Point(Integer.valueOf(tpwzsf[1]), Integer.valueOf(tpwzsf[2]));
                    tpsize = Float.valueOf(tpwzsf[3]);
                } else {
                    tpwz = new Point(resultx, resulty);
                    tpsize = 1;
                }
                // Example: a 300x300 fit at scale 1.2 is decoded at 360x360.
                Bitmap smimg = getBitmapByWidth(tpwzsf[0], (int) (resultwidth * tpsize), (int) (resultheight * tpsize));

                Canvas mCanvas = new Canvas(zzlayer);

                Bitmap mask = getImageBitmap(getfullpath(modelxml.myid,onezz.background)); //获取透明图片
                // The mask is drawn on the page first, and the cut-out photo is drawn over it at
                // the same spot.
                canvas.drawBitmap(mask, onezz.position.x, onezz.position.y, paint);//在画布上绘制遮片模板
                // DST_IN keeps the photo's pixels only where the mask has alpha, scaled by that
                // alpha, so the photo takes the mask's shape.
                Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
                // 设置混合模式
                paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // 绘制源图形
                mCanvas.drawBitmap(smimg, tpwz.x, tpwz.y, null); //在遮片上绘制要添加的图片
                // 绘制目标图案
                mCanvas.drawBitmap(mask, 0, 0, paint3);//在遮片上先绘制模板在选择模式从而达到绘制一个有镂空模板的图片
                paint3.setXfermode(null);
                canvas.drawBitmap(zzlayer, onezz.position.x, onezz.position.y, paint);//在画布上绘制有镂空模板的图片
            }

        }
        if (modelxml.Mmaps != null) {    //绘制贴图层

            for (int i = 0; i < modelxml.Mmaps.size(); i++) {
                Mmap onemap = modelxml.Mmaps.get(i);
                Bitmap onebmp ;

                onebmp=getImageBitmap(getfullpath(modelxml.myid, onemap.background));
                canvas.drawBitmap(onebmp, onemap.position.x, onemap.position.y, paint);

            }
        }
        if (modelxml.Mtexts!= null) {
            // textcount is set before any request, because a cached text image calls addtietu at
            // once and the save test needs the final count.
            textcount=modelxml.Mtexts.size();
            havetext=0;
            textfailed=0;
            for (int i = 0; i < modelxml.Mtexts.size(); i++) {
                Mtext onetext = modelxml.Mtexts.get(i);
                addtextzoom(onetext);

            }

        }else{
            String name;
            if (isEdit){
                // Keeps the file name part of bigimgpath, e.g. 'a/b/name.jpg' gives 'name.jpg', so
                // the old composite is overwritten.
                int xgwz=bigimgpath.lastIndexOf("/")+1;
                name=bigimgpath.substring(xgwz);
                isEdit=false;
            }else {
                 // A new composite gets a random 8-character name.
                 name = getFileName() + ".jpg";
            }
            FileDoHelper.saveZpImage(resultimg, name ,myzpid);  //保存输出后的图片

            bigimg=name;
            System.gc();
            resultimg = null;
            if(mylistener!=null){
                mylistener.onmakefinish(imagesetting,bigimg);}
            else{
            PhotoEditorActivity.this.finish();}

        }
    }

    /**
     * Builds the 720x1068 composite for a JSON page. It draws the background or a colour fill and
     * an optional message label, then the clips in z order. Masks and overlays are drawn at once,
     * and texts are requested through addJsonText. These files come from the album folder
     * qt_images/<zpid>, not the template folder, and their paths are recorded in Bimp.drr3.
     * imageIterator must yield one photo entry per mask clip.
     */
    public void creadpicture(ModelsData modelsData, int zpid,int pageindex, Iterator<String> imageIterator){
        isFin = false;
        Map<String,String> thisdrr = new HashMap<String, String>();
        mypageindex=pageindex;
        myzpid = zpid;
        syncImageLoader = new QT_network();
        syncImageLoader.sfhc = false;
        resultimg  = Bitmap.createBitmap(720, 1068, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultimg);
        Paint paint = new Paint();
        String back="";
        if (modelsData.myBackgrounds != null) {       //背景图层
            Bitmap backimg;
            String  url = getJsonFullpath(zpid,modelsData.myBackgrounds.wr_img);
            backimg = getImageBitmap(url);
            if (backimg!=null){
                Bitmap tpimg;
                back = getJsonFullpath(zpid,modelsData.myBackgrounds.wr_img);
                Bimp.drr3.put("back"+pageindex,back);
                // The background is stretched to the full 720x1068.
                tpimg = Bitmap.createScaledBitmap(backimg,canvas.getWidth(),canvas.getHeight(),true);
                canvas.drawBitmap(tpimg, 0, 0, paint);
            }else{
                canvas.drawColor(modelsData.myBackgrounds.wr_color);
            }
            // For a page with a web link, the three characters in msg are written in a column at
            // the centre, 100 px high, in dark grey.
            if (!modelsData.myBackgrounds.webPage.equals("")){
                String[] msg = new String[3];
                msg[0]="留";
                msg[1]="言";
                msg[2]="页";
                Paint ps = new Paint();
                ps.setStrokeWidth(3);
                ps.setTextAlign(Paint.Align.LEFT);
                ps.setTextSize(100);
                ps.setColor(Color.parseColor("#303030"));    //定义绘制color对象
                Rect bounds = new Rect();
                ps.getTextBounds(msg[1],0,msg[1].length(),bounds);

                Paint.FontMetricsInt fontMetrics = ps.getFontMetricsInt();

                // fontMetrics.top is negative, so this baseline centres the middle character's
                // font box vertically.
                int baseline = (canvas.getHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;  //高度要用字体的高度度量
                int x = canvas.getWidth()/2-bounds.width()/2;
                canvas.drawText(msg[1], x, baseline, ps);
                // The first character sits one line height (bottom - top) plus height/50, i.e. 21
                // px, above the middle one; the next line puts the third character the same
                // distance below.
                canvas.drawText(msg[0],x, baseline + (fontMetrics.top  -canvas.getHeight()/50 - fontMetrics.bottom),ps);
                canvas.drawText(msg[2], x, baseline + (fontMetrics.bottom+canvas.getHeight()/50 - fontMetrics.top),ps);
            }
        }
        imagesetting = "";
        String tietusetting="";
        String maskSetting = "";
        // isText is true when the page has text clips. Then saving waits for the text images in
        // addJsonTietu; otherwise it happens right after the loop.
        if (modelsData.textSize==0){
            isText = false;
        }else{
            isText = true;
        }
        if (modelsData.clips != null) {
            // Set before the loop, because a cached text image calls addJsonTietu at once.
            textcount=modelsData.textSize;
            havetext=0;
            textfailed=0;
            int maskIndex=0;
            for (int i = 0; i < modelsData.clips.size(); i++) {
                Clips clip = modelsData.clips.get(i);
                if (clip.type==1) {    //绘制贴图层
                    if (clip.wr_ismask){    //有遮罩
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        String path = getJsonFullpath(zpid,clip.wr_img);
                        BitmapFactory.decodeFile(path, options);

                        int outWidth = options.outWidth,
                                outHeight = options.outHeight;
                        Bitmap zzlayer = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                        String imagepath = "";
                        // If the iterator runs out before a mask clip, the method returns here
                        // without saving or calling any listener.
                        if (imageIterator.hasNext() == false) {
                            return;
                        }
                        // If the backing map changed during iteration, imagepath stays empty.
                        try {
                            imagepath = imageIterator.next();
                        }catch(ConcurrentModificationException e){
                            e.printStackTrace();
                        }
                        String[] tpwzsf = imagepath.split("◇");

                        imagesetting = imagesetting + imagepath + "◆";//取得图片配置信息
                        BitmapFactory.decodeFile(tpwzsf[0], options);

                        int bimgwidth = options.outWidth,
                                bimgheight = options.outHeight;
                        int resultwidth, resultheight, resultx, resulty;
                        if ((float) outWidth / outHeight > (float) bimgwidth / bimgheight)

                        {
                            resultwidth = outWidth;
                            resultheight = bimgheight * outWidth / bimgwidth;
                            resultx = 0;
                            resulty = -(resultheight - outHeight) / 2;
                        } else {
                            resultheight = outHeight;
                            resultwidth = bimgwidth * outHeight / bimgheight;
                            resulty = 0;
                            resultx = -(resultwidth - outWidth) / 2;

                        }
                        Point tpwz;
                        float tpsize;
                        if (tpwzsf.length == 4) {
                            tpwz = new Point(Integer.valueOf(tpwzsf[1]), Integer.valueOf(tpwzsf[2]));
                            tpsize = Float.valueOf(tpwzsf[3]);
                        } else {
                            tpwz = new Point(resultx, resulty);
                            tpsize = 1;
                        }
                        Bitmap smimg = getBitmapByWidth(tpwzsf[0], (int) (resultwidth * tpsize), (int) (resultheight * tpsize));

                        Canvas mCanvas = new Canvas(zzlayer);

                        Bitmap mask = getImageBitmap(getJsonFullpath(zpid,clip.wr_img)); //获取透明图片
                        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // 设置混合模式
                        paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        // 绘制源图形
                        mCanvas.drawBitmap(smimg, tpwz.x, tpwz.y, null); //在遮片上绘制要添加的图片
                        // 绘制目标图案
                        mCanvas.drawBitmap(mask, 0, 0, paint3);//在遮片上先绘制模板在选择模式从而达到绘制一个有镂空模板的图片
                        paint3.setXfermode(null);
                        // Unlike the XML composite, the mask itself is not drawn on the page; only
                        // the cut-out photo is.
                        canvas.drawBitmap(zzlayer, clip.wr_x, clip.wr_y, paint);//在画布上绘制有镂空模板的图片
                        String p;
                        // While isEdit is set, each mask reuses the stored path at maskIndex.
                        if (isEdit) {
                            p = maskList.get(maskIndex);
                        } else {
                             // A new mask gets a random .png path in the album folder.
                             p = Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + zpid + "/" + getFileName() + ".png";
                        }
                        // Key example: page 2 and clip index 5 give 'mask2-5'.
                        Bimp.drr3.put("mask" + pageindex + "-" + i, p);

                        FileDoHelper.saveMask1(zzlayer,zpid,p);
                        // Paths are joined with '◆' and have no trailing separator, unlike
                        // imagesetting; for example, 'a.png◆b.png'.
                        if (maskSetting.equals(""))
                            maskSetting = p;
                        else
                          maskSetting = maskSetting +"◆"+p;
                        maskIndex++;
                    }else{
                        String path = getJsonFullpath(zpid,clip.wr_img);
                        Bitmap onebmp ;
                        onebmp=getImageBitmap(path);
                        int w,h;

                       // Non-mask images are stretched to wr_width and wr_height when these are
                       // positive; otherwise they keep their file size.
                       if (clip.wr_width > 0) {
                            w = clip.wr_width;
                        } else
                            w = onebmp.getWidth();
                        if (clip.wr_height > 0) {
                            h = clip.wr_height;
                        } else {
                            h = onebmp.getHeight();
                        }
                        onebmp = Bitmap.createScaledBitmap(onebmp,w,h,true);
                        canvas.drawBitmap(onebmp, clip.wr_x, clip.wr_y, paint);
                        String s = Environment.getExternalStorageDirectory().getPath()+ "/qitu/qt_images/" + zpid + "/" +
                                clip.wr_img;
                        // Overlays record their source path under 'map'+page+'-'+index and in
                        // tietusetting.
                        Bimp.drr3.put("map"+pageindex+"-"+i,path);

                        if (tietusetting.equals(""))
                            tietusetting = path;
                        else
                            tietusetting = tietusetting + "◆" + path;
                    }
                }else if (clip.type==2){
                    // The setting strings are passed as they stand now, so the strings carried by
                    // this text hold only the masks and overlays before it in z order. Whichever
                    // text loads last decides what the listener receives.
                    addJsonText(clip,maskSetting,tietusetting,back);
                }

            }

            // Saved here when the page has no texts.
            if (textcount==0 || !isText) {
                String name;
                if (isEdit) {
                    int xgwz = bigimgpath.lastIndexOf("/") + 1;
                    name = bigimgpath.substring(xgwz);
                    isEdit = false;
                } else {
                    name = getFileName() + ".jpg";
                }
                FileDoHelper.saveZpImage(resultimg, name,myzpid);  //保存输出后的图片

                bigimg = name;
                System.gc();
                resultimg = null;
                    // Without a JSON listener, the activity finishes.
                    if (jsonListener != null) {
                        jsonListener.onmakefinish(imagesetting, bigimg,maskSetting,tietusetting,back);}
                    else {
                        PhotoEditorActivity.this.finish();
                    }
            }
        }
    }

    /**
     * Draws one XML text image at its template position and counts it. When the count reaches
     * textcount, it saves and notifies exactly as creadpicture does for a page without texts.
     */
    public void addtietu(Bitmap bimp,Point position){
        Canvas canvas = new Canvas(resultimg);
        Paint paint = new Paint();
        canvas.drawBitmap(bimp, position.x, position.y, paint);
        havetext++;
        if (havetext==textcount) {
            String name;
            if (isEdit){
                int xgwz=bigimgpath.lastIndexOf("/")+1;
                name=bigimgpath.substring(xgwz);
                isEdit=false;
            }else {
                 name = getFileName() + ".jpg";
            }
            FileDoHelper.saveZpImage(resultimg, name,myzpid);  //保存输出后的图片

            bigimg=name;
            System.gc();
            resultimg = null;
            if(mylistener!=null){
                mylistener.onmakefinish(imagesetting,bigimg);}
            else{
            PhotoEditorActivity.this.finish();
            }
        }
    }
    /**
     * Builds an 8-character name in which each character is, with equal chance, an uppercase
     * letter (65 plus 0..25), a lowercase letter (97 plus 0..25) or a digit (48 plus 0..9).
     * Math.random() stays below 1, so each cast stays inside its range.
     */
    private String getFileName() {
        char[] data = new char[8];

        for(int i=0;i<data.length;i++){
            int f = (int)(Math.random()*3);
            switch (f){
                case 0:
                    data[i] = (char)(65+Math.random()*26);
                    break;
                case 1:
                    data[i] = (char)(97+Math.random()*26);
                    break;
                case 2:
                    data[i] = (char)(48+Math.random()*10);
                    break;
            }
        }
        return new String(data);
    }
    /**
     * JSON counterpart of addtietu. It also requires isText, and it passes the mask, overlay and
     * background strings it was given to the JSON listener.
     */
    public void  addJsonTietu(Bitmap bimp,Point position,String maskSetting,String tietusetting,String back){
        Canvas canvas = new Canvas(resultimg);
        Paint paint = new Paint();
        canvas.drawBitmap(bimp, position.x, position.y, paint);
        havetext++;

         if (havetext==textcount && isText) {
            String name;
             if (isEdit){
                 int xgwz=bigimgpath.lastIndexOf("/")+1;
                 name=bigimgpath.substring(xgwz);
                 isEdit=false;
             }else {
                  name = getFileName() + ".jpg";
             }
            FileDoHelper.saveZpImage(resultimg, name,myzpid);  //保存输出后的图片

                bigimg=name;
                System.gc();
                resultimg = null;
                if(jsonListener!=null){
                    jsonListener.onmakefinish(imagesetting,bigimg,maskSetting,tietusetting,back);}
                else{
                PhotoEditorActivity.this.finish();}
            }
     }


       
    /**
     * Fetches an XML text image for the composite. A null drawable re-issues the same request, at
     * most three times in one composite, so havetext only counts texts that did load.
     */
    private void addtextzoom(final Mtext onetext) {

        String strr = onetext.mytext;
        try {
            strr = URLEncoder.encode(strr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String onetextcuti;
        if (onetext.bold){

           onetextcuti= "1";
        }
        else
        {onetextcuti="0";
        }
        String onetextyy;
        if (onetext.shadow){

            onetextyy= "1";
        }
        else
        {onetextyy="0";
        }
        int rgb = onetext.Mcolor;//文字颜色
        int red = Color.red(rgb);
        int green =Color.green(rgb);
        int blue= Color.blue(rgb);
        String rgbstr ="";
        if (rgb!=0){
            rgbstr="&r="+red+"&g="+green+"&b="+blue;
        }
        String url = QT_RestClient.BASE_URL + "/zhi.php?ziti="+onetext.Typeface+"&str="+strr+"&fsize="+onetext.Msize+"&bold="+onetextcuti+"&yy="+onetextyy+rgbstr;

       Drawable cacheImage  =syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                if (imageDrawable == null) {
                   // Re-issues the same request for this text; the shared counter caps the
                   // composite's retries at three.
                   if (textfailed++ < 3) addtextzoom(onetext);
                } else {
                    BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                    Bitmap bm = bd.getBitmap();
                    addtietu(bm,onetext.position);
                }

            }
        });
                // A cached image is drawn at once; the callback path does the same for a
                // downloaded one.
                if (cacheImage != null) {
                    BitmapDrawable bd = (BitmapDrawable) cacheImage;
                    Bitmap bm = bd.getBitmap();
                    addtietu(bm,onetext.position);

                }

             }
    /**
     * JSON counterpart of addtextzoom. Font and size come from the clip, bold and shadow are sent
     * as 0, and retries share textfailed. The setting strings are carried unchanged to
     * addJsonTietu.
     */
    private void addJsonText(final Clips onetext,final String masksetting,final String tietusetting,final String back) {

        String strr = onetext.wr_text;
        try {
            strr = URLEncoder.encode(strr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int rgb = Color.parseColor(onetext.wr_textColor);//文字颜色
        int red = Color.red(rgb);
        int green =Color.green(rgb);
        int blue= Color.blue(rgb);
        String rgbstr ="";
        if (rgb!=0){
            rgbstr="&r="+red+"&g="+green+"&b="+blue;
        }
        String url = QT_RestClient.BASE_URL + "/zhi.php?ziti="+onetext.wr_font+"&str="+strr+"&fsize="+onetext.wr_ftsize+"&bold=0&yy=0"+rgbstr;

        Drawable cacheImage  =syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                if (imageDrawable == null) {
                    if (textfailed++ < 3) addJsonText(onetext,masksetting,tietusetting,back);
                } else {
                    BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                    Bitmap bm = bd.getBitmap();
                    addJsonTietu(bm,onetext.point,masksetting,tietusetting,back);
                }

            }
        });
        if (cacheImage != null) {
            BitmapDrawable bd = (BitmapDrawable) cacheImage;
            Bitmap bm = bd.getBitmap();
            addJsonTietu(bm,onetext.point,masksetting,tietusetting,back);

        }

    }
    /**
     * Doubles the sample size while both half dimensions divided by it stay above the requested
     * size. Example: a 4000x3000 file requested at 1000x750 passes the test once (1500 > 750 and
     * 2000 > 1000), giving 2. Then 750 is not above 750, so 2 is returned and the file decodes at
     * 2000x1500. A file already within the request gives 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height =  options.outHeight;

        final int width =  options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Scales to the exact size without filtering. When a new bitmap results, the source is
     * recycled, so callers must not use src afterwards.
     */
    private static Bitmap createScaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
        if (src != dst) // 如果没有缩放，那么不回收
        {
            src.recycle(); // 释放Bitmap的native像素数组
        }
        return dst;
    }
    /**
     *
     * @param pPath 本地图片的路径
     */
    public  Bitmap getBitmapByWidth(String pPath,int coverWidth,int coverHeight){
        if(TextUtils.isEmpty(pPath)){
            return null;
        }
        Bitmap temBitmap = null;
        try{
            BitmapFactory.Options outOptions = new BitmapFactory.Options();
            outOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pPath,outOptions);
            int inSampleSize = calculateInSampleSize(outOptions,coverWidth,coverHeight);
            outOptions.inSampleSize = inSampleSize;
            outOptions.inJustDecodeBounds = false;
            outOptions.inPurgeable = true;// 同时设置才会有效
            outOptions.inInputShareable = true;// 当系统内存不够时候图片自动被回收
            temBitmap = BitmapFactory.decodeFile(pPath,outOptions);
            temBitmap = createScaleBitmap(temBitmap, coverWidth,coverHeight);//缩放图片大小不然还是无法占满背景图片
        }catch(Throwable t){
            t.printStackTrace();
        }
        return temBitmap;
    }
    /**
     * Template files resolve to <external storage>/qitu/Models/<modelid>/<path>.
     */
    private String getfullpath(int modelid,String path){
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String rpath =sdkpath+"/qitu/Models/"+String.valueOf(modelid)+"/"+path;
        return rpath;

    }

    /**
     * Album files resolve to <external storage>/qitu/qt_images/<zpid>/<path>.
     */
    private String getJsonFullpath(int zpid,String path){
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String rpath =sdkpath+"/qitu/qt_images/"+String.valueOf(zpid)+"/"+path;
            return rpath;

    }


    /**
     * Decodes a local file at full size; a file that cannot be opened gives null. The composites
     * use it where full template resolution is needed.
     */
    private Bitmap getImageBitmap(String url) {
       Bitmap bitmap = null;

        FileInputStream fis;
        try {

            fis = new FileInputStream(url);
            bitmap  = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * JSON finish callback: photo settings, saved file name, mask paths, overlay paths and
     * background path.
     */
    public interface onmakeJsonfinishListener {
        void onmakefinish(String imageSetting, String imageName,String mask,String tietu,String back);
    }
    /**
     * XML finish callback: photo settings and saved file name.
     */
    public interface onmakefinishListener {
        void onmakefinish(String imageSetting, String imageName);
    }
}
