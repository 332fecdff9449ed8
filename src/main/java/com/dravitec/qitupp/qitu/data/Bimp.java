/*
 * Process-wide static state shared across screens. It holds the logged-in user (null when nobody
 * is logged in), the app version name, and the default model list fetched from the server. It also
 * keeps ordered string maps and the current selection settings. The helpers read the version,
 * fetch default models once the list is empty, and reset upload selections. Another helper decodes
 * an image file downsampled by a power of two so both sides are at most 1000 pixels.
 */
package com.dravitec.qitupp.qitu.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bimp {
	public static int max = 0;
	public static boolean act_bool = true;
	public static int folderid = -1;
	public static int maxnum = 15;
	public static int minnum = 1;
	public static int modelid = 0;
	public static int musicid = -1;
	public static int havemessage = 0;
	public static Modeldata selectedmodel;

	public static String version;
	public static String sharetitle;
	public static String sharetext;
	/**
	 * menu3activity treats null here as "no user" and then loads works for id 0.
	 */
	public static Qt_userdata userdata;
	/**
	 * LinkedHashMap keeps entries in insertion order.
	 */
	public static Map<String, String> drr = new LinkedHashMap<String, String>();
	public static Map<String, String> drr2 = new LinkedHashMap<String, String>();
	public static Map<String, String> drr3 = new LinkedHashMap<String, String>();
	public static Map<String, String> drr4 = new LinkedHashMap<String, String>();
	public static List<Integer> usemodel =  new ArrayList<>();
    public static List<Modeldata> dfmodels = new ArrayList<>();
    public static Map<String, String> map = new HashMap<String, String>();
	public static List<Menuclass> mymenu = new ArrayList<>();
	public static int gotopage = -1;

	//得到当前App版本号
	public static void getVersionCode(Context mContext) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					mContext.getPackageName(), 0);
			int version_int = packInfo.versionCode;
			// Only versionName is stored. If the package lookup fails, version keeps its previous
			// value.
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void loadModeldata(){
        // Requests are sent only while dfmodels is empty. Calls made before the first response
        // arrives each send their own request, and each reply replaces the list.
        if(dfmodels.size() == 0) {
            QT_RestClient.get("defaultmodel.php",null, new JsonHttpResponseHandler(){
                //获取所有的样板
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONArray arr = null;
                    try {
                        arr = response.getJSONArray("dfmodels");
                        // The list is cleared only after "dfmodels" is found, so a reply without
                        // it leaves the old list. A failure mid-loop keeps the models added so
                        // far.
                        dfmodels.clear();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jb = (JSONObject) arr.get(i);
                            Modeldata onemodel = new Modeldata();
                            // Only the id, taken from the "Id" key, and box are filled in for each
                            // model.
                            onemodel.setId(jb.getInt("Id"));
                            onemodel.box = jb.getString("box");
                            dfmodels.add(onemodel);
                        }
                    } catch (JSONException e) {

                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                }
            });
        }
	}

	/**
	 * 重置上传图片
	 */
	public static void resetvalue(){
		// drr3, drr4 and usemodel keep their contents. musicid becomes 0, not its initial -1.
		Bimp.drr.clear();
		Bimp.drr2.clear();
		folderid = -1;
		act_bool = true;
		selectedmodel = null;
		sharetitle = null;
		Bimp.sharetext = null;
		Bimp.musicid = 0;
	}

	public static Bitmap revitionImageSize(String path) throws IOException
	{
		// The first pass decodes bounds only and consumes the stream, so the file is opened again
		// for the real decode.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int i = 0;

		// Finds the smallest i with both sides shifted right by i at most 1000. For 3000x2000: i=0
		// gives 3000, i=1 gives 1500, i=2 gives 750x500, so inSampleSize is 4. For a non-image
		// file, outWidth and outHeight are -1, so i stays 0 and the decode returns null.
		while (true) {
			if ((options.outWidth >> i <= 1000)
					&& (options.outHeight >> i <= 1000)) {
				break;
			}
			i += 1;
		}
		BufferedInputStream in1 = new BufferedInputStream(new FileInputStream(new File(path)));
		options.inSampleSize =  (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(in1, null, options);
		in1.close();
		return bitmap;
	}
}
