/*
 * Collects feedback text and posts it as JSON with the user's id to the feedback endpoint. Empty
 * text is refused with a toast before any request is sent. The screen closes only when the reply's
 * result is 1; any other reply leaves it open with the text still in place.
 */
package com.dravitec.qitupp.qitu.app.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's feedback text to the backend (a guest sends as user 0).
 */
public class Feedbackbox extends ActBase {
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Same condition as ActBase, so the root is padded only where the status bar is
        // translucent.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        text = (EditText) findViewById(R.id.editText);
        findViewById(R.id.mback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // Only a length of 0 is refused; text made only of spaces is still sent.
        if (text.getText().length() == 0) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // A guest with no stored user is sent as user 0.
            jsonObject.put("userid", Bimp.userdata == null ? 0 : Bimp.userdata.id);
            jsonObject.put("text", text.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QT_RestClient.request4Json(this, "feedback.php", jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Feedbackbox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optInt returns 0 for a missing result, so such a reply counts as not accepted
                // and shows nothing.
                if (response.optInt("result") == 1) {
                    Toast.makeText(Feedbackbox.this, "感谢您的反馈！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
