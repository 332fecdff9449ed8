/*
 * A started service that builds a JSON body from the intent's extras, POSTs it through
 * QT_RestClient and stops itself when the request finishes, whether it succeeded or failed.
 */
package com.dravitec.qitupp.qitu.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports one click (dt, modelid, action) to the backend's count.php, then stops.
 */
public class CountService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can't bind; the service works only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dt", intent.getStringExtra("dt"));
            // Missing ids are sent as 0.
            jsonObject.put("modelid", intent.getIntExtra("modelid", 0));
            jsonObject.put("action", intent.getIntExtra("action", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QT_RestClient.request4Json(this, "count.php", jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                Log.i("CountService", "count sent");
                // Stopping by this startId leaves the service running if a later start command is
                // still pending.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
