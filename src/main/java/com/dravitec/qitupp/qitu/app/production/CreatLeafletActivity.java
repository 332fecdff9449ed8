/*
 * Collects a share title and text for the template passed in as modeldata and makes sure the
 * template is under qitu/Models on external storage. It then opens a work area with the model,
 * both texts and the iurl extra. The Next button takes one of three paths: with no zip, a download
 * is posted through runnable; with a zip and a folder of more than one entry, it goes straight to
 * postIntent; with a zip but no such folder, it unzips first. mHandler feeds progress into the
 * shared dialog myprod, which postIntent dismisses before launching.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.tool.filehelper.ZipUtils;
import com.dravitec.qitupp.qitu.tool.http.QT_networks;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;

import java.io.File;
import java.io.IOException;

public class CreatLeafletActivity extends ActBase {


	/**
	 * Created anew for each download or unzip; postIntent and mHandler both work on whichever
	 * dialog this field holds.
	 */
	private Customprocessdialog myprod;

	public Modeldata modeldata;
	private String myUrl;

	private final String TAG = "CreatLeafletActivity";

	private LinearLayout rootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setsharetext);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
			rootLayout.setPadding(0, stagebar, 0, 0);
			rootLayout.setBackgroundColor(Color.WHITE);
		}

		LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CreatLeafletActivity.this.finish();
			}
		});

		modeldata = (Modeldata) getIntent().getSerializableExtra("modeldata");
		myUrl = getIntent().getStringExtra("iurl");


        Button nextbutton = (Button)findViewById(R.id.button3);
        nextbutton.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View v) {

				// The zip sits at qitu/Models/<id>.zip under external storage, and the unpacked
				// folder uses the same path without the .zip suffix.
				String filePath = Environment.getExternalStorageDirectory().getPath() + "/qitu/Models/" + Integer.toString(modeldata.getId()) + ".zip";
				File file = new File(filePath);
				if (!file.exists()) {

					myprod = new Customprocessdialog(CreatLeafletActivity.this,165,122,"模板下载中，请稍后…");
					myprod.show();

					Handler handler = new Handler();
					// The download runnable is posted 100 ms later on this handler, after the
					// dialog is already showing.
					handler.postDelayed(runnable, 100);

				} else {

					String fileDir = Environment.getExternalStorageDirectory().getPath() + "/qitu/Models/" + Integer.toString(modeldata.getId());
					File modeldir = new File(fileDir);
					// A folder holding at most one entry counts as not unpacked, so the existing
					// zip is extracted again.
					if (modeldir.exists() && modeldir.listFiles().length > 1) {

						postIntent();

					} else {
						myprod = new Customprocessdialog(CreatLeafletActivity.this,165,122,"模板解压中，请稍后…");
						myprod.show();

						String filename = modeldata.getId() + ".zip";
						String path = Environment.getExternalStorageDirectory().getPath() + "/qitu/Models/";
						File zipFile = new File(path + filename);
						try {
							// The work area opens only on a whole template. A zip that fails
							// to unzip is deleted, so the next tap downloads it again.
							ZipUtils.upZipFile(zipFile, fileDir, 0, mHandler);
							postIntent();
						} catch (IOException e) {
							e.printStackTrace();
							zipFile.delete();
							myprod.dismiss();
							Toast.makeText(CreatLeafletActivity.this, "模板解压失败", Toast.LENGTH_SHORT).show();
						}

					}

				}

			}
			
		});
        
	}
	
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// onClick has usually shown the dialog already; it is shown here only if it is hidden.
			if (!myprod.isShowing()) {
				myprod.show();
			}

			QT_networks network = new QT_networks();
			// mHandler receives the progress messages, and when the zip is loaded the callback
			// goes straight to postIntent.
			network.getZip(modeldata.box, modeldata.getId(),mHandler,new QT_networks.ZipCallback() {

				@Override
				public void zipLoaded(int myid) {
					postIntent();
				}
			});
		}
	};

	/**
	 * Dismisses a visible dialog first, then reads both edit fields at call time, so the text
	 * typed up to now is sent.
	 */
	private void postIntent() {
		if (myprod != null && myprod.isShowing()) {
			myprod.dismiss();
		}
		
		TextView sharetitle = (TextView)findViewById(R.id.editText);
		TextView sharetext = (TextView)findViewById(R.id.editText2);

		Intent intent = new Intent();

		
		if(BelongModel()){
			intent.setClass(CreatLeafletActivity.this, JsonWorkAreaActivity.class);
		}else{
			intent.setClass(CreatLeafletActivity.this, WorkAreaActivity.class);
		}
		intent.putExtra("modeldata", modeldata);
		intent.putExtra("stitle", sharetitle.getText().toString());
		intent.putExtra("stext", sharetext.getText().toString());
		intent.putExtra("iurl", myUrl);

		startActivity(intent);
	}

	/**
	 * True only when Default.json exists in the unpacked template folder; that picks
	 * JsonWorkAreaActivity over WorkAreaActivity. Each check is logged at error level.
	 */
	private boolean BelongModel() {
		String jsonPath = Environment.getExternalStorageDirectory().getPath() + "/qitu/Models/" + modeldata.getId() + "/Default.json";
		
		File jsonFile = new File(jsonPath);
		Log.e(TAG, "file:" + jsonFile.exists());
		return jsonFile.exists();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Any Bimp.gotopage other than -1 closes this screen as soon as it returns to the front.
		if (Bimp.gotopage != -1) {
			finish();
		}
	}


	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 2 carries the progress value in arg1 for the current dialog; other codes are
			// ignored.
			case 2:
				myprod.setProcess(msg.arg1);
				break;

			default:
				break;
			}
		}
	};

}
