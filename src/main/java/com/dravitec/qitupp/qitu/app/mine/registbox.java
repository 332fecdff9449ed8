/*
 * Serves two forms in one screen, chosen by the forgetpass extra that onCreate reads once. In
 * register mode, phone, password and name are required and posted to regist.php; on result 1
 * loginbox.signedin stores the new user, and RESULT_OK tells the caller the user is signed in. In
 * password mode the name field is hidden and skipped, and phone and password go to changepass.php.
 * Success there only shows a toast and closes.
 */
package com.dravitec.qitupp.qitu.app.mine;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user (and signs in); with extra "forgetpass"=true it sets a new password instead.
 */
public class registbox extends ActBase {
    private EditText phone, password, name;
    private boolean forgetpass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        // Defaults to false, so any start without the extra, such as loginbox's register link,
        // gets the registration form.
        forgetpass = getIntent().getBooleanExtra("forgetpass", false);
        phone = (EditText) findViewById(R.id.editText);
        password = (EditText) findViewById(R.id.editText2);
        name = (EditText) findViewById(R.id.editText3);
        if (forgetpass) {
            ((TextView) findViewById(R.id.title)).setText(R.string.xgzhmm);
            // GONE also removes the field's space; its text is left out of send() by the
            // forgetpass checks, not by its visibility.
            name.setVisibility(View.GONE);
        }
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
        // The name is required only when registering; for example, forgetpass true with phone and
        // password filled passes even with an empty name.
        if (phone.getText().length() == 0 || password.getText().length() == 0
                || (!forgetpass && name.getText().length() == 0)) {
            Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone.getText().toString());
            jsonObject.put("password", password.getText().toString());
            if (!forgetpass) {
                jsonObject.put("name", name.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = forgetpass ? "changepass.php" : "regist.php";
        QT_RestClient.request4Json(this, url, jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(registbox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any result other than 1 shows the backend's msg in both modes; only 1 leads
                    // to one of the two success branches.
                    if (response.getInt("result") != 1) {
                        Toast.makeText(registbox.this, response.getString("msg"), Toast.LENGTH_LONG).show();
                    } else if (forgetpass) {
                        Toast.makeText(registbox.this, "密码修改成功", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        loginbox.signedin(registbox.this, response.getJSONObject("user"));
                        // setResult must come before finish so the result reaches
                        // loginbox.onActivityResult, which then closes as well.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
