package com.dravitec.qitupp.qitu.app;

import android.app.Application;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;

/**
 * The application (the manifest's android:name). Screens hand it to HomeScrollView.
 */
public class qitu extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // R.string.qituweburl is the one setting of the backend's address
        QT_RestClient.BASE_URL = getString(R.string.qituweburl);
    }
}
