package com.dravitec.qitupp.qitu.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.data.OneWorksdata;
import com.dravitec.qitupp.qitu.tool.ImageLoader;

import java.util.List;

/**
 * The pages of one work (WorkAreaActivity, JsonWorkAreaActivity), each its composed image
 * (bigimg). A page's tap sends what 1 (arg1 the page's id, arg2 its page number); showxx() shows
 * or hides the delete marks, and a mark's tap goes to the onpressxxListener.
 */
public class LeafleGridAdapter extends BaseAdapter {

	Context context;
	public List<OneWorksdata> dataList;
	// the model's kind, as the work area gives it
	int type;
	Handler mHandler;
	private boolean showxx = false;
	private onpressxxListener mylistener;

	public LeafleGridAdapter(Context context, List<OneWorksdata> list, int type, Handler mHandler) {
		this.context = context;
		dataList = list;
		this.type = type;
		this.mHandler = mHandler;
	}

	public void setlistener(onpressxxListener ls) {
		mylistener = ls;
	}

	// 显示/隐藏删除按钮
	public void showxx() {
		showxx = !showxx;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.oneleaflet_layout, null);
		}
		final OneWorksdata one = dataList.get(position);
		ImageView page = (ImageView) convertView.findViewById(R.id.imageView);
		ImageView xx = (ImageView) convertView.findViewById(R.id.imageView2);
		// read again each time: an edited page keeps its file name
		page.setImageBitmap(ImageLoader.decodeSampledBitmapFromFile(one.bigimg, 200));
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message.obtain(mHandler, 1, one.myid, one.pagenum).sendToTarget();
			}
		});
		xx.setVisibility(showxx ? View.VISIBLE : View.GONE);
		xx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mylistener != null) {
					mylistener.onpressxx(one.myid, one.pagenum, one.usemodel);
				}
			}
		});
		return convertView;
	}

	public interface onpressxxListener {
		// imageid: the page's id; pagenum: its page number; usemodel: the template it was made from
		void onpressxx(int imageid, int pagenum, int usemodel);
	}
}
