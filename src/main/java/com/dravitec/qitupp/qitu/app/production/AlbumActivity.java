/*
 * Acts as the first level of a photo picker, listing the device's image folders in a grid with a
 * thumbnail and a count. getbuckets() reads MediaStore once in onCreate into buckets, which both
 * the adapter and the click listener index by position. A tap passes that folder's image list and
 * name to Album2layerActivity. A RESULT_OK from it is forwarded unchanged to this screen's caller,
 * and this screen closes. Thumbnails load through one BitmapCache, and the callback sets a bitmap
 * only if the view's tag still holds the requested path.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.ImageBucket;
import com.dravitec.qitupp.qitu.data.ImageItem;
import com.dravitec.qitupp.qitu.tool.filehelper.BitmapCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo picker, first level: the device's image folders (MediaStore). A folder opens
 * Album2layerActivity; when it returns RESULT_OK the picked paths are in Bimp.drr and this screen
 * returns RESULT_OK to its caller.
 */
public class AlbumActivity extends ActBase {

	/**
	 * Assigned only on API levels above 18; on older devices it stays null.
	 */
	private LinearLayout rootLayout;
	List<ImageBucket> buckets;
	BitmapCache cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumactivity);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
			rootLayout.setPadding(0, stagebar, 0, 0);
			rootLayout.setBackgroundColor(Color.WHITE);
		}

		LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlbumActivity.this.finish();
			}
		});

		// The cache must exist before the adapter is set, since getView uses it as soon as the
		// grid lays out.
		cache = new BitmapCache();
		buckets = getbuckets();
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new Folderadapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageBucket one = buckets.get(position);
				Intent intent = new Intent(AlbumActivity.this, Album2layerActivity.class);
				// The cast holds because getbuckets builds each imageList as an ArrayList; the
				// folder's whole list travels in the Intent.
				intent.putExtra("xiangcelujing", (Serializable) one.imageList);
				intent.putExtra("foldername", one.bucketName);
				// Request code 0; onActivityResult ignores the code and checks only resultCode.
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * The images of MediaStore grouped by folder (bucket), newest first.
	 */
	private List<ImageBucket> getbuckets() {
		// LinkedHashMap keeps folders in the order their first image appears, so with the
		// newest-first sort the folder with the latest photo comes first; images from buckets 7,
		// 3, 7 give [7 (2), 3 (1)].
		Map<Integer, ImageBucket> map = new LinkedHashMap<Integer, ImageBucket>();
		String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		// query gives null when there is no media provider
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int bucketid = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				ImageBucket bucket = map.get(bucketid);
				// A bucket is created only when one of its images is read, so every bucket holds
				// at least one image; getView relies on this when it takes imageList.get(0).
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.id = bucketid;
					bucket.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					bucket.imageList = new ArrayList<ImageItem>();
					map.put(bucketid, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				item.imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				bucket.imageList.add(item);
				// count grows with each add, so it matches imageList.size().
				bucket.count++;
			}
			cursor.close();
		}
		return new ArrayList<ImageBucket>(map.values());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Album2layerActivity finished the pick: Bimp.drr holds the photos.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class Folderadapter extends BaseAdapter {

		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(AlbumActivity.this, R.layout.item_image_grid2, null);
			}
			ImageBucket one = buckets.get(position);
			TextView name = (TextView) view.findViewById(R.id.item_image_grid_text);
			name.setText(one.bucketName + "(" + one.count + ")");
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			// Clears the recycled view's old thumbnail before the new one arrives.
			iv.setImageBitmap(null);
			String path = one.imageList.get(0).imagePath;
			// The tag records which path this view now wants; a recycled view gets a new tag, so a
			// late bitmap for the old path is dropped by callback.
			iv.setTag(path);
			// Index 0 is the folder's newest image because of the query's sort order.
			cache.displayBmp(iv, null, path, callback);
			return view;
		}
	}

	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			// Sets the bitmap only when params[0] equals the view's current tag, so a slow load
			// cannot overwrite a view that has since been bound to another folder.
			if (imageView != null && bitmap != null && params[0] != null
					&& params[0].equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};
}
