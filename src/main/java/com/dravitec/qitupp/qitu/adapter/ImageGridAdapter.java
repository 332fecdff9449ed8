/*
 * Backs a grid of ImageItem photos whose taps toggle each photo in the shared Bimp.drr selection.
 * Thumbnails load through a BitmapCache owned by this adapter, and a callback shows a bitmap only
 * if the view still carries that photo's path. The click handler keeps item.isSelected and
 * Bimp.drr in step. When a tap is refused, the handler gets message what 0. When a change is
 * accepted, the optional TextCallback receives the new selection size.
 */
package com.dravitec.qitupp.qitu.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.ImageItem;
import com.dravitec.qitupp.qitu.tool.filehelper.BitmapCache;

import java.util.List;

/**
 * Photo grid of one album folder (Album2layerActivity). A tap selects a photo into Bimp.drr
 * (path→path) or drops it; past Bimp.maxnum it refuses and sends what 0 to the handler.
 */
public class ImageGridAdapter extends BaseAdapter {

	/**
	 * Optional; while null, the click handler skips the count update.
	 */
	private TextCallback textcallback = null;
	Activity act;
	List<ImageItem> dataList;
	BitmapCache cache;
	/**
	 * Receives message what 0 when a tap would select more than Bimp.maxnum photos.
	 */
	private Handler mHandler;

	public interface TextCallback {
		// count: how many photos Bimp.drr holds after the change
		void onListen(int count);
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		dataList = list;
		// Created per adapter and used only by getView's displayBmp call.
		cache = new BitmapCache();
		this.mHandler = mHandler;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid rather than an exception.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The bitmap is shown only while the view's tag is still its path (views are reused).
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	class Holder {
		private ImageView iv;
		private ImageView selected;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ImageItem item = dataList.get(position);

		// Clearing first stops a recycled view from showing the previous photo while the new one
		// loads; the tag set next is what callback compares against.
		holder.iv.setImageBitmap(null);
		holder.iv.setTag(item.imagePath);
		cache.displayBmp(holder.iv, item.thumbnailPath, item.imagePath, callback);
		// Recomputed on every bind because the view may have belonged to another item.
		holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

		holder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = item.imagePath;
				// With maxnum 9: a tap on a selected item removes it; on an unselected item while
				// 9 are held, the handler only sends what 0; otherwise the path is added as both
				// key and value.
				if (item.isSelected) {
					item.isSelected = false;
					Bimp.drr.remove(path);
				} else if (Bimp.drr.size() >= Bimp.maxnum) {
					// 已选满
					Message.obtain(mHandler, 0).sendToTarget();
					// Returning here leaves the mark and the count callback untouched for a
					// refused tap.
					return;
				} else {
					item.isSelected = true;
					Bimp.drr.put(path, path);
				}
				// Uses the holder captured at bind time; a recycled view gets a fresh listener on
				// its next bind.
				holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				if (textcallback != null) {
					textcallback.onListen(Bimp.drr.size());
				}
			}
		});
		return convertView;
	}
}
