/*
 * Shows the signed-in user's account balance and links to a recharge screen. onCreate lays out the
 * view and wires the back and recharge buttons. Each onResume posts the user's id to
 * getusermessage.php and writes the returned Assets value into the balance label, so the figure is
 * read again whenever the screen comes back to the front.
 */
package com.dravitec.qitupp.qitu.app.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.yzf.MainActivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recharge: shows the balance and opens the BestPay screen.
 */
public class PaymentActivity extends ActBase {
    private TextView balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Above API 18 the root layout is pushed down by the inherited stagebar value and given a
        // white background.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        balance = (TextView) findViewById(R.id.textView);
        findViewById(R.id.mback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is awaited here; the balance is refreshed in onResume when this screen
                // returns to the front.
                startActivity(new Intent(PaymentActivity.this, MainActivity.class));
            }
        });
    }

    /** The balance is read again after a recharge. */
    @Override
    protected void onResume() {
        super.onResume();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", Bimp.userdata.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QT_RestClient.request4Json(this, "getusermessage.php", jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(PaymentActivity.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optDouble gives NaN when Assets is missing or not a number, so the label then
                // reads NaN instead of failing.
                balance.setText("账户余额: ¥" + response.optDouble("Assets"));
            }
        });
    }
}
