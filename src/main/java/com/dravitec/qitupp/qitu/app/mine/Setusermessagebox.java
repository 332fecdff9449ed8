/*
 * Lets the signed-in user change their name. onCreate sends guests to loginbox and closes;
 * otherwise it fills the field with the current name. save() posts the id and the new name to
 * setusermessage.php. On result 1 it hands the returned user object to loginbox.saveuser, which
 * replaces both the stored copy and Bimp.userdata, and then closes.
 */
package com.dravitec.qitupp.qitu.app.mine;

import android.content.Intent;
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
 * Edits the user's name on the backend and in qt_user.
 */
public class Setusermessagebox extends ActBase {
    private EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a guest has no profile: sign in first
        if (Bimp.userdata == null) {
            startActivity(new Intent(this, loginbox.class));
            // finish() and return stop setup here, so no view is inflated and name stays null;
            // none of the code below may run for a guest.
            finish();
            return;
        }
        setContentView(R.layout.activity_setusermessage);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        name = (EditText) findViewById(R.id.editText);
        name.setText(Bimp.userdata.name);
        findViewById(R.id.mback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Only an empty field is refused; a name of spaces passes and is sent as typed.
        if (name.getText().length() == 0) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", Bimp.userdata.id);
            jsonObject.put("name", name.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QT_RestClient.request4Json(this, "setusermessage.php", jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Setusermessagebox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getInt throws JSONException when result is missing, which is caught below
                    // and only printed; any result other than 1 leaves the screen open with no
                    // toast.
                    if (response.getInt("result") == 1) {
                        // saveuser runs before finish, so the calling screen finds the new name in
                        // Bimp.userdata when it resumes.
                        loginbox.saveuser(Setusermessagebox.this, response.getJSONObject("user"));
                        Toast.makeText(Setusermessagebox.this, "修改成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
