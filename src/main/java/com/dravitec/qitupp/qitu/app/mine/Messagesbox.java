/*
 * Fetches the signed-in user's messages as JSON and lists the title, content and date of each
 * through a SimpleAdapter. Bimp.havemessage is reset when the screen is created, so the
 * new-message mark clears even if loading fails. The list gets its adapter once, from the success
 * reply.
 */
package com.dravitec.qitupp.qitu.app.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's messages from the backend; opening them clears the new-message mark.
 */
public class Messagesbox extends ActBase {
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        list = (ListView) findViewById(R.id.list);
        findViewById(R.id.mback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Cleared before the request starts, not after a successful load.
        Bimp.havemessage = 0;
        loadmessages();
    }

    private void loadmessages() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", Bimp.userdata.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QT_RestClient.request4Json(this, "messages.php", jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Shows a toast only; the list stays without an adapter.
                Toast.makeText(Messagesbox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Built outside the try, so messages parsed before a bad entry are still shown: if
                // the third entry lacks "date", the first two appear.
                List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
                try {
                    JSONArray arr = response.getJSONArray("messages");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jb = arr.getJSONObject(i);
                        Map<String, String> one = new HashMap<String, String>();
                        one.put("title", jb.getString("title"));
                        one.put("content", jb.getString("content"));
                        one.put("date", jb.getString("date"));
                        messages.add(one);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The keys and view ids are paired by position: title to textView, content to
                // textView2, date to textView3.
                list.setAdapter(new SimpleAdapter(Messagesbox.this, messages, R.layout.list_item_message,
                        new String[]{"title", "content", "date"},
                        new int[]{R.id.textView, R.id.textView2, R.id.textView3}));
            }
        });
    }
}
