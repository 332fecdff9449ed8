/*
 * Fragment that shows the user's saved works in a grid. The list comes from local SQLite through
 * SqliteHelper, and when a user is logged in, click counts and upload times from the server are
 * merged in. onCreateView inflates the view only once and reuses it. onResume reloads the list and
 * builds a fresh adapter, handing it mHandler and a delete listener. Messages to mHandler open a
 * work in one of two editor activities. A confirmed delete removes the work's database rows and
 * its image folder, then reflashGridView reloads the grid.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.adapter.MyLeafleGridAdapter;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Worksdata;
import com.dravitec.qitupp.qitu.tool.ImageLoader;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class menu3activity extends Fragment {
    /**
     * Kept across onCreateView calls so the inflated layout and its listeners are built only once
     * per fragment instance.
     */
    private View rootView;
    public final String TAG = "menu3activity";
    private GridView zpjgridView;
    private MyLeafleGridAdapter adp;
    private ImageView shownullimg;
    private TextView editbutton;

    /**
     * getallworks returns a new list, so this field is reassigned on every reload rather than
     * refilled.
     */
    private List<Worksdata> allworks = new ArrayList<Worksdata>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout and wires the listeners. Later calls keep the cached
        // view and only reload data.
        if(rootView == null)
        {
            rootView = getActivity().getLayoutInflater().inflate(R.layout.menu3activity, null);
            zpjgridView = (GridView)rootView.findViewById(R.id.zpjgridView);
            // A transparent selector hides the default highlight when a cell is tapped.
            zpjgridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            editbutton = (TextView) rootView.findViewById(R.id.textView25);
            editbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // adp is only assigned in onResume, which runs before the user can tap
                    // anything.
                    adp.showxx();
                }
            });
            zpjgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // While the adapter's showxx flag is set, a tap on any cell calls showxx()
                    // again.
                    if (adp.showxx) {
                        adp.showxx();
                    }
                }
            });

            shownullimg = (ImageView)rootView.findViewById(R.id.imageView23);
        } else {
            // On re-creation the adapter from the last onResume is still set, so the grid can be
            // refreshed before the next onResume.
            reflashGridView();
        }
        // The cached view may still be attached to the previous container. Detaching it keeps the
        // framework from throwing when it adds the view to the new one.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null)
        {
            parent.removeView(rootView);
        }
        return  rootView;
    }

    /**
     * Expects an existing directory. It deletes its files and subdirectories; the directory itself
     * is left for the caller to remove.
     */
    private void deleteFiles(File file) {
        File[] files = file.listFiles();
        for (File f :
                files) {
            if (f.isDirectory()) {
                // A subdirectory is emptied first because File.delete only removes empty
                // directories.
                deleteFiles(f);
                f.delete();
            } else {
                f.delete();
            }
        }
    }

    /**
     * msg.what is the work id, which serves as both the folder name and the "zp" extra. For
     * example, what=12 checks qitu/qt_images/12/Default.json on external storage. If that file
     * exists, JsonWorkAreaActivity opens, otherwise WorkAreaActivity.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            ImageLoader.clearcache();
            Intent mIntent = new Intent();
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + msg.what + "/Default.json");
            Log.e(TAG,"file:" + file.exists());
            if(file.exists()){
                mIntent.setClass(getActivity(), JsonWorkAreaActivity.class);
                // arg1 is forwarded as "usemodel" only on the JSON branch.
                mIntent.putExtra("usemodel",msg.arg1);
            }else{
                mIntent.setClass(getActivity(), WorkAreaActivity.class);
            }
            mIntent.putExtra("zp", msg.what);
            startActivity(mIntent);
        }
    };


    /**
     * The request body uses Bimp.userdata.id, so userdata must be non-null; both callers check
     * this. The reply arrives asynchronously and updates the Worksdata objects in the list passed
     * in.
     */
    private void getclickrate(final List<Worksdata> allworks,int userid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", Bimp.userdata.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "getclickrate.php";
        QT_RestClient.request4Json(getActivity(), url, jsonObject, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(getActivity(), "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.toString() != null){
                    try {
                        JSONArray jsonList = response.getJSONArray("leaflets");
                        int length = jsonList.length();
                        // For each work, the leaflets are scanned for an id equal to its
                        // uploadimagesid. The first match copies clicknum and uploadtime as
                        // strings, then stops the scan. For example, uploadimagesid 7 and
                        // {"id":7,"clicknum":"35"} give clickrate "35". Works with no match keep
                        // their old values.
                        for (int i=0;i<allworks.size();i++){
                            for(int j=0;j<length;j++) {
                                JSONObject jsonObject1 = jsonList.getJSONObject(j);
                                int id = jsonObject1.getInt("id");
                                if(id == allworks.get(i).uploadimagesid){
                                    allworks.get(i).clickrate = jsonObject1.getString("clicknum");
                                    allworks.get(i).uploadTime = jsonObject1.getString("uploadtime");
                                    // Runs once per matched work, so the grid redraws after each
                                    // update.
                                    adp.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i("response",response.toString());
                } else
                    Log.i("response","请求错误");

            }

        });
    }

    /*重新刷新GridView*/
    private void reflashGridView() {
        // Works are loaded for user 0 when nobody is logged in. Server click rates are only
        // fetched for a logged-in user.
        SqliteHelper sql = new SqliteHelper(getActivity());
        // clear() empties the old list, which the adapter still holds until dataList is reassigned
        // below.
        allworks.clear();
        if (Bimp.userdata == null){
            allworks = sql.getallworks(0);
        } else {
            allworks = sql.getallworks(Bimp.userdata.id);
            getclickrate(allworks,Bimp.userdata.id);
        }

        // This local lookup shadows the field of the same name.
        ImageView shownullimg = (ImageView)rootView.findViewById(R.id.imageView23);
        // An empty list shows the placeholder image and hides the edit button. Otherwise the
        // reverse.
        if(allworks.size() == 0){
            shownullimg.setVisibility(View.VISIBLE);
            editbutton.setVisibility(View.GONE);
        } else {
            shownullimg.setVisibility(View.GONE);
            editbutton.setVisibility(View.VISIBLE);
        }

        // The adapter must be pointed at the new list, because allworks was replaced rather than
        // refilled.
        adp.dataList = allworks;
        adp.notifyDataSetChanged();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the reload from reflashGridView on every resume, but also replaces the adapter.
        SqliteHelper sql = new SqliteHelper(getActivity());
        allworks.clear();
        if (Bimp.userdata == null){
            allworks = sql.getallworks(0);
        } else {
            allworks = sql.getallworks(Bimp.userdata.id);
            getclickrate(allworks,Bimp.userdata.id);
        }
        if(allworks.size() == 0){
            shownullimg.setVisibility(View.VISIBLE);
            editbutton.setVisibility(View.GONE);
        } else {
            shownullimg.setVisibility(View.GONE);
            editbutton.setVisibility(View.VISIBLE);
        }
        // A new adapter is made on each resume. It receives mHandler, which is how taps on a work
        // reach the handler above.
        adp = new MyLeafleGridAdapter(getActivity(),allworks,mHandler);
        zpjgridView.setAdapter(adp);
        adp.setlistener(new MyLeafleGridAdapter.onpressxxListener() {
            @Override
            public void onpressxx(int imageid) {
                // After the user confirms, the three SqliteHelper deletes remove the work's rows
                // by id. Then the work's image folder, the same one mHandler checks, is removed
                // recursively and the grid is reloaded.
                final int myid = imageid;
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("确定删除该作品吗?")
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SqliteHelper sql = new SqliteHelper(getActivity());
                                sql.deleteworks(myid);
                                sql.deleteworkszpimg(myid);
                                sql.deleteoneworks(myid);
                                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/qitu/qt_images/" + myid);
                                if(file.exists()){
                                    deleteFiles(file);
                                    // The directory itself is deleted only after deleteFiles has
                                    // emptied it.
                                    file.delete();
                                }
                                reflashGridView();
                            }})
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            // Cancel does nothing beyond the dialog's default dismiss.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        });
    }
}
