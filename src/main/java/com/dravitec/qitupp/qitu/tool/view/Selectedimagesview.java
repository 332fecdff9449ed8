/*
 * Shows the images held in Bimp.drr as a row of 64 dp thumbnails, with a caption asking for
 * Bimp.minnum to 15 images and a submit button whose label carries the entry count. The
 * constructor inflates the layout and calls reloadimages, which rebuilds every thumbnail from the
 * current maps each time it runs. Remote entries load through QT_network and local paths load
 * through BitmapCache. Tapping a thumbnail removes it from Bimp.drr and Bimp.drr2, and may delete
 * the file. The listener gets 1 for a removal and 0 for the submit button.
 */
package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.filehelper.BitmapCache;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;
import com.dravitec.qitupp.qitu.tool.http.QT_network;

import java.util.Iterator;
import java.util.Map;

public class Selectedimagesview extends LinearLayout {

    final String TAG = getClass().getSimpleName();
    private TextView text1, submitbutton;
    private LinearLayout mycontent;
    private QT_network bigImageLoader;
    private clickselectfinish mylistener;
    Context act;
    /**
     * When true, tapping a thumbnail also deletes the file at its tagged path, not only its map
     * entries.
     */
    public boolean deletemod = false;

    BitmapCache cache;

    public Selectedimagesview(Context context, AttributeSet attrs) {
        super(context, attrs);
        act = context;
        LayoutInflater.from(getContext()).inflate(R.layout.view_selectedimages, this);
        mycontent = (LinearLayout) findViewById(R.id.mycontent);
        cache = new BitmapCache();
        text1 = (TextView) findViewById(R.id.textView2);
        submitbutton = (TextView) findViewById(R.id.wyfx);
        submitbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action 0 reports the submit button; the tap does nothing while no listener is
                // set.
                if (mylistener != null)
                    mylistener.onclickselectedfinish(0);
            }
        });
        bigImageLoader = new QT_network();
        // Thumbnails are built once here, so Bimp.drr must already be readable when the view is
        // inflated.
        reloadimages();
    }

    public void setlistener(clickselectfinish ls) {
        mylistener = ls;
    }

    public void setbuttontext(String text) {
        submitbutton.setText(text);
    }

    public void reloadimages() {
        // Clearing first means repeated calls never duplicate thumbnails; the row always mirrors
        // the maps at call time.
        mycontent.removeAllViews();
        Iterator<Map.Entry<String, String>> iter = Bimp.drr.entrySet().iterator();
        // drr2 is walked in step with drr, pairing entries by iteration position; once drr2 runs
        // out, the paired value stays null.
        Iterator<Map.Entry<String, String>> siter = Bimp.drr2.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String val = entry.getValue();
            String val2 = null;
            if (siter.hasNext()) {
                Map.Entry<String, String> entry2 = siter.next();
                val2 = entry2.getValue();
            }
            View oneimage = LayoutInflater.from(getContext()).inflate(R.layout.lite_oneselectedimage, null);
            // Each thumbnail is 64 dp square with a 5 dp left margin, converted to pixels for the
            // current screen density.
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(elseclass.dip2px(act, 64.0F),
                    elseclass.dip2px(act, 64.0F));
            param2.setMargins(elseclass.dip2px(act, 5.0F), 0, 0, 0);
            ImageView oni = (ImageView) oneimage.findViewById(R.id.imageView);
            if (val.contains("http://")) {
                // 网络图片
                Drawable cacheImage = bigImageLoader.loadDrawable(val2,
                        new QT_network.ImageCallback() {

                            @Override
                            public void imageLoaded(Drawable imageDrawable) {
                                BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                                Bitmap bm = bd.getBitmap();
                                if (oni != null)
                                    oni.setImageBitmap(bm);

                            }
                        });
                if (cacheImage != null) {
                    Bitmap bm = ((BitmapDrawable) cacheImage).getBitmap();
                    if (oni != null)
                        oni.setImageBitmap(bm);
                }
            } else {
                // The path tag lets callback drop a bitmap that arrives after this ImageView has
                // been given another path.
                oni.setTag(val);
                cache.displayBmp(oni, null, val, callback);
            }

            mycontent.addView(oneimage, param2);
            ImageView view = (ImageView) findViewById(R.id.imageView2);
            // clicklistener reads this tag as the key to remove from both maps.
            oneimage.setTag(val);
            oneimage.setOnClickListener(clicklistener);
        }
        text1.setText("请选择" + Bimp.minnum + "张～15张图片！");
        // With three entries in drr the button reads "确定(3)".
        submitbutton.setText("确定(" + Bimp.drr.size() + ")");
        setVisibility(View.VISIBLE);
    }

    BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
        @Override
        public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
            // Draws only when the first extra param, the loaded path, still equals the view's tag;
            // a mismatch or a null view or bitmap is only logged.
            if (imageView != null && bitmap != null) {
                String spath = (String) params[0];
                if (spath != null && spath.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                } else {
                    Log.e(TAG, "callback, bmp not match");
                }
            } else {
                Log.e(TAG, "callback, bmp null");
            }
        }
    };

    private View.OnClickListener clicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nothing changes while no listener is set; otherwise the tag is removed as a key from
            // both maps, the listener gets 1, and the row rebuilds, which also refreshes the
            // count.
            String url = (String) v.getTag();
            if (mylistener != null) {
                Bimp.drr.remove(url);
                Bimp.drr2.remove(url);
                if (deletemod) {
                    FileDoHelper.delete(url);
                }
                mylistener.onclickselectedfinish(1);
                reloadimages();
            }
        }
    };

    public interface clickselectfinish {
        //  0:点击“确定”按钮 1：点击图片删除
        void onclickselectedfinish(int action);
    }
}
