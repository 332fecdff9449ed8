/*
 * Saves and reads small values with the platform's SharedPreferences: a width/height pair and
 * caller-keyed boolean flags in MyInfo.xml, and one integer per numeric id in ModelsInfo.xml. Each
 * writer opens an editor, puts its values and commits, which writes synchronously. Each reader
 * returns 0 when its key was never written.
 */
package com.dravitec.qitupp.qitu.tool.localdata;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreference {
    public static void saveInfo(Context context, int x,int y) {
	SharedPreferences sp = context.getSharedPreferences("MyInfo.xml",
		Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sp.edit();
	editor.putInt("width", x);
    editor.putInt("height", y);
	// commit() writes synchronously and returns a success flag, which is not checked here.
	editor.commit();
    }

    public static int getWidth(Context context) {
	SharedPreferences sp = context.getSharedPreferences("MyInfo.xml",
		Context.MODE_PRIVATE);
	// Defaults to 0 when saveInfo has not run yet, and so does getHeight.
	int width = sp.getInt("width", 0);
	return width;
    }

    public static int getHeight(Context context) {
    	SharedPreferences sp = context.getSharedPreferences("MyInfo.xml",
    		Context.MODE_PRIVATE);
    	int height = sp.getInt("height", 0);
    	return height;
        }
	public static void saveModelsData(Context context, int id,int free) {
		SharedPreferences sp = context.getSharedPreferences("ModelsInfo.xml",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The key is "id" plus the number, so id 3 is stored as "id3". getType builds the same
		// key.
		editor.putInt("id"+id, free);
		editor.commit();
	}
	public static int getType(Context context, int id) {
		SharedPreferences sp = context.getSharedPreferences("ModelsInfo.xml",
				Context.MODE_PRIVATE);
		int free = sp.getInt("id"+id, 0);
		return free;
	}
	public static void setSinaShare(Context context,String phoneid,boolean havev)
	{
		SharedPreferences sp = context.getSharedPreferences("MyInfo.xml",
	    		Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(phoneid, havev);
		editor.commit();	
	}
}
