/*
 * Lists the music tracks from music.php for the current user, plays a streamed preview of the
 * tapped track, and returns the chosen id and URL to the caller. The list is filled once, from
 * loaddata in onCreate. Its first row is a local "no music" entry with id -1 and no URL, and
 * selected holds the row index that shows the check mark. myid starts from the mid extra, which
 * marks the matching row once the response is handled. A tap updates myid, Bimp.musicid and url,
 * and the OK text returns them with result code 1. One MediaPlayer serves the screen: it is reset
 * on stop and released on destroy.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.onemusic;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.view.loadingview;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMusic extends ActBase implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		AdapterView.OnItemClickListener, MediaPlayer.OnErrorListener {

	loadingview loading;
	
	private List<onemusic> mmusicList = new ArrayList<onemusic>();
    
    private ListView mListView;
    
    Musiclistadapter myadapter;
    
    MediaPlayer mediaPlayer;
    
    private LinearLayout rootLayout;
    
    /**
     * This is a row index, not a track id. Row 0 is the no-music entry, so track i of the response
     * sits at row i + 1.
     */
    int selected = 0;
    
    /**
     * -1 stands for no music, matching the id of row 0.
     */
    private int myid = -1;
    
    private String url = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectmusic);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
			rootLayout.setPadding(0, stagebar, 0, 0);
			rootLayout.setBackgroundColor(Color.WHITE);
		}
		
		loading = (loadingview) findViewById(R.id.progressBar);
		
		LinearLayout  backbutton = (LinearLayout)findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelectMusic.this.finish();
			}
		});
		
		TextView okbutton = (TextView) findViewById(R.id.textView2);
		okbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(SelectMusic.this, WorkAreaActivity.class);
				intent.putExtra("mid", myid);
				intent.putExtra("url", url);
				// The result code is 1 rather than RESULT_OK. If no row was tapped, mid is the id
				// passed in and url is still empty.
				setResult(1, intent);
				finish();
			}
		});
		
		loaddata();
		
		// Created after loaddata is called. Completion, error, buffering and prepare events all
		// come back to this activity, and onPrepared starts playback.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		
		// Read after loaddata has started the request; the match in onSuccess uses whatever myid
		// holds when the response is handled.
		myid = getIntent().getIntExtra("mid", -1);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // The player is stopped every time the screen stops; reset also drops a preview still
        // preparing, and leaves the player ready for the next tap. It is released at destroy.
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
	
	private void loaddata() {
		
		// A null Bimp.userdata queries with userid 0.
		int userid = 0;
		
		if(Bimp.userdata != null){
			userid = Bimp.userdata.id;
		}
		
		QT_RestClient.get("music.php?userid=" + String.valueOf(userid), null, new JsonHttpResponseHandler(){
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        try {
					// A response without a musics array throws JSONException, which the catch
					// ignores. The loading view then stays visible and no list is built.
					JSONArray arr = response.getJSONArray("musics");
					
					onemusic zonem = new onemusic();
					zonem.mname = "无音乐";
					zonem.iurl = null;
					zonem.id = -1;
					mmusicList.add(zonem);

					// Example: if the incoming id matches the entry at i = 2, selected becomes 3,
					// because the no-music row shifts every track down by one.
					for (int i=0;i < arr.length();i++) {
						JSONObject jb = (JSONObject) arr.get(i);
						
						onemusic onem = new onemusic();
						onem.mname = jb.getString("Name");
						onem.iurl = jb.getString("iurl");
						onem.id = jb.getInt("Id");
						
						if(myid == onem.id){
							selected = i + 1;
						}
						
						mmusicList.add(onem);
					}
					
					loading.setVisibility(View.GONE);
					
					initlistview();

				} catch (JSONException e) {
					
				}
		        super.onSuccess(statusCode, headers, response);
		    }
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONArray response){
		        super.onSuccess(statusCode, headers, response);
		    }
		});
		
	}

	private void initlistview() {
		mListView = (ListView) findViewById(R.id.list);
		
		myadapter = new Musiclistadapter();
		mListView.setAdapter(myadapter);

		mListView.setOnItemClickListener(this);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// position indexes mmusicList directly, since row 0 is part of the adapter's data.
		selected = position;
		myadapter.notifyDataSetChanged();
		
		// The tag holds the onemusic bound in getView, so the track is read from the tapped view.
		onemusic tp = (onemusic)view.getTag();
		myid = tp.id;
		
		Bimp.musicid = myid;
		
		// reset returns the player to idle so setDataSource can be called again. The stream is
		// prepared off the main thread; onPrepared starts it.
		mediaPlayer.pause();
		mediaPlayer.stop();
		mediaPlayer.reset();
		// the "no music" row returns no URL
		url = "";
		
		// For the no-music row nothing is prepared, so the player stays idle after the reset.
		if(tp.iurl != null){
			try {
	            url = tp.iurl;
	            mediaPlayer.setDataSource(tp.iurl);
	            mediaPlayer.prepareAsync();

	        } catch (IOException e) {
	            // A failed setDataSource is only logged, and url has already been set to this
	            // track's URL.
	            Log.v("AUDIOHTTPPLAYER", e.getMessage());
	        }	
		}
		
	}

	private class Musiclistadapter extends BaseAdapter {

	    @Override
	    public int getCount() {
	        return mmusicList.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycled views are reused as they are; only a freshly inflated row gets the fixed 60
	        // dp height.
	        View view = convertView;  
	        if(view == null){
	            // 获得每个listItem的view   
	            view = View.inflate(SelectMusic.this, R.layout.list_item_music, null);
	            // 设置listItem的高度
	            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,elseclass.dip2px(SelectMusic.this, 60));
	            view.setLayoutParams(lp);
	        }
	        
	        TextView txt = (TextView) view.findViewById(R.id.title);
	        
	        onemusic tp = mmusicList.get(position);
	        
	        txt.setText(tp.mname);
	        
	        // Row 0, the no-music entry, uses the blue colour list; track rows use dark.
	        if(position == 0){
	        	ColorStateList csl = getResources().getColorStateList(R.color.blue);
				if (csl != null) {
					txt.setTextColor(csl);
				}
	        }else{
	        	ColorStateList csl = getResources().getColorStateList(R.color.dark);
				if (csl != null) {
					txt.setTextColor(csl);
				}
	        }
	        
	        // The tag is set again on every call, because a recycled view may have shown another
	        // track before.
	        view.setTag(tp);
	        
	        ImageView gou = (ImageView) view.findViewById(R.id.chacked);
	        // Only the row at selected shows the check; onItemClick calls notifyDataSetChanged, so
	        // the previous row hides its check.
	        if(position == selected){
	        	gou.setVisibility(View.VISIBLE);
	        }else{
	        	gou.setVisibility(View.GONE);
	        }
	        
	        return view;
	    }
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning false leaves the error unhandled, so MediaPlayer goes on to call the
		// completion listener.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Starts the preview once the prepareAsync call from onItemClick has finished.
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		
	}
}
