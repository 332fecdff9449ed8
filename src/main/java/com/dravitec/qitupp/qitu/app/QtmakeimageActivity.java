/*
 * Builds a photo collage from a numbered template folder. It parses the template's XML, then loads
 * the background, the user's photos, their mask frames and any fixed overlays on background
 * threads, and lays them out in one editing area scaled by a single factor, bili. Each photo sits
 * in a masked frame that can be tapped to pick a filter, which always starts from the frame's
 * backup bitmap, or dragged onto another frame to swap photos. Picture stickers come from an
 * in-app grid, and text stickers are images rendered by a web request built from the text panel's
 * state; the isrenlei flag stops changes the code makes to the panel from triggering renders.
 * Saving captures the editing area, caps its width, writes a JPEG, records it in the local
 * database and hands over to the share screen.
 */
package com.dravitec.qitupp.qitu.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.home.GroupModels;
import com.dravitec.qitupp.qitu.app.home.ShareImageActivity;
import com.dravitec.qitupp.qitu.app.mine.loginbox;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Lvjing;
import com.dravitec.qitupp.qitu.data.Mmap;
import com.dravitec.qitupp.qitu.data.Modelxml;
import com.dravitec.qitupp.qitu.data.Mtext;
import com.dravitec.qitupp.qitu.data.Typeface;
import com.dravitec.qitupp.qitu.filter.AutoAdjustFilter;
import com.dravitec.qitupp.qitu.filter.BrightContrastFilter;
import com.dravitec.qitupp.qitu.filter.ColorQuantizeFilter;
import com.dravitec.qitupp.qitu.filter.ColorToneFilter;
import com.dravitec.qitupp.qitu.filter.GammaFilter;
import com.dravitec.qitupp.qitu.filter.Gradient;
import com.dravitec.qitupp.qitu.filter.IImageFilter;
import com.dravitec.qitupp.qitu.filter.Image;
import com.dravitec.qitupp.qitu.filter.NeonFilter;
import com.dravitec.qitupp.qitu.filter.NightVisionFilter;
import com.dravitec.qitupp.qitu.filter.PaintBorderFilter;
import com.dravitec.qitupp.qitu.filter.RainBowFilter;
import com.dravitec.qitupp.qitu.filter.ReliefFilter;
import com.dravitec.qitupp.qitu.filter.SaturationModifyFilter;
import com.dravitec.qitupp.qitu.filter.SceneFilter;
import com.dravitec.qitupp.qitu.filter.SepiaFilter;
import com.dravitec.qitupp.qitu.filter.SharpFilter;
import com.dravitec.qitupp.qitu.filter.ThresholdFilter;
import com.dravitec.qitupp.qitu.filter.YCBCrLinearFilter;
import com.dravitec.qitupp.qitu.tool.ImageLoader;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;
import com.dravitec.qitupp.qitu.tool.http.QT_network;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.menu.SelectFilterWindow;
import com.dravitec.qitupp.qitu.tool.menu.SelectPopupMenuWindow;
import com.dravitec.qitupp.qitu.tool.view.loadingview;
import com.dravitec.qitupp.qitu.tool.view.testimagezoom;
import com.dravitec.qitupp.qitu.tool.view.tietutimagezoom;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class QtmakeimageActivity extends ActBase {

    public static List<String> drr2 = new ArrayList<String>();

    final String TAG = this.getClass().getSimpleName();

    private ImageView backimg;
    private RelativeLayout editcontent;
    /**
     * Screen width minus 10 dp. The colour picker maps a finger's raw X across this width onto the
     * columns of the swatch bitmap.
     */
    private int imgviewwidth;
    /**
     * Scale from template pixels to screen pixels, set in onCreate so the background fits the area
     * below the bars. Every template size and position is multiplied by it.
     */
    private float bili;
    /**
     * Colour swatch decoded from the jbsk drawable. The picker samples one pixel from it, and
     * onDestroy recycles it.
     */
    private Bitmap sebanbitmap;
    private Button colorbutton;
    private String sdkpath;

    /**
     * User photos decoded for the frames, appended in the order their loads finish. addcontrol
     * pairs index i here with index i of LJList and LJPoints.
     */
    private List<Bitmap> MyimageList = new ArrayList<Bitmap>();
    /**
     * Mask bitmaps of the template, appended as each load finishes, with their template positions
     * added to LJPoints at the same index.
     */
    private List<Bitmap> LJList = new ArrayList<Bitmap>();
    private List<Point> LJPoints = new ArrayList<Point>();
    /**
     * Photo frames on the editing area. Each frame's myid is its list index plus one, and these
     * frames are the targets searched by isOnCP and change2bitmap.
     */
    private List<testimagezoom> onezoomimageList = new ArrayList<testimagezoom>();
    /**
     * Every movable picture and text sticker, kept so they can all be deselected and their bitmaps
     * recycled.
     */
    private List<tietutimagezoom> onettzoomimageList = new ArrayList<tietutimagezoom>();
    /**
     * Translucent copy of a frame's photo that follows the finger while the frame is dragged out
     * of its own rectangle.
     */
    ImageView drugimage;

    /**
     * Size of the area available for the composition: the full screen width, and the screen height
     * less 113 dp and the status bar.
     */
    private int zoomwidth;
    private int zoomheight;

    /**
     * Number of photo frames. onCreate replaces this start value with the template's mask count
     * before any load can finish.
     */
    private int imagenum=3;
    /**
     * True once the current press has had more than ten move events, so it counts as a drag rather
     * than a tap. Reset on each ACTION_DOWN.
     */
    private boolean moved = false;

    /**
     * Move events seen in the current press. The eleventh one marks the press as a drag, so a tap
     * with slight jitter still opens the filter popup.
     */
    private int movenum;
    private SelectFilterWindow popup = null;
    /**
     * Frame whose filter popup is open; clickonefilter applies the chosen filter to it.
     */
    private testimagezoom current;

    /**
     * Filters offered in the popup. The tag of a tapped item indexes this list, so each entry is
     * matched to a popup item by its position.
     */
    private List<IImageFilter> filterArray = new ArrayList<IImageFilter>();
    private int mymodelid;

    /**
     * Parsed template. readxml fills it, and onCreate checks its mask list before using anything
     * else.
     */
    private Modelxml modelxml;
    /**
     * Photo paths passed in by the caller. Only the values are used, one per mask, and the whole
     * map is handed on when another template is chosen.
     */
    private Map<String, String> drr;
    private SelectPopupMenuWindow menuWindow;
    private boolean shareFromQQLogin = false;

    private Button boldbutton;
    private Button yybutton;
    FrameLayout tietuv;
    RelativeLayout wenzhiv;

    private EditText mytext;
    private Spinner zhiti;
    /**
     * Local database helper, created lazily. It supplies the font list and records saved images.
     */
    private SqliteHelper tpsql;

    /**
     * Text sticker that the text panel edits. When it is null, the next render adds a new text
     * sticker instead of replacing the bitmap of an existing one.
     */
    private tietutimagezoom currenttextzoom;
    private loadingview loading;
    private QT_network syncImageLoader;
    /**
     * One third of the screen width. It is the width of each cell in the sticker grid, so three
     * cells fill one screen-wide row.
     */
    private int widthoftie;

    /**
     * Holds the sticker grid cells. It is emptied each time the picker is hidden and refilled each
     * time it opens.
     */
    private RelativeLayout tietucontent;

    /**
     * True once a drag has left the frame it started in. From then on, move events only reposition
     * the floating copy.
     */
    boolean isout = false;
    /**
     * Taken as the screen position of the editing area's top-left corner. Raw touch coordinates
     * minus this point are compared with the frames' margins.
     */
    private Point firstimagePoint;
    /**
     * Number of fixed overlay images added so far. Reaching the template's overlay count triggers
     * adding the template texts.
     */
    private int loadednum = 0;

    /**
     * Default font names. onCreate replaces them with the list from the database, and the spinner
     * position is the font value sent in the render request.
     */
    private String[] items = {"宋体", "黑体", "微软雅黑（细）", "微软雅黑（粗）", "方正兰亭超细黑简体", "方正黑体简体", "方正大黑简体", "方正兰亭纤黑 GBK", "方正正中黑简体", "方正晶体", "方正兰亭细黑 GBK",
            "方正细谭黑简体", "张海山锐线体简", "腾祥嘉丽纤圆简"};

    Boolean boldkg = false;
    Boolean yykg = false;
    /**
     * False while the code itself sets the text field or the font spinner, so the text watcher and
     * the spinner listener skip editingtext. Each of them sets it back to true after one event.
     */
    private boolean isrenlei = true;

    /**
     * Font size sent in the render request for panel text. It goes back to 80 on each deselect and
     * is taken from a text sticker's stored size when that sticker is pressed.
     */
    private int cctextsize = 80;

    // set when a text sticker is dragged, so releasing it does not open the text panel
    private boolean djwzyd = false;

    @Override
    protected void onDestroy() {
        // Recycles each frame's main and backup bitmaps, each mask, each sticker bitmap and the
        // swatch, and clears the lists that held them.
        super.onDestroy();
        // From here on, edits to the text field no longer call editingtext.
        mytext.removeTextChangedListener(wacher);
        int i;
        testimagezoom me;
        for (i = 0; i < onezoomimageList.size(); i++) {
            me = onezoomimageList.get(i);
            me.mainBmp.recycle();
            me.backupBmp.recycle();
            System.gc();
        }
        onezoomimageList.clear();
        MyimageList.clear();
        Bitmap bmp;
        for (i = 0; i < LJList.size(); i++) {
            bmp = LJList.get(i);
            bmp.recycle();
            System.gc();
        }
        LJList.clear();
        tietutimagezoom tp;
        for (i = 0; i < onettzoomimageList.size(); i++) {
            tp = onettzoomimageList.get(i);
            tp.mainBmp.recycle();
            System.gc();
        }
        onettzoomimageList.clear();
        if (sebanbitmap != null)
            sebanbitmap.recycle();
        System.gc();
        sebanbitmap = null;
        syncImageLoader = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Empties the shared image cache before this screen decodes its own bitmaps.
        ImageLoader.getInstance().imageCache.evictAll();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qtmakeimagelayout);
        // Template folders are read from the external storage root under Models/<modelid>/.
        sdkpath = Environment.getExternalStorageDirectory().getPath();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        loading = (loadingview) findViewById(R.id.loadingloading);

        LinearLayout back = (LinearLayout) findViewById(R.id.mback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView next = (TextView) findViewById(R.id.textView2);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs a logged-in user. Without Bimp.userdata the login screen opens
                // instead and nothing is saved.
                if (Bimp.userdata == null) {
                    Intent intent = new Intent(QtmakeimageActivity.this, loginbox.class);
                    startActivity(intent);
                } else {
                    savejpg();
                }
            }
        });

        drugimage = (ImageView) findViewById(R.id.imageView6);

        tietucontent = (RelativeLayout) findViewById(R.id.tietucontent);

        widthoftie = dm.widthPixels / 3;
        tietuv = (FrameLayout) findViewById(R.id.tietuv);
        editcontent = (RelativeLayout) findViewById(R.id.cccontent);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the sticker picker. When it is shown, unselectonezoom hides it and
                // empties its cells; when it is hidden, the cells are rebuilt before it slides in.
                if (tietuv.getVisibility() != View.GONE) {
                    unselectonezoom();
                } else {
                    unselectonezoom();
                    addtietucontent();

                    tietuv.setVisibility(View.VISIBLE);
                    Animation operatingAnim = AnimationUtils
                            .loadAnimation(QtmakeimageActivity.this,
                                    R.anim.push_bottom_in);
                    tietuv.startAnimation(operatingAnim);
                }

            }
        });

        wenzhiv = (RelativeLayout) findViewById(R.id.wenzhi);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the text panel. When opening with no text sticker current, the panel is
                // reset so that the next text becomes a new sticker; when one is current, the
                // style already loaded stays in the panel.
                if (wenzhiv.getVisibility() != View.INVISIBLE) {
                    unselectonezoom();
                } else {
                    if (currenttextzoom == null) {
                        resettextpanel();
                        unselectonezoom();
                    }

                    wenzhiv.setVisibility(View.VISIBLE);
                    Animation operatingAnim = AnimationUtils
                            .loadAnimation(QtmakeimageActivity.this,
                                    R.anim.push_bottom_in);
                    wenzhiv.startAnimation(operatingAnim);
                }

            }
        });

        if (tpsql == null) {
            tpsql = new SqliteHelper(this);
        }
        // The database font list replaces the default names, so the ziti index in each render
        // request refers to this list.
        List<String> arr = tpsql.getfonts();
        items = arr.toArray(new String[arr.size()]);

        syncImageLoader = new QT_network();
        syncImageLoader.sfhc = false;

        mytext = (EditText) findViewById(R.id.editText);
        mytext.addTextChangedListener(wacher);

        zhiti = (Spinner) findViewById(R.id.spinner);

        ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zhiti.setAdapter(aa);
        zhiti.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1, int arg2, long arg3) {
                // Re-renders the text unless isrenlei is false. The flag is set back to true
                // either way.
                if (isrenlei)
                    editingtext();
                isrenlei = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        boldbutton = (Button) findViewById(R.id.button);
        boldbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles bold, shows its state by the button colour (blue for on, littledark for
                // off) and re-renders the text.
                if (boldkg) {
                    boldkg = false;
                    v.setBackgroundColor(getResources().getColor(
                            R.color.littledark));
                } else {
                    boldkg = true;
                    v.setBackgroundColor(getResources().getColor(R.color.blue));
                }
                editingtext();
            }
        });

        yybutton = (Button) findViewById(R.id.button2);
        yybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the shadow flag yy.
                if (yykg) {
                    yykg = false;
                    v.setBackgroundColor(getResources().getColor(
                            R.color.littledark));
                } else {
                    yykg = true;
                    v.setBackgroundColor(getResources().getColor(R.color.blue));
                }
                editingtext();
            }
        });

        ImageView iv_color_picker = (ImageView) findViewById(R.id.imageView7);
        colorbutton = (Button) findViewById(R.id.button3);

        sebanbitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.jbsk);
        imgviewwidth = dm.widthPixels - elseclass.dip2px(this, 10);

        iv_color_picker.setOnTouchListener(new View.OnTouchListener() {
            private int lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                        lastY = (int) event.getRawY();
                        // Maps the raw X from the screen-wide strip to the swatch width. For
                        // example, a 300-pixel swatch and an imgviewwidth of 1070 put a touch at X
                        // 535 on column 300*535/1070 = 150. The clamps keep the column between 1
                        // and width-1.
                        lastX = sebanbitmap.getWidth() * lastX / imgviewwidth;

                        if (lastX >= sebanbitmap.getWidth())
                            lastX = sebanbitmap.getWidth() - 1;
                        if (lastX <= 0)
                            lastX = 1;

                        // The colour is read from fixed row 6 and kept in the button's tag, which
                        // editingtext and setcurrentziti read.
                        int pixel = sebanbitmap.getPixel(lastX, 6);
                        colorbutton.setTag(pixel);
                        colorbutton.setBackgroundColor(pixel);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The text is re-rendered only when the finger is released, not on every
                        // move.
                        editingtext();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Template id from the caller, or 0 when the extra is missing.
        mymodelid = this.getIntent().getIntExtra("modelid", 0);

        String xmlpath = sdkpath + "/Models/" + String.valueOf(mymodelid)
                + "/Template.xml";

        try {
            // readxml creates modelxml before opening the file, so the null check below can still
            // run when it throws.
            readxml(xmlpath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // a missing or unreadable template leaves no masks: there is nothing to make
        if (modelxml.Lvjings == null) {
            Toast.makeText(this, "模板读取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        backimg = (ImageView) findViewById(R.id.imageView5);
        backimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectonezoom();
            }
        });

        String imagebg = modelxml.Backgroundimage;

        // Background request. zoomwidth and zoomheight are still 0 at this point, so resizeImage2
        // uses a sample size of 1 and decodes the background at full size.
        new LoadlocalImageTask(zoomwidth, zoomheight, 0, null).execute(imagebg);

        // Reads only the background's dimensions to compute the scale; no pixels are decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagebg, options);
        int imagewidth = options.outWidth;
        int imageheight = options.outHeight;

        zoomwidth = dm.widthPixels;
        int stagebar = elseclass.getStatusBarHeight(this);
        zoomheight = dm.heightPixels - elseclass.dip2px(this, 113) - stagebar;
        // Fits the background inside the area. If the area is relatively wider, the height limits
        // the scale; otherwise the width does. For example, a 1080x1600 area and an 800x1000 image
        // give 0.675, which is not above 0.8, so bili = 1080/800 = 1.35 and the composition is
        // 1080x1350.
        if (zoomwidth / (float) zoomheight > imagewidth / (float) imageheight) {
            bili = zoomheight / (float) imageheight;
        } else
            bili = zoomwidth / (float) imagewidth;

        int bbwidth = (int) (imagewidth * bili);
        int bbheight = (int) (imageheight * bili);

        // Only the width of the editing area is set here; its height is left to the layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editcontent.getLayoutParams();
        params.width = bbwidth;
        editcontent.setLayoutParams(params);

        firstimagePoint = new Point(0, 0);
        // Horizontal offset that centres the composition, for example (1080 - 1000) / 2 = 40. The
        // vertical origin is 50 dp plus the status bar.
        firstimagePoint.x = (zoomwidth - bbwidth) / 2;
        firstimagePoint.y = elseclass.dip2px(this, 50) + elseclass.getStatusBarHeight(this);

        // Each mask takes one photo in the map's iteration order, so the map must hold at least as
        // many photos as the template has masks.
        drr = (Map<String, String>) this.getIntent().getSerializableExtra("qzzzimage");
        Iterator<String> photos = drr.values().iterator();

        imagenum = modelxml.Lvjings.size();
        String imagepath;
        Lvjing onlj;
        // A single-photo template decodes its photo toward 1000x1000, while multi-photo templates
        // decode each photo toward half the screen width. The sizes passed for masks have no
        // effect, since id 2 decodes at full size.
        if (imagenum == 1) {
            imagepath = photos.next();
            new LoadlocalImageTask(1000, 1000, 1, null).execute(imagepath);

            onlj = modelxml.Lvjings.get(0);
            new LoadlocalImageTask(zoomwidth, zoomwidth, 2, onlj.position).execute(onlj.background);
        } else {
            for (int i = 0; i < modelxml.Lvjings.size(); i++) {
                imagepath = photos.next();
                new LoadlocalImageTask(zoomwidth / 2, zoomwidth / 2, 1, null).execute(imagepath);

                onlj = modelxml.Lvjings.get(i);
                new LoadlocalImageTask(zoomwidth / 2, zoomwidth / 2, 2, onlj.position).execute(onlj.background);
            }
        }

        // Fixed overlays load alongside the frames. When the template has overlays, adding the
        // last one triggers the template texts.
        if (modelxml.Mmaps != null) {
            for (int i = 0; i < modelxml.Mmaps.size(); i++) {
                Mmap onmap = modelxml.Mmaps.get(i);
                new LoadlocalImageTask(zoomwidth / 2, zoomwidth / 2, 4, onmap.position).execute(onmap.background);
            }
        }

        LinearLayout linearLayout4 = (LinearLayout) findViewById(R.id.linearLayout4);
        linearLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the template chooser with key -1 and the photo count; its answer is
                // handled in onActivityResult.
                Intent intent = new Intent(QtmakeimageActivity.this, GroupModels.class);
                intent.putExtra("key", -1);
                intent.putExtra("imagenum", imagenum);
                startActivityForResult(intent, 0);
            }
        });

        initfilterarray();
    }

    TextWatcher wacher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isrenlei) {
                editingtext();
            }
            isrenlei = true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked. A chosen template restarts this screen with the same
        // photo map and the new modelid, and this instance finishes; an id of -1 or any other
        // result code keeps the current screen.
        switch (resultCode) {
            case RESULT_OK:
                Log.e(TAG, "onActivityResult------------------------------");
                int id = data.getIntExtra("modelid", -1);
                if (id != -1) {
                    Intent intent = new Intent(this, QtmakeimageActivity.class);
                    intent.putExtra("qzzzimage", (Serializable) drr);
                    intent.putExtra("modelid", id);
                    startActivity(intent);
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The order fixes which filter each popup position applies. The list holds twenty entries, and
     * SaturationModifyFilter appears twice.
     */
    private void initfilterarray() {
        filterArray.add(new YCBCrLinearFilter(new YCBCrLinearFilter.Range(-0.276f, 0.163f), new YCBCrLinearFilter.Range(-0.202f, 0.500f)));
        filterArray.add(new SceneFilter(5.0f, Gradient.Scene3()));
        filterArray.add(new ColorToneFilter(Color.rgb(33, 168, 254), 192));
        filterArray.add(new ColorToneFilter(65535, 192));
        filterArray.add(new SceneFilter(5.0f, Gradient.Scene()));
        filterArray.add(new RainBowFilter());
        filterArray.add(new GammaFilter(50));
        filterArray.add(new SharpFilter());
        filterArray.add(new SceneFilter(5.0f, Gradient.Scene1()));
        filterArray.add(new PaintBorderFilter(65535));
        filterArray.add(new NeonFilter());
        filterArray.add(new ReliefFilter());
        filterArray.add(new BrightContrastFilter());
        filterArray.add(new SaturationModifyFilter());
        filterArray.add(new ThresholdFilter());
        filterArray.add(new AutoAdjustFilter());
        filterArray.add(new ColorQuantizeFilter());
        filterArray.add(new SaturationModifyFilter());
        filterArray.add(new SepiaFilter());
        filterArray.add(new NightVisionFilter());


    }


    /**
     * 读取xml
     *
     * @param path
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    private void readxml(String path) throws IOException, SAXException, ParserConfigurationException {
        // Created before the file is opened, so callers can test modelxml.Lvjings even after an
        // exception.
        if (modelxml == null) modelxml = new Modelxml();
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        FileInputStream fin;
        fin = new FileInputStream(path);
        Document doc;
        try {
            doc = builder.parse(fin);
        } finally {
            fin.close();
        }
        Element rootElement = doc.getDocumentElement();
        // The root element's ID attribute must be a plain integer for parseInt.
        modelxml.myid = Integer.parseInt(rootElement.getAttribute("ID"));       //建立模板的ID

        NodeList items = rootElement.getChildNodes();
        Element childElement;
        Element mask;
        NodeList masks;
        Lvjing onlj;
        String point;
        // Only direct children of the root are examined. Background, Masks, Maps and Texts are
        // recognised, other elements are ignored, and a repeated section replaces the earlier
        // list.
        for (int i = 0; i < items.getLength(); i++) {
            if (items.item(i).getNodeType() == Node.ELEMENT_NODE) {

                childElement = (Element) items.item(i);
                if (childElement.getNodeName().equals("Background")) {
                    //建立模板的背景图
                    modelxml.Backgroundimage = sdkpath + "/Models/" + String.valueOf(mymodelid) + "/" + childElement.getAttribute("path");
                }
                if (childElement.getNodeName().equals("Masks")) {
                    masks = childElement.getElementsByTagName("Mask");
                    List<Lvjing> lvjing;
                    lvjing = new ArrayList<Lvjing>();
                    for (int y = 0; y < masks.getLength(); y++) {
                        if (masks.item(y).getNodeType() == Node.ELEMENT_NODE) {
                            mask = (Element) masks.item(y);
                            onlj = new Lvjing();
                            onlj.background = sdkpath + "/Models/" + String.valueOf(mymodelid) + "/" + mask.getAttribute("path");

                            // A mask's first child must be text of the form x,y in template
                            // pixels; for example, 120,340 gives Point(120, 340). Spaces, or a
                            // missing comma, make parsing throw.
                            point = (mask.getFirstChild()).getNodeValue();
                            String[] chaifen = point.split(",");
                            onlj.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));

                            lvjing.add(onlj);
                        }
                    }
                    modelxml.Lvjings = lvjing;
                }

                if (childElement.getNodeName().equals("Maps")) {
                    masks = childElement.getElementsByTagName("Map");
                    List<Mmap> Mlvjing;
                    Mlvjing = new ArrayList<Mmap>();
                    for (int y = 0; y < masks.getLength(); y++) {
                        if (masks.item(y).getNodeType() == Node.ELEMENT_NODE) {
                            mask = (Element) masks.item(y);
                            Mmap onmap = new Mmap();
                            onmap.background = sdkpath + "/Models/" + String.valueOf(mymodelid) + "/" + mask.getAttribute("path");

                            point = (mask.getFirstChild()).getNodeValue();
                            String[] chaifen = point.split(",");
                            onmap.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));

                            Mlvjing.add(onmap);
                        }
                    }
                    modelxml.Mmaps = Mlvjing;
                }
                if (childElement.getNodeName().equals("Texts")) {
                    masks = childElement.getElementsByTagName("Text");
                    List<Mtext> Mlvjing;
                    Mlvjing = new ArrayList<Mtext>();
                    for (int y = 0; y < masks.getLength(); y++) {
                        if (masks.item(y).getNodeType() == Node.ELEMENT_NODE) {
                            mask = (Element) masks.item(y);
                            Mtext ontext = new Mtext();
                            ontext.mytext = mask.getAttribute("str");
                            // Each boolean attribute is true only for the exact string "true".
                            ontext.Moveablce = mask.getAttribute("Moveable").equals("true");
                            ontext.Typeface = Integer.parseInt(mask.getAttribute("Typeface"));
                            // The size attribute is scaled by 72/96 with integer arithmetic, so 25
                            // becomes 1800/96 = 18. addcontrol or addunabletietu later multiply
                            // the result by bili.
                            ontext.Msize = Integer.parseInt(mask.getAttribute("size")) * 72 / 96;
                            // The color attribute is hex without a leading #; for example, FF0000
                            // parses to opaque red.
                            ontext.Mcolor = Color.parseColor("#"+mask.getAttribute("color"));
                            ontext.bold = mask.getAttribute("bold").equals("true");
                            ontext.shadow = mask.getAttribute("shadow").equals("true");
                            point = (mask.getFirstChild()).getNodeValue();
                            String[] chaifen = point.split(",");
                            ontext.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
                            Mlvjing.add(ontext);
                        }
                    }
                    modelxml.Mtexts = Mlvjing;
                }
            }
        }
    }

    /**
     * 加载本地图片
     */
    class LoadlocalImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Request kind, which decides both how the file is decoded and where the bitmap goes: 0
         * background, 1 photo, 2 mask, 3 movable sticker, 4 fixed overlay.
         */
        int mywidth;
        int myheight;
        int myid;
        Point mypoint;

        public LoadlocalImageTask(int width, int height, int id, Point position) {
            mywidth = width;
            myheight = height;
            myid = id;
            mypoint = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Masks, stickers and overlays are decoded at full size because bili scales them
            // later. Only the background and the photos go through the subsampling in
            // resizeImage2.
            if (myid == 3 || myid == 2 || myid == 4) {
                bitmap = BitmapFactory.decodeFile(params[0]);
            } else {
                bitmap = resizeImage2(params[0], mywidth, myheight);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null decode, for example from a missing file, is dropped. For ids 1 and 2 this
            // means the counts never match and the frames are never built.
            if (bitmap != null) {
                if (myid == 0) {
                    backimg.setImageBitmap(bitmap);
                    bitmap = null;
                } else if (myid == 1) {
                    MyimageList.add(bitmap);
                } else if (myid == 2) {
                    LJList.add(bitmap);
                    LJPoints.add(mypoint);
                }

                // Frames are built only once all photos and all masks have arrived, in whichever
                // order the tasks finish.
                if (myid == 1 || myid == 2) {
                    if (MyimageList.size() == imagenum
                            && LJList.size() == imagenum) {
                        addcontrol();
                    }

                }
                if (myid == 3) {
                    addtietu(bitmap, false, mypoint, true);
                }
                if (myid == 4) {
                    addunabletietu(bitmap, mypoint);
                }
            }
        }

        /**
         * Hides the loading view and creates one masked frame per photo, sized and placed by the
         * mask's dimensions and position times bili. For example, a 400x500 mask at 100,60 with
         * bili 1.35 becomes a 540x675 frame at 135,81.
         */
        public void addcontrol() {
            loading.setVisibility(View.GONE);
            Bitmap mainBmp;
            Bitmap maskBmp;
            Point myposition;
            int iwidth;
            int iheight;
            for (int i = 0; i < MyimageList.size(); i++) {
                mainBmp = MyimageList.get(i);
                maskBmp = LJList.get(i);
                myposition = LJPoints.get(i);
                iwidth = (int) (maskBmp.getWidth() * bili);
                iheight = (int) (maskBmp.getHeight() * bili);
                testimagezoom ts = new testimagezoom(
                        QtmakeimageActivity.this, mainBmp, maskBmp, iwidth, iheight);
                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(iwidth,
                        iheight);
                param2.setMargins((int) (myposition.x * bili), (int) (myposition.y * bili), 0, 0); // 转换为像素
                // Ids start at 1, so no frame's id equals the -1 that isOnCP returns for no hit.
                ts.myid = i + 1;
                editcontent.addView(ts, param2);
                onezoomimageList.add(ts);

                ts.setlistener(new testimagezoom.onimagezoomclickListener() {
                    @Override
                    public void onimagezoomclick(final MotionEvent event, final testimagezoom obj) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A new press clears the drag state, deselects everything and
                                // marks only this frame.
                                isout = false;
                                moved = false;
                                unselectonezoom();
                                obj.chacked = true;
                                movenum = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                movenum++;
                                if (movenum > 10) {
                                    moved = true;


                                }

                                // Id of the frame under the finger, preferring this frame where
                                // frames overlap.
                                int isin = isOnCP(event, obj.myid);
                                int pointerCount = event.getPointerCount();
                                // Once the drag is out, moves only shift the floating copy;
                                // returning over the frame no longer matters.
                                if (isout) {
                                    movedrugimage(event);
                                    return;
                                }

                                // dragged out of its own frame: show the floating copy
                                if (pointerCount < 2) {

                                    // Only a single-finger press that already counts as a drag and
                                    // has left its own frame starts the swap gesture.
                                    if (isin != obj.myid) {
                                        if (moved) {
                                            isout = true;
                                            showdrugimage(obj, event);
                                            obj.isdruging = true;
                                            Log.e(TAG, "移出了");
                                        }

                                    }

                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                hidedrugimage();
                                obj.isdruging = false;
                                // A tap opens the filter popup for this frame, anchored at its
                                // horizontal centre and at 8/9 of its height. For example, left
                                // 100 and width 400 give x 300, and top 50 and height 450 give y
                                // 450.
                                if (!moved) {
                                    //选择滤镜
                                    current = obj;
                                    int xx = obj.getLeft() + obj.getWidth() / 2;
                                    int yy = obj.getTop() + (obj.getHeight() * 8 / 9);
                                    popup = new SelectFilterWindow(
                                            QtmakeimageActivity.this,
                                            clickonefilter, xx, filterArray.size());
                                    popup.showAtLocation(obj, Gravity.TOP, xx, yy);
                                } else {
                                    // A drag released outside its frame swaps photos with the
                                    // frame under the finger. A drag that stayed inside its frame
                                    // does nothing here.
                                    if (isout) {
                                        change2bitmap(obj, event);
                                    }

                                }
                                break;
                        }
                    }
                });
            }
            // Without overlays, the template texts are added now. With overlays, addunabletietu
            // adds them after the last overlay, so the texts are requested once either way.
            if (modelxml.Mmaps == null) {
                Mtext onettext;
                for (int i = 0; i < modelxml.Mtexts.size(); i++) {
                    onettext = modelxml.Mtexts.get(i);
                    // Scales the stored size to screen pixels, rounding up; for example, 18 at
                    // bili 1.35 gives 24.3, which becomes 25.
                    onettext.Msize=(int)Math.ceil(onettext.Msize * bili);
                    addtextzoom(onettext);
                }
            }
        }

        /**
         * Finds the frame under the released finger. If it is another frame, the two frames'
         * backup bitmaps are exchanged, each becoming both the main and the backup bitmap of the
         * other frame, so any filter shown on either frame is dropped.
         */
        private void change2bitmap(testimagezoom me, MotionEvent event) {
            testimagezoom onet;
            for (int i = 0; i < onezoomimageList.size(); i++) {
                onet = onezoomimageList.get(i);

                RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) onet.getLayoutParams();
                Rect rect = new Rect(margin.leftMargin, margin.topMargin, margin.leftMargin + margin.width, margin.topMargin + margin.height);
                // Raw screen coordinates shifted by firstimagePoint into the space of the frames'
                // margins.
                int xx = (int) event.getRawX() - firstimagePoint.x;
                int yy = (int) event.getRawY() - firstimagePoint.y;

                if (rect.contains(xx, yy)) {
                    if (me.myid != onet.myid) {
                        Bitmap tmp = me.backupBmp;

                        me.mainBmp=null;
                        me.backupBmp=null;
                        me.mainBmp = onet.backupBmp;
                        me.backupBmp = me.mainBmp;

                        onet.mainBmp=null;
                        onet.backupBmp=null;
                        onet.mainBmp = tmp;
                        onet.backupBmp = onet.mainBmp;

                        margin = (RelativeLayout.LayoutParams) me.getLayoutParams();
                        me.setLayoutParams(margin);

                        me.invalidate();
                        onet.invalidate();

                    }
                }
            }
        }

        View.OnClickListener clickonefilter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the tapped item in the popup. Its tag under R.string.app_name is the
                // filter index, and a negative tag restores the frame's backup bitmap.
                popup.setchack(v);
                int tag = (Integer) v.getTag(R.string.app_name);
                if (tag < 0) {
                    current.mainBmp=null;
                    current.mainBmp = current.backupBmp;
                    current.invalidate();
                } else {
                    // The filter always works on the frame's backup bitmap, so choosing another
                    // filter replaces the previous effect rather than stacking on it.
                    new processImageTask(current, filterArray.get(tag)).execute();
                }

            }
        };

        private void hidedrugimage() {
            drugimage.setVisibility(View.GONE);
        }

        /**
         * Centres the floating copy on the finger: the left and top margins are the finger
         * position minus half the copy's size. X is used raw, while Y is shifted by
         * firstimagePoint.y.
         */
        private void movedrugimage(MotionEvent event) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY() - firstimagePoint.y;

            RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) drugimage.getLayoutParams();
            margin.setMargins(x - margin.width / 2, y - margin.height / 2, x + margin.width, y + margin.height);
            drugimage.setLayoutParams(margin);
        }

        private void showdrugimage(testimagezoom me, MotionEvent event) {

            drugimage.setVisibility(View.VISIBLE);
            // An image alpha of 80 out of 255 makes the copy roughly a third opaque.
            drugimage.setAlpha(80);
            drugimage.setImageBitmap(me.mainBmp);

            int x = (int) event.getRawX();
            int y = (int) event.getRawY() - firstimagePoint.y;

            RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) drugimage.getLayoutParams();
            margin.setMargins(x - margin.width / 2, y - margin.height / 2, x + margin.width, y + margin.height);
            drugimage.setLayoutParams(margin);
        }

        /**
         * Returns the id of a frame whose rectangle, built from its margins and layout size,
         * contains the finger. That is the current frame if it contains the finger, otherwise the
         * last matching frame in list order, or -1 when no frame does.
         */
        private int isOnCP(MotionEvent event, int currentid) {
            int hitid = -1;
            for (int i = 0; i < onezoomimageList.size(); i++) {
                testimagezoom onet = onezoomimageList.get(i);
                RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) onet.getLayoutParams();

                Rect rect = new Rect(margin.leftMargin, margin.topMargin, margin.leftMargin + margin.width, margin.topMargin + margin.height);
                int xx = (int) event.getRawX() - firstimagePoint.x;
                int yy = (int) event.getRawY() - firstimagePoint.y;

                if (rect.contains(xx, yy)) {
                    if (currentid == onet.myid) {
                        hitid = onet.myid;
                        break;
                    } else {
                        hitid = onet.myid;
                    }
                }
            }

            return hitid;
        }

        /**
         * Reads the image size first, then decodes with a subsample that averages the width and
         * height ratios; for example, 4000x3000 toward 540x540 gives (7 + 5) / 2 = 6. Any zero
         * size, or an average below 1, falls back to a sample size of 1.
         */
        public Bitmap resizeImage2(String imagepath, int destWidth, int destHeight) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled; src is assigned
            // again by the real decode below.
            Bitmap src = BitmapFactory.decodeFile(imagepath, options);
            int srcWidth = options.outWidth;
            int srcheight = options.outHeight;
            //原始图片信息
            int resize = 1;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = resize;
            if (srcWidth == 0 || srcheight == 0 || destWidth == 0
                    || destHeight == 0)
                options.inSampleSize = 1;
            else {
                resize = (srcWidth / destWidth + srcheight / destHeight) / 2;
                //得到最接近的大小
                options.inSampleSize = resize <= 0 ? 1 : resize;
            }
            //设置图片大小
            options.inJustDecodeBounds = false;
            //一定要重新设置这个参数
            //不然如果全部变量的options里面已经设置了为true;
            //那么下次调用的时候不会加载出图片
            src = BitmapFactory.decodeFile(imagepath, options);

            return src;
        }
    }

    /**
     * Puts the panel back to defaults for a new text: empty text, a black swatch with tag 0 so no
     * colour is sent, bold and shadow off with their buttons in littledark, and the first font.
     */
    private void resettextpanel() {
        // Keeps the setText below from triggering a render.
        isrenlei = false;
        mytext.setText("");
        colorbutton.setBackgroundColor(Color.BLACK);
        colorbutton.setTag(Integer.valueOf(0));

        boldkg = false;
        if (boldkg) {
            boldbutton.setBackgroundColor(getResources().getColor(
                    R.color.blue));
        } else {
            boldbutton.setBackgroundColor(getResources().getColor(
                    R.color.littledark));
        }
        yykg = false;
        if (yykg) {
            yybutton.setBackgroundColor(getResources().getColor(
                    R.color.blue));
        } else {
            yybutton.setBackgroundColor(getResources().getColor(
                    R.color.littledark));
        }
        isrenlei = true;
        zhiti.setSelection(0);
    }

    /**
     * Requests a rendered image of a template text. An empty string adds nothing. A null drawable
     * in the callback re-requests the same text, at most twice and only while the screen still has
     * its loader (onDestroy drops it).
     */
    private void addtextzoom(final Mtext onetext) {
        String strr = onetext.mytext;
        String url;
        String bold;
        String yy;
        if (!strr.equals("")) {
            try {
                strr = URLEncoder.encode(strr, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (onetext.bold)
                bold = "1";
            else
                bold = "0";

            if (onetext.shadow)
                yy = "1";
            else
                yy = "0";
            int rgb = onetext.Mcolor;
            int red=Color.red(rgb);
            int green=Color.green(rgb);
            int blue=Color.blue(rgb);
            String rgbstr = "";
            // A colour of 0 sends no colour parameters. Any other value sends its red, green and
            // blue parts; for example, FF2196F3 sends r=33, g=150 and b=243.
            if (rgb != 0) {
                rgbstr = "&r=" + red + "&g=" + green + "&b=" + blue;
            }
            // The request carries the font index, the encoded text, the size already scaled by
            // bili, and the bold and shadow flags as 0 or 1.
            url = getString(R.string.qituweburl) + "/zhi.php?ziti=" + onetext.Typeface + "&str=" + strr
                    + "&fsize=" + onetext.Msize + "&bold=" + bold + "&yy=" + yy + rgbstr;
            // A drawable returned at once and one delivered through the callback are handled the
            // same way.
            Drawable cacheImage = syncImageLoader.loadDrawable(url,
                    new QT_network.ImageCallback() {
                        int retries = 2;

                        @Override
                        public void imageLoaded(Drawable imageDrawable) {
                            if (imageDrawable == null) {
                                if (retries-- > 0 && syncImageLoader != null)
                                    syncImageLoader.loadDrawable(url, this);
                                return;
                            }
                            Bitmap bm = ((BitmapDrawable) imageDrawable).getBitmap();
                            // addtietu with ist true makes the new sticker currenttextzoom, so
                            // setcurrentziti2 stores the template style on that sticker.
                            addtietu(bm, true, onetext.position, false);
                            setcurrentziti2(onetext);
                        }
                    });
            if (cacheImage != null) {
                Bitmap bm = ((BitmapDrawable) cacheImage).getBitmap();
                addtietu(bm, true, onetext.position, false);
                setcurrentziti2(onetext);
            }
        }
    }

    /**
     * Copies the template text's style, including its size, onto the sticker just added, so
     * pressing that sticker later loads these values into the panel.
     */
    private void setcurrentziti2(Mtext onetext){
        com.dravitec.qitupp.qitu.data.Typeface mytypeface = new com.dravitec.qitupp.qitu.data.Typeface();
        mytypeface.mytext=onetext.mytext;
        mytypeface.mycolor=onetext.Mcolor;
        mytypeface.cuti=onetext.bold;
        mytypeface.ziti=onetext.Typeface;
        mytypeface.yy=onetext.shadow;
        mytypeface.Msize=onetext.Msize;
        currenttextzoom.mytypeface=mytypeface;
    }

    /**
     * Renders the panel's text with the panel's font, size, bold, shadow and colour, then adds the
     * result as a new text sticker or swaps it into the current one.
     */
    private void editingtext() {
        String strr = mytext.getText().toString();
        String url;
        String bold;
        String yy;
        // Empty text with no current sticker does nothing, but empty text with a current sticker
        // still requests a render.
        if (strr.equals("") && currenttextzoom == null) return;
        try {
            strr = URLEncoder.encode(strr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (boldkg)
            bold = "1";
        else
            bold = "0";

        if (yykg)
            yy = "1";
        else
            yy = "0";
        // Without a colour tag, the colour stays 0 and no colour parameters are sent.
        int rgb = 0;
        int red=0;
        int green=0;
        int blue=0;
        if (colorbutton.getTag() != null) {
            rgb =  (Integer) colorbutton.getTag();
            red=Color.red(rgb);
            green=Color.green(rgb);
            blue=Color.blue(rgb);
        }
        String rgbstr = "";
        if (rgb != 0) {
            rgbstr = "&r=" + red + "&g=" + green + "&b=" + blue;
        }
        url = getString(R.string.qituweburl) + "/zhi.php?ziti=" + zhiti.getSelectedItemPosition() + "&str=" + strr
                + "&fsize=" + cctextsize + "&bold=" + bold + "&yy=" + yy + rgbstr;

        Drawable cacheImage = syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                // a failed render (no network, say) leaves the sticker as it is
                if (imageDrawable == null) return;
                Bitmap bm = ((BitmapDrawable) imageDrawable).getBitmap();

                // With a current sticker, its previous rendering is recycled and the new bitmap
                // goes into the same view, which stays where it is.
                if (currenttextzoom == null) {
                    addtietu(bm, true, null, true);
                } else {
                    currenttextzoom.mainBmp.recycle();
                    System.gc();
                    currenttextzoom.mainBmp = null;
                    currenttextzoom.mainBmp = bm;
                    currenttextzoom.resettext();
                    currenttextzoom.invalidate();
                }
                // Records the panel state on the sticker so it can be reloaded when the sticker is
                // pressed.
                setcurrentziti();
            }
        });
        if (cacheImage != null) {
            Bitmap bm = ((BitmapDrawable) cacheImage).getBitmap();
            if (currenttextzoom == null) {
                addtietu(bm, true, null, true);
            } else {
                currenttextzoom.mainBmp.recycle();
                System.gc();
                currenttextzoom.mainBmp = null;
                currenttextzoom.mainBmp = bm;
                currenttextzoom.resettext();
                currenttextzoom.invalidate();
            }
            setcurrentziti();
        }
    }

    /**
     * Writes the text, font index, bold, shadow and, when tagged, colour from the panel into
     * currenttextzoom's style, reusing its style object if it has one; the size is left unchanged.
     * Both callers reach this only after currenttextzoom has been set.
     */
    private void setcurrentziti() {
        com.dravitec.qitupp.qitu.data.Typeface mytypeface = null;
        if (currenttextzoom != null) {
            mytypeface = currenttextzoom.mytypeface;
        }
        if (mytypeface == null) {
            mytypeface = new com.dravitec.qitupp.qitu.data.Typeface();
        }
        mytypeface.mytext = mytext.getText().toString();

        mytypeface.ziti = zhiti.getSelectedItemPosition();
        mytypeface.cuti = boldkg;
        mytypeface.yy = yykg;
        if (colorbutton.getTag() != null)
            mytypeface.mycolor = (Integer) colorbutton.getTag();
        currenttextzoom.mytypeface = mytypeface;
    }

    /**
     * Builds 18 cells in two pages of nine, three across and three down, with the second page
     * starting 3 x widthoftie to the right. For example, cell 10 is in column 1, page 1 and row
     * (10/3)%3 = 0, so left = 4 x widthoftie and top = 5 dp.
     */
    private void addtietucontent() {
        int topmag;
        int leftmag;
        int i;
        ImageView onett;
        for (i = 0; i < 18; i++) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(widthoftie, elseclass.dip2px(this, 50));
            leftmag = (i % 3) * widthoftie + widthoftie * 3 * (i / 9);
            topmag = elseclass.dip2px(this, 5) + elseclass.dip2px(this, 59) * ((i / 3) % 3);
            param.leftMargin = leftmag;
            param.topMargin = topmag;
            onett = new ImageView(this);
            // Cell i shows the thumbnail drawable s_tietu_ followed by i+1 in four digits, and
            // stores the id of the matching full-size tietu_ drawable in its tag.
            String mDrawableName = String.format("s_tietu_%04d", i + 1);
            int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
            onett.setImageResource(resID);

            mDrawableName = String.format("tietu_%04d", i + 1);
            resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
            onett.setTag(resID);

            tietucontent.addView(onett, param);
            onett.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Decodes the full-size sticker on each tap and adds it as a movable picture
                    // sticker at the default position.
                    int resID = (Integer) v.getTag();
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, resID);
                    addtietu(bitmap, false, null, true);

                }
            });
        }
    }

    /**
     * Shows a bottom menu of four labels. A button tagged 0 saves; any other tag only closes the
     * menu.
     */
    private void showmenu() {

        List<String> menubuttons = new ArrayList<String>();
        menubuttons.add("保存并分享");
        menubuttons.add("保存并返回");
        menubuttons.add("取消保存");
        menubuttons.add(getString(R.string.cancel));
        menuWindow = new SelectPopupMenuWindow(this, menubuttons,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuWindow.dismiss();
                        int tag = (Integer) v.getTag(R.string.popbutton);
                        switch (tag) {
                            case 0:
                                savejpg();
                                break;
                            default:
                                break;
                        }
                    }
                });

        menuWindow.showAtLocation(elseclass.getRootView(QtmakeimageActivity.this),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Adds a fixed overlay scaled by bili at its template position, or at 88,272 when none is
     * given. It gets no touch listener and is not put in the sticker list, so it is never selected
     * or dragged.
     */
    public void addunabletietu(final Bitmap bimp, Point position) {
        ImageView ts = new ImageView(QtmakeimageActivity.this);
        ts.setImageBitmap(bimp);
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams((int) (bimp.getWidth() * bili), (int) (bimp.getHeight() * bili));
        int xx = 88;
        int yy = 272;
        if (position != null) {
            xx = position.x;
            yy = position.y;
        }
        param2.setMargins((int) (xx * bili), (int) (yy * bili), 0, 0); // 转换为像素
        editcontent.addView(ts, param2);
        loadednum++;
        // When the last overlay has been added, the template texts are requested, so they are
        // placed after the overlays in the view order.
        if (loadednum == modelxml.Mmaps.size()) {
            Mtext onettext;
            for (int i = 0; i < modelxml.Mtexts.size(); i++) {
                onettext = modelxml.Mtexts.get(i);
                onettext.Msize=(int)Math.ceil( onettext.Msize*bili);
                addtextzoom(onettext);
            }
        }
    }

    /**
     * Adds a sticker. With ist true it is a text sticker at the rendered bitmap's own pixel size,
     * and it becomes selected and current; otherwise it is a picture sticker scaled by bili. The
     * position is in template pixels scaled by bili, with 88,272 used when it is null.
     */
    public void addtietu(final Bitmap bimp, Boolean ist, Point position, boolean moveable) {
        tietutimagezoom ts;
        RelativeLayout.LayoutParams param2;
        if (ist) {
            ts = new tietutimagezoom(QtmakeimageActivity.this, bimp, bimp.getWidth(), bimp.getHeight(), 1.0f);
            param2 = new RelativeLayout.LayoutParams(bimp.getWidth(), bimp.getHeight());
        } else {
            ts = new tietutimagezoom(QtmakeimageActivity.this, bimp, bimp.getWidth(), bimp.getHeight(), bili);
            param2 = new RelativeLayout.LayoutParams(
                    (int) (bimp.getWidth() * bili),
                    (int) (bimp.getHeight() * bili));
        }
        ts.istext = ist;
        ts.moveable = moveable;
        int xx = 88;
        int yy = 272;
        if (position != null) {
            xx = position.x;
            yy = position.y;
        }
        param2.setMargins((int) (xx * bili), (int) (yy * bili), 0, 0); // 转换为像素
        editcontent.addView(ts, param2);
        ts.resetbitmap();
        onettzoomimageList.add(ts);
        if (ist) {
            currenttextzoom = ts;
            ts.setChacked(true);
        }

        ts.setlistener(new tietutimagezoom.onttimagezoomclickListener() {
            @Override
            public void onttimagezoomclick(MotionEvent event, tietutimagezoom obj) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //判断样式 进入富文本模式
                        djwzyd = false;
                        // With the text panel closed, every selection is cleared, including
                        // currenttextzoom. With the panel open, only the stickers are deselected,
                        // so the panel keeps editing.
                        if (wenzhiv.getVisibility() != View.VISIBLE) {
                            unselectonezoom();
                        } else {
                            tietutimagezoom me;
                            for (int i = 0; i < onettzoomimageList.size(); i++) {
                                me = onettzoomimageList.get(i);
                                me.setChacked(false);
                                me.invalidate();
                            }
                        }
                        obj.setChacked(true);
                        // re-add the view to bring it to the front
                        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) obj.getLayoutParams();
                        editcontent.removeView(obj);
                        editcontent.addView(obj, param);
                        // For a text sticker, its stored style goes into the panel: bold, shadow,
                        // the text (set with isrenlei false so it is not re-rendered), the colour
                        // with black shown for 0, the size with 80 when not positive, and then the
                        // font.
                        if (ist) {
                            currenttextzoom = obj;
                            com.dravitec.qitupp.qitu.data.Typeface tp = obj.mytypeface;
                            if (tp != null) {
                                boldkg = tp.cuti;
                                if (boldkg) {
                                    boldbutton.setBackgroundColor(getResources().getColor(
                                            R.color.blue));
                                } else {
                                    boldbutton.setBackgroundColor(getResources().getColor(
                                            R.color.littledark));
                                }
                                yykg = tp.yy;
                                if (yykg) {
                                    yybutton.setBackgroundColor(getResources().getColor(
                                            R.color.blue));
                                } else {
                                    yybutton.setBackgroundColor(getResources()
                                            .getColor(R.color.littledark));
                                }
                                isrenlei = false;
                                mytext.setText(tp.mytext);
                                if (tp.mycolor != 0) {
                                    colorbutton.setBackgroundColor(tp.mycolor);
                                } else {
                                    colorbutton.setBackgroundColor(Color.BLACK);
                                }
                                colorbutton.setTag(tp.mycolor);
                                if (tp.Msize > 0) {
                                    cctextsize = tp.Msize;
                                } else {
                                    cctextsize = 80;
                                }
                                isrenlei = true;
                                zhiti.setSelection(tp.ziti);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        djwzyd = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A text sticker released without moving opens the text panel unless the
                        // panel is already showing.
                        if (ist && !djwzyd && wenzhiv.getVisibility() != View.VISIBLE) {
                            wenzhiv.setVisibility(View.VISIBLE);
                            Animation operatingAnim = AnimationUtils
                                    .loadAnimation(QtmakeimageActivity.this,
                                            R.anim.push_bottom_in);
                            wenzhiv.startAnimation(operatingAnim);
                        }
                        break;
                }
            }

            @Override
            public void onttdelclick(tietutimagezoom obj) {
                currenttextzoom = null;
                editcontent.removeView(obj);
                onettzoomimageList.remove(obj);
            }
        });
    }

    /**
     * Clears selections first, so the capture shows every frame and sticker in its unselected
     * state.
     */
    private void savejpg() {
        unselectonezoom();
        Bitmap jt = elseclass.getviewimage(editcontent);
        float billi;
        // Caps the saved width at 676 pixels while keeping the aspect ratio; for example, an image
        // 1080 wide scales by 676/1080 ≈ 0.626.
        if (jt.getWidth() > 676) {
            billi = 676f / jt.getWidth();
            jt = resizebitmap(jt, billi);
        }

        // The name is 17 random characters plus .jpg. The database entry and the share screen both
        // receive the path qt_images/<name> under the external storage root.
        String name = FileDoHelper.getRandomString(17)+".jpg";
        FileDoHelper.saveCroppedImage(jt, name);

        jt.recycle();
        jt = null;
        System.gc();

        if (tpsql == null) {
            tpsql = new SqliteHelper(this);
        }
        String imageDir = Environment.getExternalStorageDirectory().getPath()
                + "/qt_images/" + name;
        tpsql.insertonezp(imageDir);

        Intent intent = new Intent(QtmakeimageActivity.this, ShareImageActivity.class);
        intent.putExtra("imagename", imageDir);
        startActivity(intent);
        // The editor closes once the share screen has been started.
        finish();
    }

    /**
     * Clears all selection state and resets the text size. It also hides the sticker picker,
     * emptying its cells, and hides the text panel unless the window's softInputMode is exactly
     * SOFT_INPUT_STATE_VISIBLE.
     */
    public void unselectonezoom() {
        // With the size back at 80 and currenttextzoom null, the next panel render creates a new
        // text sticker.
        cctextsize = 80;
        currenttextzoom = null;
        int i;
        testimagezoom me;
        for (i = 0; i < onezoomimageList.size(); i++) {
            me = onezoomimageList.get(i);
            me.chacked = false;
            me.invalidate();
        }

        tietutimagezoom mee;
        for (i = 0; i < onettzoomimageList.size(); i++) {
            mee = onettzoomimageList.get(i);
            mee.setChacked(false);
            mee.invalidate();
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        Animation operatingAnim;
        if (tietuv.getVisibility() != View.GONE) {
            operatingAnim = AnimationUtils.loadAnimation(this,
                    R.anim.push_bottom_out);
            tietuv.startAnimation(operatingAnim);
            tietuv.setVisibility(View.GONE);
            tietucontent.removeAllViews();
        }
        if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            if (wenzhiv.getVisibility() != View.INVISIBLE) {

                operatingAnim = AnimationUtils.loadAnimation(this,
                        R.anim.push_bottom_out);
                wenzhiv.startAnimation(operatingAnim);
                wenzhiv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns a new bitmap scaled by bili on both axes with filtering; here bili is the parameter,
     * not the field.
     */
    private static Bitmap resizebitmap(Bitmap bitmap, float bili) {
        Matrix matrix = new Matrix();
        matrix.postScale(bili, bili);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * 后台执行处理图片的过程
     */
    public class processImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Applies one filter to a frame's backup bitmap off the main thread and installs the
         * result as the frame's main bitmap, leaving the backup untouched.
         */
        private IImageFilter filter;
        private Bitmap mybitmap;
        private testimagezoom myzoom = null;

        public processImageTask(testimagezoom zoom, IImageFilter imageFilter) {
            this.filter = imageFilter;
            myzoom = zoom;
            // The source bitmap is captured when the task is created, so a later swap does not
            // change what this task filters.
            this.mybitmap = zoom.backupBmp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            Image img = null;
            try {
                // With a null filter the image comes back without processing.
                img = new Image(this.mybitmap);
                if (filter != null) {
                    img = filter.process(img);
                    img.copyPixelsFromBuffer();
                }
                return img.getImage();
            } catch (Exception e) {
                // On any failure the partial output is recycled and null is returned.
                if (img != null && !img.destImage.isRecycled()) {
                    img.destImage.recycle();
                    img.destImage = null;
                    System.gc();
                }
                return null;
            } finally {
                //释放内存
                if (img != null && img.image.isRecycled()) {
                    img.image.recycle();
                    img.image = null;
                    System.gc();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the frame's current picture in place.
            if (result != null) {
                super.onPostExecute(result);
                myzoom.mainBmp = null;
                myzoom.mainBmp = result;
                myzoom.invalidate();
            }
        }

    }

}
