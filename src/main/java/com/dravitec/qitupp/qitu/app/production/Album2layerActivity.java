/*
 * Shows the images of one album folder in a grid and returns RESULT_OK to the caller once enough
 * images are chosen. The image list and folder name come from the launching intent. Selection
 * lives in the shared Bimp.drr map, keyed by image path. Each item's isSelected flag is copied
 * from that map on entry, and again whenever the Selectedimagesview bar reports num 1. The grid
 * adapter gets mHandler and a count callback that reloads the bar, so the grid and the bar stay in
 * step.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.adapter.ImageGridAdapter;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.ImageItem;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.tool.http.QT_network;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;
import com.dravitec.qitupp.qitu.tool.view.Selectedimagesview;

import java.util.List;

public class Album2layerActivity extends ActBase {
	
	public  LinearLayout rootLayout;
	
	ImageGridAdapter adapter;
	List<ImageItem> dataList;
	GridView gridView;
	private Selectedimagesview myselect;

	/**
	 * Handed to the grid adapter; message 0 shows a toast naming the Bimp.maxnum limit, and any
	 * other code is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(Album2layerActivity.this, "最多选择"+ Integer.toString(Bimp.maxnum) +"张图片", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		// Above API 18 the root layout gets a top padding of the inherited stagebar value and a
		// white background.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
			rootLayout.setPadding(0, stagebar, 0, 0);
			rootLayout.setBackgroundColor(Color.WHITE);
		}
		
		LinearLayout  backbutton = (LinearLayout)findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Album2layerActivity.this.finish();
			}
		});
		
		
		
		// The list must be present as a serializable extra, since the loop below iterates it
		// without a null check.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra("xiangcelujing");
		
		for (ImageItem oneitem : dataList) {
			
			// A non-null value for this path in Bimp.drr means the image was chosen earlier, so it
			// starts checked. Items that aren't found keep the flag they arrived with.
			String str = Bimp.drr.get(oneitem.imagePath);
			if(str != null){
				oneitem.isSelected = true;
			}
			
		}
		
		
		String foldername = getIntent().getStringExtra("foldername");
		
		TextView nametext = (TextView)findViewById(R.id.textView3);
		nametext.setText(foldername);
		
		myselect = (Selectedimagesview)findViewById(R.id.myselect);
		myselect.setlistener(new Selectedimagesview.clickselectfinish() {
    		@Override
    		public void onclickselectedfinish(int num) {
    			
    			// 完成：返回结果并退出。
    			if(num == 0 && Bimp.act_bool) {
    				// With fewer entries in Bimp.drr than Bimp.minnum (for example 1 chosen,
    				// minnum 2), a toast asks for more and the screen stays open.
    				if(Bimp.drr.size() < Bimp.minnum){
    					Toast.makeText(Album2layerActivity.this, "至少需要选择"+String.valueOf(Bimp.minnum)+"张哦", Toast.LENGTH_LONG).show();
    				}else{
    					Intent intent = new Intent(Album2layerActivity.this,AlbumActivity.class);
            		    setResult(RESULT_OK, intent);
            		    finish();
    				}
        		    
    			}
        		
        		// num 1 rebuilds every grid flag from Bimp.drr and redraws.
        		if(num == 1){
        			reloaddata();
        		}
        		
			}
    	});
		
		initView();
		
	}
	
	
	/**
	 * Takes a 1-based index into Bimp.dfmodels, so num 1 fetches element 0. With an empty list it
	 * only calls Bimp.loadModeldata and downloads nothing. Otherwise the progress dialog stays up
	 * until the zip callback stores the model in Bimp.selectedmodel and finishes with RESULT_OK.
	 */
	public void downloadmodel(int num){
		
		if(Bimp.dfmodels.size() == 0){
			Bimp.loadModeldata();
		}else{
			
			final Customprocessdialog myprod = new Customprocessdialog(Album2layerActivity.this,165,122,"下载中...");
			myprod.show();
			
			final Modeldata one = Bimp.dfmodels.get(num - 1);
			
			QT_network network = new QT_network();
			network.getZip(one.box,one.getId(),new QT_network.ZipCallback() {
				
				@Override
				public void zipLoaded(int myid) {
					myprod.dismiss();
					Bimp.selectedmodel = one;
	    		    Intent intent = new Intent(Album2layerActivity.this,AlbumActivity.class);
	    		    setResult(RESULT_OK, intent);
	    		    finish();
				}
			});
			
		}
		
		
		
	}

	
	
	/**
	 * Unlike the loop in onCreate, this also clears flags, so images no longer in Bimp.drr are
	 * unchecked before the grid redraws.
	 */
	private void reloaddata() {
		
		for (ImageItem oneitem : dataList) {
			
			String str = Bimp.drr.get(oneitem.imagePath);
			
			if(str != null){
				oneitem.isSelected = true;
			}else{
				oneitem.isSelected = false;
			}
			
		}
		adapter.notifyDataSetChanged();
		
	}


	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(this,dataList,
				mHandler);
		gridView.setAdapter(adapter);
		// Each count report from the adapter makes the selection bar reload its images.
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
				myselect.reloadimages();
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// A tap here only redraws the grid.
				adapter.notifyDataSetChanged();
			}

		});
		
	}

}
