/*
 * Shows one page of a template-based work for editing and, on save, renders that page again as a
 * 720×1068 image. onCreate reads the template list from Default.json in the model folder and picks
 * the entry at the work's usemodel index. It lays out that entry's background, fixed pictures,
 * masked photo slots (testimagezoom) and text images (tietutimagezoom), scaled by bili into a
 * frame fitted to the screen, with saved positions taken from the work's imgseting and textsetting
 * strings (records split by ◆, fields by ◇). Tapping a photo slot toggles a button that opens
 * AlbumActivity, and tapping a text opens EditMTextActivity; onActivityResult applies either
 * result to the selected view. Saving writes the new settings to SQLite; creadText then fetches
 * server-rendered text images, and creadpicture composites everything, saves it and reports to
 * jsonListener or finishes.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Intent;
import android.content.res.Resources;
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
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.dravitec.qitupp.qitu.data.ModelsData;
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

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor state for one page: the screen frame is a 720:1068 box, and bili converts template pixels
 * (720 wide) to frame pixels, so every position stored or sent back to the template is divided by
 * bili and every position shown is multiplied by it.
 */
public class JsonPhotoEditorActivity extends ActBase {
    public final String TAG = "JsonPhotoEditorActivity";
    private int modelid;
    private int photoid;
    private RelativeLayout imagecontent;
    /**
     * Text views in the order viewaddtietu added them; since images can arrive through callbacks,
     * that order can differ from template order, which is why save sorts by myid first.
     */
    private List<tietutimagezoom> onettzoomimageList = new ArrayList<tietutimagezoom>();
    /**
     * Masked photo slots in the order onCreate met mask clips; on save, index i here pairs with
     * the i-th mask clip that creadpicture walks.
     */
    private List<testimagezoom> onezoomimageList = new ArrayList<testimagezoom>();
    private QT_network syncImageLoader;
    /**
     * The text view that the ENTER handler, result code 2 and setcurrentziti act on; set to each
     * newly added text view and to whichever text view last received ACTION_DOWN.
     */
    private tietutimagezoom currenttextzoom;
    /**
     * Photo slot last tapped without dragging; the RESULT_OK branch of onActivityResult replaces
     * its picture.
     */
    private testimagezoom current;
    private EditText wenzhiv;
    float bili;// 与实际尺寸的比例
    /**
     * contentvh / 1068; onCreate uses it instead of bili to scale font size only when the frame is
     * fitted by height.
     */
    float bili2;
    private int pagenum;
    private String bigimgpath;
    private int dijiz;
    private String imagesetting;
    /**
     * Mask file paths already stored for this page; creadpicture reuses them by mask order while
     * isEdit is true, so a save overwrites the same files.
     */
    private List<String> maskList;
    /**
     * Set true by the save button; makes creadpicture reuse maskList paths and the existing big
     * image name, and creadpicture sets it back to false afterwards.
     */
    private boolean isEdit;
    private int myId;
    private Button changeimagebutton;
    /**
     * MOVE events counted since the last ACTION_DOWN on a photo slot; more than 10 set moved so
     * ACTION_UP does not toggle the change-image button.
     */
    private int movenum;
    private Boolean moved;
    private String bigimg = "";
    /**
     * When set, creadpicture hands its results here instead of calling finish().
     */
    private onmakeJsonfinishListener jsonListener;
    /**
     * Id of the work owning this page (thisworks.inWorks.myid); selects the qt_images/<zpid>
     * folder used while rendering and saving.
     */
    private int zpid;
    private LinearLayout rootLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoeditor);
        // On API levels above JELLY_BEAN_MR2 the root layout gets a top padding of stagebar and a
        // white background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootLayout = (LinearLayout)findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        imagecontent = (RelativeLayout) findViewById(R.id.maincontent);
        LinearLayout backbutton = (LinearLayout) findViewById(R.id.linearLayout6);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonPhotoEditorActivity.this.finish();
            }
        });
        // 完成
        TextView savebutton = (TextView) findViewById(R.id.textView23);
        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the template again rather than reusing onCreate's copy, whose font sizes
                // were scaled by bili for the screen; the fresh copy keeps the 720-wide values the
                // final render needs.
                List<ModelsData> modelsDataList = readJsonObejct(modelid);
                //修改
                ModelsData modelsData = modelsDataList.get(dijiz);
                // Keyed by the mask view's index, in insertion order, so two masks with an
                // identical path, position and scale keep one entry each for creadpicture.
                Map<String, String> thisdrr = new LinkedHashMap<String, String>();
                // Built as text◇x◇y records, each followed by ◆, with x and y in template pixels.
                String textsetting = "";
                // 排序
                Comparator comp = new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        int result = 0;
                        tietutimagezoom p1 = (tietutimagezoom) lhs;
                        tietutimagezoom p2 = (tietutimagezoom) rhs;
                        if (p1.myid < p2.myid) {
                            result = -1;
                        } else if (p1.myid == p2.myid) {
                            result = 0;
                        } else if (p1.myid > p2.myid) {
                            result = 1;
                        }
                        return result;
                    }
                };
                Collections.sort(onettzoomimageList, comp);
                // Every text clip must have a view; if one text image never arrived, the counts
                // differ and nothing is written or rendered.
                if (modelsData.textSize != onettzoomimageList.size()) {
                    //出错了
                    Toast.makeText(JsonPhotoEditorActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                } else {
                    int j = 0;
                    for (int i = 0; i < onettzoomimageList.size(); i++) {
                        tietutimagezoom onezi = onettzoomimageList.get(i);
                        String textt = onezi.mytypeface.mytext;
                        RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) onezi.getLayoutParams();
                        // Frame margin back to template pixels: with bili 1.5, a leftMargin of 132
                        // becomes 88.
                        int xx = (int) (param1.leftMargin / bili);
                        int yy = (int) (param1.topMargin / bili);
                        String onetextsetting = textt + "◇" + Integer.toString(xx) + "◇" + Integer.toString(yy);
                        textsetting += onetextsetting + "◆";
                        // Skips non-text clips so the i-th sorted view updates the i-th clip of
                        // type 2; the clip list stays in z order, matching how onCreate assigned
                        // textindex.
                        while (modelsData.clips.get(j).type != 2) {
                            j++;
                        }
                        modelsData.clips.get(j).wr_text = textt;
                        modelsData.clips.get(j).point.x = xx;
                        modelsData.clips.get(j).point.y = yy;
                        j++;
                    }
                    String imgsetting = "";
                    // Each photo slot becomes path◇x◇y◇scale: position divided by bili into
                    // template pixels, scale stored unchanged.
                    for (int i = 0; i < onezoomimageList.size(); i++) {
                        testimagezoom oneimg = onezoomimageList.get(i);
                        Point pp = oneimg.getposition();
                        float sz = oneimg.getscale();
                        String tpstr = oneimg.imagepath + "◇" + Integer.toString((int) (pp.x / bili)) + "◇" + Integer.toString((int) (pp.y / bili)) + "◇" + Float.toString(sz);
                        imgsetting += tpstr + "◆";
                        thisdrr.put(String.valueOf(i), tpstr);
                    }
                    SqliteHelper sql = new SqliteHelper(JsonPhotoEditorActivity.this);
                    OneWorksdata thisworks = new OneWorksdata();
                    thisworks.myid = photoid;
                    thisworks.imgseting = imgsetting;
                    thisworks.textsetting = textsetting;
                    // Stores the new settings for this page's row (photoid) before the page image
                    // is rendered.
                    sql.updateoneworks(thisworks);
                    isEdit = true;
                    // The iterator yields the image records in slot order; creadpicture takes one
                    // record for each mask clip it reaches.
                    creadText(modelsData, zpid, pagenum, thisdrr.values().iterator());
                }

            }
        });

        changeimagebutton = (Button) findViewById(R.id.button6);
        changeimagebutton.setVisibility(View.GONE);
        changeimagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JsonPhotoEditorActivity.this, AlbumActivity.class);
                // Sets both static Bimp limits to 1 before opening the album; onActivityResult
                // reads the picked paths from Bimp.drr and then calls Bimp.resetvalue().
                Bimp.minnum = 1;
                Bimp.maxnum = 1;
                startActivityForResult(intent, 0);
            }
        });
        // Missing extras default to 0.
        Intent intent = getIntent();
        modelid = intent.getIntExtra("modelid", 0);
        photoid = intent.getIntExtra("photoid", 0);
        pagenum = intent.getIntExtra("pagenum", 0);
        myId = intent.getIntExtra("myId", 0);
        SqliteHelper sql = new SqliteHelper(this);
        //最初
        OneWorksdata thisworks = sql.getoneworksfromid(photoid);
        // Mask paths for this work and page, used only when a save renders again with isEdit true.
        maskList = sql.getImgInPage(myId, pagenum);
        bigimgpath = thisworks.bigimg;
        // Index of the template entry inside Default.json that this page uses; it must be a valid
        // index into the list readJsonObejct returns.
        dijiz = thisworks.usemodel;
        zpid = thisworks.inWorks.myid;
        //判断图片尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        // Available area is the screen width by the screen height less 50 dp and the status bar;
        // on devices whose manufacturer string contains meizu, MEIZU or Meizu, the navigation bar
        // height is taken off as well.
        int zoomwidth = dm.widthPixels; // 屏幕宽度（像素）
        int stagebar = elseclass.getStatusBarHeight(this);
        int nh = getNavigationBarHeight();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String manufacturer = android.os.Build.MANUFACTURER;
        int zoomheight;
        if (manufacturer.contains("meizu") ||manufacturer.contains("MEIZU") ||manufacturer.contains("Meizu")){
            zoomheight = dm.heightPixels - elseclass.dip2px(this, 50)-stagebar-nh; // 屏幕高度（像素）
         }else{
            zoomheight = dm.heightPixels - elseclass.dip2px(this, 50)-stagebar; // 屏幕高度（像素）
        }

        // Width-to-height ratio of the available area, compared below with the page ratio.
        float yysize = (float) zoomwidth / (float) zoomheight;
        String isWidthOrHeight;
        // 0.6741573 is 720/1068, the page's ratio. A narrower area fits the frame to the width and
        // centres it vertically: for 1080×1700, 0.635 < 0.674, so contentvh = 1080×1068/720 = 1602
        // and topMargin = (1700−1602)/2 = 49.
        float maxsize = 0.6741573f;
        RelativeLayout.LayoutParams param;
        int contentvh, contentvw;
        if (maxsize > yysize) {
            isWidthOrHeight = "width";
            contentvw = zoomwidth;
            contentvh = zoomwidth * 1068 / 720;
            int margin = (zoomheight - contentvh) / 2;
            param = new RelativeLayout.LayoutParams(contentvw, contentvh); // 布局
            param.topMargin = margin;
            imagecontent.setLayoutParams(param);

        } else {
            isWidthOrHeight = "height";
            contentvh = zoomheight;
            // Area wider than the page: fit to the height and centre horizontally; for 1080×1500,
            // contentvw = 1500×720/1068 = 1011 and leftMargin = (1080−1011)/2 = 34.
            contentvw = zoomheight * 720 / 1068;
            int margin = (zoomwidth - contentvw) / 2;

            param = new RelativeLayout.LayoutParams(contentvw, contentvh); // 布局
            param.leftMargin = margin;
            imagecontent.setLayoutParams(param);
        }

        // Both ratios are equal up to integer rounding since the frame keeps the page ratio; 1080
        // width gives bili 1.5 and 1602/1068 gives bili2 1.5.
        bili = (float) contentvw / 720;
        bili2 = (float) contentvh / 1068;
        //读取模板信息
        List<ModelsData> modelsDataList = readJsonObejct(modelid);
        //当前模板
        ModelsData modelsData = modelsDataList.get(dijiz);
        //显示背景
        if (modelsData.myBackgrounds != null) {
            // Preview assets come from the model folder qitu/Models/<modelid>, while creadpicture
            // reads from qt_images/<zpid>.
            String url = getfullpath(modelsData.myId, modelsData.myBackgrounds.wr_img);

            // getBitmapByWidth returns null for an empty path, a missing file or a decode failure,
            // which falls through to the background colour.
            Bitmap backimg = getBitmapByWidth(url, contentvw, contentvh);

            param = new RelativeLayout.LayoutParams(contentvw, contentvh); // 布局

            ImageView onett = new ImageView(this);
            if (backimg == null) {
                //背景颜色
                onett.setBackgroundColor(modelsData.myBackgrounds.wr_color);
            } else {
                onett.setImageBitmap(backimg);
            }

            imagecontent.addView(onett, param);
            onett.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideKeyBoard();
                }
            });
            // For a background with a web page, the work's saved page image is stretched over the
            // whole frame on top, with blue showing through any transparent pixels.
            if (!modelsData.myBackgrounds.webPage.equals("")){
                ImageView msgView = new ImageView(this);
                msgView.setScaleType(ImageView.ScaleType.FIT_XY);
                Bitmap msgBmp = getBitmapByWidth(thisworks.bigimg, contentvw, contentvh);
                msgView.setImageBitmap(msgBmp);
                msgView.setBackgroundColor(Color.BLUE);
                imagecontent.addView(msgView);
            }
            onett.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideKeyBoard();
                }
            });
        }

        // One ◇ record for each mask clip, consumed in z order through linhua.
        String imgsetingstr = thisworks.imgseting;
        String[] imgarr = imgsetingstr.split("◆");
        int linhua = 0;
        syncImageLoader = new QT_network();
        syncImageLoader.sfhc = false;
        int textindex = 0;
        String textsetting = thisworks.textsetting;
        String[] textarr = null;
        // With no saved text settings, text clips keep their template text and position.
        if (textsetting != null) {
            textarr = textsetting.split("◆");
        }
        //添加图片和文字
        for (int i = 0; i < modelsData.clips.size(); i++) {
            Clips clip = modelsData.clips.get(i);
            if (clip.type == 1) {
                //图片
                if (clip.wr_ismask) {
                    // The slot size is the mask image's own size times bili; inJustDecodeBounds
                    // reads only its dimensions.
                    String ljpath = getfullpath(modelsData.myId, clip.wr_img);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(ljpath, options);

                    int outWidth = (int) (options.outWidth * bili);
                    int outHeight = (int) (options.outHeight * bili);

                    Bitmap ljimg = getBitmapByWidth(ljpath, outWidth, outHeight);

                    String[] tpwzsf = imgarr[linhua].split("◇");
                    // options still has inJustDecodeBounds set, so this only refreshes outWidth
                    // and outHeight with the photo's size.
                    BitmapFactory.decodeFile(tpwzsf[0], options);
                    int bimgwidth = (int) (options.outWidth * bili);
                    int bimgheight = (int) (options.outHeight * bili);
                    int resultwidth, resultheight;
                    int resultx = 0, resulty = 0;
                    // Cover-fit: the photo is scaled to fill the slot on one axis and overflow,
                    // centred, on the other. A 300×400 slot with a square photo takes the else
                    // branch: 400×400 at x = (300−400)/2 = −50.
                    if (((float) outWidth / (float) outHeight) > ((float) bimgwidth / (float) bimgheight)) {
                        resultwidth = outWidth;
                        resultheight = outWidth * bimgheight / bimgwidth;
                        resultx = 0;
                        resulty = (outHeight - resultheight) / 2;
                    } else {
                        resultheight = outHeight;
                        resultwidth = outHeight * bimgwidth / bimgheight;
                        resulty = 0;
                        resultx = (outWidth - resultwidth) / 2;
                    }
                    Point tpwz = null;
                    float tpsize = 1f;
                    // Four fields mean a saved position and scale, with the position converted
                    // from template pixels to frame pixels; any other count uses the centred fit
                    // at scale 1.
                    if (tpwzsf.length == 4) {
                        tpwz = new Point((int) (Integer.valueOf(tpwzsf[1]) * bili), (int) (Integer.valueOf(tpwzsf[2]) * bili));
                        tpsize = Float.valueOf(tpwzsf[3]);
                    } else {
                        tpwz = new Point(resultx, resulty);
                    }
                    Bitmap smimg = getBitmapByWidth(tpwzsf[0], resultwidth, resultheight);
                    // The slot view gets the fitted photo, the mask bitmap and the slot size; it
                    // is placed at the clip's scaled x and y.
                    final testimagezoom ts = new testimagezoom(this, smimg, ljimg, outWidth, outHeight);
                    ts.setpositionandsize(tpwz, tpsize);
                    ts.imagepath = tpwzsf[0];
                    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(outWidth, outHeight);
                    param2.setMargins((int) (clip.wr_x * bili), (int) (clip.wr_y * bili), 0, 0);
                    // 1-based index of this slot among mask clips.
                    ts.myid = linhua + 1;
                    imagecontent.addView(ts, param2);
                    onezoomimageList.add(ts);
                    ts.setlistener(new testimagezoom.onimagezoomclickListener() {

                        @Override
                        public void onimagezoomclick(MotionEvent event, testimagezoom obj) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    moved = false;
                                    hideKeyBoard();
                                    movenum = 0;
                                    break;
                                }
                                case MotionEvent.ACTION_UP: {
                                    if (!moved) {
                                        current = obj;
                                        int x = current.getLeft() + (current.getWidth() / 2);
                                        int y = current.getTop() + (current.getHeight()) * 8 / 9;
                                        // A tap without a drag toggles the change-image button,
                                        // showing it with the push_bottom_in animation or hiding
                                        // it.
                                        if (changeimagebutton.getVisibility() != View.VISIBLE) {
                                            changeimagebutton.setVisibility(View.VISIBLE);
                                            Animation operatingAnim = AnimationUtils.loadAnimation(JsonPhotoEditorActivity.this, R.anim.push_bottom_in);
                                            changeimagebutton.startAnimation(operatingAnim);
                                        } else {
                                            changeimagebutton.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                }
                                case MotionEvent.ACTION_MOVE:
                                    movenum++;
                                    // More than 10 MOVE events count as a drag for this gesture.
                                    if (movenum > 10) {
                                        moved = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    linhua++;
                } else {
                    // Plain picture: a positive wr_width or wr_height from the template wins,
                    // otherwise the file's own size is used, both times bili.
                    String ttpath = getfullpath(modelsData.myId, clip.wr_img);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    //如果设置为true,那么在解码的时候将不会返回bitmap,只会返回这个bitmap的尺寸。
                    //利用这个特新,就可以在不加载图片的前提下获取图片的高度和宽度了
                    Bitmap bitmap = BitmapFactory.decodeFile(ttpath, options);
                    int outWidth, outHeight;
                    if (clip.wr_width > 0) {
                        outWidth = (int) (clip.wr_width * bili);
                    } else {
                        outWidth = (int) (options.outWidth * bili);
                    }
                    if (clip.wr_height > 0) {
                        outHeight = (int) (clip.wr_height * bili);
                    } else {
                        outHeight = (int) (options.outHeight * bili);
                    }
                    //没有遮罩
                    Bitmap ttimg = getBitmapByWidth(ttpath, outWidth, outHeight);
                    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(outWidth, outHeight);
                    param2.setMargins((int) (clip.wr_x * bili), (int) (clip.wr_y * bili), 0, 0);
                    ImageView onett = new ImageView(JsonPhotoEditorActivity.this);
                    onett.setImageBitmap(ttimg);
                    imagecontent.addView(onett, param2);
                }
            } else {
                //文字
                if (textsetting != null) {
                    // A saved text record text◇x◇y replaces the clip's text and point; x and y
                    // stay in template pixels because viewaddtietu scales them.
                    String[] xxyy = textarr[textindex].split("◇");
                    clip.wr_text = xxyy[0];
                    clip.point.x = Integer.valueOf(xxyy[1]);
                    clip.point.y = Integer.valueOf(xxyy[2]);
                }
                // Font size is scaled by the ratio of the axis the frame was fitted to; this
                // changes only the clip in onCreate's own template list.
                if (isWidthOrHeight.equals("width")) {
                    clip.wr_ftsize = (int)(clip.wr_ftsize * bili);
                } else {
                    clip.wr_ftsize = (int)(clip.wr_ftsize * bili2);
                }
                // Adds a new text view, not an edit; textindex becomes the view's myid so save can
                // sort views back into template order.
                viewaddtextzoom(clip,false,textindex);
                textindex++;

            }

        }

        //文字编辑
        wenzhiv = (EditText) findViewById(R.id.editText7);
        wenzhiv.setVisibility(View.GONE);
        wenzhiv.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // ENTER re-renders the selected text with the typed
                // string and the current style. Returning false lets the key also reach the
                // EditText.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Mtext onetext = new Mtext();
                    onetext.mytext = wenzhiv.getText().toString();
                    onetext.Mcolor = currenttextzoom.mytypeface.mycolor;
                    onetext.bold = currenttextzoom.mytypeface.cuti;
                    onetext.Typeface = currenttextzoom.mytypeface.ziti;
                    onetext.shadow = currenttextzoom.mytypeface.yy;
                    onetext.Msize = currenttextzoom.mytypeface.Msize;
                    viewaddtextzoom(onetext, true, 0);
                    hideKeyBoard();
                    return false;
                }
                return false;
            }
        });

        imagecontent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    /**
     * Reads the platform dimen navigation_bar_height; if the platform has no such resource,
     * getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
     */
    private int getNavigationBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both startActivityForResult calls use request code 0, so the branch is picked by
        // resultCode: RESULT_OK comes back from the album, 2 from the text editor.
        switch (resultCode) {
            case RESULT_OK:
                // For each picked path the slot size is read from the selected view's layout
                // params, already in frame pixels.
                Iterator<String> it = Bimp.drr.values().iterator();
                while (it.hasNext()) {
                    String fpath = it.next();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fpath, options);

                    RelativeLayout.LayoutParams ly = (RelativeLayout.LayoutParams) current.getLayoutParams();
                    int outWidth = ly.width;
                    int outHeight = ly.height;
                    int bimgwidth = options.outWidth;
                    int bimgheight = options.outHeight;
                    int resultwidth, resultheight;
                    int resultx = 0, resulty = 0;
                    // Same cover-fit as onCreate, using the photo's raw size since only its ratio
                    // matters; the new photo is centred at scale 1, dropping the slot's earlier
                    // offset and scale.
                    if (((float) outWidth / (float) outHeight) > ((float) bimgwidth / (float) bimgheight)) {
                        resultwidth = outWidth;
                        resultheight = outWidth * bimgheight / bimgwidth;
                        resultx = 0;
                        resulty = (outHeight - resultheight) / 2;
                    } else {
                        resultheight = outHeight;
                        resultwidth = outHeight * bimgwidth / bimgheight;
                        resulty = 0;
                        resultx = (outWidth - resultwidth) / 2;
                    }

                    Bitmap smimg = getBitmapByWidth(fpath, resultwidth, resultheight);
                    current.imagepath = fpath;
                    System.gc();
                    current.mainBmp = null;
                    current.mainBmp = smimg;
                    current.setpositionandsize(new Point(resultx, resulty), 1f);
                    current.invalidate();
                    changeimagebutton.setVisibility(View.GONE);
                }
                // Clears the selection that the album left in Bimp.
                Bimp.resetvalue();
                break;
            case 2:
                // The edited string comes back as the mytext extra and is rendered with the
                // selected text view's current style.
                String mytext = data.getStringExtra("mytext");
                Mtext onetext = new Mtext();
                onetext.mytext = mytext;
                onetext.Mcolor = currenttextzoom.mytypeface.mycolor;
                onetext.bold = currenttextzoom.mytypeface.cuti;
                onetext.Typeface = currenttextzoom.mytypeface.ziti;
                onetext.shadow = currenttextzoom.mytypeface.yy;
                onetext.Msize = currenttextzoom.mytypeface.Msize;
                viewaddtextzoom(onetext, true, 0);
            default:
                break;
        }
    }

    /**
     * Hides the inline EditText and closes the soft keyboard attached to its window.
     */
    private void hideKeyBoard() {
        wenzhiv.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(wenzhiv.getWindowToken(), 0);
    }

    /**
     * Renders a template text clip through the server: the URL carries font, URL-encoded text,
     * size, bold 0, yy 0 and the colour, and the returned image either becomes a new text view or
     * replaces the selected view's bitmap.
     */
    private void viewaddtextzoom(Clips textClip,boolean isediting,int iindex) {
        String strr = textClip.wr_text;
        try {
            strr = URLEncoder.encode(strr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //转化颜色
        String yswz = textClip.wr_textColor;
        // Color.parseColor throws IllegalArgumentException on a string it cannot read. The r, g, b
        // parameters are left out only when the colour int is 0, as for #00000000; opaque black
        // 0xFF000000 is not 0 and is sent as 0, 0, 0.
        int rgb = Color.parseColor(yswz);
        int red = Color.red(rgb);
        int green = Color.green(rgb);
        int blue = Color.blue(rgb);
        String rgbstr = "";
        if (rgb != 0) {
            rgbstr = "&r=" + red + "&g=" + green + "&b=" + blue;
        }

        String url = QT_RestClient.BASE_URL + "/zhi.php?ziti=" + textClip.wr_font +
                "&str=" + strr + "&fsize=" + textClip.wr_ftsize + "&bold=" + 0 + "&yy=" + 0 + rgbstr;
        // The image is handled in two places: a non-null return is used at once, and the callback
        // handles a drawable delivered later; both branches do the same work.
        Drawable cacheImage = syncImageLoader.loadDrawable(url,
                new QT_network.ImageCallback() {

                    @Override
                    public void imageLoaded(Drawable imageDrawable) {
                        if (imageDrawable != null) {
                            BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                            Bitmap bm = bd.getBitmap();
                            // Editing swaps the bitmap of currenttextzoom and asks it to redraw;
                            // adding creates a new view at the clip's point.
                            if (isediting){
                                System.gc();
                                currenttextzoom.mainBmp = null;
                                currenttextzoom.mainBmp = bm;
                                currenttextzoom.resettext();
                                currenttextzoom.invalidate();
                            } else {
                                viewaddtietu(bm, textClip.point, iindex);
                            }
                            // Runs after viewaddtietu, which has just made the new view current,
                            // so the style is stored on that view.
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
                currenttextzoom.mainBmp = bm;
                currenttextzoom.resettext();
                currenttextzoom.invalidate();
            } else {
                viewaddtietu(bm, textClip.point, iindex);
            }
            setcurrentziti(textClip);
        }
    }

    /**
     * Same rendering for an edited text: bold and shadow flags are sent as "1" or "0", and the
     * colour is already an int.
     */
    private void viewaddtextzoom(Mtext onetext,boolean isediting,int iindex) {
        String strr = onetext.mytext;
        try {
            strr = URLEncoder.encode(strr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String bold, yy;
        if (onetext.bold) {
            bold = "1";
        } else {
            bold = "0";
        }
        if (onetext.shadow) {
            yy = "1";
        } else {
            yy = "0";
        }
        int rgb = onetext.Mcolor;
        int red = Color.red(rgb);
        int green = Color.green(rgb);
        int blue = Color.blue(rgb);
        String rgbstr = "";
        if (rgb != 0) {
            rgbstr = "&r=" + red + "&g=" + green + "&b=" + blue;
        }

        String url = QT_RestClient.BASE_URL + "/zhi.php?ziti=" + onetext.Typeface +
                "&str=" + strr + "&fsize=" + onetext.Msize + "&bold=" + bold + "&yy=" + yy + rgbstr;
        Drawable cacheImage = syncImageLoader.loadDrawable(url,
                new QT_network.ImageCallback() {

                    @Override
                    public void imageLoaded(Drawable imageDrawable) {
                        if (imageDrawable != null) {
                            BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                            Bitmap bm = bd.getBitmap();
                            if (isediting){
                                //编辑
                                System.gc();
                                currenttextzoom.mainBmp = null;
                                currenttextzoom.mainBmp = bm;
                                currenttextzoom.resettext();
                                currenttextzoom.invalidate();
                            } else {
                                //添加
                                viewaddtietu(bm, onetext.position, iindex);
                            }
                            setcurrentziti(onetext);
                        }
                    }
                });
        if (cacheImage != null) {
            BitmapDrawable bd = (BitmapDrawable) cacheImage;
            Bitmap bm = bd.getBitmap();
            if (isediting){
                //编辑
                System.gc();
                currenttextzoom.mainBmp = null;
                currenttextzoom.mainBmp = bm;
                currenttextzoom.resettext();
                currenttextzoom.invalidate();
            } else {
                //添加
                viewaddtietu(bm, onetext.position, iindex);
            }
            setcurrentziti(onetext);
        }
    }

    /**
     * Records the style of the text just rendered on the selected view, so a later edit can render
     * it again and save can read its text.
     */
    private void setcurrentziti(Mtext onetext) {
        Typeface mytypeface = new Typeface();
        mytypeface.mytext = onetext.mytext;
        mytypeface.mycolor = onetext.Mcolor;
        mytypeface.cuti = onetext.bold;
        mytypeface.ziti = onetext.Typeface;
        mytypeface.yy = onetext.shadow;
        mytypeface.Msize = onetext.Msize;
        currenttextzoom.mytypeface = mytypeface;
    }

    /**
     * Template clips carry no bold or yy setting, so both are stored as false; the colour string
     * is parsed again into an int.
     */
    private void setcurrentziti(Clips textClip) {
        Typeface mytypeface = new Typeface();
        mytypeface.mytext = textClip.wr_text;
        mytypeface.mycolor = Color.parseColor(textClip.wr_textColor);
        mytypeface.cuti = false;
        mytypeface.ziti = textClip.wr_font;
        mytypeface.yy = false;
        mytypeface.Msize = textClip.wr_ftsize;
        currenttextzoom.mytypeface = mytypeface;
    }

    /**
     * Adds a text view sized to the rendered bitmap, at the given point in template pixels times
     * bili, and makes it the selected, checked view. Its touch listener brings it to the front on
     * touch and opens the text editor on a tap.
     */
    public void viewaddtietu(Bitmap bimp, Point position, int iindex) {
        tietutimagezoom ts = new tietutimagezoom(this, bimp, bimp.getWidth(), bimp.getHeight(), 1f);
        ts.myid = iindex;
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(bimp.getWidth(), bimp.getHeight());
        ts.istext = true;
        ts.moveable = true;
        // Fallback point in template pixels when none is given; with bili 1.5 it lands at margins
        // 132, 408.
        int xx = 88, yy = 272;
        if (position != null) {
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
            // Raw screen position at ACTION_DOWN, kept per view to measure how far the finger
            // moved.
            int lastX, lastY;

            @Override
            public void onttimagezoomclick(MotionEvent event,
                                           tietutimagezoom obj) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        djwzyd = false;
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams)
                                obj.getLayoutParams();
                        // Removing and adding the view again with the same params puts it last
                        // among the children, so it draws on top.
                        imagecontent.removeView(obj);
                        imagecontent.addView(obj, param3);
                        currenttextzoom = obj;
                        Typeface tp = obj.mytypeface;
                        // Copies the view's current text into the hidden EditText, from which
                        // ACTION_UP passes it to the editor.
                        wenzhiv.setText(tp.mytext);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 开启编辑
                        if (!djwzyd) {
                            Intent intent = new Intent(JsonPhotoEditorActivity.this, EditMTextActivity.class);
                            intent.putExtra("mytext", wenzhiv.getText().toString());
                            // Request code 0; the edited text returns through the resultCode 2
                            // branch of onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int xx = (int) event.getRawX();
                        int yy = (int) event.getRawY();
                        // A move of more than 10 pixels from the down point counts as a drag: dx
                        // 6, dy 8 gives exactly 100 and still counts as a tap, while dx 8, dy 7
                        // gives 113 and counts as a drag.
                        if (Math.abs(lastX - xx) * Math.abs(lastX - xx) + Math.abs(lastY - yy) * Math.abs(lastY - yy) > 100) {
                            djwzyd = true;
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onttdelclick(tietutimagezoom obj) {
            }
        });
    }

    /**
     * Drag flag for text views, cleared on ACTION_DOWN and set by a large enough move.
     */
    private boolean djwzyd = false;
    private boolean isText = false;

    /**
     * Reads Default.json from the model folder and parses every template in it: id, clips sorted
     * by z, mask and text counts, and the first background. A JSONException returns the templates
     * parsed so far; a NullPointerException returns null.
     */
    private List<ModelsData> readJsonObejct(int mymodelid) {
        List<ModelsData> modelsDataList = new ArrayList<ModelsData>();
        String jsonStr = null;
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String path = sdkpath + "/qitu/Models/" + String.valueOf(mymodelid) + "/Default.json";

        try {
            FileInputStream fis = new FileInputStream(path);
            // The buffer is sized from available() and filled by one read; the bytes are decoded
            // as UTF-8.
            int length = fis.available();

            byte[] buffer = new byte[length];
            fis.read(buffer);

            jsonStr = EncodingUtils.getString(buffer, "UTF-8");
            // The file holds a bare JSON array; wrapping it under the key Models lets it be parsed
            // as an object.
            jsonStr = "{\"Models\":" + jsonStr + "}";
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("Models");

            //对每个模板进行解析
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject js1 = jsonArray.getJSONObject(i);
                ModelsData modelsData = new ModelsData();
                // myId keeps the folder id used by getfullpath; id is the template's own id from
                // the JSON.
                modelsData.myId = mymodelid;
                modelsData.id = js1.getInt("id");

                JSONArray ja = js1.getJSONArray("clips");
                List<Clips> clipsList = new ArrayList<Clips>();
                int maskSize = 0;
                int textSize = 0;
                //对Z索引进行排序，由小到大
                for (int j = 0; j < ja.length() - 1; j++) {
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
                    // Every key read with a get method is required; a missing one throws
                    // JSONException and stops the parse of this template and all later ones.
                    clips.type = js2.getInt("type");
                    //效果素质
                    clips.wr_effect = js2.getString("wr_effect");
                    clips.wr_opacity = js2.getInt("wr_opacity");
                    clips.wr_speed = js2.getDouble("wr_speed");
                    clips.wr_delay = js2.getDouble("wr_delay");
                    clips.wr_x = js2.getInt("wr_x");
                    clips.wr_y = js2.getInt("wr_y");
                    clips.wr_background = js2.getString("wr_background");
                    clips.wr_z = js2.getInt("wr_z");
                    clips.$$hashKey = js2.getString("$$hashKey");

                    // wr_link is optional and defaults to "".
                    try {
                        clips.wr_link = js2.getString("wr_link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        clips.wr_link = "";
                    }

                    // Type 1 is a picture; every other type is parsed and counted as text.
                    if (clips.type == 1) {
                        clips.wr_width = js2.getInt("wr_width");
                        clips.wr_height = js2.getInt("wr_height");
                        clips.wr_img = js2.getString("wr_img");
                        clips.$$hashKey = js2.getString("$$hashKey");
                        try {
                            // wr_ismask is optional and defaults to false; maskSize counts the
                            // mask clips.
                            clips.wr_ismask = js2.getBoolean("wr_ismask");
                        } catch (JSONException e) {
                            clips.wr_ismask = false;
                        }
                        if (clips.wr_ismask) {
                            maskSize++;
                        }
                    } else {
                        clips.wr_text = js2.getString("wr_text");
                        clips.wr_textColor = js2.getString("wr_textcolor");

                        clips.wr_ftsize = js2.getInt("wr_ftsize");
                        clips.wr_lineheight = js2.getDouble("wr_lineheight");
                        clips.wr_font = js2.getInt("wr_font");
                        // optInt gives 0 when wr_textalign is absent.
                        clips.textAlign = js2.optInt("wr_textalign");
                        // A text clip's point starts at its template x and y; saved settings may
                        // later replace it.
                        clips.point = new Point(clips.wr_x, clips.wr_y);
                        textSize++;
                    }
                    clipsList.add(clips);
                }
                modelsData.clips = clipsList;
                modelsData.maskSize = maskSize;
                modelsData.textSize = textSize;
                //背景
                JSONArray bcJ = js1.getJSONArray("mybackground");

                // Only the first background entry is read.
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
                // webPage defaults to "", which is what onCreate and creadpicture compare against.
                try {
                    myBackground.webPage = js3.getString("wr_webpage");
                }catch (JSONException e){
                    myBackground.webPage = "";
                }

                // White is used when wr_color is absent.
                String colorStr = "#ffffff";

                try {
                    colorStr = js3.getString("wr_color");

                } catch (JSONException e) {
                    // 没有颜色时使用白色
                }


                //颜色信息
                if (colorStr.contains("rgb")) {
                    colorStr = colorStr.substring(colorStr.indexOf("(") + 1, colorStr.lastIndexOf(")")).trim();
                    String[] strs = colorStr.split("\\s*,\\s*");
                    myBackground.wr_color = Color.rgb(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2]));
                } else {
                    // Other values go to Color.parseColor, which accepts #RRGGBB, #AARRGGBB and a
                    // few colour names.
                    myBackground.wr_color = Color.parseColor(colorStr);
                }


                modelsData.myBackgrounds = myBackground;
                modelsData.$$hashKey = js1.getString("$$hashKey");
                modelsDataList.add(modelsData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return modelsDataList;
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            return null;
        }

        return modelsDataList;
    }

    /**
     * Receives the finished page: the image records and mask paths joined by ◆, the saved page
     * image name, the plain picture paths and the background path.
     */
    public interface onmakeJsonfinishListener {
        void onmakefinish(String imagesetting, String bigimg, String maskSetting, String tietusetting,String back);
    }

    public void setJsonlistener(onmakeJsonfinishListener js) {
        this.jsonListener = js;
    }

    /**
     * The 720×1068 page being composed; creadpicture creates it, addJsonTietu draws text onto it,
     * and it is set to null after saving.
     */
    Bitmap resultimg;

    /**
     * Entry point for rendering a page: without text clips it composes at once; otherwise it
     * resets the counters, uses a fresh loader with sfhc false, and addJsonText calls creadpicture
     * once every text image is present.
     */
    public void creadText(ModelsData modelsData, int zpid, int pageindex, Iterator<String> imageIterator) {
        if (modelsData.clips == null || modelsData.textSize == 0) {
            creadpicture(modelsData, zpid, pageindex, imageIterator);
        } else {

            syncImageLoader = new QT_network();
            syncImageLoader.sfhc = false;
            textcount = modelsData.textSize;
            textfailed = 0;
            addJsonText(modelsData, zpid, pageindex, imageIterator);
        }
    }

    /**
     * Composes the page in template pixels with no screen scaling: background or colour, then each
     * clip in z order, then saves the bitmap and reports. Text images must already be in map under
     * their clip index.
     */
    public void creadpicture(ModelsData modelsData, int zpid, int pageindex, Iterator<String> imageIterator) {
        isFin = false;
        Map<String, Integer> mp = new HashMap<String, Integer>();
        mypageindex = pageindex;
        myzpid = zpid;
        resultimg = Bitmap.createBitmap(720, 1068, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultimg);
        Paint paint = new Paint();
        String back ="";
        if (modelsData.myBackgrounds != null) {
            // Render assets come from qt_images/<zpid>; the background path is also recorded in
            // Bimp.drr3 under back plus the page index.
            String url = getJsonFullpath(zpid, modelsData.myBackgrounds.wr_img);
            Bitmap backimg = getImageBitmap(url);
            if (backimg != null) {
                Bimp.drr3.put("back" + pageindex, url);
                back = url;
                // The background is stretched to the full 720×1068 canvas.
                backimg = Bitmap.createScaledBitmap(backimg, canvas.getWidth(), canvas.getHeight(), true);
                canvas.drawBitmap(backimg, 0, 0, paint);
            } else {
                canvas.drawColor(modelsData.myBackgrounds.wr_color);
            }
            if (!modelsData.myBackgrounds.webPage.equals("")){
                String[] msg = new String[3];
                msg[0]="留";
                msg[1]="言";
                msg[2]="页";
                Paint ps;
                ps = new Paint();
                ps.setStrokeWidth(3);
                ps.setTextAlign(Paint.Align.LEFT);
                ps.setTextSize(100);
                ps.setColor(Color.parseColor("#303030"));
                Rect bounds = new Rect();
                ps.getTextBounds(msg[1],0,msg[1].length(),bounds);
                Paint.FontMetricsInt fontMetrics = ps.getFontMetricsInt();
                // Baseline that centres the middle character vertically: with top −106 and bottom
                // 27, (1068 − 27 − 106)/2 + 106 = 573.
                int baseline = (canvas.getHeight()  - fontMetrics.bottom+ fontMetrics.top) / 2 - fontMetrics.top;
                int x = canvas.getWidth() / 2 - bounds.width() / 2;
                canvas.drawText(msg[1], x, baseline, ps);
                // The first character goes one line height plus 1/50 of the canvas height (21
                // pixels here) above the middle one, and the third the same distance below,
                // forming a vertical column.
                canvas.drawText(msg[0], x, baseline + fontMetrics.top - canvas.getHeight() / 50 - fontMetrics.bottom, ps);
                canvas.drawText(msg[2], x, baseline +fontMetrics.bottom + canvas.getHeight() / 50 - fontMetrics.top,ps);
            }
        }

        imagesetting = "";
        String tietusetting = "";
        String maskSetting = "";
        if (modelsData.clips != null) {
            int linhua = 0;
            havetext = 0;
            for (int i = 0; i < modelsData.clips.size(); i++) {

                Clips clip = modelsData.clips.get(i);

                if (clip.type == 1) {
                    //图片
                    if (clip.wr_ismask) {

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        String path = getJsonFullpath(zpid, clip.wr_img);
                        // The mask is used at its native size, since the canvas is already in
                        // template pixels.
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

                        int outWidth = options.outWidth;
                        int outHeight = options.outHeight;
                        Bitmap zzlayer = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

                        // When no image record is left for a mask, the method returns at once: no
                        // page image is saved and neither the listener nor finish() runs.
                        if (!imageIterator.hasNext()){
                            return;
                        }
                        String imagepath = "";
                        try {
                            imagepath = imageIterator.next();
                        } catch (ConcurrentModificationException e) {
                            e.printStackTrace();
                            Log.e(TAG,e.toString());
                        }
                        // The full record path◇x◇y◇scale is appended to imagesetting unchanged;
                        // the path before the first ◇ is the photo file.
                        String[] tpwzsf = imagepath.split("◇");
                        imagesetting += imagepath + "◆";
                        BitmapFactory.decodeFile(tpwzsf[0], options);
                        int bimgwidth = options.outWidth;
                        int bimgheight = options.outHeight;
                        int resultwidth, resultheight;
                        int resultx = 0, resulty = 0;
                        // Cover-fit at native mask size, with the overflow split evenly as
                        // negative offsets; a 300×400 mask and a square photo give 400×400 at x =
                        // −50.
                        if (((float) outWidth / (float) outHeight) > ((float) bimgwidth / (float) bimgheight)) {
                            resultwidth = outWidth;
                            resultheight = outWidth * bimgheight / bimgwidth;
                            resultx = 0;
                            resulty = -(resultheight - outHeight) / 2;
                        } else {
                            resultheight = outHeight;
                            resultwidth = outHeight * bimgwidth / bimgheight;
                            resulty = 0;
                            resultx = -(resultwidth - outWidth) / 2;
                        }
                        Point tpwz = null;
                        float tpsize = 1f;
                        // A saved position is used as is, in template pixels, and the scale
                        // enlarges the decoded photo: resultwidth 400 at scale 1.5 decodes 600
                        // wide.
                        if (tpwzsf.length == 4) {
                            tpwz = new Point(Integer.valueOf(tpwzsf[1]), Integer.valueOf(tpwzsf[2]));
                            tpsize = Float.valueOf(tpwzsf[3]);
                        } else {
                            tpwz = new Point(resultx, resulty);
                        }
                        Bitmap smimg = getBitmapByWidth(tpwzsf[0], (int) (resultwidth * tpsize), (int) (resultheight * tpsize));

                        Canvas mCanvas = new Canvas(zzlayer);
                        Bitmap mask = getImageBitmap(getJsonFullpath(zpid, clip.wr_img));
                        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // The photo is drawn first, then the mask with DST_IN, which keeps photo
                        // pixels only where the mask has alpha, scaled by that alpha.
                        paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        mCanvas.drawBitmap(smimg,tpwz.x, tpwz.y, null);

                        mCanvas.drawBitmap(mask, 0, 0, paint3);
                        paint3.setXfermode(null);

                        canvas.drawBitmap(zzlayer, clip.wr_x, clip.wr_y, paint);
                        String p = null;
                        // An edit reuses the stored path for this mask (by mask order) so the file
                        // is overwritten; otherwise a new random name under qt_images/<zpid> is
                        // used. The path is recorded in Bimp.drr3 under mask plus page index, a
                        // dash and the clip index.
                        if (isEdit) {
                            p = maskList.get(linhua);
                        } else {
                            p = Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + zpid + "/" + getFileName() + ".png";
                        }
                        Bimp.drr3.put("mask" + pageindex + "-" + i, p);
                        FileDoHelper.saveMask1(zzlayer, zpid, p);
                        // Paths are joined by ◆ with no trailing separator.
                        if (maskSetting.equals("")) {
                            maskSetting = p;
                        } else {
                            maskSetting += "◆" + p;
                        }
                        linhua++;

                    } else {
                        // Plain picture: the template size wins when positive, otherwise the
                        // file's own size; its path is recorded in Bimp.drr3 under map plus page
                        // index, a dash and the clip index.
                        String path = getJsonFullpath(zpid, clip.wr_img);
                        Bitmap onebmp = getImageBitmap(path);
                        int w, h;
                        if (clip.wr_width > 0) {
                            w = clip.wr_width;
                        } else {
                            w = onebmp.getWidth();
                        }
                        if (clip.wr_height > 0) {
                            h = clip.wr_height;
                        } else {
                            h = onebmp.getHeight();
                        }

                        onebmp = Bitmap.createScaledBitmap(onebmp, w, h, true);
                        canvas.drawBitmap(onebmp, clip.wr_x, clip.wr_y, paint);
                        String s = Environment.getExternalStorageDirectory().getPath() +
                                "/qitu/qt_images/" + zpid + "/" + clip.wr_img;
                        Bimp.drr3.put("map" + pageindex + "-" + i, path);
                        if (tietusetting.equals("")) {
                            tietusetting = path;
                        } else {
                            tietusetting += "◆" + path;
                        }
                    }
                } else if (clip.type == 2) {
                    // Looks up the rendered text for clip index i and draws it at the clip's point
                    // in template pixels, then recycles it. creadText skips the download only when
                    // textSize, which counts every non-picture clip, is zero, so every type 2 clip
                    // reaching here has an entry.
                    Bitmap bm = map.get("" + i);
                    addJsonTietu(bm, clip.point);
                    bm.recycle();
                }
            }
        }
        String name;
        // An edit keeps the existing file name: for a bigimgpath of /a/b/abc.jpg, everything after
        // the last slash gives abc.jpg.
        if (isEdit) {
            //修改
            int xgwz = bigimgpath.lastIndexOf("/") + 1;
            name = bigimgpath.substring(xgwz);
            isEdit = false;
        } else {
            name = getFileName() + ".jpg";
        }
        FileDoHelper.saveZpImage(resultimg, name, myzpid);
        bigimg = name;
        System.gc();
        resultimg = null;
        // With a listener the caller gets the result strings; otherwise the activity closes.
        if (jsonListener != null) {
            jsonListener.onmakefinish(imagesetting, bigimg, maskSetting, tietusetting,back);
        } else {
            finish();
        }
    }

    /**
     * Builds 8 characters, each first picking one of three classes with equal chance, then a
     * letter A–Z, a–z or a digit 0–9; (char)(65 + r×26) truncates to a code in 65..90. Names are
     * not checked for collisions.
     */
    private String getFileName() {
        char[] data = new char[8];
        for (int i = 0; i < data.length; i++) {
            int j = (int) (Math.random() * 3);
            switch (j) {
                case 0:
                    data[i] = (char) (65 + Math.random() * 26);
                    break;
                case 1:
                    data[i] = (char) (97 + Math.random() * 26);
                    break;
                case 2:
                    data[i] = (char) (48 + Math.random() * 10);
                    break;
            }
        }
        return new String(data);
    }

    /**
     * Requests every text clip's rendered image. The request adds line height and alignment, which
     * the preview requests leave out. A null result runs the whole pass again, at most three times
     * in one save; havetext counts each clip once, whichever pass its image came from.
     */
    private void addJsonText(final ModelsData modelsData, final int zpid, final int pageindex, final Iterator<String> imageIterator) {
        // Each pass starts with an empty map and a zero count, so a pass run again after a failure
        // builds the set again from scratch.
        map.clear();
        havetext = 0;
        for (int i = 0; i < modelsData.clips.size(); i++) {
            if (modelsData.clips.get(i).type == 2) {
                final int id = i;
                Clips onetext = modelsData.clips.get(i);
                String strr = onetext.wr_text;
                try {
                    strr = URLEncoder.encode(strr, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String bold, yy;
                bold = "0";
                yy = "0";
                String yswz = onetext.wr_textColor;
                int rgb = Color.parseColor(yswz);
                int red = Color.red(rgb);
                int green = Color.green(rgb);
                int blue = Color.blue(rgb);
                String rgbstr = "";
                if (rgb != 0) {
                    rgbstr = "&r=" + red + "&g=" + green + "&b=" + blue;
                }

                // Unlike the preview requests, this adds the line height (hangju) and the
                // alignment.
                String url = QT_RestClient.BASE_URL + "/zhi.php?ziti=" + onetext.wr_font +
                        "&str=" + strr + "&fsize=" + onetext.wr_ftsize + "&bold=" + bold + "&yy=" + yy + rgbstr +
                        "&hangju=" + onetext.wr_lineheight+"&align="+onetext.textAlign;
                Drawable cacheImage = syncImageLoader.loadDrawable(url,
                        new QT_network.ImageCallback() {

                            @Override
                            public void imageLoaded(Drawable imageDrawable) {
                                if (imageDrawable == null){
                                    //返回错误
                                    if (textfailed++ < 3) addJsonText(modelsData,zpid,pageindex,imageIterator);
                                }else {
                                    BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                                    Bitmap bm = bd.getBitmap();
                                    if (map.put("" + id, bm) == null) havetext++;
                                    if (havetext == textcount) {
                                        creadpicture(modelsData, zpid, pageindex, imageIterator);
                                    }
                                }
                            }
                        });
                if (cacheImage != null) {
                    BitmapDrawable bd = (BitmapDrawable) cacheImage;
                    Bitmap bm = bd.getBitmap();
                    map.put("" + id, bm);
                    havetext++;
                    if (havetext == textcount) {
                        creadpicture(modelsData, zpid, pageindex, imageIterator);
                    }
                }
            }
        }
    }

    /**
     * Draws one bitmap onto resultimg at the given point without scaling; resultimg must already
     * exist, which creadpicture ensures before calling.
     */
    public void addJsonTietu(Bitmap bimp, Point position) {
        Canvas canvas = new Canvas(resultimg);
        Paint paint = new Paint();
        canvas.drawBitmap(bimp, position.x, position.y, paint);
    }

    /**
     * Largest power-of-two subsample that keeps both halved sides above the request: a 4000×3000
     * image for 400×300 tries 2, 4 and 8, stops when 2000/8 = 250 is no longer above 400, and
     * returns 8, decoding 500×375.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private boolean isFin = false;
    boolean textType = false;
    boolean clipType = false;
    /**
     * Number of text images a save waits for, copied from textSize.
     */
    int textcount;
    /**
     * Page index and work id of the render in progress; myzpid picks the folder the page image is
     * saved into.
     */
    int mypageindex;
    int myzpid;
    /**
     * Text images collected in the current pass.
     */
    int havetext; //已经成功下载的文字
    int textfailed; //本次保存中取文字图片失败的次数

    /**
     * Rendered text bitmaps keyed by clip index as a string.
     */
    Map<String, Bitmap> map = new HashMap<String, Bitmap>();

    /**
     * Scales without filtering and recycles the source whenever a new bitmap came back, so callers
     * must not touch src afterwards.
     */
    private static Bitmap createScaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
        if (src != dst) { // 如果没有缩放，那么不回收
            src.recycle(); // 释放Bitmap的native像素数组
        }
        return dst;
    }

    /**
     * Decodes with a power-of-two subsample, then scales to exactly width×height, so a different
     * ratio is stretched. An empty path gives null, and any Throwable, including a null decode or
     * out-of-memory, is printed and leaves null.
     */
    public Bitmap getBitmapByWidth(String path, int width, int height) {
        Bitmap bm = null;
        if (TextUtils.isEmpty(path))
            return bm;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            //如果设置为true,那么在解码的时候将不会返回bitmap,只会返回这个bitmap的尺寸。
            //利用这个特新,就可以在不加载图片的前提下获取图片的高度和宽度了
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            int be = calculateInSampleSize(options, width, height);
            options.inSampleSize = be;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bm = BitmapFactory.decodeFile(path, options);
            bm = createScaleBitmap(bm, width, height);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bm;
    }


    /**
     * Path of a template asset: qitu/Models/<modelid>/<path> on external storage.
     */
    private String getfullpath(int modelid, String path) {
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String rpath = sdkpath + "/qitu/Models/" + String.valueOf(modelid) + "/" + path;
        return rpath;
    }

    /**
     * Path of a work's asset: qitu/qt_images/<zpid>/<path> on external storage.
     */
    private String getJsonFullpath(int zpid, String path) {
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String rpath = sdkpath + "/qitu/qt_images/" + String.valueOf(zpid) + "/" + path;
        return rpath;
    }

    //获取本地bitmap
    private Bitmap getImageBitmap(String url) {
        Bitmap bitmap = null;
        try {
            //字节输入流
            FileInputStream fis = new FileInputStream(url);
            // 将得到的数据转化成Bitmap
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
