/*
 * Shows each Worksdata as a grid cell with its cover, date, click count and upload state, and
 * routes taps out of the grid. A cover tap posts a message to the handler, unless delete mode is
 * on. A tap on a delete mark calls the onpressxxListener with the work's id. The showxx flag
 * covers all cells, and showxx() rebinds the visible ones through notifyDataSetChanged. Covers are
 * looked up by file path in ImageLoader's shared imageCache and decoded at a sampled size only on
 * a miss.
 */
package com.dravitec.qitupp.qitu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.ImageLoader;

import java.util.List;

/**
 * The works grid of menu3activity: cover, date, clicks and upload time of each saved work. In
 * delete mode (showxx) each cover carries a delete mark.
 */
public class MyLeafleGridAdapter extends BaseAdapter {
    public List<Worksdata> dataList;
    /**
     * Public, but assigning it directly skips the refresh that showxx() performs.
     */
    public boolean showxx = false;
    private Context context;
    private Handler mHandler;
    private onpressxxListener listener;

    public interface onpressxxListener {
        /**
         * workid is the tapped Worksdata's myid.
         */
        void onpressxx(int workid);
    }

    public MyLeafleGridAdapter(Context context, List<Worksdata> dataList, Handler mHandler) {
        this.context = context;
        this.dataList = dataList;
        this.mHandler = mHandler;
    }

    public void setlistener(onpressxxListener listener) {
        this.listener = listener;
    }

    /** Turns the delete marks on or off. */
    public void showxx() {
        showxx = !showxx;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with attachToRoot false keeps the layout params declared in
            // item_works_msg without adding the view twice.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_works_msg, parent, false);
        }
        final Worksdata work = dataList.get(position);
        ImageView cover = (ImageView) convertView.findViewById(R.id.imageView);
        ImageView delete = (ImageView) convertView.findViewById(R.id.imageView2);
        // Stays null when coverimg is null or decoding fails, so setImageBitmap clears any cover
        // left in a reused view.
        Bitmap bitmap = null;
        if (work.coverimg != null) {
            // A hit by file path skips the decode entirely.
            bitmap = ImageLoader.getInstance().imageCache.get(work.coverimg);
            if (bitmap == null) {
                bitmap = ImageLoader.decodeSampledBitmapFromFile(work.coverimg, 300);
                if (bitmap != null) {
                    // Only successful decodes are stored, so a failed file is tried again on the
                    // next bind.
                    ImageLoader.getInstance().imageCache.put(work.coverimg, bitmap);
                }
            }
        }
        cover.setImageBitmap(bitmap);
        ((TextView) convertView.findViewById(R.id.textView)).setText(work.date);
        ((TextView) convertView.findViewById(R.id.textView2)).setText(
                "浏览量: " + (work.clickrate == null ? "0" : work.clickrate));
        ((TextView) convertView.findViewById(R.id.textView3)).setText(
                work.uploadTime == null ? "未上传" : "上传于 " + work.uploadTime);
        // Recomputed per bind because the flag is shared by every cell.
        delete.setVisibility(showxx ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onpressxx(work.myid);
                }
            }
        });
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In delete mode a cover tap only leaves delete mode and does not open the work.
                if (showxx) {
                    showxx();
                    return;
                }
                // A work with myid 12 and usemodel 3 arrives as what 12, arg1 3, so the handler
                // must read any what value as a work id.
                Message msg = mHandler.obtainMessage();
                msg.what = work.myid;
                msg.arg1 = work.usemodel;
                mHandler.sendMessage(msg);
            }
        });
        return convertView;
    }
}
