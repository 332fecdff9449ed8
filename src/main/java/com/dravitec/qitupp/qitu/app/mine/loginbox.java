/*
 * Signs a user in with phone and password and holds the two static helpers the other account
 * screens use to store a user. login() posts the credentials to login.php; on result 1 signedin()
 * stores the returned user and the screen closes, otherwise the server's msg is shown.
 * Registration runs in registbox, started for a result; because registbox signs the new user in
 * itself, its RESULT_OK closes this screen too. The forgotten-password link opens the same screen
 * without awaiting a result.
 */
package com.dravitec.qitupp.qitu.app.mine;

import android.app.Activity;
import android.content.Context;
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
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.data.Qt_userdata;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with phone and password; the user is kept in qt_user and Bimp.userdata.
 */
public class loginbox extends ActBase {
    private EditText phone, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        phone = (EditText) findViewById(R.id.editText);
        password = (EditText) findViewById(R.id.editText2);
        findViewById(R.id.mback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(new Intent(loginbox.this, registbox.class), 1);
            }
        });
        findViewById(R.id.textView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(loginbox.this, registbox.class);
                intent.putExtra("forgetpass", true);
                // Plain startActivity: a password change does not sign in, so this screen stays
                // open for logging in with the new password.
                startActivity(intent);
            }
        });
    }

    private void login() {
        // Only empty fields are refused; the phone number's format is left to the backend.
        if (phone.getText().length() == 0 || password.getText().length() == 0) {
            Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone.getText().toString());
            jsonObject.put("password", password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QT_RestClient.request4Json(this, "login.php", jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(loginbox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("result") == 1) {
                        signedin(loginbox.this, response.getJSONObject("user"));
                        finish();
                    } else {
                        // msg is the backend's explanation; if it is missing, getString throws and
                        // the catch below only prints it, so no toast appears.
                        Toast.makeText(loginbox.this, response.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Registered in registbox: signed in already. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back, or a registration that did not succeed, leaves resultCode other than RESULT_OK, so
        // the sign-in form stays open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /** Keeps the backend's user in qt_user and Bimp.userdata. */
    static void saveuser(Context context, JSONObject user) throws JSONException {
        // Each key is read with a getter that throws JSONException on a missing or mistyped value,
        // so an incomplete user object aborts before the row is written or Bimp.userdata changes.
        Qt_userdata one = new Qt_userdata();
        one.id = user.getInt("id");
        one.name = user.getString("name");
        one.phone = user.getString("phone");
        one.qyid = user.getInt("qyid");
        one.qyname = user.getString("qyname");
        one.downloadnum = user.getInt("downloadnum");
        new SqliteHelper(context).insertuser(one);
        Bimp.userdata = one;
    }

    /** A sign-in (or a new user): the mine tab shows its guide after the first one. */
    static void signedin(Context context, JSONObject user) throws JSONException {
        saveuser(context, user);
        // The guide flag is raised only when exeonece returns true for the key firstlogin;
        // saveuser has already run, so the user is stored whatever it returns.
        if (new SqliteHelper(context).exeonece("firstlogin")) {
            MyInfo.getInstance().setIsFirstLogin(true);
        }
    }
}
